/*
 * Runs a background two-way sync of the current user's playlists between the local SQLite database
 * and a remote playlist service, and also offers static helpers that push a single header or
 * item-status change. A static start() allows one launch per fifteen minutes unless the caller
 * asks for an immediate run. Under a class-wide lock, onHandleIntent compares local and server
 * headers and sorts playlist guids into the SyncTasks lists. It then uploads changed playlists,
 * stages downloaded playlists in temp tables, and copies them into the real tables. After that it
 * deletes flagged playlists and fetches tracks that playlist items reference but the track table
 * lacks. Local broadcasts announce the start and end of each run.
 */
package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiLock;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.PlaylistHeader;
import com.calrazo.homedj.Model.PlaylistServerHeaderSyncInfo;
import com.calrazo.homedj.Model.PlaylistSyncRecord;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.settings.AppSettings;
import com.calrazo.homedj.wcf.PlaylistSyncServices;
import com.calrazo.homedj.wcf.TrackService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each queued intent is handled by onHandleIntent on the IntentService worker thread; the static
 * members let callers start, stop and query the service without holding an instance.
 */
public class PlaylistSyncService extends IntentService {
	public static final String ACTION_BACKGROUND = "com.calrazo.homedj.BACKGROUND";
	public static final String MSG_PLAYLIST_SYNC_STARTED = "com.calrazo.homedj.PLAYLIST_SYNC_STARTED";
	public static final String MSG_PLAYLIST_SYNC_ENDED = "com.calrazo.homedj.PLAYLIST_SYNC_ENDED";
	/**
	 * Whole-sync messages, chosen by broadcast when its playlist id is negative; the PLAYLIST_
	 * pair above is chosen for a non-negative id.
	 */
	public static final String MSG_SYNC_STARTED = "com.calrazo.homedj.PL_SYNC_STARTED";
	public static final String MSG_SYNC_ENDED = "com.calrazo.homedj.PL_SYNC_ENDED";
	
	/**
	 * Holds the playlist id passed to the last broadcast call; onHandleIntent sets it to -1 at the
	 * start and end of a run.
	 */
	public static long SyncPlaylistId = 0;
	
	/**
	 * Wall-clock milliseconds of the last launch requested by start(); it is 0 until then, so the
	 * first call always passes the fifteen-minute check.
	 */
	private static long _lastSyncTime = 0;
	/**
	 * Overwritten by every start() call, even when sync is disabled or the launch is throttled.
	 */
	private static boolean _immediate = false;
	/**
	 * Class-wide monitor, so only one onHandleIntent body runs at a time in the process.
	 */
	private static Object _lock = new Object();
	
	public static boolean IsEnabled() {
		return Preferences.Current().PlaylistSyncEnabled();
	}
	
	/**
	 * Stops the service through the given context; any Throwable is swallowed, so a failed stop
	 * never reaches the caller.
	 */
	public static void stop(Context ctx) {
		try {
			Intent serviceIntent = new Intent(ctx, PlaylistSyncService.class);  
			ctx.stopService(serviceIntent);  
		}
		catch (Throwable ex) {
			
		}
	}
	
	/**
	 * Launches a sync only if playlist sync is enabled, more than 900 seconds have passed since
	 * the last launch (or immediate is true), and no instance is listed as running. timeInSeconds
	 * holds milliseconds and diff is in seconds. Example: last 1,000,000 ms and now 1,901,000 ms
	 * give diff 901, which is above 900, so the service starts and _lastSyncTime becomes
	 * 1,901,000.
	 */
	public static void start(boolean immediate) {
		_immediate  = immediate;
		
		try {
			if (IsEnabled()) {
				long timeInSeconds = System.currentTimeMillis();
				long diff = (timeInSeconds - _lastSyncTime) / 1000;
				
				if (Logger.Warn.IsEnabled) Logger.Warn.Write("start", String.format("current: %d, last: %d, diff: %d", timeInSeconds, _lastSyncTime, diff));
				// The logged countdown goes negative once the interval has passed.
				if (Logger.Warn.IsEnabled) Logger.Warn.Write("start", String.format("Will start SYN in %d seconds.", 15 * 60 - diff));
				
				if ((diff > 15 * 60) || immediate) {
					if (!isRunning()) {
						Intent svcIntent = new Intent(ACTION_BACKGROUND);
				    	svcIntent.setClass(MyApp.GetApplicationContext(), PlaylistSyncService.class);
				    	MyApp.GetApplicationContext().startService(svcIntent);
				    	
				    	// Stamped only when a start is actually requested, so a skipped or
				    	// throttled call leaves the window unchanged.
				    	_lastSyncTime = timeInSeconds;
			    	}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Scans every running service for this class name; any error is logged and reported as not
	 * running.
	 */
	public static boolean isRunning() {
        try {
            ActivityManager am = (ActivityManager)MyApp.GetApplicationContext().getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo r:rs) {
                if(PlaylistSyncService.class.getName().equals(r.service.getClassName()))
                    return true;
            }
        } catch(Exception e) {
             Logger.Error.Write(e);
        }

        return false;
    }
	
	/**
	 * Created at the start of each run in onHandleIntent and disposed in its finally block.
	 */
	private WiFiLock _wifiLock = null;
	
    /**
     * Turns the network indicator on for each start command before the intent is queued for
     * handling.
     */
    @Override 
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);  
        setNetworkIndicator(true);
    }
    
	/**
	 * Builds an ongoing sync notification whose tap opens the home activity in a new, cleared
	 * task; returns null if building throws.
	 */
	@SuppressLint("InlinedApi")
	private Notification GetNotification() {
    	try {
	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	
	        // Creates an Intent for the Activity
	        Intent notifyIntent = new Intent(getBaseContext(), MyApp.ActivityFactory.getHomeActivity());
	        // Sets the Activity to start in a new, empty task
	        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        
	        // Creates the PendingIntent
	        PendingIntent pending = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT );
	        
	        builder.setContentTitle(MyApp.Name + " synchronization started");
	        builder.setContentText("Synchronizing playlists...");
	        builder.setSmallIcon(android.R.drawable.ic_popup_sync);
	        builder.setContentIntent(pending);
	        builder.setOngoing(true);
	        builder.setWhen(0);
	        builder.setPriority(Integer.MAX_VALUE);
	        
	        return builder.build();
    	}
    	catch (Throwable ex) {
    		Logger.Error.Write(ex);
    	}
    	
    	return null;
    }
    
    public void setNetworkIndicator(boolean isActive) {
	}
    
    /**
     * The name passed to IntentService names its worker thread.
     */
    public PlaylistSyncService() {
    	super("PlaylistSyncService");
    }
    
    /**
     * Binder that hands this service instance back to a bound client.
     */
    public class PlaylistSyncServiceBinder extends Binder { 
		public PlaylistSyncService getService() { 
			return PlaylistSyncService.this; 
		}
	}
    
