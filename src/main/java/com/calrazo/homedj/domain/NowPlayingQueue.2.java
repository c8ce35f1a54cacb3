package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.StringUtil;
import com.calrazo.eventbus.ErrorEventBus;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.MediaButtonEventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.ui.ErrorListActivity;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {

	private List<TrackPlayer> _currentQueue;
	private LocalBroadcastManager _localBroadcastManager;
	private TrackPlayer _nextTrackPrepare;


	private int _shuffledPosition = 0;

	private static NowPlayingQueue _self;
	
	private NotificationManager _nm;
		
	private static class MyHandler extends Handler {
		
	}

	private MyHandler _handler = null;

	private Context _context;
	
	private TrackPlayer _currentTrack;
	private Playlist _playList;
	public static Object _lock = new Object();

	public boolean IsBusy;

	private ErrorEventBus _errorEventHandler;
	private MediaButtonEventBus _mbEventHandler;
	private NowPlayingQueueEventBus _queueEventHandler;


	public int SleepInterval = -1;
	
	/**
	 * Replaces the whole queue with the items of plist under _lock. It stops playback, disposes
	 * the old playlist and players, and rebuilds one TrackPlayer per playlist row. IsBusy is true
	 * for the duration and is reset in finally even when an exception escapes.
	 */
	private void AllocateQueue(Playlist plist) throws ServerDataRequestException, Exception {
		synchronized (_lock) {
			IsBusy = true;
			try {
				Stop("AllocateQueue");
				
				if (_playList != null){
					_playList.dispose();
					_playList = null;
				}
				_shuffledPosition = 0;

				int prefInterval = Preferences.Current().SleepInterval(); 
				if (prefInterval == -999 || prefInterval == -1){
					SleepInterval = prefInterval;
				}
				else{
					// The preference is in minutes and is stored here in seconds, so 15 becomes
					// 900. The values -999 and -1 are kept as they are, not scaled.
					SleepInterval = prefInterval*60;
				}
				_playList = plist;
				
				if (_currentTrack != null) {
					_currentTrack.abort("NewQueue");
					_currentTrack = null;
				}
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
				// Position is reset to 0 here, so callers that want another start position must
				// set it after this method returns.
				setPlayingPosition(0);

				if (_currentQueue == null) {
					_currentQueue = new ArrayList<TrackPlayer>();
				}
				Cursor cur =  PlaylistItem.GetCursor( _playList.id, _playList.Type(), 0, 0, true);
				try{
					if (cur.moveToFirst()){
						do{
							// Loading stops once the queue holds MyApp.MAX_LOAD_ALL_COUNT()
							// players. The remaining cursor rows are skipped after the toast is
							// shown.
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
				
				// Only one of set_shuffled(true) or queueChanged() runs here, and type 20
				// playlists never take the shuffle path.
				if (_playList.Type() != 20 && _playList.IsShuffled()){
					this.set_shuffled(true);
				}
				else{
					EventBus.QueueEvents().queueChanged();
				}
				
				// If a last played id is stored, the current track is restored only when that id
				// is in the queue. Otherwise no current track is set, and the first item is used
				// only when no id is stored at all.
				final long lastPlayedID = Settings.Current().GetLastPlayedTrackId();
				if (lastPlayedID > 0){
					for (int i=0;i<_currentQueue.size();i++){
						if (_currentQueue.get(i).get_Item().Track.id == lastPlayedID){
							setPlayingPosition(i);
							TrackPlayer tp = _currentQueue.get(i);
							set_CurrentTrack(tp);
							// Returning here still runs the finally block, so IsBusy is cleared.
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
	 * Aborts every player and drops the queue and playlist. Any Throwable is swallowed, so clear
	 * never throws to its caller.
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
		// The flag makes dispose run only once. It is also checked by the handler to ignore late
		// messages.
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
			
			// The static fields are cleared so that a later instance starts from scratch.
			_initController = null;
			_self = null;
			_context = null;
		}
	}
	public Playlist Playlist(){
		return _playList;
	}
	private void OnStart() {
		_nm = (NotificationManager)GetContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	private static Initializer _initController;
	private int _albumPlayStartPos = 0;
	
	private void showErrorNotification(String text) {
		Notification nn = GetErrorNotification(text);
		// Every error uses the same notification id, so a new error replaces the one already
		// shown.
		_nm.notify(1967, nn);
	}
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
		// FLAG_ONE_SHOT lets this pending intent be used only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		builder.setContentIntent(contentIntent);
		return builder.build();
	}
	@SuppressLint("HandlerLeak")
	private void Dispatch() {
		// Setup runs only on the first call, and the created handler is the marker that it has
		// been done. The receiver is registered once and unregistered in dispose.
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
					
					// Messages that arrive after dispose or after the context is gone are dropped.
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
					case 10000:
						// A negative arg1 appends to the end of the queue. Any other value inserts
						// at that index, so it must be within 0..size.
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
						
					case 6:
						// arg1 is a count of added songs. A sync starts only when it is positive
						// and the playlist is neither temporary nor type 20.
						if (!_playList.IsTemp() && _playList.Type() != 20 && msg.arg1 > 0){
							PlaylistSyncService.start(false);
						}
						
						// The third argument is false only when arg1 is negative.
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

	
	private boolean _disposing = false;

	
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
							// The new playlist takes its name from the first returned track.
							Playlist np = Playlist.create(10, tt[0].n, tt[0], 0, 0, false);
							np.addTracks(tt);
							np.IsShuffled(shuffle);
		
							AllocateQueue(np);
							np.UpdatePlayCount();
		        			tt[0].UpdateLastUsed();
						}
						else{
							// No queue is built when nothing is returned. Completed then shows
							// "Songs not found" instead of starting playback.
							return "NOTFOUND";
						}
					}
				}finally{
					IsBusy = false;
				}
				return "";
			}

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
	public void  PlayAlbums(Context context, final List<Integer> albumIds){
		// A null or empty list does nothing, and no task is started.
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
					
					
					// Only the first album goes through AllocateQueue. Later albums are appended
					// one item at a time through AddToQueue.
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
					// Items from later albums get ids that continue after the largest id in the
					// first album, so they don't overlap the ids already in np.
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
							com.calrazo.homedj.Model.Track = t;
							// A false result means the size limit was reached. Both loops stop,
							// and the tracks added so far stay in the queue.
							if (!AddToQueue(-1, new TrackPlayer(item))){
								showToastMaxPlaylistSizeReached();
								maxed = true;
								break;
							}
						}
						
						// Posted once per album, including the album that hit the size limit,
						// before the outer loop breaks.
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
	public void  PlayAlbum(Context context, final Album album, final long startTrackId, final boolean shuffle, final int diskNum, final boolean showPlayer){
		// Reset before the task starts. DoWork overwrites it when the requested track id is found,
		// and Completed reads it. If the id is not found, playback starts at 0.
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
							if (tt.Value()[i].id == startTrackId){
								_albumPlayStartPos = i;
								break;
							}
						}
						np.addTracks(tt.Value());
						np.IsShuffled(shuffle);
						AllocateQueue(np);
						// This must follow AllocateQueue, which resets the position to 0 or to the
						// last played track.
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

}
