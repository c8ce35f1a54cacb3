/*
 * Every blur goes through the static blur(), which shrinks the bitmap, box-blurs an int array of
 * its pixels, optionally samples the centre and builds a new bitmap. setImageBitmap and
 * getMainColor call it, while setBluredImageBitmap samples the centre pixel directly. Both bitmap
 * setters replace centerPixelColor together with the image.
 */
package com.calrazo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calrazo.R;

/**
 * Image view that shows a blurred copy of the bitmap it is given and remembers the colour at the
 * centre of the blurred image, for tinting controls to match the artwork.
 */
public class BlurImageView extends ImageView {

    /**
     * Blurring works on a copy shrunk by this factor (the radius shrinks with it), which is much
     * cheaper and looks the same once blurred.
     */
    private static final float SCALE_FACTOR = 0.25f;
    /**
     * Two horizontal-then-vertical box passes give a smoother, tent-shaped falloff than a single
     * pass.
     */
    private static final int PASSES = 2;
    private static final int MAIN_COLOR_RADIUS = 12;

    /**
     * Colour at the centre of the last blurred image; null with no image or with detectcolor off.
     */
    public CenterPixelColor centerPixelColor;

    private int _blurRadius = 20;
    private boolean _detectColor = true;
    private boolean _scaleDown = true;

    public BlurImageView(Context context) {
        this(context, null);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlurView, defStyle, 0);
        try {
            _blurRadius = a.getInt(R.styleable.BlurView_blurradius, _blurRadius);
            _detectColor = a.getBoolean(R.styleable.BlurView_detectcolor, _detectColor);
            _scaleDown = a.getBoolean(R.styleable.BlurView_scaledown, _scaleDown);
        } finally {
            a.recycle();
        }
    }

    /**
     * Affects only later setImageBitmap calls; the image already shown is not blurred again.
     */
    public void setBlurRadius(int radius) {
        _blurRadius = radius;
    }

    /**
     * Blurs the bitmap before showing it.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            centerPixelColor = null;
            super.setImageBitmap(null);
            return;
        }
        CenterPixelColor color = _detectColor ? new CenterPixelColor() : null;
        // centerPixelColor is assigned only after blur has filled the new object, together with
        // the new image.
        Bitmap blured = blur(getContext(), bm, _blurRadius, _scaleDown, color);
        centerPixelColor = color;
        super.setImageBitmap(blured);
    }

    /**
     * Shows a bitmap that is already blurred.
     */
    public void setBluredImageBitmap(Bitmap bm) {
        if (bm != null && _detectColor) {
            CenterPixelColor color = new CenterPixelColor();
            // No blur here: the colour is the single pixel at the centre, e.g. (50, 30) for a 100
            // by 60 bitmap.
            color.Value = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
            centerPixelColor = color;
        } else {
            centerPixelColor = null;
        }
        super.setImageBitmap(bm);
    }

    /**
     * Colour of the centre of the image after a light blur, i.e. the average colour around the
     * centre; null without a bitmap.
     */
    public static CenterPixelColor getMainColor(Context context, Bitmap src) {
        if (src == null)
            return null;
        CenterPixelColor color = new CenterPixelColor();
        // Only the colour is kept and the blurred bitmap is dropped; scaleDown true spares the
        // upscale.
        blur(context, src, MAIN_COLOR_RADIUS, true, color);
        return color;
    }

    /**
     * Returns a blurred copy of src (null for a null src) and, when out is given, sets out.Value
     * to the colour at its centre. With scaleDown the copy keeps the reduced working size (for
     * remote views and image views that scale anyway); without it, it has src's size.
     */
    public static Bitmap blur(Context context, Bitmap src, int radius, boolean scaleDown, CenterPixelColor out) {
        if (src == null)
            return null;

        // E.g. a 200 by 120 source with radius 20 gives a 50 by 30 copy and radius 5. The floor of
        // 1 keeps tiny images and radii below 2 from reaching 0, so at least a 3-pixel window is
        // averaged.
        int w = Math.max(1, Math.round(src.getWidth() * SCALE_FACTOR));
        int h = Math.max(1, Math.round(src.getHeight() * SCALE_FACTOR));
        int r = Math.max(1, Math.round(radius * SCALE_FACTOR));

        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // createScaledBitmap can return src itself when the size is unchanged, and the caller's
        // bitmap must not be recycled.
        if (small != src)
            small.recycle();

        // Rows go from pixels into tmp and columns from tmp back into pixels, so pixels holds the
        // result after every pass.
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < PASSES; pass++) {
            for (int y = 0; y < h; y++)
                boxBlurLine(pixels, tmp, y * w, 1, w, r);
            for (int x = 0; x < w; x++)
                boxBlurLine(tmp, pixels, x, w, h, r);
        }

        // E.g. w 50 and h 30 give index 15 * 50 + 25 = 775.
        if (out != null)
            out.Value = pixels[(h / 2) * w + w / 2];

        Bitmap result = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // Without scaleDown the result is stretched back to src's size; the size check skips this
        // for sources so small that shrinking left them unchanged.
        if (!scaleDown && (w != src.getWidth() || h != src.getHeight())) {
            Bitmap full = Bitmap.createScaledBitmap(result, src.getWidth(), src.getHeight(), true);
            if (full != result)
                result.recycle();
            result = full;
        }
        return result;
    }

    /**
     * Averages each pixel of one row or column (count pixels, stride apart from offset) over the
     * window of radius pixels to either side, repeating the edge pixels past the ends.
     */
    private static void boxBlurLine(int[] in, int[] out, int offset, int stride, int count, int radius) {
        int window = radius * 2 + 1;
        int a = 0, red = 0, green = 0, blue = 0;
        // The first window, for pixel 0, clamps indices below 0; with radius 2 it reads pixels 0,
        // 0, 0, 1 and 2.
        for (int k = -radius; k <= radius; k++) {
            int c = in[offset + Math.max(0, Math.min(count - 1, k)) * stride];
            // The unsigned shift keeps alpha in 0..255, where a signed shift would turn alpha
            // above 127 negative. Sums stay at most 255 times the window.
            a += c >>> 24;
            red += (c >> 16) & 0xFF;
            green += (c >> 8) & 0xFF;
            blue += c & 0xFF;
        }
        for (int i = 0; i < count; i++) {
            out[offset + i * stride] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);

            // Slides the window one pixel by dropping the pixel at i - radius and adding the one
            // at i + radius + 1, both clamped, which gives the sums for i + 1. With radius 2, the
            // window 0, 0, 0, 1, 2 becomes 0, 0, 1, 2, 3.
            int leaving = in[offset + Math.max(0, i - radius) * stride];
            int entering = in[offset + Math.min(count - 1, i + radius + 1) * stride];
            a += (entering >>> 24) - (leaving >>> 24);
            red += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
            green += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
            blue += (entering & 0xFF) - (leaving & 0xFF);
        }
    }
}
