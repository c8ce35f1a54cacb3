/*
 * Adds no behaviour: its three constructors pass straight through to RecycableImageView, so it can
 * be named in layouts or built from code.
 */
package com.calrazo.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view used in layouts for icons and buttons; see RecycableImageView.
 */
public class MyImageView extends RecycableImageView {

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context) {
        super(context);
    }
}
