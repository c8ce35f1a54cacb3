/*
 * Wraps each subclass screen in a left navigation drawer and adds shared chrome: a mini player, a
 * crossfading blurred background built from two views, a dimming overlay, an ad area, a title
 * popup menu, and custom back, menu and volume key handling. onCreate calls setContentView with
 * the subclass layout, which is nested into the drawer layout along with a freshly built NavItem
 * list. onStart calls bindToService, which sets up the mini player and a queue event bus whose
 * track, state and minute events ask for the next ad; onStop tears these down and onDestroy
 * removes the mini player and ad. A drawer click only records an id, and the matching screen opens
 * once the drawer has finished closing.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MuzecastApplication;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiUtility;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.domain.ScreenReceiver;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.events.UIEventBus;
import com.calrazo.homedj.interfaces.IAdProvider;
import com.calrazo.homedj.interfaces.IArtworkTintColorListener;
import com.calrazo.homedj.interfaces.IBlurableBackgroundActivity;
import com.calrazo.homedj.interfaces.OnBackgroundLoad;
import com.calrazo.homedj.views.MiniPlayerView;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedj.views.PopupMenuView.PopupMenuItem;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.AppFragmentActivity;
import com.calrazo.ui.BlurImageView;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.MyImageView;
import com.calrazo.ui.PopText;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses must implement getContentId. The boolean hooks below (supportNavigation,
 * isLongBackSupported, allowUIEvents, LimitAdRefresh, hasScreenSetup and others) return defaults
 * that a subclass overrides to turn shared features on or off. As IBlurableBackgroundActivity it
 * takes background bitmaps through showBlurBitmap.
 */