    /**
     * Linear search for the entry whose id equals h.id, ignoring case. An entry or probe with a
     * null id never matches, and the first match wins if ids repeat.
     */
    private static PlaylistServerHeaderSyncInfo find(List<PlaylistServerHeaderSyncInfo> items, PlaylistServerHeaderSyncInfo h) {
    	for (PlaylistServerHeaderSyncInfo i : items) {
    		if (i.id != null && h.id != null && h.id.toLowerCase().equals(i.id.toLowerCase())) return i;
    	}
    	return null;
    }
    
    /**
     * Position of column in cols, used to read cursor columns by name. A name missing from the
     * array throws IndexOutOfBoundsException rather than returning -1.
     */
    private static int getColumnIndex(String[] cols, String column) {
    	for (int i = 0; i < cols.length; i++) {
    		if (cols[i].equals(column)) {
    			return i;
    		}
    	}
    	
    	throw new IndexOutOfBoundsException(String.format("column '%s' not found", column));
    }
    
    /**
     * Count query over the temp track table. It is compiled on first use in taskMoveTempToPlaylist
     * and then rebound and reused by later calls.
     */
    private static SQLiteStatement _countStmt;
    
    /**
     * Work lists of playlist guids filled by processHeaders. SendToServer feeds
     * taskUploadToServer, ReadFromServer feeds taskLoadTempFromServer, UpdateServerHeader feeds
     * taskUpdateServerHeaders, UpdateLocalHeader feeds taskLoadTempHeaderFromServer, and
     * DeleteLocal feeds taskDeleteLocalPlaylists.
     */
    class SyncTasks {
    	public SyncTasks() {
    		
    	}
    	List<String> SendToServer = new ArrayList<String>();
    	List<String> ReadFromServer = new ArrayList<String>();
    	List<String> DeleteLocal = new ArrayList<String>();
    	List<String> UpdateServerHeader = new ArrayList<String>();
    	List<String> UpdateLocalHeader = new ArrayList<String>();
    }
    
    private SyncTasks _tasks = new SyncTasks();
    
	/**
	 * Runs one full sync, and the step order matters. Temp tables are cleared before anything is
	 * staged, and uploads go out before downloads are staged. Staged rows are copied only after
	 * the server stage, and missing tracks are fetched last so they include items just copied in.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		synchronized (_lock) {
			if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "PLAYLIST SYNC SERVICE STARTED");
	
			try {
				_wifiLock = new WiFiLock("PlaylistSync", this);
				
				// With WiFi-only on and no WiFi, the run ends here. The finally block still runs,
				// so an ended broadcast goes out with no started broadcast before it.
				if (Preferences.Current().PlaylistSyncWiFiOnly()) {
					if (!WCFClient.isWiFiAvailable(this)) {
							if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Playlist WiFi Only - no WiFi connection detected");
							return;
					}
				}
				
				if (_immediate) {
				}
				
				// Playlist id -1 selects the whole-sync started message.
				broadcast(-1, true);
				
				com.calrazo.homedj.GA.sendView("PlaylistSync");
				
				// Server exchange stage. Any exception inside is logged and swallowed, so the move
				// and delete steps below still run on whatever was staged before the failure.
				DB.Execute("PlaylistSyncService", new OnDbExecute<Boolean>() {
					public Boolean run(SQLiteDatabase db)  {
						PlaylistSyncServices svc = null;
						
						try {
							// Clearing both temp tables first keeps rows from an earlier run from
							// being copied again by taskMoveTempToPlaylist.
							db.delete(DB.TABLE_PLAYLIST_TEMP, null, null);
							db.delete(DB.TABLE_PLAYLIST_TRACK_TEMP, null, null);
							
							// Headers for the current user; a null result aborts this stage
							// through the catch below.
							PlaylistServerHeaderSyncInfo serverHeaders[] = com.calrazo.homedj.wcf.PlaylistSyncService.GetServerSyncHeaders(AppSettings.EncUserName);
							
							if (serverHeaders == null) {
								throw new Exception("Failed to get server headers");
							}
							
							// 1 - get local headers
							List<PlaylistServerHeaderSyncInfo> localHeaders = loadLocalHeaders(db, serverHeaders);
							
							// 2 - compare header
							processHeaders(localHeaders, serverHeaders);
							
							// 3 - send to server
							taskUploadToServer(db);
							
							// 4 - read from server
							taskLoadTempFromServer(db);
							
							// 4.1 - update server headers
							taskUpdateServerHeaders(db);
							
							// 4.2 - read update local headers
							taskLoadTempHeaderFromServer(db);
							
							return false;
						}
						catch (Exception ex) {
							Logger.Error.Write(ex);
						}
						finally {
							if (svc != null) {
								svc.dispose();
							}
						}
						return false;
					}
				});
				
				// 5 - move and update
				taskMoveTempToPlaylist();
				
				// 6 - deleted local
				taskDeleteLocalPlaylists();
				
				// Runs after the move step, so track ids just copied into the playlist track table
				// are checked too.
				DB.Execute("taskLoadMissingTracks", new OnDbExecute<Integer>() {
					public Integer run(SQLiteDatabase db)  {
						taskLoadMissingTracks(db);
						return 0;
					}
				});
				
				
			}
			catch (Exception ex) {
				Logger.Error.Write(ex);
			}
			finally {
				// Disposal, the ended broadcast and the indicator reset run on every exit path,
				// including the WiFi early return and exceptions.
				if (_wifiLock != null) {
					_wifiLock.dispose();
				}
				_wifiLock = null;
				broadcast(-1, false);
				setNetworkIndicator(false);
			}
			
			
		}
	}
	
	/**
	 * Builds header records for the current user's playlists of type 0 or 1. For each row, s is
	 * its count of playlist track rows, h is changed_d (or created_d when changed_d is null), c is
	 * content_changed_d and id is playlist_guid. Rows with a null or empty guid are left out
	 * because they cannot be matched with server headers.
	 */
	private List<PlaylistServerHeaderSyncInfo> loadLocalHeaders(SQLiteDatabase db, PlaylistServerHeaderSyncInfo serverHeaders[]) {
		String allColumns[] = new String[] {
			"_id", "created_d", "changed_d", "content_changed_d", 
				"playlist_guid", "playlist_name", "playlist_type"
		};
		
		List<PlaylistServerHeaderSyncInfo> localHeaders = new ArrayList<PlaylistServerHeaderSyncInfo>();
		Cursor cur = null;
		
		try {
			cur = db.query(DB.TABLE_PLAYLIST, 
					allColumns, "user_name=? AND playlist_type IN (0,1)", 
					new String[] { AppSettings.EncUserName }, null, null, null);
			
			if (cur.moveToFirst()) {
				do {
					PlaylistServerHeaderSyncInfo hdr = new PlaylistServerHeaderSyncInfo(); 
					
					hdr.localId = cur.getLong(0);
					// The cursor's long localId is concatenated into the SQL, giving one count
					// query per playlist.
					hdr.s = (int)db.compileStatement("SELECT COUNT(1) " +
							" FROM " + DB.TABLE_PLAYLIST_TRACK +
							" WHERE playlist_id = " + hdr.localId).simpleQueryForLong();
					hdr.h = cur.isNull(2) ? cur.getLong(1) : cur.getLong(2);
					hdr.c = cur.getLong(3);
					hdr.id = cur.isNull(4) ? null : cur.getString(4); 
					hdr.n = cur.getString(5);
					hdr.t = cur.getInt(6);
					
					if (!TextUtils.isEmpty(hdr.id)) {
						localHeaders.add(hdr);
					}
					
				} while (cur.moveToNext());
			}
		}
		finally {
			if (cur != null) cur.close();
		}
		
		return localHeaders;
	}
	
