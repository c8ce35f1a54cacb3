/*
 * Drop-down menu shown as a fixed-width list under an anchor view. It starts hidden. Show fills it
 * with strings and places it below the anchor's right edge, and ProcessBackKey hides it again.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.homedjlib.R;

public class MenuView extends RelativeLayout
{
	ListView _list;
	
	public MenuView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.drop_down_menu, this, true);
		
		_list = (ListView)findViewById(R.id._drop_down_menu_list);
		
		setVisibility(View.GONE);
	}

	public boolean ProcessBackKey()
	{
		// Returns true only when the menu was visible and has just been hidden, so the caller can
		// treat the back key as handled.
		boolean processed = false;
		
		if  (getVisibility() == View.VISIBLE)
		{
			setVisibility(View.GONE);
			processed = true;
		}
		
		return processed;
	}
	

	public void Show(View parent, String[] list)
	{
		Adapter a = this.new Adapter(this.getContext(), list);
		_list.setAdapter(a);
		
		setVisibility(View.VISIBLE);
		
		// The cast needs this view to sit in a RelativeLayout. Window coordinates are used as
		// margins: an anchor at (500, 40) of size 100x50 gives topMargin 90 and leftMargin
		// 500+100-241=359, which lines the right edges up.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)getLayoutParams();
		p.width = 241;
		int[] location = new int[2];
		parent.getLocationInWindow(location);
		p.topMargin = location[1] + parent.getHeight();
		p.leftMargin = location[0] + parent.getWidth() - p.width;
		setLayoutParams(p);
	}
	
	private class Adapter extends ArrayAdapter<String>
	{
		LayoutInflater vi;
		
		public Adapter(Context context, String[] objects)
		{
			super(context, 0, objects);
			vi = LayoutInflater.from(context);
			
		}			

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	// A new row is inflated on every call; convertView is not reused.
	    	View v = vi.inflate(R.layout.drop_down_menu_item, null);
	    	TextView name = (TextView)v.findViewById(R.id._drop_down_menu_item_text);
	    	name.setText(getItem(position));

			Rect bounds = new Rect();
			// Text bounds are measured only to log the row's text width.
			name.getPaint().getTextBounds(name.getText().toString(), 0, name.getText().length(), bounds);

			Logger.V.Write(this, "",
					String.format("Row View Width: %d", bounds.width()));

	    	return v;
	    }
	}	
}
