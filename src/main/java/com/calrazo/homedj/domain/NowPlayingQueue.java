package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.widget.CheckBox;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.eventbus.ErrorEventBus;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiUtility;
import com.calrazo.homedj.eq.EqConfig;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.MediaButtonEventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedjlib.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable
 {
	public static Object _lock = new Object();
	private static Initializer _initController;
	private int _playingPosition;
	private int _shuffledPosition = 0;
	

	public int getPlayingPosition() {
		return _playingPosition;
	}

	public int pos()
	{
	
		// _shuffledPosition is stored one-based so that 0 can mean "not shuffled"; a stored 3
		// yields index 2, and 0 falls back to the playing position.
		return  (_shuffledPosition > 0) ?  _shuffledPosition - 1 : getPlayingPosition();
	}
	
	/**
	 * Returns the index of the first queued player whose track id equals the given player's, or -1
	 * when the player is null or no entry matches.
	 */
	public int getPlayerPosition(TrackPlayer p)
    {
        if (p != null)
        {
            for (int i = 0; i < Queue().size(); i++)
            {
                TrackPlayer item = Queue().get(i);

                // Players are matched by track id, not by reference, so a different player for the
                // same track still yields its index; the first match wins when a track appears
                // twice.
                if (item != null && item.get_Item().Track.id == p.get_Item().Track.id)
                {
                    return i;
                }
            }

            return -1;
        }

        return -1;
    }
	
	  /**
	   * Same lookup as above but by raw track id; -1 when the queue is empty or the id is absent.
	   */
	  public int getPlayerPosition(long trackId)
      {
          for (int i = 0; i < Queue().size(); i++)
          {
              TrackPlayer item = Queue().get(i);

              if (item != null && item.get_Item().Track.id == trackId)
              {
                  return i;
              }
          }

          return -1;
      }

	LongTask<Integer, String, Integer> _repeatTask;

	private MyHandler _handler = null;

	// reloads the queue when the sync of the current playlist ends while nothing is playing
	private BroadcastReceiver _syncBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action != null)
			{
				try
				{
					if (action.equals("com.calrazo.homedj.PLAYLIST_SYNC_ENDED")
							&& Playlist() != null
							&& Playlist().Id() == PlaylistSyncService.SyncPlaylistId
							&& !IsPlaying())
					{
						AllocateQueue(Playlist());
					}
				}
				catch (Throwable tr)
				{
					Logger.Error.Write(tr);
				}
			}
		}
	};
	
	
	
	private static final int MIX_MORE_SIZE = 2;
	/**
	 * The position given to a track appended at the end of a mix.
	 */
	private static final int MIX_LAST_TRACK_POS = 1000000;
	private static final int REPORT_PLAYING_INTERVAL = 45;

	
	
    private int MIX_DEFAULT_SIZE()
    {
    	return 75;
    }
    
  
    private int MIX_MAX_SIZE()
    {
		return Preferences.Current().MixSize();
    }
	
	
    private int MIX_LIKES_SIZE()
    {
    	return Preferences.Current().MixSize();
    }
	
	private static final int MSG_FAILED = 2;
	private static final int MSG_PLAYLIST_SIZE_CHANGED = 21;
	private static final int MSG_WARNING = 20;
	private static final int MSG_QUEUE_IS_FULL = -1000;
	private static final int MSG_ADD_TO_QUEUE = 10000;
	private static final int MSG_END_MONITOR = 10;
	private static final int MSG_QUEUE_BUSY = -999;
	private static final int MSG_FLIP_TO_MP3 = 90;
	private static final int MSG_ADDED_MIXED_SONGS = 6;
	private static final int MSG_REMOVED_MIXED_SONGS = 12;
	private NowPlayingQueueEventBus _queueEventHandler;
	private MediaButtonEventBus _mbEventHandler;
	private static final int MSG_QUEUE_COMPLETE = 4;
	private static final int MSG_DOWNLOAD_PROGRESS = 8;
	private static final int MSG_DOWNLOAD_COMPLETE = 9;
	public int SleepInterval = -1;
	public static boolean IsConnectionErrorShowing = false;

	private static final int BACKGROUND_LOAD_PAGE_SIZE = 50;

	private Timer _updatePlaulistFromQueueTimer = null;



	private int _nextPosition;
	private List<TrackPlayer> _currentQueue;

	

	

	

	private int _albumPlayStartPos = 0;

	private Thread _backgroundPlaylistLoaderThread;
	private boolean _isSuspended;
	private CheckConnectionThread _checkConnectionOnError;
	private NotificationManager _nm;
	public  int LeftToPlay;
	private boolean _buttonsBlocked;
	private boolean _wasPaused;
	
	public static final int CROSSFADE_AUTO = 0;
	public static final int CROSSFADE_FORCE = 1;
	public static final int CROSSFADE_DISABLE = 2;

	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_LIST = 1;
	public static final int REPEAT_TRACK = 2;

	

	private CheckBox _dislikeArtistCheck = null;
	private CheckBox _dislikeGenreCheck = null;
	private boolean _disposing = false;
	private Playlist _playList;
	private TrackPlayer _currentTrack;

	public int GetAudioSessionId()
	{
		TrackPlayer t = get_CurrentTrack();
		return (t != null) ? t.GetAudioSessionID() : -1;
	}

	public static NowPlayingQueue Current()
	{
		return _self;
	}

	    private long expand(int spaces)
	    {
	        return expand(0L, spaces);
	    }

	    /**
	     * With spaces == 0, returns the highest PlaylistItemId in the queue plus one, starting
	     * from currentItemid, so ids 4, 9, 7 give 10. With spaces > 0, every id above the anchor
	     * is shifted up by spaces to open a gap, and anchor + 1 is returned as the first free id;
	     * with anchor 5 and spaces 2, ids 6 and 7 become 8 and 9 and 6 is returned.
	     */
	    private long expand(long currentItemid, int spaces)
	    {
	        long id = currentItemid;	
	        boolean expand = spaces != 0;
	        
	        if (!expand)
	        {
	        	// we just return highest id + 1
	        	//
	        	for (TrackPlayer t : Queue())
		        {
		            if (t.get_Item().PlaylistItemId > id) {
		                id = t.get_Item().PlaylistItemId;
		            }
		        }
	        	
	        }
	        else
	        {
	        	// An anchor of 0 means "insert after the current track"; this requires a current
	        	// track to exist.
	        	if (id == 0) {
	                id = get_CurrentTrack().get_Item().PlaylistItemId;
	            }	        	
	        	
		        // shift the ids of all items after id by the given number of spaces
		    	 for (TrackPlayer t : Queue())
		         {
		             if (t.get_Item().PlaylistItemId > id)
		             {
		            	 t.get_Item().PlaylistItemId += spaces;                 
		             }
		         }
	        }
	
	        return id + 1;        
	    }

	private void setupMediaButtonEventHandler(Context context)
	{
		_mbEventHandler = new MediaButtonEventBus(context, false, MediaButtonEventBus.BUTTON_ALL)
		{

			@Override
			protected void OnSeek(int pos)
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnSeek", pos);

				Seek(pos);

			}

			@Override
			protected void OnPlay()
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnPlay");

				Play();
			}

			@Override
			protected void OnPlayFromPos(int pos)
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnPlayFromPos", pos);

				PlayFromPosition(pos);
			}

			@Override
			protected void OnPause(boolean updateState)
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnPause", updateState);

				Pause(updateState);
			}

			@Override
			protected void OnStop()
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnStop");

				Stop("OnStop");
			}

			@Override
			protected void OnNext()
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnNext");

				NextTrack();
			}

			@Override
			protected void OnPrev()
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnPrev");
				Prev();
			}

			@Override
			protected void OnFastForward()
			{
				TrackPlayer track = get_CurrentTrack();
				if (track != null && track.isSeekable())
				{
					// Positions here move in steps of 5 units of the player's position. The volume
					// is lowered during the seek and faded back in when OnSeekComplete fires.
					int pos = track.GetCurrentPosition() + 5;
					if (pos < track.GetDuration())
					{
						track.SetVolume(0.1f);
						Seek(pos);
					}
				}
			}

			@Override
			protected void OnRewind()
			{
				TrackPlayer track = get_CurrentTrack();
				if (track != null && track.isSeekable())
				{
					int pos = track.GetCurrentPosition() - 5;
					// Rewinding is skipped when it would go below the start of the track.
					if (pos >= 0)
					{
						NowPlayingQueue.this.Pause(false);
						track.SetVolume(0.2f);
						Seek(pos);
					}
				}
			}

			@Override
			protected void OnSeekComplete()
			{
				TrackPlayer track = get_CurrentTrack();
				if (track != null)
				{
					track.Fadein(0.2f);
				}
			}

			@Override
			protected void OnToggleShuffle()
			{
				InteractionLogging.Action(NowPlayingQueue.class,
						"MediaButtonEventBus", "OnToggleShuffle");

				ToggleShuffle();
			}
		};
	}

	private LocalBroadcastManager _localBroadcastManager;
	private TrackPlayer _nextTrackPrepare;
	private Context _context;
	private ErrorEventBus _errorEventHandler;
	private int _errorCount;
	

	private NowPlayingQueue()
	{
	}

	private void setupEvents(final Context context)
	{
		_queueEventHandler = new NowPlayingQueueEventBus(context, false, NowPlayingQueueEventBus.ACTION_ALL)
		{

			@Override
			protected void OnSetSleepInterval(int minutes)
			{
				// Negative values and MSG_QUEUE_BUSY are kept as they are; other values arrive in
				// minutes and are stored in seconds, so 15 becomes 900.
				if (minutes == MSG_QUEUE_BUSY || minutes < 0)
				{
					SleepInterval = minutes;
				}
				else
				{
					SleepInterval = minutes * 60;
				}
			}

			@Override
			protected void OnPlaylistChanged(long playListId)
			{
				// Only a change to the playlist being played reloads the queue; playback is paused
				// first and resumed only if it was playing before.
				if (Playlist() != null && playListId == Playlist().Id())
				{
					boolean wasPlaying = IsPlaying();
					if (wasPlaying)
					{
						Pause(true);
					}
					ResumePlaylist(context, Playlist(), false, wasPlaying);
				}
			}


			@Override
			protected void OnPauseButtonEvents()
			{

				if (IsPlaying())
				{
					// _wasPaused records that playback must resume once button events are
					// unblocked.
					_wasPaused = true;
					Pause(true);
				}
				else
				{
					// already paused: still mark it so playback resumes on OnResumeButtonEvents
					_wasPaused = true;
				}
				_buttonsBlocked = true;
			}

			@Override
			protected void OnResumeButtonEvents(boolean forceResume)
			{
				_buttonsBlocked = false;
				// Playback restarts only when the caller forces it; _wasPaused is cleared either
				// way so a later resume does not replay a stale request.
				if (_wasPaused && forceResume)
				{
					Play();
				}
				_wasPaused = false;
			}

			@Override
			protected void OnBusy(TrackPlayer source, boolean start)
			{
				// The end of a busy period resets the error count, so failures are counted per
				// busy period.
				if (!start) {
					_errorCount = 0;			
				}
								
				NowPlayingQueue.this.OnTrackBusy(source, start);
				
			}

			@Override
			protected void OnFailed(TrackPlayer source, String error, boolean playNext)
			{
				try
				{
					InteractionLogging.Action(NowPlayingQueue.class,
							"NowPlayingQueueEventBus", "OnFailed", "playNext: " + playNext, error, source.get_Item().Track);
				}
				catch (Throwable e)
				{
					// Errors in logging shouldn't impact processing
				}

				try
				{
					boolean isDiscarding = NowPlayingQueue.this.OnError(source.get_Item().Track, error);
					if (isDiscarding && playNext)
					{
						// Online mode without internet: the next cached track after the current
						// position is played instead; if none exists, playback pauses and a
						// connection check thread is started.
						if (!WCFClient.IsOffline() && !WCFClient.isInternetAvailable())
						{
							try
							{
								boolean success = false;
								// The scan starts after the playing position, so earlier tracks
								// are never chosen.
								for (int i = getPlayingPosition() + 1; i < Queue().size(); i++)
								{
									Track t = Queue().get(i).get_Item().Track;
									if (t.get_IsDownloaded() && t.get_LocalPath() != null)
									{
										Logger.Error.Write(this, "",
												"Due to Internet connection issue, found " + i + " cached song to play instead.");
										PlayFromPosition(i);
										success = true;
										break;
									}
								}
								
								if (!success) {
								
									Pause(false);
	
									_checkConnectionOnError = new CheckConnectionThread();
									_checkConnectionOnError.start();
								}

							}
							catch (Throwable e)
							{
								Logger.Error.Write(e);
								PlayNextTrackImpl();
							}
						}
						else
						{
							PlayNextTrackImpl();
						}
					}
				}
				catch (Throwable e)
				{

				}
			}

			@Override
			protected void OnReplayGainChanged(boolean enabled)
			{

			}

			@Override
			protected void OnStateChanged(TrackPlayer player, int state)
			{

				try
				{
					if (player == null)
					{
						Logger.Warn.Write(this, "", "PLAYER IS UNKNOWN");
					}
					else
					{						
						// _state follows every reported state, including ones outside the switch,
						// such as ducked.
						_state = state;
						switch (state)
						{
						case NowPlayingQueue.STATUS_PAUSED:
							StopTimer("OnStateChanged");						
							_state = NowPlayingQueue.STATUS_PAUSED;
							break;
						case NowPlayingQueue.STATUS_PLAYING:
							_state = NowPlayingQueue.STATUS_PLAYING;	
							StartTimer();
							break;
						}
						
						// The last played track id is saved only while a playlist is loaded.
						if (state == NowPlayingQueue.STATUS_PLAYING && player != null && _playList != null) {
							Settings.Current().SetLastPlayedTrackId(player.get_Item().Track.id);
						}
					}
				}
				catch (Exception e)
				{
					Logger.Error.Write(e);
				}

			}
		};
	}
	
	

	/**
	 * Creates the single instance on the first call and returns false; every later call returns
	 * true and leaves the existing instance unchanged.
	 */
	public static boolean Initialize(Context context)
	{

		Logger.Error.Write("NowPlayingQueue::Load", "<<<<<<<<<< Started >>>>>>>>>>");

		if (_self == null) {
			NowPlayingQueue N = new NowPlayingQueue();
			
			EventBus.initialize(context);

			N._errorEventHandler = new ErrorEventBus(context,
					ErrorEventBus.BUTTON_ALL)
			{

				@Override
				protected void OnError(Throwable exception, String message)
				{
					Logger.Error.Write(this, "", "Logging Error "
							+ exception.getClass().getName() + " message: "
							+ message);
					WebApiUtility.SendErrorInfo(exception, message);
				}
			};

			// _self is assigned before startup and event setup because those steps reach the
			// instance through Current() and InitController().
			_self = N;
			NowPlayingQueue.InitController();
			_self._context = context;

			_self.startup(context);

			_self.Dispatch();
			_self.setupEvents(context);
			_self.setupMediaButtonEventHandler(context);

			return false;
		}
		else {
		
			return true;
		}
	}

	private void startup(Context context)
	{
		showConnectionNotification("", false);

		if (Logger.D.IsEnabled)
		{
			Logger.D.Write(context, "onServiceConnected", "Service bound");			
		}				
		
		try
		{					
			// The second IsStarted check sets device info only when Start(0) did not report the
			// initializer as started.
			if (!Initializer.IsStarted()) {
				InitController().Start(0);
			}
			
			if (!Initializer.IsStarted())
			{
				SecurityToken.SetDeviceInfo(context, new DisplayMetrics());															
			}									
			
			Preferences.Current().SaveToServer();
		}
		catch (Throwable e)
		{
			Logger.Error.Write(e);
		}		
	}

	public void Load() throws ServerDataRequestException, Exception
	{
		Playlist playList = null;

		try
		{
			// A server failure while loading the last played playlist is only printed; the queue
			// then stays unallocated.
			playList = Playlist.LoadLastPlayed();
		}
		catch (ServerDataRequestException e)
		{
			e.printStackTrace();
		}

		if (playList != null)
		{
			AllocateQueue(playList);
		}
	}
	
	  /**
	   * Lazily creates the queue, so this never returns null; it returns the same list object
	   * until it is replaced.
	   */
	  public List<TrackPlayer> Queue()
      {
          if (_currentQueue == null)
          {
              _currentQueue = new ArrayList<TrackPlayer>();
          }

          return _currentQueue;
      }
	
    /**
     * A negative position appends to the end. The return value is true while the queue holds fewer
     * than MAX_LOAD_ALL_COUNT entries, signalling that more can be added.
     */
    public boolean AddToQueue(int position, TrackPlayer player) {				
		
		if (position < 0) 
		{
			_currentQueue.add(player);							
		}
		else 
		{
			_currentQueue.add(position, player);										
		}					
		
		return _currentQueue.size() < MyApp.MAX_LOAD_ALL_COUNT();	
	}
    
    public void onNetworkChange(boolean wifiConnected)
	{  	   	
    	
    	// Only a loss of wifi is handled; downloads started at a quality above what the new
    	// network allows are dropped.
    	if (!wifiConnected)
    	{
    		try {
				synchronized (_downloadStatusLock)
				{
					TrackPlayer current;
					QualityEnum cq;
									
					QualityEnum newQuality =
						Preferences.Current().GetQuality(wifiConnected, false);
					
					// An upcoming track is cleared when it is downloading at original quality and
					// the new quality is not original, or when its quality value is higher than
					// the new one.
					if (_nextTrackPrepare != null && _nextTrackPrepare.get_isDownloading())
					{								
						cq = _nextTrackPrepare.Quality;
						
						if (cq != null && cq != newQuality)
						{
							if (cq.isOriginal() && !newQuality.isOriginal())
							{							
								ClearNextTrack();
							}
							else
							{
								if (cq.getValue() > newQuality.getValue())
								{
									ClearNextTrack();						
								}					
							}
						}
					
					}
					
					current = get_CurrentTrack();
					
					// Same rule for the current track, but it is skipped in favour of the next one
					// rather than cleared.
					if (current.get_isDownloading())
					{												
						cq = current.Quality;
						
						if (cq != null && cq != newQuality)
						{
							if (cq.isOriginal() && !newQuality.isOriginal())
							{		
								InteractionLogging.Action(NowPlayingQueue.class, "onNetworkChange",
										"PlayNext: " + current.get_Item().Track.id, "Not Original");
								PlayNextTrackImpl();
							}
							else
							{
								if (cq.getValue() > newQuality.getValue())
								{
									InteractionLogging.Action(NowPlayingQueue.class, "onNetworkChange",
											"PlayNext: " + current.get_Item().Track.id,  "Quality mismatch");
									PlayNextTrackImpl();			
								}					
							}
						}
					}
					
					// Same rule for the background download, which is aborted.
					if (CurrentlyDownloadedTrack != null && CurrentlyDownloadedTrack.get_isDownloading())
					{
						cq = CurrentlyDownloadedTrack.Quality;				
						
						if (cq != null && cq != newQuality)
						{
							if (cq.isOriginal() && !newQuality.isOriginal())
							{							
								CurrentlyDownloadedTrack.abort("NetworkChange");		
							}
							else
							{
								if (cq.getValue() > newQuality.getValue())
								{
									CurrentlyDownloadedTrack.abort("NetworkChange");						
								}					
							}
						}
					}																			  	
		    	}
			} catch (Throwable e) {				
				e.printStackTrace();
			}
    	}
    
	}     
    
    public static Initializer InitController()
    {
        // The lock makes creation happen once even when called from several threads.
        synchronized (_lock)
        {
        
            if (_initController == null)
            {
                _initController = new Initializer();
            }
        }

        return _initController;
    }
    
    private Notification GetConnectionNotification(String text)
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyApp.GetApplicationContext())
                .setSmallIcon(R.drawable.indicator_input_error).setContentText(text)
                .setContentTitle(MyApp.Name).setTicker(text).setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        Intent notificationIntent = new Intent(GetContext(), MyApp.ActivityFactory.getHomeActivity());
        notificationIntent.putExtra("FromConnectionErrorNotification", true);
        // FLAG_ONE_SHOT lets the pending intent be sent only once; the extra lets the home
        // activity know it was opened from the connection error notification.
        PendingIntent contentIntent = PendingIntent.getActivity(GetContext(), 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(contentIntent);

        Notification n = notificationBuilder.build();

        return n;
    }
    
    public void CancelNotification()
    {
        Logger.Warn.Write(this, "", "Cancel all notifications in CancelNotification");
        _nm.cancelAll();
    }
    
    public void showConnectionNotification(String text, boolean show)
    {

        try {

            // Before a notification manager is set, show and hide requests are ignored, so the
            // flag does not change.
            if (_nm == null) {
                return;
            }

            // IsConnectionErrorShowing is static and makes repeated show or hide requests do
            // nothing, so notification 2000 is posted or cancelled only once per change.
            if (show && !IsConnectionErrorShowing) {
                Notification n = GetConnectionNotification(text);
                _nm.notify(2000, n);
                IsConnectionErrorShowing = true;
            }
            else if (!show && IsConnectionErrorShowing) {
                _nm.cancel(2000);
                IsConnectionErrorShowing = false;
            }
        }
        catch(Throwable e)
        {

        }
    }
    
    private static int _state = NowPlayingQueue.STATUS_PAUSED;
	public static final int STATUS_DUCKED = 3;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_PLAYING = 1;
	private static Object _downloadStatusLock = new Object();
	private static Object _updateLock = new Object();
	public boolean Crossfading;
	public boolean IsBusy;
	public boolean IsDucked;
	public TrackPlayer CurrentlyDownloadedTrack;

	private static class MyHandler extends Handler
	{

	}

	private Track _addedFileTrack;

	private OnMixCreatedListener _addMoreToMixListener;

	private EqConfig _eqConfig;

	private Timer _positionCheckTimer;

	private static NowPlayingQueue _self;

	private boolean _playingPositionChangedRev = true;

	private void setPlayingPosition(int position)
	{
		// Records whether the last position change moved backwards before the new value overwrites
		// the old one.
		_playingPositionChangedRev = position < _playingPosition;
		_playingPosition = position;

		// Every position change is broadcast together with the queue size.
		EventBus.QueueEvents().queuePositionChanged(_playingPosition,Queue().size());
	}
	
	private void resetPlayingPosition()
	{
		// Unlike setPlayingPosition, this neither broadcasts an event nor updates the direction
		// flag.
		_playingPosition = 0;
	}

}
