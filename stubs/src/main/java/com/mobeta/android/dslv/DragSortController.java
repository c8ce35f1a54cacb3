// Stand-in for DragSortListView's DragSortController (com.mobeta.android.dslv; no served version has
// the API this app calls). It holds how a drag starts, which view is the handle (0: the whole row) and
// how rows are removed (none until setRemoveMode; only FLING_REMOVE has a gesture here).
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements DragSortListView.FloatViewManager {

    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView _list;
    private int _dragInitMode = ON_LONG_PRESS;
    private int _dragHandleId;
    private int _removeMode = -1;

    public DragSortController(DragSortListView list) {
        _list = list;
    }

    public void setDragInitMode(int mode) {
        _dragInitMode = mode;
    }

    public void setDragHandleId(int id) {
        _dragHandleId = id;
    }

    public void setRemoveMode(int mode) {
        _removeMode = mode;
    }

    int getDragInitMode() {
        return _dragInitMode;
    }

    int getRemoveMode() {
        return _removeMode;
    }

    /** The list position whose drag handle is under (x, y), or INVALID_POSITION. */
    int handlePosition(int x, int y) {
        int position = _list.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION)
            return position;
        View row = _list.getChildAt(position - _list.getFirstVisiblePosition());
        View handle = row == null ? null : _dragHandleId == 0 ? row : row.findViewById(_dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE)
            return AdapterView.INVALID_POSITION;
        Rect r = new Rect();
        handle.getDrawingRect(r);
        _list.offsetDescendantRectToMyCoords(handle, r);
        return r.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }
}