	/**
	 * Sorts each playlist guid into one SyncTasks list; for a matched header the first true test
	 * wins. d equal to 1 deletes local, and both counts 0 deletes local. A larger server c reads
	 * from the server and a smaller one sends to it; h is then compared the same way for
	 * header-only updates. Example: server c 200 and local c 150 queue ReadFromServer whatever h
	 * is.
	 */
	private void processHeaders(List<PlaylistServerHeaderSyncInfo> localHeaders, PlaylistServerHeaderSyncInfo serverHeaders[]) {
		for(PlaylistServerHeaderSyncInfo serverHeader : serverHeaders) {
			PlaylistServerHeaderSyncInfo localHeader = find(localHeaders, serverHeader);
			
			if (Logger.V.IsEnabled) Logger.V.Write(this, "", "ID: " + serverHeader.id + " (" + serverHeader.n + ") server size:" + serverHeader.s + 
					" h:" + serverHeader.h + " c:" + serverHeader.c + " local found?" + (localHeader != null));
			
			// No local playlist matches. It is downloaded only if the server copy has items and d
			// is 0; otherwise nothing is created locally.
			if (localHeader == null) {
				if (serverHeader.s > 0 && serverHeader.d == 0) {
					_tasks.ReadFromServer.add(serverHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Not found -> Read from server %s (%s)", serverHeader.id, serverHeader.n));
				}
				else {
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Local Not found for '%s' -> Server does not have items or deleted. Count: %d, deleted: %d", serverHeader.n, serverHeader.s, serverHeader.d));
					if (Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("NO CHANGE DETECTED %s (%s)", serverHeader.id, serverHeader.n));
				}
			}
			else {
				if (Logger.V.IsEnabled) Logger.V.Write(this, "", "LocalID: + " + localHeader.localId + " ID: " + localHeader.id + " (" + localHeader.n + ") local size:" + localHeader.s + 
					" h:" + localHeader.h + " c:" + localHeader.c);
				
				if (serverHeader.d == 1) {
					_tasks.DeleteLocal.add(localHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Deleted Flag -> Delete local %s (%s)", localHeader.id, localHeader.n));
				}
				else if (serverHeader.s == 0 && localHeader.s == 0) {
					_tasks.DeleteLocal.add(localHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Both 0 -> Delete local %s (%s)", localHeader.id, localHeader.n));
				}
				else if (serverHeader.c > localHeader.c) {
					_tasks.ReadFromServer.add(serverHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Content -> Read from server %s (%s)", serverHeader.id, serverHeader.n));
				}
				else if (serverHeader.c < localHeader.c) {
					_tasks.SendToServer.add(localHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Content -> Send to server %s (%s)", localHeader.id, localHeader.n));
				}
				else if (serverHeader.h > localHeader.h) {
					_tasks.UpdateLocalHeader.add(serverHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Header -> Update local %s (%s)", serverHeader.id, serverHeader.n));
				}
				else if (serverHeader.h < localHeader.h) {
					_tasks.UpdateServerHeader.add(localHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Header -> Update Server %s (%s)", localHeader.id, localHeader.n));
				}
				else {
					if (Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("NO CHANGE DETECTED %s (%s)", serverHeader.id, serverHeader.n));
				}
			}
		}
		
		// Second pass over local headers, looking for playlists with no server header.
		List<PlaylistServerHeaderSyncInfo> serverList = Arrays.asList(serverHeaders);
		
		for(PlaylistServerHeaderSyncInfo localHeader : localHeaders) {
			PlaylistServerHeaderSyncInfo serverheader = find(serverList, localHeader);
			if (serverheader == null) {
				// Sent only when content_changed_d is above 0; a local playlist with c of 0 and no
				// server header is left alone.
				if (localHeader.c > 0 && localHeader.id != null) {
					_tasks.SendToServer.add(localHeader.id);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Server not found -> Send to server %s (%s)", localHeader.id, localHeader.n));
				}
			}
		}
	}
	
	/**
	 * Uploads each SendToServer playlist with its full header and item list. A guid with no local
	 * row, or any error while reading the header, is logged and skipped. An upload that returns
	 * false is logged and the loop moves on.
	 */
	private void taskUploadToServer(SQLiteDatabase db) {
		String allColumns[] = new String[] { 
				"_id", "playlist_name", "playlist_type", "is_shuffled_f", "is_gapless_f", 
				"seed_id", "seed_type", "changed_d", "content_changed_d", 
				"play_d", "play_count", "mix_style", "mix_variety", "mix_genre_f", "is_temp_f", "last_track_id", "bookmark_t"
		};
		
		for (String playlistId : _tasks.SendToServer) {
			Cursor cur = null;
			
			PlaylistSyncRecord playlist = new PlaylistSyncRecord();
			long localId = 0;
			
			try {
				if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Quering local playlist header for: " + playlistId);
				
				// get header
				cur = db.query(DB.TABLE_PLAYLIST, 
						allColumns, "playlist_guid=?", 
						new String[] { playlistId.toLowerCase() }, null, null, null);
				
				if (cur.moveToFirst()) {
					
					playlist.ContentChangedDate = cur.isNull(getColumnIndex(allColumns, "content_changed_d")) ? 0 : cur.getLong(getColumnIndex(allColumns, "content_changed_d"));
					playlist.HeaderChangedDate = cur.isNull(getColumnIndex(allColumns, "changed_d")) ? 0 : cur.getLong(getColumnIndex(allColumns, "changed_d"));;
					playlist.IsGapless = cur.isNull(getColumnIndex(allColumns, "is_gapless_f")) ? false : cur.getInt(getColumnIndex(allColumns, "is_gapless_f")) == 1;
					playlist.IsShuffled = cur.isNull(getColumnIndex(allColumns, "is_shuffled_f")) ? false : cur.getInt(getColumnIndex(allColumns, "is_shuffled_f")) == 1;
					playlist.MixGenre = cur.getInt(getColumnIndex(allColumns, "mix_genre_f")) == 1;
					playlist.MixRepeatArtist = cur.isNull(getColumnIndex(allColumns, "is_temp_f")) ? 0 : cur.getInt(getColumnIndex(allColumns, "is_temp_f"));
					playlist.MixStyle = cur.getInt(getColumnIndex(allColumns, "mix_style"));
					playlist.MixVariety = cur.getInt(getColumnIndex(allColumns, "mix_variety"));
					playlist.Name = cur.getString(getColumnIndex(allColumns, "playlist_name"));
					// A null play_count is sent as 1, while the other nullable numbers default to
					// 0.
					playlist.PlayCount = cur.isNull(getColumnIndex(allColumns, "play_count")) ? 1 : cur.getInt(getColumnIndex(allColumns, "play_count"));
					playlist.PlayDate = cur.isNull(getColumnIndex(allColumns, "play_d")) ? 0 : cur.getLong(getColumnIndex(allColumns, "play_d"));
					playlist.SeedId = cur.isNull(getColumnIndex(allColumns, "seed_id")) ? 0 : cur.getLong(getColumnIndex(allColumns, "seed_id"));
					playlist.SeedType = cur.isNull(getColumnIndex(allColumns, "seed_type")) ? 0 : cur.getInt(getColumnIndex(allColumns, "seed_type"));
					playlist.Type = cur.getInt(getColumnIndex(allColumns, "playlist_type"));
					playlist.LastTrackId = cur.isNull(getColumnIndex(allColumns, "last_track_id")) ? 0 : cur.getLong(getColumnIndex(allColumns, "last_track_id"));
					playlist.Bookmark = cur.isNull(getColumnIndex(allColumns, "bookmark_t")) ? 0 : cur.getLong(getColumnIndex(allColumns, "bookmark_t"));
					
					playlist.PlaylistID = playlistId;
					localId = cur.getLong(getColumnIndex(allColumns, "_id"));
				}
				else {
					Logger.Error.Write(this, "", "Failed to find local playlist: " + playlistId);
					continue;
				} 
			}
			catch (Throwable ex) {
				Logger.Error.Write(ex);
				continue;
			}
			finally {
				if (cur != null) cur.close();
			}
			
			String detailsColumns[] = new String[] { 
					"track_id", "status_v"
			};
			
			if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Quering local playlist content for: " + localId);
			
			//get details
			cur = db.query(DB.TABLE_PLAYLIST_TRACK, detailsColumns, "playlist_id=?", new String[] { "" + localId }
				, null, null, "_id ASC");
			
			playlist.Items = new String[cur.getCount()];
			int i = 0;
			if (cur.moveToFirst()) {
				do {
					// Each item is the track id and status joined by a comma; for example, track
					// 42 with status 1 becomes "42,1". taskLoadTempFromServer parses the same
					// form.
					playlist.Items[i++] = String.format("%d,%d", cur.getLong(0), cur.getInt(1));
				} while (cur.moveToNext());
			}
			
			boolean ok = com.calrazo.homedj.wcf.PlaylistSyncService.UploadPlaylist(playlist);
			if (!ok) {
				Logger.Error.Write(this, "", "FAILED TO SAVE PLAYLIST");
			}
		}
		
		
	}
	
	/**
	 * Reads the same header as taskUploadToServer for each UpdateServerHeader guid, but uploads
	 * the record with Items set to null instead of the track list.
	 */
	private void taskUpdateServerHeaders(SQLiteDatabase db) {
		String allColumns[] = new String[] { 
				"_id", "playlist_name", "playlist_type", "is_shuffled_f", "is_gapless_f", 
				"seed_id", "seed_type", "changed_d", "content_changed_d", 
				"play_d", "play_count", "mix_style", "mix_variety", "mix_genre_f", "is_temp_f", "last_track_id", "bookmark_t"
		};
		
		for (String playlistId : _tasks.UpdateServerHeader) {
			Cursor cur = null;
			
			PlaylistSyncRecord playlist = new PlaylistSyncRecord();
			
			try {
				if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Quering local playlist header for: " + playlistId);
				
				// get header
				cur = db.query(DB.TABLE_PLAYLIST, 
						allColumns, "playlist_guid=?", 
						new String[] { playlistId.toLowerCase() }, null, null, null);
				
				if (cur.moveToFirst()) {
					playlist.ContentChangedDate = cur.isNull(getColumnIndex(allColumns, "content_changed_d")) ? 0 : cur.getLong(getColumnIndex(allColumns, "content_changed_d"));
					playlist.HeaderChangedDate = cur.isNull(getColumnIndex(allColumns, "changed_d")) ? 0 : cur.getLong(getColumnIndex(allColumns, "changed_d"));;
					playlist.IsGapless = cur.isNull(getColumnIndex(allColumns, "is_gapless_f")) ? false : cur.getInt(getColumnIndex(allColumns, "is_gapless_f")) == 1;
					playlist.IsShuffled = cur.isNull(getColumnIndex(allColumns, "is_shuffled_f")) ? false : cur.getInt(getColumnIndex(allColumns, "is_shuffled_f")) == 1;
					playlist.MixGenre = cur.getInt(getColumnIndex(allColumns, "mix_genre_f")) == 1;
					playlist.MixRepeatArtist = cur.isNull(getColumnIndex(allColumns, "is_temp_f")) ? 0 : cur.getInt(getColumnIndex(allColumns, "is_temp_f"));
					playlist.MixStyle = cur.getInt(getColumnIndex(allColumns, "mix_style"));
					playlist.MixVariety = cur.getInt(getColumnIndex(allColumns, "mix_variety"));
					playlist.Name = cur.getString(getColumnIndex(allColumns, "playlist_name"));
					playlist.PlayCount = cur.isNull(getColumnIndex(allColumns, "play_count")) ? 1 : cur.getInt(getColumnIndex(allColumns, "play_count"));
					playlist.PlayDate = cur.isNull(getColumnIndex(allColumns, "play_d")) ? 0 : cur.getLong(getColumnIndex(allColumns, "play_d"));
					playlist.SeedId = cur.isNull(getColumnIndex(allColumns, "seed_id")) ? 0 : cur.getLong(getColumnIndex(allColumns, "seed_id"));
					playlist.SeedType = cur.isNull(getColumnIndex(allColumns, "seed_type")) ? 0 : cur.getInt(getColumnIndex(allColumns, "seed_type"));
					playlist.Type = cur.getInt(getColumnIndex(allColumns, "playlist_type"));
					playlist.LastTrackId = cur.isNull(getColumnIndex(allColumns, "last_track_id")) ? 0 : cur.getLong(getColumnIndex(allColumns, "last_track_id"));
					playlist.Bookmark = cur.isNull(getColumnIndex(allColumns, "bookmark_t")) ? 0 : cur.getLong(getColumnIndex(allColumns, "bookmark_t"));
					playlist.PlaylistID = playlistId;
				}
				else {
					Logger.Error.Write(this, "", "Failed to find local playlist: " + playlistId);
					continue;
				} 
			}
			catch (Throwable ex) {
				Logger.Error.Write(ex);
				continue;
			}
			finally {
				if (cur != null) cur.close();
			}
			
			playlist.Items = null;
			
			boolean ok = com.calrazo.homedj.wcf.PlaylistSyncService.UploadPlaylist(playlist);
			if (!ok) {
				Logger.Error.Write(this, "", "FAILED TO SAVE PLAYLIST");
			}
		}
		
		
	}
	
	/**
	 * Downloads each ReadFromServer playlist into the temp tables as one temp header row plus one
	 * temp track row per item. A null download is logged and skipped.
	 */
	private void taskLoadTempFromServer(SQLiteDatabase db) {
		if (_tasks.ReadFromServer.size() == 0) {
			if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "THERE ARE NO PLAYLISTS TO LOAD FROM SERVER");
			return;
		}
		
		for (String id : _tasks.ReadFromServer) {
			PlaylistSyncRecord playlist = com.calrazo.homedj.wcf.PlaylistSyncService.LoadPlaylist(id, false);
			if (playlist == null) {
				Logger.Error.Write(this, "", "FAILED TO LOAD PLAYLIST: " + id);
				continue;
			}
			
			// Artist, album, album hash and genre come from query parameters of the Security
			// string parsed as a Uri. Each read has its own try, so one bad or absent value leaves
			// only that field at its default.
			Uri uri = Uri.parse(playlist.Security);
			String artistName = "";
			String albumName = "";
			String genreName = "";
			long albumHash = 0;
			
			try { artistName = uri.getQueryParameter("ar");
			} catch (Throwable ex) { }
			
			try { albumName = uri.getQueryParameter("al");
			} catch (Throwable ex) { }
			
			// A missing or non-numeric ah makes parseLong throw, which leaves albumHash at 0.
			try { albumHash = Long.parseLong(uri.getQueryParameter("ah"));
			} catch (Throwable ex) { }

			try { genreName = uri.getQueryParameter("g");
			} catch (Throwable ex) { }

			// getQueryParameter returns null for an absent key, so album and genre fall back to
			// empty strings.
			if (albumName == null) albumName = "";
			if (genreName == null) genreName = "";
			
			ContentValues cv = new ContentValues();
			
			cv.put("user_name", AppSettings.EncUserName);
			cv.put("playlist_name", playlist.Name);
	        cv.put("playlist_type", playlist.Type);
			cv.put("is_shuffled_f", playlist.IsShuffled ? 1 : 0);
	        cv.put("is_gapless_f", playlist.IsGapless ? 1 : 0);
			cv.put("seed_id", playlist.SeedId);
	        cv.put("seed_type", playlist.SeedType);
	        cv.put("artist_name", artistName);
	        cv.put("album_name", albumName);
	        cv.put("album_hash", albumHash);
	        cv.put("genre_name", genreName);
	        // created_d is the download time, not a value from the server.
	        cv.put("created_d", System.currentTimeMillis());
	        cv.put("changed_d", playlist.HeaderChangedDate);
	        cv.put("content_changed_d", playlist.ContentChangedDate);
	        cv.put("play_d", playlist.PlayDate);
	        cv.put("play_count", playlist.PlayCount);
	        cv.put("mix_style", playlist.MixStyle);
	        cv.put("mix_variety", playlist.MixVariety);
	        cv.put("mix_genre_f", playlist.MixGenre ? 1 : 0);
	        // name_sort is the upper-cased, trimmed name. A null Name throws here, which ends the
	        // whole server stage through the outer catch.
	        cv.put("name_sort", playlist.Name.toUpperCase().trim());
	        cv.put("server_id", 0);
	        
	        // A value of 0 means no last track and is stored as NULL; the bookmark below follows
	        // the same rule, and taskMoveTempToPlaylist maps NULL back to 0.
	        if (playlist.LastTrackId == 0) cv.putNull("last_track_id");
	        else cv.put("last_track_id", playlist.LastTrackId); 
	        
	        if (playlist.Bookmark == 0) cv.putNull("bookmark_t");
	        else cv.put("bookmark_t", playlist.Bookmark);
	        
	        cv.put("playlist_guid", id.toLowerCase());
	        
	        if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "INSERTING TEMP PLAYLIST: " + id + " with " + playlist.Items.length + " items.");
      
			// Row id of the temp header, which links the temp track rows below to it.
			long localId = db.insert(DB.TABLE_PLAYLIST_TEMP, null, cv);
			
			// Item _id values restart at 1 for each playlist and keep the server order;
			// taskMoveTempToPlaylist copies them unchanged.
			long itemId = 1;
			
			for (String item : playlist.Items) {
				try {
					// An item must be exactly "trackId,status". For example, "42" splits into one
					// part and is logged and skipped, as is an item with a non-numeric part.
					String values[] = item.split(",");
					if (values.length != 2) {
						throw new IndexOutOfBoundsException("Invalid number of items in the playlist item. Found only: " + values.length);
					}

					long trackId = Long.parseLong(values[0]);
					int status = Integer.parseInt(values[1]);
					
					cv.clear();
					cv.put("playlist_id", localId);
					cv.put("_id", itemId++);
					cv.put("track_id", trackId);
					cv.put("status_v", status);
	
					db.insert(DB.TABLE_PLAYLIST_TRACK_TEMP, null, cv);
				}
				catch (Throwable ex) {
					Logger.Error.Write(ex);
				}
			}			
		}
	}
	
	/**
	 * Header-only download for UpdateLocalHeader guids. LoadPlaylist is called with true and only
	 * a temp header row is written, so taskMoveTempToPlaylist finds no temp items and keeps the
	 * local item list.
	 */
	private void taskLoadTempHeaderFromServer(SQLiteDatabase db) {
		if (_tasks.UpdateLocalHeader.size() == 0) {
			if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "THERE ARE NO PLAYLISTS TO LOAD FROM SERVER");
			return;
		}
		
		for (String id : _tasks.UpdateLocalHeader) {
			PlaylistSyncRecord playlist = com.calrazo.homedj.wcf.PlaylistSyncService.LoadPlaylist(id, true);
			if (playlist == null) {
				Logger.Error.Write(this, "", "FAILED TO LOAD PLAYLIST: " + id);
				continue;
			}
			
			Uri uri = Uri.parse(playlist.Security);
			String artistName = "";
			String albumName = "";
			String genreName = "";
			long albumHash = 0;
			
			try { artistName = uri.getQueryParameter("ar");
			} catch (Throwable ex) { }
			
			try { albumName = uri.getQueryParameter("al");
			} catch (Throwable ex) { }
			
			try { albumHash = Long.parseLong(uri.getQueryParameter("ah"));
			} catch (Throwable ex) { }

			try { genreName = uri.getQueryParameter("g");
			} catch (Throwable ex) { }

			if (albumName == null) albumName = "";
			if (genreName == null) genreName = "";
			
			ContentValues cv = new ContentValues();
			
			cv.put("user_name", AppSettings.EncUserName);
			cv.put("playlist_name", playlist.Name);
	        cv.put("playlist_type", playlist.Type);
			cv.put("is_shuffled_f", playlist.IsShuffled ? 1 : 0);
	        cv.put("is_gapless_f", playlist.IsGapless ? 1 : 0);
			cv.put("seed_id", playlist.SeedId);
	        cv.put("seed_type", playlist.SeedType);
	        cv.put("artist_name", artistName);
	        cv.put("album_name", albumName);
	        cv.put("album_hash", albumHash);
	        cv.put("genre_name", genreName);
	        cv.put("created_d", System.currentTimeMillis());
	        cv.put("changed_d", playlist.HeaderChangedDate);
	        cv.put("content_changed_d", playlist.ContentChangedDate);
	        cv.put("play_d", playlist.PlayDate);
	        cv.put("play_count", playlist.PlayCount);
	        cv.put("mix_style", playlist.MixStyle);
	        cv.put("mix_variety", playlist.MixVariety);
	        cv.put("mix_genre_f", playlist.MixGenre ? 1 : 0);
	        cv.put("name_sort", playlist.Name.toUpperCase().trim());
	        cv.put("server_id", 0);
	        
	        if (playlist.LastTrackId == 0) cv.putNull("last_track_id");
	        else cv.put("last_track_id", playlist.LastTrackId); 
	        
	        if (playlist.Bookmark == 0) cv.putNull("bookmark_t");
	        else cv.put("bookmark_t", playlist.Bookmark);
	        
	        cv.put("playlist_guid", id.toLowerCase());
	        
	        if (Logger.V.IsEnabled) Logger.V.Write(this, "", "INSERTING TEMP PLAYLIST: " + id);
      
			db.insert(DB.TABLE_PLAYLIST_TEMP, null, cv);
		}
	}
	
	/**
	 * Fetches tracks that playlist items reference but the track table lacks, in batches of 50
	 * ids; full batches are saved, and a failed full batch is dropped. In the final partial batch,
	 * any id the server did not return is treated as an orphan: its items are deleted and their
	 * playlists are marked changed. Example: 120 missing ids give batches of 50, 50 and 20; if 18
	 * of the last 20 come back, the other 2 are removed.
	 */
	private void taskLoadMissingTracks(SQLiteDatabase db) {
    	Cursor count = null;
    	
    	try {
	    	String sql = "SELECT DISTINCT track_id" +
					" FROM " + DB.TABLE_PLAYLIST_TRACK +
					" WHERE track_id NOT IN (SELECT track_id FROM " + DB.TABLE_TRACKS + ")";
	    	
	    	count = db.rawQuery(sql, null);
	    	
	    	if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "FOUND " + count.getCount() + " tracks needs to be loaded");
	    	
	    	List<Long> ids = new ArrayList<Long>();
	    	
	    	Track tracks[];
	    	
	    	if (count.moveToFirst()) {
	    		do {
	    			ids.add(count.getLong(0));
	    			// The batch is sent as soon as it reaches 50 ids and is cleared afterwards,
	    			// whether or not the call succeeded.
	    			if (ids.size() == 50) {
	    				tracks = TrackService.GetTracks(ids);
	    				
	    				if (tracks == null) {
	    					Logger.Error.Write(this, "", "Failed to get tracks");
	    					ids.clear();
	    				}
	    				else {
	    					if (Logger.I.IsEnabled) Logger.I.Write(this, "", "Requested " + ids.size() + " tracks. Received: " + tracks.length + " tracks");
	    					for (Track t : tracks) {
	    						t.Save(db);
	    					}
	    					
	    					ids.clear();
	    				}
	    			}
	    		} while (count.moveToNext());
	    	}
	    	
	    	if (ids.size() > 0) {
				tracks = TrackService.GetTracks(ids);
				
				if (tracks != null) {
					if (Logger.I.IsEnabled) Logger.I.Write(this, "", "Requested " + ids.size() + " tracks. Received: " + tracks.length + " tracks");
					for (Track t : tracks) {
						t.Save(db);
						// Returned ids are removed from the list, leaving only those the server
						// did not return.
						ids.remove(Long.valueOf(t.id));
					}
					
					// tracks the server did not return are removed from the playlists
					DB.Execute("DeleteOrphanPlaylistItems2", ids, new OnParameterizedDbExecute<Integer, List<Long>>() {
						public Integer run(SQLiteDatabase db, List<Long> ids_param) {
							db.beginTransaction();
							String sql = "";
							
							// The joined ids go into the SQL as a literal list; they are longs
							// read from the cursor.
							String whereIn = TextUtils.join(",", ids_param.toArray());
							
							// Setting content_changed_d to now and clearing is_content_synced_f
							// makes the local content time newer, so a later processHeaders can
							// queue these playlists for upload.
							sql = "UPDATE " + DB.TABLE_PLAYLIST + " SET content_changed_d = " + System.currentTimeMillis() + 
									"   ,is_content_synced_f = 0" + 
									" WHERE _id IN (SELECT DISTINCT playlist_id FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE track_id IN (" + whereIn + "))";
							
							if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "UPDATING ORPHAN PLAYLISTS: " + sql);
							db.execSQL(sql);
							
							// The delete runs after the update because the update finds its
							// playlists through these same items.
							sql = "DELETE FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE track_id IN (" + whereIn + ")";
							
							if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "DELETING ORPHAN PLAYLIST ITEMS: " + sql);
							db.execSQL(sql);
							
							return null;
						}
					});
				}
	    	}
	    	
    	}
    	finally {
    		if (count != null) count.close();
    	}
    }
	
	/**
	 * Copies every temp header into the playlist table inside one transaction. A row matching
	 * user, type and guid is updated; otherwise a new row is inserted. Track items are replaced
	 * only when the temp playlist has items, so header-only downloads keep the existing local
	 * list.
	 */
	private void taskMoveTempToPlaylist() {
		DB.Execute("moveTempToPlaylist", new OnDbExecute<Integer>() {
			public Integer run(SQLiteDatabase db)  {
				String allColumns[] = new String[] {
						"_id", "user_name", "playlist_name", "playlist_type", "is_shuffled_f", 
						"is_gapless_f", "seed_id", "seed_type", "artist_name", "album_name", 
						"album_hash", "genre_name", "created_d", "changed_d", "content_changed_d", 
						"play_d", "play_count", "mix_style", "mix_variety", "mix_genre_f", 
						"name_sort", "last_track_id", "bookmark_t", "playlist_guid"
				};
				
				Cursor cur = null;
				
				try {
					db.beginTransaction();
					
					cur = db.query(DB.TABLE_PLAYLIST_TEMP, allColumns, null, null, null, null, null);
				
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "PERFORMING UPDATE FOR " + cur.getCount() + " PLAYLISTS");
					
					if (cur.moveToFirst()) {
						do {
							long tempPlaylistId = cur.getLong(getColumnIndex(allColumns, "_id"));
							String userName = cur.getString(getColumnIndex(allColumns, "user_name"));
					        String name = cur.getString(getColumnIndex(allColumns, "playlist_name"));
					        					        
					        int type = cur.getInt(getColumnIndex(allColumns, "playlist_type"));
					        int isShuffled = cur.getInt(getColumnIndex(allColumns, "is_shuffled_f"));
					        int isGapless = cur.getInt(getColumnIndex(allColumns, "is_gapless_f"));
					        long seedId = cur.getLong(getColumnIndex(allColumns, "seed_id"));
					        int seedType = cur.getInt(getColumnIndex(allColumns, "seed_type"));
					        String artist = cur.getString(getColumnIndex(allColumns, "artist_name"));
					        String album =  cur.getString(getColumnIndex(allColumns, "album_name"));
					        long hash = cur.getLong(getColumnIndex(allColumns, "album_hash"));
					        String genre = cur.getString(getColumnIndex(allColumns, "genre_name"));
					        long createdDate = cur.getLong(getColumnIndex(allColumns, "created_d"));
					        long changedDate = cur.getLong(getColumnIndex(allColumns, "changed_d"));
					        long contChangedDate = cur.getLong(getColumnIndex(allColumns, "content_changed_d"));
					        long playDate = cur.getLong(getColumnIndex(allColumns, "play_d"));
					        int playCount = cur.getInt(getColumnIndex(allColumns, "play_count"));
					        int mixStyle = cur.getInt(getColumnIndex(allColumns, "mix_style"));
					        int mixVariety = cur.getInt(getColumnIndex(allColumns, "mix_variety"));
					        int mixGenre = cur.getInt(getColumnIndex(allColumns, "mix_genre_f"));
					        String nameSort = cur.getString(getColumnIndex(allColumns, "name_sort"));
					        long lastTrackId = cur.isNull(getColumnIndex(allColumns, "last_track_id")) ? 0 : cur.getLong(getColumnIndex(allColumns, "last_track_id"));
					        long bookmark = cur.isNull(getColumnIndex(allColumns, "bookmark_t")) ? 0 : cur.getLong(getColumnIndex(allColumns, "bookmark_t"));
					        String playlistGuid = cur.getString(getColumnIndex(allColumns, "playlist_guid")); 
					        
					        long localId = 0;
					        
					        // Matched by user, type and lowercased guid, so the same guid with a
					        // different type counts as no match and gets a new row.
					        Cursor playlistCur = db.query(DB.TABLE_PLAYLIST,
									new String[] { "_id" }, "user_name=? AND playlist_type=? AND playlist_guid=?",
									new String[] { userName, "" + type, playlistGuid.toLowerCase() }, null, null, null);
							
							if (playlistCur.moveToFirst()) {
								localId = playlistCur.getLong(0);
							}
							
							playlistCur.close();
							
							if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "LOCAL PLAYLIST ID: " + localId);
					
					        ContentValues cv = new ContentValues();
							
							cv.put("user_name", userName);
							cv.put("playlist_name", name);
					        cv.put("playlist_type", type);
							cv.put("is_shuffled_f", isShuffled);
							cv.put("is_gapless_f", isGapless);
							cv.put("seed_id", seedId);
					        cv.put("seed_type", seedType);
				    	    cv.put("artist_name", artist);
					        cv.put("album_name", album);
					        cv.put("album_hash", hash);
					        cv.put("genre_name", genre);
					        cv.put("created_d", createdDate);
					        cv.put("changed_d", changedDate);
					        cv.put("content_changed_d", contChangedDate);
					        cv.put("play_d", playDate);
					        cv.put("play_count", playCount);
					        cv.put("mix_style", mixStyle);
					        cv.put("mix_variety", mixVariety);
					        cv.put("mix_genre_f", mixGenre);
					        cv.put("name_sort", nameSort);
					        
					        if (lastTrackId == 0) cv.putNull("last_track_id");
					        else cv.put("last_track_id", lastTrackId); 
					        
					        if (bookmark == 0) cv.putNull("bookmark_t");
					        else cv.put("bookmark_t", bookmark);
					        
					        cv.put("playlist_guid", playlistGuid.toLowerCase()); 
						
							// localId stays 0 when no row matched, which selects the insert
							// branch.
							if (localId > 0) {
								if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "UPDATING existing playlist: " + localId + " name: " + name);
								
								db.update(DB.TABLE_PLAYLIST, cv, "_id=?", new String[] { "" + localId });
							}
							else {
								localId = db.insert(DB.TABLE_PLAYLIST, null, cv);
								
								if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "CREATED new playlist: " + localId + " name: " + name);
							}
							
							// Compiled once while the static field is null, then reused by later
							// rows and later runs.
							if (_countStmt == null) {
								_countStmt = db.compileStatement("SELECT COUNT(1) FROM " + DB.TABLE_PLAYLIST_TRACK_TEMP + " WHERE playlist_id=?"); 
							}
							
							_countStmt.clearBindings();
							_countStmt.bindLong(1, tempPlaylistId);
							long itemCount = _countStmt.simpleQueryForLong();
							
							if (Logger.I.IsEnabled) Logger.I.Write(this, "", "Found " + itemCount + " items for temp playlist: " + tempPlaylistId);
				  
				        	// Old items are deleted only when replacements exist; a temp playlist
				        	// with no items leaves the local list untouched.
				        	if (itemCount > 0) {
								if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "DELETING OLD items from playlist: " + localId);
								
								int deleted = db.delete(DB.TABLE_PLAYLIST_TRACK, "playlist_id=?", new String[] { "" + localId });
								
								if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "DELETED " + deleted + " OLD items from playlist: " + localId);
								
								if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "INSERTING NEW ITEMS from temp playlist: " + tempPlaylistId + " to local playlist: " + localId);
								
								// Copies the items with their temp _id values, which start at 1
								// per playlist, under the local playlist id; localId and
								// tempPlaylistId are longs concatenated into the SQL.
								String sql = "INSERT INTO " + DB.TABLE_PLAYLIST_TRACK + " (playlist_id, _id, track_id, status_v) " +
										" SELECT " + localId + ", _id, track_id, status_v FROM " + DB.TABLE_PLAYLIST_TRACK_TEMP +
										" WHERE playlist_id=" + tempPlaylistId;
								db.execSQL(sql);
								
								if (Logger.I.IsEnabled) Logger.I.Write(this, "", "Playlist " + name + " updated or created");
				        	}
				        	else {
				        		if (Logger.I.IsEnabled) Logger.I.Write(this, "", "Playlist " + name + " only header updated or created");
				        	}
						} while (cur.moveToNext());	
					}
					
				}
				finally {
					if (cur != null) cur.close();
				}
				return null;
			}
		});
	}
	
	/**
	 * Deletes each DeleteLocal playlist in its own DB.Execute: first its track rows, then its
	 * blacklist rows, then the playlist row. The guid is matched exactly; with no match,
	 * playlistId stays -1 and nothing is deleted.
	 */
	private void taskDeleteLocalPlaylists() {
    	for (String id : _tasks.DeleteLocal) {
    		DB.Execute("deleteLocalPlaylists", id, new OnParameterizedDbExecute<Object, String>() {
				
				@Override
				public Object run(SQLiteDatabase db, String id) {
					db.beginTransaction();
					
					if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Deleting playlist tracks %s", id));
				
					long playlistId = -1;
					Cursor playlistCur = db.query(DB.TABLE_PLAYLIST,
							new String[] { "_id" }, "playlist_guid=?",
							new String[] { id }, null, null, null);
					
					if (playlistCur.moveToFirst()) {
						playlistId = playlistCur.getLong(0);
					}
					
					if (playlistId > 0) {
					
						if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Deleting playlist items %d", playlistId));
						
						db.delete(DB.TABLE_PLAYLIST_TRACK, "playlist_id=?", new String[] { playlistId + "" });
						
						if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Deleting playlist blacklist %d", playlistId));
						
						db.delete(DB.TABLE_PLAYLIST_BLACKLIST, "playlist_id=?", new String[] { playlistId + "" });
						
						if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Deleting playlist %d", playlistId));
						
						db.delete(DB.TABLE_PLAYLIST, "_id=?", new String[] { playlistId + "" });
					}
					
					return null;
				}
			});
    	}
	}

	@Override
	public void onDestroy() { 
		if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "PLAYLIST SYNC SERVICE ENDED");
		setNetworkIndicator(false);
		
		super.onDestroy();
	}
	
	/**
	 * Sets SyncPlaylistId and sends a local broadcast. A negative id gives the whole-sync started
	 * or ended message, and any other id gives the per-playlist one.
	 */
	private void broadcast(long playlistId, boolean isStart) {
		SyncPlaylistId = playlistId;
		
		String msg = "";
		
		if (playlistId < 0) {
			if (isStart) msg = MSG_SYNC_STARTED;
			else msg = MSG_SYNC_ENDED;
		}
		else {
			if (isStart) msg = MSG_PLAYLIST_SYNC_STARTED;
			else msg = MSG_PLAYLIST_SYNC_ENDED;
		}
		
		Intent loadEntry = new Intent(msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(loadEntry);
	}
	
	/**
	 * Reads one non-temp playlist (is_temp_f 0 or NULL) by local id through
	 * PlaylistHeader.fillFromCursor; returns null when no row matches.
	 */
	private static PlaylistHeader getLocalPlaylistHeader(long playlistId) {
		return DB.Execute("getLocalPlaylistHeader", playlistId, new OnParameterizedDbExecute<PlaylistHeader, Long>() {
			public PlaylistHeader run(SQLiteDatabase db, Long id)  {
				Cursor cur = null;
				
				try {
					PlaylistHeader item = null;
					
					String sql = "SELECT " + 
							"_id, playlist_name, playlist_type, " + 
							"is_shuffled_f, is_gapless_f, " + 
							"seed_id, seed_type, artist_name, " + 
							"album_name, album_hash, genre_name, " + 
							"created_d, changed_d, content_changed_d, " + 
							"play_d, play_count, mix_style, " +
							"mix_variety, mix_genre_f, server_id, " + 
							"user_name" + 
							 "  FROM " + DB.TABLE_PLAYLIST + 
							" WHERE (is_temp_f = 0 OR is_temp_f IS NULL) " +  
							" AND _id = " + id;
					
					cur = db.rawQuery(sql, null);
				
					if (cur.moveToFirst()) {
						item = PlaylistHeader.fillFromCursor(cur);
					}
					
					return item;
				}
				finally {
					if (cur != null) cur.close();
				}
			}
		});
	}
	
	// synchronize to server LocalId
	public static boolean updateServerHeader(long localPlaylistId) {
		// Returns true when sync is disabled, or when the server replies with an empty string or
		// OK. Returns false when the playlist is not found, sid is 0 or less, another reply comes
		// back, or any caught exception is logged.
		if (!PlaylistSyncService.IsEnabled()) return true;
		
		PlaylistSyncServices svc1 = null;
		
		try {
			PlaylistHeader item = getLocalPlaylistHeader(localPlaylistId);
			String response = "";
			if (item != null)
			{
				if (item.sid <= 0)
				{
					return false;
				}
				
				// The service client is created only after the checks pass and is disposed in
				// finally on every path.
				svc1 = new PlaylistSyncServices();
				response = svc1.SavePlaylistHeader(item);
				if (Logger.Warn.IsEnabled) Logger.Warn.Write("updateServerHeader", String.format("Server playlist %d header is updated for %s with result code: %s", item.sid, item.n, response));
				
				if (!TextUtils.isEmpty(response)) {
					if (!response.equals("OK")) {
						return false;
					}
				}
				
				return true;
			}
		}
		catch (LoginException ex)
		{
			Logger.Error.Write(ex);
		}
		catch (WCFException ex)
		{
			Logger.Error.Write(ex);
		}
		catch (Exception ex)
		{
			Logger.Error.Write(ex);
		}
		catch (InvalidOperationInOfflineModeException ex)
		{
			Logger.Error.Write(ex);
		}
		catch (UnableToLocateHomeComputerConnectionException ex) {
			Logger.Error.Write(ex);
		}
		finally {
			if (svc1 != null) svc1.dispose();
		}
		
		return false;
	}
	
	/**
	 * Sends one item status for a playlist with a positive sid, following the same return rules as
	 * updateServerHeader: true if sync is disabled or the reply is empty or OK, and false
	 * otherwise or after a logged exception.
	 */
	public static boolean updateServerPlaylistItemStatus(long localPlaylistId, long trackId, int status) {
		if (!PlaylistSyncService.IsEnabled()) return true;
		
		PlaylistSyncServices playlistSvc = null;
		
		try {
			PlaylistHeader item = getLocalPlaylistHeader(localPlaylistId);
			
			if (item != null) {
				if (item.sid <= 0) {
					return false;
				}
				
				playlistSvc = new PlaylistSyncServices();
				
				String response = "";
				
					response = playlistSvc.UpdateStatus(item.sid, trackId, status);
					if (Logger.Warn.IsEnabled) Logger.Warn.Write("updateServerPlaylistItemStatus", String.format("Server playlist %d status is updated for %s with result code: %s", item.sid, item.n, response));
					
					if (!TextUtils.isEmpty(response)) {
						if (!response.equals("OK")) {
							return false;
						}
					}
					
					return true;
			}
		}
		catch (LoginException ex)
		{
			Logger.Error.Write(ex);
		}
		catch (WCFException ex)
		{
			Logger.Error.Write(ex);
		}
		catch (Exception ex)
		{
			Logger.Error.Write(ex);
		}
		catch (InvalidOperationInOfflineModeException ex)
		{
			Logger.Error.Write(ex);
		}
		catch (ServerDataRequestException ex) {
			Logger.Error.Write(ex);
		}
		catch (UnableToLocateHomeComputerConnectionException ex) {
			Logger.Error.Write(ex);
		}
		finally {
			if (playlistSvc != null) playlistSvc.dispose();
		}
		
		return false;
	}
}
