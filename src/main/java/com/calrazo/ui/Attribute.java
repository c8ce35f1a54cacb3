/*
 * Reads theme attributes from a context, following references to their final value. getInt returns
 * the raw data word. getPixels reads that word as a complex dimension and turns it into whole
 * pixels with the given metrics.
 */
package com.calrazo.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Attribute {

    public static int getInt(Context ctx, int attr) {
        TypedValue valueAttr = new TypedValue();
        // An attribute the theme lacks leaves data at its default of 0.
        ctx.getTheme().resolveAttribute(attr, valueAttr, true);
        return valueAttr.data;
    }
    public static int getPixels(Context ctx, int attr, DisplayMetrics metrics) {
        TypedValue valueAttr = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, valueAttr, true);
        return TypedValue.complexToDimensionPixelSize(valueAttr.data, metrics);
    }

}
