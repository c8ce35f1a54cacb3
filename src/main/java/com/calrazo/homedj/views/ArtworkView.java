/*
 * Image view for artwork that forces a square size and fades in each new image. The constructor
 * reads a thumb flag from XML and sets FIT_XY scaling. setImageBytes decodes raw image bytes,
 * shows the result and plays a one-second fade-in. onMeasure turns whatever size the parent offers
 * into an exact square.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrazo.homedjlib.R;
import com.calrazo.ui.RecycableImageView;

//TODO: rename!
//TODO: code review!!!
//TODO: make private
public class ArtworkView extends RecycableImageView
{
	//TODO: Делаем 2 класса ArtworkView: ThumbArtworkView И FullArtworkView, определяем тот или иной вид в xml разметке!!!
    boolean thumb;

    public boolean IsThumb() {
        return thumb;
    }

    public void set_Thumb(boolean value) {
        thumb = value;
    }
	
	public ArtworkView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray a = null;
		try
        {
			a = context.obtainStyledAttributes(attrs, R.styleable.ArtworkView);
            // Defaults to true when the XML does not set the thumb attribute.
            thumb = a.getBoolean(R.styleable.ArtworkView_thumb, true);

            setScaleType(ScaleType.FIT_XY);
			
		} 
        finally
        {
			if (a != null) 
                a.recycle();
		}
	}
	
	public Bitmap setImageBytes(byte[] bytes)
	{
        Bitmap bitmap = null;
		try
        {
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			setImageBitmap(bitmap);
			
			// The fade-in is loaded once and kept in inAnim; its duration is reset to 1000 ms on
			// every call.
			if (inAnim == null)
				inAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			inAnim.setDuration(1000);
			
			this.setAnimation(inAnim);
			inAnim.startNow();
		} 
        catch (Throwable e) 
        {
			// Returns null on any throwable, such as one from null bytes; undecodable bytes also
			// give null, because decodeByteArray returns null for them.
			bitmap = null;
		}

		return bitmap;
	}
	    
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try 
		{
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			// Both specs end up EXACTLY heightSize, so the view is square. Width EXACTLY 0 gives
			// 0x0; otherwise the smaller side wins unless height is EXACTLY 0. For example, width
			// 300 AT_MOST with height 500 gives 300x300, and height EXACTLY 0 with width 200 falls
			// to the next check and gives 200x200.
			if (widthMode == MeasureSpec.EXACTLY && widthSize == 0)
				heightSize = widthSize;
			else if (!(heightMode == MeasureSpec.EXACTLY && heightSize == 0))
			{
				if (widthSize < heightSize)
					heightSize = widthSize;
			}

			if (heightSize == 0 && widthSize > 0)
				heightSize = widthSize;

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} 
		catch (Throwable e)
		{
		}
	}
	
	
    private Animation inAnim;
}
