// Stand-in for DragSortListView (com.mobeta.android.dslv; no served version has getFloatViewManager()).
// A ListView whose rows can be dragged by their handle onto another row (DropListener.drop) and, with
// removal enabled (layout attribute remove_enabled), removed (RemoveListener.remove) by a tap on the
// row's click_remove_id view in CLICK_REMOVE mode or a sideways swipe in FLING_REMOVE mode. The layout
// attributes are the app's (com.calrazo.homedjlib.R), as the library's own would be once merged.
package com.mobeta.android.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calrazo.homedjlib.R;

public class DragSortListView extends ListView {

    public interface FloatViewManager {
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private final DragSortController _controller = new DragSortController(this);
    private final int _touchSlop;
    private DropListener _dropListener;
    private RemoveListener _removeListener;

    private int _downX;
    private int _downY;
    private int _touchPosition = INVALID_POSITION;
    private int _handlePosition = INVALID_POSITION;
    private int _clickRemovePosition = INVALID_POSITION;
    private View _movingRow;
    private boolean _dragging;
    private boolean _swiping;

    private final Runnable _longPress = new Runnable() {
        @Override
        public void run() {
            if (_handlePosition != INVALID_POSITION) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                startMoving(_handlePosition, true);
            }
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Only click_remove_id and remove_enabled are read here, while the library also reads drag
        // handle, drag start mode, remove mode and floating-view attributes from the layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        _controller.setClickRemoveId(a.getResourceId(R.styleable.DragSortListView_click_remove_id, 0));
        _controller.setRemoveEnabled(a.getBoolean(R.styleable.DragSortListView_remove_enabled, false));
        a.recycle();
    }

    /**
     * Always the built-in controller, since nothing here replaces it, unlike the library's
     * setFloatViewManager.
     */
    public FloatViewManager getFloatViewManager() {
        return _controller;
    }

    public void setDropListener(DropListener listener) {
        _dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        _removeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter is set as given, while the library wraps it and also picks up a
        // DragListener.
        if (adapter instanceof DropListener)
            setDropListener((DropListener) adapter);
        if (adapter instanceof RemoveListener)
            setRemoveListener((RemoveListener) adapter);
        super.setAdapter(adapter);
    }

    public void removeItem(int which) {
        if (_removeListener != null)
            _removeListener.remove(which);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                endMoving();
                _downX = x;
                _downY = y;
                _touchPosition = pointToPosition(x, y);
                _handlePosition = _controller.handlePosition(x, y);
                _clickRemovePosition = _controller.clickRemovePosition(x, y);
                if (_handlePosition != INVALID_POSITION && _controller.getDragInitMode() == DragSortController.ON_LONG_PRESS)
                    postDelayed(_longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (_dragging) {
                    if (y < getHeight() / 8)
                        smoothScrollBy(-getHeight() / 16, 50);
                    else if (y > getHeight() * 7 / 8)
                        smoothScrollBy(getHeight() / 16, 50);
                    return true;
                }
                if (_swiping) {
                    _movingRow.setTranslationX(x - _downX);
                    return true;
                }
                int dx = Math.abs(x - _downX);
                int dy = Math.abs(y - _downY);
                if (dx <= _touchSlop && dy <= _touchSlop)
                    break;
                removeCallbacks(_longPress);
                _clickRemovePosition = INVALID_POSITION;
                if (_handlePosition != INVALID_POSITION && _controller.getDragInitMode() == DragSortController.ON_DRAG && dy >= dx) {
                    startMoving(_handlePosition, true);
                    return true;
                }
                if (_touchPosition != INVALID_POSITION && _controller.getRemoveMode() == DragSortController.FLING_REMOVE && dx > dy * 2) {
                    startMoving(_touchPosition, false);
                    return true;
                }
                _handlePosition = INVALID_POSITION;
                _touchPosition = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(_longPress);
                if (_dragging) {
                    int from = _handlePosition;
                    int to = pointToPosition(x, y);
                    if (to == INVALID_POSITION)
                        to = y < 0 || getChildCount() == 0 || y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
                    endMoving();
                    if (to != from && to != INVALID_POSITION && _dropListener != null)
                        _dropListener.drop(from, to);
                    return true;
                }
                if (_swiping) {
                    int which = _touchPosition;
                    // Removal depends only on distance, more than a third of the width, while the
                    // library's FLING_REMOVE also removes on a fast fling.
                    boolean removed = Math.abs(x - _downX) > getWidth() / 3;
                    endMoving();
                    if (removed)
                        removeItem(which);
                    return true;
                }
                if (_clickRemovePosition != INVALID_POSITION) {
                    // a tap on the row's click-remove view: the list takes no click of its own
                    int which = _clickRemovePosition;
                    _clickRemovePosition = INVALID_POSITION;
                    cancelTouch();
                    removeItem(which);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(_longPress);
                if (_dragging || _swiping) {
                    endMoving();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The row is only dimmed in place, while the library lifts a floating copy that follows the
     * finger as the other rows make room.
     */
    private void startMoving(int position, boolean drag) {
        cancelTouch();
        _dragging = drag;
        _swiping = !drag;
        _movingRow = getChildAt(position - getFirstVisiblePosition());
        if (_movingRow != null)
            _movingRow.setAlpha(0.5f);
        else
            _swiping = false;
    }

    /** Cancels the touch for the ListView itself (no press, click or scroll of its own). */
    private void cancelTouch() {
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, _downX, _downY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void endMoving() {
        if (_movingRow != null) {
            _movingRow.setAlpha(1f);
            _movingRow.setTranslationX(0);
            _movingRow = null;
        }
        _dragging = false;
        _swiping = false;
    }
}
