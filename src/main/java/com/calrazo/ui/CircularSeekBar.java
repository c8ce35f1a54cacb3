/*
 * Keeps progress as an int in 0..max and maps it to an arc. onDraw turns progress into degrees
 * along the sweep, and touch handling turns a point's angle back into progress. Every change goes
 * through the private setProgress, which clamps, redraws and tells the listener whether the user
 * caused it. A drag runs from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
 */
package com.calrazo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.calrazo.R;

/**
 * Seek bar drawn as a ring from start_angle to end_angle (degrees, 0 = three o'clock, clockwise);
 * the progress arc starts at start_angle and a round pointer marks the current value.
 */
public class CircularSeekBar extends View {

    private int _max = 100;
    private int _progress;
    /**
     * Equal start and end angles mean a full ring, and 270 puts its start at twelve o'clock.
     */
    private float _startAngle = 270f;
    private float _endAngle = 270f;
    private boolean _readOnly;
    private float _pointerRadius;
    private float _pointerHaloWidth;

    private final Paint _circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _pointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();

    /**
     * True only between an accepted ACTION_DOWN and the matching up or cancel; move events are
     * ignored while it is false.
     */
    private boolean _tracking;
    private OnCircularSeekBarChangeListener _listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularSeekBar, defStyle, 0);
        try {
            float strokeWidth = a.getDimension(R.styleable.CircularSeekBar_circle_stroke_width, dp(4));
            _circlePaint.setStyle(Paint.Style.STROKE);
            _circlePaint.setStrokeWidth(strokeWidth);
            _circlePaint.setColor(a.getColor(R.styleable.CircularSeekBar_circle_color, 0xFF5F5F5F));

            _progressPaint.setStyle(Paint.Style.STROKE);
            _progressPaint.setStrokeWidth(strokeWidth);
            _progressPaint.setStrokeCap(Paint.Cap.ROUND);
            _progressPaint.setColor(a.getColor(R.styleable.CircularSeekBar_circle_progress_color, 0xFF3F8FD8));

            _pointerPaint.setColor(a.getColor(R.styleable.CircularSeekBar_pointer_color, 0xFF3F8FD8));
            _pointerHaloPaint.setColor(a.getColor(R.styleable.CircularSeekBar_pointer_halo_color, 0x883F8FD8));
            _pointerRadius = a.getDimension(R.styleable.CircularSeekBar_pointer_radius, dp(7));
            _pointerHaloWidth = a.getDimension(R.styleable.CircularSeekBar_pointer_halo_width, dp(4));

            _startAngle = a.getFloat(R.styleable.CircularSeekBar_start_angle, _startAngle);
            // The end angle defaults to the start angle just read, so a layout that sets only
            // start_angle still gets a full ring.
            _endAngle = a.getFloat(R.styleable.CircularSeekBar_end_angle, _startAngle);
            _readOnly = a.getBoolean(R.styleable.CircularSeekBar_read_only, false);
            // A maximum of at least 1 keeps the divisions by _max in onDraw and progressAt away
            // from zero.
            _max = Math.max(1, a.getInt(R.styleable.CircularSeekBar_max, _max));
            _progress = Math.max(0, Math.min(_max, a.getInt(R.styleable.CircularSeekBar_progress, 0)));
        } finally {
            a.recycle();
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        _listener = listener;
    }

    public int getMax() {
        return _max;
    }

    /**
     * A progress above the new maximum is lowered to it.
     */
    public void setMax(int max) {
        _max = Math.max(1, max);
        // Lowering the progress goes through setProgress, so the listener hears it with fromUser
        // false.
        if (_progress > _max)
            setProgress(_max, false);
        invalidate();
    }

    public int getProgress() {
        return _progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Clamps, e.g. -5 becomes 0 and 150 with max 100 becomes 100; an unchanged value neither
        // redraws nor calls the listener.
        progress = Math.max(0, Math.min(_max, progress));
        if (progress != _progress) {
            _progress = progress;
            invalidate();
            if (_listener != null)
                _listener.onProgressChanged(this, progress, fromUser);
        }
    }

    public void setPointerColor(int color) {
        _pointerPaint.setColor(color);
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        _pointerHaloPaint.setColor(color);
        invalidate();
    }

    public int getCircleProgressColor() {
        return _progressPaint.getColor();
    }

    public void setCircleProgressColor(int color) {
        _progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Degrees covered by the ring; equal start and end angles give a full circle.
     */
    private float getSweep() {
        // Java's % keeps the sign of the left side, so 360 is added and % is applied again; start
        // 270 and end 90 give (-180 + 360) % 360 = 180.
        float sweep = ((_endAngle - _startAngle) % 360f + 360f) % 360f;
        return sweep == 0f ? 360f : sweep;
    }

    private float getRadius() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // A read-only ring is inset by half the stroke. An interactive one is inset by the larger
        // of that and the pointer plus halo, so the pointer is not cut off at the edge.
        float inset = Math.max(_circlePaint.getStrokeWidth() / 2f, _readOnly ? 0f : _pointerRadius + _pointerHaloWidth);
        // E.g. a 200 by 200 view without padding, with a 7 pixel pointer and 4 pixel halo, gives
        // radius 100 - 11 = 89.
        return Math.min(w, h) / 2f - inset;
    }

    private float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getRadius();
        // A view too small for the inset gives a radius of 0 or less and draws nothing.
        if (radius <= 0)
            return;
        float cx = getCenterX();
        float cy = getCenterY();
        _rect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float sweep = getSweep();
        // E.g. sweep 270 with progress 25 of 100 gives 67.5 degrees.
        float progressSweep = sweep * _progress / _max;
        canvas.drawArc(_rect, _startAngle, sweep, false, _circlePaint);
        if (progressSweep > 0)
            canvas.drawArc(_rect, _startAngle, progressSweep, false, _progressPaint);

        // Read-only rings (e.g. playback position) show no draggable pointer.
        if (!_readOnly) {
            // The pointer sits at the end of the progress arc; screen y grows downward, so
            // increasing angles go clockwise, as with drawArc.
            double angle = Math.toRadians(_startAngle + progressSweep);
            float px = cx + (float) (radius * Math.cos(angle));
            float py = cy + (float) (radius * Math.sin(angle));
            canvas.drawCircle(px, py, _pointerRadius + _pointerHaloWidth, _pointerHaloPaint);
            canvas.drawCircle(px, py, _pointerRadius, _pointerPaint);
        }
    }

    /**
     * Progress for a touch point, from its angle around the centre. Points in the gap of a partial
     * ring go to the nearer end.
     */
    private int progressAt(float x, float y) {
        // atan2 yields -180..180 degrees, measured clockwise from three o'clock just as drawArc
        // measures.
        double angle = Math.toDegrees(Math.atan2(y - getCenterY(), x - getCenterX()));
        // Angle past the ring's start, in 0..360; e.g. a touch at 0 degrees with start 270 gives
        // 90.
        float rel = (float) (((angle - _startAngle) % 360 + 360) % 360);
        float sweep = getSweep();
        if (rel > sweep)
            rel = (rel - sweep < 360f - rel) ? sweep : 0f;
        return Math.round(rel / sweep * _max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_readOnly || !isEnabled())
            return false;

        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float radius = getRadius();
                float distance = (float) Math.hypot(x - getCenterX(), y - getCenterY());
                // The accepted band around the ring is the wider of the stroke and the pointer,
                // plus 12 dp of slack.
                float tolerance = Math.max(_circlePaint.getStrokeWidth(), _pointerRadius + _pointerHaloWidth) + dp(12);
                // Only touches on the ring start a drag.
                if (radius <= 0 || Math.abs(distance - radius) > tolerance)
                    return false;
                _tracking = true;
                // Keeps a scrolling parent from taking over the gesture while the user drags.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (_listener != null)
                    _listener.onStartTrackingTouch(this);
                setProgress(progressAt(x, y), true);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (_tracking) {
                    int progress = progressAt(x, y);
                    // On a full ring, a drag across the start point stops at the end it came from
                    // instead of jumping between 0 and max.
                    if (Math.abs(progress - _progress) > _max / 2)
                        progress = _progress > _max / 2 ? _max : 0;
                    // E.g. max 100, progress 95 and a touch that maps to 3 differ by 92, which is
                    // over 50, so the guard above sets 100. The check compares values only, so it
                    // acts on partial rings too.
                    setProgress(progress, true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_tracking) {
                    _tracking = false;
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(false);
                    if (_listener != null)
                        _listener.onStopTrackingTouch(this);
                    return true;
                }
                return false;
        }
        // Other actions, such as extra pointers, are consumed only while a drag is running.
        return _tracking;
    }

    /**
     * During a drag the calls come as onStartTrackingTouch, then onProgressChanged for the touched
     * value and any moves, then onStopTrackingTouch. setProgress and setMax call only
     * onProgressChanged, with fromUser false.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }
}
