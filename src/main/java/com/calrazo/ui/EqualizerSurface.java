/*
 * Draws an equalizer's frequency response. Each draw lays down horizontal lines every 5 dB and
 * vertical lines at each decade from 100 Hz. Then, for each band, it draws a vertical marker, a
 * bar from the 0 dB line to the band's level, and a curve joining the levels. Band positions come
 * from the shared static Freq array through freqToX on a log scale. Levels come from _levels,
 * which setBand grows to Freq's length and fills one band at a time, so bands never set draw at 0
 * dB. findClosest uses the same mapping to turn a horizontal position back into a band index, so
 * hits line up with what is drawn.
 */
package com.calrazo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceView;

import com.calrazo.R;

/**
 * Frequency response view of the equalizer: a bar per band from 0 dB to its level and a smooth
 * line through the band levels, over a grid. Frequencies run logarithmically from MIN_FREQ to
 * MAX_FREQ left to right, levels from MAX_DB at the top to MIN_DB at the bottom.
 */
public class EqualizerSurface extends SurfaceView {

    /** Band centre frequencies in Hz; replaced with the device's bands by EqualizerGB. */
    public static float[] Freq = { 60, 230, 910, 3600, 14000 };
    /**
     * The axis bounds are static, so every instance shares them; freqToX and dbToY read them on
     * each call, and a change shows on the next draw.
     */
    public static int MIN_FREQ = 20;
    public static int MAX_FREQ = 20000;
    public static int MIN_DB = -15;
    public static int MAX_DB = 15;

    /**
     * Starts empty and only grows in setBand, so its length can lag behind Freq; levelOf covers
     * the gap by reading missing bands as 0 dB.
     */
    private float[] _levels = new float[0];

    private final Paint _gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _zeroPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _path = new Path();
    private final int _barColor;
    private final int _barDisabledColor;
    private final float _barWidth;

    public EqualizerSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A SurfaceView draws nothing of its own unless told otherwise.
        setWillNotDraw(false);

