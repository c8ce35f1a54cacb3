/*
 * ImageView that runs its recycle hook before a new bitmap or non-null drawable is set and before
 * it leaves the window. Setting a bitmap, drawable or resource, drawing and onDraw all swallow any
 * Throwable. Measuring catches only OutOfMemoryError and logs it with the view id and the activity
 * class name.
 */
package com.calrazo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calrazo.Logger;

public class RecycableImageView extends ImageView {

    public RecycableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecycableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycableImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // recycle runs before the superclass detach, while the view is still attached.
        recycle();
        super.onDetachedFromWindow();
    }

    public void recycle() {
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        recycle();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A null drawable clears the image without calling recycle.
        if (drawable != null)
            recycle();
        try {
            super.setImageDrawable(drawable);
        }
        catch(Throwable e) {}
    }

    @Override
    public void setImageResource(int resId) {
        try {
            // Unlike the other setters, this one does not call recycle first; any failure while
            // the resource loads is swallowed.
            super.setImageResource(resId);
        }
        catch(Throwable e) {}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        catch(OutOfMemoryError e) {
            try {
                Logger.Error.Write(e, "Out of memory for image: " + getId() + " in activity: " + this.getContext().getClass().getName());
            }
            catch(Throwable e2) {}
        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        }
        catch(Throwable e) {}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        }
        catch(Throwable e) {}
    }
}
