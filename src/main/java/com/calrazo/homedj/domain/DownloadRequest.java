/*
 * Queues offline downloads for albums, artists, folders, single tracks and playlists in two
 * stages. The public CreateFor methods record one request row per entity in the request queue
 * table on a worker thread, then make sure a single filler thread is running. The filler
 * repeatedly takes one pending request row, pages through the server's track list for that entity,
 * writes each track into the download queue table, then removes the request. When no pending
 * request remains it starts DownloadService unless that service is already running.
 */
package com.calrazo.homedj.domain;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.OrderBy.OrderByEnum;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.wcf.TrackService;

import java.io.Serializable;

public class DownloadRequest {
	/**
	 * Page size for each server call, and also the step by which paging offsets advance.
	 */
	private static int LIMIT = 20;
	/**
	 * Runs on the caller's thread: builds one Request per id, then hands the array to a named
	 * worker thread that does the database work, so the toast below appears without waiting for
	 * the inserts. Failures inside the worker are only logged.
	 */
	private static void create(Context context, final long[] ids, final String type, final boolean useTrackGain) {
		try {
			final Request[] requests = new Request[ids.length];
			for(int i=0; i<ids.length; i++) {
				requests[i] = new Request();
				requests[i].ID = ids[i];
				requests[i].Type = type;
				requests[i].UseTrackGain = useTrackGain;
			}
			GA.sendView("DownloadRequest_" + type);
			new ThreadWithParameter<Request[]>("DownloadRequest_" + type, requests) {
				@Override
				protected void OnRun(Request[] parameter) {
					boolean startRequest = false;
					try {
						for(final Request p:parameter) {
							if(DB.Execute("CreateDownloadRequest", p, new OnParameterizedDbExecute<Long, Request>() {
								@Override
								public Long run(SQLiteDatabase db, Request param) {
									long rowid;
									try {
										if(Logger.Warn.IsEnabled)
											Logger.Warn.Write(this, "", String.format("Creating download request for %s, id: %d", param.Type, param.ID));
										// Removing any existing row for the same entity first
										// keeps at most one queued request per entity id and type;
										// requesting the same album twice just replaces the row
										// with a fresh one at offset 0.
										db.delete(DB.TABLE_DOWNLOAD_REQUEST_QUEUE, "entity_id=? AND entity_type=?", new String[] { param.ID+"", param.Type+"" });
										ContentValues values = new ContentValues();
										values.put("entity_id", param.ID);
										values.put("entity_type", param.Type);
										values.put("created_d", System.currentTimeMillis());
										// New requests start at offset 0 and not in progress,
										// which is what the filler's query selects on.
										values.put("offset_v", 0);
										values.put("inprogress_f", 0); // false
										values.put("gain_v", param.UseTrackGain ? 1 : 0);
										rowid = db.insertOrThrow(DB.TABLE_DOWNLOAD_REQUEST_QUEUE, null, values);
									} catch(Exception ex) {
										Logger.Warn.Write(this, "", String.format("Download request for %s, id: %d failed: %s", param.Type, param.ID, ex.getMessage()));
										// -1 signals failure to the caller, which only starts the
										// filler when at least one insert returned a rowid of 0 or
										// more.
										rowid = -1;
									}

									return rowid;
								}
							}) >= 0L)
								startRequest = true;
						}
						// The filler is started once after all inserts, not per request, and only
						// if something was queued.
						if(startRequest)
							DownloadRequest.startFillRequest();
					} catch(Exception ex) {
						Logger.Error.Write(ex);
					}
				}
			}.start();
			Toast.makeText(context, "Songs added to Download Queue.", Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			Logger.Error.Write(e);
		}
	}
	
	/**
	 * Carries one entity's id, type string and gain flag from create into the database callback.
	 */
	static class Request implements Serializable {
		
		private static final long serialVersionUID = -3021450205246369232L;
		public long ID;
		public String Type;
		public boolean UseTrackGain;
	}
	/**
	 * _fillLock guards this field so at most one filler thread exists; the field is null whenever
	 * none is running.
	 */
	private static BackgroundThread _requestFillerThread;
	private static Object _fillLock = new Object();
	private static void startFillRequest() {
		synchronized(_fillLock) {
			if(_requestFillerThread ==null) {
				_requestFillerThread = new BackgroundThread("Fill Request") {
					@Override
					protected void OnRun() {
						try {
							fillRequestThread();
						} catch(Exception ex) {
							Logger.Error.Write(ex);
						} finally {
							// Clearing the field under the same lock lets the next
							// startFillRequest start a new filler, even when fillRequestThread
							// threw.
							synchronized(_fillLock) {
								_requestFillerThread = null;
							}
						}
					}
				};
				Logger.Warn.Write("startFillRequest", "STARTING");
				_requestFillerThread.start();
			}
		}
	}
	/**
	 * Processes one request per DB.Execute call and loops while the callback returns true. A
	 * request that finishes or fails returns true so the next one is tried; an empty queue or an
	 * offset above MAX_LOAD_ALL_COUNT returns false, ending the loop and moving on to
	 * startDownload.
	 */
	private static void fillRequestThread() {
		boolean more;
		do {
			more = DB.Execute("FillDownloadRequest", new OnDbExecute<Boolean>() {
				@Override
				public Boolean run(SQLiteDatabase db) {
					// Takes a single row whose inprogress_f is 0; rows marked -1 after a failure
					// are never selected again.
					Cursor cur = db.query(DB.TABLE_DOWNLOAD_REQUEST_QUEUE, new String[] { "rowid", "entity_id", "entity_type", "offset_v", "gain_v" }, "inprogress_f=?", new String[] { "0" },null,null, null, "1");
					if(cur.moveToFirst()) {
						long rowid = cur.getLong(0);
						long id = cur.getLong(1);
						String type = cur.getString(2);
						Integer offset = cur.getInt(3);
						Integer gain_v = cur.getInt(4);
						cur.close();
						boolean useTrackGain = (gain_v == null) ? true : gain_v.equals(1);
						if(Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Current offset: " + offset + " max: " + MyApp.MAX_LOAD_ALL_COUNT());
						// This row is neither loaded nor deleted here, and returning false also
						// stops the loop for any rows still queued behind it.
						if(offset > MyApp.MAX_LOAD_ALL_COUNT()) {
							return false;
						}
						int count = 0;
						try {
							// The type string picks the loader; the playlist kinds map back to the
							// same numeric types that CreateForPlaylist switched on. An unknown
							// type loads nothing, but its row is still deleted below.
							if(type.equals("album")) {
								count = loadAlbum(db, rowid, (int)id, offset);
							} else if(type.equals("artist")) {
								count = loadArtist(db, rowid, (int)id, offset, "");
							} else if(type.equals("track")) {
								count = loadTrack(db, rowid, id, offset);
							} else if(type.equals("genre")) {
								count = loadGenre(db, rowid, (int)id, offset);
							} else if(type.equals("list")) {
								count = loadPlaylist(db, rowid, id, 0, offset, useTrackGain);
							} else if(type.equals("tlist")) {
								count = loadPlaylist(db, rowid, id, 10, offset, useTrackGain);
							} else if(type.equals("mix")) {
								count = loadPlaylist(db, rowid, id, 1, offset, useTrackGain);
							} else if(type.equals("tmix")) {
								count = loadPlaylist(db, rowid, id, 11, offset, useTrackGain);
							} else if(type.equals("serverlist")) {
								count = loadPlaylist(db, rowid, id, 2, offset, useTrackGain);
							} else if(type.equals("folder")) {
								count = loadFolder(db, rowid, id, offset, OrderByEnum.TRACK_NUMBER);
							}
							// Deletes by entity id and type rather than by rowid, so every row for
							// that entity goes.
							db.delete(DB.TABLE_DOWNLOAD_REQUEST_QUEUE, "entity_id=? AND entity_type=?", new String[] { id+"", type });
						} catch(Throwable ex) {
							Logger.Error.Write(ex);
							// On failure the row stays, marked -1 with the exception message, so
							// the loop can move on without picking it up again.
							ContentValues values = new ContentValues();
							values.put("offset_v", count);
							values.put("inprogress_f", -1);
							values.put("error_s", ex.getMessage());
							db.update(DB.TABLE_DOWNLOAD_REQUEST_QUEUE, values, "rowid=?", new String[] { rowid+""});
						}
						return true;
					} else {
						cur.close();
						return false;
					}
				}
			});
		} while(more);
		// Now start the download service:
		startDownload();
	}
	/**
	 * Writes each track of one server page to the download queue, with the same quality, folder,
	 * playlist and gain values for all of them.
	 */
	private static void insertQueueItem(SQLiteDatabase db, TrackResponse response, long folderId, long playlistId, int playlistType, boolean useTrackGain) {
		int quality = -200;
		for(Track t: response.Value()) {
			insertQueueTrack(db, t, quality, folderId, playlistId, playlistType, useTrackGain);
		}
	}
	
	/**
	 * Builds one download queue row per track; exceptions here are swallowed, so a track that
	 * cannot be inserted is skipped without stopping the rest of the page.
	 */
	private static void insertQueueTrack(SQLiteDatabase db, Track t, int quality, long folderId,
			long playlistId, int playlistType, boolean useTrackGain) {
		try {
			ContentValues v = new ContentValues();
			v.put("genre_s", t.Genre());
			v.put("track_id", t.id);
			v.put("song_s", t.n);
			v.put("artist_s", t.ArtistName());
			v.put("album_s", t.AlbumName());
			v.put("album_id", t.AlbumId());
			v.put("artist_id", t.ArtistId());
			v.put("genre_id", t.Genre());
			v.put("folder_id", folderId);
			v.put("playlist_id", playlistId);
			v.put("playlist_type", playlistType);
			v.put("album_hash", t.AlbumHash());
			v.put("created_d", System.currentTimeMillis());
			v.put("quality_v", quality);
			v.put("inprogress_f", 0); // false
			v.put("gain_v", useTrackGain ? 1 : 0);
			if(db.insertOrThrow(DB.TABLE_DOWNLOAD_QUEUE, null, v) >= 0) {
				if(Logger.I.IsEnabled)
					Logger.I.Write("insertQueueItem", String.format("Inserted trackid: %d into download queue.", t.id));
			}
		} catch(Exception e) { }
	}
	/**
	 * Pages through the album's tracks from previousOffset in steps of LIMIT until a page is empty
	 * or the offset passes MAX_LOAD_ALL_COUNT. The result starts at previousOffset and adds each
	 * page's length: starting from 0 with pages of 20, 20 and 5 and then an empty one, it returns
	 * 45 with the offset at 60. Album tracks are queued with track gain off.
	 */
	private static int loadAlbum(SQLiteDatabase db, long rowid, int id, int previousOffset)
			throws ServerDataRequestException {
		int offset = previousOffset;
		int count = offset;
		TrackResponse response = TrackService.GetListByAlbum(id, offset, LIMIT, OrderByEnum.TRACK_NUMBER);
		while(true) {
			if(response == null || response.Value() == null || response.Value().length <= 0)
				break;
			insertQueueItem(db, response, 0L, 0L, 0, false);
			count += response.Value().length;
			offset += LIMIT;
			if(offset > MyApp.MAX_LOAD_ALL_COUNT())
				break;
			response = TrackService.GetListByAlbum(id, offset, LIMIT, OrderByEnum.TRACK_NUMBER);
		}
		return count;
	}
	/**
	 * Same paging as loadAlbum, but ordered alphabetically, filtered by term (empty when called
	 * from the filler), and with track gain on.
	 */
	private static int loadArtist(SQLiteDatabase db, long rowid, int id, int previousOffset, String term)
			throws ServerDataRequestException {
		int offset = previousOffset;
		int count = offset;
		TrackResponse response = TrackService.GetListByArtist(id, offset, LIMIT, term, OrderByEnum.ALPHABETICAL);
		Logger.Warn.Write("loadArtist", String.format("Loading queue for artist, id: %d. Offset: %d. Count: %d", id, offset, response.Value().length));
		while(true) {
			if(response == null || response.Value() == null || response.Value().length <= 0)
				break;
			insertQueueItem(db, response, 0L, 0L, 0, true);
			count += response.Value().length;
			offset += LIMIT;
			if(offset > MyApp.MAX_LOAD_ALL_COUNT())
				break;
			response = TrackService.GetListByArtist(id, offset, LIMIT, term, OrderByEnum.ALPHABETICAL);
			Logger.Warn.Write("loadArtist", String.format("Loading queue for artist, id: %d. Offset: %d. Count: %d", id, offset, response.Value().length));
		}
		return count;
	}
	private static int loadGenre(SQLiteDatabase db, long rowid, int id, int previousOffset) {
		return 0;
	}
	/**
	 * Fetches one track; the result is 1 when it exists and previousOffset otherwise.
	 */
	private static int loadTrack(SQLiteDatabase db, long rowid, long id, int previousOffset)
			throws ServerDataRequestException {
		int count = previousOffset;
		Track t = TrackService.Get(id);
		if(t != null) {
			count = 1;
			int quality = -200;
			insertQueueTrack(db, t, quality, 0L, 0L, 0, true);
		}
		return count;
	}

	/**
	 * Same paging as loadAlbum using the caller's ordering; each queued track row records the
	 * folder id.
	 */
	private static int loadFolder(SQLiteDatabase db, long rowid, long id, int previousOffset, OrderByEnum orderBy)
			throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		int offset = previousOffset;
		int count = offset;
		TrackResponse response = TrackService.GetListByFolder(id, offset, LIMIT, orderBy);
		if(Logger.Warn.IsEnabled) Logger.Warn.Write("loadArtist", String.format("Loading queue for folder, id: %d. Offset: %d. Count: %d", id, offset, response.Value().length));
		while(true) {
			if(response == null || response.Value() == null || response.Value().length <= 0)
				break;
			insertQueueItem(db, response, id, 0L, 0, true);
			count += response.Value().length;
			offset += LIMIT;
			if(offset > MyApp.MAX_LOAD_ALL_COUNT())
				break;
			response = TrackService.GetListByFolder(id, offset, LIMIT, orderBy);
			Logger.Warn.Write("loadFolder", String.format("Loading queue for folder, id: %d. Offset: %d. Count: %d", id, offset, response.Value().length));
		}
		return count;
	}
	/**
	 * Pages through playlist items of the given numeric type, recording the playlist id and type
	 * on each track row and passing the request's gain flag through.
	 */
	private static int loadPlaylist(SQLiteDatabase db, long rowid, long id, int type, int previousOffset, boolean useTrackGain)
	      throws ServerDataRequestException {
		int offset = previousOffset;
		int count = offset;
		int quality = -200;
		// Asks for 20 items per page while the offset below advances by LIMIT, also 20; the two
		// must change together or pages would overlap or leave gaps.
		PlaylistItem[] items = PlaylistItem.GetItems(id, type, offset, 20);
		while(true) {
			if(items == null || items.length <= 0)
				break;
			for(PlaylistItem item:items) {
				insertQueueTrack(db, item.Track, quality, 0L, id, type, useTrackGain);
			}
			count += items.length;
			offset += LIMIT;
			if(offset > MyApp.MAX_LOAD_ALL_COUNT())
				break;
			items = PlaylistItem.GetItems(id, type, offset, 20);
		}
		return count;
	}
	
	/**
	 * Album requests are queued with track gain off; the artist, genre, folder and track requests
	 * below use it.
	 */
	public static void CreateForAlbum(Context context, long[] ids) {
		create(context, ids, "album", false);
	}
	
	public static void CreateForArtist(Context context, long[] ids) {
		create(context, ids, "artist", true);
	}
	public static void CreateForGenre(Context context, long[] ids) {
		create(context, ids, "genre", true);
	}
	public static void CreateForFolder(Context context, long[] ids) {
		create(context, ids, "folder", true);
	}
	public static void CreateForTrack(Context context, long[] ids) {
		create(context, ids, "track", true);
	}
	/**
	 * Maps a numeric playlist type to its request type string; 0, 10 and 2 queue without track
	 * gain, 1 and 11 with it, and any other type queues nothing and shows no toast.
	 */
	public static void CreateForPlaylist(Context context, int type, long[] ids) {
		switch(type) {
		case 0:
			create(context, ids, "list", false);
			break;
		case 10:
			create(context, ids, "tlist", false);
			break;
		case 2:
			create(context, ids, "serverlist", false);
			break;
		case 1:
			create(context, ids, "mix", true);
			break;
		case 11:
			create(context, ids, "tmix", true);
			break;
		}
	}
	
	/**
	 * Starts DownloadService by explicit class with the BACKGROUND action unless
	 * isDownloadServiceRunning finds it; failures are printed, not thrown.
	 */
	public static void startDownload() {
		try {
			if (!isDownloadServiceRunning()) {
				Intent intent = new Intent("com.calrazo.homedj.BACKGROUND");
				intent.setClass(MyApp.GetApplicationContext(), DownloadService.class);
				MyApp.GetApplicationContext().startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Scans every running service the ActivityManager reports and matches on DownloadService's
	 * class name.
	 */
	public static boolean isDownloadServiceRunning() {
		ActivityManager manager = (ActivityManager) MyApp.GetApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DownloadService.class.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}
}
