/*
 * Contract for a blur renderer: lifecycle hooks, radius setting, offscreen canvas check, blurring,
 * and drawing the result.
 */
package com.calrazo.homedj.ui.blur;

import android.graphics.Canvas;

public interface IBlurRender {
	void applyBlur();

	void drawToCanvas(Canvas canvas);

    	void onAttachedToWindow();
    	void onDetachedFromWindow();
    	boolean isOffscreenCanvas(Canvas canvas);
    	void setBlurRadius(int radius);
}
