// Stand-in for DragSortListView's SimpleDragSortCursorAdapter (com.mobeta.android.dslv; no served
// version has the API this app calls). A SimpleCursorAdapter whose rows are reordered and removed
// through a map from list position to cursor row, so the cursor itself is never changed.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

/**
 * Unlike the library's class, which builds on its own DragSortCursorAdapter and also offers
 * reset() and getCursorPosition(), this stub extends SimpleCursorAdapter and supports only drop
 * and remove.
 */
public class SimpleDragSortCursorAdapter extends SimpleCursorAdapter
        implements DragSortListView.DropListener, DragSortListView.RemoveListener {

    private final ArrayList<Integer> _rows = new ArrayList<>();

    public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        resetRows(c);
    }

    private void resetRows(Cursor c) {
        _rows.clear();
        int count = c == null ? 0 : c.getCount();
        for (int i = 0; i < count; i++)
            _rows.add(i);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        resetRows(c);
        return super.swapCursor(c);
    }

    @Override
    public int getCount() {
        return getCursor() == null ? 0 : _rows.size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(_rows.get(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(_rows.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(_rows.get(position), convertView, parent);
    }

    @Override
    public void drop(int from, int to) {
        if (from != to) {
            _rows.add(to, _rows.remove(from));
            notifyDataSetChanged();
        }
    }

    @Override
    public void remove(int which) {
        _rows.remove(which);
        notifyDataSetChanged();
    }
}
