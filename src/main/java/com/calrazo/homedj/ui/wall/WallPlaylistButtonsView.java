/*
 * Shows a row of three shadowed buttons (playlists, folders and shuffle all) and passes their
 * clicks to the hosting Context. That Context must implement OnPlaylistButtonsEventListener, or
 * the cast in each click handler throws. The constructor inflates the layout, and onFinishInflate
 * then finds and wires the buttons. When the view carries the tag "AD" and the build is not pro,
 * it switches to a compact mode: onAttachedToWindow shrinks it to 48 dp and SetCounts hides the
 * counts. While the client reports offline, folder browsing is blocked with a dialog.
 */
package com.calrazo.homedj.ui.wall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.SearchCountsItem;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

import java.util.List;

public class WallPlaylistButtonsView extends LinearLayout
{
	public interface OnPlaylistButtonsEventListener
	{
		void CreateMixClick();
		void ShowPlaylistsClick();
		void ShowMixesClick();
	}
	
	private ShadowedButtonView playlists;
	private ShadowedButtonView mixes;
	private ShadowedButtonView randomMix;
	/**
	 * Set only in the constructor; when true, the view is a short strip that shows no counts.
	 */
	private boolean _reduceHeight;
	
	public WallPlaylistButtonsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.wall_playlist_buttons, this, true);

		// The super constructor has already applied the XML attributes, so a tag set in the layout
		// is readable here; with no tag, the view keeps its normal height.
		String isAdAware = (String)getTag();
		
		if (!MyApp.IsPro() && isAdAware != null && isAdAware.equals("AD"))
		{
			_reduceHeight = true;
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		EnsureControls();
	}
	
	/**
	 * Each lookup assumes the inflated layout contains that id; a missing one fails with a
	 * NullPointerException on the setText that follows.
	 */
	private void EnsureControls()
	{

		playlists = (ShadowedButtonView)findViewById(R.id._playlists);
		playlists.setText(this.getResources().getString(R.string.str_playlists_button_text));
		playlists.setImageResourceId(R.drawable.database_icon);
		
    	mixes = (ShadowedButtonView)findViewById(R.id._mixes);
    	mixes.setText("FOLDERS");
    	mixes.setImageResourceId(R.drawable.folder_icon);
		
		randomMix  = (ShadowedButtonView)findViewById(R.id._create_random_mix);
		randomMix.setText("SHUFFLE ALL");
		randomMix.setImageResourceId(R.drawable.button_round_random_icon);
		
		playlists.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((OnPlaylistButtonsEventListener)getContext()).ShowPlaylistsClick();
			}
		});
		
		mixes.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The offline check runs at click time, so the button stays enabled and the dialog
				// explains why nothing opens.
				if (!WCFClient.IsOffline())
					((OnPlaylistButtonsEventListener)getContext()).ShowMixesClick();
				else
				{
					AlertDialog dlg = DialogUtility.getDialogBuilder(getContext()).create();
					dlg.setMessage("Folder browsing is disabled because "+MyApp.Name+" is OFFLINE."); 
					dlg.setTitle(MyApp.Name+" is OFFLINE");
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					dlg.show();
				}
			}
		});	
		
		randomMix.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((OnPlaylistButtonsEventListener)getContext()).CreateMixClick();
			}
		});	
		
	}

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (_reduceHeight)
        {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // The height is 48 dp scaled by screen density; at density 2.0 it becomes 96 px, and
            // the int cast drops any fraction.
            float heightPx = 48 * MyApp.Density;
            layoutParams.height = (int) heightPx;
            setLayoutParams(layoutParams);
        }
    }
    
    /**
     * The playlists button shows the sum of FindCount for keys 5, 6 and 20, and the folders button
     * shows FindCount for key 7. The null checks cover calls made before onFinishInflate has found
     * the buttons.
     */
    public void SetCounts(List<SearchCountsItem> counts)
    {
    	if (_reduceHeight)
    	{
	        if (playlists != null)
	        	playlists.hideCounts();

    	    if (mixes != null)
    	    	mixes.hideCounts();
	        return;
    	}
    	
    	// A null list sets both counts to -1L instead of computing them.
    	if (counts == null)
    	{
    	    if (playlists != null)
    	    	playlists.setCount(-1L);

    	    if (mixes != null)
    	    	mixes.setCount(-1L);
    	    
        	return;	
    	}

        if (playlists != null)
        	playlists.setCount(
        		SearchCountsItem.FindCount(counts,  5) + 
        		SearchCountsItem.FindCount(counts,  6) + 
        		SearchCountsItem.FindCount(counts,  20));

	    if (mixes != null)
	    	mixes.setCount(
		    		SearchCountsItem.FindCount(counts,  7));
    }

    
}
