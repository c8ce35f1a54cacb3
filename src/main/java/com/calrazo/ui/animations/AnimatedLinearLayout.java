/*
 * Forwards this layout's own view-animation start and end callbacks to one listener given through
 * setAnimationListener, passing along the animation currently attached to the view.
 */
package com.calrazo.ui.animations;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout {

	public AnimatedLinearLayout(Context context) {
		super(context);
	}

	public AnimatedLinearLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	private Animation.AnimationListener _listener;
	public void setAnimationListener(Animation.AnimationListener listener)
	{
		_listener = listener;
	}
	
	protected void onAnimationEnd()
	{
		super.onAnimationEnd();
		Animation anim = getAnimation();
		if(_listener!=null)
		{
			_listener.onAnimationEnd(anim);
		}
		// The listener is cleared after each end, so it serves one animation run and must be set
		// again before the next.
		_listener=null;
	}
	
	protected void onAnimationStart()
	{
		super.onAnimationStart();
		if(_listener!=null)
		{
			_listener.onAnimationStart(getAnimation());
		}
	}

}
