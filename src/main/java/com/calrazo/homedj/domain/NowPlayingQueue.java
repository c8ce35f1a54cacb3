package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;
import com.calrazo.BackgroundThread;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.StringUtil;
import com.calrazo.ThreadWith2Parameters;
import com.calrazo.ThreadWithParameter;
import com.calrazo.eventbus.ErrorEventBus;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.TrackNotFoundException;
import com.calrazo.homedj.Exceptions.TrackNotMixableException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.Model.SearchCountsItem;
import com.calrazo.homedj.Model.ShuffleResponse;
import com.calrazo.homedj.Model.ShuffledTrack;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiPlaylist;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.api.WebApiUtility;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.eq.EqConfig;
import com.calrazo.homedj.eq.IEqualizer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.MediaButtonEventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.lastfm.WebApiLastFmService;
import com.calrazo.homedj.ui.CreateMixActivity;
import com.calrazo.homedj.ui.ErrorListActivity;
import com.calrazo.homedj.ui.ServiceBoundFragmentActivity;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedj.wcf.FolderService;
import com.calrazo.homedj.wcf.Service;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable
 {
	/**
	 * Static monitor shared by the queue builders, the background loaders, the mix top-ups and
	 * InitController. AllocateQueue takes it again from callers that already hold it, which Java's
	 * reentrant monitors allow.
	 */
	public static Object _lock = new Object();
	/**
	 * Created lazily by InitController and dropped in dispose, so a later Initialize gets a new
	 * controller.
	 */
	private static Initializer _initController;
	/**
	 * Index into Queue() of the track being played. Most code writes it through setPlayingPosition
	 * so listeners hear of the change; move, delete, resetPlayingPosition and the shuffle-all
	 * top-ups change it directly after shifting entries.
	 */
	private int _playingPosition;
	/**
	 * For type-20 playlists, set_CurrentTrack stores the current item's PlaylistItemId here; zero
	 * marks it unused, which is what pos() tests.
	 */
	private int _shuffledPosition = 0;
	

	public int getPlayingPosition() {
		return _playingPosition;
	}

	/**
	 * Reports the position to show for the current track. While _shuffledPosition is set it
	 * returns that item id minus one, so an item with PlaylistItemId 137 yields 136; otherwise it
	 * returns the index in the loaded queue.
	 */
	public int pos()
	{
	
		return  (_shuffledPosition > 0) ?  _shuffledPosition - 1 : getPlayingPosition();
	}
	
	/**
	 * Finds the queue index of the first entry whose track id equals the given player's. Matching
	 * is by id rather than by object, so a different player for the same song still matches.
	 * Returns -1 for a null player or when there is no match.
	 */
	public int getPlayerPosition(TrackPlayer p)
    {
        if (p != null)
        {
            for (int i = 0; i < Queue().size(); i++)
            {
                TrackPlayer item = Queue().get(i);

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
	   * Same scan by track id as the player overload, returning the first matching index or -1.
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

	/**
	 * Pending one-second delay that restarts the current position in repeat-track mode. Stop and
	 * Pause cancel it, so a user stop is not undone by the delayed restart.
	 */
	LongTask<Integer, String, Integer> _repeatTask;

	/**
	 * Created once by Dispatch; its null check is what keeps Dispatch from registering the sync
	 * receiver twice. Other methods post codes to it for toasts, notifications and event-bus
	 * calls.
	 */
	private MyHandler _handler = null;

	// reloads the queue when the sync of the current playlist ends while nothing is playing
	private BroadcastReceiver _syncBroadcastReceiver = new BroadcastReceiver()
	{
		// Acts only when the ended sync is for the playlist now loaded and the queue is not
		// playing, so a sync does not rebuild the queue under a playing track. Failures are logged
		// and swallowed, since a receiver has no caller to report to.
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
						// AllocateQueue rebuilds the queue from the freshly synced rows and
						// reselects the last played track.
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
	
	
	
	/**
	 * Same value as the count of two tracks that MixMore passes to AddMoreToMix.
	 */
	private static final int MIX_MORE_SIZE = 2;
	/**
	 * Same value as the limit MixMore compares SongCount() minus the playing position against.
	 */
	private static final int MIX_LAST_TRACK_POS = 1000000;
	/**
	 * Same value as the 45-second step of the periodic report in the position timer.
	 */
	private static final int REPORT_PLAYING_INTERVAL = 45;

	
	
    /**
     * Mix length requested from the server when CreateMixByTrack builds a new mix; the result is
     * then cut to the MixSize preference.
     */
    private int MIX_DEFAULT_SIZE()
    {
    	return 75;
    }
    
  
    private int MIX_MAX_SIZE()
    {
		return Preferences.Current().MixSize();
    }
	
	
    /**
     * Number of tracks MixMoreLikes asks AddMoreToMix for after a like, read from the MixSize
     * preference at call time.
     */
    private int MIX_LIKES_SIZE()
    {
    	return Preferences.Current().MixSize();
    }
	
	/**
	 * Handler message codes. Dispatch's switch and several senders use the same numeric values as
	 * literals, so a changed constant must be changed at those places too.
	 */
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
	/**
	 * Receives queue commands such as sleep interval, playlist change and player state; created in
	 * setupEvents and disposed in dispose.
	 */
	private NowPlayingQueueEventBus _queueEventHandler;
	private MediaButtonEventBus _mbEventHandler;
	private static final int MSG_QUEUE_COMPLETE = 4;
	private static final int MSG_DOWNLOAD_PROGRESS = 8;
	private static final int MSG_DOWNLOAD_COMPLETE = 9;
	/**
	 * Seconds left before the sleep timer pauses playback. The values -1 and -999 are kept as
	 * given and do not count down, because the timer only decrements positive values. -999 also
	 * makes OnPlayComplete pause when the current track ends and makes CanCrossfade return false.
	 */
	public int SleepInterval = -1;
	/**
	 * Static, so repeated showConnectionNotification calls post or cancel the connection
	 * notification once per change.
	 */
	public static boolean IsConnectionErrorShowing = false;

	/**
	 * Page size constant; the paging code in this class passes the same 50 as literals.
	 */
	private static final int BACKGROUND_LOAD_PAGE_SIZE = 50;

	/**
	 * Pending debounced save made by updatePlaylistFromQueueDelayed; replaced on every call and
	 * cleared when it fires.
	 */
	private Timer _updatePlaulistFromQueueTimer = null;



	/**
	 * Queue index of _nextTrackPrepare. It is copied into the playing position when that player
	 * takes over, and set to -1 when the prepared track is cleared or used.
	 */
	private int _nextPosition;
	/**
	 * Backing list of players. It can be null until Queue() or AllocateQueue creates it, and code
	 * that reads the field directly relies on one of them having run.
	 */
	private List<TrackPlayer> _currentQueue;

	

	

	

	/**
	 * Index of the requested start track found by the track-id overload of PlayAlbum. It is a
	 * field because Completed reads it after DoWork has set it.
	 */
	private int _albumPlayStartPos = 0;

	/**
	 * Page loader for artist, genre, folder and recent lists. New loads interrupt it, and the
	 * thread clears this field when it finishes.
	 */
	private Thread _backgroundPlaylistLoaderThread;
	private boolean _isSuspended;
	/**
	 * Thread that waits for the internet to come back and then resumes or stops playback;
	 * stopCheckConnectionThread interrupts it on user playback actions.
	 */
	private CheckConnectionThread _checkConnectionOnError;
	/**
	 * Set by OnStart during Dispatch; until then the notification helpers return early or fail.
	 */
	private NotificationManager _nm;
	/**
	 * Remaining length of the current track, updated on each timer tick while playing.
	 */
	public  int LeftToPlay;
	/**
	 * Set while the queue event bus has paused button handling. Play, NextTrack, Prev and Stop
	 * return without acting while it is true.
	 */
	private boolean _buttonsBlocked;
	/**
	 * Remembers that playback was paused, or already paused, when button events were blocked, so
	 * OnResumeButtonEvents knows whether to play again.
	 */
	private boolean _wasPaused;
	
	/**
	 * Values of the CrossfadeMode preference. CanCrossfade and IsGapless compare against 1 and 2,
	 * where 1 forces crossfade and 2 gives gapless play.
	 */
	public static final int CROSSFADE_AUTO = 0;
	public static final int CROSSFADE_FORCE = 1;
	public static final int CROSSFADE_DISABLE = 2;

	/**
	 * Values stored as the repeat mode in Settings. _getNextIndex wraps only for 1, and
	 * OnPlayComplete restarts the same track for 2.
	 */
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_LIST = 1;
	public static final int REPEAT_TRACK = 2;

	

	/**
	 * Checkboxes of the thumb-down dialog, kept in fields so the positive button's listener can
	 * read their state.
	 */
	private CheckBox _dislikeArtistCheck = null;
	private CheckBox _dislikeGenreCheck = null;
	/**
	 * Guards dispose against running twice, and tells the handler to drop messages once shutdown
	 * has begun.
	 */
	private boolean _disposing = false;
	/**
	 * Playlist the queue was built from. Many methods dereference it without a null check and
	 * assume a queue has been allocated.
	 */
	private Playlist _playList;
	/**
	 * Player of the track being played. OnPlayComplete compares it by reference to ignore
	 * completions from players that are no longer current.
	 */
	private TrackPlayer _currentTrack;

	/**
	 * Returns -1 when there is no current track, so callers must check before attaching an effect
	 * to a session.
	 */
	public int GetAudioSessionId()
	{
		TrackPlayer t = get_CurrentTrack();
		return (t != null) ? t.GetAudioSessionID() : -1;
	}

	public static NowPlayingQueue Current()
	{
		return _self;
	}

	    /**
	     * With zero spaces, returns one more than the highest PlaylistItemId in the queue, the
	     * next id for appending.
	     */
	    private long expand(int spaces)
	    {
	        return expand(0L, spaces);
	    }

	    /**
	     * Reserves item ids for an insertion. With spaces 0 it returns one more than the larger of
	     * currentItemid and every item id. Otherwise it starts from currentItemid, or the current
	     * track's id when that is 0, adds spaces to each item id above it, and returns that id
	     * plus one. Example: ids 1 to 5 with current id 2 and spaces 3 become 1, 2, 6, 7, 8, and
	     * the call returns 3, so the new items take 3, 4 and 5.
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

	/**
	 * Maps media-button callbacks onto the queue's own playback methods; most handlers log the
	 * action first for interaction tracking.
	 */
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

			// Skips forward five seconds and lowers the volume to 0.1; OnSeekComplete fades it
			// back, so the jump is heard quietly. Within five seconds of the end nothing happens.
			@Override
			protected void OnFastForward()
			{
				TrackPlayer track = get_CurrentTrack();
				if (track != null && track.isSeekable())
				{
					int pos = track.GetCurrentPosition() + 5;
					if (pos < track.GetDuration())
					{
						track.SetVolume(0.1f);
						Seek(pos);
					}
				}
			}

			// Rewinds five seconds, pausing without changing the queue state and lowering the
			// volume before seeking; OnSeekComplete fades the sound back in. Positions under five
			// seconds are left alone.
			@Override
			protected void OnRewind()
			{
				TrackPlayer track = get_CurrentTrack();
				if (track != null && track.isSeekable())
				{
					int pos = track.GetCurrentPosition() - 5;
					if (pos >= 0)
					{
						NowPlayingQueue.this.Pause(false);
						track.SetVolume(0.2f);
						Seek(pos);
					}
				}
			}

			// Restores the volume after a fast-forward or rewind by fading the current track in
			// from 0.2.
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
	

	/**
	 * Private, so the only instance is the one Initialize creates and Current() returns.
	 */
	private NowPlayingQueue()
	{
	}

	/**
	 * Wires the queue event bus callbacks; the anonymous subclass runs them against this
	 * instance's fields.
	 */
	private void setupEvents(final Context context)
	{
		_queueEventHandler = new NowPlayingQueueEventBus(context, false, NowPlayingQueueEventBus.ACTION_ALL)
		{

			// Converts minutes to seconds for the one-second timer, but keeps negative values and
			// the -999 marker as they are. Example: 30 becomes 1800.
			@Override
			protected void OnSetSleepInterval(int minutes)
			{
				if (minutes == MSG_QUEUE_BUSY || minutes < 0)
				{
					SleepInterval = minutes;
				}
				else
				{
					SleepInterval = minutes * 60;
				}
			}

			// Reloads the loaded playlist when it was changed elsewhere. It pauses first and
			// passes wasPlaying to ResumePlaylist as autoPlay, so playback resumes only if it was
			// running.
			@Override
			protected void OnPlaylistChanged(long playListId)
			{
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

			// Clears the block and resumes only when a pause was recorded and the caller forces
			// it. _wasPaused is reset either way, so a later resume does not replay an old pause.
			@Override
			protected void OnResumeButtonEvents(boolean forceResume)
			{
				_buttonsBlocked = false;
				if (_wasPaused && forceResume)
				{
					Play();
				}
				_wasPaused = false;
			}

			// A player leaving its busy phase resets the consecutive error count that OnError uses
			// to decide when to stop.
			@Override
			protected void OnBusy(TrackPlayer source, boolean start)
			{
				if (!start) {
					_errorCount = 0;			
				}
								
				NowPlayingQueue.this.OnTrackBusy(source, start);
				
			}

			// Counts the failure with OnError; when that returns true and playNext is set, it
			// chooses what to play next. In online mode without internet it jumps to the first
			// later track already downloaded with a local path, or pauses and starts
			// CheckConnectionThread if there is none; in other cases it plays the next track.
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
						if (!WCFClient.IsOffline() && !WCFClient.isInternetAvailable())
						{
							try
							{
								boolean success = false;
								// Scans only entries after the playing index, so an earlier cached
								// track is not chosen.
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

			// Mirrors player state into the static _state without going through SetState, so audio
			// focus and the stateChanged event are not touched here. A pause stops the position
			// timer, play starts it, and playing with a playlist loaded stores the track as last
			// played.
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
	 * Creates the singleton on the first call and returns false; later calls return true and
	 * change nothing. Order matters here: _self is set before the rest of setup, _context before
	 * startup, and Dispatch runs before setupEvents, since code reached from the event handlers
	 * posts to the handler that Dispatch creates.
	 */
	public static boolean Initialize(Context context)
	{

		Logger.Error.Write("NowPlayingQueue::Load", "<<<<<<<<<< Started >>>>>>>>>>");

		if (_self == null) {
			NowPlayingQueue N = new NowPlayingQueue();
			
			EventBus.initialize(context);

			// Forwards each error reported on the error bus to the server together with its
			// message.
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

			// Publishing the instance before the remaining setup lets Current() work from the code
			// that setup calls.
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

	/**
	 * Runs during the first Initialize. The notification manager is not set yet at this point, so
	 * the opening showConnectionNotification call returns at once. Failures are logged and do not
	 * stop initialization.
	 */
	private void startup(Context context)
	{
		showConnectionNotification("", false);

		if (Logger.D.IsEnabled)
		{
			Logger.D.Write(context, "onServiceConnected", "Service bound");			
		}				
		
		try
		{					
			if (!Initializer.IsStarted()) {
				InitController().Start(0);
			}
			
			// Device info is registered only if Start(0) did not leave the controller started.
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

	/**
	 * Rebuilds the queue from the last played playlist. A server error while loading it is printed
	 * and leaves the queue as it was.
	 */
	public void Load() throws ServerDataRequestException, Exception
	{
		Playlist playList = null;

		try
		{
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
	   * Creates the list on demand so callers get a list rather than null; clear() sets the field
	   * back to null and the next call makes a fresh empty list.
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
     * Appends for a negative position, otherwise inserts there. Returns false once the queue has
     * reached MyApp.MAX_LOAD_ALL_COUNT(), which is checked after the player has already been
     * added; callers then stop adding and report the cap. Uses the field directly, so Queue() or
     * AllocateQueue must have created the list.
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
    
    /**
     * Acts only when WiFi is lost. It compares the quality of each in-flight download with the
     * quality now chosen for mobile data; a download that is original while the new one is not, or
     * whose quality value is higher, is dropped. A preparing next track is cleared, a downloading
     * current track is skipped to the next one, and the background download is aborted.
     */
    public void onNetworkChange(boolean wifiConnected)
	{  	   	
    	
    	if (!wifiConnected)
    	{
    		try {
				// Held so OnDownloadStarted and OnDownloadEnded cannot swap
				// CurrentlyDownloadedTrack during the checks.
				synchronized (_downloadStatusLock)
				{
					TrackPlayer current;
					QualityEnum cq;
									
					// The same quality rule is applied to the prepared next track, the current
					// track and the background download below.
					QualityEnum newQuality =
						Preferences.Current().GetQuality(wifiConnected, false);
					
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
					
					// Skipping to the next track abandons the current download at the higher
					// quality.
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
    
    /**
     * Creates the shared Initializer under _lock, so two first callers get the same instance.
     */
    public static Initializer InitController()
    {
        synchronized (_lock)
        {
        
            if (_initController == null)
            {
                _initController = new Initializer();
            }
        }

        return _initController;
    }
    
    /**
     * Builds the auto-cancelling connection-error notification; tapping it opens the home activity
     * with an extra that marks the launch as coming from this notification.
     */
    private Notification GetConnectionNotification(String text)
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyApp.GetApplicationContext())
                .setSmallIcon(R.drawable.indicator_input_error).setContentText(text)
                .setContentTitle(MyApp.Name).setTicker(text).setAutoCancel(true)
                .setWhen(System.currentTimeMillis());

        Intent notificationIntent = new Intent(GetContext(), MyApp.ActivityFactory.getHomeActivity());
        notificationIntent.putExtra("FromConnectionErrorNotification", true);
        // FLAG_ONE_SHOT lets the pending intent be used for a single launch.
        PendingIntent contentIntent = PendingIntent.getActivity(GetContext(), 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(contentIntent);

        Notification n = notificationBuilder.build();

        return n;
    }
    
    /**
     * Cancels every notification this manager posted, not only the connection one.
     */
    public void CancelNotification()
    {
        Logger.Warn.Write(this, "", "Cancel all notifications in CancelNotification");
        _nm.cancelAll();
    }
    
    /**
     * Posts or cancels notification 2000 only when the static flag changes, so repeated calls with
     * the same show value do nothing. It returns early before Dispatch has set the manager and
     * swallows any failure.
     */
    public void showConnectionNotification(String text, boolean show)
    {

        try {

            if (_nm == null) {
                return;
            }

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
    
    /**
     * Shared play state read by IsPlaying and GetState. SetState and the state callbacks write the
     * STATUS values below, which other code here passes as the literals 1, 2 and 3.
     */
    private static int _state = NowPlayingQueue.STATUS_PAUSED;
	public static final int STATUS_DUCKED = 3;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_PLAYING = 1;
    /**
     * Guards CurrentlyDownloadedTrack and the network-change checks against each other.
     */
    private static Object _downloadStatusLock = new Object();
	/**
	 * Makes writes of the queue into the playlist tables by updatePlaylistFromQueue run one at a
	 * time.
	 */
	private static Object _updateLock = new Object();
	/**
	 * Set when the timer starts a crossfade, and cleared by set_CurrentTrack when a different
	 * track takes over or by the skip methods. While set, OnPlayComplete does not advance,
	 * NextTrack and Prev return, Pause skips its normal path, and the next track is not prepared.
	 */
	public boolean Crossfading;
	/**
	 * Marks a queue rebuild, bulk add or background load in progress; EnsureQueue refuses new adds
	 * while it is true.
	 */
	public boolean IsBusy;
	public boolean IsDucked;
	/**
	 * Player whose file is downloading in the background, tracked by OnDownloadStarted and
	 * OnDownloadEnded so a jump or a network change can abort it.
	 */
	public TrackPlayer CurrentlyDownloadedTrack;

	/**
	 * Plain Handler subclass; Dispatch overrides handleMessage in an anonymous instance.
	 */
	private static class MyHandler extends Handler
	{

	}

	/**
	 * Track of a single file picked through the folder overload of AddToNowPlaying, held until
	 * Completed adds it as a track.
	 */
	private Track _addedFileTrack;

	/**
	 * Callback for the latest AddMoreToMix call, read by its worker thread after the mix is
	 * stored.
	 */
	private OnMixCreatedListener _addMoreToMixListener;

	/**
	 * Cached equalizer settings, cleared on headset changes so the next get_EqConfig reloads them.
	 */
	private EqConfig _eqConfig;

	/**
	 * One-second timer created by StartTimer and cancelled by StopTimer; StartTimer cancels any
	 * previous one, so one runs at a time.
	 */
	private Timer _positionCheckTimer;

	private static NowPlayingQueue _self;

	/**
	 * True when the last position change moved backwards; set_CurrentTrack uses it to decide
	 * whether to load earlier shuffle-all tracks.
	 */
	private boolean _playingPositionChangedRev = true;

	/**
	 * Records the direction before storing the new position, then tells listeners the position and
	 * the queue size.
	 */
	private void setPlayingPosition(int position)
	{
		_playingPositionChangedRev = position < _playingPosition;
		_playingPosition = position;

		EventBus.QueueEvents().queuePositionChanged(_playingPosition,Queue().size());
	}
	
	/**
	 * Resets the index without notifying listeners, unlike setPlayingPosition; the AllocateQueue
	 * that follows in the callers sends the notification.
	 */
	private void resetPlayingPosition()
	{
		_playingPosition = 0;
	}

	
	/**
	 * Replaces the queue with the playlist's stored rows. Under _lock with IsBusy set, it stops
	 * playback, disposes the old playlist when it is a different object, converts the sleep
	 * preference to seconds, aborts the current player and disposes every queued one. It then
	 * reads rows until MyApp.MAX_LOAD_ALL_COUNT() is reached, shuffles unless the playlist is type
	 * 20, and makes the last played track current when it is in the queue, or the first entry when
	 * no last played id is stored.
	 */
	private void AllocateQueue(Playlist plist) throws ServerDataRequestException, Exception {
		synchronized (_lock) {
			IsBusy = true;
			try {
				Stop("AllocateQueue");
				
				// The same Playlist object passed again is kept, since disposing it would break
				// the rebuild from it.
				if (_playList != null && _playList != plist){
					_playList.dispose();
					_playList = null;
				}
				_shuffledPosition = 0;

				// -999 and -1 are kept as they are; other values are minutes and become seconds,
				// so 15 becomes 900.
				int prefInterval = Preferences.Current().SleepInterval(); 
				if (prefInterval == -999 || prefInterval == -1){
					SleepInterval = prefInterval;
				}
				else{
					SleepInterval = prefInterval*60;
				}
				_playList = plist;
				
				if (_currentTrack != null) {
					_currentTrack.abort("NewQueue");
					_currentTrack = null;
				}
				// Each player is disposed in its own try, so one failure does not stop the rest
				// from being released.
				if (_currentQueue != null) {
					try {
						for (TrackPlayer tp : _currentQueue) {
							if (tp != null){
								try {
									tp.dispose();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Throwable e) {
						Logger.Error.Write(e);
					}
					_currentQueue.clear();
				}
				_nextTrackPrepare = null;
				setPlayingPosition(0);

				if (_currentQueue == null) {
					_currentQueue = new ArrayList<TrackPlayer>();
				}
				// Reads every stored item of the playlist; the cursor is closed in finally even
				// when the cap ends the loop early.
				Cursor cur =  PlaylistItem.GetCursor( _playList.id, _playList.Type(), 0, 0, true);
				try{
					if (cur.moveToFirst()){
						do{
							// At the cap a toast is posted and the remaining rows are left unread.
							if ( _currentQueue.size() >= MyApp.MAX_LOAD_ALL_COUNT()){
								showToastMaxPlaylistSizeReached();
								break;
							}
							PlaylistItem tli = new PlaylistItem();
							PlaylistItem.FillFromStandardCursor(_playList.id, tli, cur);
							TrackPlayer tp1 = new TrackPlayer(tli);
							_currentQueue.add(tp1);
						}while(cur.moveToNext());
					}
				}finally{
					if (cur!=null){
						cur.close();cur = null;
					}
				}
				
				// set_shuffled reorders the queue and raises queueChanged itself, so queueChanged
				// is sent here only for the unshuffled case.
				if (_playList.Type() != 20 && _playList.IsShuffled()){
					this.set_shuffled(true);
				}
				else{
					EventBus.QueueEvents().queueChanged();
				}
				
				// A positive stored id that is not in the queue leaves no current track set; with
				// no stored id the first entry becomes current.
				final long lastPlayedID = Settings.Current().GetLastPlayedTrackId();
				if (lastPlayedID > 0){
					for (int i=0;i<_currentQueue.size();i++){
						if (_currentQueue.get(i).get_Item().Track.id == lastPlayedID){
							setPlayingPosition(i);
							TrackPlayer tp = _currentQueue.get(i);
							set_CurrentTrack(tp);
							return;
						}
					}
				}
				else{
					if (_currentQueue.size() > 0){
						set_CurrentTrack(_currentQueue.get(0));
					}
				}
				
			}
			finally{
				IsBusy = false;
			}
		}
	}
	
	/**
	 * Stops playback, aborts the current, prepared and queued players, then drops the queue list
	 * and the playlist. Any error is swallowed so dispose can continue.
	 */
	public void clear() {
		try {
			Stop("clear");
			if (_currentTrack != null) {
				try {
					_currentTrack.abort("CLOSE");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			ClearNextTrack();
			_currentTrack = null;
			if (_currentQueue != null) {
				for (TrackPlayer tp : _currentQueue) {
					try {
						tp.abort("Playing another playlist");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				_currentQueue.clear();
				_currentQueue = null;
			}
			if (_playList != null) {
				_playList.dispose();
			}
			_playList = null;
		} catch (Throwable e) {
		}
	}
	
	@Override
	public void dispose() {
		if (_disposing == false) {
			_disposing = true;
			Logger.Warn.Write(this, "", "APPLICATION DISPOSE STARTED");
			clear();
			try {
				if (_localBroadcastManager != null && _syncBroadcastReceiver != null) {
					_localBroadcastManager.unregisterReceiver(_syncBroadcastReceiver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (_mbEventHandler != null){
				_mbEventHandler.dispose();
			}
			if (_queueEventHandler != null){
				_queueEventHandler.dispose();
			}
			if (_errorEventHandler != null){
				_errorEventHandler.dispose();
			}
			_errorEventHandler = null;
			_mbEventHandler = null;
			_queueEventHandler = null;

			Logger.I.Write(this, "", "STOPPING SERVICES...");

			DownloadService.stop(_context);

			EventBus.close();
			
			_initController = null;
			_self = null;
			_context = null;
		}
	}
	public Playlist Playlist(){
		return _playList;
	}
	/**
	 * Called from Dispatch; gets the notification manager that the notification helpers need.
	 */
	private void OnStart() {
		_nm = (NotificationManager)GetContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Posts a warning notification under a fixed id, so a new error replaces the previous one.
	 */
	private void showErrorNotification(String text) {
		Notification nn = GetErrorNotification(text);
		_nm.notify(1967, nn);
	}
	/**
	 * Tapping the warning opens ErrorListActivity through a one-shot pending intent.
	 */
	private Notification GetErrorNotification(String text) {
		String contentTitle = MyApp.Name;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApp.GetApplicationContext())
			.setSmallIcon(android.R.drawable.stat_sys_warning)
			.setContentText(text)
			.setContentTitle(contentTitle).setTicker(text)
			.setAutoCancel(true)
			.setWhen(System.currentTimeMillis());
			
		Context context = GetContext();
		Intent intent = new Intent(context, ErrorListActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		builder.setContentIntent(contentIntent);
		return builder.build();
	}
	@SuppressLint("HandlerLeak")
	private void Dispatch() {
		if (_handler == null) {
			OnStart();
			_localBroadcastManager = LocalBroadcastManager
					.getInstance(GetContext());
			IntentFilter mFilter = new IntentFilter(
					"com.calrazo.homedj.PLAYLIST_SYNC_ENDED");
			_localBroadcastManager.registerReceiver(_syncBroadcastReceiver,
					mFilter);

			_handler = new MyHandler() {
				@SuppressLint("InlinedApi")
				@Override
				public void handleMessage(Message msg) {
					if (Logger.V.IsEnabled){
						Logger.V.Write(this, "", String.format("Handler got %d message", msg.what));
					}
					
					// Messages can still arrive after dispose has started; they are ignored rather
					// than acting on a cleared queue.
					if (GetContext() == null || _disposing) {
						return;
					}

					try {
					switch (msg.what) {
					case -1000:
						PopText.show(
								GetContext(), 
								GetContext().getResources().getString(R.string.str_max_playlist_size_reached), 
								0);
						break;
						
					case -999:
						PopText.show(GetContext(), "Queue is busy. Try again later.", 0);
						break;
						
					case 4:
						EventBus.QueueEvents().trackChanged(null);
						break;
					case 8:
						EventBus.QueueEvents().downloadProgress((TrackPlayer)msg.obj);
						break;
					case 9:
						EventBus.QueueEvents().downloadComplete((TrackPlayer)msg.obj);
						break;
					// Inserts a player posted by another thread, appending when arg1 is negative.
					case 10000:
						if (msg.arg1 < 0){
							_currentQueue.add((TrackPlayer)msg.obj);
						}
						else{
							_currentQueue.add(msg.arg1, (TrackPlayer)msg.obj);
						}
						break;					
					case 12:
						EventBus.QueueEvents().mixedSongsAdded(msg.arg1, true, true);
						break;

					case 21: //album just added
						EventBus.QueueEvents().mixedSongsAdded(msg.arg1, false, false);
						break;
						
					case 10:
						TrackPlayer ptp = (TrackPlayer)msg.obj;
						EventBus.QueueEvents().endingMonitorTick( ptp);
						break;
						
					case 2:
						String mesg = (String)msg.obj;
						try {
							showErrorNotification(mesg);
							PopText.show(GetContext(), mesg, 0);
						} catch (Exception e) {
							Logger.Error.Write(e);
						}
						break;
						
					case 20:
						String mesg2 = (String)msg.obj;
						try {
							PopText.show(GetContext(), mesg2, 1);
						} catch (Exception e) {
							Logger.Error.Write(e);
						}
						break;	
						
					// Songs added to a mix. For a saved, non-type-20 playlist with a positive
					// count a sync is started; the shuffle-all top-ups post -1, which skips the
					// sync and passes false as the last flag.
					case 6:
						if (!_playList.IsTemp() && _playList.Type() != 20 && msg.arg1 > 0){
							PlaylistSyncService.start(false);
						}
						
						EventBus.QueueEvents().mixedSongsAdded(msg.arg1, false, msg.arg1 < 0 ? false : true);
						break;						
					}
						
					}
					catch(Exception ex) {
						Logger.Error.Write(ex);
					}
				}
			};
		}
	}

	
	/**
	 * Plays the given track ids as a new ad-hoc playlist. The ids are joined with dots for
	 * WebApiTrack.GetListById; the tracks found become a type-10 playlist named after the first
	 * track, and Completed starts at position 0, or shows a toast when the DoWork result is not
	 * empty.
	 */
	public void PlayTracks(final Context context, long[] ids, final boolean shuffle) {
		final String idsStr = StringUtil.join(".", ids);
		LongTask<String, String, String> lt = new LongTask<String, String, String>(context, "Loading songs to play") {

			@Override
			protected String DoWork(String... params) throws Throwable {
				try{
					IsBusy = true;
					
					NowPlayingQueue.this.Stop("PlayTracks");
					ClearNextTrack();
					resetPlayingPosition();
					GA.sendView("PlayTrack");
					
					Track[] tt = null;
					
					tt = WebApiTrack.GetListById(params[0]);
					synchronized(_lock) {
						if (tt != null && tt.length > 0) {
							Playlist np = Playlist.create(10, tt[0].n, tt[0], 0, 0, false);
							np.addTracks(tt);
							np.IsShuffled(shuffle);
		
							AllocateQueue(np);
							np.UpdatePlayCount();
		        			tt[0].UpdateLastUsed();
						}
						else{
							return "NOTFOUND";
						}
					}
				}finally{
					IsBusy = false;
				}
				return "";
			}

			// DoWork returns an empty string on success and "NOTFOUND" when no tracks came back,
			// which is what the isEmpty test separates.
			@Override
			protected void Completed(String result) {
				if (TextUtils.isEmpty(result)){
					NowPlayingQueue.this.PlayFromPosition(0);
					EventBus.UIEvents().showPlayer();	
				}
				else{
					PopText.show(Context, "Songs not found", 0).show();
				}
			}
		};
		lt.Start(new String[]{ idsStr });
	}
	/**
	 * Plays several albums in order. The first album forms the playlist through AllocateQueue; the
	 * rest are appended with item ids continuing past getMaxItemId. After each further album a
	 * size-changed message refreshes listeners, and reaching the queue cap ends the loop. An empty
	 * or null list does nothing.
	 */
	public void  PlayAlbums(Context context, final List<Integer> albumIds){
		if (albumIds == null || albumIds.size() == 0){
			return;
		}
		LongTask<List<Integer>, String, Playlist> lt = new LongTask<List<Integer>, String, Playlist>(context, "Loading album songs to play...") {
			@Override
			protected Playlist DoWork(List<Integer>... params) throws ServerDataRequestException, Exception {
				GA.sendView("PlayAlbum");
				try {
					List<Integer> albumIdsX = params[0];
					
					EventBus.QueueEvents().loading(true, "Starting album playback", "Please wait...");
					
					IsBusy = true;
					
					NowPlayingQueue.this.Stop("PlayAlbums");
					ClearNextTrack();
					resetPlayingPosition();
					
					
					Album firstAlbum = Album.Get(albumIdsX.get(0));
		
					Playlist np = Playlist.create(10, firstAlbum.Name(), firstAlbum, 0, 0, false);
					//import from first
					TrackResponse tt = TrackService.GetListByAlbum(firstAlbum.id, OrderBy.GetValue(OrderBy.TRACK_NUMBER), false, 0);
					synchronized(_lock) {
						np.addTracks(tt.Value());
						np.IsShuffled(false);
						AllocateQueue(np);
						setPlayingPosition(0);
						np.UpdatePlayCount();
						firstAlbum.UpdateLastUsed();
					}
					// Item ids for the appended albums continue from the highest id in the new
					// playlist, so they stay unique when saved.
					long startId = np.getMaxItemId(null);
					boolean maxed = false;
					for (int i=1;i<albumIdsX.size();i++){
						int albumId = albumIdsX.get(i);
						TrackResponse tr = TrackService.GetListByAlbum(albumId, OrderBy.GetValue(OrderBy.TRACK_NUMBER), false, 0);
						for (Track t : tr.Value()){
							startId++;
							PlaylistItem item = new PlaylistItem();
							item.PlaylistId = np.Id();
							item.PlaylistItemId = startId;
							item.Status = 0;
							item.Track = t;
							// Appending with -1 puts later albums after everything loaded so far,
							// keeping album order.
							if (!AddToQueue(-1, new TrackPlayer(item))){
								showToastMaxPlaylistSizeReached();
								maxed = true;
								break;
							}
						}
						
						// Sent once per album, after its tracks are in, so listeners redraw per
						// album rather than per track.
						_handler.obtainMessage(21).sendToTarget();
						if (maxed){
							break;
						}
					}

					
					return np;
				} finally {
					IsBusy = false;
				}
			}
	
			@Override
			protected void Completed(Playlist result) {
				EventBus.QueueEvents().loading(false, "", "");
				NowPlayingQueue.this.PlayFromPosition(0);
				EventBus.UIEvents().showPlayer();	
			}
		};
		lt.Start(new List[]{albumIds});
	}
	/**
	 * Plays one album, or one disc of it, from an index given by the caller; the index is applied
	 * both to the playing position and to the final PlayFromPosition.
	 */
	public void  PlayAlbum(Context context, final Album album, final int startTrackIndex, final boolean shuffle, final int diskNum){
		LongTask<Album, String, Playlist> lt = new LongTask<Album, String, Playlist>(context, "Loading album songs to play...") {
			@Override
			protected Playlist DoWork(Album... albums) throws ServerDataRequestException, Exception {
				GA.sendView("PlayAlbum");
				try {
					Album firstAlbum = albums[0];
					
					EventBus.QueueEvents().loading(true, "Starting album playback", "Please wait...");
					
					IsBusy = true;
					
					NowPlayingQueue.this.Stop("PlayAlbum");
					ClearNextTrack();
					resetPlayingPosition();
					
					Playlist np = Playlist.create(10, firstAlbum.Name(), firstAlbum, 0, 0, false);
					TrackResponse tt = TrackService.GetListByAlbum(firstAlbum.id, OrderBy.GetValue(OrderBy.TRACK_NUMBER), false, diskNum);
					synchronized(_lock) {
						np.addTracks(tt.Value());
						np.IsShuffled(shuffle);
						AllocateQueue(np);
						// The caller's index is not checked against the album length here;
						// PlayFromPosition later ignores an out-of-range value.
						setPlayingPosition(startTrackIndex);
						np.UpdatePlayCount();
						firstAlbum.UpdateLastUsed();
					}
					return np;
				} finally {
					IsBusy = false;
				}
			}
	
			@Override
			protected void Completed(Playlist result) {
				EventBus.QueueEvents().loading(false, "", "");
				NowPlayingQueue.this.PlayFromPosition(startTrackIndex);
				EventBus.UIEvents().showPlayer();	
			}
		};
		lt.Start(new Album[]{album});
	}
	/**
	 * Like the index overload but takes a track id, resolved to its position in the album's track
	 * list; an id that is not found starts at index 0. showPlayer decides whether the player
	 * screen opens.
	 */
	public void  PlayAlbum(Context context, final Album album, final long startTrackId, final boolean shuffle, final int diskNum, final boolean showPlayer){
		_albumPlayStartPos = 0;
		LongTask<Album, String, Playlist> lt = new LongTask<Album, String, Playlist>(context, "Loading album songs to play...") {
			@Override
			protected Playlist DoWork(Album... albums) throws ServerDataRequestException, Exception {
				GA.sendView("PlayAlbum");
				try {
					Album firstAlbum = albums[0];
					
					EventBus.QueueEvents().loading(true, "Starting album playback", "Please wait...");
					
					IsBusy = true;
					
					NowPlayingQueue.this.Stop("PlayAlbum");
					ClearNextTrack();
					resetPlayingPosition();
					
					Playlist np = Playlist.create(10, firstAlbum.Name(), firstAlbum, 0, 0, false);
					TrackResponse tt = TrackService.GetListByAlbum(firstAlbum.id, OrderBy.GetValue(OrderBy.TRACK_NUMBER), false, diskNum);
					synchronized(_lock) {
						// start from the position of the requested track
						for (int i=0;i<tt.Value().length;i++){
							// The search runs over the server's track-number order, which is also
							// the order addTracks stores, so the index matches the queue when the
							// album is not shuffled.
							if (tt.Value()[i].id == startTrackId){
								_albumPlayStartPos = i;
								break;
							}
						}
						np.addTracks(tt.Value());
						np.IsShuffled(shuffle);
						AllocateQueue(np);
						setPlayingPosition(_albumPlayStartPos);
						np.UpdatePlayCount();
						firstAlbum.UpdateLastUsed();
					}
					return np;
				} finally {
					IsBusy = false;
				}
			}
	
			@Override
			protected void Completed(Playlist result) {
				EventBus.QueueEvents().loading(false, "", "");
				NowPlayingQueue.this.PlayFromPosition(_albumPlayStartPos);
				if (showPlayer){
					EventBus.UIEvents().showPlayer();	
				}
			}
		};
		lt.Start(new Album[]{album});
	}

	
	/**
	 * Pages tracks for a background loader: onGet receives the entity and an offset in steps of 50
	 * and returns the next page, and an empty or null array ends the load.
	 */
	public interface OnGetTracks<T>
	{
		public Track[] onGet(T a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException;
	}
	
	/**
	 * Builds an artist queue from the first 50 tracks, shuffled on the server unless offline,
	 * starts playing, and hands later pages to a BackgrounLoadThread from offset 50. The whole
	 * DoWork runs under _lock, so other queue builders wait until the first page is in place.
	 */
	public void PlayArtist(final Context a_context, final Artist artistToPlay, final boolean shuffle, final int sortId, final boolean showPlayer)
	{
		LongTask<Artist, String, Playlist> task = new LongTask<Artist, String, Playlist>(a_context, "Loading artist songs to play...")
		{
			@Override
			protected Playlist DoWork(
					Artist... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				GA.sendView("ShuffleArtist"); 
				
				synchronized (_lock)
				{
					EventBus.QueueEvents().loading(true, "Starting artist playback", "Please wait...");
					
					IsBusy = true; 
					
					Track[] tracksToAdd = null;
					Artist artist = params[0];
					
					// stop current playback
					Stop("PlayArtist");
					ClearNextTrack(); 
					resetPlayingPosition();
	
					// cancel previous background job
					if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
						_backgroundPlaylistLoaderThread.interrupt();
							
					// Offline mode falls back to the artist's own track list even when shuffle is
					// requested.
					if (shuffle && !WCFClient.IsOffline())
					{
						// get the first 50 songs
						TrackResponse r = TrackService.ShuffleByArtist(artist.ArtistId(), 0, 50, false);
						tracksToAdd = r.Value();
					}
					else // Play artist
					{
						tracksToAdd = artist.GetTracks(0, 50, sortId, null);
					}
	
					Playlist playlist = Playlist.create(10, artist.Name(), artist, 0, 0, false);
					playlist.addTracks(tracksToAdd);
					playlist.IsShuffled(shuffle);
					
					AllocateQueue(playlist);
	
					PlayFromPosition(0);
	
					// update play count
					playlist.UpdatePlayCount();
					artist.UpdateLastUsed();

					// The loader checks that the loaded playlist still has this id before adding,
					// so a loader left from an earlier queue stops on its own.
					_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Artist>("Load Playlist for Artist: " + params[0].Name(), 
							playlist, artist, new OnGetTracks<Artist>()
							{
								@Override
								public Track[] onGet(Artist a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
								{
									Track[] tracksToAdd = null;
									
									if (shuffle && !WCFClient.IsOffline())
									{
										TrackResponse serverResponse = TrackService.ShuffleByArtist(a_entity.ArtistId(),
												a_offset, 50, false);
										tracksToAdd = serverResponse.Value();
									}
									else // Play artist
									{
										tracksToAdd = a_entity.GetTracks(a_offset, 50, sortId, null);
									}
									return tracksToAdd;
								}
							});	
					_backgroundPlaylistLoaderThread.start();  // start filling out the artist playlist
					return playlist;
				}
			}
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				PlayFromPosition(0);
				if (showPlayer)
					EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start(artistToPlay);
	}

	/**
	 * Builds a server-shuffled genre queue from the first 50 tracks and loads the rest in the
	 * background. In offline mode the shuffles table is first refilled with the genre's downloaded
	 * tracks in random order. An empty first page throws before any queue is built.
	 */
	public void ShuffleGenre(final Context a_context, final Genre genreToPlay)
	{
		LongTask<Genre, String, Playlist> task = new LongTask<Genre, String, Playlist>(a_context, "Loading genre songs to play...")
		{
			@Override
			protected Playlist DoWork(Genre... params) throws ServerDataRequestException, Exception
			{
				EventBus.QueueEvents().loading(true, "Starting genre playback", "Please wait...");
				GA.sendView("ShuffleGenre"); 
				Genre genre = params[0];
				
				// stop current playback
				Stop("ShuffleGenre");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();

				// Runs before the TrackService call so the table holds this genre's order when
				// that call runs offline.
				if (WCFClient.IsOffline())
					DB.Execute("ShuffleGenre", params[0].GenreId(), new OnParameterizedDbExecute<Object, Integer>()
					{
						@Override
						public Object run(SQLiteDatabase db, Integer param)
						{
							db.delete(DB.TABLE_SHUFFLES, null, null);
							// randomblob(16) gives each row a random sort key, so the inserted
							// order is a fresh shuffle every time.
							String sql = "INSERT INTO " + DB.TABLE_SHUFFLES + " ( offline_track_id ) "
								+ " SELECT track_id FROM " + DB.TABLE_TRACKS
								+ " WHERE genre_id = " + param
								+ " AND downloaded_f = 1" // only those tracks that we have downloaded
								+ " ORDER BY randomblob(16)";
							db.execSQL(sql);
							return null;
						}
					});
				
				// get 50 songs
				TrackResponse r = TrackService.ShuffleByGenre(params[0].GenreId(),  0, 50);
				Track[] tracksToAdd = r.Value();
				if ((tracksToAdd == null) || (tracksToAdd.length == 0))
					throw new Exception("Did not find any songs for '" + genre.n + "' genre.");

				Playlist playlist = Playlist.create(10, genre.Name(), genre, false, 0, 0, 
						tracksToAdd[0].ArtistName(), tracksToAdd[0].AlbumName(), tracksToAdd[0].AlbumHash());
				playlist.addTracks(tracksToAdd);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				
				setPlayingPosition(0);

				// update play count
				playlist.UpdatePlayCount(); 

				// background load tracks
				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Genre>("Load Playlist for Genre: " + params[0].n, 
						playlist, params[0], new OnGetTracks<Genre>()
				{
					@Override
					public Track[] onGet(
							Genre a_entity, int a_offset)
									throws ServerDataRequestException,
									InvalidOperationInOfflineModeException
					{
						return TrackService.ShuffleByGenre(a_entity.GenreId(), a_offset, 50).Value();
					}
				});
				_backgroundPlaylistLoaderThread.start();
				
				return playlist;
			}	
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				
				PlayFromPosition(0);
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start(genreToPlay);
	}
	
	/**
	 * Same flow as ShuffleGenre for a genre group, without the offline table refill.
	 */
	public void ShuffleGenreGroup(final Context a_context, final GenreGroup genreGroupToPlay)
	{
		LongTask<GenreGroup, String, Playlist> task = new LongTask<GenreGroup, String, Playlist>(a_context, "Loading genre songs to play...")
		{
			@Override
			protected Playlist DoWork(GenreGroup... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				EventBus.QueueEvents().loading(true, "Starting genre group playback", "Please wait...");
				GA.sendView("ShuffleGenreGroup"); 
				GenreGroup group = params[0];
				
				// stop current playback
				Stop("ShuffleGenreGroup");
				ClearNextTrack(); 
				resetPlayingPosition();
				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();

				// get the first 50 songs
				TrackResponse r = TrackService.ShuffleByGenreGroup(params[0].Id, 0, 50);
				Track[] tracksToAdd = r.Value();
				if ((tracksToAdd == null) || (tracksToAdd.length == 0))
					throw new Exception("Did not find any songs for '" + group.Name + "' genre group.");

				Playlist playlist = Playlist.create(10, group.Name, group, false, 0, 0,
						tracksToAdd[0].ArtistName(), tracksToAdd[0].AlbumName(), tracksToAdd[0].AlbumHash());
				playlist.addTracks(tracksToAdd);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				setPlayingPosition(0); 
				// update play count
				playlist.UpdatePlayCount(); 
				
				// background load tracks
				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<GenreGroup>("Load Playlist for Genre: " + group.Name, 
						playlist, group, new OnGetTracks<GenreGroup>()
				{
					@Override
					public Track[] onGet(GenreGroup a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return TrackService.ShuffleByGenreGroup(a_entity.Id, a_offset, 50).Value();
					}
				});
				
				_backgroundPlaylistLoaderThread.start();

				return playlist;
			}
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				
				PlayFromPosition(0);
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start(genreGroupToPlay);
	}

	/**
	 * True while a background loader thread object exists; the thread clears the field when it
	 * finishes.
	 */
	public boolean IsBackgroundLoadActive()
	{
		return _backgroundPlaylistLoaderThread != null;
	}

	public void ShuffleAll(final Context a_context,final boolean a_favoriteSongs)
	{
		if(a_favoriteSongs)
		{
			ShuffleAllFavoriteSongs(a_context);
		}
		else
		{
			ShuffleAllSongs(a_context);
		}
	}
	
	/**
	 * Starts the shuffle of all songs: fetches the first 50 of the server's shuffled list, builds
	 * the playlist with the server's total count and starts playing. No background loader is
	 * started here.
	 */
	private void ShuffleAllSongs(final Context a_context)
	{
		LongTask<String, String, Playlist> task = new LongTask<String, String, Playlist>(a_context, "Shuffling all songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception
			{
				EventBus.QueueEvents().loading(true, "Shuffling all songs", "Please wait...");
				GA.sendView("ShuffleAll"); 
				
				// stop current playback
				Stop("ShuffleAllSongs");
				ClearNextTrack(); 
				resetPlayingPosition();
				_shuffledPosition = 0;

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				String playlistName = "Shuffle All Songs";
				if (WCFClient.IsOffline())
					playlistName += " (offline)";

				// The name carries an offline suffix so the offline list is stored apart from the
				// online one.
				ShuffleResponse r = com.calrazo.homedj.api.WebApiTrack.ShuffleAll(playlistName, -1, 50); 
				if (r.Value().length == 0)
					throw new NotFoundException("No songs found to shuffle");

				// r.Count() is the size of the whole server list, passed to the playlist so the
				// top-ups know where the list ends.
				Playlist playlist = Playlist.createForShuffleAllSongs(playlistName, r.Value()[0], r.Count());
				playlist.addTracks(r.Value());
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 
				return playlist;					
			}
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}
	
	/**
	 * Shuffles favorite songs. Offline mode refills the shuffles table with all downloaded tracks
	 * in random order, the first 50 favorites start playing, and a background loader pages in the
	 * rest.
	 */
	private void ShuffleAllFavoriteSongs(final Context a_context)
	{
		
		LongTask<String, String, Playlist>  task = new LongTask<String, String, Playlist>(a_context, "Loading your favorite songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception
			{
				EventBus.QueueEvents().loading(true, "Shuffling favorite songs", "Please wait...");
				GA.sendView("ShuffleAllFavoriteSongs"); 
				
				// stop current playback
				Stop("ShuffleAllFavoriteSongs");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				if (WCFClient.IsOffline())
					DB.Execute("ShuffleAll", new OnDbExecute<Object>()
					{
						@Override
						public Object run(SQLiteDatabase db)
						{
							db.delete(DB.TABLE_SHUFFLES, null, null);
							String sql = "INSERT INTO " + DB.TABLE_SHUFFLES + " ( offline_track_id ) "
								+ " SELECT track_id FROM " + DB.TABLE_TRACKS
								+ " WHERE downloaded_f = 1" // only those tracks that we have downloaded
								+ " ORDER BY randomblob(16)";
							db.execSQL(sql);
							return null;
						}
					});
				
				TrackResponse r = TrackService.ShuffleAllFavoriteSongs(0,50);
				String playlistName = "Shuffle Favorite Songs";
				// The first track names the playlist, so an empty result fails here before the
				// queue is replaced.
				Playlist playlist = Playlist.createForShuffleAllFavoriteSongs(playlistName, r.Value()[0]);
				playlist.addTracks(r.Value());
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 

				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Void>("Shuffle Favorite Songs", 
						playlist, null, new OnGetTracks<Void>()
				{
					@Override
					public Track[] onGet(Void a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return TrackService.ShuffleAllFavoriteSongs(a_offset,50).Value();
					}
				});				
				_backgroundPlaylistLoaderThread.start();  // start filling out the playlist
				return playlist;
			}
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}
	
	// Re-shuffles all songs when the shuffle-all list has changed on the server
	private void reshuffleAllIfNeeded(String who)
	{
		if (this.Playlist() != null)
		{
			if (this.Playlist().Type() == 20)
			{
				// Runs only when the preference allows it and playback is running; the server
				// check runs on a LongTask, and ShuffleAllSongs restarts the shuffle only if the
				// server reports a changed list.
				if (Preferences.Current().Auto_ShuffleAll() && this.IsPlaying())
				{
					InteractionLogging.Action(NowPlayingQueue.class, "reshuffleAllIfNeeded", who);
					
					new LongTask<Integer, Integer, Boolean>(GetContext(), "Re-shuffle All. Library changed")
					{
						@Override
						protected Boolean DoWork(Integer... params) throws Throwable
						{
							
							return WebApiPlaylist.IsShuffleAllListChanged();
						}
						
						@Override
						protected void Completed(Boolean result)
						{
							if (result)
								ShuffleAllSongs(Context);
						}
					}.Start();
				}
			}
		}
	}
	
	/**
	 * Shuffles tracks added within relativeDaysPast days. It refuses offline mode and throws when
	 * the server returns nothing, after stopping playback but before the queue is replaced.
	 */
	public void ShuffleJustAdded(final Context a_context,final int relativeDaysPast)
	{
		LongTask<String, String, Playlist>  task = new LongTask<String, String, Playlist>(a_context, "Shuffling recently added songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				EventBus.QueueEvents().loading(true, "Shuffling just added songs", "Please wait...");
				GA.sendView("ShuffleJustAdded"); 
				
				// stop current playback
				Stop("ShuffleJustAdded");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				// This list comes only from the server, so offline mode stops here with an
				// exception.
				if (WCFClient.IsOffline())
					throw new InvalidOperationInOfflineModeException();
				
				// get recently added
				Track[] tracks = WebApiTrack.ShuffleJustAdded(0, 50, relativeDaysPast);
				
				if (tracks == null || tracks.length == 0)
					throw new NotFoundException("No songs found");
				
				String playlistName = "Recently Added Songs";
				Playlist playlist = Playlist.createForShuffleAllFavoriteSongs(playlistName, tracks[0]);
				playlist.addTracks(tracks);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 

				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Void>("Shuffling recently added songs...", 
						playlist, null, new OnGetTracks<Void>()
				{
					@Override
					public Track[] onGet(Void a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return WebApiTrack.ShuffleJustAdded(a_offset,50, relativeDaysPast);
					}
				});
				_backgroundPlaylistLoaderThread.start();  // start filling out the playlist
				return playlist;
			}
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}
	
	/**
	 * Same flow as ShuffleJustAdded for recently played tracks.
	 */
	public void ShuffleJustPlayed(final Context a_context, int relativeDaysPast)
	{
		LongTask<String, String, Playlist>  task = new LongTask<String, String, Playlist>(a_context, "Shuffling recently played songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				EventBus.QueueEvents().loading(true, "Shuffling just played songs", "Please wait...");
				GA.sendView("ShuffleJustPlayed"); 
				
				// stop current playback
				Stop("ShuffleJustPlayed");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				if (WCFClient.IsOffline())
					throw new InvalidOperationInOfflineModeException();
				
				// get recently played
				Track[] tracks = WebApiTrack.ShuffleJustPlayed(0, 50, relativeDaysPast);
				
				if (tracks == null || tracks.length == 0)
					throw new NotFoundException("No songs found");
				
				String playlistName = "Recently Played Songs";
				Playlist playlist = Playlist.createForShuffleAllFavoriteSongs(playlistName, tracks[0]);
				playlist.addTracks(tracks);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 

				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Void>("Shuffling recently played songs...", 
						playlist, null, new OnGetTracks<Void>()
				{
					@Override
					public Track[] onGet(Void a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return WebApiTrack.ShuffleJustPlayed(a_offset,50, relativeDaysPast);
					}
				});
				_backgroundPlaylistLoaderThread.start();  // start filling out the playlist
				return playlist;
			}
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}	

	
    /**
     * Carries the PlayPlaylist and ResumePlaylist settings into the task and back to Completed, so
     * DoWork can swap in a local or offline playlist and change the start index.
     */
    private class PlayPlaylistArgs{
    	public Playlist playlist;
    	public boolean shuffle;
    	public int startIndex;
    	public boolean showPlayer;
    	public int seekTo;    	
    }
    
   	
    /**
     * Plays a folder's tracks, shuffled on the server or in the given sort order, starting at
     * startFromTrackId when it is in the first page of 50 and otherwise at 0; later pages come
     * from a background loader.
     */
    public void PlayFolder(final Context context, FolderItem folderToPlay, final boolean shuffle, final OrderBy.OrderByEnum sort, final long startFromTrackId){
    	LongTask<FolderItem, String, Playlist> task = new LongTask<FolderItem, String, Playlist>(context, "Loading folder songs to play...") {
			@Override
			protected Playlist DoWork(FolderItem... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException {
				EventBus.QueueEvents().loading(true, "Starting folder playback", "Please wait...");
				GA.sendView("PlayFolder");
				
	            final FolderItem folder = params[0];
	            if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
							            
				Stop("PlayFolder");
				ClearNextTrack();
				resetPlayingPosition();
	            	            	            
				TrackResponse r;
				if (shuffle)
	            	r = TrackService.ShuffleByFolder(params[0].GetId(), 0, 50, false);
	            else
	            	r = TrackService.GetListByFolder(folder.GetId(), 0, 50, sort);
				
				// get list of tracks
				Track[] tracksToAdd = r.Value(); 
				
				// An empty folder throws before any playlist is built.
				if (tracksToAdd == null || tracksToAdd.length == 0)
					throw new Exception("No songs found for folder: " + folder.n);
				
	            // create playlist and add tracks
	        	Playlist playlist = Playlist.create(10, folder.n, folder, 0, 0, false, tracksToAdd[0]);
	        	playlist.addTracks(tracksToAdd);
	        	playlist.IsShuffled(shuffle);
	        	
	        	// allocate queue
	        	AllocateQueue(playlist);
	     
	        	
	        	// specified a starting track
				if (startFromTrackId > 0) {
					// Only the first page is loaded at this point, so a start track beyond the
					// first 50 falls back to index 0.
					int pos = 0;
					boolean found = false;
					for (TrackPlayer player : _currentQueue) {
						if (player.get_Item().Track.id == startFromTrackId) {
							found = true;
							break;
						}
							
						pos++;
					}
					
					if (found)
						PlayFromPosition(pos);
					else
						PlayFromPosition(0);
				}
				else {
					PlayFromPosition(0);
				}
					
				playlist.UpdatePlayCount();
								
			    // load the rest of the folder's songs in the background
			    _backgroundPlaylistLoaderThread = new BackgrounLoadThread<FolderItem>("Loading songs from folder: " + folder.n, playlist, folder, new OnGetTracks<FolderItem>() {
					// The loader reuses the same shuffle flag and sort order, so later pages
					// continue the first page's order.
					@Override
					public Track[] onGet(FolderItem folder, int offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
						return shuffle ? TrackService.ShuffleByFolder(folder.GetId(), offset, 50, false).Value() : TrackService.GetListByFolder(folder.GetId(), offset, 50, sort).Value();
					}
				});
			    _backgroundPlaylistLoaderThread.start();
	            
	        	return playlist;
			}

			@Override
			protected void Completed(Playlist result) {
				EventBus.QueueEvents().loading(false, "", "");						
				EventBus.UIEvents().showPlayer();
			}	
		};
		task.Start(folderToPlay);		
	}
	
    /**
     * Repeat-all can always move on; otherwise there must be a later entry. Example: at index 9 of
     * 10 this returns false without repeat-all.
     */
    public boolean CanMoveNext(){
    	return (this.GetRepeatMode() == 1) ?  true : (getPlayingPosition() + 1) < this.Queue().size();
    }
    public boolean CanMovePrev(){
    	// a track that has played past position 15 can always move back
    	TrackPlayer player = get_CurrentTrack();
    	if (player != null && player.GetCurrentPosition() > 15)
    		return true;
    	else 
    		return getPlayingPosition() > 0;
    }
    
	/**
	 * Plays one track as its own single-entry playlist.
	 */
	public void PlayTrack(final Context context, long trackId) {
    	LongTask<Long, String, Playlist> task = new LongTask<Long, String, Playlist>(context, "Loading song to play...") {
			@Override
			protected Playlist DoWork(Long... params) throws Exception, TrackNotFoundException, ServerDataRequestException {
	        	GA.sendView("PlayTrack");
	            	            				
				Stop("PlayTrack");
				ClearNextTrack();
				resetPlayingPosition();
	        
				// load the track
				Track t = Track.Get(params[0]);
				Track[] tracks = { t };
	                    	
			    // create playlist and add tracks
				Playlist playlist = Playlist.create(10, t.n, t, 0, 0, false);
	        	playlist.addTracks(tracks);
	        	playlist.IsShuffled(false);
 	        	        	
	        	// allocate queue
	        	AllocateQueue(playlist);
	        	
	            // Both checks guard against an empty queue, in which case nothing plays and the
	            // player screen stays closed.
	            if (Queue().size() > 0)
	            	PlayFromPosition(0);		 
	            	            	            
	        	return playlist;
			}
			
			@Override
			protected void Completed(Playlist result) {
	            if (Queue().size() > 0)
	            	EventBus.UIEvents().showPlayer();
			}		
		};
		task.Start(trackId);
	}
	
	/**
	 * Plays a saved playlist from startIndex. In offline mode, playlists other than type 2 are
	 * copied into an offline playlist filled by addPlaylistToOfflineQueue; type 2 is copied into a
	 * local playlist, and other types are queued directly. Completed then plays from startIndex.
	 */
	public void PlayPlaylist(Context context, final Playlist playlist, final int startIndex, final boolean shuffle, final boolean showPlayer) {
		PlayPlaylistArgs args = new PlayPlaylistArgs();
		args.playlist = playlist;    
		args.startIndex = startIndex;
		args.shuffle = shuffle;
		args.showPlayer = showPlayer;
		
    	LongTask<PlayPlaylistArgs, String, PlayPlaylistArgs> task = new LongTask<NowPlayingQueue.PlayPlaylistArgs, String, PlayPlaylistArgs>(context, "Loading playlist songs to play...") {			
			@Override
			protected PlayPlaylistArgs DoWork(PlayPlaylistArgs... params) throws ServerDataRequestException, Exception {
				EventBus.QueueEvents().loading(true, "Starting playlist playback", "Please wait...");
				
				Stop("PlayPlaylist");
				ClearNextTrack();				
				resetPlayingPosition();
				
				// if we are in offline mode then change the playlist to an offline one
				 Playlist playlist = params[0].playlist;
				 
				 // The offline name gets its suffix only once, so an offline copy of an offline
				 // copy keeps the same name.
				 if (WCFClient.IsOffline() && playlist.Type() != 2) {
					String offlinePlaylistName = (params[0].playlist.Name().endsWith("(offline)")) 
							? params[0].playlist.Name() : params[0].playlist.Name() + " (offline)";
					Playlist offlinePlayList = Playlist.create(10, offlinePlaylistName, params[0].playlist, true);
					
					// clear() drops the old queue and playlist before the offline copy becomes
					// _playList, so the duplicate checks in addPlaylistToOfflineQueue start from
					// an empty queue.
					clear(); // start afresh
					_playList = offlinePlayList;
					addPlaylistToOfflineQueue(playlist);
					
					params[0].playlist = offlinePlayList;
				 } else {
					 playlist.UpdatePlayCount(); // update play count online or offline 
					 
					 // Type 2 is copied into a local playlist and the rest of the flow continues
					 // on that copy.
					 if (playlist.Type() == 2) {
				        Playlist localPlaylist = Playlist.create(playlist);
				        if (localPlaylist == null)
				        	throw new NullPointerException("Failed to load Server playlist.");
				        
			        	localPlaylist.IsShuffled(params[0].shuffle);
			        	AllocateQueue(localPlaylist);
			        	setPlayingPosition(params[0].startIndex);
			        	localPlaylist.UpdatePlayCount();
			        	
			        	// continue with the local copy of the playlist
			        	params[0].playlist = localPlaylist;			        	
					 } else {
			        	playlist.IsShuffled(params[0].shuffle);
			        	AllocateQueue(params[0].playlist);
			        	setPlayingPosition(params[0].startIndex);
					 }
				 }
				
				return params[0];
			}
			
			@Override
			protected void Completed(PlayPlaylistArgs result) {	
				EventBus.QueueEvents().loading(false, "", "");
				PlayFromPosition(result.startIndex);
				if (result.showPlayer)
					EventBus.UIEvents().showPlayer();
			}		
		};
		task.Start(args);
	}

	/**
	 * Reloads a playlist and resumes at its bookmark. startIndex starts at -100 and is replaced
	 * when the bookmarked track is found; Completed only updates the UI, so playback starts from
	 * DoWork when autoPlay is set.
	 */
	public void ResumePlaylist(Context context, Playlist playlist, final boolean showPlayer, final boolean autoPlay) {
		PlayPlaylistArgs args = new PlayPlaylistArgs();
		args.playlist = playlist;
		args.startIndex = -100;
		args.shuffle = playlist.IsShuffled();
		args.showPlayer = showPlayer;
		args.seekTo = 0;
		
    	LongTask<PlayPlaylistArgs, String, PlayPlaylistArgs> task = new LongTask<NowPlayingQueue.PlayPlaylistArgs, String, PlayPlaylistArgs>(context, "Loading playlist songs to play...") {			
			@Override
			protected PlayPlaylistArgs DoWork(PlayPlaylistArgs... params) throws ServerDataRequestException, Exception {
				EventBus.QueueEvents().loading(true, "Resuming playlist playback", "Please wait...");
				
				Stop("ResumePlaylist");
				ClearNextTrack();
				resetPlayingPosition();
				
				Playlist playlist = params[0].playlist;
				playlist.UpdatePlayCount();
				
	        	AllocateQueue(params[0].playlist);
	        	
	        	// When the bookmarked track is not in the queue the loop ends without setting a
	        	// position and without playing.
	        	long[] bookmark = playlist.getBookmark();
	        	// [0] = trackid, [1] = bookmark location
	        	if (null != bookmark && bookmark.length == 2) {
			        // look for track in current queue with id and set as start position
				    int len = Queue().size();
				    for (int i = 0; i < len; i++) {
				    	TrackPlayer item = _currentQueue.get(i);
				    	if (item.get_Item().Track.id == bookmark[0]) {
				    		params[0].startIndex = i;
				    		params[0].seekTo = (int) bookmark[1];
				    		
				    		setPlayingPosition(params[0].startIndex);
				    		if (autoPlay)
				    			PlayFromPosition(params[0].startIndex);				    		
				    		
						    // Waits up to five one-second polls for the player to prepare,
						    // stopping early if it is aborted, then seeks through the media-button
						    // bus so the seek takes the usual Seek path.
						    if (params[0].seekTo > 0) {
								try {
									// found a bookmark position to seek to...wait at most 5 seconds for playback to begin
									for (int wait = 0; wait < 5; wait++) {
										Thread.sleep(1000);
										if (get_CurrentTrack().isAborted)
											break;
										
										Logger.V.Write(this, "", "Waiting for prepare state...");
										if (get_CurrentTrack().isPrepared())
											break;
									}
									
									if (get_CurrentTrack().isPrepared() && get_CurrentTrack().isSeekable()) {
										Logger.D.Write(this, "", String.format("BOOKMARK: Restoring bookmark to %d", params[0].seekTo));
										EventBus.MediaButtonEvents().seek(params[0].seekTo);
									}
								}
								catch (Throwable e) {
									e.printStackTrace();
								}
						    }
				    		
					        return params[0];
				    	}
				    }				        
				} else {
					// no bookmark, so play from start
					setPlayingPosition(0);
					
					if (autoPlay)
						PlayFromPosition(0);					
				}
				
				return params[0];
			}
			
			@Override
			protected void Completed(PlayPlaylistArgs result) {	
				EventBus.QueueEvents().loading(false, "", "");
				if (result.showPlayer)
					EventBus.UIEvents().showPlayer();
			}		
		};
		task.Start(args);
	}

	/**
	 * Posts the cap toast through the handler so background threads can call it.
	 */
	public void showToastMaxPlaylistSizeReached() {
		_handler.obtainMessage(-1000).sendToTarget();
	}

	public void AddToNowPlaying(Context context, Track track, boolean toEndOfList) {
		List<Track> tracks = new ArrayList<Track>();
		tracks.add(track);
		
		AddToNowPlaying(context, tracks, toEndOfList);
	}

	/**
	 * Adds tracks after the current one, or at the end. Tracks already queued get id -1 and are
	 * skipped, which marks the caller's Track objects. Item ids come from expand so the saved
	 * order matches the queue. Returns the count added, negated when the cap was hit. Example:
	 * playing index 4, two new tracks go to 5 and 6.
	 */
	public void AddToNowPlaying(Context context, List<Track> tracks, boolean toEndOfList) {
		if (EnsureQueue("AddToNowPlaying")) {
			LongTask<List<Track>, Integer, Integer> task = new LongTask<List<Track>, Integer, Integer>(context, "Adding tracks to queue...") {
				@Override
				protected Integer DoWork(List<Track>... params) throws UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception {
					try {
						synchronized(_lock) {
							IsBusy = true;
							
							List<Track> tracks = params[0];
							int totalAdded = 0;
														
							// first trip through to see if any tracks can be added							
							int total = tracks.size();
							// First pass only counts; the inserts happen after expand has made
							// room for this many ids.
							for (Track t : tracks) {
								// does track already exist in queue?
								for (TrackPlayer player : Queue()) {
									if (player.get_Item().Track.id == t.id) {
										// The -1 marker is what the later loop tests for to skip
										// the track.
										t.id = -1;
										total--;
										break;
									}
								}								
							}
							
							// Nothing is saved or cleared when every track was already queued.
							if (total > 0) {
								try {
									// add after the current position or at the end
									int pos = getPlayingPosition();
									// Appending needs no shifted ids, so expand(0) just returns
									// the next free id; inserting shifts the ids after the current
									// item by total.
									long nextItemId = expand( toEndOfList ? 0 : total); // expand queue to accomodate tracks
									
									// Tracks without a title are treated as partial and fetched in
									// full by id; skipped entries still add a dot separator.
									if (TextUtils.isEmpty(tracks.get(0).n)) {
										StringBuilder ids = new StringBuilder();
										
										for (Track t : tracks) { 
											if (t.id > 0)
												ids.append(t.id);
											ids.append(".");
										}
										
										// partial set of tracks. retreive full tracks from the server
										Track[] fullTracks = WebApiTrack.GetListById(ids.toString());
										tracks = Arrays.asList(fullTracks);
										
										if (Logger.D.IsEnabled)
											Logger.D.Write(this, "", "Total number of tracks loaded: " + fullTracks.length);
									}
									
									for (Track t : tracks) {										
										// skip tracks found in the queue during the duplicate check
										if (t.id <= 0)
											continue;
				        				
										PlaylistItem newItem = new PlaylistItem();
										newItem.PlaylistId = _playList.Id();
										newItem.Track = t;
										newItem.PlaylistItemId = nextItemId++;
										
										pos++;
										totalAdded++;
										// pos is advanced before each insert so the tracks keep
										// their order right after the current one.
										if (AddToQueue ( toEndOfList ? -1 : pos,  new TrackPlayer(newItem)) == false)
											return totalAdded *-1; // reached max number of tracks in playlist
									}
								}
								finally {
				            		// Inserting near the current track may put a different entry
				            		// after it, so the prepared next player is dropped; the queue
				            		// is then saved with fresh item ids.
				            		if (!toEndOfList)
				            			ClearNextTrack(); // since queue may have changed contents around next track, it shoul be cleared						
				            		updatePlaylistFromQueue(); // update playlist from current queue
								}
								
								return totalAdded;
							}
					   }
					}
					finally {
						IsBusy = false;
					}
					
					return 0;
				}
	
				@Override
				protected void Completed(Integer result) {
					try {					
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", String.format("Added %d tracks.", result));
						
						// A negative result means the cap was reached; its absolute value is still
						// the number added. Example: -3 shows the cap toast and "3 songs added."
						if (result < 0) {
							result = Math.abs(result);
							showToastMaxPlaylistSizeReached();
						}
						
						if (result > 0)
							if (result == 1)
								PopText.show(Context, "One song added.", Toast.LENGTH_SHORT).show();
							else
								PopText.show(Context, String.format("%d songs added.", result), Toast.LENGTH_SHORT).show();
						else
							PopText.show(Context, "No Tracks Added.", Toast.LENGTH_SHORT).show();					
					}
					catch (Throwable ignored) {}
				}		
			};
			task.Start(tracks);     
		}
	}  

	/**
	 * Adds all favorites in pages of 50, checking for cancellation between steps. The first page
	 * calls expand with no base id; later pages pass the running id, so the shifted range
	 * continues after the previous page.
	 */
	public void AddFavoriteSongsToNowPlaying(Context context, boolean toEndOfList) {
		if (EnsureQueue("AddFavoriteSongsToNowPlaying")) {
			LongTask<String, String, Integer> task = new LongTask<String, String, Integer>(context, "Adding favorite tracks to queue...") {
				@Override
				protected Integer DoWork(String... params) throws ServerDataRequestException {
					long nextPlaylistItemId = -1;
					int offset = 0;
					int totalAdded = 0;
					final int limit = 50;
		        								
					try {
						synchronized(_lock) {
							IsBusy = true;
							TrackResponse r = TrackService.ShuffleAllFavoriteSongs(offset, limit);
							Track[] tracks = r.Value();
							if (Logger.D.IsEnabled) {
								Logger.D.Write(this, "", "FOUND " + tracks.length + " songs for artist");
							}
							
				        	// The loop ends on the first empty page; a page shorter than 50 is not
				        	// treated as the last one.
				        	while (tracks != null && tracks.length > 0) {
							    if (this.isCancelled()) return totalAdded; // cancelled 
								// check for duplicates								
								int total = tracks.length;
								
								for (Track t : tracks) {
									if (this.isCancelled()) return totalAdded; // cancelled 
									
									// does track already exist in queue?
									for (TrackPlayer player : Queue()) {
										if (player.get_Item().Track.id == t.id) {
											t.id = -1;
											total--;
										}
									}										
								}
								
					            if (Logger.D.IsEnabled) {
									Logger.D.Write(this, "", "ABOUT TO LOAD  " + total + " songs");
								}
					            
					            if (total > 0) {		    	
					        	    // pos is the playing index when inserting after it and is
					        	    // advanced before each insert; -1 appends.
					        	    int pos = (toEndOfList) ? -1 : getPlayingPosition();
					        	    
	
					        	    if (offset == 0)
					        	    	nextPlaylistItemId = expand(toEndOfList ? 0 : total);
					        	    else
					            	    nextPlaylistItemId = expand(nextPlaylistItemId, toEndOfList ? 0 : total);
					                
					        	    for (Track t : tracks) {
					        	    	// skip any negative id tracks since we found during duplicate check
					        	    	if (t.id <= 0)
					        	    		continue;
					        	    	
					        	    	if (!toEndOfList)
					        	    		pos++;
					        	    	
					        			PlaylistItem newItem = new PlaylistItem();
					        			newItem.PlaylistId = _playList.Id();
					        			newItem.Track = t;
					        			newItem.PlaylistItemId = nextPlaylistItemId++;
					        			
					        			totalAdded++;
					        			if (AddToQueue ( toEndOfList ? -1 : pos,  new TrackPlayer(newItem)) == false)
					        				return totalAdded *-1; // reached max number of tracks in playlist
					        		}
					                
					                publishProgress(String.format("Added %d songs", totalAdded));
					            }
					            
					            // The prepared next track is cleared once after the first page;
					            // the finally clause covers the case where no page was handled.
					            if (offset == 0)
					            	ClearNextTrack(); // clear the queued next track after the first batch
					            
					            offset += limit;
					            if (this.isCancelled()) return totalAdded; // cancelled
					            
						        r = TrackService.ShuffleAllFavoriteSongs(offset, limit);
								tracks = r.Value();
								if (Logger.D.IsEnabled) {
									Logger.D.Write(this, "", "FOUND " + tracks.length + " songs for artist");
								}
						        
						        if (this.isCancelled()) return totalAdded; // cancelled						        
				            }
						}
					}				
				    finally {
				    	try {
			            	if (offset == 0)
			            		ClearNextTrack(); // clear the queued next track if no batch was loaded						
		            		updatePlaylistFromQueue(); // update playlist from current queue
						}
						catch (Throwable ignored) {}

						IsBusy = false;		
				    }										
					
					return totalAdded;
		        }

				@Override
			    protected void Completed(Integer result) {	
					try {
						if (result < 0) {
							result = Math.abs(result);
							showToastMaxPlaylistSizeReached();
						}						
						
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", String.format("Added %d tracks.", result));
						
						if (result > 0)
							if (result == 1)
								PopText.show(Context, "One song added.", Toast.LENGTH_SHORT).show();
							else
								PopText.show(Context, String.format("%d songs added.", result), Toast.LENGTH_SHORT).show();
						else
							PopText.show(Context, "No Tracks Added.", Toast.LENGTH_SHORT).show();	
					}
					catch (Throwable ignored) {}	        	
		        }		
			};
			task.Start();
		}
	}


	/**
	 * Adds a genre's tracks page by page, shuffled on the server or sorted by sortId, with the
	 * same duplicate marking, expand ids and cap handling as the other overloads. complete is
	 * called when the task finishes.
	 */
	public void AddToNowPlaying(final Context context, final Genre genre,
			final int sortId, final boolean shuffle,
			final boolean toEndOfList, LongTask.OnLongTaskComplete<Integer> complete) {
		if (!EnsureQueue("AddToNowPlaying"))return;

		LongTask<Genre, String, Integer> task = new LongTask<Genre, String, Integer>(
				context, "Adding tracks to queue...") {

			@Override
			protected Integer DoWork(Genre... p) throws ServerDataRequestException {
				int added = 0;
				int pageSize = 50;
				int pageIdx = 0;
				Genre genre = p[0];

				try {
					synchronized (NowPlayingQueue._lock) {
						IsBusy = true;
						Track[] songs = null;
						TrackResponse res = null;
						if (shuffle)
							res = TrackService.ShuffleByGenre(genre.id, pageIdx,
									pageSize);
						else
							res = TrackService.GetListByGenre(genre.id,
									pageIdx, pageSize, OrderBy
											.GetValue(sortId));
						
						// A missing page is an error rather than an empty result; the finally
						// clause still saves whatever was added.
						if(res == null || res.Value() == null)
							throw new NullPointerException("Failed to load genre songs");
						
						songs = res.Value();

						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "",
									"FOUND " + songs.length + " songs for artist");

						while (songs != null && songs.length > 0) {
							if (isCancelled()) {
								return added;
							}
							// check for dups. If we find some set them to -1
							// so we can skip them.
							int cnt = songs.length;
							for (Track s : songs) {
								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
								for (TrackPlayer pp : NowPlayingQueue.this
										.Queue()) {
									if (pp.get_Item().Track.id == s.id) {
										s.id = -1;
										cnt--;
									}
								}

							}
							if (Logger.D.IsEnabled)
								Logger.D
										.Write(this, "",
												"ABOUT TO LOAD  " + cnt
														+ " songs");
							if (cnt > 0) {
								int nowPos = -1;
								if (toEndOfList == false)
									nowPos = getPlayingPosition();// advanced by one per track in the loop below
								
								// Ids are reserved per page, so each page lands right after the
								// current item's id range at the time it arrives.
								long id = expand(toEndOfList ? 0 : cnt);
								for (Track s : songs) {
									if (s.id > 0) {
										if (toEndOfList == false)
											nowPos++;
										PlaylistItem newitem = new PlaylistItem();
										newitem.PlaylistId = NowPlayingQueue.this._playList
												.Id();
										newitem.Track = s;
										newitem.PlaylistItemId = id++;
										added++;

										if (!AddToQueue(nowPos, new TrackPlayer(
												newitem))) {
											return added * -1;
										}

									}

								}
								this.publishProgress(String.format(
										"Added %d songs", added));
							}

							if (pageIdx == 0)
								NowPlayingQueue.this.ClearNextTrack();

							// pageIdx is an item offset, not a page number, so it grows by the
							// page size.
							pageIdx += pageSize;

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
							
							if (shuffle)
								res = TrackService.ShuffleByGenre(genre.id, pageIdx,
										pageSize);
							else
								res = TrackService.GetListByGenre(genre.id,
										pageIdx, pageSize, OrderBy
												.GetValue(sortId));

							if(res == null || res.Value() == null)
								throw new NullPointerException("Failed to load genre songs");
							
							songs = res.Value();

							if (Logger.D.IsEnabled)
								Logger.D.Write(this, "",
										"FOUND " + songs.length
												+ " songs for artist");

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
						}
					}
					return added;
				} finally {
					try {
						if (pageIdx == 0)
							NowPlayingQueue.this.ClearNextTrack();

						NowPlayingQueue.this.updatePlaylistFromQueue();
					} catch (Throwable e) {

					}

					IsBusy = false;
				}

			}

			@Override
			protected void Completed(Integer result) {
				try {
					// a negative result means the queue reached its maximum size
					if (result < 0) {
						result = Math.abs(result);
							NowPlayingQueue.this
									.showToastMaxPlaylistSizeReached();
					}

					if (Logger.D.IsEnabled)
						Logger.D.Write(this, "",
								String.format("Added %d tracks.", result));

					if (result > 0) {
						if (result == 1) {
							PopText.show(Context, "One song added.",
									Toast.LENGTH_SHORT).show();
						} else {
							PopText.show(
									Context,
									String.format("%d songs added.", result),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						PopText.show(Context, "No Tracks Added.",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable e) {
				}
			}

		};

		task.setOnCompleteListener(complete);
		task.Start(genre);

	}

	/**
	 * Fills the queue with a playlist's stored items page by page for offline play, appending and
	 * skipping tracks already present. The finally call to updatePlaylistFromQueue renumbers every
	 * entry 1..n before the queue is saved.
	 */
	private int addPlaylistToOfflineQueue(Playlist playlist) throws ServerDataRequestException{
		int added = 0;
		int pageSize = 50;
		int pageIdx = 0;

		try {
			synchronized (NowPlayingQueue._lock) {
				IsBusy = true;
				PlaylistItem[] playlistItems = PlaylistItem.GetItems(playlist.Id(),
						playlist.Type(), pageIdx, pageSize);

				while (playlistItems != null && playlistItems.length > 0) {
					// check for dups. If we find some set them to -1 so we
					// can skip them.
					int cnt = playlistItems.length;
					
					for (PlaylistItem plItem : playlistItems) {
						
						for (TrackPlayer pp : NowPlayingQueue.this
								.Queue()) {
							if (pp.get_Item().Track.id == plItem.Track.id) {
								plItem.Track.id = -1;
								cnt--;
							}
						}

					}
					if (Logger.D.IsEnabled)
						Logger.D
								.Write(this, "",
										"ABOUT TO LOAD  " + cnt
												+ " songs");
					if (cnt > 0) {
						
						int nowPos = -1;

						// Ids start at 1 on every page; they are replaced by the renumbering in
						// finally.
						long id = 1;
						
						for (PlaylistItem plItem : playlistItems) {
							if (plItem.Track.id > 0) {
								
								PlaylistItem newitem = new PlaylistItem();
								newitem.PlaylistId = NowPlayingQueue.this._playList
										.Id();
								newitem.Track = plItem.Track;
								newitem.PlaylistItemId = id++;
								
								added++;

								if (!AddToQueue(nowPos, new TrackPlayer(
										newitem))) {
									return added * -1;
								}
	
							}

						}
					}
						
					// Drops any prepared next player after the first page, as the other paged adds
					// do.
					if (pageIdx == 0)
						NowPlayingQueue.this.ClearNextTrack();

					pageIdx += pageSize;

					playlistItems = PlaylistItem.GetItems(playlist.Id(),
							playlist.Type(), pageIdx, pageSize);
				}
			}
			return added;
		} finally {
			try {

				NowPlayingQueue.this.updatePlaylistFromQueue();
			} catch (Throwable e) {

			}

			IsBusy = false;
		}
	}
	
	/**
	 * Adds a stored playlist's items after the current track or at the end, page by page from the
	 * local tables, with cancellation checks between steps and the same duplicate and cap handling
	 * as the other overloads.
	 */
	public void AddToNowPlaying(final Context context,
			final Playlist playlist, final boolean toEndOfList,
			LongTask.OnLongTaskComplete<Integer> complete) {

		if (EnsureQueue("AddToNowPlaying")) {
			LongTask<Playlist, String, Integer> task = new LongTask<Playlist, String, Integer>(
					context, "Adding tracks to queue...") {

				@Override
				protected Integer DoWork(Playlist... p) throws ServerDataRequestException  {
					int added = 0;
					int pageSize = 50;
					int pageIdx = 0;
					Playlist playlist = p[0];

					try {
						synchronized (NowPlayingQueue._lock) {
							IsBusy = true;
							PlaylistItem[] playlistItems = PlaylistItem.GetItems(playlist.Id(),
									playlist.Type(), pageIdx, pageSize);
							
							while (playlistItems != null && playlistItems.length > 0) {
								if (isCancelled()) {
									return added;
								}
								
								// check for dups. If we find some set them to -1 so we
								// can skip them.
								int cnt = playlistItems.length;
								
								for (PlaylistItem plItem : playlistItems) {
									// don't let this go on forever
									if (isCancelled()) {
										return added;
									}
									for (TrackPlayer pp : NowPlayingQueue.this
											.Queue()) {
										if (pp.get_Item().Track.id == plItem.Track.id) {
											plItem.Track.id = -1;
											cnt--;
										}
									}

								}
								if (Logger.D.IsEnabled)
									Logger.D
											.Write(this, "",
													"ABOUT TO LOAD  " + cnt
															+ " songs");
								if (cnt > 0) {
									int nowPos = -1;
									if (toEndOfList == false)
										nowPos = getPlayingPosition();// advanced by one per track in the loop below
									
									// Same id reservation as the genre overload: expand(0) to
									// append, or a shift of cnt ids after the current item to
									// insert.
									long id = expand(toEndOfList ? 0 : cnt);
									for (PlaylistItem plItem : playlistItems) {
										if (plItem.Track.id > 0) {
											if (toEndOfList == false)
												nowPos++;
											PlaylistItem newitem = new PlaylistItem();
											newitem.PlaylistId = NowPlayingQueue.this._playList
													.Id();
											newitem.Track = plItem.Track;
											newitem.PlaylistItemId = id++;
											
											added++;

											if (!AddToQueue(nowPos, new TrackPlayer(
													newitem))) {
												return added * -1;
											}

										}

									}
									this.publishProgress(String.format(
											"Added %d songs", added));

								}

								if (pageIdx == 0)
									NowPlayingQueue.this.ClearNextTrack();

								pageIdx += pageSize;

								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
								
								playlistItems = PlaylistItem.GetItems(playlist.Id(),
										playlist.Type(), pageIdx, pageSize);

								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
							}
						}
						return added;
					} finally {
						try {
							if (pageIdx == 0)
								NowPlayingQueue.this.ClearNextTrack();

							NowPlayingQueue.this.updatePlaylistFromQueue();
						} catch (Throwable e) {

						}

						IsBusy = false;
					}

				}

				@Override
				protected void Completed(Integer result) {
					try {
						// a negative result means the queue reached its
						// maximum size
						if (result < 0) {
							result = Math.abs(result);
								NowPlayingQueue.this
										.showToastMaxPlaylistSizeReached();
						
						}

						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "",
									String.format("Added %d tracks.", result));

						if (result > 0) {
							if (result == 1) {
								PopText.show(Context, "One song added.",
										Toast.LENGTH_SHORT).show();
							} else {
								PopText.show(
										Context,
										String.format("%d songs added.", result),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							PopText.show(Context, "No Tracks Added.",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Throwable e) {
					}
				}
			};

			task.setOnCompleteListener(complete);
			task.Start(playlist);
		}
	}

	/**
	 * Adds an artist's tracks ordered by release year, page by page, with the same duplicate and
	 * cap handling as the other overloads.
	 */
	public void AddToNowPlaying(final Context context, final Artist artist,
			final boolean toEndOfList, LongTask.OnLongTaskComplete<Integer> complete) {
		
		if (!EnsureQueue("AddToNowPlaying"))return;

		LongTask<Artist, String, Integer> task = new LongTask<Artist, String, Integer>(
				context, "Adding tracks to queue...") {

			@Override
			protected Integer DoWork(Artist... p) throws ServerDataRequestException {
				int added = 0;
				int pageSize = 50;
				int pageIdx = 0;
				try {

					synchronized (NowPlayingQueue._lock) {
						IsBusy = true;
						// The empty string is passed as the last argument of GetTracks, where
						// PlayArtist passes null.
						Track[] songs = p[0].GetTracks(pageIdx, pageSize,
								OrderBy.YEAR_RELEASED, "");
						
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "",
									"FOUND " + songs.length + " songs for artist");

						while (songs != null && songs.length > 0) {
							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}

							// check for dups. If we find some set them to -1 so
							// we can skip them.
							int cnt = songs.length;
							for (Track s : songs) {
								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
								for (TrackPlayer pp : NowPlayingQueue.this
										.Queue()) {
									if (pp.get_Item().Track.id == s.id) {
										s.id = -1;
										cnt--;
									}
								}

							}
							if (Logger.D.IsEnabled)
								Logger.D
										.Write(this, "",
												"ABOUT TO LOAD  " + cnt
														+ " songs");
							if (cnt > 0) {
								int nowPos = -1;

								if (toEndOfList == false)
									nowPos = getPlayingPosition();// advanced by one per track in the loop below
								
								long id = expand(toEndOfList ? 0 : cnt);
								for (Track s : songs) {
									if (s.id > 0) {
										if (toEndOfList == false)
											nowPos += 1;
										PlaylistItem newitem = new PlaylistItem();
										newitem.PlaylistId = NowPlayingQueue.this._playList
												.Id();
										newitem.Track = s;
										newitem.PlaylistItemId = id++;
										added++;

										if (!AddToQueue(nowPos, new TrackPlayer(
												newitem))) {
											return added * -1;
										}

									}

								}
								this.publishProgress(String.format(
										"Added %d songs", added));
							}

							if (pageIdx == 0)
								NowPlayingQueue.this.ClearNextTrack();

							pageIdx += pageSize;

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
							songs = p[0].GetTracks(pageIdx, pageSize,
									OrderBy.YEAR_RELEASED, "");
							if (Logger.D.IsEnabled)
								Logger.D.Write(this, "",
										"FOUND " + songs.length
												+ " songs for artist");

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
						}
					}
					return added;
				} finally {
					try {
						if (pageIdx == 0)
							NowPlayingQueue.this.ClearNextTrack();

						NowPlayingQueue.this.updatePlaylistFromQueue();
					} catch (Throwable e) {

					}

					IsBusy = false;
				}
			}

			@Override
			protected void Completed(Integer result) {
				try {

					// a negative result means the queue reached its maximum size
					if (result < 0) {
						result = Math.abs(result);
							NowPlayingQueue.this
									.showToastMaxPlaylistSizeReached();
					}

					if (Logger.D.IsEnabled)
						Logger.D.Write(this, "",
								String.format("Added %d tracks.", result));

					if (result > 0) {
						if (result == 1) {
							PopText.show(Context, "One song added.",
									Toast.LENGTH_SHORT).show();
						} else {
							PopText.show(Context,
									String.format("%d songs added.", result),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						PopText.show(Context, "No Tracks Added.",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable e) {

				}
			}

		};

		task.setOnCompleteListener(complete);
		task.Start(artist);

	}

	
	/**
	 * For type-20 playlists reports MixStyle(), which the shuffle-all top-ups treat as the end of
	 * the server list, instead of the loaded count; NextTrack compares against this size.
	 */
	public int size() {
		if (Playlist()!=null && Playlist().Type()==20) {
			return Playlist().MixStyle();
		}

		return Queue().size();
	}
	
    /**
     * Adds a folder's tracks in pages of 50. A single-file item is not expanded: DoWork stores its
     * track and returns -100 for end of list or -101 for after current, and Completed passes it to
     * the track overload. Gapless mode forces track-number order.
     */
    public void AddToNowPlaying(final Context context, final FolderItem folder, final OrderBy.OrderByEnum sortOrder, final boolean endOfList, LongTask.OnLongTaskComplete<Integer> onComplete){
        if(EnsureQueue("AddToNowPlaying")){
            LongTask<FolderItem, String, Integer> task = new LongTask<FolderItem, String, Integer>(context, "Adding tracks to queue..."){
                @Override
                protected Integer DoWork(FolderItem... params) throws ServerDataRequestException, InvalidOperationInOfflineModeException, TrackNotFoundException{

                    try{
                        int totalAdded = 0;

                        IsBusy = true;

                        // An item with a one-element id is reloaded by its id before IsFolder is
                        // checked.
                        if(params[0].id.length == 1){
                            params[0] = FolderItem.Get(params[0].GetId());
                        }
                        if(!params[0].IsFolder()){
                            // A single file: remember it and add it as a track when done (-100 at end, -101 next).
                            _addedFileTrack = Track.Get(params[0].GetTrackId());
                            if (endOfList) {
                                return -100;
                            }
                            else { 
                            	return -101;
                            }
                        }

                        long folderId = params[0].GetId();
                        int offset = 0;
                        int count = 50;
                        synchronized (_lock)
                        {
                        	OrderBy.OrderByEnum o;
                        	// Gapless play follows album order, so the caller's sort is replaced
                        	// by track number.
                        	if (IsGapless()) {
                        		o = OrderBy.OrderByEnum.TRACK_NUMBER;
                        	}
                        	else {
                        		o = sortOrder;
                        	}
		                    TrackResponse r = TrackService.GetListByFolder(folderId, offset, count, o);
		                    while (r!=null) {
			                	if(isCancelled()){
			                        return totalAdded;
			                    }
		                        Track[] tracks = r.Value();
		
		                        if(tracks ==null || tracks.length == 0){
		                        	return totalAdded;
		                        }
		
		                        int trackCount= tracks.length;
		                        for(Track track : tracks){
		                            if(isCancelled())
		                                return totalAdded;
		
		                            // Remove any already added tracks from this list.
		                            for(TrackPlayer p : Queue()){
		                                if(p.get_Item().Track.id == track.id){
		                                    track.id = -1;
		                                    trackCount--;
		                                }
		                            }
		                        }
		
		                        if(trackCount > 0){
		                            int playingPosition= -1;
		                            if (!endOfList) {
		                            	playingPosition= getPlayingPosition();
		                            }
									long nextId;
									if (endOfList) {
		                            	nextId= expand(0);
		                            }
		                            else {
		                            	nextId= expand(trackCount);
		                            }

		                            for(Track track : tracks){
		                                if(track.id > 0){
		                                	if (!endOfList) {
		                                		playingPosition++;
		                                	}
		                                    PlaylistItem item = new PlaylistItem();
		                                    item.PlaylistId = _playList.Id();
		                                    item.Track = track;
		                                    item.PlaylistItemId = nextId++;
		                                    totalAdded++;
		
		                                    // The loop keeps paging until a null response or an
		                                    // empty page; both end with the count added so far.
		                                    if(!AddToQueue(endOfList?-1:playingPosition, new TrackPlayer(item)))
		                                        return totalAdded * -1;
		                                }
		                            }
		
		                            publishProgress(String.format("Added %d songs", totalAdded));
		                        }
		
		                        // Reset the prepared next track after the first batch.
		                        if (offset == 0) {
		                        	ClearNextTrack();
		                        }
		                        offset += count;
		
		                        if(isCancelled())
		                            return totalAdded;
		
		                        r= TrackService.GetListByFolder(folderId, offset, count, o);
		                        if(isCancelled())
		                            return totalAdded;
		                    }
		
		                    return totalAdded;
                        }
                    }finally{
	                    try {
	                    	ClearNextTrack();
	                    	updatePlaylistFromQueue();
	                    }catch(Throwable e){}
	                    
	                    IsBusy = false;
                    }
                }

                @Override
                protected void Completed(Integer result) {
                    try{
                    	// The two sentinel values are not counts, so they take the single-track
                    	// path instead of the toast.
                    	if (result!=-100 && result!=-101) {
                    		int addedCount= result;
	                        if (addedCount < 0) {
	                            addedCount = Math.abs(addedCount);
	                            showToastMaxPlaylistSizeReached();
	                        }

	                        if(Logger.D.IsEnabled)
	                            Logger.D.Write(this, "", String.format("Added %d tracks.", addedCount));

	                        if(addedCount > 0){
	                            if(addedCount == 1){
	                                PopText.show(context, "One song added.", Toast.LENGTH_SHORT).show();
	                            }else{
	                                PopText.show(context, String.format("%d songs added.", addedCount), Toast.LENGTH_SHORT).show();
	                            }
	                        }else{
	                            PopText.show(context, "No Tracks Added.", Toast.LENGTH_SHORT).show();
	                        }
                    	}
                    	else {
                    		// A single file was picked: add it as a track.
                    		NowPlayingQueue.this.AddToNowPlaying(Context, _addedFileTrack, result==-100);
                    	}
                    }catch(Throwable e){}
                }

            };
            task.setOnCompleteListener(onComplete);
            task.Start(folder);
        }
    }	

    public void AddToNowPlaying(Context context, Album album, boolean favOnly, int diskNum, boolean toEndOfList){
        List<Album> albums= new ArrayList<>();
        albums.add(album);
        AddToNowPlaying(context, albums, favOnly, diskNum, toEndOfList);
    }

    /**
     * Adds album tracks, optionally favorites only or a single disc. Each album restarts its
     * insert index at the playing position; when inserting after the current one, the first album
     * with new tracks clears the prepared next track.
     */
    public void AddToNowPlaying(final Context context, final List<Album> albums, final boolean favOnly, final int diskNum, final boolean toEndOfList){
        if(EnsureQueue("AddToNowPlaying")){
            LongTask<List<Album>, String, Integer> task = new LongTask<List<Album>, String, Integer>(context, "Adding tracks to queue..."){
                @Override
                protected Integer DoWork(List<Album>... params) throws ServerDataRequestException{
                    IsBusy = true;
                    try{
                        List<Album> albumList = params[0];
                        int totalAdded = 0;
                        boolean isFirst = true;
                        synchronized (_lock)
                        {
                        	IsBusy = true;
                        	try{
	                            for(Album album : albumList){
	                                // Track.GetList reads the album with favOnly and diskNum
	                                // applied, so only those tracks take part in the duplicate
	                                // check.
	                                Track[] tracks = Track.GetList(album.id, OrderBy.TRACK_NUMBER, favOnly, diskNum);
	                                int trackCount= tracks.length;
	                                for(Track track : tracks){
	                                    // Remove any already added tracks from this list.
	                                    for(TrackPlayer p : Queue()){
	                                        if(p.get_Item().Track.id == track.id){
	                                            track.id = -1;
	                                            trackCount--;
	                                        }
	                                    }
	                                }

	                                if(trackCount > 0){
	                                    // The index advances for both modes, but AddToQueue
	                                    // ignores it when appending.
	                                    int playingPosition= getPlayingPosition();
	                                    long nextId;
	                                    if (toEndOfList) {
	                                        nextId= expand(0);
	                                    }
	                                    else {
	                                        nextId= expand(trackCount);
	                                    }

	                                    for(Track track : tracks){
	                                        if(track.id > 0){
	                                            playingPosition++;
	                                            PlaylistItem item = new PlaylistItem();
	                                            item.PlaylistId = _playList.Id();
	                                            item.Track = track;
	                                            item.PlaylistItemId = nextId++;
	                                            totalAdded++;

	                                            if(!AddToQueue(toEndOfList?-1:playingPosition, new TrackPlayer(item)))
	                                                return totalAdded * -1;
	                                        }
	                                    }

	                                    if (!toEndOfList && isFirst) {
	                                        ClearNextTrack();
	                                    }
	                                    isFirst= false;
	                                    publishProgress(String.format("Added %d songs", totalAdded));
	                                }
	                            }
                        	}finally{
                        		try {
                        			if (!toEndOfList && isFirst) {
                        				ClearNextTrack();
                        			}
                        			updatePlaylistFromQueue();
                        		}catch(Throwable e){}
                        		IsBusy = false;
                        	}
                        }
                        return totalAdded;
                    }finally{
                        IsBusy = false;
                    }
                }

                @Override
                protected void Completed(Integer result) {
                    try{
                        if(Logger.D.IsEnabled)
                            Logger.D.Write(this, "", String.format("Added %d tracks.", result));

                        if (result < 0) {
                            result = Math.abs(result);
                            showToastMaxPlaylistSizeReached();
                        }

                        if(result > 0){
                            if(result == 1){
                                PopText.show(Context, "One song added.", Toast.LENGTH_SHORT).show();
                            }else{
                                PopText.show(Context, String.format("%d songs added.", result), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            PopText.show(Context, "No songs Added.", Toast.LENGTH_SHORT).show();
                        }
                    }catch(Throwable e){}
                }

            };
            task.Start(new List[]{albums});
        }
    }

	public TrackPlayer get_CurrentTrack() {
		return _currentTrack;
	}
	
	public TrackPlayer GetNextPlayer() {
		return _nextTrackPrepare;
	}

	/**
	 * Changes the current player only when the object differs and its track id differs too; the
	 * same track in a new player is kept and logged. A change clears Crossfading and starts a
	 * thread that raises trackChanged, stores the last played id and, for type-20 playlists,
	 * records the shuffled position and tops up the queue: at the end when 20 or fewer entries
	 * remain from the playing index, at the start when moving backwards within the first 20.
	 */
	public void set_CurrentTrack(TrackPlayer value) {
		boolean changed;
		if (_currentTrack==null || _currentTrack!=value) {
			if (_currentTrack!=null && _currentTrack.get_Item()!=null && _currentTrack.get_Item().Track!=null && 
				value!=null && value.get_Item()!=null && value.get_Item().Track!=null && 
				_currentTrack.get_Item().Track.id==value.get_Item().Track.id) {
				changed= false;
			}
			else {
				changed= true;
			}
			if (changed) {
				this._currentTrack = value;
				Current().Crossfading= false;
				// The event and settings work runs on its own thread so callers on the timer or
				// the UI thread do not wait for it.
				new ThreadWithParameter<Long>("SetLastPlayedTrackId: " + value.get_Item().Track.id, value.get_Item().Track.id){
		            @Override
		            protected void OnRun(Long parameter){
		                try{
		        			EventBus.QueueEvents().trackChanged(_currentTrack);	        			
		                	Settings.Current().SetLastPlayedTrackId(parameter);
		                	if (_playList!=null && _playList.Type()==20) {
			                	_shuffledPosition= (int)_currentTrack.get_Item().PlaylistItemId;
			                	// Example: 100 loaded entries with playing index 85 leaves 15, so
			                	// more tracks are fetched for the end.
			                	if (Queue().size()-_playingPosition<=20) {
			                		addMoreToShuffleAll_End();
			                	}
			                	else if (_playingPositionChangedRev && _playingPosition<20) {
			                		addMoreToShuffleAll_Begin();
			                	}
			                }
		                	else {
		                		_shuffledPosition= 0;
		                	}
		                	reshuffleAllIfNeeded("set_CurrentTrack");
		                }
		             catch(Throwable e){
		            	Logger.Error.Write(e);
		            }

		        }
				}.start();
			}
			else {
				Logger.Warn.Write(this, "", ">Track did not change<");
			}
		}
	}

	/**
	 * Cancels and purges the position timer; does nothing when no timer exists. who only labels
	 * the log line.
	 */
	private void StopTimer(String who) {
		try{
			// Stops the position timer.
			if(_positionCheckTimer != null){
				if(Logger.D.IsEnabled)
					Logger.D.Write(this, "",who+" is trying to stop position timer...");
				_positionCheckTimer.cancel();
				_positionCheckTimer.purge();
				_positionCheckTimer = null;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

	}

	public int GetCrossfadeMode() {
		return Preferences.Current().CrossfadeMode();
	}

	public void SetCrossfadeMode(int value) {
		Preferences.Current().CrossfadeMode(value);
	}
	
	/**
	 * True when not casting, the -999 marker is not set, and the mode is not 2: mode 1 always
	 * crossfades, the auto mode only for mixes (types 1 and 11) and shuffled lists. Any exception,
	 * such as one from a null playlist, gives false.
	 */
	public boolean CanCrossfade() {
		boolean b= false;
		try{
			if (!CastManager.Current().isActive() && SleepInterval!= -999) {
				if (GetCrossfadeMode()!=2) {
					if (GetCrossfadeMode()==1) {
						b= true;
					}
					else if (_playList.Type()==1 || _playList.Type()==11 || _playList.IsShuffled()) {
						b= true;
					}
				}
			}
		}
		catch (Throwable t) {
		}
		return b;
	}

	/**
	 * Replaces any running position timer with one that ticks every second after a one-second
	 * delay. A non-positive SleepInterval is reloaded from the preference first, converting
	 * minutes to seconds, so a sleep timer that has run out restarts from the preference.
	 */
	private void StartTimer() {
		if (_positionCheckTimer!=null) {
			_positionCheckTimer.cancel();
			_positionCheckTimer.purge();
			_positionCheckTimer= null;
		}
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "","Starting position timer...");
		int s= Preferences.Current().SleepInterval();
		if (SleepInterval<=0) {
			if (s==-999 || s==-1) {
				SleepInterval= s;
			}
			else {
				SleepInterval= (int)(s*60);
			}
		}
		_positionCheckTimer= new Timer("PositionCheck");
		_positionCheckTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (Logger.V.IsEnabled)
					Logger.V.Write(this, "","Position Check Timer Check");
				try {
					// Counts the sleep timer down one second per tick; at zero it unblocks
					// buttons, pauses, clears the prepared next track and skips the rest of the
					// tick.
					if (SleepInterval!=-999 && SleepInterval>0) {
						SleepInterval--;
						if (SleepInterval<=0) {
							_buttonsBlocked= false;
							Pause(true);
							ClearNextTrack();
							return ;
						}
					}
				
					TrackPlayer track= get_CurrentTrack();
					if (track!=null) {
						// Ticks while preparing or paused only log, so position-driven work waits
						// for real playback.
						if (track.isPrepared() && track.IsPlaying()) {
							int len= track.GetDuration();
							long pos= track.GetCurrentPosition();
							if (len>0) {
								LeftToPlay= (int)(len-pos);
							}
							else {
								LeftToPlay= 0;
							}
		
							// Scrobbles on ticks past 90 percent of the length while the track is
							// not yet marked scrobbled.
							if (len>0 && !track.isScrobbled) {
								Double Pct= ((double)pos/(double)len)*100d;
								if (Pct>90) {
									WebApiLastFmService.Scrobble(track);
								}
							}
							// An exact match, so the play is counted on one tick only.
							if (pos==15) {
								// Count a play 15 seconds into the track.
								track.UpdatePlayCount();
								WebApiLastFmService.NowPlaying(track);
							}
							// The mix top-up fires on the tick exactly 30 seconds before the end,
							// or at 60 seconds when the length is unknown; since these are
							// equality tests, a tick that skips that second misses it.
							if (IsMix()) {
								if (len>0) {
									if (len-pos==30) {
										// If this is a mix list, add some new songs.
										MixMore(track.get_Item());
									}
								}
								else {
									if (pos==60) {
										// No known duration: add more after a minute.
										MixMore(track.get_Item());
									}
								}
							}
							// crossfade is not done on partially downloaded tracks.
							if (!track.isDownloading && pos>0)
							{
								// Within the last 6 seconds and with a prepared next player, fades
								// out, calls OnPlayComplete while Crossfading is already set so it
								// does not advance on its own, and 1.5 seconds later moves
								// position and current track to the prepared player and fades it
								// in from silence.
								if (len>0 && _nextTrackPrepare!=null && len-pos<=6) {
									if (_nextTrackPrepare.isPrepared()) {
										if (GetRepeatMode()!=2 && CanCrossfade()) {
											if (!track.isFadingOut()) {
												Crossfading= true;
												track.Fadeout(MusicPlayer.FadeInSpeed.Cross);
				
												OnPlayComplete(track,false);
												
												Timer fadeTimer= new Timer();
												fadeTimer.schedule(new TimerTask() {
													
													@Override
													public void run() {
														if (Logger.V.IsEnabled)
															Logger.V.Write(this, "","Fade Timer");
														try {
															// The sleep marker can be set during the 1.5
															// seconds, in which case the handover is skipped.
															if (_nextTrackPrepare!=null && SleepInterval!=-999) {
																setPlayingPosition(_nextPosition); 
												    			set_CurrentTrack(_nextTrackPrepare);
												    			_nextTrackPrepare.Fadein(0f);
												    			
												    			SetState(1, _nextTrackPrepare,"Crossfade");
												    			
												    			_nextTrackPrepare= null;
												    			_nextPosition= -1;
															}
														}
														catch(Throwable t) {
							            					Logger.Error.Write(t);
							            				}										
													}
												}, 1500);
												
											}
										}
									}
								}
		
								// After 15 seconds the next entry is prepared once, unless a
								// crossfade is under way.
								if (pos>15 && !Crossfading) {
									if (_nextTrackPrepare==null) {
										int nextPos= GetNextIndex();
										if (nextPos>=0) {
							    			TrackPlayer next= Queue().get(nextPos);
							    			if (next!=null) {
							    				_nextTrackPrepare= next;
							    				_nextPosition= nextPos;

							    				// Gapless playback prepares the next track on the current audio session.
							    				int audioSessionId = -1;
							    				// Gapless play prepares the next player on the
							    				// current audio session so the handover needs no new
							    				// session.
							    				if (track!=null && IsGapless()) { 
							    					audioSessionId = track.GetAudioSessionID();
							    				}
							    				_nextTrackPrepare.PrepareAt50Pct(GetContext(), audioSessionId);
							    			}
										}
									}
								}
							}
							if (ScreenReceiver.IsScreenOn) {
								EventBus.QueueEvents().positionChanged(track, (int)pos, track.GetDuration());
							}
		
							// After the first 10 seconds, every 45 seconds tick listeners and report the playing song.
							if (pos-10>0 && (pos % 45)==0) {
			    				if (ScreenReceiver.IsScreenOn) {
				    				EventBus.QueueEvents().oneMinuteTick();
			    				}
			    				try {
			    					String dim= String.format("%s", Service.getServiceType());
				    				if (CastManager.Current().isPlaying() || CastManager.Current().isActive()) {
					    				GA.sendView(String.format("Chromecast_%s_%s", dim, track.Quality));
				    				}
			    					
			    					if (track.IsStreaming()) {
			    						GA.sendView(String.format("StreamingSong_%s_%s", dim, track.Quality));
			    					}
			    					else {
			    						GA.sendView(String.format("PlayingSong_%s_%s", dim, track.Quality));
			    					}
			    				}
			    				catch (Throwable t) {
			    					t.printStackTrace();
			    				}
							}
						}
						else {
							if (Logger.I.IsEnabled)
								Logger.I.Write(this, "", String.format("Waiting for track to get prepared or for playback to start. IsPrepared? %b, IsPlaying? %b", track.isPrepared(), track.IsPlaying()));
						}
					}
					else {
						// With no current track while the timer runs, the state is set to paused
						// and the prepared next track is cleared.
						StopImpl();
					}
				}
				catch(Exception e) {
					Logger.Error.Write(e);
				}
			}
		}, 1000, 1000);						
	}

	Context GetContext() {
		return _context;
	}

	/**
	 * Unlike Queue().get, the exception message reports the requested index and the queue size.
	 */
	public TrackPlayer Get(int position) {
		if (position>=Queue().size() || position<0) {
			throw new IndexOutOfBoundsException(String.format("Trying to get queue position %d, while queue size is %d", position, Queue().size()));
		}
		return Queue().get(position);
	}



	// ======================================================
	// PUBLIC
	// ======================================================

	public TrackPlayer getById(long trackId) {
		// Skips null players and entries without a track; returns null when the id is not found.
		TrackPlayer selectedPlayer = null;

		int len = this.Queue().size();

		for(int i=0; i<len; i++) {
			TrackPlayer player = this.Queue().get(i);
			if(player == null || player.get_Item() == null || player.get_Item().Track == null)
				continue;
			if(player.get_Item().Track.id == trackId) {
				selectedPlayer = player;
				break;
			}
		}

		return selectedPlayer;
	}
    
    // ---------------------------------------------------------------------------------------------------------------------
    // next and previous index of the track to be played
    private int GetNextIndex() {
        return _getNextIndex(getPlayingPosition());
    }
    /**
     * Computes the entry after fromPos. Repeat-all wraps past the end to 0; repeat-track and no
     * repeat give -1 past the end, so repeating one track is left to OnPlayComplete. Entries with
     * a negative status are then skipped.
     */
    private int _getNextIndex(int fromPos) {
        if(Logger.V.IsEnabled)
        	Logger.V.Write(this, "", String.format("Getting next from %d", fromPos));
    	int retValue;

        retValue = fromPos + 1;

        switch(GetRepeatMode()){
            case 1:
                if (retValue >= Queue().size()) retValue = 0;
                
                // REPEAT ALL Mode
                if(Logger.D.IsEnabled)
                	Logger.D.Write(this, "", "Repeating list");                
                break;

            case 2: 
            	if(Logger.D.IsEnabled)
                	Logger.D.Write(this, "", "Repeating track");

            	break; 
            default:
            	break;
        }

        if (retValue >= Queue().size()) retValue = -1; // No more tracks

        if (retValue >= 0)
        {
            // Entries with a negative status are skipped; in repeat-all mode the scan wraps
            // around, and -1 is returned once every entry has been checked.
            int skipped = 0;
            // Example in repeat-all with 10 entries: from 9 the search tries 0, and if 0 and 1 are
            // disliked it returns 2.
            while (retValue >= 0 && Queue().get(retValue).get_Item().GetStatus() < 0)
            {
                if (++skipped >= Queue().size()) return -1;
                retValue = retValue + 1;
                if (retValue >= Queue().size()) retValue = (GetRepeatMode() == 1) ? 0 : -1;
            }
        }

        return retValue;
    }

    private int GetPrevIndex() {
        return _getPrevIndex(getPlayingPosition());
    }
    /**
     * Steps back recursively over entries with a negative status and returns -1 when none remains
     * before fromPos. Example: from 3 with entry 2 disliked, it returns 1.
     */
    private int _getPrevIndex(int fromPos) {
    	int retValue;

        retValue = fromPos - 1;

        if (retValue >= 0)
        {
            TrackPlayer player = Queue().get(retValue);
            if (player.get_Item().GetStatus() < 0) retValue = _getPrevIndex(retValue);
        }

        return retValue;
    }

    // TODO: make a full _playList interface and move the following logic into the _playList object
    private void set_shuffled(boolean shuffled) {
        // Shuffling copies the queue into a new list and shuffles that; queues of one entry stay
        // as they are. Unshuffling reloads the stored order with AllocateQueue, which also stops
        // playback. Exceptions are printed, not rethrown.
        try {
            _playList.IsShuffled(shuffled);
            if (shuffled) //Shuffle the list, if it has more than one track
            {
                if (Queue().size() > 1) {
                	List<TrackPlayer> list = new ArrayList<TrackPlayer>();
                	for(int i=0; i<Queue().size(); i++) {
                		list.add(Queue().get(i));
                	}
                    Collections.shuffle(list);

                    if(Logger.D.IsEnabled)
                    	Logger.D.Write(this, "", String.format("Setting _playlist to (list): %d", list == null ? -1 : list.size()));
                    Queue().clear();
                    _currentQueue = null;
                    _currentQueue = list;
                    EventBus.QueueEvents().queueChanged();
                }
            } else {
            	// Rebuild the queue from the playlist
            	AllocateQueue(_playList);
            	EventBus.QueueEvents().queueChanged();
            }
        } catch (ServerDataRequestException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public boolean is_shuffled() {
        return _playList != null ? _playList.IsShuffled() : false;
    }

    /**
     * Pauses, flips the shuffle flag and reorders, then plays the previously current track from
     * its new index, or from index 0 when it is no longer there.
     */
    public void ToggleShuffle()
    {
    	try {
    		PauseImpl(true);

        	TrackPlayer current = this.get_CurrentTrack();
        	long currentTrackId = 0;
        	if(current != null)
        		currentTrackId = current.get_Item().Track.id;
        	
	        // Pause(true) also stores the position and sets the paused state, which PauseImpl
	        // alone does not do when the track was not playing.
	        this.Pause(true);    
	        
	        if (!this.is_shuffled()) {
	            if(_playList != null)
	                _playList.IsShuffled(true);
	            this.set_shuffled(true);
	        } else {
	            if(_playList != null)
	                _playList.IsShuffled(false);
	            this.set_shuffled(false);
	        }
	        
	        // Find new position of same track currently in player
	        int len = this.Queue().size();
	        int pos = 0;
	        for(int i=0; i<len; i++) {
	        	TrackPlayer p = this.Queue().get(i);
	        	if(p.get_Item().Track.id == currentTrackId) {
	        		pos = i;
	        		break;
	        	}
	        }
	
	        this.PlayFromPosition(pos);
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
	
	void OnFadeoutStarted(final TrackPlayer track) {
		
	}
	
    /**
     * Reacts to a finished track. With the -999 marker it pauses and aborts instead of advancing;
     * in repeat-track mode it restarts the same position after a one-second LongTask. Otherwise,
     * if the finished player is still current and no crossfade is running, it switches to the
     * player chained through NextPlayer, else to _nextTrackPrepare, else to GetNextIndex, and sets
     * the paused state when nothing is left.
     */
    void OnPlayComplete(final TrackPlayer track, boolean withError) {
    	try {
        	// Event handler for track completion. A set NextPlayer means the next player
        	// is already prepared and takes over as the current track.
        	
        	if(track != null && track.get_Item() != null) {
        		try { InteractionLogging.Action(NowPlayingQueue.class, "TrackPlayer", "OnPlayComplete", track.get_Item().Track); } catch(Throwable th) {}
        	} else {
        		try { InteractionLogging.Action(NowPlayingQueue.class, "TrackPlayer", "OnPlayComplete"); } catch(Throwable th) {}
        	}

	        if (SleepInterval == -999) // sleep mode if the value is -999
	        {
	        	if(track != null && track.NextPlayer != null)
	        		track.NextPlayer.abort("Timer");
	            Pause(true);
	            track.abort("Timer");
	            ClearNextTrack();
	            return;
	        }
	        
	        if(GetRepeatMode() == 2) {
	        	if(Logger.D.IsEnabled)
	        		Logger.D.Write(this, "", String.format("Track %s starting from the beginning.", track.get_Item().Track.n));
	        	
	        	final int pos = this.getPlayingPosition();
	        	_repeatTask = new LongTask<Integer, String, Integer>(String.format("Starting playback from position: %d", pos)) {
					@Override
					protected Integer DoWork(Integer... params) throws Throwable {
						Thread.sleep(1000);
						return params[0];
					}

					@Override
					protected void Completed(Integer result) {
			        	try {
							PlayFromPosition(result);
						} catch (Exception e) {
							Logger.Error.Write(e);
						}
			        	_repeatTask = null;
					}
	        	};
	        	
	        	_repeatTask.Start(pos);        	
	        }
	        else {	        	
		        // A completion from a player that is no longer current, or during a crossfade,
		        // changes nothing, since the timer has already handed over.
		        if (_currentTrack == track && !Crossfading) {
		            TrackPlayer nextTrack = null;
		            if (track.NextPlayer != null) {
		            	// The next player was already attached to the finished track; it takes over
		                nextTrack = track.NextPlayer;
		                setPlayingPosition(_nextPosition);
		                this.set_CurrentTrack(nextTrack);
		                track.NextPlayer.IsPlaying("OnPlayComplete", true);
		                track.NextPlayer = null;
		                _nextPosition = -1;
		                if(Logger.I.IsEnabled)
		                	Logger.I.Write(this, "", "Next track is set. Expecting it to start playing: " + nextTrack.get_Item().Track.n);
		            }
		            else if(_nextTrackPrepare != null) {
		                _nextTrackPrepare.Play(GetContext(), true);
		                if(Logger.I.IsEnabled)
		                	Logger.I.Write(this, "", "Player Next track not set. Playing own next track: " + _nextTrackPrepare.get_Item().Track.n);
		                nextTrack = _nextTrackPrepare;
		                setPlayingPosition(_nextPosition);
		                this.set_CurrentTrack(nextTrack);
		            }
		
		            if (nextTrack != null) //Move our set up to the next track
		            {
                        if(Logger.D.IsEnabled)
                        	Logger.D.Write(this, "", "nextTrack is set");		            	
		                _nextTrackPrepare = null;		                
		            }
		            else { //We need to start a new round, if there's another track to move to - or if we are top repeat
		                // Reached only when no next player had been prepared in time.
		                int pos = GetNextIndex();
		                if(Logger.D.IsEnabled)
		                	Logger.D.Write(this, "", String.format("nextTrack was not set. Getting position: %d", pos));		            	
		                
		                nextTrack = null;
		                if (pos >= 0) nextTrack = Queue().get(pos);
		                if (nextTrack != null) {
		                	Logger.D.Write(this, "", "nextTrack found");	                    
		                    setPlayingPosition(pos);
		                    this.set_CurrentTrack(nextTrack);
		                    _currentTrack.Play(GetContext(), true);
		                }
		                else {
		                	// No track to pick, the end of the list is reached
		                	Logger.Warn.Write(this, "", "nextTrack NOT found");
		                	if(Logger.D.IsEnabled)
		                		Logger.D.Write(this, "", "Rasing Queue Changed event");
		                    SetState(2, track, "OnPlayComplete");
		                }
		            }
		        }
	        }
    	} catch(Exception ex) {
    		Logger.Error.Write(ex);   		
    	}
    }
    
    /**
     * Posts the message as an error notification and a toast.
     */
    void OnError(String message) {
		_handler.obtainMessage(2, 0, 0, message).sendToTarget();
    }
    
    /**
     * Posts the message as a longer toast without a notification.
     */
    void OnWarning(final String message) {
    	_handler.obtainMessage(20, message).sendToTarget();
    }
	
	/**
	 * Counts a failure. Up to five failures each post a toast and return true so the caller moves
	 * on; the sixth and later stop playback, unless online mode is playing without internet, in
	 * which case they pause and wait for the connection. The count is reset when a player leaves
	 * its busy state.
	 */
	private boolean OnError(Track failedTrack, String msg) {
		_errorCount++;
		boolean retVal = false;
		if(_errorCount > 5) {
			_handler.obtainMessage(2, "Too many errors. Playback is stopped.").sendToTarget();
			if(WCFClient.IsOffline() || !IsPlaying() || WCFClient.isInternetAvailable()) {
				Stop("OnError");
			}
			else {
				_handler.obtainMessage(2, "Lost Internet Connection. Playback is paused until connection is restored.").sendToTarget();
				Pause(false);
				_checkConnectionOnError = new CheckConnectionThread();
				_checkConnectionOnError.start();
			}
		}
		else {
			_handler.obtainMessage(2, String.format("Track '%s' failed: %s", failedTrack.n, msg)).sendToTarget();
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Interrupts any connection wait so a user action is not overridden when the connection
	 * returns.
	 */
	private void stopCheckConnectionThread() {
		try {
			if(_checkConnectionOnError != null)
				_checkConnectionOnError.interrupt();
		} catch(Throwable th) {	} 

		_checkConnectionOnError = null;		
	}

	boolean IsGapless() {
		// Mode 2 (gapless) returns true, mode 1 (crossfade) returns false.
		// In "Auto" mode, mixes and shuffled queues are not gapless.
		boolean result = true;
		if(Preferences.Current().CrossfadeMode() != 2) {
			if(Preferences.Current().CrossfadeMode() == 1) {
				result = false;
			} else { // Menu is "AUTO"
				if(IsMix() || is_shuffled())
					result = false;
			}
		}
		
		return result;
	}
	
    /**
     * When a player leaves its busy state and is the prepared next track, attaches it as the
     * current player's next player for a gapless handover. This is skipped when crossfading is
     * allowed, since the timer's crossfade does the handover.
     */
    private void OnTrackBusy(TrackPlayer track, boolean busy) {
    	try {
        	if(Logger.Warn.IsEnabled)
        		Logger.Warn.Write(this, "", String.format("----- BUSY? %b -----", busy));
        	if(!busy) {
        		// Only the player matching the prepared next track becomes the next player of the current one
        		if (_nextTrackPrepare != null) {
        			TrackPlayer currentPlayer = this.get_CurrentTrack();
        			if(currentPlayer == null || CanCrossfade()) {
        				Logger.I.Write(this, "", "No next Player is set because either not mix or not shuffled");
        				return;
        			}
        			
        			if(track.get_Item().Track.id == _nextTrackPrepare.get_Item().Track.id) {
        				currentPlayer.setNextPlayer(track);
					} else {
						Logger.I.Write(this, "", "No next Player is set because id does not match");
					}
        		}
        	}
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }

    /**
     * Posts progress only while the player is still downloading.
     */
    void OnDownloadProgress(TrackPlayer track) {
    	if(track.isDownloading) {
    		_handler.obtainMessage(8, track).sendToTarget();
    	}
    }
    
    void OnEndingMonitorTick(TrackPlayer track) {
    	_handler.obtainMessage(10, track).sendToTarget();
    }
    
    /**
     * Reports the failure. If the failing player is the one playing, it skips to the next track;
     * otherwise it detaches it when it was the prepared next track and aborts it.
     */
    void OnDownloadFailed(TrackPlayer player, String msg) throws Exception {
    	try {
    		OnError(msg);
    		if(player != null) {
	    		TrackPlayer cPlayer = this.get_CurrentTrack();
	    		if(IsPlaying() && cPlayer!= null && cPlayer.get_Item().Track.id == player.get_Item().Track.id)
	    			PlayNextTrackImpl();
	    		else {
		    		if(cPlayer != null && _nextTrackPrepare != null && _nextTrackPrepare.get_Item().Track.id == player.get_Item().Track.id) {
		    			this.ClearNextTrack();
		    			cPlayer.setNextPlayer(null);
		    			_nextTrackPrepare = null;
		    		}
		    		
		    		player.abort("Failed to Download");
	    		}
    		}
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }
    
    void OnDownloadComplete(final TrackPlayer player) {
    	if(Logger.V.IsEnabled)
    		Logger.V.Write(this, "", "-------------- DOWNLOADED");
    	
    	try {
			_handler.obtainMessage(9, player).sendToTarget();
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }

    /**
     * Steps one and two are separate checks, so a prepared next player in gapless mode is both
     * chained and used to continue the download chain.
     */
    void OnPrepareComplete(final TrackPlayer player) {
    	// (1) in gapless playback, assigns the prepared next track as the current player's next player
    	// (2) starts downloading further tracks once the prepared next track is not downloading
    	
    	if(!CanCrossfade() && IsGapless()) {
    		if(this._nextTrackPrepare != null && this._nextTrackPrepare.get_Item() != null && this._nextTrackPrepare.get_Item().Track != null &&
    		  player != null && player.get_Item() != null && player.get_Item().Track != null &&
    		  player.get_Item().Track.id == this._nextTrackPrepare.get_Item().Track.id) {
					TrackPlayer current = get_CurrentTrack();
					if(current != null && current != player)
						try {
							current.setNextPlayer(player);
						} catch (Exception e) {
							e.printStackTrace();
						}
    		}
    	}
    	
    	// ------------------------------------------------------------------------------------------------------------------    	
    	// It's possible this download is the _nextPlayer or a "cached" prior copy of it.
    	if(!player.isDownloading && this._nextTrackPrepare != null && this._nextTrackPrepare == player) {
    		// The next downloads start on a new thread, so the prepare callback returns without
    		// waiting for them.
    		ThreadWithParameter<TrackPlayer> downloadThread = new ThreadWithParameter<TrackPlayer>("DownloadMore", player) {
				@Override
				protected void OnRun(TrackPlayer parameter) {
					downloadMore("OnPrepareComplete", parameter);
				}
    		};
    		
    		downloadThread.start();
    	}
    }
        
    /**
     * Records the player now downloading; a different track replaces the previous one.
     */
    void OnDownloadStarted(TrackPlayer player) {
    	synchronized (_downloadStatusLock) {
	    	if(CurrentlyDownloadedTrack == null) 
	    		CurrentlyDownloadedTrack = player;
	    	else if(CurrentlyDownloadedTrack.get_Item().Track.id != player.get_Item().Track.id) {
	    		CurrentlyDownloadedTrack = player;
	    	}
    	}
    }
    /**
     * Clears the record if it is this track, then, unless the player was aborted, continues the
     * download chain on a new thread.
     */
    void OnDownloadEnded(final TrackPlayer player) {
    	try {
	    	synchronized (_downloadStatusLock) {
				if(CurrentlyDownloadedTrack != null) {
					if(CurrentlyDownloadedTrack.get_Item().Track.id == player.get_Item().Track.id)
						CurrentlyDownloadedTrack = null;
				}
	    	}
    	}
    	finally {
    		if(!player.isAborted)
    			(new ThreadWithParameter<TrackPlayer>("OnDownloadEnded", player) {
					@Override
					protected void OnRun(TrackPlayer parameter) {
						downloadMore("OnDownloadEnded", parameter);
					}
    			}).start();
    		else
	    		Logger.Error.Write(this, "", "Cannot start download for next player because this one is aborted: " + player.get_Item().Track.n);
    	}
    }

	/**
	 * Downloads ahead along the queue. It returns for streaming or offline mode, and when idle
	 * unless WiFi and continuous caching allow it. If the finished player is the playing one and
	 * playback is idle, the next entry is prepared; otherwise entries are downloaded in turn while
	 * within the cache buffer of the playing index. Example: playing 5 with buffer 3, a finish at
	 * 6 downloads 7, one at 7 downloads 8, one at 8 stops.
	 */
	private void downloadMore(String who, final TrackPlayer player) {
		boolean isWiFi = WCFClient.isWiFiAvailable(GetContext());
		if(player.IsStreaming() || WCFClient.IsOffline())
			return;
		
		if(!IsPlaying() && !(isWiFi && Preferences.Current().ContinuousWiFiCache()))
			return;
			
		try {
			// Off WiFi, downloading ahead starts only from the fourth entry of the queue onwards.
			if(isWiFi || getPlayingPosition() >= 3) {
				QualityEnum quality = Preferences.Current().GetQuality(isWiFi, false);
				
				// Find the queue position of this player's track
	        	int pos = -1;
	        	int len = this.Queue().size();
	        	long trackId = player.get_Item().Track.id;
	        	for(int i=0; i<len; i++) {
	        		TrackPlayer p = this.Queue().get(i);
	        		if(p.get_Item().Track.id == trackId) {
	        			pos = i;
	        			break;
	        		}
	        	}			        

				if(Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Current Position: " + pos);
				if(Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Playing Position: " + getPlayingPosition());
				
				// The position is found by track id, so a finished download maps to its queue
				// entry even when the player object differs.
				if(pos == getPlayingPosition()) {
					if(!this.IsPlaying()) {
						// Not playing but still downloading: prepare the next track for playback
						pos = GetNextIndex();
						if (pos >= 0) {
							final TrackPlayer track = this.Queue().get(pos);
							if(track != null) {
								if(Logger.Warn.IsEnabled)
									Logger.Warn.Write(this, "", "Preparing next track at index: " + pos);
								this._nextTrackPrepare = track;
								_nextPosition = pos;								
								
								int audioSessionId = -1; 
								if(player != null && IsGapless())
									audioSessionId = player.GetAudioSessionID();
							
								this._nextTrackPrepare.PrepareAt50Pct(GetContext(), audioSessionId);
							}
						}
					}
				} else if(pos < getPlayingPosition() + Preferences.Current().GetCacheBufferSize()) {
					// Stops when the chain wraps back to the playing entry in repeat-all, or when
					// there is no next entry.
					int nextToDownload = _getNextIndex(pos);
					
					if(nextToDownload == getPlayingPosition() || nextToDownload < 0)
						return;
					
					TrackPlayer trackToDownload = this.Get(nextToDownload);

					trackToDownload.Quality = quality;
					StreamInfo streamInfo = WebApiTrack.GetStreamInfo(trackToDownload.get_Item().Track);
					TrackPlayer.DownloadModeEnum downloadedState = trackToDownload.EnsureDownloaded(false, GetContext(), quality, streamInfo);
					// When the track is already downloaded, the chain moves on at once to the
					// entry after it.
					if(downloadedState == TrackPlayer.DownloadModeEnum.Downloaded){
						(new ThreadWithParameter<TrackPlayer>("DownloadMore", trackToDownload) {
							@Override
							protected void OnRun(TrackPlayer parameter) {
								downloadMore("downloadMore", parameter);
							}
						}).start();
					}
				}
			}
		} catch(Throwable th) {
			Logger.Error.Write(th);
		}
	}
	
	void OnFlipToMp3(TrackPlayer track) {
		_handler.obtainMessage(90, track).sendToTarget();
    }
        
    // Start playback at selected position in _playList
    public void PlayFromPosition(int position)
    {
    	// Stops any connection wait, drops the prepared next player and starts the entry at
    	// position. The old player fades out when track-change crossfade is on and it is playing;
    	// otherwise it is paused and aborted. An out-of-range position does nothing beyond
    	// clearing the next player, and a background download of another track is aborted.
    	stopCheckConnectionThread();
    	
    	TrackPlayer nTrack = null;

    	try {
	        int pos = position;

	        this.ClearNextTrack(); // Clear Next Player to establish new next track instance based on which track was selected
	
	        if (pos >= 0 && pos < Queue().size()) nTrack = Queue().get(pos);
	        if (nTrack != null) {
	            TrackPlayer currentTrack = this.get_CurrentTrack();
	            if(currentTrack != null && currentTrack != nTrack) {
	                // During a fade the current reference is cleared so set_CurrentTrack below
	                // treats the new player as a change.
	                if(currentTrack.IsPlaying() && Preferences.Current().IsTrackChangeCrossfade()) {
		                currentTrack.Fadeout(MusicPlayer.FadeInSpeed.Fast);
		                _currentTrack = null;
	                } else {
		                currentTrack.Pause();
		                currentTrack.abort("PlayFromPos");
	                }
	            }
	            
	            setPlayingPosition(position);
	            this.set_CurrentTrack(nTrack);
	            
	            // The state goes to playing first: a track that prepares at once starts only while
	            // the queue is playing.
	            SetState(1, nTrack, "PlayFromPos");
	            // The second argument is true when track-change crossfade is off.
	            nTrack.Play(GetContext(), !Preferences.Current().IsTrackChangeCrossfade()); 
	            
	            if(_nextTrackPrepare != null && _nextTrackPrepare.get_Item().Track.id != nTrack.get_Item().Track.id) 
	            	_nextTrackPrepare.abort("ClearNextTrack");
	            _nextTrackPrepare = null;
	            
	            // If the currently downloaded one is the one we jumped to, then no problem
	            // Otherwise, abort the previously downloaded track
	            if (CurrentlyDownloadedTrack != null && CurrentlyDownloadedTrack.get_Item().Track.id != nTrack.get_Item().Track.id) {
	            	CurrentlyDownloadedTrack.abort("PlayFromPosition");
	            	CurrentlyDownloadedTrack = null;
	            }
	        }
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }
    
    private void NextTrack()
    {
        // Advance unless this is the last track, except in repeat-all mode; not while crossfading

        if(!_buttonsBlocked) {
            // Uses size(), so for type-20 playlists the bound is the server list size rather than
            // the loaded entries.
            if(getPlayingPosition() + 1 < size() || GetRepeatMode() == 1) {
                if(!Crossfading) {
                    PlayNextTrackImpl();
                }
            }
        }
    }




    /**
     * Moves to the next entry. With none left it stops and leaves the timer off. The old player
     * fades out only when track-change crossfade is on, the mode is not gapless and no cast is
     * active; otherwise it is paused and aborted. A prepared next player is used with its stored
     * position in place of the computed index.
     */
    private void PlayNextTrackImpl() {
        boolean allowStartTimer = true;
        stopCheckConnectionThread();
        try {
            StopTimer("PlayNextTrackImpl");

            Crossfading = false;

            int newQueueindex = GetNextIndex();
            if (newQueueindex < 0) {
                allowStartTimer = false;
                Stop("PlayNextTrackImpl");
                return;
            }

            TrackPlayer oldPlayer = get_CurrentTrack();

            if (oldPlayer != null) {
                if (oldPlayer.isPrepared() && oldPlayer.IsPlaying()
                        && Preferences.Current().IsTrackChangeCrossfade() && !IsGapless()
                        && !CastManager.Current().isActive()) {
                    oldPlayer.Fadeout(MusicPlayer.FadeInSpeed.Fast);
                } else {
                    if(oldPlayer.isPrepared()) {
                        oldPlayer.Pause();
                    }
                    oldPlayer.abort("Next");
                }
            } else {
                Logger.Warn.Write(this, "", "Current track not found");
            }

            TrackPlayer newPlayer = null;
            if (_nextTrackPrepare != null) {
                newPlayer = _nextTrackPrepare;
                _nextTrackPrepare = null;
                newQueueindex = _nextPosition;
                _nextPosition = -1;
                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "",
                            "Next Track already prepared. Pos: " + newQueueindex);
                }
            } else if (newQueueindex >= 0) {
                newPlayer = Queue().get(newQueueindex);
                if (Logger.D.IsEnabled) {
                    Logger.D.Write(this, "", "Next track index: " + getPlayingPosition());
                }
            }

            if (Logger.Warn.IsEnabled) {
                Logger.Warn.Write("", "Next Index is: " + newQueueindex);
            }

            if (newPlayer != null) {

                setPlayingPosition(newQueueindex);

                set_CurrentTrack(newPlayer);
                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "", "Request to play next song: " + newPlayer.get_Item().Track.n);
                }
                newPlayer.Play(GetContext(),
                        (Preferences.Current().IsTrackChangeCrossfade() ? false : true));
                SetState(1, newPlayer, "PlayNextTrackImpl");
            } else {
                Logger.Error.Write(this, "", "No next song found");
                allowStartTimer = false;
                _currentTrack = null;
            }

        } catch (Throwable e) {
            Logger.Error.Write(e);
        } finally {
            if (allowStartTimer) {
                StartTimer();
            }
        }
    }

    /**
     * Ignored while buttons are blocked, at the first entry, or during a crossfade.
     */
    private void Prev() {
        if (_buttonsBlocked || getPlayingPosition() <= 0 || Crossfading) {
            return;
        }

        PlayPrevTrackImpl();
    }


    /**
     * Past 15 seconds of a playing track it restarts that track instead of moving back. Otherwise
     * it stops the old player as PlayNextTrackImpl does, drops any prepared next player and plays
     * the previous entry that is not disliked. The timer restarts in finally unless the chosen
     * player was null.
     */
    private void PlayPrevTrackImpl() {
        boolean allowStartTimer = true;
        stopCheckConnectionThread();
        synchronized (this) {
            try {
                StopTimer("PlayPrevTrackImpl");

                Crossfading = false;
                TrackPlayer oldPlayer = get_CurrentTrack();

                if (oldPlayer != null && oldPlayer.isPrepared() && oldPlayer.IsPlaying()) {

                    // past the first seconds, "previous" restarts the current track
                    if (oldPlayer.GetCurrentPosition() > 15) {
                        oldPlayer.Seek(GetContext(), 0);
                        return;
                    }

                    if (oldPlayer.IsPlaying() && Preferences.Current().IsTrackChangeCrossfade() && !IsGapless() && !CastManager.Current().isActive()) {
                        oldPlayer.Fadeout(MusicPlayer.FadeInSpeed.Fast);
                    } else {
                        oldPlayer.Pause();
                        oldPlayer.abort("Prev");
                    }
                } else if (oldPlayer != null) {
                    oldPlayer.abort("Prev");
                }

                int newQueueindex = GetPrevIndex();
                if (newQueueindex < 0) {
                    return;
                }

                //in case prepared already.
                ClearNextTrack();

                TrackPlayer newPlayer = null;
                if (Logger.D.IsEnabled) {
                    Logger.D.Write("", "Prev Index is: " + newQueueindex);
                }

                if (newQueueindex >= 0)
                    newPlayer = Queue().get(newQueueindex);


                if (newPlayer != null) {
                    setPlayingPosition(newQueueindex);
                    set_CurrentTrack(newPlayer);
                    newPlayer.Play(GetContext(),
                            (Preferences.Current().IsTrackChangeCrossfade() ? false : true));
                    SetState(1, newPlayer, "PlayPrevTrackImpl");
                } else {
                    allowStartTimer = false;
                    _currentTrack = null;
                }
            } catch (Throwable e) {
                Logger.Error.Write(e);
            } finally {
                if (allowStartTimer) {
                    StartTimer();
                }
            }
        }
    }

    TrackPlayer getNextTrackToPrepare() {
        return _nextTrackPrepare;
    }

    /**
     * Aborts and forgets the prepared next player and unhooks it from the current one; nothing
     * happens when none is prepared.
     */
    public void ClearNextTrack() {
        if (_nextTrackPrepare != null) {
            _nextTrackPrepare.abort("Cleared next track");

            TrackPlayer cur = get_CurrentTrack();
            if (cur != null)
                try {
                    cur.setNextPlayer(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            _nextTrackPrepare = null;
            _nextPosition = -1;
        }
    }


    /**
     * Unlike Stop, this ignores the button block, aborts the current player, clears the prepared
     * one and records no bookmark.
     */
    public void StopImpl() {
        TrackPlayer cur = get_CurrentTrack();
        if (cur != null) {
            cur.Pause();
        }

        SetState(2, cur, "StopImpl");
        if (cur != null)
            cur.abort("Stop");
        ClearNextTrack();
    }

    /**
     * Reads the repeat mode from settings; any failure gives 0, no repeat.
     */
    public int GetRepeatMode() {
        int ret = 0;

        try {
            ret = Settings.Current().get_RepeatMode();
        } catch (Throwable e) {}

        return ret;
    }

    /**
     * Cycles 0, 1, 2, 0. The prepared next reference is dropped without aborting it, so a later
     * timer tick prepares again under the new mode.
     */
    public void ToggleRepeatMode() {
        _nextTrackPrepare = null;

        int mode = GetRepeatMode();
        mode++;

        if(mode > 2)
            mode = 0;

        Settings.Current().set_RepeatMode(mode);
    }

    /**
     * Records a like or dislike. moveNext is true for the current track or a null argument, and
     * only then is a disliked track aborted and skipped. The status is -1 for a plain dislike, -2
     * with the artist, -3 with the genre and -4 with both; a like is 1, or 0 when the item was
     * disliked. In a mix a stronger dislike is copied to queued tracks of the same artist or
     * genre, a like asks for more similar tracks, and changes are saved three seconds later.
     */
    private void DoNotLikeCurrentSong(TrackPlayer trackOffThread,
                                      final boolean doNotLike,
                                      final boolean removeArtist,
                                      final boolean removeGenre,
                              LongTask.OnLongTaskComplete<Integer> onRemoved) {

        final boolean moveNext = trackOffThread == null || trackOffThread == _currentTrack;

        TrackPlayer track = trackOffThread == null ? get_CurrentTrack() : trackOffThread;

        if (track != null) {
            final PlaylistItem item = track.get_Item();
            if (doNotLike) {
                if (!Playlist().IsMix()) {
                    // Outside a mix the thumb is cancelled rather than sent as a thumb-down.
                    TrackService.ThumbCancel(track.get_Item().Track.id + "");
                } else {
                    TrackService.ThumbDown(track.get_Item().Track.id);
                }

                if(moveNext) {
                    track.abort("DoNotLikeCurrentSong");
                }
            } else {
                TrackService.ThumbUp(track.get_Item().Track.id);
            }

            final int trackStatus;
            int _trackStatus = -1;
            if(doNotLike) {
                if (removeArtist && removeGenre)
                    _trackStatus = -4;
                else if (removeArtist)
                    _trackStatus = -2;
                else if(removeGenre)
                    _trackStatus = -3;
            }

            if(doNotLike) {
                trackStatus = _trackStatus;
            }else if(item.GetStatus() <= -1) {
                trackStatus = 0;
            }else
                trackStatus = 1;

            LongTask<PlaylistItem, Object, Integer> task = new LongTask<PlaylistItem, Object, Integer>("Less like it...") {
                @Override
                protected Integer DoWork(PlaylistItem... params) throws ServerDataRequestException {
                    PlaylistItem pItem = params[0];
                    pItem.SetStatus(trackStatus, Playlist(), moveNext);
                    int count = 0;

                    if(pItem.GetStatus() <= -1) {
                        count++;
                    }
                    // Propagation only happens in mixes and only for statuses below -1, so a plain
                    // dislike touches just this item.
                    if (IsMix()) {
                        if (trackStatus < -1)
                            for (TrackPlayer ps : Queue()) {
                                boolean sameArtist = ps.get_Item().Track.ArtistName().equals(item.Track.ArtistName());
                                boolean sameGenre = ps.get_Item().Track.Genre().equals(item.Track.Genre());

                                int newStatus = 0;
                                switch (trackStatus) {
                                    case -4:
                                        if (sameArtist && sameGenre)
                                            newStatus = -4;
                                        else if (sameArtist)
                                            newStatus = -2;
                                        else if (sameGenre)
                                            newStatus = -3;
                                        break;
                                    // Here the status is set and counted at once; the check below
                                    // then sees the same status and does not count the entry a
                                    // second time.
                                    case -2:
                                        if (sameArtist) {
                                            newStatus = -2;
                                            ps.get_Item().Status = newStatus;
                                            count++;
                                        }

                                        break;
                                    case -3:
                                        if (sameGenre)
                                            newStatus = -3;
                                        break;
                                }


                                if (newStatus != 0 && newStatus != ps.get_Item().Status) {
                                    ps.get_Item().Status = newStatus;
                                    count++;
                                }
                            }
                        if (pItem.GetStatus()  == 1)
                            MixMoreLikes(pItem);
                    }

                    // A positive count also reaches Completed, which posts a removed-songs message
                    // for listeners.
                    if(count > 0)
                        updatePlaylistFromQueueDelayed();

                    //check track can be played
                    if(pItem.GetStatus() < 0) {
                        if(moveNext)
                            PlayNextTrackImpl();
                    }

                    return count;
                }

                @Override
                protected void Completed(Integer param) {
                    if(param > 0)
                        _handler.obtainMessage(12, param.intValue(), 0).sendToTarget();
                }
            };

            task.setOnCompleteListener(onRemoved);
            task.Start(item);
        }
    }

    public String GetCurrentPlaylistName() {
        return _playList == null ? "" : _playList.n;
    }


    private void updatePlaylistFromQueue() {
        updatePlaylistFromQueue(true);
    }


    /**
     * Rewrites the playlist's items from the queue in a transaction: truncates, saves each entry,
     * and marks the content changed. assignId renumbers entries 1..n; the shuffle-all top-ups pass
     * false to keep the server positions as item ids.
     */
    private void updatePlaylistFromQueue(final boolean assignId) {
        final long startms = System.currentTimeMillis();

        synchronized (_updateLock) {
            //rewrite the playlist's items from the current queue
            DB.Execute("SavingPlaylist", new OnDbExecute<Boolean>() {
                @Override
                public Boolean run(SQLiteDatabase _db) {

                    _db.beginTransaction();
                    _playList.truncate(_db);

                    long index = 1;
                    for (TrackPlayer ps : Queue()) {
                        PlaylistItem plItem = ps.get_Item();

                        plItem.PlaylistId = _playList.Id();
                        if(assignId)
                            plItem.PlaylistItemId = index++;
                        plItem.SaveNew(_db, _playList.n, plItem.PlaylistItemId);
                    }

                    Playlist.UpdateContentChangedDate(_db, _playList.Id());
                    return true;
                }
            });

            long ms = System.currentTimeMillis() - startms;
            if (Logger.Warn.IsEnabled)
                Logger.Warn.Write(this, "", String.format("Playlist updated in %d ms", ms));
        }
    }

    /**
     * Saves under the given name and makes it the current playlist in settings; errors are only
     * printed.
     */
    public void Save(String name) {
        if (_playList != null)
            try {
                _playList.Save(name);
                Settings.Current().SetCurrentPlaylistId(_playList.Id());
                Settings.Current().Save();
            } catch (ServerDataRequestException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * A playlist counts as stored when it has a positive id and is not temporary.
     */
    public boolean IsPersisted() {
        return _playList != null
                && _playList.Id() > 0
                && !_playList.IsTemp();
    }

    /**
     * Returns 0 when nothing is playing or the playing index is negative.
     */
    public long CurrentlyPlayingTrackId() {
        TrackPlayer cur = get_CurrentTrack();
        if (cur != null && cur.IsPlaying()) {
            int pos = getPlayingPosition();
            if (pos >= 0) {
                TrackPlayer pt = Get(pos);
                if (pt != null)
                    return pt.get_Item().Track.id;
            }
        }
        return 0;
    }

    /**
     * Picks one random song from the server and opens the mix screen seeded with it; Context must
     * be a ServiceBoundFragmentActivity for the cast in Completed.
     */
    public void CreateRandomMix(final Context context) {
        LongTask<Object, String, Track> task = new LongTask<Object, String, Track>(context, "Selecting random song...") {
            @Override
            protected Track DoWork(Object... params) throws ServerDataRequestException, LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
                RandomTrackInfo[] rndTracks = AuthService.GetRandomSongs(1);
                if (rndTracks.length > 0) {
                    return Track.Get(rndTracks[0].TrackId);
                }

                return null;
            }

            @Override
            protected void Completed(final Track result) {
                if (result != null) {
                    CreateMixActivity a = new CreateMixActivity();
                    a.Open((ServiceBoundFragmentActivity) Context, MixTypes.Random, result.id, null);
                }
            }
        };
        task.Start();
    }

    /**
     * Same as the other overload, but picks the random song from one folder.
     */
    public void CreateRandomMix(final Context context, final FolderItem folder) {
        LongTask<Object, String, Track> task = new LongTask<Object, String, Track>(context, "Selecting random song...") {
            @Override
            protected Track DoWork(Object... params) throws ServerDataRequestException, LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
                RandomTrackInfo[] rndTracks = FolderService.GetRandomSongs(folder.GetId(), 1);
                if (rndTracks.length > 0) {
                    return Track.Get(rndTracks[0].TrackId);
                }

                return null;
            }

            @Override
            protected void Completed(final Track result) {
                if (result != null) {
                    CreateMixActivity a = new CreateMixActivity();
                    a.Open((ServiceBoundFragmentActivity) Context, MixTypes.Random, result.id, null);
                }
            }
        };
        task.Start();
    }

    /**
     * Stops playback, then builds a mix. Seed type 4 passes seedIdOverride as the genreGroupId
     * argument, variety gains 10 when decades are used, 75 tracks are requested and the result is
     * cut to the MixSize preference. The playlist is type 11 and played by PlayPlaylist from index
     * 0; failures are recorded with MarkAsFailed.
     */
    public void CreateMixByTrack(final Context context, final long trackId, final int style, final boolean mixgenre, boolean useDecades, final int seedType,
                                 final String _playlistName,
                                 final long seedIdOverride) {
        _buttonsBlocked = false;
        Stop("CreateMixByTrack"); //may be already playing
        ClearNextTrack();

        // Example: a MixVariety of 3 with decades becomes 13.
        final int variety = useDecades ? (Preferences.Current().MixVariety() + 10) : Preferences.Current().MixVariety();

        LongTask<Long, Integer, Playlist> task = new LongTask<Long, Integer, Playlist>(context, "Creating mix...") {
            @Override
            protected Playlist DoWork(Long... params) {
                Playlist result = null;
                try {
                    EventBus.QueueEvents().loading(true, "Creating mix", "Please wait...");

                    GA.sendView("CreateMixByTrack");

                    long groupId = 0;
                    if(seedType == 4)
                        groupId = seedIdOverride;

                    Track[] allTracks = CreateMix(new Long[]{params[0]}, seedType, style, variety, mixgenre, MIX_DEFAULT_SIZE(), Preferences.Current().MixDupArtists(), groupId);

                    if (allTracks != null && allTracks.length > 0) {
                        int size = ((Preferences.Current().MixSize() < allTracks.length) ?
                                Preferences.Current().MixSize() : allTracks.length);
                        Track[] tracks = new Track[size];

                        System.arraycopy(allTracks, 0, tracks, 0, size);

                        Track mainTrack = tracks[0];
                        result = Playlist.create(11,
                                _playlistName == null ? mainTrack.n : _playlistName,
                                tracks[0], style, variety, mixgenre, seedIdOverride, seedType);
                        result.addTracks(tracks);
                        result.UpdatePlayCount();
                        mainTrack.UpdateLastUsed();

                        clear();
                    } else {
                        throw new TrackNotMixableException(params[0] + "");
                    }

                } catch (Throwable e) {
                    MarkAsFailed(e);
                    result = null;
                }
                return result;
            }


            @Override
            protected void Completed(Playlist result) {
                EventBus.QueueEvents().loading(false, "", "");
                if (Context instanceof CreateMixActivity) {
                    CreateMixActivity a = (CreateMixActivity) Context;
                    a.finish();
                }
                PlayPlaylist(Context, result, 0, false, true);
            }
        };
        task.Start(trackId);
    }


    /**
     * Mix playlists are types 1 and 11; CreateMixByTrack creates type 11.
     */
    public boolean IsMix() {
        return _playList != null && (_playList.Type() == 1 || _playList.Type() == 11);
    }


    private void MixMoreLikes(PlaylistItem plItem) {
        if (!IsMix())
            return;

        AddMoreToMix(plItem, MIX_LIKES_SIZE(), null);
    }

    /**
     * Tops up a mix with two tracks when the current item is new or added (status 0 or 3), online
     * and with room. The listener then gives the item status 2, so the same track does not trigger
     * another top-up.
     */
    private void MixMore(PlaylistItem plItem) {

        if(WCFClient.IsOffline())
            return;

        if(!EnsureQueue("MixMore", true))
            return;

        if (_playList == null || !IsMix())
            return;

        if (!(plItem.Status == 0 || plItem.Status == 3))
            return;

        if (_playList.SongCount() - getPlayingPosition() >= 1000000)
            return;

        AddMoreToMix(plItem, 2, new OnMixCreatedListener() {
            @Override
            public void Created(PlaylistItem plItem, int position) {
                plItem.SetStatus(2, Playlist(), false);
            }
        });
    }

    public boolean EnsureQueue(String caller) {
        return EnsureQueue(caller, false);
    }

    /**
     * @param silent do not show message
     */
    public boolean EnsureQueue(String caller, boolean silent) {
        // Busy is checked first, so a running build is not joined; silent callers such as the mix
        // top-ups skip the toasts.
        if (IsBusy) {
            //show busy
            if(!silent)
                _handler.obtainMessage(-999).sendToTarget();

            return false;
        }

        if(Queue().size() >= MyApp.MAX_LOAD_ALL_COUNT()) {
            if(!silent)
                showToastMaxPlaylistSizeReached();
            return false;
        }

        return true;
    }



    /**
     * Runs on its own thread with IsBusy set. Seeds are the item's track, up to 19 liked tracks
     * from the queue and the playlist seed. The server mix is filtered against the playlist
     * blacklist and against queued tracks with the same id or the same artist and title, cut to
     * maxSize, and inserted after the playing index plus MixSize, clamped to the last entry. The
     * whole queue is then saved and message 6 reports the count.
     */
    private void AddMoreToMix(final PlaylistItem plItem, final int maxSize, OnMixCreatedListener listener) {
        if (EnsureQueue("AddMoreToMix", true) == false)
            return;

        _addMoreToMixListener = listener;

        final Thread t = new ThreadWithParameter<PlaylistItem>("Add More", plItem) {

            @Override
            public void OnRun(PlaylistItem plItem) {

                try {

                    IsBusy = true;

                    Track[] tracks = null;

                    try {

                        // The ids list stops growing once it holds 20, counting the item's own
                        // track.
                        List<Long> ids = new ArrayList<>();
                        ids.add(plItem.Track.id);

                        synchronized (_lock) {
                            for (TrackPlayer p : Queue()) {
                                PlaylistItem item = p.get_Item();
                                if (item.GetStatus() == 1 && !ids.contains(item.Track.id)) {
                                    ids.add(item.Track.id);
                                }

                                if (ids.size() > 19)
                                    break;
                            }
                        }

                        if (ids.contains(_playList.SeedId()) == false)
                            ids.add(_playList.SeedId());

                        Long[] idArray = new Long[ids.size()];
                        ids.toArray(idArray);

                        int size = MIX_MAX_SIZE() + 2;
                        int mixmaxsize = 75;
                        int mixstyle = Preferences.Current().MixStyle();
                        int variety = 0;
                        int groupId = 0;
                        variety = Playlist().MixVariety();

                        if(Preferences.Current().MixStyle() == 300) mixstyle = 300;

                        long genreGroupId = 0;
                        // When the playlist is keyed to a genre group, its seed id is passed as
                        // the group.
                        if(Playlist().st == 4) {
                                        genreGroupId = Playlist().sid;
                        }

                        //not from last x songs, just the seed
                        tracks = CreateMix(idArray, 0, mixstyle, variety, Playlist().MixGenre, mixmaxsize, groupId, genreGroupId);
                    } catch (InterruptedException e) {
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (tracks != null) {

                        int mixAdded = DB.Execute("AddMoreToMix", tracks, new OnParameterizedDbExecute<Integer, Track[]>() {
                            @Override
                            public Integer run(SQLiteDatabase db, Track[] param) {

                                List<Track> tracksToAdd = new ArrayList<Track>();

                                try {
                                    for (Track t : param) {
                                        if (tracksToAdd.size() == maxSize)
                                            break;

                                        boolean addtoTracks = true;

                                        //Check Artist/Genre if in the Playlist BlackList
                                        boolean isMix = IsMix();
                                        // Blacklist entries with key 1 are tested against the
                                        // artist and 2 against the genre.
                                        if (isMix && (
                                                Playlist().IsInBlacklist(db,Playlist().id, 1, t.ArtistName())
                                                        || Playlist().IsInBlacklist(db, Playlist().id, 2, t.Genre()))) {
                                            addtoTracks = false;
                                            Logger.Warn.Write(this, "", String.format("NOADD - EITHER ARTIST '%s' or GENRE '%s' are in the blacklist."
                                                    , t.ArtistName(), t.Genre()));
                                        }

                                        if (addtoTracks) {
                                            synchronized (_lock) {
                                                boolean isfound = false;

                                                //Check if duplicate song is already in the queue

                                                for (TrackPlayer p : Queue()) {

                                                    Track pt = p.get_Item().Track;
                                                    // A track counts as a duplicate by id or by the same
                                                    // artist and title, so other releases of a song
                                                    // already queued are left out.
                                                    if ((pt.id == t.id)
                                                            || (pt.ArtistName().equals(t.ArtistName())
                                                            && pt.n.equals(t.n))) {
                                                        isfound = true;
                                                        break;
                                                    }
                                                }

                                                if (isfound == false) {
                                                    tracksToAdd.add(t);
                                                }
                                            }
                                        }

                                    }

                                    if (tracksToAdd.size() > 0) {

                                        synchronized (_lock) {

                                            // Example: playing index 10 with MixSize 5 targets 15;
                                            // in a 12-entry queue that clamps to 11, and the new
                                            // tracks go to 12 onwards with ids made room for by
                                            // expand.
                                            int pos = NowPlayingQueue.this.getPlayingPosition() + Preferences.Current().MixSize();
                                            if (pos >= Queue().size()) {
                                                pos = Queue().size() - 1;
                                            }

                                            //find where to insert the next item
                                            long nextId = 0;
                                            TrackPlayer tp = Queue().get(pos);
                                            long afterId = tp.get_Item().PlaylistItemId;

                                            //next to expand the current playlist id
                                            nextId = NowPlayingQueue.this.expand(afterId, tracksToAdd.size());

                                            for (Track t : tracksToAdd) {
                                                pos++;
                                                PlaylistItem pi = new PlaylistItem();
                                                pi.PlaylistId = NowPlayingQueue.this.Playlist().Id();
                                                pi.PlaylistItemId = nextId;
                                                pi.Status = 3;
                                                pi.Track = t;

                                                if (NowPlayingQueue.this.AddToQueue(pos, new TrackPlayer(pi)) == true) {
                                                    nextId += 1;
                                                } else {
                                                    NowPlayingQueue.this.showToastMaxPlaylistSizeReached();
                                                    break;
                                                }
                                            }

                                            db.beginTransaction();

                                            //Now save the whole queue to DB

                                            _playList.truncate(db);

                                            for (TrackPlayer p : NowPlayingQueue.this.Queue()) {
                                                PlaylistItem it = p.get_Item();
                                                it.PlaylistId = _playList.Id();
                                                it.SaveNew(db,_playList.n, it.PlaylistItemId);
                                            }

                                        }

                                        Playlist.UpdateContentChangedDate(db, _playList.id);

                                    }

                                } catch (Throwable e) {
                                    Logger.Error.Write(e);
                                }

                                return tracksToAdd.size();
                            }
                        });

                        // Posted even when nothing was added; the handler then skips the sync for
                        // a zero count.
                        _handler.obtainMessage(6, mixAdded, 0, null)
                                .sendToTarget();

                        if (mixAdded > 0 && _addMoreToMixListener != null)
                            _addMoreToMixListener.Created(plItem, mixAdded);
                    }
                } finally {
                    IsBusy = false;
                }
            }
        };

        if(Logger.Warn.IsEnabled)
            Logger.Warn.Write(this,"",  "Starting thread to mix more songs");
        t.start();
    }

    /**
     * Scans the queue under _lock by track id.
     */
    private boolean isInQueue(long id) {
        boolean ret = false;
        try {
            synchronized (_lock) {
                for (TrackPlayer p : _currentQueue) {
                    if (p.get_Item().Track.id == id) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /****
     * Shuffle Back to start
     */
    private void addMoreToShuffleAll_Begin() {
        // Loads the 50 server positions before the first queued entry and inserts them at the
        // front in order, moving the playing index along so it stays on the same track. Example: a
        // first id of 120 requests positions from 70. Below zero it wraps to the end of the list
        // only in repeat-all. The queue is held near 500 by dropping tail entries.
        LongTask<String, String, Integer> t = new LongTask<String, String, Integer>("Addimg more to shuffle beginning") {
            @Override
            protected Integer DoWork(String... strings) throws ServerDataRequestException, Exception {
                //Grab 50 tracks before the start of the queue
                int startpos = (int) Queue().get(0).get_Item().PlaylistItemId;
                startpos -= 50;
                if (startpos < 0) {
                    if (GetRepeatMode() != 1) return -1;

                    startpos = (int) Playlist().MixStyle() - 50;
                }

                ShuffleResponse r = WebApiTrack.ShuffleAll(Playlist().Name(), startpos, 50);

                if (r.Value().length == 0)
                    return -1;

                synchronized (_lock) {
                    try {
                        IsBusy = true;
                        // new tracks keep their order in front of the existing queue
                        int indexToInsert = 0;
                        for (ShuffledTrack t : r.Value()) {
                            //check if duplicate

                            if (isInQueue(t.id) == false) {
                                PlaylistItem pi = new PlaylistItem();
                                pi.PlaylistId = Playlist().Id();
                                pi.Status = t.Status;
                                pi.PlaylistItemId = t.Pos;
                                pi.Track = t;
                                _currentQueue.add(indexToInsert, new TrackPlayer(pi));
                                indexToInsert++;
                                // Each front insert shifts the playing track one place back, so
                                // the index is raised to match.
                                _playingPosition++;

                                int tailspace = Queue().size();
                                if (tailspace > 500) {
                                    //delete extra at the end
                                    int indexToDelete = Queue().size() - 1;
                                    try {
                                        TrackPlayer p = Queue().get(indexToDelete);
                                        if (p != null) {
                                            p.dispose();
                                        }
                                    } catch (Exception ex) {
                                    }

                                    Queue().remove(indexToDelete);
                                }
                            }

                        }
                    } finally {
                        IsBusy = false;
                    }
                }
                updatePlaylistFromQueue(false);

                return 0;
            }

            @Override
            protected void Completed(Integer result) {
                if(result == 0) {
                    _handler.obtainMessage(6, 0-1, 0)
                            .sendToTarget();
                }
            }
        };

        t.Start(new String[0]);
    }

    /****
     * Shuffle All Continuously
     */
    private void addMoreToShuffleAll_End() {
        // Loads the next 50 server positions after the last queued entry and appends them; past
        // MixStyle() it wraps to 0 in repeat-all or stops. Over 500 entries the head is dropped
        // and the playing index moved back to stay on the same track.
        LongTask<String, String, Integer> t = new LongTask<String, String, Integer>("Addimg more to shuffle") {
            @Override
            protected Integer DoWork(String... strings) throws ServerDataRequestException, Exception {
                int size1;
                synchronized (_lock) {
                    //For Shuffle mode, start from the end of the queue and grab the next.
                    size1 = (int) Queue().get(Queue().size() - 1).get_Item().PlaylistItemId;
                    if (size1 >= Playlist().MixStyle()) {
                        if (GetRepeatMode() != 1) {
                            return -1;
                        }

                        size1 = 0;
                    }
                }

                ShuffleResponse r = WebApiTrack.ShuffleAll(Playlist().Name(), size1, 50);

                if (r.Value().length == 0)
                    return -1;

                synchronized (_lock) {
                    try {
                        IsBusy = true;
                        for (ShuffledTrack t : r.Value()) {
                            //check if duplicate
                            if (isInQueue(t.id) == false) {
                                PlaylistItem pi = new PlaylistItem();
                                pi.PlaylistId = Playlist().Id();
                                pi.PlaylistItemId = t.Pos;
                                pi.Status = t.Status;
                                pi.PlaylistItemId = t.Pos;
                                pi.Track = t;
                                _currentQueue.add(new TrackPlayer(pi));

                                int tailspace = Queue().size();
                                if (tailspace > 500) {
                                    try {
                                        TrackPlayer p = Queue().get(0);
                                        if (p != null) {
                                            p.dispose();
                                        }
                                    } catch (Exception ex) {
                                    }
                                    //delete extra at the start
                                    Queue().remove(0);
                                    _playingPosition--;
                                }
                            }

                        }
                    } finally {
                        IsBusy = false;
                    }
                }
                updatePlaylistFromQueue(false);

                return 0;
            }

            @Override
            protected void Completed(Integer result) {
                if(result == 0) {
                    _handler.obtainMessage(6, 0-1, 0)
                            .sendToTarget();
                }
            }
        };

        t.Start(new String[0]);
    }

    /**
     * Calls the analysis mix service. Style 300 is replaced by a value scaled from the library's
     * total count: a hundredth of it, kept between 200 and 2000, so 50,000 songs gives 500. An
     * error whose message is exactly "Not Mixable" becomes a user-facing exception; other errors,
     * including an empty result, are logged and give null.
     */
    private Track[] CreateMixMusicIP(Long[] seeds, int seedType, int mixStyle, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        Track[] tracks = null;
        try {
            String ids = TextUtils.join(",", seeds);

            if (Logger.I.IsEnabled)
                Logger.I.Write("CreateMix", String.format("Creating mix for seed id: %s", ids));

            if (mixStyle == 300) {
                if (SearchCountsItem.TotalCount > 0) {
                    int norm = (int) (SearchCountsItem.TotalCount / 100);
                    if (norm < 200) norm = 200;
                    if (norm > 2000) norm = 2000;
                    mixStyle = norm;
                }
            }

            tracks = TrackService.CreateMix(ids, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);

            if (tracks == null || tracks.length == 0) {
                throw new TrackNotMixableException(ids);
            }
        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().equals("Not Mixable")) {
                throw new Exception("Cannot create mix based on selected song. This song is not mixable yet.");
            } else {
                Logger.Error.Write(e);
                tracks = null;
            }
        }

        return tracks;
    }

    //Use web api on the client
    private Track[] CreateAutoMix(Long[] seeds, int seedType, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        // Requests a mix with style 200, keeps the first track as the opener and shuffles the
        // rest. Example: A, B, C, D may become A, C, D, B.
        Track[] tracks = null;
        try {
            String ids = TextUtils.join(",", seeds);

            int mixStyle = 200;
            tracks = WebApiTrack.CreateAutoMix(ids, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);

            if (tracks != null && tracks.length > 0) {
                //shuffle all but the first track
                List<Track> trackList = new ArrayList<>();
                for (Track t : tracks) {
                    trackList.add(t);
                }

                Track firstTrack = trackList.get(0);
                trackList.remove(0);

                Collections.shuffle(trackList);

                trackList.add(0, firstTrack);

                tracks = trackList.toArray(tracks);
            }

        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().equals("Not Mixable")) {
                throw new Exception("Cannot create mix based on selected song. This song is not mixable yet.");
            } else {
                Logger.Error.Write(e);
                tracks = null;
            }
        }

        return tracks;

    }

    //Use web api on the client
    private Track[] CreateMixWeb(Long[] seeds, int seedType, int mixStyle, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        // Same error mapping as the other mix calls, without reordering.
        Track[] tracks = null;
        try {
            String ids = TextUtils.join(",", seeds);

            tracks = WebApiTrack.CreateMix(ids, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().equals("Not Mixable")) {
                throw new Exception("Cannot create mix based on selected song. This song is not mixable yet.");
            } else {
                Logger.Error.Write(e);
                tracks = null;
            }
        }

        return tracks;

    }

    /**
     * Creates a mix with the method chosen by the mix style.
     *
     * @param seedType Not used
     */
    private Track[] CreateMix(Long[] seeds, int seedType, int mixStyle, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        // Style 400 uses the web mix, 300 the auto mix, and any other value the analysis service.
        Track[] tracks = null;
        if(mixStyle == 400) {
            GA.sendView("CreateMix_Radio");
            tracks = CreateMixWeb(seeds, seedType, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        }
        else if(mixStyle == 300) {
            GA.sendView("CreateMix_Auto");
            tracks = CreateAutoMix(seeds, seedType, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        }
        else {
            GA.sendView("CreateMix_Analysis");
            tracks = CreateMixMusicIP(seeds, seedType, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        }

        return tracks;
    }

    /**
     * Shuffling needs more than three entries and is not offered for type-20 playlists.
     */
    public boolean CanShuffle() {
        return (Playlist() == null
                || Playlist().Type() != 20)
                && Queue() != null
                && Queue().size() > 3;
    }

    public boolean CanRepeat() {
        return true;
    }

    /**
     * Adding to the queue is not offered for type-20 playlists.
     */
    public boolean CanAddToo() {
        return Playlist() != null
                && Playlist().Type() != 20;
    }

    public boolean IsSuspended() {
        return _isSuspended;
    }

    /**
     * Stops the position timer while seeking and restarts it in finally, even when there is no
     * current track. The seek is stored as the track's last position, so a later Play resumes from
     * it.
     */
    private void Seek(final int pos) {

        stopCheckConnectionThread();
        try {

            StopTimer("Seek");

            TrackPlayer track = get_CurrentTrack();
            if (track == null) return;

            if (track.isSeekable()) {
                if (Logger.I.IsEnabled)
                    Logger.I.Write(this, "", String.format(">>>>>>>>>>>> Seek To: %d of %d", pos, track.GetDuration()));

                track.Seek(GetContext(), pos);
                EventBus.QueueEvents().positionChanged(track, pos, track.GetDuration());
                Preferences.Current().SetLastPlaybackPosition(track.get_Item().Track.id, pos);
            }
        } catch (Throwable e) {
            Logger.Error.Write(e);
        } finally {
            StartTimer();
        }
    }

    /**
     * Resumes the current player from its saved last position for that track, after setting the
     * playing state. If no download is running and the prepared next player is ready, the download
     * chain is restarted from it.
     */
    private void Play() {
        if (_buttonsBlocked) return;

        stopCheckConnectionThread();

        TrackPlayer player = get_CurrentTrack();
        if (player != null) {
            int lastPlayedPosition = Preferences.Current().GetLastPlaybackPosition(player.get_Item().Track.id);
            SetState(1, player, "Play");
            player.Play(GetContext(), (!Preferences.Current().IsTrackChangeCrossfade()), lastPlayedPosition);
        }

        reshuffleAllIfNeeded("Play");

        if (WCFClient.IsOffline() == false && CurrentlyDownloadedTrack == null && _nextTrackPrepare != null && _nextTrackPrepare.isPrepared()) {
            downloadMore("Play", _nextTrackPrepare);
        }
    }

    /**
     * Refuses when there is no current track or the state is paused. A player that is not playing
     * fades in from 0.1, a playing one from the duck volume, and the state returns to playing.
     */
    void UnDuck() {
        IsDucked = false;

        if (_currentTrack == null) {
            Logger.Error.Write(this, "", "Cannot unduck. No current track.");
            return;
        }

        if (_state == 2) {
            Logger.Error.Write(this, "", "Cannot unduck. Status is paused.");
            return;
        }

        if (_currentTrack.IsPlaying() == false) {
            _currentTrack.Fadein(0.1f);
        } else {
            float volume = Preferences.Current().DuckVolume();
            _currentTrack.Fadein(volume);
        }

        SetState(1, _currentTrack, "UnDuck");
    }

    /**
     * duck true lowers the volume unless a crossfade is running; false pauses the player, marks it
     * ducked and sets state 3, for which SetState leaves audio focus alone.
     */
    void Duck(boolean duck, TrackPlayer player) {
        if (duck) {
            float volume = Preferences.Current().DuckVolume();
            if (!Crossfading) {
                player.duck(volume);
            }
        } else {
            player.Pause();
            IsDucked = true;
            SetState(3, player, "Duck");
        }
    }


    /**
     * Ignored while buttons are blocked. Saves the bookmark on the playlist, pauses, sets the
     * paused state and cancels a pending repeat-track restart; players are not aborted.
     */
    void Stop(String reason) {
        if (!_buttonsBlocked) {
            TrackPlayer player = get_CurrentTrack();
            if (player != null) {
                try {
                    if (Playlist() != null)
                        Playlist().updateBookmark(player.get_Item().Track.id, player.GetCurrentPosition());
                } catch (Throwable e) {
                    Logger.Error.Write(e);
                }
                player.Pause();
                SetState(2, player, reason + "->Stop");
            }

            if(_repeatTask != null) {
                _repeatTask.cancel(true);
                _repeatTask = null;
            }
        }
    }

    /**
     * Saves the position for the current track and cancels a pending repeat restart. During a
     * crossfade, a pause that does not update state pauses both the fading and the incoming
     * player; one that updates state is ignored.
     */
    public void Pause(boolean updateState) {
        stopCheckConnectionThread();

        TrackPlayer current = get_CurrentTrack();
        if (current != null) {
            Preferences.Current().SetLastPlaybackPosition(current.get_Item().Track.id, current.GetCurrentPosition());
        }

        if(_repeatTask != null) {
            _repeatTask.cancel(true);
            _repeatTask = null;
        }

        if (!Crossfading) {
            PauseImpl(updateState);
        } else {
            if (!updateState) {
                try {
                    TrackPlayer fadeoutPlayer = get_CurrentTrack();
                    fadeoutPlayer.Pause();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    if (_nextTrackPrepare != null && _nextTrackPrepare.isPrepared() && _nextTrackPrepare.IsPlaying()) {
                        _nextTrackPrepare.Pause();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            Logger.V.Write(this, "", "Crossfading. PAUSE IGNORED.");
        }
    }

    /**
     * Only a change of state acts: entering playing acquires audio focus, entering paused releases
     * it, ducked keeps it, and listeners get stateChanged.
     */
    public void SetState(int state, TrackPlayer player, String who) {
        if (_state != state) {
            _state = state;

            if(_state == 1)
                AudioFocus.Current().acquire();
            else if(_state == 2)
                AudioFocus.Current().release();
            // Send notification to update UI
            EventBus.QueueEvents().stateChanged(player, state);
        }
    }
    /**
     * A player that is not playing returns before the state update, so the state changes only when
     * a pause actually happened or there is no current player.
     */
    void PauseImpl(boolean updateState) {
        TrackPlayer track = get_CurrentTrack();
        if (track != null) {
            if (!track.IsPlaying()) {
                if (Logger.D.IsEnabled)
                    Logger.D.Write(this, "", "Track " + track.get_Item().Track.n + " is not playing. Pause ignored.");
                return;
            }
            try {
                if (Playlist() != null)
                    Playlist().updateBookmark(track.get_Item().Track.id, track.GetCurrentPosition());
            } catch (Throwable e) {
                Logger.Error.Write(e);
            }
            track.Pause();
        }

        if (updateState) {
            SetState(2, track, "Pause");
        }
    }

    public int GetState() {
        return _state;
    }

    public boolean IsPlaying() {
        return _state == 1;
    }

    /**
     * Moves one entry and keeps the playing index on the same track. Example with playing index 5:
     * 2 to 7 gives 4, 7 to 2 gives 6, 5 to 9 gives 9, and 6 to 8 leaves 5. The prepared next
     * player is dropped when the move involves it or the playing entry, and the save is delayed.
     */
    public void move(int from, int to) {
        if(from == to)
            return;

        if(_nextTrackPrepare != null &&
                (Queue().get(from) == _nextTrackPrepare || Queue().get(to) == _nextTrackPrepare || from==_playingPosition || to == _playingPosition))
            ClearNextTrack();

        TrackPlayer item = Queue().get(from);
        Queue().remove(item);
        Queue().add(to, item);
        int pos = _playingPosition;
        if((from > pos && to > pos) || (from < pos && to < pos)) {
        } else if( from == pos) {
            pos = to;
        } else if( from < pos) {
            pos--;
        } else if(to <= pos) {
            pos++;
        }

        if(_playingPosition != pos) {
            _playingPosition = pos;
            EventBus.QueueEvents().queuePositionChanged(_playingPosition, Queue().size());
        }

        updatePlaylistFromQueueDelayed();
    }
    /**
     * Deleting the playing entry first moves playback on; removing an entry at or before the
     * playing index shifts it down by one. Example: deleting 2 while playing 5 makes it 4.
     */
    public void delete(int index) {
        if(index == _playingPosition) {
            PlayNextTrackImpl();
        } else if(_nextTrackPrepare != null && Queue().get(index) == _nextTrackPrepare) {
            ClearNextTrack();
        }

        Queue().remove(index);
        if(index <= _playingPosition) {
            _playingPosition--;

            EventBus.QueueEvents().queuePositionChanged(_playingPosition, Queue().size());
        }
        updatePlaylistFromQueueDelayed();
    }
    /**
     * Debounces saves: each call cancels the pending timer and schedules a new one three seconds
     * out, so several quick moves lead to one write.
     */
    private void updatePlaylistFromQueueDelayed() {
        if(_updatePlaulistFromQueueTimer != null) {
            try { _updatePlaulistFromQueueTimer.cancel(); } catch(Throwable t) {};
            try {_updatePlaulistFromQueueTimer.purge();} catch (Throwable t) {};
            _updatePlaulistFromQueueTimer = null;
        }

        _updatePlaulistFromQueueTimer = new Timer();
        _updatePlaulistFromQueueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    updatePlaylistFromQueue();
                } catch (Throwable t) {

                } finally {
                    _updatePlaulistFromQueueTimer = null;
                }
            }
        }, 3000);
    }

    public EqConfig get_EqConfig() {
        if(_eqConfig == null)
            _eqConfig = EqConfig.load();
        return _eqConfig;
    }

    /**
     * A connected headset either plays, after a pause that sets the state, or sends a pause,
     * depending on the AutoPlayHeadset preference; a disconnect only drops the cached equalizer
     * settings here.
     */
    void onHeadsetConnected(boolean connected) {
        _eqConfig = null;
        InteractionLogging.Action(NowPlayingQueue.class, "Event", "onHeadsetConnected", connected);
        if (connected) {
            if (Preferences.Current().AutoPlayHeadset()) {
                Pause(true);
                EventBus.MediaButtonEvents().play();
            }
            else
            {
                EventBus.MediaButtonEvents().pause("onHeadsetConnected", true);
            }
        }
    }

    /**
     * Applies the settings to the current player's equalizer when it has one.
     */
    public void applyEq(final EqConfig cfg, final int mode) {
        TrackPlayer player = get_CurrentTrack();
        if(player != null && player.innerPlayer() != null) {
            IEqualizer eq = player.innerPlayer().get_Eq();
            if (eq != null)
                eq.apply(cfg, mode);
        } else {
            Logger.Warn.Write(this, "", "CURRENT PLAYER NOT FOUND TO EQUALIZE");
        }
    }

    public boolean useAudioMixForEffects() {
        return Preferences.Current().IsSoundFXDisabled();
    }

    /**
     * Sends a thumb up and sets the item's status to 1, or to 0 when it was disliked; a liked mix
     * item asks for more similar tracks.
     */
    public void thumbUp(TrackPlayer _player, final LongTask.OnLongTaskComplete<Integer> onCompleteListener) {
        TrackPlayer player = _player;
        if (player == null)
            player = get_CurrentTrack();

        if (player != null) {
            final PlaylistItem track = player.get_Item();

            TrackService.ThumbUp(player.get_Item().Track.id);

            final int status = track.GetStatus() <= -1 ? 0 : 1;

            LongTask<PlaylistItem, Object, Integer> longTask = new LongTask<PlaylistItem, Object, Integer>("I Like it...") {
                @Override
                protected Integer DoWork(PlaylistItem... params) throws ServerDataRequestException {
                    PlaylistItem track = params[0];
                    track.SetStatus(status, Playlist(), true);
                    if (IsMix() && track.GetStatus() == 1) {
                        MixMoreLikes(track);
                    }
                    return 0;
                }

                @Override
                protected void Completed(Integer result) {
                }
            };
            if (onCompleteListener != null)
                longTask.setOnCompleteListener(onCompleteListener);
            longTask.Start(track);
        }
    }

    @SuppressLint("InflateParams")
    public void thumbDown(final Context context, final TrackPlayer player, final LongTask.OnLongTaskComplete<Integer> onCompleteListener) {
        if (context == null) {
            DoNotLikeCurrentSong(player, true, false, false, onCompleteListener);
        } else {
            AlertDialog dlg = DialogUtility.getDialogBuilder(context).create();
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the Layout
            View checks = vi.inflate(R.layout.dislike_checkboxes, null);
            _dislikeArtistCheck = (CheckBox)checks.findViewById(R.id._block_artist_check);
            _dislikeGenreCheck = (CheckBox)checks.findViewById(R.id._block_genre_check);

            // Outside a mix the checkbox visibility comes from the inflated layout.
            if (IsMix() && Playlist() != null) {
                if(Playlist().ArtistName().equals(player.get_Item().Track.ArtistName())) {
                    _dislikeArtistCheck.setVisibility(View.GONE);
                }
                else {
                    _dislikeArtistCheck.setVisibility(View.VISIBLE);
                    _dislikeArtistCheck.setText(String.format("Thumb down '%s' artist from mix.", player.get_Item().Track.ArtistName()));
                }

                if(!Playlist().Genre().equals(player.get_Item().Track.Genre()) && !TextUtils.isEmpty(player.get_Item().Track.Genre())){
                    _dislikeGenreCheck.setVisibility(View.VISIBLE);
                    _dislikeGenreCheck.setText(String.format("Thumb down '%s' genre from mix.", player.get_Item().Track.Genre()));
                }
                else
                    _dislikeGenreCheck.setVisibility(View.GONE);

                if(_dislikeGenreCheck.isEnabled() || _dislikeArtistCheck.isEnabled()) {
                    checks.setVisibility(View.VISIBLE);
                    dlg.setView(checks);
                } else
                    checks.setVisibility(View.GONE);

            }
            dlg.setMessage(String.format("Thumb down '%s' song from playlist." + StringUtil.CRLF2, player.get_Item().Track.n));
            dlg.setTitle("Block from Playlist");
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean dislikeArtist = _dislikeArtistCheck.isChecked();
                    boolean dislikeGenre = _dislikeGenreCheck.isChecked();

                    DoNotLikeCurrentSong(player, true, dislikeArtist, dislikeGenre, onCompleteListener);
                    PopText.show(_context, "Do not like it!", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });

            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (_dislikeGenreCheck.getVisibility() != View.VISIBLE && _dislikeArtistCheck.getVisibility() != View.VISIBLE){
                DoNotLikeCurrentSong(player, true, false, false, onCompleteListener);
                PopText.show(_context, "Do not like it!", Toast.LENGTH_SHORT).show();
            }
            else
                dlg.show();
        }
    }

    /**
     * Pages further tracks into the queue from offset 50, since the callers already loaded the
     * first 50. It exits if the loaded playlist changed, waits 250 ms per page, appends with ids
     * after the playlist's highest, stops at the queue cap or once the offset reaches
     * MyApp.MAX_LOAD_ALL_COUNT(), and saves unless interrupted. IsBusy stays set throughout, so
     * user adds are refused until it ends.
     */
    class BackgrounLoadThread<T> extends ThreadWith2Parameters<Playlist, T> {
        private OnGetTracks<T> _getTracksListener;
        public BackgrounLoadThread(String name, Playlist playlist, T param, OnGetTracks<T> onGetTracks) {
            super(name, playlist, param);
            _getTracksListener = onGetTracks;
        }

        @Override
        protected void OnRun(Playlist playlist, T param) {
            IsBusy = true;
            try {
                if(_playList == null)
                    return;

                if(_playList.Id() != playlist.Id())
                    return;

                Track[] nextTracks;
                long nextPos = playlist.getMaxItemId(null);

                int startPos = 50;
                int maxPos = MyApp.MAX_LOAD_ALL_COUNT();
                try {
                    boolean wasMax = false;
                    nextTracks = _getTracksListener.onGet(param, startPos);
                    while (nextTracks != null && nextTracks.length > 0 && startPos < maxPos) { // Відбираємо сонги з сайту, поки є нові і ліміт не перевищено
                        if (isInterrupted())
                            return;
                        Thread.sleep(250); // Це воно, таки потрібнно
                        if (isInterrupted())
                            return;
                        synchronized (_lock) {
                            for (Track track: nextTracks) {
                                ++nextPos;
                                PlaylistItem plItem = new PlaylistItem();

                                plItem.PlaylistId = playlist.Id();
                                plItem.PlaylistItemId = nextPos;
                                plItem.Status = 0;
                                plItem.Track = track;

                                final TrackPlayer player = new TrackPlayer(plItem);

                                if (isInterrupted())
                                    return;
                                if (!AddToQueue(-1, player)) {
                                    wasMax = true;
                                    showToastMaxPlaylistSizeReached();
                                    break;
                                }
                            }
                        }
                        // Tells listeners the queue size changed after each page.
                        _handler.obtainMessage(21).sendToTarget();

                        if(wasMax) // Поточний пейлист заповнений. Вихід! Якщо не заповнений, бо просто плейлист останній або кількість треків не кратна 50, то загрузимо їх на наступному кругу, коли буде пустий список.
                            return;

                        startPos += 50;
                        if (isInterrupted())
                            return;

                        nextTracks = _getTracksListener.onGet(param, startPos);
                    }
                } catch (InterruptedException ie) {
                } catch (Throwable e) {
                    Logger.Error.Write(e);
                }
            } finally {
                // An interrupted loader leaves saving to whichever queue replaced it.
                if (!isInterrupted() )
                    updatePlaylistFromQueue();

                _backgroundPlaylistLoaderThread = null;
                IsBusy = false;
            }
        }
    }

    /**
     * Like BackgrounLoadThread but for shuffled server lists: starts at the offset held in
     * MixVariety(), keeps server positions and statuses as item ids, caps the queue at 500, and
     * saves without renumbering.
     */
    class BackgrounShuffleAllThread<T> extends ThreadWith2Parameters<Playlist, T> {
        private OnGetTracks<T> _getTracksListener;
        public BackgrounShuffleAllThread(String name, Playlist playlist, T param, OnGetTracks<T> onGetTracks) {
            super(name, playlist, param);
            _getTracksListener = onGetTracks;
        }

        @Override
        protected void OnRun(Playlist playlist, T param) {
            IsBusy = true;
            try {
                if(_playList == null)
                    return;

                if(_playList.Id() != playlist.Id())
                    return;

                Track[] nextTracks;
                int startPos = playlist.MixVariety();

                try {
                    boolean wasMax = false;
                    nextTracks = _getTracksListener.onGet(param, startPos);
                    while (nextTracks != null && nextTracks.length > 0) {
                        if (isInterrupted())
                            return;
                        Thread.sleep(250); // Це воно, таки потрібнно
                        if (isInterrupted())
                            return;
                        synchronized (_lock) {
                            for (Track track: nextTracks) {
                                ShuffledTrack st = (ShuffledTrack) track;
                                PlaylistItem plItem = new PlaylistItem();

                                plItem.PlaylistId = playlist.Id();
                                plItem.PlaylistItemId = st.Pos;
                                plItem.Status = st.Status;
                                plItem.Track = track;

                                final TrackPlayer player = new TrackPlayer(plItem);

                                if (isInterrupted())
                                    return;
                                _currentQueue.add(player);
                                if (_currentQueue.size() >= 500) {
                                    wasMax = true;
                                    break;
                                }
                            }
                        }

                        if(wasMax) // Поточний пейлист заповнений. Вихід! Якщо не заповнений, бо просто плейлист останній або кількість треків не кратна 50, то загрузимо їх на наступному кругу, коли буде пустий список.
                            return;

                        startPos += 50;
                        if (isInterrupted())
                            return;

                        nextTracks = _getTracksListener.onGet(param, startPos);
                    }
                } catch (InterruptedException ie) {
                } catch (Throwable e) {
                    Logger.Error.Write(e);
                }
            } finally {
                if (!isInterrupted())
                    updatePlaylistFromQueue(false);

                _backgroundPlaylistLoaderThread = null;
                IsBusy = false;
            }
        }
    }

    /**
     * Polls for internet every five seconds for up to 60 checks. When it returns, playback
     * resumes; when it does not, or the wait is interrupted, playback stops. Either outcome is
     * announced through the error message path.
     */
    private class CheckConnectionThread extends BackgroundThread {
        public CheckConnectionThread() {
            super("Check connection on error");
        }

        @Override
        protected void OnRun() {
            try {
                int maxAttampts = 60;
                boolean wasInterrupted = false;
                while (!WCFClient.isInternetAvailable()) {
                    Logger.Error.Write(this, "", "No Internet connection detected. Waiting for internet...");
                    try {
                        Thread.sleep(5 * 1000);
                        --maxAttampts;
                        if (maxAttampts > 0)
                            continue;
                    } catch (InterruptedException ie) {
                        wasInterrupted = true;
                    }
                    break;
                }
                // An interrupt counts as giving up, so a user action that stopped the wait leaves
                // playback stopped.
                if (wasInterrupted || !WCFClient.isInternetAvailable()) {
                    Stop("CheckConnectionThread");
                    _handler.obtainMessage(2, "Internet Connection was not restored after 3 minutes of waiting. Playback is stopped.").sendToTarget();
                } else {
                    InteractionLogging.Action(NowPlayingQueue.class, "CheckConnectionThread", "StartPlay", maxAttampts);
                    Play();
                    _handler.obtainMessage(2, "Internet Connection was restored. Playback restarted.").sendToTarget();
                }
            } catch (Throwable e) {
                Logger.Error.Write(e);
            }
        }
    }

}
