/*
 * Captures the window content behind a view into a quarter-size offscreen bitmap, blurs it with
 * RenderScript's intrinsic blur, and draws it back at full size. onAttachedToWindow registers a
 * pre-draw listener. Before each frame while the view is visible, that listener calls
 * drawOffscreenBitmap, which reallocates the bitmap when the size changes and draws the root view
 * into it. applyBlur and drawToCanvas then work on that same bitmap. applyBlur needs
 * mAllocationBitmap, which only drawOffscreenBitmap creates, so at least one pre-draw pass must
 * run first.
 */
package com.calrazo.homedj.ui.blur;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;

@SuppressLint("NewApi") public class BlurRender implements IBlurRender
{
    private final View mView;
    private final int[] mLocationInWindow;
    private final RenderScript mRS;

    /**
     * Shrinks both the capture and the radius, so a 1080x1920 view is blurred as a 270x480 bitmap.
     */
    private static final float BITMAP_SCALE_FACTOR = 0.25F;

    private final Matrix mMatrixScale;
    private final Matrix mMatrixScaleInv;
    private final Canvas mCanvas;
    private Allocation mAllocationBitmap;
    private Bitmap mBitmap;
    private int _radius;

    /**
     * Works on four 8-bit channels per pixel, matching the ARGB_8888 bitmap that
     * drawOffscreenBitmap creates.
     */
    ScriptIntrinsicBlur mScript;

    @SuppressLint("NewApi")
    public BlurRender(View view)
    {
        mView = view;
        mCanvas = new Canvas();
        mLocationInWindow = new int[2];
        mMatrixScale = new Matrix();
        mMatrixScaleInv = new Matrix();

        // NOTE: single renderscript per view
        mRS = RenderScript.create(view.getContext());
        mScript = ScriptIntrinsicBlur.create(mRS, Element.U8_4(mRS));
    }

    @Override
    public void onAttachedToWindow()
    {
        // Paired with the removal in onDetachedFromWindow, so the listener is registered only
        // while the view is attached.
        mView.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onDetachedFromWindow()
    {
        mView.getViewTreeObserver().removeOnPreDrawListener(onPreDrawListener);
    }

    private final ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener()
    {
        @Override
        public boolean onPreDraw()
        {
            // A hidden view keeps its last capture. Returning true always lets the frame go on
            // drawing.
            if (mView.getVisibility() == View.VISIBLE)
            {
                drawOffscreenBitmap();
            }

            return true;
        }
    };

    /**
     * Sets the blur radius, scaled down to the offscreen bitmap size.
     *
     * @param radius the blur radius before scaling; the applied radius is capped at 25.
     */
    @Override
    public void setBlurRadius(int radius)
    {
        // Example: 40 becomes round(10.0) = 10, and 120 becomes 30, which applyBlur later lowers
        // to 25.
        _radius = Math.round(radius * BITMAP_SCALE_FACTOR);
    }

    /**
     * Checks whether the given canvas is the offscreen canvas.
     */
    @Override
    public boolean isOffscreenCanvas(Canvas canvas)
    {
        // Compares references, so a draw pass can tell it is the capture that drawOffscreenBitmap
        // started and not an onscreen draw.
        return mCanvas == canvas;
    }

    /**
     * Apply blur to {@link Bitmap}
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public void applyBlur()
    {
        // The blur input is a new allocation made from mBitmap on each call, and the result is
        // written back into mBitmap, so the bitmap is blurred in place.
        mAllocationBitmap.copyFrom(mBitmap);

        final Allocation input = Allocation.createFromBitmap(mRS, mBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(mRS, input.getType());

        // The intrinsic accepts a radius of at most 25. The clamp also overwrites the stored
        // field, so later calls use the clamped value.
        if (_radius > 25)
        {
            _radius = 25;
        }

        mScript.setRadius(_radius);
        mScript.setInput(input);
        mScript.forEach(output);

        output.copyTo(mBitmap);

        // The temporary allocations are released on every call, so only mAllocationBitmap outlives
        // a blur.
        input.destroy();
        output.destroy();
    }

    /**
     * Draw source view: offscreen bitmap scaled with inverse scale until onscreen canvas.
     *
     * @param canvas
     */
    @Override
    public void drawToCanvas(Canvas canvas)
    {
        if (mBitmap != null)
        {
            // The inverse of the capture scale enlarges the quarter-size bitmap back to view size,
            // for example by 4 on each axis.
            canvas.drawBitmap(mBitmap, mMatrixScaleInv, null);
        }
    }

    /**
     * Draws a offscreen bitmap from view
     */
    @SuppressLint("NewApi")
    public void drawOffscreenBitmap()
    {
        final int width = mView.getWidth();
        final int height = mView.getHeight();

        final int scaledWidth = Math.round(width * BITMAP_SCALE_FACTOR);
        final int scaledHeight = Math.round(height * BITMAP_SCALE_FACTOR);

        // A zero-size view rounds to 0, and createBitmap rejects zero dimensions, so each side is
        // raised to at least 1.
        int targetWidth = Math.max(scaledWidth, 1);
        int targetHeight = Math.max(scaledHeight, 1);

        // The bitmap, its allocation and both matrices are rebuilt only when the target size
        // changes, not on every frame.
        if (mBitmap == null || mBitmap.getWidth() != targetWidth || mBitmap.getHeight() != targetHeight)
        {
            mBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            mAllocationBitmap = Allocation.createFromBitmap(mRS, mBitmap);

            // Uses the real ratio after rounding rather than the 0.25 constant. Example: width
            // 1001 gives 250, so the scale is 250/1001 and the inverse maps the bitmap back to
            // exactly 1001.
            mMatrixScale.setScale((float)targetWidth / (float)mView.getWidth(), (float)targetHeight / (float)mView.getHeight());
            mMatrixScale.invert(mMatrixScaleInv);
        }

        // we need to translate canvas to the view's position in the window
        mView.getLocationInWindow(mLocationInWindow);

        // Drops saves left by the previous pass, so they do not pile up across frames.
        mCanvas.restoreToCount(1);
        mCanvas.setBitmap(mBitmap);

        mCanvas.setMatrix(mMatrixScale);
        // The translation comes after the scale, so it is applied in window pixels. A view at
        // y=200 shifts the root up 200 pixels, which appears as 50 rows in the bitmap, and the
        // part under the view lands at the bitmap origin.
        mCanvas.translate(-mLocationInWindow[0], -mLocationInWindow[1]);
        mCanvas.save();
        // Drawing the root also draws this view into mCanvas, which isOffscreenCanvas lets it
        // recognise.
        mView.getRootView().draw(mCanvas);
    }
}
