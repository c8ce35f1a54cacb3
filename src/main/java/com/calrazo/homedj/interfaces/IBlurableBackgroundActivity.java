/*
 * Declares an activity able to display a blurred background bitmap, optionally flagged for
 * animation.
 */
package com.calrazo.homedj.interfaces;

import android.graphics.Bitmap;

public interface IBlurableBackgroundActivity {
    void showBlurBitmap(Bitmap bmp);

    void showBlurBitmap(Bitmap bmp, boolean animTagged);
}
