/*
 * Keeps the player's background side running. On creation it ties a media session, broadcast
 * receivers and event-bus listeners to the current NowPlayingQueue, and on destruction it releases
 * them. Queue and player events from NowPlayingQueueEventBus feed three outputs kept in step: the
 * media session's metadata, playback state and queue; the ongoing notification with its play
 * controls; and the home-screen widgets. Sticky broadcasts under the common music-app actions
 * carry the same track data to other apps. Fields such as _lastPlayerNotified, _lastTrack,
 * _lastFrom and _metadataBuilder are shared between these handlers and asynchronous artwork
 * callbacks, so late results are applied only while they are still current.
 */
package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.PartialWakeLock;
import com.calrazo.ReflectUtils;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.eventbus.PowerLockEventBus;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.PlayFromSearchResult;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.WidgetData;
import com.calrazo.homedj.MuzecastApplication;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiSearch;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.events.UIEventBus;
import com.calrazo.homedj.lastfm.WebApiLastFmService;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.PlayerWidget_1_4;
import com.calrazo.homedj.ui.PlayerWidget_2x4;
import com.calrazo.homedj.ui.PlayerWidget_2x4l;
import com.calrazo.homedj.ui.PlayerWidget_4x4;
import com.calrazo.homedj.ui.WidgetBase;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.BlurImageView;
import com.calrazo.ui.CenterPixelColor;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "InlinedApi", "Wakelock", "NewApi" })
public class PlayerService extends Service
{
	// Sends the FOREGROUND action explicitly to this class, so handleCommand promotes the service
	// with the ongoing notification; if the service is not alive yet, onCreate runs before that
	// command arrives.
	public static void start(Context context)
	{
		Intent intent = new Intent("com.calrazo.homedj.FOREGROUND");
		intent.setClass(context, PlayerService.class);
		context.startService(intent);
	}

