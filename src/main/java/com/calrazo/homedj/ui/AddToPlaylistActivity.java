/*
 * Shows a dialog-style activity for adding a selected item to a playlist or creating a new one.
 * Open stores the item in a static field, dims the caller, and starts the activity with a
 * serializable Argument holding an id. onCreate wires the Cancel and Create New buttons and a UI
 * event listener that closes the screen once a playlist is created. The three-page pager is bound
 * only after the service connects, each page being an AddToPlaylistDialogFragment told by a page
 * constant which list it covers.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.events.UIEventBus;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.ui.fragments.AddToPlaylistDialogFragment;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.TitlePageIndicator;

import java.io.Serializable;

public class AddToPlaylistActivity extends ServiceBoundFragmentActivity {

	public final static int PAGE_RECENT = 0;
	public final static int PAGE_PLAYLISTS = 1;
	public final static int PAGE_MIXES = 2;
	
	/**
	 * The array's order sets page order; getItem and getPageTitle index it by pager position, so
	 * position 1 maps to PAGE_PLAYLISTS and the title "PLAYLIST".
	 */
	private int[] _pages = { PAGE_RECENT, PAGE_PLAYLISTS, PAGE_MIXES };
	
	private ViewPager pager;
	TitlePageIndicator                titleIndicator;
	private UIEventBus _uiEvents;
	
	@Override
	protected boolean supportNavigation() { return false; }
	
	public static void Open(Activity context, long id, ISelectable seletedItem) {
		// Kept in a static field rather than the intent, so it is shared by all instances and the
		// latest Open call wins.
		_selected = seletedItem;
		
		((ServiceBoundFragmentActivity)context).dimScreen(true, true);
		
		Argument args = new Argument();
		args.Id = id;
		Intent i = new Intent(context, AddToPlaylistActivity.class);
    	// The key "args" must match the lookup in onCreate.
    	i.putExtra("args", args);
    	context.startActivityForResult(i, 0);
	}
	
	static class Argument implements Serializable {
		private static final long serialVersionUID = 8315727637166538965L;
		public long Id;
	}
	
	@Override
	protected int getContentId() { return R.layout.add_to_playlist_dialog; }
	
	private static ISelectable _selected;
	private Argument _args;
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);

             pager = (ViewPager) findViewById(R.id._viewpager);

             Bundle bundle = getIntent().getExtras();
             // Without extras there are no args, so the activity closes at once.
             if (bundle != null) {
                     _args = (Argument) bundle.get("args");
                     
                     InteractionLogging.ActivityCreate(this, _args);
                     
                     Button cancel = (Button)findViewById(R.id._cancel);
                     if (cancel != null) {
                     	cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { 
                     		try {
            		    		InteractionLogging.Action(AddToPlaylistActivity.this, "Cancel", "Click");
                     			finish();
                     		} 
                     		catch (Exception e) { e.printStackTrace(); }
                     	}});
                     }
                     
                     Button createnew = (Button)findViewById(R.id._createnew);
                     if (createnew != null) {
                     	createnew.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                     		try {
	            		    	InteractionLogging.Action(AddToPlaylistActivity.this, "CreateNew", "Click", _selected); 
	                     		// This handler does not finish the activity; the screen closes
	                     		// through the playlistcreated listener registered below.
	                     		MultiSelectController.createPlaylist(AddToPlaylistActivity.this, _selected);
                     		} catch (Exception e) { e.printStackTrace(); }
                     	}});
                     }

                     // Listens for the playlistcreated UI event and finishes the activity when it
                     // fires; onDestroy disposes it.
                     _uiEvents = new UIEventBus(this, new String[] { "com.calrazo.homedj.events.ui.playlistcreated" }) { @Override protected void OnPlaylistCreated() { finish(); } };
                     
             } else {
                     finish();
             }

     }
	 
	 @Override
	 protected void onDestroy() { if (_uiEvents != null) _uiEvents.dispose(); _uiEvents = null; super.onDestroy(); }
	 
	 private void bind() {
     	 if (pager == null)
      		  pager = (ViewPager) findViewById(R.id._viewpager);
      	
     	 if (pager != null) {
          	titleIndicator = (TitlePageIndicator)findViewById(R.id._view_titles);
  	      	// Keeps one page on each side of the visible one alive.
  	      	pager.setOffscreenPageLimit(1);
  	      	pager.setAdapter(new Adapter(getSupportFragmentManager()));
  	      	titleIndicator.setVisibility(View.VISIBLE);
  	      	titleIndicator.setTitlePadding(10);
  	        titleIndicator.setViewPager(pager);
  	      	pager.setCurrentItem(0);
      	}
	 }
	 
	 @Override
	 protected void OnServiceConnected() {
		 super.OnServiceConnected();
		 
		 // Binding waits for the service connection, so the pager has no adapter until then.
		 bind();
	 }

 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		boolean handled = true;
 		
	    switch (keyCode) {
		    // Play/pause works as a shortcut for Create New with the same selected item; the key
		    // counts as handled even if the call throws.
		    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		    	try {
	           		InteractionLogging.Action(this, "KeyDown_PlayPause", "Click", _selected);
	           		MultiSelectController.createPlaylist(this, _selected);
	    		} catch (Exception e) { e.printStackTrace(); }
	           	break;
	           	
	    	// Any other key goes to the base class, and its return value is passed through.
	    	default: handled = super.onKeyDown(keyCode, event); break;
	    }
	    
	    return handled;
	}
 	
	private class Adapter extends FragmentStatePagerAdapter {
		public Adapter(FragmentManager fm) { super(fm); }
		@Override public int getCount() { return _pages != null ? _pages.length : 0; }
		
		@Override
		public boolean isViewFromObject(View view, Object object) { 
				// A view belongs to a page object when that fragment's root view is the one passed
				// in.
				return object != null ? (((Fragment)object).getView() == view ) : false; 
		}
		
		@Override
		 public Fragment getItem(int position) {
			 Bundle bundle = new Bundle();
	         // Each fragment gets its page constant under "arg"; position 2, for example, gets
	         // PAGE_MIXES.
	         bundle.putInt("arg", _pages[position]);

			 Fragment fragment = new AddToPlaylistDialogFragment();
	         fragment.setArguments(bundle); 
	         return fragment;
		 }
		
		
		@Override
		public CharSequence getPageTitle(int position) {
			String title ="";

			// A constant not listed here falls through to an empty title.
			switch (_pages[position]) {
			case PAGE_RECENT: title = "RECENT"; break;
			case PAGE_PLAYLISTS: title = "PLAYLIST"; break;
			case PAGE_MIXES: title = "MIX"; break;
			}

			return title;
		}	
	 };


}