        Resources res = getResources();
        // Stroke widths of one density unit give grid and marker lines one dp wide on any screen.
        float density = res.getDisplayMetrics().density;
        _gridPaint.setColor(res.getColor(R.color.grid_lines));
        _gridPaint.setStrokeWidth(density);
        _zeroPaint.setColor(res.getColor(R.color.freq_hl2));
        _zeroPaint.setStrokeWidth(density);
        _bandPaint.setColor(res.getColor(R.color.freq_hl));
        _bandPaint.setStrokeWidth(density);
        _barColor = res.getColor(R.color.eq_holo_blue);
        _barDisabledColor = res.getColor(R.color.eq_holo_dark);
        // A dimension resource already converted to pixels; the bar is centred on its band, half
        // of this width on each side.
        _barWidth = res.getDimension(R.dimen.bar_width);
        _linePaint.setColor(res.getColor(R.color.white));
        _linePaint.setStyle(Paint.Style.STROKE);
        // Two dp converted to pixels for the response curve's stroke.
        _linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics()));
    }

    private int getBandCount() {
        // A null Freq counts as no bands, so onDraw stops after the grid and findClosest returns
        // 0.
        return Freq == null ? 0 : Freq.length;
    }

    private float levelOf(int band) {
        // A band beyond the stored levels reads as 0 dB, so the bar has no height and the curve
        // passes through the zero line there.
        return band < _levels.length ? _levels[band] : 0f;
    }

    public void setBand(int band, float dB) {
        // Out-of-range bands are ignored rather than growing the array past the band count.
        if (band < 0 || band >= getBandCount())
            return;
        // Grows to the band count, copying earlier levels; new slots start at 0 dB. If Freq later
        // shrinks, the longer array stays and its extra entries are never read by onDraw.
        if (_levels.length < getBandCount()) {
            float[] levels = new float[getBandCount()];
            System.arraycopy(_levels, 0, levels, 0, _levels.length);
            _levels = levels;
        }
        _levels[band] = dB;
        // postInvalidate only queues a redraw, and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    private float freqToX(float freq) {
        // Clamping to at least 1 keeps each log finite, and when MIN_FREQ is at least 1 it keeps
        // max above min. Example with the defaults and a 1000 px width: 910 Hz gives (ln 910 - ln
        // 20) / (ln 20000 - ln 20) = 3.818 / 6.908 ≈ 0.553, so x ≈ 553. Frequencies outside the
        // range land left of 0 or right of the width.
        double min = Math.log(Math.max(1, MIN_FREQ));
        double max = Math.log(Math.max(MIN_FREQ + 1, MAX_FREQ));
        double f = Math.log(Math.max(1f, freq));
        return (float) ((f - min) / (max - min) * getWidth());
    }

    private float dbToY(float dB) {
        // Maps MAX_DB to 0 and MIN_DB to the height. With the defaults and a 300 px height, +6 dB
        // gives (15 - 6) / 30 * 300 = 90. Levels outside the range fall outside the view.
        int range = MAX_DB - MIN_DB;
        if (range == 0)
            return getHeight() / 2f;
        return (MAX_DB - dB) / range * getHeight();
    }

    /**
     * Index of the band whose frequency is drawn nearest to x.
     */
    public int findClosest(float x) {
        // Starts at band 0, so with no bands the result is 0. Only a strictly smaller distance
        // replaces the best, so a tie keeps the lower index.
        int closest = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getBandCount(); i++) {
            float d = Math.abs(freqToX(Freq[i]) - x);
            if (d < best) {
                best = d;
                closest = i;
            }
        }
        return closest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // Integer division rounds toward zero to a multiple of 5: -15 stays -15 and -17 gives -15.
        // The 0 dB line gets its own paint.
        for (int dB = (MIN_DB / 5) * 5; dB <= MAX_DB; dB += 5) {
            float y = dbToY(dB);
            canvas.drawLine(0, y, w, y, dB == 0 ? _zeroPaint : _gridPaint);
        }
        // With the defaults this draws lines at 100, 1000 and 10000 Hz; a decade at or below
        // MIN_FREQ is skipped.
        for (int f = 100; f < MAX_FREQ; f *= 10) {
            if (f > MIN_FREQ) {
                float x = freqToX(f);
                canvas.drawLine(x, 0, x, h, _gridPaint);
            }
        }

        int count = getBandCount();
        if (count == 0)
            return;

        // Bars grow up or down from the 0 dB line, so min and max put the rectangle's top above
        // its bottom either way.
        float zero = dbToY(0);
        // A disabled view still shows its bars, only in the darker colour.
        _barPaint.setColor(isEnabled() ? _barColor : _barDisabledColor);
        // One Path is reused for every frame, so it must be reset before the new curve is built.
        _path.reset();
        for (int i = 0; i < count; i++) {
            float x = freqToX(Freq[i]);
            float y = dbToY(levelOf(i));
            canvas.drawLine(x, 0, x, h, _bandPaint);
            canvas.drawRect(x - _barWidth / 2, Math.min(y, zero), x + _barWidth / 2, Math.max(y, zero), _barPaint);

            // The curve starts flat from the left edge at the first band's level.
            if (i == 0) {
                _path.moveTo(0, y);
                _path.lineTo(x, y);
            } else {
                // Each segment runs from the previous band to this one, with both control points
                // at the horizontal midpoint. The curve therefore leaves and reaches every band
                // level horizontally.
                float px = freqToX(Freq[i - 1]);
                float py = dbToY(levelOf(i - 1));
                float mx = (px + x) / 2;
                _path.cubicTo(mx, py, mx, y, x, y);
            }
            // The curve ends flat out to the right edge at the last band's level; with a single
            // band, the flat start and end make one straight line.
            if (i == count - 1)
                _path.lineTo(w, y);
        }
        canvas.drawPath(_path, _linePaint);
    }
}
