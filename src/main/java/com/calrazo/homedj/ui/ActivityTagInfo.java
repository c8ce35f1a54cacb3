/*
 * Shows a modal screen of tag details for one track. show records the track id in a static field,
 * dims the calling screen and starts this activity, whose onCreate hands that id to load. load
 * runs a LongTask that reads the track's row from the tracks table and falls back to Track.Get
 * when no row exists. It then fetches server-side info only when the client is not offline.
 * Completed writes whatever was gathered into the layout's text views.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Model.ServerTrackInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;

public class ActivityTagInfo extends ServiceBoundFragmentActivity {
	/**
	 * Static so show can pass the id without intent extras; every instance reads the last value
	 * set, so show must run before onCreate, and a recreated activity reuses whatever id was
	 * stored last.
	 */
	static private long _trackId;
	/**
	 * Cached results: each loader fills its field only while it is still null, so a second load in
	 * the same instance skips the query or the service call.
	 */
	private LocalTrackInfo _localTrack;
	private ServerTrackInfo _serverTrackInfo;
	
	@Override
	protected boolean supportNavigation() { return false; }
	@Override
	protected int getContentId() { return R.layout.view_song_tag_info_modal; }
	
	public static void show(Context ctx, long trackId) {
		_trackId = trackId;
		
		((ServiceBoundFragmentActivity)ctx).dimScreen(true, true);
		
		Intent i = new Intent(ctx, ActivityTagInfo.class);
    	((Activity)ctx).startActivityForResult(i, 0);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		load(_trackId);
	}
	
	/**
	 * Holder for one track's tags, filled either from a tracks-table row or from a Track object.
	 */
	private class LocalTrackInfo {
		public String Title;
		public String Artist;
		public String Album;
		public String Genre;
		public String LocalPath;
		public int TrackNumber;
		public int Year;
		public int Quality;
		public int Seconds;
		public String Type;
		public int Bitrate;
		public int DownloadedBytes;
	}
	
	private void getLocalInfo(final long trackId) {
		if (_localTrack == null) {
			_localTrack = DB.Execute("GetLocalSongInfo", trackId, new OnParameterizedDbExecute<LocalTrackInfo, Long>() {
				@Override
				public LocalTrackInfo run(SQLiteDatabase db, Long param) {
					// The getString/getInt indexes below follow this projection's order, so adding
					// or reordering columns means shifting every index to match.
					Cursor cur = db.query(DB.TABLE_TRACKS, new String[] { "song_s", "album_name", "artist_name", "genre_name", "tracknum_v", "seconds_v", "type_s", "year_v", "quality_v", "downloaded_v", "local_path_s", "bitrate_v" }, "track_id=?", new String[] { param.toString() }, null, null, null);

					// Stays null when no row matches track_id, which is what sends load to
					// Track.Get instead.
					LocalTrackInfo info = null;
					
					if (cur.moveToFirst()) {
						info = new LocalTrackInfo();
						info.Title = cur.getString(0);
						info.Album = cur.getString(1);
						info.Artist = cur.getString(2);
						info.Genre = cur.getString(3);
						info.TrackNumber = cur.getInt(4);
						info.Seconds = cur.getInt(5);
						info.Type = cur.getString(6);
						info.Year = cur.getInt(7);
						info.Quality = cur.getInt(8);
						info.DownloadedBytes = cur.getInt(9);
						info.LocalPath = cur.getString(10);
						info.Bitrate = cur.getInt(11);
					}
					
					return info;
				}
			});	
		}
	}
	
	public void loadServerTrackInfo(long trackId) {
		if (_serverTrackInfo == null) {
			try {
				_serverTrackInfo = TrackService.GetServerTrackInfo(trackId);
			} catch (Throwable e) {
				Logger.Error.Write(e);
			}
		}
	}
	
	private void load(long trackId) {
		LongTask<Long, Integer, Integer> task = new LongTask<Long, Integer, Integer>(this, "Loading tag info...") {
			@Override
			protected Integer DoWork(Long... params) throws Throwable {
				try {
					getLocalInfo(params[0]);
					
					if (_localTrack == null) {
						// the track isn't in the database - fall back to Track.Get
						Track tr = Track.Get(params[0]);
						if (tr != null) {
							// The fallback has no download data: the empty LocalPath displays as
							// "Not yet downloaded" and DownloadedBytes 0 goes through ToMBText.
							_localTrack = new LocalTrackInfo();
							_localTrack.Album = tr.AlbumName();
							_localTrack.Artist = tr.ArtistName();
							_localTrack.Bitrate = tr.Bitrate();
							_localTrack.DownloadedBytes = 0;
							_localTrack.Genre = tr.Genre();
							_localTrack.LocalPath = "";
							_localTrack.Quality = 0;
							_localTrack.Seconds = tr.Duration();
							_localTrack.Title = tr.n;
							_localTrack.TrackNumber = tr.TrackNumber();
							_localTrack.Type = tr.Type();
							_localTrack.Year = tr.Year();
						}
					}
					
					if (!WCFClient.IsOffline())
						loadServerTrackInfo(params[0]);
					// 0 means success; any throwable yields -1, and Completed only fills the views
					// for 0.
					return 0; }
				catch (Throwable t) { Logger.Error.Write(t); return -1; }
			};
			
         	protected void Completed(Integer result) {
         		try {
     				InteractionLogging.Action(ActivityTagInfo.this, "LoadTask", "Completed", "Result: " + result);
         			if (result == 0) {
         				// A result of 0 with _localTrack still null (no row, and Track.Get
         				// returned null) leaves the loading progress showing.
         				if (_localTrack != null) {
         					findViewById(R.id._info_loading_progress).setVisibility(View.GONE);
         					findViewById(R.id._info_content).setVisibility(View.VISIBLE);
         					findViewById(R.id._info_content).scrollTo(0, 0);
         					// Zero-valued numbers print as blanks: TrackNumber 0 shows an empty
         					// field while 7 shows "7", and a Bitrate of 320 shows "320 kbps".
         					findViewById(R.id._info_content).requestFocus();
         					((TextView)findViewById(R.id._info_title)).setText(_localTrack.Title);
         					((TextView)findViewById(R.id._info_artist)).setText(_localTrack.Artist);
         					((TextView)findViewById(R.id._info_album)).setText(_localTrack.Album);
         					((TextView)findViewById(R.id._info_genre)).setText(_localTrack.Genre);
         					((TextView)findViewById(R.id._info_local_path)).setText(TextUtils.isEmpty(_localTrack.LocalPath) ? "Not yet downloaded" : _localTrack.LocalPath);
         					((TextView)findViewById(R.id._info_track_num)).setText(_localTrack.TrackNumber > 0 ? ("" + _localTrack.TrackNumber) : "");
         					((TextView)findViewById(R.id._info_year)).setText(_localTrack.Year > 0 ? ("" + _localTrack.Year) : "");
         					((TextView)findViewById(R.id._info_duration)).setText(StringUtil.SecondsToTime(_localTrack.Seconds));
         					((TextView)findViewById(R.id._info_type)).setText(_localTrack.Type.toUpperCase());
         					((TextView)findViewById(R.id._info_bitrate)).setText(_localTrack.Bitrate + " kbps");
         					((TextView)findViewById(R.id._info_downloaded)).setText(StringUtil.ToMBText(_localTrack.DownloadedBytes));
         					
         					// The server path row is made visible only when the server lookup
         					// succeeded.
         					if (_serverTrackInfo != null) {
         						findViewById(R.id._info_server_path_row).setVisibility(View.VISIBLE);
         						((TextView)findViewById(R.id._info_server_path)).setText(_serverTrackInfo.FilePath);
         					}
         				}
         			}
         		} catch (Throwable t) { }
         	}
		};
    
		// The id arrives in DoWork as params[0].
		task.Start(trackId);
	}
}
