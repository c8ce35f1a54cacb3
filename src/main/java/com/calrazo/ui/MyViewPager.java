/*
 * ViewPager that swallows any Throwable from measuring, drawing and touch handling. A failed
 * measure or draw leaves that pass unfinished. A failed touch event prints its stack trace and is
 * reported as not consumed.
 */
package com.calrazo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Catching Throwable takes in Errors such as OutOfMemoryError as well as exceptions.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        catch(Throwable e) {

        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        }
        catch (RuntimeException err) { /*Don't care*/}
        catch (Throwable err) { /*Don't care*/}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts as false, so an exception reports the event as not consumed.
        boolean ret = false;
        try {
            ret = super.onTouchEvent(event);
        }
        catch (Throwable err) {
            err.printStackTrace();
        }
        return ret;
    }
}