	// Posts stopService to the main looper so callers on any thread can use it; a failure is only
	// printed, so the caller never sees an exception.
	public static void stop(final Context context)
	{
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Intent intent = new Intent(context, PlayerService.class);
					context.stopService(intent);
				}
				catch (Throwable er)
				{
					er.printStackTrace();
				}
			}
		});
	}

	// Empty on purpose: the platform creates services itself, and all setup happens in onCreate.
	public PlayerService()
	{
	}

	// Actions matched in handleCommand: FOREGROUND starts foreground mode with the notification,
	// BACKGROUND leaves it and removes the notification.
	public static final String ACTION_BACKGROUND = "com.calrazo.homedj.BACKGROUND";
	public static final String ACTION_FOREGROUND = "com.calrazo.homedj.FOREGROUND";
	public static final String ACTION_STOP_CASTING = "com.calrazo.homedj.STOP_CASTING";
	// NOTIFICATION is the id shared by startForeground and showNotification, so each track
	// notification replaces the foreground placeholder rather than adding a second one;
	// NOTIFICATION_CONNECTION is cancelled in onDestroy.
	public static final int    NOTIFICATION      = 1965;
	public static final int    NOTIFICATION_ERROR      = 1967;
	public static final int    NOTIFICATION_CONNECTION      = 2000;
	public static final String EXTRA_CONNECTED_CAST = "com.calrazo.muzecast.CAST_NAME";

	public static final String ACTION_LASTFMAPI_METACHANGED = "fm.last.android.metachanged";
	public static final String ACTION_LASTFMAPI_PAUSERESUME = "fm.last.android.playbackpaused";
	public static final String ACTION_LASTFMAPI_STOP = "fm.last.android.playbackcomplete";
	// META_CHANGED and PLAYSTATE_CHANGED are sent through broadcastChange; a PLAYSTATUS_REQUEST
	// from another app is answered with a PLAYSTATUS_RESPONSE by the receiver set up in
	// registerA2dpServiceListener.
	public static final String META_CHANGED = "com.android.music.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
	public static final String BROADCAST_PLAYSTATUS_REQUEST = "com.android.music.playstatusrequest";
	public static final String BROADCAST_PLAYSTATUS_RESPONSE = "com.android.music.playstatusresponse";

	// Broadcast Keys
	// ----------------
	public static final String BROADCAST_KEY_ID = "id";
	// broadcastChange writes literal strings equal to most of these keys, and only the app name
	// and package through the constants themselves.
	public static final String BROADCAST_KEY_SONGID = "songid";
	public static final String BROADCAST_KEY_ARTIST = "artist";
	public static final String BROADCAST_KEY_ALBUM = "album";
	public static final String BROADCAST_KEY_ALBUMID = "albumid";
	public static final String BROADCAST_KEY_TRACK = "track";
	public static final String BROADCAST_KEY_POSITION = "position";
	public static final String BROADCAST_KEY_DURATION = "duration";
	public static final String BROADCAST_KEY_PLAYING = "playing";
	public static final String BROADCAST_KEY_LISTSIZE = "listsize";
	public static final String BROADCAST_KEY_ISFAVORITE = "isfavorite";
	public static final String BROADCAST_KEY_LYRICS = "lyrics";
	public static final String BROADCAST_KEY_LYRICS_ID = "lyrics_id";
	public static final String BROADCAST_KEY_LYRICS_STATUS = "lyrics_status";
	public static final String BROADCAST_KEY_STATE = "state";
	public static final String BROADCAST_KEY_REPEATMODE = "repeatmode";
	public static final String BROADCAST_KEY_SHUFFLEMODE = "shufflemode";
	public static final String BROADCAST_KEY_APP_NAME = "app-name";
	public static final String BROADCAST_KEY_APP_PACKAGE = "app-package";
	
	private WiredHeadsetBroadcastReceiver _headsetReceiver;
	private PartialWakeLock _wakeLock;
	// Static lock guarding creation, acquire, release and disposal of _wakeLock between the
	// power-lock callbacks and onDestroy; because it is static, all instances share it.
	private static Object _wakeLockLock = new Object();
	private UIEventBus _uiEvents;
	private NowPlayingQueueEventBus _queueEventHandler;
	private PowerLockEventBus _powerLockEventBus;
	private BroadcastReceiver mA2dpReceiver = null;
	private BroadcastReceiver _autoReceiver;
	// Last network kind seen, so the URL reset and queue notification in the network receiver run
	// only when the device moves between Wi-Fi and non-Wi-Fi.
	private boolean _isWiFiConnected;
	private AudioManager mAudioManager;
	private ComponentName mMediaButtonReceiverComponent;
	private ScreenReceiver _screenReceiver;
	private BroadcastReceiver _networkChangeReceiver;
	private NotificationManager _nm;
	// Builder and artwork request from the latest updatePlaybackState call; the artwork callback
	// compares its key with _request so a late bitmap for an older track is dropped, and it adds
	// matching art to this same builder.
	private MediaMetadataCompat.Builder _metadataBuilder;
	private ArtworkRequest _request;
	private MediaSessionCompat _mediaSession;
	private Bundle mSessionExtras;

	// Singleton widget providers; every WidgetData.Send takes all four, and onDestroy clears them
	// after the final send.
	private PlayerWidget_1_4 mAppWidgetProvider1x4 = PlayerWidget_1_4.getInstance();
	private PlayerWidget_2x4 mAppWidgetProvider2x4 = PlayerWidget_2x4.getInstance();
	private PlayerWidget_2x4l mAppWidgetProvider2x4l = PlayerWidget_2x4l.getInstance();
	private PlayerWidget_4x4 mAppWidgetProvider4x4 = PlayerWidget_4x4.getInstance();

	// Last queue position seen by OnQueuePositionChanged; the session queue is refreshed only when
	// a new event carries a different position.
	private int _lastPosition;
	// Kept so that notifyPreview called with a null track re-broadcasts the previously previewed
	// track.
	private Track _lastPreviewedTrack;
	// The player and play flag last handed to showNotification; the artwork callback in
	// GetNotification reads them to rebuild the notification with the current state.
	private TrackPlayer _lastPlayerNotified;
	private boolean _lastIsPlayingNotified;

	// OnMetadataChanged broadcasts META_CHANGED only when the new track's id differs from this
	// one's.
	private Track _lastTrack;

	@Override
	public void onCreate ()
	{
		super.onCreate();

		try
		{
			if (Logger.I.IsEnabled)
			{
				Logger.I.Write(this, "", "Service Created");
			}

			// Without a queue or a started app there is nothing to show, so every setup step below
			// is skipped and the service stops itself.
			if (NowPlayingQueue.Current() != null && MyApp.IsStarted())
			{
				_mediaSession = MyMediaSession.getInstance(this);
				Intent intent = null;
				// The player activity can be overridden by a "PlayerActivityClass" entry in the
				// application's manifest meta-data, loaded by name through ReflectUtils; an empty
				// or absent value falls back to PlayerActivityNew. If the application has no
				// meta-data bundle at all, this lookup throws and the catch below stops the
				// service.
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String intentActivity = appInfo.metaData.getString("PlayerActivityClass");
				if (!TextUtils.isEmpty(intentActivity))
				{
					intent = new Intent(this, ReflectUtils.getClass(intentActivity));
				}
				else
				{
					intent = new Intent(getApplicationContext(), PlayerActivityNew.class);
				}
				if (_mediaSession != null)
				{
					// Request code 99 with FLAG_UPDATE_CURRENT means repeated creations reuse one
					// PendingIntent and refresh its extras.
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					_mediaSession.setSessionActivity(pi);

					mSessionExtras = new Bundle();
					CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
				}

				// Publishes metadata and play state before any listener is attached; a null track
				// makes updatePlaybackState look up the current one, and -1 means the track's own
				// duration is used.
				updatePlaybackState(null, null, -1, NowPlayingQueue.Current().IsPlaying());

				setupEvents(this);

				// showNotification needs _nm, and the handleCommand path for FOREGROUND assigns it
				// as well.
				_nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	
				RegisterHeadsetReceiver();
				RegisterMediaButtonReceiver();
				
				registerScreenReceiver();
				registerNetworkChangeReceiver();
				registerA2dpServiceListener();
				
				registerAutoConnectionReceiver();
				
				// Casting is initialised only when it is not globally disabled; the network
				// receiver and OnAcquire also consult CastManager.
				if(!CastManager.Disabled){
					CastManager.Current().init(getApplicationContext());
				}
			}
			else
			{
				stopSelf();
			}
		}
		catch (Throwable er)
		{
			// Any failure during setup is logged and ends the service rather than leaving it
			// half-registered.
			Logger.Error.Write(er);
			stopSelf();
		}
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		
		if (Logger.I.IsEnabled)
		{
			Logger.I.Write(this, "", "<<<<<<<<<<<<<< Destroying Service >>>>>>>>>>>>>>>>>>");
		}
		
		// The car-connection receiver is registered separately in onCreate, so it is also
		// unregistered here, outside unregister().
		if (_autoReceiver != null)
		{
			unregisterReceiver(_autoReceiver);
		}

		MusicPlayer.destroyStaticEffect("PlayerService:onDestroy");

		MyMediaSession.release();

		if (_nm != null)
		{
			_nm.cancel(NOTIFICATION_CONNECTION);
		}

		try
		{
			// Widgets are redrawn from cached data with IsPlaying cleared, so they show a paused
			// state once the service is gone; errors here are swallowed.
			WidgetData wd = WidgetData.FromCache(this);
			if(wd != null){
				wd.IsPlaying = false;
			}
			
			wd.Send(mAppWidgetProvider1x4, mAppWidgetProvider2x4, mAppWidgetProvider2x4l, mAppWidgetProvider4x4, this, false);
		}catch (Throwable er ){}
		
		// Cleared only after the last widget send above, which still needs them.
		mAppWidgetProvider1x4 = null;
		mAppWidgetProvider2x4 = null;
		mAppWidgetProvider2x4l = null;
		mAppWidgetProvider4x4 = null;

		// Disposal runs under the same lock as OnAcquire and OnRelease, so a concurrent acquire
		// cannot recreate the lock halfway through teardown.
		synchronized (_wakeLockLock)
		{
			try
			{
				if (_wakeLock != null)
				{
					_wakeLock.dispose();
				}
			}
			catch (Throwable er)
			{
			}
			_wakeLock = null;
		}

		// Disposing the buses stops further callbacks into this instance before the receivers and
		// queue are released.
		if (_uiEvents != null)
		{
			_uiEvents.dispose();
		}
		_uiEvents = null;

		if (_powerLockEventBus != null)
		{
			_powerLockEventBus.dispose();
		}
		_powerLockEventBus = null;

		if (_queueEventHandler != null)
		{
			_queueEventHandler.dispose();
		}
		_queueEventHandler = null;

		// Unregisters the remaining receivers and the media-button component and releases audio
		// focus.
		unregister();
		
		try
		{
			if (NowPlayingQueue.Current() != null)
			{
				NowPlayingQueue.Current().dispose();
			}
		}
		catch (Exception er)
		{
		}
		try
		{
			if (_nm != null)
			{
				Logger.Warn.Write(this, "", "Cancel all notifications in onDestroy");
				// cancelAll removes the track notification as well as any other notification this
				// app posted.
				_nm.cancelAll();
			}
		}
		catch (Exception er)
		{
		}
		// The shared event bus is closed last, after every listener above has been disposed.
		EventBus.close();
		Logger.I.Write(this, "", "<<<<<<<<<<<<<< Service Destroyed >>>>>>>>>>>>>>>>>>");
	}

	// Errors from handleCommand are swallowed so a bad command cannot crash the service.
	// START_STICKY asks the system to recreate the service after it is killed; a restart can then
	// deliver a null intent, which handleCommand ignores.
	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId)
	{
		try{
			handleCommand(intent);
		}catch (Throwable er){}
		
		return START_STICKY;
	}
	
	// Creates three event-bus listeners bound to the given context; each is kept in a field so
	// onDestroy can dispose it.
	private void setupEvents(Context context)
	{
		// Subscribed only to the widget-configuration-changed action; it redraws the widgets from
		// cached data, passing true as the last argument, unlike OnScreenOn which passes false.
		_uiEvents = new UIEventBus(context, new String[] {"com.calrazo.homedj.events.ui.widgetcfgchanged"})
		{
			@Override
			protected void OnWidgetConfigChanged()
			{
				WidgetData wd = WidgetData.FromCache(MyApp.GetApplicationContext());
				if (wd != null)
				{
					wd.Send(mAppWidgetProvider1x4, mAppWidgetProvider2x4, mAppWidgetProvider2x4l, mAppWidgetProvider4x4, PlayerService.this, true);
				}
			}
		};

		// Screen-on redraws the widgets from cache because updateWidgetSlider skips progress
		// updates while the screen is off.
		_powerLockEventBus = new PowerLockEventBus(context, PowerLockEventBus.ALL)
		{
			@Override
			protected void OnScreenOn()
			{
				try
				{
					if (Logger.V.IsEnabled)
					{
						Logger.V.Write(this, "", "SCREEN IS ON");
					}
					
					WidgetData wd = WidgetData.FromCache(PlayerService.this);
					if(wd != null){
						wd.Send(mAppWidgetProvider1x4, mAppWidgetProvider2x4, mAppWidgetProvider2x4l, mAppWidgetProvider4x4, PlayerService.this, false);
					}					
				}
				catch (Exception er)
				{
					er.printStackTrace();
				}
			}

			@Override
			protected void OnAcquire()
			{	
				// The wake lock is taken only when the power-lock preference is on or casting is
				// active; it is created lazily and reused by repeated acquires.
				if(Preferences.Current().PowerLock() || CastManager.Current().isActive()){
					synchronized (_wakeLockLock)
					{
						if (_wakeLock == null)
						{
							_wakeLock = new PartialWakeLock(PlayerService.this, "MuzecastPlayerService");
						}
						_wakeLock.acquire();
					}
				}
			}

			@Override
			protected void OnRelease()
			{
				// Release also drops the lock object, so the next acquire builds a new one.
				synchronized (_wakeLockLock)
				{
					if (_wakeLock != null)
					{
						_wakeLock.release();
					}
					_wakeLock = null;
				}
			}
		};

		_queueEventHandler = new NowPlayingQueueEventBus(context, true, NowPlayingQueueEventBus.ACTION_ALL)
		{
			protected void OnQueuePositionChanged(int currentPosition, int totalLength)
			{
				// Resetting _lastFrom to -1 forces refreshSessionQueue past its ten-item window
				// check. Example: _lastFrom 20 and a new position of 25 give a window start of 15,
				// a gap of 5 that would otherwise be skipped.
				if(_lastPosition != currentPosition){
					_lastFrom = -1;
					_lastPosition = currentPosition;
					refreshSessionQueue("OnQueuePositionChanged");
				}
			}
			
			@Override
			protected void OnQueueChanged()
			{
				// Any change to the queue content invalidates the published window, so the reset
				// forces a full rebuild.
				_lastFrom = -1;
				refreshSessionQueue("OnQueueChanged");
			}
			
			protected void OnMixedSongsAdded(int count, boolean noQueueBefore, boolean isFirstGroup)
			{
				_lastFrom = -1;
				refreshSessionQueue("OnMixedSongsAdded");
				
				if (count > 0)
				{
					// Only non-empty additions are recorded in the interaction log.
					InteractionLogging.Action(PlayerService.class, "EventQueue", "OnMixedSongsAdded", count, noQueueBefore);
				}
			}
			
			// The text is either a spoken search phrase or one of three start-reason markers; each
			// marker decides whether to auto-play and whether the car state changes.
			protected void OnPlayFromSearch(String text, boolean playingFromMediaButton)
			{
				// While the client is offline only a spoken message is queued, and no search or
				// playback is attempted.
				if(WCFClient.IsOffline()){
					if(MyApp.TTS != null)
						MyApp.TTS.queueSpeech("Musecast is offline. Voice search is turned off.");
				}else{
					if (text == null)
					{
						text = "";
					}
                                        
					boolean doAutoPlay = false;
					
					if(text != null){
						// The auto marker auto-plays only if the matching preference allows it,
						// marks the car as connected and republishes the session queue. The boot
						// marker always auto-plays. The browse-root marker marks the car as
						// disconnected and does not play.
						if("com.calrazo.muzecast.start_reason.auto".equals(text)){
							text = "";
							doAutoPlay = Preferences.Current().AutoPlayAndroidAuto();

							MuzecastApplication.carConnected("START_REASON_AUTO");
							PlayerService.this.refreshSessionQueue("START_REASON_AUTO");
						}
						else if("com.calrazo.muzecast.start_reason.boot".equals(text)){
							text = "";
							doAutoPlay = true;
						}
						else if("com.calrazo.muzecast.start_reason.browse_root".equals(text)){
							MuzecastApplication.carDisconnected("OnPlayFromSearch");
							text = "";
							doAutoPlay = false;
							
							PlayerService.this.refreshSessionQueue("OnPlayFromSearch");
						}
						else
						{
							// Any other text is a search phrase; every "SEARCH:" occurrence is
							// stripped, so "SEARCH:blue" becomes "blue".
							text = text.replace("SEARCH:","");
							doAutoPlay = true;
						}
					}
					
					// Current playback is paused before any branch runs, so even a marker that
					// leads to no playback leaves the player paused.
					NowPlayingQueue.Current().Pause(true);
					
					// Kept so the "cannot find" speech in Completed can name what was asked for.
					_lastSearchQuery = text;
					
					// Auto-play with no search text resumes the existing playlist through the
					// media-button play event; without a playlist it starts ShuffleAll instead.
					if(doAutoPlay && TextUtils.isEmpty(text))
					{
						if(NowPlayingQueue.Current().Playlist() != null)
							EventBus.MediaButtonEvents().play();
						else
							NowPlayingQueue.Current().ShuffleAll(PlayerService.this, false);
					}
					else
					{
						// DoWork runs the web search off the main thread and picks one result;
						// Completed receives it and starts playback.
						LongTask<String, String, PlayFromSearchResult> masterTask = new LongTask<String, String, PlayFromSearchResult>("Searching")
						{
							@Override
							protected  PlayFromSearchResult DoWork(String... parameters) throws Throwable
							{
								EventBus.QueueEvents().loading(true, "Searching...", "Please wait...");
								
								String search = parameters[0];
								PlayFromSearchResult[] result = WebApiSearch.Search(search);
								if (result == null || result.length == 0)
								{
									return null;
								}
								else if (result.length > 0)
								{
									PlayFromSearchResult theResult = result[0];
									boolean checkFirst = false;
									// A negative IdType marks a playlist hit. It is loaded by the
									// id derived from GuidId when that is set, otherwise by Id;
									// the numbers 3 and 2 passed to Load differ between these two
									// paths. If it loads, it is attached as the entity and
									// returned.
									if (theResult.IdType < 0)
									{
										checkFirst = true;
										if (!TextUtils.isEmpty(theResult.GuidId))
										{
											Playlist pl = Playlist.Load(Playlist.getPlaylistId(theResult.GuidId), 3, false);
											if (pl != null)
											{
												theResult.setEntity(pl);
												return theResult;
											}
										}
										else
										{
											Playlist pl = Playlist.Load(theResult.Id, 2, false);
											if (pl != null)
											{
												theResult.setEntity(pl);
												return theResult;
											}
										}
									}
									// When the first hit was a playlist that failed to load, the
									// second hit is used instead. Example: [missing playlist,
									// album] returns the album; [missing playlist] alone returns
									// null.
									if (checkFirst && result.length > 1)
									{
										return result[1];
									}
									else if (checkFirst == false && result.length > 0)
									{
										return result[0];
									}
								}
								return null;
							}
							@Override
							protected void Completed(PlayFromSearchResult subject)
							{
								// Playback starts without bringing up the player screen.
								boolean showPlayer = false;

								EventBus.QueueEvents().loading(false, "", "");

								// No usable result means nothing is played; the user hears which
								// query failed.
								if (subject == null)
								{
									Logger.Error.Write(this, "", "NO RESULT");
									
									if (MyApp.TTS != null)
									{
										MyApp.TTS.queueSpeech("Cannot find " + _lastSearchQuery + " in your Musecast library");
									}
								}
								else
								{
									// The current queue is stopped before the new source is
									// started.
									NowPlayingQueue.Current().Stop("OnPlayFromSearch:OnComplete");
									// The result is dispatched by content: a loaded playlist plays
									// from index 0; an artist with AlbumId 0 plays that artist
									// alphabetically; an artist with an album plays the album
									// starting at TrackId. A result with ArtistId 0 and no
									// playlist starts nothing.
									if (subject.getEntity() != null && subject.getEntity() instanceof Playlist)
									{
										Playlist pl = (Playlist)subject.getEntity();
										NowPlayingQueue.Current().PlayPlaylist(PlayerService.this, pl, 0, false, showPlayer);
									}
									else if (subject.ArtistId != 0 && subject.AlbumId == 0)
									{
										Artist artist = new Artist();
										artist.id = subject.ArtistId;
										artist.n = subject.Artist;
										artist.an = subject.Album;
										artist.ah = 0L;
										artist.g = subject.Genre;

										NowPlayingQueue.Current().PlayArtist(PlayerService.this, artist, true, OrderBy.ALPHABETICAL, showPlayer);
									}
									else if (subject.ArtistId != 0 && subject.AlbumId != 0)
									{
										Album album = new Album();
										album.id = subject.AlbumId;
										album.n = subject.Album;
										album.a = subject.Artist;
										album.h = 0L;
										album.g = subject.Genre;

										NowPlayingQueue.Current().PlayAlbum(PlayerService.this, album, subject.TrackId, false,
												0, showPlayer);
									}
								}
							}
						};
						// The search runs only for non-empty text. For example, the browse-root
						// marker leaves the text empty and doAutoPlay false, so the only effect is
						// the pause above.
						if (!TextUtils.isEmpty(text))
						{
							masterTask.Start(text);
						}
					}
				}
			}
			
			protected void OnBusy(TrackPlayer player, boolean isBusy)
			{
				try
				{
					// Logging failures, such as a null player, are swallowed so they cannot block
					// the state update below.
					InteractionLogging.Action(PlayerService.class, "NowPlayingEvent", "OnBusy", isBusy, player.get_Item().Track.n);
				}
				catch (Throwable er)
				{
				}
				// While busy, the session shows "Buffering..." as the title with STATE_BUFFERING
				// at position 0 and speed 1. The metadata is replaced entirely, so artist and art
				// disappear until updatePlaybackState rebuilds them once the player is no longer
				// busy.
				if(isBusy)
				{
					if (_mediaSession != null)
					{
						android.support.v4.media.MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
						builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, "Buffering...");
						_mediaSession.setMetadata(builder.build());

						PlaybackStateCompat state =  new PlaybackStateCompat.Builder().setActions(
								PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
								PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
								PlaybackStateCompat.ACTION_PLAY_PAUSE
					    ).setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1).build();
						
						_mediaSession.setPlaybackState(state);
					}
				}
				else
				{
					updatePlaybackState(null, player != null ? player.get_Item().Track : null, -1, NowPlayingQueue.Current().IsPlaying());
				}
			}
			
			// Same buffering display, with the event's two titles as title and artist; when
			// loading ends, the current track is looked up because this event carries no player.
			protected void OnLoading(boolean isBusy, String title1, String title2)
			{
				if(isBusy)
				{
					if (_mediaSession != null)
					{
						android.support.v4.media.MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
						builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title1);
						builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, title2);
						_mediaSession.setMetadata(builder.build());

						PlaybackStateCompat state =  new PlaybackStateCompat.Builder().setActions(
								PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
								PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
								PlaybackStateCompat.ACTION_PLAY_PAUSE
					    ).setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1).build();
						
						_mediaSession.setPlaybackState(state);
					}
				}
				else
				{
					TrackPlayer player = NowPlayingQueue.Current().get_CurrentTrack();	
					updatePlaybackState(null, player != null ? player.get_Item().Track : null, -1, NowPlayingQueue.Current().IsPlaying());
				}
			}
			
			// Registering again lets this app reclaim media-button events after another receiver
			// has taken them.
			protected void OnCaptureMediaKeys()
			{
				RegisterMediaButtonReceiver();
			}

			protected void OnPreview(Track track)
			{
				// notifyPreview updates the session only for META_CHANGED, so the two calls update
				// the session once but broadcast twice.
				notifyPreview(META_CHANGED, track);
				notifyPreview(PLAYSTATE_CHANGED, track);
			}

			protected void OnPositionChanged(TrackPlayer subject, int position, int duration)
			{
				updateWidgetSlider(duration, position);
			}

			// Order: session state first, then a META_CHANGED broadcast (sent only when the track
			// id changed), then the notification, then the widgets built from fresh queue data
			// rather than the cache.
			protected void OnTrackChanged(TrackPlayer player)
			{
				if (player != null)
				{
					InteractionLogging.Action(PlayerService.class, "EventQueue", "OnTrackChanged", player.get_Item().Track);
				}
				
				try
				{
					updatePlaybackState(null, player != null ? player.get_Item().Track : null, -1, NowPlayingQueue.Current().IsPlaying());

					if(player != null)
					{
						OnMetadataChanged(player);
						showNotification(player.get_Item().Track.n, player, NowPlayingQueue.Current().IsPlaying());

						WidgetData wd = new WidgetData("NowPlayingQueue:MSG_PLAYER_STATE_CHANGED");
						wd.SongTitle = player.get_Item().Track.n;
						wd.Artist = player.get_Item().Track.ArtistName();
						wd.Album = player.get_Item().Track.AlbumName();
						wd.AlbumHash = player.get_Item().Track.AlbumHash();
	
						wd.IsPlaying = NowPlayingQueue.Current().IsPlaying();
						wd.TotalSongs = NowPlayingQueue.Current().size();
						wd.CurrentSongIndex = NowPlayingQueue.Current().pos();
						wd.Send(mAppWidgetProvider1x4, mAppWidgetProvider2x4, mAppWidgetProvider2x4l, mAppWidgetProvider4x4, PlayerService.this, true);
					}
					
				}
				catch (Throwable er)
				{
					Logger.Error.Write(er);
				}
			}

			// State 1 acquires the power lock, which reaches OnAcquire, and state 2 releases it;
			// any other state leaves the lock as it is.
			protected void OnStateChanged(TrackPlayer player, int state)
			{
				InteractionLogging.Action(PlayerService.class, "EventQueue", "OnStateChanged", state);
				
				try
				{
					if(state == 1){
						EventBus.PowerLockEvents().acquire();
					}					
					else if(state == 2)
					{
						EventBus.PowerLockEvents().release();
					}

					if (Logger.D.IsEnabled)
					{
						Logger.D.Write(this, "", String.format("set state to: %d", state));
					}
		
					// A null player is only logged, so no notification or widget update happens
					// for that state.
					if (player == null)
					{
						if (Logger.Warn.IsEnabled)
						{
							Logger.Warn.Write(this, "", "PLAYER IS UNKNOWN");
						}
					}
					else
					{
						try{
							OnPlaybackStateChangedNotification(player, state);						
							
							if(player != null){
								WidgetData wd = new WidgetData("NowPlayingQueue:MSG_PLAYER_STATE_CHANGED");
								wd.SongTitle = player.get_Item().Track.n;
								wd.Artist = player.get_Item().Track.ArtistName();
								wd.Album = player.get_Item().Track.AlbumName();
								wd.AlbumHash = player.get_Item().Track.AlbumHash();
			
								// The widgets show playing only for state 1, whatever the queue
								// itself reports.
								wd.IsPlaying = (state == 1);
								wd.TotalSongs = NowPlayingQueue.Current().size();
								wd.CurrentSongIndex = NowPlayingQueue.Current().pos();
								wd.Send(mAppWidgetProvider1x4, mAppWidgetProvider2x4, mAppWidgetProvider2x4l, mAppWidgetProvider4x4, PlayerService.this, true);
							}
						}
						catch (Throwable er)
						{
						}
					}
				}
				catch (Exception er)
				{
					Logger.Error.Write(er);
				}
			}
		};
	}

	// Plain notification with the app name and the given text, used by the FOREGROUND command when
	// there is no queue.
	private Notification GetNotification(String text)
	{
		NotificationCompat.Builder builder  = new NotificationCompat.Builder(this);

		// The existing PendingIntent is cancelled and then requested again, so the notification
		// carries a new token rather than an updated old one.
		PendingIntent resultPendingIntent = getNotificationPendingIntent(this, MyApp.ActivityFactory.getHomeActivity());
		resultPendingIntent.cancel();
		resultPendingIntent = getNotificationPendingIntent(this, MyApp.ActivityFactory.getHomeActivity());
		builder.setContentTitle(MyApp.Name + " Music Streamer");
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.logo24);
		builder.setContentIntent(resultPendingIntent);

		builder.setTicker(text);

		builder.setOngoing(true);
		builder.setWhen(0);

		builder.setPriority(Integer.MAX_VALUE);
		
		Notification notification = builder.build();
		
		return notification;
	}
	
	// A null intent, as after a sticky restart, is ignored entirely.
	void handleCommand(Intent intent)
	{
		if (intent != null)
		{
			if (Logger.I.IsEnabled)
			{
				Logger.I.Write(this, "", "Handling command: " + intent.getAction());
			}

			// If the application has not been launched, the service stops instead of going
			// foreground.
			if (!ApplicationBase.isLaunched())
			{
				try
				{
					stopSelf();
				}
				catch (Throwable er)
				{
				}
			}
			else
			{
				String action = intent.getAction();
				if (ACTION_FOREGROUND.equals(action))
				{
					_nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
					CharSequence text = getText(R.string.foreground_service_started);
					Notification notification = null;
					// With a queue, the track notification is built even when there is no current
					// player; a null player falls through to the default notification.
					if(NowPlayingQueue.Current() != null)
					{
						TrackPlayer player = NowPlayingQueue.Current().get_CurrentTrack();
						notification = GetNotification(text.toString(), player, NowPlayingQueue.Current().IsPlaying());
					}
					else
					{
						notification = GetNotification(text.toString());
					}
					// Uses the same id as showNotification, so later track updates replace this
					// notification in place.
					startForeground(NOTIFICATION, notification);
				}
				else if (ACTION_BACKGROUND.equals(action))
				{
					// Passing true removes the notification as the service leaves foreground.
					stopForeground(true);
				}
			}
		}
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		if (Logger.I.IsEnabled)
		{
			Logger.I.Write(this, "", "Service Binding");
		}
		// Returns the in-process binder, so bound clients in this process get this instance
		// directly.
		return mBinder;
	}

	private final IBinder mBinder = new PlayerServiceBinder() ;
	// Local binder whose getService hands out this service object; it is meaningful only for
	// clients in the same process.
	public class PlayerServiceBinder extends Binder
	{
		public PlayerService getService ()                                      
		{
			return PlayerService.this;
		}
	}

	// Builds a back stack from the manifest parent chain of the given activity, so Back from the
	// opened screen walks up to its parents. Request code 0 with FLAG_UPDATE_CURRENT makes calls
	// for the same activity share one PendingIntent.
	public static PendingIntent getNotificationPendingIntent(Context context, Class<?> type)
	{
		Intent resultIntent = new Intent(context, type);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		stackBuilder.addParentStack(type);
		stackBuilder.addNextIntent(resultIntent);

		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void registerA2dpServiceListener ()
	{
		// Answers another app's play-status request with the current track through notifyChange,
		// passing false as the playing flag; nothing is sent when there is no current track.
		mA2dpReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				String action = intent.getAction();
				if (BROADCAST_PLAYSTATUS_REQUEST.equals(action))
				{
					TrackPlayer player = NowPlayingQueue.Current().get_CurrentTrack();
					if(player != null){
						notifyChange(BROADCAST_PLAYSTATUS_RESPONSE, player, false);
					}
				}
			}
		};

		IntentFilter iFilter = new IntentFilter();

		iFilter.addAction(BROADCAST_PLAYSTATUS_REQUEST);
		
		registerReceiver(mA2dpReceiver, iFilter);
	}
	
	// Builds the ongoing notification. With a player it is either a custom RemoteViews layout with
	// controls and artwork or a standard title and text; with a null player it is the default app
	// notification.
	private Notification GetNotification(String text, TrackPlayer player, final boolean isPlaying)
	{
		NotificationCompat.Builder builder  = new NotificationCompat.Builder(this);
		
		List<RemoteViews> remoteViews = new ArrayList<>();
		
		boolean useDefaultNotification = true;
		boolean noLoop = false;
		if (player != null)
		{
			useDefaultNotification = false;

			// noLoop marks the paused state: the play button is shown instead of pause, and it can
			// lower the priority further down.
			noLoop = !isPlaying;

			PendingIntent resultPendingIntent = getNotificationPendingIntent(this, MyApp.ActivityFactory.getPlayerActivity());
			resultPendingIntent.cancel();
			resultPendingIntent = getNotificationPendingIntent(this, MyApp.ActivityFactory.getPlayerActivity());
			
			Track track = player.get_Item().Track;

			// Custom views need API 11 or later and the notification-controls preference;
			// otherwise standard title and content text are used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Preferences.Current().IsNotificationControlsEnabled())
			{
				byte[] bm = null;
				
				if(Preferences.Current().IsNotificationArtworkEnabled()){
					// The bytes returned by GetBitmap are used at once; the callback handles
					// artwork that arrives only later.
					final ArtworkRequest request = new ArtworkRequest("Notification", track, false);
					final TrackPlayer requestPlayer = player;
	
					bm = new ArtworkUtil().GetBitmap(this, true, request, new OnDrawableReceived()
					{
						public void Received(ArtworkRequest key, byte[] bm)
						{
							TrackPlayer last = _lastPlayerNotified;
							if (bm != null && request.toString().equals(key.toString()) && last != null && last == requestPlayer)
							{
								// Rebuilds the notification once artwork arrives, but only while
								// the last player shown is still this call's player, using the
								// last play state shown.
								showNotification(last.get_Item().Track.n, last, _lastIsPlayingNotified);
							}
						}
					});
				}
				
				// Blurred layouts are used only when both the blur and the artwork preferences are
				// on.
				boolean blurEnabled = Preferences.Current().IsNotificationArtworkBlurEnabled() && Preferences.Current().IsNotificationArtworkEnabled();
				
				int notificationCounts;
				
				// Two views, compact and big, are built on API 16 or later with the expanded
				// preference on. Example: on API 21 with it enabled, pass 0 becomes the content
				// view and pass 1 becomes bigContentView.
				if(Build.VERSION.SDK_INT >= 16 && Preferences.Current().IsExpandedNotificationEnabled()){
					notificationCounts = 2;
				}
				else
				{
					notificationCounts = 1;
				}
				
				for(int i = 0; i < notificationCounts; i++)
				{
					RemoteViews rv;
					
					if (i == 0)
					{
						rv = new RemoteViews(getPackageName(), blurEnabled ? R.layout.blurnotificationbar : R.layout.notificationbar);
					}
					else
					{
						rv = new RemoteViews(getPackageName(), blurEnabled ? R.layout.blurnotification_big : R.layout.notification_big);
					}

					// track.Duration() is in seconds, formatted by StringUtil for the time label.
					rv.setCharSequence(R.id.seconds, "setText", StringUtil.SecondsToShortString(track.Duration()));
					rv.setCharSequence(R.id.trackname, "setText", track.n);
					rv.setCharSequence(R.id.artistalbum, "setText", track.ArtistName());

					if (noLoop)
					{
						rv.setViewVisibility(R.id.pausebutton, View.GONE);
						rv.setViewVisibility(R.id.playbutton, View.VISIBLE);
					}
					else
					{
						rv.setViewVisibility(R.id.pausebutton, View.VISIBLE);
						rv.setViewVisibility(R.id.playbutton, View.GONE);
					}

					// Play and pause share one ACTION_WIDGET_PLAY broadcast, so whichever button
					// is visible sends the same action.
					Intent iPlay = new Intent();
					iPlay.setAction(WidgetBase.ACTION_WIDGET_PLAY);
					// All four broadcasts use request code 0 but carry different actions, so each
					// gets its own PendingIntent.
					PendingIntent pendingBroadcastIntentPlay = PendingIntent.getBroadcast(this, 0, iPlay, 0);
					rv.setOnClickPendingIntent(R.id.playbutton, pendingBroadcastIntentPlay);
					rv.setOnClickPendingIntent(R.id.pausebutton, pendingBroadcastIntentPlay);

					Intent iNext = new Intent();
					iNext.setAction(WidgetBase.ACTION_WIDGET_NEXT);
					PendingIntent pendingBroadcastIntentNext = PendingIntent.getBroadcast(this, 0, iNext, 0);
					rv.setOnClickPendingIntent(R.id.nextbutton, pendingBroadcastIntentNext);

					Intent iPrev = new Intent();
					iPrev.setAction(WidgetBase.ACTION_WIDGET_PREV);
					PendingIntent pendingBroadcastIntentPrev = PendingIntent.getBroadcast(this, 0, iPrev, 0);
					rv.setOnClickPendingIntent(R.id.prevbutton, pendingBroadcastIntentPrev);

					Intent iClose = new Intent();
					iClose.setAction(WidgetBase.ACTION_WIDGET_CLOSE);
					PendingIntent pendingBroadcastIntentClose = PendingIntent.getBroadcast(this, 0, iClose, 0);
					rv.setOnClickPendingIntent(R.id.closebutton, pendingBroadcastIntentClose);

					// With artwork, the icon shows the bitmap, a blur with radius 20 fills the
					// background, and the centre pixel colour from CenterPixelColor tints the area
					// behind the icon; any failure leaves the view partly set and is ignored.
					if (bm != null)
					{
						rv.setViewVisibility(R.id.icon, View.VISIBLE);
						try
						{
							Bitmap bitmap = null;
							
							bitmap = BitmapFactory.decodeByteArray(bm, 0, bm.length);
	
							rv.setBitmap(R.id.icon, "setImageBitmap", bitmap);
	
							CenterPixelColor centerColor = new CenterPixelColor();
							Bitmap blureBitmap = BlurImageView.blur(this,bitmap,20,true, centerColor);
							rv.setBitmap(R.id._back_image_blured, "setImageBitmap", blureBitmap);
							
							rv.setInt(R.id._icon_back, "setBackgroundColor", centerColor.Value);
						}
						catch (Throwable er)
						{
						}
					}
					else
					{
						// Without artwork, a no-art placeholder is shown when artwork is enabled,
						// and the app logo otherwise.
						if(Preferences.Current().IsNotificationArtworkEnabled())
						{
							rv.setImageViewResource(R.id.icon, R.drawable.song_noart_s);
						}
						else
						{
							rv.setImageViewResource(R.id.icon, R.drawable.logo64);	
						}

					}						
					
					if(i == 0){
						builder.setContent(rv);
					}				
					
					remoteViews.add(rv);

					// Below API 16 the loop stops after the first view; notificationCounts is
					// already 1 there.
					if(Build.VERSION.SDK_INT < 16){
						break;
					}
				}
			}
			else
			{
				builder.setContentTitle(track.n);
				builder.setContentText(track.ArtistName() + " - " + track.AlbumName());
				builder.setContentInfo(track.AlbumName());
			}

			builder.setSmallIcon(R.drawable.logo24);
			builder.setContentIntent(resultPendingIntent);
		}

		if (useDefaultNotification)
		{
			// The content intent is attached only when the artists activity class name does not
			// start with "Tv".
			boolean hasNown = !MyApp.ActivityFactory.getArtistsActivity().getSimpleName().startsWith("Tv");

			getNotificationPendingIntent(this, MyApp.ActivityFactory.getHomeActivity()).cancel();
			PendingIntent resultPendingIntent = getNotificationPendingIntent(this, MyApp.ActivityFactory.getHomeActivity());

			builder.setContentTitle(MyApp.Name + " Music Streamer");
			builder.setContentText(text);
			builder.setSmallIcon(R.drawable.logo24);
			if (hasNown)
			{
				builder.setContentIntent(resultPendingIntent);
			}
			builder.setTicker(text);
		}

		builder.setOngoing(true);
		builder.setWhen(0);
		
		// With HideNotificationOnPause set, a paused notification gets priority -2, the platform
		// minimum, while a playing one gets the maximum.
		if(Preferences.Current().HideNotificationOnPause()){
			builder.setPriority(noLoop ? - 2 : Notification.PRIORITY_MAX);
		}
		else{
			builder.setPriority(Notification.PRIORITY_MAX);
		}
		
		Notification notification = builder.build();
		
		// The big view is attached after build because only the first view went into the builder.
		if(remoteViews.size() > 1){
			notification.bigContentView = remoteViews.get(1);
		}
		
		return notification;
	}
	
	// The player and play flag are recorded before building, and even when notifications are
	// disabled, so artwork callbacks always compare against the latest request.
	private void showNotification(String text, TrackPlayer player, boolean isPlaying)
	{
		try
		{
			_lastPlayerNotified = player;
			_lastIsPlayingNotified = isPlaying;

			if (!MyApp.DisableNotifications)
			{
				Notification notification = GetNotification(text, player, isPlaying);
				_nm.notify(NOTIFICATION, notification);
			}		
		}
		catch (Exception er)
		{
			er.printStackTrace();
		}
	}

	// State 1 broadcasts metadata and play state as playing, reports now-playing through
	// WebApiLastFmService and sets the session to playing. States 2 and 3 broadcast a non-playing
	// state and set the session to paused. Any other state updates only the notification.
	void OnPlaybackStateChangedNotification(TrackPlayer player, int state)
	{
		switch (state)
		{
		case 1:
			notifyChange(META_CHANGED, player, true);
			notifyChange(PLAYSTATE_CHANGED, player, true);

			WebApiLastFmService.NowPlaying(player);
			
			updatePlaybackState(null, player != null ? player.get_Item().Track : null, -1, true);
			break;
		case 2:
		case 3:

			if (Logger.V.IsEnabled)
			{
				Logger.V.Write(this, "", "Sending PAUSE to remote...");
			}
			notifyChange(PLAYSTATE_CHANGED, player, false);
			updatePlaybackState(null, player != null ? player.get_Item().Track : null, -1, false);
			
			break;
		default:
			break;
		}

		// The notification shows the track name; if the player, item, track or name is null, it
		// shows "Playback Queue ended" with a null player, which yields the default notification.
		if (player != null && player.get_Item() != null && player.get_Item().Track != null && player.get_Item().Track.n != null)
		{
			showNotification(player.get_Item().Track.n, player, state == 1);
		}
		else
		{
			showNotification("Playback Queue ended", null, false);
		}
	}

	private void OnMetadataChanged(TrackPlayer player)
	{
		try
		{
			// Deduplicated by track id: a second change event for the same id sends nothing.
			// _lastTrack is updated only after the broadcast call.
			if (player != null && (_lastTrack == null || _lastTrack.id != player.get_Item().Track.id))
			{
				notifyChange(META_CHANGED, player, NowPlayingQueue.Current().IsPlaying());
				
				_lastTrack = player.get_Item().Track;
			}
		}
		catch (Throwable er)
		{
			Logger.Error.Write(er);
		}
	}

	private void notifyChange (String what, TrackPlayer player, boolean isPlaying)
	{
		try
		{
			if (Logger.I.IsEnabled)
			{
				Logger.I.Write(this, "", "----------------> Notify change..." + what);
			}

			// A null player or item throws here, and the error is only logged.
			Track track = player.get_Item().Track;

			// GetDuration is scaled by 1000 before broadcasting, so 215 becomes 215000; the
			// position is passed through as the player returns it.
			long duration = player.GetDuration() * 1000;
			long position = player.GetCurrentPosition(true);
		
			String albumName = track.AlbumName();

			String songTitle = track.n;

			broadcastChange(what, track, albumName, songTitle, duration, position, isPlaying);
			
			if (Logger.I.IsEnabled)
			{
				Logger.I.Write(this, "", "Change broadcasted");
			}
		}
		catch (Throwable er)
		{
			Logger.Error.Write(er);
		}
	}

	private void broadcastChange (String what, Track track, String albumName, String songTitle, long duration, long position, boolean isPlaying)
	{             
		try
		{
			// Nothing is broadcast when the user has disabled default broadcasts.
			if(!Preferences.Current().DisableDefaultBradcast()){
				Intent i = new Intent(what);
				long pos = 0;
				try{
					// The "id" extra is the queue position, not the track id; it stays 0 if the
					// queue cannot answer.
					pos = NowPlayingQueue.Current().pos();
				}catch (Throwable er){}
				
				i.putExtra("id", pos);
				i.putExtra("songid", track.id);
				i.putExtra("artist", track.ArtistName());
				i.putExtra("album", albumName);
				i.putExtra("albumid", (long)track.AlbumId());
				i.putExtra("track", songTitle);
				i.putExtra(BROADCAST_KEY_APP_NAME, MyApp.Name);
				i.putExtra(BROADCAST_KEY_APP_PACKAGE, getPackageName());
				i.putExtra("playing", isPlaying);
	
				i.putExtra("position", position);
				i.putExtra("duration", duration);
	
				try{
					// These capitalised keys are separate from BROADCAST_KEY_LISTSIZE; failures
					// here are printed and the broadcast still goes out without them.
					i.putExtra("ListSize", (long)NowPlayingQueue.Current().size());
					i.putExtra("ListPosition", (long)NowPlayingQueue.Current().getPlayingPosition());
				}
				catch (Throwable er)
				{
					er.printStackTrace();
				}
				
				if (Logger.I.IsEnabled)
				{
					Logger.I.Write(this, "", "Broadcast: " + i.getAction());
				}

				// Sticky, so a receiver registered later still gets the last track state.
				sendStickyBroadcast(i);
			}			
		}
		catch (Throwable er)
		{
		}
	}

	private void updateWidgetSlider(int totalDuration, int currentDuration)
	{
		// Progress is only pushed to the widgets while the screen is on.
		if (ScreenReceiver.IsScreenOn)
		{
			// Only the three larger widgets get progress updates; the 1x4 widget does not.
			mAppWidgetProvider2x4.updateProgress(this, totalDuration, currentDuration);
			mAppWidgetProvider2x4l.updateProgress(this, totalDuration, currentDuration);
			mAppWidgetProvider4x4.updateProgress(this, totalDuration, currentDuration);
		}
	}
	
	private void registerNetworkChangeReceiver ()
	{
		// Reacts only to connected networks; a disconnection event is ignored, so _isWiFiConnected
		// keeps its last value until another connected network is reported.
		_networkChangeReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive (Context context, android.content.Intent intent)
					{
						String action = intent.getAction();
						if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
						{
							Bundle b = intent.getExtras();
							if (b != null && b.containsKey(ConnectivityManager.EXTRA_NETWORK_INFO))
							{
								NetworkInfo ni = (NetworkInfo)b.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
								if (ni != null && ni.isConnected())
								{
									// Each Wi-Fi connect resumes a suspended cast session. Only a
									// change from non-Wi-Fi resets the service URL, notifies the
									// queue and, once initialisation is complete, starts the
									// Wi-Fi-only playlist sync and downloads.
									if (ni.getType() == ConnectivityManager.TYPE_WIFI)
									{
										if(!CastManager.Disabled)
										{
											if(CastManager.Current().isSuspended())
												CastManager.Current().resume();
											else
												Logger.Error.Write(this, "", "WiFi connected. No cast suspended cast connections found.");
										}

										if(!_isWiFiConnected)
										{
											com.calrazo.homedj.wcf.Service.ResetUrl();
											
											_isWiFiConnected = true;
											
											if (NowPlayingQueue.Current() != null)
											{
												NowPlayingQueue.Current().onNetworkChange(_isWiFiConnected);													
											}
											
											if(Initializer.IsComplete()){
												if (Preferences.Current().PlaylistSyncWiFiOnly())
												{
													PlaylistSyncService.start(true);
												}
												if (Preferences.Current().IsDownloadWiFiOnly())
												{
													DownloadRequest.startDownload();
												}
											}
										}
 									}
									else
									{	
										// A switch from Wi-Fi to another connected network resets
										// the URL and tells the queue; repeated non-Wi-Fi events
										// do nothing.
										if(_isWiFiConnected){
											_isWiFiConnected = false;

											com.calrazo.homedj.wcf.Service.ResetUrl();
											
											if (NowPlayingQueue.Current() != null)
											{
												NowPlayingQueue.Current().onNetworkChange(_isWiFiConnected);
											}
										}
									}
								}
							}
						}
					}
				};

		IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(_networkChangeReceiver, iFilter);
	}
	
	private void registerScreenReceiver ()
	{
		// Registered for screen on and off; updateWidgetSlider reads ScreenReceiver.IsScreenOn to
		// skip progress updates while the screen is off.
		_screenReceiver = new ScreenReceiver();
		IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter1.addAction(Intent.ACTION_SCREEN_ON);

		registerReceiver(_screenReceiver, intentFilter1);
	}

	// Each receiver is unregistered only if it was registered, so calling this after a failed
	// setup does not throw for those that were never created.
	private void unregister ()
	{
		if (mA2dpReceiver != null)
		{
			unregisterReceiver(mA2dpReceiver);
			mA2dpReceiver = null;
		}

		if (_screenReceiver != null)
		{
			unregisterReceiver(_screenReceiver);
			_screenReceiver = null;
		}
		
		if (_networkChangeReceiver != null)
		{
			unregisterReceiver(_networkChangeReceiver);
			_networkChangeReceiver = null;
		}

		if (_headsetReceiver != null)
		{
			unregisterReceiver(_headsetReceiver);
		}
		if (mMediaButtonReceiverComponent != null)
		{
			MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
		}

		// Audio focus is released as part of teardown.
		AudioFocus.Current().release();
	}

	// The audio manager and component are created once and reused; registering again on each call
	// lets OnCaptureMediaKeys reclaim the buttons.
	private void RegisterMediaButtonReceiver()
	{
		if(mAudioManager == null){
			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		}
		if(mMediaButtonReceiverComponent == null){
			mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MusicIntentReceiver2.class.getName()); 
		}
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
	}
	
	private void registerAutoConnectionReceiver()
	{
		// Listens for car media-connection status broadcasts.
		IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");

		if (_autoReceiver == null)
		{
			_autoReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					try
					{
						String status = intent.getStringExtra("media_connection_status");
						Log.e("Player Service", "===========================> Connected to a car? " + status);
						
						// Only the value "media_connected" counts as connected; any other value,
						// including null, marks the car as disconnected.
						if ("media_connected".equals(status))
						{
							ApplicationBase.carConnected(status);
						}
						else
						{
							ApplicationBase.carDisconnected(status);
						}
						
						// When connected to a car with the app running and the queue idle,
						// playback plays or pauses according to the auto-play preference. Without
						// a running app or queue, the main activity is opened with the same auto
						// start-reason marker that OnPlayFromSearch checks for.
						if (ApplicationBase.isConnectedToCar())
						{
							if (MyApp.IsStarted() && NowPlayingQueue.Current() != null)
							{
								if (EventBus.MediaButtonEvents() != null && NowPlayingQueue.Current().IsPlaying() == false)
								{
									if (Preferences.Current().AutoPlayAndroidAuto())
									{
										EventBus.MediaButtonEvents().play();
									}
									else
									{
										EventBus.MediaButtonEvents().pause("AutoConnected", true);
									}
								}
							}
							else
							{
								MyApp.OpenMainActivity("Auto Connected", PlayerService.this, true, "com.calrazo.muzecast.start_reason.auto");
							}
						}
					}
					catch(Throwable er)
					{
						er.printStackTrace();
					}
				}
			};
		}

		registerReceiver(_autoReceiver, filter);
	}
	
	// Registered at most once; later calls are no-ops while the receiver exists.
	private void RegisterHeadsetReceiver()
	{
		if (_headsetReceiver == null)
		{
			_headsetReceiver = new WiredHeadsetBroadcastReceiver();
			registerReceiver(_headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
	}

	private class WiredHeadsetBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				NowPlayingQueue q = NowPlayingQueue.Current();
				if (q != null)
				{
					// The platform's "state" extra is 1 when a headset is plugged in; a missing
					// extra defaults to 0 and is reported as disconnected.
					q.onHeadsetConnected(intent.getIntExtra("state", 0) == 1);
				}
			}
		}
	};

	public void notifyPreview(String what, Track track)
	{    
		if (Logger.I.IsEnabled)
		{
			Logger.I.Write(this, "", "Notifying preview...");
		}

		// A null track reuses the last previewed one, so a play-state broadcast can follow without
		// the track being passed again.
		if (track != null)
		{
			_lastPreviewedTrack = track;
		}

		try
		{
			if (_lastPreviewedTrack != null)
			{
				// The check compares references, so only the META_CHANGED constant itself, as
				// passed by OnPreview, updates the session. A null track here makes
				// updatePlaybackState fall back to the queue's current track.
				if (what == META_CHANGED)
				{
					updatePlaybackState(null, track, 30000, true);
				}
				
				// Previews are announced as playing from position 0 with a fixed 30000 duration.
				broadcastChange(what, _lastPreviewedTrack, _lastPreviewedTrack.AlbumName(), _lastPreviewedTrack.n, 30000, 0, true);
			}		
		}
		catch (Throwable er)
		{
		}
	}

	private void updatePlaybackState(String error, Track track, int duration, boolean isPlaying)
	{
		// Nothing is published without a queue, and nothing at all, not even play state, when no
		// track can be found.
		if (NowPlayingQueue.Current() != null)
		{
			try
			{
				if (track == null)
				{
					TrackPlayer player = NowPlayingQueue.Current().get_CurrentTrack();			
					if(player != null)
					{
						track = player.get_Item().Track;
					}
				}
	
				if (track != null)
				{
					// Builder and request are replaced on every call, so a callback for an older
					// request fails the key comparison and is dropped.
					_metadataBuilder = new MediaMetadataCompat.Builder();
	
					_request = new ArtworkRequest("Metadata", track, false);
	
					_metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, track.n);
					_metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.id + "");
					_metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, track.ArtistName());
					_metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, track.ArtistName());
					_metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_GENRE, track.Genre());
					_metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, track.AlbumName());
					// A positive duration argument wins, as with the 30000 preview; otherwise the
					// track's seconds are scaled, e.g. 215 becomes 215000.
					_metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration > 0 ? duration : (long)(track.Duration() * 1000));
	
					// Artwork is loaded at quality 100 only when lock-screen artwork is enabled or
					// a car is connected.
					if(Preferences.Current().IsLockScreenArtworkEnabled() || ApplicationBase.isConnectedToCar()){
						_request.Quality = 100;
						
						if (_mediaSession != null)
						{
							byte[] bm = new ArtworkUtil().GetBitmap(this, true, _request, new OnDrawableReceived()
							{				
								public void Received(ArtworkRequest key, byte[] bm)
								{								
									// Late artwork is added to the current builder and the
									// metadata is republished.
									if (bm != null && _request != null && _request.toString().equals(key.toString()) && _metadataBuilder != null)
									{
										try{
											_metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeByteArray(bm, 0, bm.length));
											_mediaSession.setMetadata(_metadataBuilder.build());
										}catch (Throwable er){}
									}
									
								}
							});
							
							if(bm != null)
							{
								try
								{
									_metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeByteArray(bm, 0, bm.length));
								}
								catch (Throwable er){}
							}						
						}
					}
					
					// Metadata is published before the playback state.
					if (_mediaSession != null)
					{
						_mediaSession.setMetadata(_metadataBuilder.build());
					}
	
					toggleMediaPlaybackState(isPlaying);
				}
			}
			catch (Throwable er)
			{
				Logger.Error.Write(er);
			}
		}
	}

	// Publishes a STATE_NONE state with stop and skip actions first, then the real state, so
	// session observers see two changes on each call.
	private void toggleMediaPlaybackState (boolean isPlaying)
	{
		if (_mediaSession != null)
		{
			long pos = 0;
			TrackPlayer player = NowPlayingQueue.Current().get_CurrentTrack();
			if(player != null){
				pos = player.GetCurrentPosition(true);
			}
			//dump state
			{
				
				android.support.v4.media.session.PlaybackStateCompat.Builder b = new PlaybackStateCompat.Builder();
				b.setActions(
						PlaybackStateCompat.ACTION_STOP |
						PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
						PlaybackStateCompat.ACTION_SKIP_TO_NEXT
				);
				b.setState(PlaybackStateCompat.STATE_NONE, pos, 1);	
								
				_mediaSession.setPlaybackState(b.build());				
			}

			android.support.v4.media.session.PlaybackStateCompat.Builder psBuilder = new PlaybackStateCompat.Builder();

			// Playing offers pause and paused offers play; search, media-id playback and skipping
			// are offered in both.
			if (isPlaying)
			{
				psBuilder.setActions(
						PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
						PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
						PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
						PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
						PlaybackStateCompat.ACTION_PAUSE
				);
			}
			else
			{
				psBuilder.setActions(
						PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
						PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
						PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
						PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
						PlaybackStateCompat.ACTION_PLAY
				);
			}

			// The shuffle custom action appears only when the queue can shuffle, and its icon
			// reflects whether the queue is shuffled.
			if(NowPlayingQueue.Current().CanShuffle()){
				psBuilder.addCustomAction("com.calrazo.muzecast.actions.shuffle", getResources().getString(R.string.str_shuffle), NowPlayingQueue.Current().is_shuffled() ? R.drawable.menu_shuffle_on_white_36dp : R.drawable.menu_shuffle_white_36dp);
			}
			
			if(isPlaying){
				psBuilder.setState(PlaybackStateCompat.STATE_PLAYING, pos, 1);
			}else{
				psBuilder.setState(PlaybackStateCompat.STATE_PAUSED, pos, 1);
			}

			if(player != null && player.get_Item() != null && player.get_Item().Track != null){
	
				// The active item id is the track id, matching the ids refreshSessionQueue gives
				// its queue items.
				if(_mediaSession.getController() != null && _mediaSession.getController().getQueue() != null && _mediaSession.getController().getQueue().size() > 0)
				{
					psBuilder.setActiveQueueItemId(player.get_Item().Track.id );
				}
				else
				{
					// With no session queue published, a queue-changed event is raised;
					// OnQueueChanged above answers it by rebuilding the session queue when a car
					// is connected.
					EventBus.QueueEvents().queueChanged();
					psBuilder.setActiveQueueItemId(player.get_Item().Track.id );
				}	
			}
	
			_mediaSession.setPlaybackState(psBuilder.build());
		}
	}

	// Start index of the last published session-queue window; -1 forces the next refresh to
	// rebuild.
	private int _lastFrom = -1;
	private String _lastSearchQuery;
	
	// Publishes a window of the queue to the media session, but only while a car is connected.
	private void refreshSessionQueue(String who)
	{
		try
		{
			if(ApplicationBase.isConnectedToCar()){

				if(NowPlayingQueue.Current() == null)
				{
					Logger.Error.Write(PlayerService.this, "", who + " - NO QUEUE REFRESH. THERE IS NO QUEUE");
					
					return;
				}
				
				// The window starts ten items before the current position and is clamped at 0:
				// position 35 gives 25, position 4 gives 0.
				int from = (NowPlayingQueue.Current().pos() - 10);
				if(from < 0){
					from = 0;
				}
				
				// Rebuilds only on the first run or when the start has moved by ten or more.
				// Example: _lastFrom 25 and position 42 give 32, a gap of 7, so it is skipped;
				// position 45 gives 35, a gap of 10, so it is rebuilt.
				if(_lastFrom < 0 || Math.abs(_lastFrom - from) >= 10)
				{
					_lastFrom = from;
				}
				else
				{
					Logger.Error.Write(PlayerService.this, "", String.format(who + " - NO QUEUE REFRESH. _lastFrom=%d, from=%d, size=%d", _lastFrom, from, NowPlayingQueue.Current().size()));
					return;
				}						
				
				List<QueueItem> queue = new ArrayList<MediaSessionCompat.QueueItem>();
				
				for (int j = from; j < NowPlayingQueue.Current().size(); j++)
				{
					try
					{
						// A track that fails to load is printed and skipped, so the list can have
						// gaps.
						Track track = NowPlayingQueue.Current().Get(j).get_Item().Track;
						
						ArtworkRequest request = new ArtworkRequest("MediaSession", track, true);
						
						MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder()
						.setTitle(track.n)
						.setSubtitle(track.ArtistName())
						.setMediaId(track.id + "");
						
						String url = request.getUrl();
						if(!TextUtils.isEmpty(url))
						{
							// The artwork URL becomes the item icon only when it is non-empty.
							b.setIconUri(Uri.parse(url));	
						}
						
						// The queue-item id is the track id, which toggleMediaPlaybackState uses
						// as the active item.
						QueueItem item = new MediaSessionCompat.QueueItem(b.build(), track.id);
						
						queue.add(item);
					}
					catch(Throwable er)
					{
						er.printStackTrace();
					}		
					
					// The size is checked after adding, so at most 21 items are published; from 0
					// in a 100-track queue this gives indices 0 to 20.
					if(queue.size() > 20) {
						break;
					}
				}
				
				// If there is no media session, the call throws and the outer catch only prints
				// it.
				_mediaSession.setQueue(queue);
			}
		}
		catch(Throwable er)
		{
			er.printStackTrace();
		}
	}
}