public abstract class ServiceBoundFragmentActivity extends AppFragmentActivity
		implements
		IBlurableBackgroundActivity{
	
	/**
	 * Ids that subclasses store in PopupMenuItem.Index through addPopupItem when building popup
	 * menus.
	 */
	protected static final int POPUP_ITEM_SETTINGS = 1;
	protected static final int POPUP_ITEM_EXIT_APP = 3;
	/**
	 * Also used as a drawer entry id: BuildNavDrawer adds it when hasScreenSetup is true, and
	 * onDrawerClosed handles it. 1000 lies outside the NAV_ range of 1 to 16, so it cannot be
	 * confused with another drawer entry.
	 */
	protected static final int POPUP_ITEM_SCREEN_SETUP = 1000;
	protected static final int POPUP_CMD_PLAY = 1;
	protected static final int POPUP_CMD_SHUFFLE = 2;
	protected static final int POPUP_CMD_MIX = 3;
	protected static final int POPUP_CMD_PLAY_NEXT = 4;
	protected static final int POPUP_CMD_SHOW_ARTIST = 105;
	protected static final int POPUP_CMD_SHOW_SIMILAR_ARTISTS = 120;
	protected static final int POPUP_CMD_SHOW_SIMILAR_SONGS = 121;
	protected static final int POPUP_CMD_SHOW_ALBUM = 106;
	protected static final int  POPUP_CMD_SHOW_GENRE=107;
	protected static final int POPUP_CMD_SHOW_FOLDER = 108;
	protected static final int POPUP_CMD_CHANGE_ARTWORK = 122;

	protected static final int POPUP_CMD_SHOW_SONGS = 5;
	protected static final int POPUP_CMD_DOWNLOAD_SONG = 6;
	protected static final int POPUP_CMD_CREATE_PLAYLIST = 7;
	protected static final int POPUP_CMD_ADD_TO_PLAYLIST = 8;
	protected static final int POPUP_CMD_SONG_TAG_INFO = 200;
	protected static final int POPUP_CMD_DELETE_FROM_FAVORITE = 21;
	protected static final int POPUP_CMD_PLAY_LAST = 9;
	protected static final int POPUP_ITEM_SHOW_PLAYER = 10;
	protected static final int POPUP_CMD_SHARE_SONG = 11;
	protected static final int POPUP_CMD_THUMB_UP = 22;
	protected static final int POPUP_CMD_DELETE_LOCAL_FILE = 20;
	protected static final int POPUP_CMD_THUMB_DOWN = 23;
	protected static final int POPUP_CMD_PLAY_SINGLE = 31;
	protected static final int POPUP_CMD_SHUFFLE_JUST_ADDED = 130;
	protected static final int POPUP_CMD_SHUFFLE_JUST_PLAYED = 131;

	/**
	 * Request code passed to ActivityCompat.requestPermissions by the Settings drawer entry, so a
	 * permission-result callback can match on it.
	 */
	public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 165;


	
	/**
	 * Drawer entry ids stored as NavItem.ID. NavDrawerAdapter.getItemId returns that ID, so the
	 * click listener receives it as its id argument and keeps it in _drawerClickId for
	 * onDrawerClosed to dispatch. Id 0 is reserved for separator rows and for "no pending click".
	 */
	private static final int NAV_WALL=1;
	private static final int NAV_PLAYER=2;
	private static final int NAV_EQ = 3;
	private static final int NAV_ARTISTS=4;
	private static final int NAV_ALBUMS=5;
	private static final int NAV_SONGS=6;
	private static final int NAV_GENRES=7;
	private static final int NAV_FOLDERS=8;
	private static final int NAV_PLAYLISTS=9;
	private static final int NAV_DOWNLOADS=10;
	private static final int NAV_SETTINGS=11;
	private static final int NAV_OFFLINE_ONLINE=12;
	private static final int NAV_FAV_SONGS=13;
	private static final int NAV_RECENTLY_PLAYED_SONGS=14;
	private static final int NAV_RECENTLY_ADDED_SONGS=15;
	private static final int NAV_SIGNIN_NEW=16;

	/**
	 * Minimum gap in milliseconds (60 000, one minute) between ad refreshes when RequestNextAd is
	 * throttling, measured against _lastTimeAdShown.
	 */
	private static final int NEW_ADD_INTERVAL = 60 * 1000;
	

	/**
	 * Set at the start of onCreate. The first onResume logs the elapsed time and zeroes this
	 * field, so the show time is logged once per instance.
	 */
	private long _activityStartTime;
	private FrameLayout _miniPlayerArea;
	private MiniPlayerView _miniPlayer;
	private NowPlayingQueueEventBus _events;
	/**
	 * Pending drawer selection. The item click listener writes it, and it is consumed and reset to
	 * 0 when the drawer has closed.
	 */
	private int _drawerClickId;
	private DrawerLayout _navDrawer;
	private ListView _navDrawerList;
	private MyImageView _connectionCheckIcon;

	private TextView _navDrawerTitle;
	private boolean activityResult;
	
	/**
	 * Current overlay state as set by dimScreen. These flags survive recreation through
	 * onSaveInstanceState, and onActivityResult reads them to undim the screen when a child
	 * activity returns.
	 */
	protected boolean IsBackgroundDimmed;
	protected boolean IsBackgroundBlur;
	
	/**
	 * When true, dimScreen shows or hides the overlay at once instead of animating it. onResume
	 * and onRestoreInstanceState reset it to false.
	 */
	private boolean _fastBackground;
	private BlurImageView _backBlur1;
	private BlurImageView _backBlur2;
	
	/**
	 * Set by the first back key down. Another down while it is still set counts as a long press.
	 * cancelOnKeyDownTimer clears it on key up and on resume.
	 */
	private boolean _onKeyBackDown;
	/**
	 * Selects the view that shows next: 0 loads the bitmap into the second BlurImageView and flips
	 * forward, 1 loads the first view and flips back.
	 */
	private int _blur_switcher_index;

	/**
	 * Static, so it outlives the activity that opened the wall. While it is set, back key downs
	 * are swallowed and back key ups skip onBackClick, until a key up arrives in TheWallActivity
	 * and clears it.
	 */
	private static boolean _longBackWall;
	private ViewFlipper _blur_switcher;
	/**
	 * Both start true so the first background request is not queued.
	 */
	private boolean _backgroundInAnimationFinished=true;
	private boolean _backgroundOutAnimationFinished=true;

	private int _lastSelectedNavPosition=-1;
	/**
	 * Latest bitmap requested while an animation was running. Each new request overwrites it, so
	 * intermediate bitmaps are dropped and only the newest is shown when the animation ends.
	 */
	private Bitmap _lastBackgroundBitmapRequested;

	private UIEventBus _uiEvents;

	/**
	 * Set when a back key down reaches this instance. onKeyUp ignores back key ups without it, so
	 * a release whose press happened in another activity does not close this one.
	 */
	private boolean _isMyBack;
	
	/**
	 * Guards bindToService and unbindFromService so each runs its setup or teardown once per
	 * start/stop cycle.
	 */
	boolean _bound = false;
	String text = MyApp.Name+" has lost connection to your Home PC.";
	
	/**
	 * With navigation support, the subclass layout is nested inside the content frame of
	 * view_nav_drawer and the drawer is wired up. Without it, the layout is set directly and every
	 * drawer field stays null, which is why drawer code elsewhere checks _navDrawer for null.
	 */
	@Override
	public void setContentView(int layoutResID) {
		if(!supportNavigation())
		{
			super.setContentView(layoutResID);
		}
		else
		{
			super.setContentView(R.layout.view_nav_drawer);
			_navDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			FrameLayout content = (FrameLayout)findViewById(R.id.content_frame);
			// Inflated without a parent, so the root's XML layout parameters are not applied.
			// addView then gives it FrameLayout's default parameters, which fill the frame.
			View activity = getLayoutInflater().inflate(layoutResID, null);
			content.addView(activity);
			
			_navDrawerList=(ListView)findViewById(R.id.left_drawer);
			_connectionCheckIcon=(MyImageView)findViewById(R.id._connection_status_img);
			_navDrawerTitle=(TextView)findViewById(R.id._nav_title_line_1);
			
			_navDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
	            public void onDrawerStateChanged(int arg0) { }
				@Override
				public void onDrawerSlide(View arg0, float arg1) { }
				
				@Override
				public void onDrawerOpened(View arg0) {
					InteractionLogging.Action(ServiceBoundFragmentActivity.this, "Drawer", "Opened");
					View btn = findViewById(R.id._header_left_button);
					if(btn!=null)
					{
						btn.setVisibility(View.INVISIBLE);
					}
					reportDrawerConnection();
				}
	            
	            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
				public void onDrawerClosed(View v) {
	                 InteractionLogging.Action(ServiceBoundFragmentActivity.this, "Drawer", "Closed",_drawerClickId);
	                 
	                 View btn = findViewById(R.id._header_left_button);
					if (btn != null) {
						btn.setVisibility(View.VISIBLE);
					}
					
					btn=findViewById(R.id._nav_header);
	                if(btn!=null)
	                {
	                	btn.setVisibility(View.GONE);
	                }
	 	           
	 	              switch(_drawerClickId)
	 	              {
	 	              	case NAV_WALL:
	 	              		TheWallActivity.Open(ServiceBoundFragmentActivity.this, "NAV_WALL");
	 	              		break;
	 	              	case NAV_SIGNIN_NEW:
	 	              		LoginActivity.show(ServiceBoundFragmentActivity.this, false);
	 	              		break;
	 	              	case NAV_PLAYER:
	 	              		PlayerActivityNew.OpenPlayer(ServiceBoundFragmentActivity.this);
	 	              		
	 	              		break;
	 	              		// When the built-in equalizer preference is on, the screen is dimmed
	 	              		// with blur before ActivityEq starts, and onActivityResult later
	 	              		// undims it. Otherwise the current track must have an audio session id
	 	              		// of 0 or more. Any exception while reading it, such as from an empty
	 	              		// queue, quietly abandons the entry.
	 	              		case NAV_EQ:
	 	              			TrackPlayer t;
	 	              			try
	 	              			{
		 	              			if(Preferences.Current().UseInternalEqualizer())
		 	              			{
		 	              				dimScreen(true,true);
		 			            		Intent i=new Intent(ServiceBoundFragmentActivity.this,ActivityEq.class);
		 			            		ServiceBoundFragmentActivity.this.startActivityForResult(i,0);
		 			            		// This break leaves the switch, so the external equalizer
		 			            		// panel below is skipped.
		 			            		break;
		 	              			}
		 	              			t=ServiceBoundFragmentActivity.this.GetNowPlayingQueue().get_CurrentTrack();
		 	              			if(t==null || t.GetAudioSessionID()<0)
		 	              			{
		 	              				break;
		 	              			}
	 	              			}
	 	              			catch(Exception e)
	 	              			{
	 	              				break;
	 	              			}
	 	              			try
	 	              			{
	 	              				// Opens any installed audio effect panel for the current
	 	              				// session. When no app can handle the intent, the start throws
	 	              				// and the fallback dialog says a compatible equalizer is
	 	              				// needed.
	 	              				Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
	 	              				intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, t.GetAudioSessionID());
	 	              				ServiceBoundFragmentActivity.this.startActivityForResult(intent,0);
	 	              			}
	 	              			catch(Exception e)
	 	              			{
	 	              				try
	 	              				{
	 	              					InteractionLogging.OpenDialog("EqNotFound");
	 	              					AlertDialog.Builder alert = DialogUtility.getDialogBuilder(ServiceBoundFragmentActivity.this);
	 	              					alert.setTitle("Equalizer not found.");
	 	              					alert.setMessage("SoundFX compatible Equalizer not found. "+MyApp.Name+" player will use any SoundFX compatible equalizer installed from Android application store.");
	 	              					alert.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
	 	              					alert.show();
	 	              				}
	 	              				catch(Exception ex){}
	 	              			}
		 	            		
	 	              		break;
	 	              		case NAV_ALBUMS:
	 	              			// These screens open by calling show on a new instance, with this
	 	              			// activity as the starting context.
	 	              			AlbumsActivity alb=new AlbumsActivity();
	 							alb.show(ServiceBoundFragmentActivity.this);
	 	              		break;
	 	              		case NAV_ARTISTS:
	 	              			ArtistsActivity artist=new ArtistsActivity();
	 	              			artist.show(ServiceBoundFragmentActivity.this);
	 	              			
	 	              		break;
		 	              	case NAV_FAV_SONGS:
		 	              			TracksActivity ta=new TracksActivity();
		 	              			ta.show(ServiceBoundFragmentActivity.this, true);
		 	              	break;
		 	              case NAV_RECENTLY_PLAYED_SONGS:
		 	            	  new TracksActivity().showRecentlyPlayed(ServiceBoundFragmentActivity.this);
		 	              break;
		 	              case NAV_RECENTLY_ADDED_SONGS:
		 	            	 new TracksActivity().showRecentlyAdded(ServiceBoundFragmentActivity.this);
		 	              break;
		 	              case NAV_FOLDERS:
		 	              	new FolderBrowserActivity().show(ServiceBoundFragmentActivity.this);
		 	              	break;
		 	              case NAV_GENRES:
		 	            	  // The grouped genre list opens only when online and the genre-group
		 	            	  // preference is on. Offline, or with the preference off, the flat
		 	            	  // genre list opens.
		 	            	  if(!WCFClient.IsOffline() && Preferences.Current().IsGenreGroupEnabled())
		 	            	  {
		 	            		  new GenreGroupListActivity().show(ServiceBoundFragmentActivity.this);
		 	            	  }
		 	            	  else
		 	            	  {
		 	            		  GenresActivity ga=new GenresActivity();
		 	            		  ga.show(ServiceBoundFragmentActivity.this);
		 	            	  }
		 	            	  break;
		 	              case NAV_SONGS:
		 	            	TracksActivity songs=new TracksActivity();
		 	            	songs.show(ServiceBoundFragmentActivity.this,"");
		 	            	  break;
		 	              case NAV_PLAYLISTS:
		 	            	 // Reopens the playlist fragment last remembered in Settings.
		 	            	 PlaylistFragmentsActivity.Open(ServiceBoundFragmentActivity.this, Settings.Current().GetLastDisplayedPlaylistFragment(), "");
		 	            	  break;
		 	              case NAV_DOWNLOADS:
		 	            	 new DownloadQueueActivity().Open(ServiceBoundFragmentActivity.this);
		 	            	 break;
	 	              	case NAV_SETTINGS:
	 	              		// From API 23, bit 1 of Preferences.Permissions records that the
	 	              		// storage prompt was already tried. Example: stored 0 gives 0 & 1 !=
	 	              		// 1; if storage write is not granted, it goes on the request list; the
	 	              		// value becomes 1 and is saved. While the list is non-empty, the
	 	              		// permission request replaces opening Settings. On a later click 1 & 1
	 	              		// == 1, the list stays empty and Settings opens directly. If
	 	              		// requestPermissions throws, Settings opens instead.
	 	              		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	 	              			
	 	              			int perm=Preferences.Current().Permissions();
	 	              			final List<String> permissionsNeeded = new ArrayList<String>();
	 	              			int permissionsAlreayAcquired=1;
	 	              			
	 	              			if((perm & permissionsAlreayAcquired)!=permissionsAlreayAcquired)
	 	              			{
	 	              				if(ContextCompat.checkSelfPermission(ServiceBoundFragmentActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
	 	              				{
	 	              					permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	 	              				}
	 	              				perm|=permissionsAlreayAcquired;
	 	              				Preferences.Current().Permissions(perm);	 	              					 	              				
	 	              			
	 	              			}

	 	              			if(permissionsNeeded.size()>0)
	 	              			{
		 	              			try {
										String[] arr=new String[permissionsNeeded.size()];
										arr=permissionsNeeded.toArray(arr);
										ActivityCompat.requestPermissions(ServiceBoundFragmentActivity.this, arr, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		 	              			} catch (Throwable e) {
										startActivity(new Intent(ServiceBoundFragmentActivity.this,MyApp.ActivityFactory.getSettingsActivity()));
									}
	 	              			}
	 	              			else
	 	              			{
			 	              		startActivity(new Intent(ServiceBoundFragmentActivity.this,MyApp.ActivityFactory.getSettingsActivity()));
	 	              			}
	 	              		} else {
								startActivity(new Intent(ServiceBoundFragmentActivity.this,MyApp.ActivityFactory.getSettingsActivity()));
							}
	 	              		break;
	 	              	case NAV_OFFLINE_ONLINE:
	 	              		promptForModeChange();
	 	              		break;
	 	              	// Slides the setup panel in and lets the subclass fill it. It then dims
	 	              	// without blur and wires the panel's back control to closeSetupScreen,
	 	              	// which slides the panel out and undims.
	 	              	case POPUP_ITEM_SCREEN_SETUP:
	 	              		View setup=findViewById(R.id._screen_setup);
	 	              		if(setup!=null)
	 	              		{
					    		Animation slide = AnimationUtils.loadAnimation(ServiceBoundFragmentActivity.this, R.anim.slide_in_right);

	 	              			setup.startAnimation(slide);
	 	              			setup.setVisibility(View.VISIBLE);
	 	              		}
	 	              		onScreenSetup();
	 	              		
	 	              		dimScreen(true, false);
	 	              		View back=findViewById(R.id._screen_setup_back);
	 	              		if(back!=null)
	 	              		{
	 	              			back.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										closeSetupScreen();
									}
								});
	 	              		}
	 	              	break;
	 	              }
	 	              // Cleared so that a later close with no click does nothing.
	 	              _drawerClickId=0;
	            }
			});
			
			_navDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @SuppressLint("InlinedApi")
				@Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                  // Only closes the drawer and records the id; onDrawerClosed performs the
	                  // action. Separator rows are disabled through NavDrawerAdapter.isEnabled,
	                  // and ListView does not report clicks on disabled rows.
	                  _navDrawer.closeDrawers();
	                  _drawerClickId=((int)id);
	                  InteractionLogging.Action(ServiceBoundFragmentActivity.this, "Drawer", "Click",id);
	            }
	      });

		// The exit control belongs to view_nav_drawer and asks for confirmation before closing the
		// app.
		findViewById(R.id._nav_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptForExit();
			}
		});
			BuildNavDrawer();
		}
	}


	/**
	 * Needs the drawer layout, so supportNavigation must return true. Shows the nav header, which
	 * onDrawerClosed hides again, and hides the header menu button until the drawer closes.
	 */
	protected void openNavDrawer()
	{
		View btn=findViewById(R.id._header_left_button);
		if(btn!=null)
		{
			btn.setVisibility(View.INVISIBLE);
		}
		
		btn=findViewById(R.id._nav_header);
		if(btn!=null)
		{
			btn.setVisibility(View.VISIBLE);
		}

		_navDrawer.openDrawer(Gravity.LEFT);
	}


	/**
	 * Rebuilds the whole list from current state on each call, so it can be called again to
	 * refresh the entries. Which rows appear depends on whether the queue has tracks, equalizer
	 * support, offline mode, download support and hasScreenSetup. Rows with Enabled false and id 0
	 * act as separators, with a caption when their text is non-empty.
	 */
	public void BuildNavDrawer()
	{
		// Reset so the first keyboard move counts as downward, because any position is greater
		// than -1.
		_lastSelectedNavPosition = -1;
		List<NavItem> list=new ArrayList<NavItem>();
		list.add(new NavItem(NAV_WALL, "Muzecast Wall","",true,R.drawable.menu_home));
		
		if(GetNowPlayingQueue()!=null && GetNowPlayingQueue().size()>0)
		{
			list.add(new NavItem(NAV_PLAYER, "Now Playing","",true,R.drawable.menu_player));
		}
		
		if(isEqualizerSupported())
		{
			list.add(new NavItem(NAV_EQ, "Equalizer","",true,R.drawable.menu_equalizer));
		}
		
		list.add(new NavItem(0, "Library","",false,0));
		list.add(new NavItem(NAV_PLAYLISTS, "Playlists","",true,R.drawable.menu_playlist));
		list.add(new NavItem(NAV_ARTISTS, "Artists","",true,R.drawable.menu_artist));
		list.add(new NavItem(NAV_ALBUMS, "Albums","",true,R.drawable.menu_album));
		list.add(new NavItem(NAV_SONGS, "Songs","",true,R.drawable.menu_show_songs));
		list.add(new NavItem(NAV_GENRES, "Genres","",true,R.drawable.menu_genre));

		// Folders and the smart lists appear only when online.
		if(!WCFClient.IsOffline())
		{
			list.add(new NavItem(NAV_FOLDERS, "Folders","",true,R.drawable.menu_folder));
		}

		if(!WCFClient.IsOffline())
		{
			list.add(new NavItem(0, "Smart lists","",false,0));
			list.add(new NavItem(NAV_FAV_SONGS, "Favorite Songs","",true,R.drawable.menu_star));
			list.add(new NavItem(NAV_RECENTLY_PLAYED_SONGS, "Recently Played Songs","",true,R.drawable.menu_recent));
			list.add(new NavItem(NAV_RECENTLY_ADDED_SONGS, "Recently Added Songs","",true,R.drawable.menu_recent));
		}
		if(!WCFClient.IsOffline() && isDownloadSupported())
		{
			list.add(new NavItem(0, "","",false,0));
			list.add(new NavItem(NAV_DOWNLOADS, "Download Queue","",true,R.drawable.menu_download));
		}
		
		list.add(new NavItem(0, "","",false,0));
		list.add(new NavItem(NAV_SETTINGS, "Settings","",true,R.drawable.menu_settings));
		if(hasScreenSetup())
		{
			list.add(new NavItem(POPUP_ITEM_SCREEN_SETUP, "Configure this screen","",true,R.drawable.menu_screen_setup));
		}
		
		list.add(new NavItem(0, "","",false,0));
		// The label names the mode the entry would switch to; promptForModeChange performs the
		// switch.
		list.add(new NavItem(NAV_OFFLINE_ONLINE, WCFClient.IsOffline()?"Go Online":"Go Offline","",true,R.drawable.menu_link));
		

		final NavDrawerAdapter adapter=new NavDrawerAdapter(this, list);
	    _navDrawerList.setAdapter(adapter);
	    _navDrawerList.requestLayout();
		
	    // Keeps keyboard or trackball selection off separators by stepping one row further in the
	    // direction of travel. Example: last selected row 2, selection lands on separator 3, so it
	    // moves to 4; moving up from 4 onto 3 moves it to 2. A step beyond either end selects row
	    // 0.
	    _navDrawerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> paren, View view, int position, long id) {
				if(!_navDrawerList.getAdapter().isEnabled(position))
                {
                    // skip separators in the direction of travel
                    int newPos=_lastSelectedNavPosition<position?position+1:position-1;
                    if(newPos<0 || newPos>=_navDrawerList.getAdapter().getCount())
                    {
                        newPos=0;
                    }

                    _lastSelectedNavPosition=newPos;
                    _navDrawerList.setSelection(newPos);
                }
                else
				{
					// The row tag is the NavItem set in NavDrawerAdapter.getView. Without a tag,
					// the selection falls back to row 0.
					NavItem item=(NavItem) view.getTag();
					if (item == null) {
						_navDrawerList.setSelection(_lastSelectedNavPosition = 0);
					} else {
						_lastSelectedNavPosition = position;
					}
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> paren) {
               
            }

        });
	}
	

	/**
	 * Inserts at index i and shifts later items. List.add throws IndexOutOfBoundsException when i
	 * is negative or larger than the list size. The id is stored in Index.
	 */
	protected void addPopupItem(List<PopupMenuItem> popup,int i, int id, String text,boolean enabled, int passedImgId) {
		PopupMenuItem item=new PopupMenuItem();
		item.Index=id;
		item.Text=text;
		item.Enabled=enabled;
		item.ImageResourceId=passedImgId;
		popup.add(i,item);
	}

	/**
	 * Appends to the end of the menu, with the id stored in Index.
	 */
	protected void addPopupItem(List<PopupMenuItem> popup, int id, String text,
			boolean enabled, int passedImgId) {
		PopupMenuItem item=new PopupMenuItem();
		item.Index=id;
		item.Text=text;
		item.Enabled=enabled;
		item.ImageResourceId=passedImgId;
		popup.add(item);
	}

	/**
	 * Runs only while the drawer is open. It shows a blue LED and a checking message at once.
	 * WebApiUtility.IsConnected then runs in the task's DoWork, and Completed shows the returned
	 * string as the title: "CONNECTED" turns the LED green, "OFFLINE" yellow, and any other text
	 * red.
	 */
	private void reportDrawerConnection() {
		
		if(_navDrawer==null)
		{
			Logger.Error.Write(this, "", "There is no nav drawer");
			return;
		}
		if(!_navDrawer.isDrawerOpen(Gravity.LEFT))
		{
			Logger.Error.Write(this, "", "Drawer is not opened.");
			return;
		}
		
		_connectionCheckIcon.setImageResource(R.drawable.led_blue_img);
		_navDrawerTitle.setText("CHECKING CONNECTION...");
		
		new LongTask<String,String,String>("DrawerConnectionCheck") {

			@Override
			protected String DoWork(String... params) throws Throwable {
				return WebApiUtility.IsConnected();
			}

			@Override
			protected void Completed(String result) {
				_navDrawerTitle.setText(result);
				if(result.equals("CONNECTED"))
				{
					 _connectionCheckIcon.setImageResource(R.drawable.led_green_img);
				}
				else if(result.equals("OFFLINE"))
				{
					 _connectionCheckIcon.setImageResource(R.drawable.led_yellow_img);
				}
				else
				{
					 _connectionCheckIcon.setImageResource(R.drawable.led_red_img);
				}
			}
		}.Start(new String[0]);
	}
	
	/**
	 * Logs the title click, then opens the drawer.
	 */
	public void OnTitleClick(View v)
	{
		InteractionLogging.Action(this, "Title", "Click");
		openNavDrawer();
	}
	
	/**
	 * Returning false makes setContentView skip the drawer wrapping.
	 */
	protected boolean supportNavigation() {
		return true;
	}


	/**
	 * Logs the click and closes the screen.
	 */
	public void OnButtonClick_Cancel(View v) {
		InteractionLogging.Action(this, "Cancel", "Click");
		finish();
	}

	@Override
	public void showBlurBitmap(Bitmap bitmap) {
		// Shows the bitmap without applying blur.
		showBlurBitmap(bitmap,false);
	}
	
	
	@Override
	public void showBlurBitmap(Bitmap bitmap,boolean blured)
	{
		if(!_backgroundInAnimationFinished && !_backgroundOutAnimationFinished) 
		{
			// an animation is running; remember the latest request and show it once it ends
			_lastBackgroundBitmapRequested=bitmap;
			return;
		}
		
		_backgroundInAnimationFinished=false;
		_backgroundOutAnimationFinished=false;
		
		if(Logger.V.IsEnabled) Logger.V.Write(this,"","Request to update background");
		
		// The flipper and its animation listeners are set up once, on the first request, with both
		// animations set to 2000 ms. The listeners capture the blured value of that first call and
		// use it when replaying queued bitmaps.
		if(_blur_switcher==null)
		{
			_blur_switcher=(ViewFlipper)findViewById(R.id._blured_background_switcher);
			
			if(_blur_switcher!=null)
			{
				_blur_switcher.getInAnimation().setDuration(2000);
				_blur_switcher.getOutAnimation().setDuration(2000);

				_blur_switcher.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						_backgroundInAnimationFinished = false;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						_backgroundInAnimationFinished = true;
						// The in flag was just set, so this test comes down to whether a bitmap is
						// waiting.
						if((_backgroundInAnimationFinished || 
								_backgroundOutAnimationFinished) && _lastBackgroundBitmapRequested!=null)
						{
							Bitmap bm=_lastBackgroundBitmapRequested;
							_lastBackgroundBitmapRequested=null;
							
							showBlurBitmap(bm,blured);
						}
					}
				});
				
				_blur_switcher.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {



					@Override
					public void onAnimationStart(Animation animation) {
						_backgroundOutAnimationFinished = false;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					
					@Override
					public void onAnimationEnd(Animation animation) {
						_backgroundOutAnimationFinished = true;
						
						if((_backgroundInAnimationFinished || 
								_backgroundOutAnimationFinished ) && _lastBackgroundBitmapRequested!=null)
						{
							Bitmap bm=_lastBackgroundBitmapRequested;
							_lastBackgroundBitmapRequested=null;
							
							showBlurBitmap(bm,blured);
						}
					}
				});
			}
		}
		
		if(_blur_switcher!=null)
		{
			if(_backBlur1==null)
			{
				_backBlur1=(BlurImageView)findViewById(R.id._blured_background_1);
			}
			
			if(_backBlur2==null)
			{
				_backBlur2=(BlurImageView)findViewById(R.id._blured_background_2);
			}
			
			// Alternates targets. Example: index 0 loads _backBlur2, shows next and becomes 1; the
			// next request loads _backBlur1, shows previous and returns to 0.
			if(_blur_switcher_index==0)
			{
				if(_backBlur2!=null)
				{
					if(blured)
					{
						_backBlur2.setBluredImageBitmap(bitmap);
					}
					else
					{ 
						_backBlur2.setImageBitmap(bitmap);
					}
				}
				_blur_switcher_index=1;
				_blur_switcher.showNext();
				// When the view has a centre pixel colour and this activity implements
				// IArtworkTintColorListener, that colour is posted as the button tint.
				if(_backBlur2.centerPixelColor!=null && this instanceof IArtworkTintColorListener)
				{
					((IArtworkTintColorListener)this).postButtonsTint(_backBlur2.centerPixelColor);
				}
			}
			else
			{
				if(_backBlur1!=null)
				{
					if(blured)
					{
						_backBlur1.setBluredImageBitmap(bitmap);
					}
					else
					{ 
						_backBlur1.setImageBitmap(bitmap);
					}
				}
				
				_blur_switcher_index=0;
				_blur_switcher.showPrevious();
				if(_backBlur1.centerPixelColor!=null && this instanceof IArtworkTintColorListener)
				{
					((IArtworkTintColorListener)this).postButtonsTint(_backBlur1.centerPixelColor);
				}
				
			}
		}
	}
	
	protected FrameLayout get_MiniPlayerArea() {
		return _miniPlayerArea;
	}

	protected boolean allowThemeChange()
	{
		return true;
	}
	
	/**
	 * Null until the first isPortrait call, which caches the orientation for the life of this
	 * instance.
	 */
	Boolean _isPortrait;
	
	protected boolean isPortrait()
	{
		if(_isPortrait==null)
		{
			_isPortrait=getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		}
		return _isPortrait;
	}

	/**
	 * Status bar colour that onCreate applies on API 21 and above. Subclasses override it to
	 * change the colour.
	 */
	protected String onGetStatusbarColor()
	{
		return "#63b4fb";
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken before super.onCreate so the logged show time includes the whole creation.
		_activityStartTime = new Date().getTime();
		
        super.onCreate(savedInstanceState);

		// When the app has not started, the activity closes before any window or layout setup.
		if(!MyApp.IsStarted())
		{
			finish();
			return;
		}

		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor(onGetStatusbarColor()));

		}

		// A ColorDrawable of 0 is fully transparent, so the window draws no background of its own.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
        MyApp.SetApplicationContext(this.getApplicationContext());

		// Set before setContentView so the views inflated below use this theme.
		setTheme(R.style.Theme_Blue);
		
		// Hardware volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        try
        {
        	// A failing layout finishes the activity, but the rest of onCreate still runs. The
        	// lookups below then return null and are checked before use.
        	setContentView(getContentId());
        }
        catch (Exception e)
        {
			Logger.Error.Write(e);
			finish();
		}

 		_miniPlayerArea=(FrameLayout)findViewById(R.id._mini_player_area);
       
       // Ads are set up after the layout exists, because SetupAds looks for the ad area view.
       showAdAsync(); 

        MyImageView leftButton = (MyImageView) findViewById(R.id._header_left_button);
        
        if (leftButton != null) {
			leftButton.setImageResource(R.drawable.menu_menu);
			leftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InteractionLogging.Action(ServiceBoundFragmentActivity.this,"LeftButton","Click");
					openNavDrawer();
				}
			});
		}
        
	}
	
	/**
	 * Creates the MiniPlayerView once per instance and reattaches it on each call. Controls show
	 * only when the area's tag equals "SHOWCONTROLS". removeAllViews detaches the player left by
	 * the previous call before addView, since a view cannot be added while it still has a parent.
	 * Failures are logged and leave the area as it was.
	 */
	protected void onMiniPlayerSetup() {
		try
		{
			if(_miniPlayer==null)
			{
				_miniPlayer = new MiniPlayerView(this,null);
				// A view gets layout parameters when it is added or when it sets them itself, so
				// this sizing applies only if MiniPlayerView has set them.
				FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)_miniPlayer.getLayoutParams();
				if(lp!=null)
				{
					lp.width=FrameLayout.LayoutParams.MATCH_PARENT;
					lp.height=FrameLayout.LayoutParams.WRAP_CONTENT;
				}
				
				_miniPlayer.setShowControls(_miniPlayerArea.getTag().toString().equals("SHOWCONTROLS"));
			}

			if (_miniPlayerArea == null) {
				_miniPlayerArea = (FrameLayout) findViewById(R.id._mini_player_area);
			}

			_miniPlayerArea.setVisibility(View.VISIBLE);
			_miniPlayerArea.removeAllViews();

			_miniPlayerArea.addView(_miniPlayer);

			_miniPlayer.bind();
			
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(ex);
		}
       
	}
	
	/**
	 * Called from onDestroy. Afterwards both fields are null, so a later onMiniPlayerSetup has to
	 * look the area up again.
	 */
	private void onMiniPlayerRemove() 
	{
		if(_miniPlayer!=null)
		{
			_miniPlayer.dispose();
		}
		
		if(_miniPlayerArea!=null)
		{
			_miniPlayerArea.removeAllViews();	
		}
		
		_miniPlayer=null;
		_miniPlayerArea=null;
	}

	/**
	 * Layout resource the subclass shows. setContentView wraps it in the drawer when navigation is
	 * supported.
	 */
	protected abstract int getContentId();
   
    /**
     * Returns the shared queue singleton that the drawer entries and the ad events read.
     */
    public NowPlayingQueue GetNowPlayingQueue() {
		return NowPlayingQueue.Current();
	}

    /**
     * Returning false sends back key downs straight to the platform, so holding back does not open
     * the wall.
     */
    protected boolean isLongBackSupported()
    {
	    return true;
    }
    
    /**
     * The menu key opens the title popup and is consumed. Back key downs are tracked here, but the
     * back action itself happens in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	try
    	{
	    		if(event.getAction()==KeyEvent.ACTION_DOWN)
	    		{
	    	        switch(keyCode)
	    	        {
	    	            case KeyEvent.KEYCODE_MENU:
	    	            	onMenuButtonClick();
	    	            	return true;
	    		
	    				case KeyEvent.KEYCODE_BACK:
	    					// After a long press has opened the wall, further back presses are
	    					// swallowed until the wall clears the flag.
	    					if(_longBackWall) return true;
	    					
	    					_isMyBack=true;
	    					if(!isLongBackSupported())
	    					{
	    						return super.onKeyDown(keyCode, event);
	    					}
	    					
	    					// a repeated key down while back is held opens the wall
	    					if(_onKeyBackDown)
	    					{
	    						try
	    						{
	    							InteractionLogging.Action(ServiceBoundFragmentActivity.this,"Back","LongClick");
	    							_longBackWall=true;
	    							TheWallActivity.Open(ServiceBoundFragmentActivity.this, "onKeyDown");
	    						}
	    						catch(Throwable ex)
	    						{
	    							ex.printStackTrace();
	    						}
	    					}
	    					else
	    					{
	    						// First press of a sequence; control falls through to
	    						// super.onKeyDown below.
	    						_onKeyBackDown=true;
	    					}
	    				break;
	    			}
	    		}
    	}
    	catch(Exception e)
    	{
    		Logger.Error.Write(e);
    	}
    	
    	// For back, Activity.onKeyDown starts tracking the key. onKeyUp below returns true for
    	// back before reaching super, so the platform's own back handling does not also run.
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * Does nothing on screens whose layout has no title popup icon.
	 */
	protected void onMenuButtonClick() {
		ImageView p=(ImageView)findViewById(R.id._title_popup);
		if(p!=null)
		{
			InteractionLogging.Action(this,"MenuButton","Click");
			onTitlePopupClick(p);
		}
	}

	/**
	 * Clears the back-press flag so the next back down starts a new sequence.
	 */
	protected void cancelOnKeyDownTimer() 
	{
		_onKeyBackDown=false;
	}

	
	/**
	 * Back closes the topmost layer first: an open drawer, then a visible popup menu, and only
	 * then the activity. Returns true only when it finished the activity. Each close calls its
	 * hook so subclasses can react.
	 */
	protected boolean onBackClick() 
	{ 
		InteractionLogging.Action(this,"Back","Click");
		boolean res=false;
	
    	PopupMenuView popupView=	PopupMenuView.Current();
    	
		if (_navDrawer!=null && _navDrawer.isDrawerOpen(Gravity.LEFT)) 
		{
			_navDrawer.closeDrawers();
			onDrawerClosed();			
		}
    	else if(popupView!=null && popupView.isShown())
    	{
    		popupView.hide("onBackClick");
    		onPopupMenuClosed();
    	}
		else
		{
			finish();
			res=true;
		}
		
		return res;
	}


	/**
	 * Hooks that onBackClick calls after closing the drawer or the popup. Empty by default.
	 */
	protected void onDrawerClosed() {}
	
	protected void onPopupMenuClosed() {}

	/**
	 * False when the activity was built without the drawer.
	 */
	protected boolean isNavDrawerOpened() {
		return _navDrawer!=null && _navDrawer.isDrawerOpen(Gravity.LEFT);
	}

	/**
	 * Return true to consume a volume key release; by default the release passes through.
	 */
	protected boolean onVolumeKeyClick() {
		return false;
	}
    
	/**
	 * A back key up runs onBackClick only outside long-press mode, and only if the matching down
	 * reached this instance. Every back key up is consumed, whichever path it takes.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try
		{
			if(event.getAction()==KeyEvent.ACTION_UP)
	        {
	            switch(keyCode)
	            {
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            	
	            	if(onVolumeKeyClick())
	            	{
		            	return true;
	            	}
	            	break;
	            case KeyEvent.KEYCODE_BACK:
	            	if(!_longBackWall)
	            	{
	            		if(!_isMyBack) return true;
	    			
	            		cancelOnKeyDownTimer();
	    			
	            		onBackClick();
	            	}

	    			// Releasing back after a long press lands in the wall, which ends long-press
	    			// mode without running onBackClick.
	    			if(this instanceof TheWallActivity)
	    			{
		            	_longBackWall=false;
	    			}

	            	return true;
	        }
	   }
	  } catch(Exception e) { Logger.Error.Write(e);}

      return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * Runs the disconnect hook once per bind; onStop calls this.
	 */
	private void unbindFromService()
	{
		if(_bound)
		{
			OnServiceDisconnected();

			_bound=false;
		}
	}
	

    /**
     * Off by default; subclasses override it to opt in.
     */
    protected boolean IsCheckConnectionEnabled()
    {
	    return false;
    }
	
	/**
	 * On the first call of a start cycle it builds the player service intent for
	 * OnBeforeServiceBind, attaches the mini player and runs OnServiceConnected. It also lets a
	 * touch on the popup overlay hide an open popup menu. When already bound, it only reattaches
	 * the mini player.
	 */
	private void bindToService()
    { 
    	if(!_bound)
        {  
			if (Logger.D.IsEnabled) {
				Logger.D.Write(this, "bindService", "Starting service...");
			}

			Intent intent = new Intent("com.calrazo.homedj.FOREGROUND");
			intent.setClass(this, PlayerService.class);
			OnBeforeServiceBind(intent);
			_miniPlayerArea = (FrameLayout) findViewById(R.id._mini_player_area);

			if (_miniPlayerArea != null) {
				onMiniPlayerSetup();
			}

			// Creates the queue event bus that drives ad refreshes; onStop disposes it.
			OnServiceConnected();

			View overlay = findViewById(R.id._popupoverlay);
			if (overlay != null) {
				overlay.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						PopupMenuView popupView = PopupMenuView.Current();
						if (popupView != null && popupView.isShown()) {
							popupView.hide("bindToService:setOnTouchListener");
						}
						// The listener does not consume the touch, so the overlay handles it
						// normally after the popup is hidden.
						return false;
					}
				});
			}

			_bound = true;
		} else {
			_miniPlayerArea = (FrameLayout) findViewById(R.id._mini_player_area);

			if (_miniPlayerArea != null) {
				onMiniPlayerSetup();
			}

		}
    	
    }
	
   

	/**
	 * Receives the intent before the mini player is set up. Empty by default.
	 */
	protected void OnBeforeServiceBind(Intent i) {}
	
	
	/**
	 * Subscribes to the queue's track, state and minute-tick broadcasts and asks for the next ad
	 * on each one. Passing false means the one-minute gap applies only when LimitAdRefresh returns
	 * true. Nothing is subscribed when the queue is null, and exceptions are printed and ignored.
	 */
	protected void OnServiceConnected()
   {
		try
		{
			if(GetNowPlayingQueue()!=null)
			{
			   _events=new NowPlayingQueueEventBus(this,true,new String[]{
			   "com.calrazo.homedj.queue.track_changed",
			   "com.calrazo.homedj.queue.state_changed",
			   "com.calrazo.homedj.queue.minute_tick"}) {
					   
				@Override
				public void OnTrackChanged(TrackPlayer track) {
					       	  RequestNextAd(false);
				}
					  
				@Override
				protected void OnStateChanged(TrackPlayer track,int playerState) {
					RequestNextAd(false);
				}

				@Override
				public void OnOneMinuteTick() {
					RequestNextAd(false);
				}	   
			   
			};
	       }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

	/**
	 * Empty by default; unbindFromService calls it.
	 */
	protected void OnServiceDisconnected() {}

	
	/**
	 * Calls SetupAds on API levels above 8 in non-pro builds and ignores any exception.
	 */
	private void showAdAsync()
    {
	    if(Build.VERSION.SDK_INT>8 && !MyApp.IsPro())
        {
        	try
            {
        	 SetupAds();
            }
            catch(Exception e)
            {
            }
        }
    }
   
    /**
     * The whole body is wrapped, so any failure skips the remaining steps without logging. The
     * steps run in order: the drawer closes 500 ms after resuming (the task sleeps in DoWork and
     * closes in Completed), the per-visit flags reset, the ad resumes and its interval restarts,
     * the title popup is wired, and the first show time is logged once.
     */
    @Override
	protected void onResume() {
    	try
    	{
   	
    		super.onResume();

    		MuzecastApplication.activityResumed();
        	
    		if(Logger.D.IsEnabled) Logger.D.Write(this,"","Started");
            
          
    		new LongTask<String,String,String>("") {
				@Override
				protected String DoWork(String... params) throws Throwable {
				
					try {
						Thread.sleep(500);
					} catch (Throwable e) { }
					
					return null;
				}
				
				@Override
				protected void Completed(String result) {
					try
					{
						if(_navDrawer!=null)
	            		{
	    	            	_navDrawer.closeDrawer(Gravity.LEFT);
	            		}
					} catch (Throwable e) { }
				}
			}.Start(new String[0]);
			
            cancelOnKeyDownTimer();
            activityResult=false;
            _fastBackground=false;
            if(_ad!=null)
            {
            	_ad.resume();
            	_lastTimeAdShown=new Date().getTime();
            }
            
            onTitlePopupSetup();
			
            if(Logger.Warn.IsEnabled && _activityStartTime>0)
            {
            	Logger.Warn.Write(this,"", String.format("Activity %s show time: %d",this.getClass().getName(),(new Date().getTime()-_activityStartTime)));
            }
             
            _activityStartTime=0;

	 		// A NullPointerException from media key capture is ignored so that resuming carries
	 		// on.
	 		try {
	 			EventBus.QueueEvents().captureMediaKeys();
 			} catch (NullPointerException e) {}

		} catch (Throwable e) { }
    }
	
	
	/**
	 * Returning false stops onStart from subscribing to the show-player UI event.
	 */
	protected boolean allowUIEvents()
	{
		return true;
	}

	
	/**
	 * Binds on every start. When allowed and not yet subscribed, it subscribes to the show-player
	 * UI event, which opens PlayerActivityNew. onStop disposes and nulls the subscription, so the
	 * next start creates a new one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(Logger.D.IsEnabled) Logger.D.Write(this,"","Started");
		InteractionLogging.ActivityStart(this);
		GA.onActivityStart(this);

		 bindToService();

		 if(allowUIEvents())
		 {
			 if(_uiEvents==null)
			 {
				 _uiEvents=new UIEventBus(this, new String[]{"com.calrazo.homedj.events.ui.showplayer"}) {
							
							@Override
							protected void OnShowPlayerScreen() {
								try
								{
									InteractionLogging.Action(ServiceBoundFragmentActivity.this, "UIEvent", "OnShowPlayerScreen");
									PlayerActivityNew.OpenPlayer(ServiceBoundFragmentActivity.this);
								}
								catch(Throwable ex)
								{
									Logger.Error.Write(ex);
								}
								
							}
					}; 
				}
		}
    }
    
    /**
     * Final, so subclasses cannot hook restarts; it only logs.
     */
    @Override
    final protected void onRestart() {
    	super.onRestart();
    	
    	if(Logger.D.IsEnabled) Logger.D.Write(this,"","Started");
    }
    
    /**
     * Closes any open drawer as the activity leaves the foreground and pauses the ad in non-pro
     * builds; onResume resumes it.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	MuzecastApplication.activityPaused();
    	
    	if(Logger.D.IsEnabled) Logger.D.Write(this,"","Started");
    	
    	if(this._navDrawer!=null)
    	{
    		this._navDrawer.closeDrawers();
    	}
    	 
        if(!MyApp.IsPro() && _ad!=null)
        {
        	_ad.pause();
        }
    }

	/**
	 * Removes the mini player and closes ads before super.onDestroy. Any Throwable, including one
	 * from super, is swallowed.
	 */
	@Override
	protected void onDestroy() {
		try
		{
	    	 if(Logger.D.IsEnabled) Logger.D.Write(this,"","Started");
	    	 InteractionLogging.ActivityDestroy(this);
             onMiniPlayerRemove();
	    	 CloseAds();
	    
	         super.onDestroy();
		}
		catch(Throwable e)
		{
			
		}
	}
    

    /**
     * Ends the bind before disposing the event buses. Both buses are nulled so the next onStart
     * builds new ones.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if(Logger.V.IsEnabled) Logger.V.Write(this,"","Started");
    	InteractionLogging.ActivityEnd(this);
    	GA.onActivityStop(this);
    	unbindFromService();
    	if(_events!=null)
    	{
    		_events.dispose();
    	}
    	if(_uiEvents!=null)
    	{
    		_uiEvents.dispose();
    	}
      	_uiEvents=null;
       	_events=null;
       	
    }

    /**
     * Called when a child started for a result returns, such as ActivityEq after the blurred dim.
     * The remembered blur flag is passed so dimScreen targets the same overlay it dimmed.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        if(IsBackgroundDimmed) 
        {
        	dimScreen(false,IsBackgroundBlur);
        }
        
        activityResult=true;
        IsBackgroundDimmed=false;
    }

    
    /**
     * Stays 0 until the first ad is shown or resumed, so the first throttled request always passes
     * the interval check.
     */
    private long _lastTimeAdShown=0;
    /**
     * Ad provider. OnShowAd creates it on demand from the class named in the manifest meta-data,
     * and destroyWebView disposes it.
     */
    IAdProvider _ad;
	private ViewGroup _adArea;
	/**
	 * Cast volume step on a 0 to 1 scale, so 20 presses take it from silent to full.
	 */
	private final double VOLUME_INCREMENT = 0.05;
    
    /**
     * Return true to make every ad request wait at least NEW_ADD_INTERVAL after the last one.
     */
    protected boolean LimitAdRefresh()
    {
    	return false;
    }
    
    /**
     * Hides the title popup icon; has no effect when the layout lacks it.
     */
    protected void hidePopupAction() {
		View p = findViewById(R.id._title_popup);
		if (p != null) {
			p.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the title popup icon again; has no effect when the layout lacks it.
	 */
	protected void showPopupAction() {
		View p = findViewById(R.id._title_popup);
		if (p != null) {
			p.setVisibility(View.VISIBLE);
		}
	}

    //Override this
    protected void OnPopupMenuItemsCreate(List<PopupMenuItem> popupItems) 
    {    	
    }
    
    //Override this
    protected boolean OnPopupMenuItemClicked(View v,int id)
    {
    	
    	// Receives the position of the tapped row in the list built by OnPopupMenuItemsCreate, not
    	// the item's Index. By default it does nothing and returns true.
    	return true;
    }

	//Override this
	protected boolean hasScreenSetup() {
		// Returning true adds the configure-screen entry to the drawer. That entry slides in the
		// _screen_setup panel and calls onScreenSetup.
		return false;
	}
    
    
	//Override this
	protected void onScreenSetup() {
		
	}

	
	/**
	 * Slides the setup panel out and, when the animation ends, hides it and clears the plain dim.
	 * If the layout has no setup panel, nothing happens, including the undim.
	 */
	protected void closeSetupScreen() {
			
		View setup = findViewById(R.id._screen_setup);
		if (setup != null) {
			Animation slide = AnimationUtils.loadAnimation(ServiceBoundFragmentActivity.this, R.anim.slide_out_left);

			slide.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					try
					{
						View setup = findViewById(R.id._screen_setup);
						if (setup != null) {
							
							setup.setVisibility(View.GONE);							
						}
						
						dimScreen(false, false);
					}
					catch(Throwable t)
					{
						
					}
				}
			});
			
			setup.startAnimation(slide);
		}
	}

	/**
	 * The android.media.audiofx package that the equalizer entry relies on exists from API 9.
	 */
	protected boolean isEqualizerSupported() {
		return Build.VERSION.SDK_INT >= 9;
	}
	/**
	 * Demo builds leave out the download queue entry.
	 */
	protected boolean isDownloadSupported() {
		return !Settings.IsDemo;
	}

    /**
     * Returning false turns share into a no-op.
     */
    public boolean isSharingSongSupported() 
    {
		return true;
	}

	/**
	 * Asks the subclass for items and shows nothing when the list is empty. A tap passes the row
	 * position to OnPopupMenuItemClicked, and any exception it throws is logged so the popup
	 * listener keeps working.
	 */
	protected void onTitlePopupClick(View v) 
    {
		List<PopupMenuItem> popupItems = new ArrayList<PopupMenuItem>();
		
		OnPopupMenuItemsCreate(popupItems);

		if(popupItems.size()==0)
		{
			return;
		}
		InteractionLogging.Action(this, "TitlePopup","Show");
		PopupMenuView.show(v, popupItems, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> paren, View view,int position, long id) 
			{
				try
				{
					InteractionLogging.Action(ServiceBoundFragmentActivity.this, "TitlePopup", "Click");
					OnPopupMenuItemClicked(view,position);
				}
				catch(Exception e)
				{
					Logger.Error.Write(e);
				}
			}
		});
    }

    /**
     * Wired on each resume. A missing icon is only logged as a warning.
     */
    private void onTitlePopupSetup() {
		ImageView p=(ImageView)findViewById(R.id._title_popup);
		if(p!=null)
        {
        	p.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) { onTitlePopupClick(v); }
			});
        }
		else  if(Logger.Warn.IsEnabled) Logger.Warn.Write(this,"","Popup menu icon not found.");
	}

 
    /**
     * Also forgets the ad area so the next SetupAds looks it up again. Exceptions are ignored.
     */
    private void CloseAds()
    {
         try
         {
        	destroyWebView();
             _adArea=null;
         }
         catch(Exception e){}
    }

    /**
     * Disposes and drops the provider, so the next OnShowAd creates a new one.
     */
    void destroyWebView()
	{
    	if(_ad!=null)
    	{
    		_ad.dispose();
    	}
		_ad=null;
	}
    
    /**
     * Creates the provider at most once per instance. It reads the class name from the
     * "AdProvider" application meta-data entry, loads that class and calls its first public
     * constructor with no arguments, so that constructor must take none and the class must
     * implement IAdProvider. Lookup and construction failures are printed and leave _ad null, so
     * no ad shows. Each successful show restarts the ad interval.
     */
    private void OnShowAd(ViewGroup _adArea)
    {
    	if(_ad==null)
    	{
    		// the ad provider class is named in the manifest meta-data
    		Constructor<?>[] constructors = null;
    		try {
				String ss=getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA).metaData.getString("AdProvider");
				if(!TextUtils.isEmpty(ss))
				{
					Class<?> cl=Class.forName(ss);
					constructors = cl.getConstructors();
		        	Logger.Warn.Write(this,"","Class found.");
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
    		
    		if(constructors != null && constructors.length>0)
    		{
    			if(Logger.V.IsEnabled) Logger.V.Write(this,"",String.format("Found %d constructors",constructors.length));
    			try {
					_ad=(IAdProvider)constructors[0].newInstance();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
    		}	
    	}
    	
    	if(_ad!=null)
    	{
    		InteractionLogging.Action(this, "Ad", "Show");
    		_ad.show(this,_adArea,false);
    		_lastTimeAdShown=new Date().getTime();
    	}
    }
    
    /**
     * Looks the ad area up once. In non-pro builds on API 9 and above it shows an ad there;
     * otherwise it hides the area. Layouts without _ad_area get no ads. Exceptions, including
     * those from OnShowAd, are printed and ignored.
     */
    private void SetupAds()
    {
    	try
        {
			if(_adArea==null)
			{
				_adArea=(ViewGroup)findViewById(R.id._ad_area);
			}
			 
			if(_adArea!=null && _adArea!=null)
			{
				if(!MyApp.IsPro() && Build.VERSION.SDK_INT>=9)
				{
					if(_adArea!=null)
					{
						OnShowAd(_adArea);
					}
				}
				else if(_adArea!=null)
				{
					_adArea.setVisibility(View.GONE);
				 }
			}
       }
       catch(Exception e) 
       {
    	   	 e.printStackTrace();
       }
    }
    

	/**
	 * Refreshes the current ad only while the screen is on, on API levels above 8, in non-pro
	 * builds, and once a provider exists. Throttling applies when limit is true or LimitAdRefresh
	 * returns true. Example: an ad shown at 0 s and a request at 45 s give diff 45 000 ≤ 60 000,
	 * so it logs "15 seconds left" and returns; at 61 s it proceeds and restarts the interval.
	 */
	public void RequestNextAd(boolean limit)
    {
	    if(Build.VERSION.SDK_INT>8 && !MyApp.IsPro() && ScreenReceiver.IsScreenOn)
        {
        	if(LimitAdRefresh() || limit)
        	{
		    	long diff=(new Date().getTime())-_lastTimeAdShown;
		    	if(diff<=NEW_ADD_INTERVAL)
		    	{
		    		Logger.Warn.Write(this,"",String.format("Too early to show ad. %d seconds left.",(NEW_ADD_INTERVAL-diff)/1000));
		    		return;
		    	}
        	}	
			
        	try
            {	        	
		    	if(_ad!=null)
		    	{
		    		InteractionLogging.Action(this, "Ad", "Next");
		    		_ad.next();	
		    		_lastTimeAdShown=new Date().getTime();
		    	}
            }
            catch(Exception e)
            {
				e.printStackTrace();
            }
        }
	}

    /**
     * Gives the track a thumb up if it is in the current queue. A task showing "Preparing song to
     * share." then builds a share link for the song id, and a share chooser opens with the link as
     * plain text.
     */
    public void share(final Track song)
    {
    	if(!isSharingSongSupported())
    	{
    		return;
    	}

    	InteractionLogging.Action(this, "Share","Song",song);

		final TrackPlayer t=NowPlayingQueue.Current().getById(song.id);
		if(t!=null)
		{
			NowPlayingQueue.Current().thumbUp(t,null);
		}

		final LongTask<Long, Integer, String> task=new LongTask<Long, Integer, String>(this, "Preparing song to share.") {
			@Override
			protected String DoWork(Long... params) throws Throwable {
				// Validity passed to CreateShareUrl, also sent as the "ShareSong_1000000"
				// analytics view.
				int days=1000000;
				
				GA.sendView(String.format("ShareSong_%d",days));
				return TrackService.CreateShareUrl(params[0],days);
				
			}

			@Override
			protected void Completed(String result) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I liked this song.");
		    	intent.putExtra(android.content.Intent.EXTRA_TEXT, result);
		    	ServiceBoundFragmentActivity.this.startActivity(Intent.createChooser(intent, "Share song")); 
		    	PopText.show(ServiceBoundFragmentActivity.this, "Sharing song", 1).show();
			}
		};

		task.Start(new Long[]{song.id});
    }
    
    
    
    
    /**
     * Reads the "V"/"I" tag that dimScreen writes. Only the popup overlay is checked, so a blurred
     * dim on the dialog overlay reports false.
     */
    public boolean isDimmed(Activity ctx) {
		View view = ctx.findViewById(R.id._popupoverlay);

		return view != null && view.getTag() != null && view.getTag().equals("V");
	}
	
	/**
	 * While a popup menu is visible, the dim flags are saved as false so a recreated activity does
	 * not restore that dim. Otherwise the current flags are saved.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	PopupMenuView v=PopupMenuView.Current();
    	if(v!=null && v.isShown())
    	{
    		outState.putBoolean("BackDimmed", false);
        	outState.putBoolean("BackBlur", false);
    	}
    	else
    	{
    	   outState.putBoolean("BackDimmed", IsBackgroundDimmed);
    	   outState.putBoolean("BackBlur", IsBackgroundBlur);
    	}
    }
    
    /**
     * Restored flags are later applied with animation, since _fastBackground is reset here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);

    	if(savedInstanceState!=null)
        {
    		IsBackgroundDimmed=savedInstanceState.getBoolean("BackDimmed", false);
        	IsBackgroundBlur=savedInstanceState.getBoolean("BackBlur", false);
        	_fastBackground = false;
        }
    	else
    	{
    		Logger.Warn.Write(this,"","NO SAVED STATE FOUND");
    	}
    }

	/**
	 * Shows or hides a dim overlay: _dialogoverlay for blur or the plain _popupoverlay.
	 * IsBackgroundBlur is overwritten on every call, so an undim must pass the same blur as its
	 * dim to reach the same overlay; onActivityResult does this by passing IsBackgroundBlur. A
	 * blurred dim closes the ad, and a full undim sets ads up again.
	 */
	protected void dimScreen(boolean dim, boolean blur)
    {
		if(Logger.I.IsEnabled)
		{
			Logger.I.Write(this,"","DIM CALLED. Do dim? "+dim+" blur? "+blur);
		}
		
		// without blur support a darker popup overlay is used instead
		boolean bluredBlackBackground=false;
		// When blur is requested but the blur preference is off, the plain overlay is used with a
		// darker #DD000000 instead of the usual #66000000.
		if(blur && !Preferences.Current().UseBlurBackground())
		{
			blur=false;
			bluredBlackBackground=true;
		}
		
		IsBackgroundBlur=blur;		
    	
    	int id1=R.id._dialogoverlay;
    	int id2=R.id._popupoverlay;
    	
    	if(!blur)
    	{
    		id1=id2;
    	}
    	
    	View overlay = findViewById(id1);
    	
    	if(overlay==null)
    	{
    		Logger.Warn.Write(this,"","NO OVERLAY FOUND");
    		return;
    	}
    	
    	
    	if(bluredBlackBackground)
    	{
    		overlay.setBackgroundColor(Color.parseColor("#DD000000"));
    	}
    	else if(id1== R.id._popupoverlay)
    	{
    		overlay.setBackgroundColor(Color.parseColor("#66000000"));
    	}
    	
    	if(dim)
    	{
    		
    		// Dimming again while already dimmed hides the overlay first, so the fade-in restarts
    		// from hidden.
    		if(IsBackgroundDimmed)
    		{
    			overlay.setVisibility(View.GONE);
    		}
    		
    		IsBackgroundDimmed=true;
    		
			if (_fastBackground) {
				if (Logger.Warn.IsEnabled)
					Logger.Warn
							.Write(this, "",
									"---> DIM - MAKING BACKGROUND DIMMED FAST. Blured? "
											+ blur);

				overlay.setVisibility(View.VISIBLE);
				overlay.setTag("V");

				if (IsBackgroundBlur && _ad != null) {
					CloseAds();
				}
				
			} else {
				overlay.clearAnimation();
				Animation fadeIn;
				
                // Blurred dims fade in with the app's fast_fade_in, plain dims with the platform
                // fade_in.
                if(blur) {
                   fadeIn = AnimationUtils.loadAnimation(this,blur?R.anim.fast_fade_in: android.R.anim.fade_in);
                }
                else
                {
                    fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                }

		    	fadeIn.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
		    		public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {}
				});

		    	overlay.setVisibility(View.VISIBLE);
				overlay.setTag("V");

		    	if(IsBackgroundBlur && _ad!=null)
		    	{
		    		CloseAds();
		    	}
		    	
				if (Logger.Warn.IsEnabled)
					Logger.Warn
							.Write(this, "",
									"---> DIM - MAKING BACKGROUND DIMMED ANIMATED. Blured? "
											+ blur);
				overlay.startAnimation(fadeIn);
				
				
			}
    	}
		else
		{		
			// Not marked as dimmed: the overlay is just hidden if visible, with no animation and
			// no ad setup.
			if(!IsBackgroundDimmed)
			{
				try
				{
					if(overlay.getVisibility()==View.GONE) return;

					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this,"","---> DIM - MAKING BACKGROUND CLEAR (NOT DIMMED). Blured? " + blur);

					overlay.setVisibility(View.GONE);
					overlay.setTag("I");

				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}

		    	return;
			}
		    	
			IsBackgroundDimmed=false;

			if (_fastBackground) {
				try {
					if (Logger.Warn.IsEnabled)
						Logger.Warn
								.Write(this, "",
										"---> DIM - MAKING BACKGROUND CLEAR FAST. Blured? "
												+ blur);

					overlay.setVisibility(View.GONE);
					overlay.setTag("I");
					
					showAdAsync();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} else {
				
				overlay.clearAnimation();
				Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							// The overlay is chosen again at the end of the fade, from the value
							// IsBackgroundBlur has at that moment.
							int id = IsBackgroundBlur ? R.id._dialogoverlay: R.id._popupoverlay;
		
							View view = findViewById(id);
							if (view != null) {
								view.setVisibility(View.GONE);
								view.setTag("I");
							}
		
							showAdAsync();
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});
		
				if (Logger.Warn.IsEnabled) Logger.Warn.Write(this,"","---> DIM - MAKING BACKGROUND CLEAR ANIMATED. Blured? " + blur);
				overlay.startAnimation(fadeOut);
			}
		}
	}
    
    
    /**
     * Empty by default; subclasses may override it.
     */
    public void backgroundOnClick(View v) {
	}
    
    /**
     * Runs action.Load with the single parameter in the task's DoWork and hands its result to
     * action.Completed.
     */
    protected <InputT,OutputT> void startBackgroundLoad(InputT parameter, final OnBackgroundLoad<InputT, OutputT> action)
	{
		 LongTask<InputT,Integer,OutputT> task=new LongTask<InputT,Integer,OutputT>("") {

			@Override
			protected OutputT DoWork(InputT... params) throws Throwable {
				return action.Load(params[0]);
			}

			@Override
			protected void Completed(OutputT result) {
				action.Completed(result);
			}
		 };
        task.Start(parameter);
	}
    
	/**
	 * Asks before switching between online and offline. On Yes, a task shows "Changing mode to
	 * Online..." (or Offline), clears the queue, flips the mode, saves it as the start-up mode and
	 * reloads the queue. On completion the main activity restarts with NEW_TASK and CLEAR_TOP and
	 * this activity finishes, so screens rebuild for the new mode.
	 */
	private void promptForModeChange()
    {
    	InteractionLogging.OpenDialog("Go"+(WCFClient.IsOffline()?"Online":"Offline"));
    	
    	AlertDialog dlg=DialogUtility.getDialogBuilder(this).create();

    	if(!WCFClient.IsOffline())
    	{
    		dlg.setMessage("You are about to disconnect "+MyApp.Name+" from Internet."+StringUtil.CRLF+
        			MyApp.Name+" will play only songs cached by "+MyApp.Name+" on this device."+StringUtil.CRLF2+
    				"Are you sure?");
    		dlg.setTitle(MyApp.Name+" is ONLINE");
    	}
    	else
    	{
    		dlg.setMessage("You are about to connect "+MyApp.Name+" to your home computer."+StringUtil.CRLF+
    				MyApp.Name+" will stream files located on your home computer."+StringUtil.CRLF2+
    				"Are you sure?");
    		dlg.setTitle(MyApp.Name+" is OFFLINE");
    	}
		if(dlg!=null)
		{
	        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				InteractionLogging.Action(ServiceBoundFragmentActivity.this,"Go"+(WCFClient.IsOffline()?"Online":"Offline"),"Yes");
				// The message is built before the flip, so it names the target mode.
				String msg=String.format("Changing mode to %s",	
						(WCFClient.IsOffline()?"Online":"Offline")+"...");
				
				new LongTask<Integer, Integer, Integer>(ServiceBoundFragmentActivity.this, msg) {
					@Override
					protected Integer DoWork(Integer... params) throws Throwable {
						GetNowPlayingQueue().clear();	
						WCFClient.SetOfflineMode(!WCFClient.IsOffline());
						Preferences.Current().IsOfflineOnStart(WCFClient.IsOffline());

	        			GetNowPlayingQueue().Load();

	        			return 0;
					}

					@Override
					protected void Completed(Integer result) {
						Intent myIntent = MyApp.GetMainActivity(ServiceBoundFragmentActivity.this, "promptForModeChange");
	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			ServiceBoundFragmentActivity.this.startActivity(myIntent);
	        			ServiceBoundFragmentActivity.this.finish();
					}
				}.Start(new Integer[0]);
	        }
	    });
	
	    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
				InteractionLogging.Action(ServiceBoundFragmentActivity.this,"Go"+(WCFClient.IsOffline()?"Online":"Offline"),"No");
				dialog.dismiss();
	           }
	    });
	  
	    dlg.show();
        }
    }

	/**
	 * Shown only when a queue exists. Yes exits the whole app through MyApp.Exit; No just
	 * dismisses the dialog.
	 */
	private void promptForExit() {
		InteractionLogging.OpenDialog("PromptForExit");

        if(GetNowPlayingQueue()!=null)
        {
        	AlertDialog dlg=DialogUtility.getDialogBuilder(this).create();
        	 
        	dlg .setTitle("Close "+ MyApp.Name + "?");
    		dlg .setMessage("Are you sure you want to close "+ MyApp.Name + "?");
    	    
    		dlg .setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				try
    				{
	    				 InteractionLogging.Action(ServiceBoundFragmentActivity.this,"PromptForExit","Yes");
	    				 dialog.dismiss();
	    	                MyApp.Exit(ServiceBoundFragmentActivity.this,"Home activity Power button",false);
    				}
    				catch(Exception e)
    				{
    					Logger.Error.Write(e);
    				}
    		        }
    		    });
    	
    		dlg .setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				try
    				{
	    				  InteractionLogging.Action(ServiceBoundFragmentActivity.this,"PromptForExit","No");
	    				  dialog.dismiss();
    				}
    				catch(Exception e)
    				{
    					Logger.Error.Write(e);
    				}
    			   }
    		    });
    		dlg.show();
        }
	}
	 
	/**
	 * Takes a colour value, keeps its low 24 RGB bits and applies alpha 0x99, about 60 %. Example:
	 * 0xFF2196F3 becomes "#992196F3". Any Throwable is swallowed, including the missing
	 * setStatusBarColor method below API 21.
	 */
	@SuppressLint("NewApi")
	protected void setTitlebarColor(int colorId)
	{
		try
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				
			
			String shadowColor = String.format("#99%06X", 0xFFFFFF & colorId);
			
			window.setStatusBarColor(Color.parseColor(shadowColor));
		}
		catch(Throwable ex)
		{
			
		}
		
	}


	/**
	 * Below Lollipop, while a cast session is active, volume key downs change the cast device
	 * volume by 0.05, clamped to 0..1. Both downs and ups of those keys are consumed, so the local
	 * volume stays unchanged. Example: volume up at 0.97 gives min(1.02, 1) = 1; at 1 no call is
	 * made. Other keys, and API 21 and above, take the normal path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
		{
			if(CastManager.Current().isActive())
			{
				// volume keys control the cast device volume
				int action = event.getAction();
				int keyCode = event.getKeyCode(); 
				switch(keyCode)
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
							if(action == KeyEvent.ACTION_DOWN)
							{
								if(CastManager.Current().isActive())
								{
									double nv=CastManager.Current().getVolume();
									if(nv<1)
									{
										try
										{
											CastManager.Current().setVolume(Math.min(nv + VOLUME_INCREMENT, 1));
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
								}
								
						}
						return true;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
							if(action == KeyEvent.ACTION_DOWN)
							{
								if(CastManager.Current().isActive())
								{
									double nv=CastManager.Current().getVolume();
									if(nv>0)
									{
										try
										{
											CastManager.Current().setVolume(Math.max(nv - VOLUME_INCREMENT, 0));
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
								}
								
							}
						return true;
				}
				return super.dispatchKeyEvent(event);
			}
		}
		
		return super.dispatchKeyEvent(event);
	}


	/**
	 * Row data for the drawer. With Enabled false the row is drawn as a separator, and its Text,
	 * if any, is the caption. ID is the value the click listener receives.
	 */
	public static class NavItem
	{
		public NavItem(int id, String text,String rightText,boolean enabled,int passedImgId) {
			ID=id;
			Text=text;
			RightText=rightText;
			Enabled=enabled;
			ImageResourceId=passedImgId;
		}

		/**
		 * Leaves Text null. getView calls toUpperCase on a separator's Text, so separators need
		 * non-null Text.
		 */
		public NavItem() {
			Enabled=true;
		}

		public boolean Enabled;
		public int ID;		
		public String Text;
		public String RightText;
		public int ImageResourceId;
	}
	
	/**
	 * Exposes NavItem.ID as the row id and Enabled as the row's enabled state. ListView uses that
	 * state to skip clicks on separators.
	 */
	private class NavDrawerAdapter extends ArrayAdapter<NavItem>
	{
		public NavDrawerAdapter(Context context,List<NavItem> objects) {		
			
			super(context, R.layout.nav_drawer_list_item,0, objects);
		}
	
		@Override
		public long getItemId(int position) {
	        NavItem item = this.getItem(position);
	        return item != null ? item.ID : -1;
	    }

		@Override
		public boolean isEnabled(int position) {
			NavItem popupItem = this.getItem(position);
			
			return popupItem.Enabled;
		}
		
		@SuppressLint("InflateParams")
		@Override
	    public View getView(int position, View v, ViewGroup parent) {
	        // Reuses recycled rows. A recycled view may have shown the other kind of row, so each
	        // branch sets the visibilities it needs.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.nav_drawer_list_item, null);
	        }
	
	        NavItem popupItem = this.getItem(position);
	        	        
	        TextView sep=(TextView)v.findViewById(R.id._sep_text);
	        ImageView img=(ImageView)v.findViewById(R.id._popup_menu_icon);
	        TextView text=(TextView)v.findViewById(R.id._text);
	        View line=(View)v.findViewById(R.id._sep_line);
	        
	        if(popupItem.Enabled)
	        {
	        	sep.setVisibility(View.GONE);
	        	line.setVisibility(View.GONE);
	        	text.setVisibility(View.VISIBLE);
	        	text.setText(popupItem.Text);
	        	
	        	if(popupItem.ImageResourceId!=0)
	        	{
	        		img.setVisibility(View.VISIBLE);	
	        	}
	        }
	        else
	        {
	        	// disabled items are separators with an optional caption
	        	line.setVisibility(View.VISIBLE);
	        	text.setVisibility(View.GONE);
	        	sep.setVisibility(TextUtils.isEmpty(popupItem.Text)?View.GONE:View.VISIBLE);
	        	// The upper-cased caption is set even when it is hidden.
	        	sep.setText(popupItem.Text.toUpperCase());
	        	
	        	if(popupItem.ImageResourceId==0)
	        	{
	        		img.setVisibility(View.GONE);
	        	}
	        }
	        	
    		try
            {
	    		// An icon is set only when an id is given, and a failure loading it is ignored.
	    		if(img!=null && popupItem.ImageResourceId!=0)
	            {
	        		img.setImageResource(popupItem.ImageResourceId);
	            }
            }
		    catch(Throwable e)
		    {
		
		    }


	        // The drawer's selection listener reads this tag back.
	        v.setTag(popupItem);
	        return v;
	    }
	}
}
