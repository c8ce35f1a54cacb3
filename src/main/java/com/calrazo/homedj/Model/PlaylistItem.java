/*
 * Represents one track entry in a playlist. It loads entries from the local SQLite playlist-track
 * view or, for playlist type 2, usually from PlaylistService, and it saves new entries and status
 * changes. Every read path uses the SELECTION column order: FillFromStandardCursor maps a row to
 * an item by column index, and GetCursorRow builds rows in the same order for an in-memory
 * ArrayCursor. Writes go through SaveNew, which saves the track and then the link row, and through
 * SetStatus, which calls Update to write locally and push the status to the server for non-temp
 * playlists. Two static compiled statements are created lazily and shared by all instances.
 */
package com.calrazo.homedj.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.wcf.PlaylistService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistItem implements Serializable {
	private static final long serialVersionUID = -3089633213898487473L;
	/**
	 * Initialized so a new item always has a Track to fill. FillFromStandardCursor replaces it
	 * with a fresh one, and CastFrom swaps in the given track.
	 */
	public Track Track = new Track();
	public long PlaylistItemId;
	public int Status;
	public long PlaylistId;
	
	/**
	 * The column order is a contract. FillFromStandardCursor reads these columns by index 0 to 19,
	 * and GetCursorRow emits values in the same order, so adding or moving a column means changing
	 * both.
	 */
	static String[] SELECTION = new String[]{
		"_id", 
		"track_id", 
		"status_v",
 		"song_s",
 		"tracknum_v", 
 		"seconds_v",
 		"bitrate_v",
 		"type_s",
 		"genre_name",
 		"album_id",
 		"album_name",
 		"album_hash",
 		"year_v",
 		"artist_id",
 		"artist_name",
 		"genre_id",
 		"length_v",
 		"downloaded_v",
 		"downloaded_f",
 		"quality_v"
	};	
	
	/**
	 * Reads only the current row, so the caller must position the cursor first. Each column is
	 * taken by its SELECTION index, so the cursor must have been queried with SELECTION.
	 * downloaded_f counts as downloaded only when it is exactly 1.
	 */
	public static void FillFromStandardCursor(long playlistId, PlaylistItem item, Cursor cur) {  
		item.Track = new Track();
		item.PlaylistId = playlistId;
		item.PlaylistItemId = cur.getLong(0);
		item.Track.id = cur.getLong(1);
		item.Status = cur.getInt(2);
	 	item.Track.n = cur.getString(3);
	 	item.Track.i = cur.getInt(4);
	 	item.Track.d = cur.getInt(5);
	 	item.Track.b = cur.getInt(6);
	 	item.Track.t = cur.getString(7);
	 	item.Track.g = cur.getString(8);
	 	item.Track.aid = cur.getInt(9);
	 	item.Track.an = cur.getString(10);
	 	item.Track.ah = cur.getLong(11);
	 	item.Track.y = cur.getInt(12);
	 	item.Track.pid = cur.getInt(13);
	 	item.Track.pn = cur.getString(14);
	 	item.Track.gid = cur.getInt(15);
	 	item.Track.set_Length(cur.getLong(16));
	 	item.Track.set_DownloadedBytes(cur.getLong(17));
	 	item.Track.set_IsDownloaded(cur.getInt(18) == 1);
	 	item.Track.set_Quality(QualityEnum.valueOf(cur.getInt(19)));
		// STATUS_NEW never survives loading, so items read from a cursor show STATUS_NONE instead.
		if ( item.Status == STATUS_NEW) item.Status = STATUS_NONE;
	}
	
	
	/**
	 * Runs three tests in order and stops at the first hit: equal track ids, then equal non-empty
	 * Guid values, then a case-insensitive prefix match in either direction on both artist name
	 * and title. For example, titles HELP and HELP! match because one starts with the other. An
	 * empty name is a prefix of every name, so it matches any name.
	 */
	public boolean IsTheSame(PlaylistItem item) {
		if (Track.id == item.Track.id) {
			// same track
			Logger.Warn.Write(this, "", String.format("Track %d is the same %d", Track.id, item.Track.id));
			return true;
		}
		
		if (!TextUtils.isEmpty(Track.Guid()) && !TextUtils.isEmpty(item.Track.Guid())
				&& Track.Guid().equals(item.Track.Guid()))
			return true;
			
		String artistName1 = Track.ArtistName().toUpperCase();
		String trackName1 = Track.n.toUpperCase();
		
		String artistName2 = item.Track.ArtistName().toUpperCase();
		String trackName2 = item.Track.n.toUpperCase();
		
		boolean artist = (artistName1.startsWith(artistName2) || artistName2.startsWith(artistName1));
		boolean title = (trackName1.startsWith(trackName2) || trackName2.startsWith(trackName1));
		if ( artist && title) {
			Logger.Warn.Write(this, "",
					String.format("Track %s:%s:%s mtached %s:%s:%s", Track.ArtistName(), Track.AlbumName(), Track.n,
							item.Track.ArtistName(), item.Track.AlbumName(), item.Track.n));
			return true;
		}

		return false;
	}
	/**
	 * The negative values are the dislike variants. GetItems relies on this by loading only rows
	 * with status_v > -1.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_LIKE = 1;
	public static final int STATUS_MORE = 2;
	public static final int STATUS_NEW = 3;
	public static final int STATUS_DISLIKE = -1;
	public static final int STATUS_DISLIKE_ARTIST = -2;
	public static final int STATUS_DISLIKE_GENRE = -3;
	public static final int STATUS_DISLIKE_ARTIST_GENRE = -4;
	
	
	public int GetStatus(){
		return Status;
	}

	/**
	 * The event is queued before the row is written. Update skips the write when PlaylistId is not
	 * positive, but the in-memory Status changes either way.
	 */
	public void SetStatus(int status, Playlist playlist, boolean liveUpdate) {
		Status = status;
		if ( liveUpdate) {
			EventBus.QueueEvents().statusChanged();
		}
		Update(playlist);
	}
	
	
	
	/**
	 * The local view is used when offline or for any type other than 2, and page and pageSize only
	 * affect the server branch. Locally, offline mode limits rows to downloaded_f=1; otherwise
	 * FavOnly without startRadio limits them to status_v=1 (STATUS_LIKE).
	 */
	public static Cursor GetCursor(long playlistId, int playlistType, int page, int pageSize, boolean startRadio) 
			throws ServerDataRequestException {
		if ( WCFClient.IsOffline() || playlistType != 2) {
			return DB.Execute("PLItem:GetCursor", new OnDbExecute<Cursor>() {

				@Override
				public Cursor run(SQLiteDatabase db) {
					Cursor cur = null;
					try {
						if (WCFClient.IsOffline()) {
							cur = db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, DB.VIEW_PLAYLIST_TRACK(),
																					SELECTION,
																					"playlist_id=? AND downloaded_f=1",
																					null,
																					null,
																					"_id ASC",
																					null), 
												new String[]{""+playlistId});							
						} else if (MyApp.FavOnly && !startRadio) {
							cur = db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, DB.VIEW_PLAYLIST_TRACK(),  
																					SELECTION,
																					"playlist_id=? AND status_v=1",
																					null, 
																					null, 
																					"_id ASC", 
																					null),
																new String[]{""+playlistId});
						} else {
							 cur = db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, DB.VIEW_PLAYLIST_TRACK(),
																			SELECTION,
																			"playlist_id=?",
																			null,
																			null,
																			"_id ASC",
																			null), 
											new String[]{""+playlistId});		
						}
                    }
                    catch(Exception ex) {
                    	// A query failure is only logged, so the caller may receive a null cursor.
                    	Logger.Error.Write(ex); 
                    }
                    return cur;
				}

			});
		} else {
			Cursor cursor = null;
    		// The server page is wrapped in an in-memory cursor with the same columns. Count is
    		// set to the server's total rather than to the number of rows on this page.
    		ArrayCursor aCursor = new ArrayCursor(SELECTION);
    		cursor = aCursor;
    		PlaylistItemResponse response = PlaylistService.GetItems(
        			playlistId,  
        			page, 
        			pageSize);

        	aCursor.Count = response.Count();
        	PlaylistItem[] items = response.Value();
        	for ( PlaylistItem item : items) {
        		// Passing forServer as true zeroes the last four columns, so these rows read back
        		// as not downloaded, with length 0.
        		aCursor.addRow(GetCursorRow(item, true));
        	}
        	return cursor;
		}
	}
	
	/**
	 * Unlike GetCursor, type 2 always goes to the server, even when offline.
	 */
	public static PlaylistItem[] GetItems(long playlistId, int playlistType, int page, int pageSize) 
			throws ServerDataRequestException {
		if ( playlistType != 2) {
			PlaylistItem[] items = DB.Execute("PLItem:GetItems", new OnDbExecute<PlaylistItem[]>() {

				@Override
				public PlaylistItem[] run(SQLiteDatabase db) {
					List<PlaylistItem> items = new ArrayList<PlaylistItem>();
					Cursor cur = null;
					try {
						// The query is limited to pageSize rows, and page is appended as a raw
						// OFFSET, so it counts rows rather than pages. For example, page 20 with
						// pageSize 10 gives rows 21 to 30 by _id.
						String sql = SQLiteQueryBuilder.buildQueryString(false, DB.VIEW_PLAYLIST_TRACK(),
								SELECTION,
								"playlist_id=? AND status_v > -1",
								null,
								null,
								"_id ASC",
								pageSize+"")+" OFFSET "+page;
						
						cur = db.rawQuery(sql, 
						new String[]{""+playlistId});
					
						if (cur.moveToFirst()) {
							do {
								PlaylistItem item = new PlaylistItem();
								FillFromStandardCursor(playlistId, item, cur);
								items.add(item);									
							} while (cur.moveToNext());
						}
					}catch(Exception ex) {
						// Errors are logged, and any rows read before the failure are still
						// returned.
						Logger.Error.Write(ex);
					}finally {
						if (cur != null) {
							cur.close();
						}
					}
					
					return  items.toArray(new PlaylistItem[items.size()]);
				}
				
			});
			
			return items;
		
		} else {
			PlaylistItemResponse response = null;
			response = PlaylistService.GetItems(
					playlistId, 
					page, 
					pageSize); 
			return response.Value();									
		}
	}

	/**
	 * Builds one row in SELECTION order. When forServer is true, length, downloaded bytes, the
	 * downloaded flag and quality are all 0 instead of the track's values.
	 */
	private static Object[] GetCursorRow(PlaylistItem item, boolean forServer) {
		return new Object[]{
				item.PlaylistItemId, 
		 		item.Track.id, 
		 		item.Status, 
		 		item.Track.n,
		 		item.Track.TrackNumber(), 
		 		item.Track.Duration(),
		 		item.Track.Bitrate(),
		 		item.Track.Type(),
		 		item.Track.Genre(),
		 		item.Track.AlbumId(),
		 		item.Track.AlbumName(),
		 		item.Track.AlbumHash(),
		 		item.Track.Year(),
		 		item.Track.ArtistId(),
		 		item.Track.ArtistName(),
		 		item.Track.GenreId(),
		 		forServer ? 0 : item.Track.get_Length(),
		 		!forServer ? item.Track.get_DownloadedBytes() : 0,
		 		forServer ? 0 : (item.Track.get_IsDownloaded() ? 1 : 0),
		 		forServer ? 0 : item.Track.get_Quality()
		 };
	}
	
	/**
	 * Each statement is compiled on first use against the database passed in at that time, then
	 * shared by all instances from then on.
	 */
	private static SQLiteStatement stmt_Update;
	private static SQLiteStatement stmt_Exist;
	
	static List<PlaylistItem> LoadPlaylistItems(long playlistId, int playlistType, boolean fullPlay) throws ServerDataRequestException {
		// Type 2 asks the server for up to MAX_LOAD_ALL_COUNT items starting at offset 0.
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
		if ( playlistType == 2) {
			PlaylistItemResponse response = null;
        	response = PlaylistService.GetItems(
						playlistId, 
						0, 
						MyApp.MAX_LOAD_ALL_COUNT());
			return	Arrays.asList(response.Value());									
		} else {
			return DB.Execute("PLItem:LoadItems", new OnDbExecute<List<PlaylistItem>>(){

				@Override
				public List<PlaylistItem> run(SQLiteDatabase db) {
					List<PlaylistItem> items = new ArrayList<PlaylistItem>();
					Cursor cur = null;
					// There is no catch here, so a query error leaves run, and the finally block
					// still closes the cursor.
					try {
						long MAX_NEXT_COUNT = MyApp.MAX_LOAD_ALL_COUNT();
						if (WCFClient.IsOffline()) {
							cur = db.query(DB.VIEW_PLAYLIST_TRACK(),
									SELECTION,
									"playlist_id=? AND downloaded_f=1",
									new String[]{""+playlistId},
									null,
									null,
									"_id ASC");  							
						} else {
							cur = db.query(DB.VIEW_PLAYLIST_TRACK(),
									SELECTION,
									"playlist_id=?",
									new String[]{""+playlistId},
									null,
									null,
									"_id ASC");  
						}
						// The limit is checked before advancing. With MAX_NEXT_COUNT 3 and five
						// rows, total reaches 3 after the third row, and the loop stops with three
						// items.
						int total = 0;
						if (cur.moveToFirst()) {
							do {
								total++;
								PlaylistItem item = new PlaylistItem();
								PlaylistItem.FillFromStandardCursor(playlistId, item, cur);
								if ( item.Status == PlaylistItem.STATUS_NEW){
									item.Status = PlaylistItem.STATUS_NONE;
								}
								items.add(item);									
							} while (total < MAX_NEXT_COUNT && cur.moveToNext());
						}
					} finally {
						if (cur != null) {
							cur.close();
						}
					}
					return items;
				}
				
			});
		}
	}
	
	/**
	 * Counts the link rows for this PlaylistId and Track.id, and returns true when at least one
	 * exists.
	 */
	public boolean Exists(SQLiteDatabase db) {
		if(stmt_Exist == null){
			stmt_Exist =  db.compileStatement("SELECT COUNT(1) FROM "+ DB.TABLE_PLAYLIST_TRACK +
						" WHERE playlist_id=? AND track_id=?");
		}
		stmt_Exist.clearBindings();
		stmt_Exist.bindLong(1, PlaylistId);
	    stmt_Exist.bindLong(2, Track.id);
	    return stmt_Exist.simpleQueryForLong()>0;
	}
	
	/**
	 * PlaylistId must be positive; otherwise the NullPointerException thrown below is caught and
	 * -1 is returned. itemId becomes PlaylistItemId even if saving later fails.
	 */
	public long SaveNew(SQLiteDatabase db, String name, long itemId){
		 long rowId = -1;
		try {
			if ( PlaylistId <= 0)
				throw new NullPointerException("Playlist id is not set.");
			PlaylistItemId = itemId;
			
			if(Logger.D.IsEnabled) Logger.D.Write(this,"",String.format("Inserting Track %d for PlaylistId: %d", Track.id, PlaylistId));
			 int status = Status;
			 // STATUS_NEW is stored as STATUS_NONE, while the Status field itself keeps its value.
			 if ( status == PlaylistItem.STATUS_NEW) {
				 status = PlaylistItem.STATUS_NONE;
			 }

		    // The track row is saved before the link row that refers to it by track_id.
		    Track.Save(db);
		    ContentValues initialValues = new ContentValues();
		    initialValues.put("playlist_id", PlaylistId);
		    initialValues.put("_id", PlaylistItemId);
	        initialValues.put("status_v", status);
	        initialValues.put("track_id", Track.id);
	        // With CONFLICT_IGNORE an existing row is left untouched and Android returns -1, the
	        // same value as on an error.
	        rowId = db.insertWithOnConflict(DB.TABLE_PLAYLIST_TRACK, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
	        
	        if (Logger.I.IsEnabled)
	        	Logger.I.Write(this,"",String.format("Added item %d of %d track for playlist %d. ROW ID: %d", PlaylistItemId, Track.id, PlaylistId, rowId));
		}catch(Exception ex){
			Logger.Error.Write(ex,String.format("Failed to save playlist %s id: %d itemid: %d. Error: %s", name, PlaylistId, itemId, ex.getMessage()));
			rowId = -1;
		}
        return rowId;
    }
  	
    /**
     * Does nothing for an item not yet tied to a playlist, that is, when PlaylistId is 0 or less.
     */
    private void Update(Playlist playlist) {
    	if ( PlaylistId > 0) {
        DB.Execute("PLItem:Update", playlist, new OnParameterizedDbExecute<Object, Playlist>(){

			@Override
			public Object run(SQLiteDatabase db, Playlist playlist) {
					if(stmt_Update == null){
						// Matches rows by playlist and track rather than by _id, so every entry of
						// the same track in this playlist gets the new status.
						stmt_Update =  db.compileStatement("UPDATE "+ DB.TABLE_PLAYLIST_TRACK +" SET  status_v=? "+
									"WHERE playlist_id=? AND track_id=?");
					}
					db.beginTransaction();
					stmt_Update.clearBindings();
					stmt_Update.bindLong(1, Status);
				    stmt_Update.bindLong(2, PlaylistId);
				    stmt_Update.bindLong(3, Track.id);
				    stmt_Update.execute();
				    
					// Temp playlists are only updated locally. For other playlists, when the
					// server sync returns false, the playlist's content-changed date is updated
					// instead.
					if ( !playlist.IsTemp()) {
						if( !PlaylistSyncService.updateServerPlaylistItemStatus(PlaylistId, Track.id, Status)) {
							Playlist.UpdateContentChangedDate(db, PlaylistId);
						}
					}
				return null;
			}
        	
        });
    	}
	}
	
	/**
	 * Keeps the list order, and each track gets its own new item.
	 */
	public static PlaylistItem[] CastFrom(List<Track> items) {
		PlaylistItem[] a = new PlaylistItem[items.size()];
		for (int i=0;i<items.size();i++) {
			a[i] = CastFrom(items.get(i));
		}
		return a;
		
	}
	public static PlaylistItem CastFrom(Mix mix) {
		return CastFrom((Track)mix);
	}

	/**
	 * The returned item has PlaylistId 0, PlaylistItemId 0 and Status 0 (STATUS_NONE), so SaveNew
	 * refuses it and Update skips it until PlaylistId is set.
	 */
	public static PlaylistItem CastFrom(Track track) {
		PlaylistItem item = new PlaylistItem();
		item.Track = track;
		return item;
	}

	

}
