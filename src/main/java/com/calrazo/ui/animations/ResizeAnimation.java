/*
 * Resizes a view's height from one value to another in two ways: as a normal Animation through
 * applyTransformation with a 300 ms duration, or through Start, which runs a LongTask whose DoWork
 * loop publishes intermediate heights that onProgressUpdate writes into the layout params. When
 * that loop ends, Completed reports the end and sets the exact target height. The listener is kept
 * in _listener because Start calls it directly.
 */
package com.calrazo.ui.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.calrazo.LongTask;

import java.util.Date;

public class ResizeAnimation extends Animation {
	private View mView;
	private float mToHeight;
	private float mFromHeight;
	
	public ResizeAnimation(View v, float fromHeight,float toHeight) {
		mToHeight = toHeight;
		mFromHeight = fromHeight;
		
		mView = v;
		this.setDuration(300);		
		// A zero start height first gets a 1-pixel layout height before the view becomes visible,
		// so it starts collapsed rather than at its previous size.
		if(fromHeight==0)
		{
			 mView.getLayoutParams().height=1;
			 mView.requestLayout();
			 mView.setVisibility(View.VISIBLE);
		}
		
	}
	
	public void set_ToHeight(float value)
	{
		mToHeight=value;
	}
	
	public void set_FromHeight(float value)
	{
		mFromHeight=value;
	}
	
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear interpolation: from 0 to 200 at interpolatedTime 0.25 gives 50.
		float height = mFromHeight + (mToHeight - mFromHeight) * interpolatedTime;
		
	    ViewGroup.LayoutParams p = mView.getLayoutParams();
	    // The cast drops any fraction, so 49.9 becomes 49.
	    p.height = (int) height;
	    mView.setLayoutParams(p);
	}
	
	private AnimationListener _listener;
	
	public void setAnimationListener(AnimationListener listener)
	{
		super.setAnimationListener(listener);
		_listener = listener;
	}
	
	// Resizes the view step by step from a background task instead of the view animation system
	public void Start()
	{							
		if(_listener!=null)
		{
			_listener.onAnimationStart(this);
		}
		
		new LongTask<Float,Float,Float>("")
		{			
			@Override
			protected Float DoWork(Float... parameters) throws Throwable 
			{				
				long time=(new Date()).getTime();
				long duration = getDuration();				
				long passed;				
				float step;
				float current;
				// With range 200 and the 300 ms duration, getDuration()/25 is long division giving
				// 12, so heightdiff is about 16.7. It only sets the first published value.
				float range = Math.abs(mFromHeight-mToHeight);
				float heightdiff = range/(getDuration()/25);
				
				if(mFromHeight < mToHeight)
				{										
					current = mFromHeight+heightdiff;
					while(current<mToHeight){						
						publishProgress(current);
						Thread.sleep(25);
						passed = (new Date()).getTime() - time;
						// step is the whole percent of duration elapsed, because
						// passed*100/duration is long division. For example, 150 ms of 300 gives
						// 50, so current is halfway. The loop stops once current reaches the
						// target, so that value is never published.
						step = (passed*100) / duration;				
						current=((mToHeight-mFromHeight) * (step/100)) + mFromHeight;
					}
				}
				else
				{
					current = mFromHeight-heightdiff;
					// The shrinking branch uses the same time-based formula, but the loop keeps
					// going while current stays above the target.
					while(current>mToHeight)
					{						
						publishProgress(current);
						Thread.sleep(25);
						passed = (new Date()).getTime() - time;
						step = (passed*100) / duration;				
						current=((mToHeight-mFromHeight) * (step/100)) + mFromHeight;
					}
				}
				return 0f;
			}
			
			protected void onProgressUpdate(Float... progress)
			{
				float h = progress[0];				
			    ViewGroup.LayoutParams p = mView.getLayoutParams();
			    p.height =(int) h;			   
			    mView.requestLayout();
			}
			
			protected void Completed(Float result) 
			{				
				if(_listener!=null)
				{
					_listener.onAnimationEnd(ResizeAnimation.this);
				}
				// The listener runs before this line, and then the height is set exactly to
				// mToHeight, since the loop never publishes the target itself.
				ViewGroup.LayoutParams p = mView.getLayoutParams();
			    p.height = (int) mToHeight;
			    mView.requestLayout();				
			}
		}.Start(new Float[0]);
	}
	
}
