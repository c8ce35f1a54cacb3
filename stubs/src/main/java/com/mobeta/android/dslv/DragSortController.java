// Stand-in for DragSortListView's DragSortController (com.mobeta.android.dslv; no served version has
// the API this app calls). It holds how a drag starts, which view is the handle (0: the whole row) and
// how rows are removed: none until removal is enabled (the list's remove_enabled) and a mode is set; in
// CLICK_REMOVE mode a tap on the row's click-remove view (the list's click_remove_id), in FLING_REMOVE
// mode a sideways swipe.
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
    /**
     * The mode stays -1 until setRemoveMode is called, so enabling removal alone removes nothing.
     */
    private int _removeMode = -1;
    private boolean _removeEnabled;
    private int _clickRemoveId;

    public DragSortController(DragSortListView list) {
        _list = list;
    }

    /**
     * Only ON_DRAG and ON_LONG_PRESS start a drag here, while the library also has ON_DOWN, which
     * drags as soon as the handle is touched.
     */
    public void setDragInitMode(int mode) {
        _dragInitMode = mode;
    }

    public void setDragHandleId(int id) {
        _dragHandleId = id;
    }

    public void setRemoveMode(int mode) {
        _removeMode = mode;
    }

    void setRemoveEnabled(boolean enabled) {
        _removeEnabled = enabled;
    }

    void setClickRemoveId(int id) {
        _clickRemoveId = id;
    }

    int getDragInitMode() {
        return _dragInitMode;
    }

    /** The remove mode, or -1 while removal is not enabled. */
    int getRemoveMode() {
        return _removeEnabled ? _removeMode : -1;
    }

    /** The list position whose drag handle is under (x, y), or INVALID_POSITION. */
    int handlePosition(int x, int y) {
        return hitPosition(x, y, _dragHandleId);
    }

    /** In CLICK_REMOVE mode, the list position whose click-remove view is under (x, y); else INVALID_POSITION. */
    int clickRemovePosition(int x, int y) {
        if (getRemoveMode() != CLICK_REMOVE || _clickRemoveId == 0)
            return AdapterView.INVALID_POSITION;
        return hitPosition(x, y, _clickRemoveId);
    }

    /** The list position whose view of that id (0: the whole row) is under (x, y) and shown, or INVALID_POSITION. */
    private int hitPosition(int x, int y, int viewId) {
        int position = _list.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION)
            return position;
        View row = _list.getChildAt(position - _list.getFirstVisiblePosition());
        View handle = row == null ? null : viewId == 0 ? row : row.findViewById(viewId);
        if (handle == null || handle.getVisibility() != View.VISIBLE)
            return AdapterView.INVALID_POSITION;
        Rect r = new Rect();
        handle.getDrawingRect(r);
        _list.offsetDescendantRectToMyCoords(handle, r);
        return r.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }
}
