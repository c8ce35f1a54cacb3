/*
 * Album is a serializable, selectable record of one album as returned by a remote album service,
 * plus static helpers around it. The list helpers call the service and copy each returned album
 * into an ArrayCursor whose columns follow SELECTION, so list code can treat remote data like a
 * database cursor. Other helpers split album key strings into hash and name, report play counts
 * and last use to the auth service, and read the local SQLite database for queued downloads and
 * cached tracks. The two SQLiteStatement fields are static, compiled on first use and then shared
 * by every Album.
 */
package com.calrazo.homedj.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.interfaces.OnCompletedListener;
import com.calrazo.homedj.wcf.AlbumService;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.ui.PopText;

import java.io.File;
import java.io.Serializable;

public class Album implements Serializable, ISelectable {
	private static final long serialVersionUID = 181524468584118683L;
	/**
	 * Column layout shared by both list cursors and by FillFromStandardCursor; rows must supply
	 * values in exactly this order.
	 */
	private static final String[] SELECTION = new String[] {
	     "_id",
	     "album_name",
	     "album_hash",
	     "year_v",
	     "artist_s",
	     "genre_s",
	     "track_count",
	     "duration_v",
	     "play_count"
	};
	
	public static enum DrillDownEnum
	{
		None, 
		Artist,
		Genre
	}
	public int id;
	public String n;
	public long h;
	public String a;
	public int c;
	public int y;
	public String g;
	public int d;

	private boolean _isSelected;

	/**
	 * Reads columns 0 to 7 by position in SELECTION order and leaves the play_count column unread,
	 * so the cursor must use that layout.
	 */
	public static void FillFromStandardCursor(Album album, Cursor cur) {
		album.id = cur.getInt(0);
		album.n = cur.getString(1);
		album.h = cur.getLong(2);
		album.y = cur.getInt(3);
		album.a = cur.getString(4);
		album.g = cur.getString(5);
		album.c = cur.getInt(6);
		album.d = cur.getInt(7);
	}
	
	public int AlbumId(){
		return id;
	}
	
	public String Name(){
		return n;
	}

	public Long AlbumHash(){
		return h;
	}

	public String Artist(){
		return a;
	}
	
	public int SongCount(){
		return c;
	}
	
	public int Year(){
		return y;
	}
	
	public String Genre(){
		return g;
	}
	
	public int Duration(){
		return d;
	}
	
	public static Album Get(int albumId) throws ServerDataRequestException{
		return AlbumService.Get(albumId);
	}

	/**
	 * Builds the LIKE pattern from the search text. Null or empty text becomes "%", which matches
	 * everything. "beatles" has more than three characters, so it becomes "%BEATLES%". "abc"
	 * becomes "ABC%", and "Start With:beatles" becomes "BEATLES%". A non-zero genreGroupId picks
	 * the genre-group list, which ignores artistId and genreId.
	 */
	public static ArrayCursor GetCursor(int startIndex, int top, String startsWith, int orderby, int artistId, int genreId, long genreGroupId) throws ServerDataRequestException, Exception{
		ArrayCursor cursor = new ArrayCursor(SELECTION);
		OrderBy.OrderByEnum orderByEnum = OrderBy.GetValue(orderby);
		
		if (startsWith==null||startsWith.length()==0)
		{
			startsWith = "%";
		}
		else
		{
			// The "Start With:" prefix forces a prefix-only match even for long text; the length
			// test below sees the text after the prefix is removed.
			boolean startsWithOnly = startsWith.startsWith("Start With:");
			if (startsWithOnly)
				startsWith = startsWith.replace("Start With:", "");
			
			if (startsWith.length()>3&&!startsWithOnly)
				startsWith = "%" + startsWith.toUpperCase() + "%";
			else
				startsWith = startsWith.toUpperCase() + "%";
		}

		AlbumResponse albumReponse = null;
		
		if (genreGroupId==0)
		{
			albumReponse = AlbumService.GetList(startIndex, top, orderByEnum, artistId, genreId, startsWith);
		}else
		{
			albumReponse = AlbumService.GetListByGenreGroup(startIndex, top, orderByEnum, genreGroupId, startsWith);
		}
			
		// Count takes the number reported by the service, not the number of rows added below.
		cursor.Count = albumReponse.Count();
		for(Album album: albumReponse.Value()){
			// Row values follow SELECTION order; play_count is always written as 0 because the
			// service album carries no such value here.
			cursor.addRow(new Object[] {(int)album.AlbumId() , album.Name(), album.AlbumHash(), album.Year(),  album.Artist(), album.Genre(), album.SongCount(), album.Duration(), 0}); 
		}
		return cursor;
	}
	
	// An album key has the form "<hash>#jdoe#<name>"; a key without the separator is a plain name
	public static String GetAlbumName(String albumString)
	{
		// The separator is six characters long, hence index + 6. For example "12<sep>Blue" gives
		// "Blue". Without a separator, double quotes become spaces before trimming, so "\"Blue\""
		// gives "Blue".
		int index =  albumString.indexOf("#jdoe#");
		if (index >= 0)
		{
			return albumString.substring(index + 6);
		}
		
		return albumString.replace('"', ' ').trim();
	}
	
	/**
	 * Returns 0 when the separator is absent or when the text before it is not a valid long. For
	 * example "42<sep>Blue" gives 42 and "x<sep>Blue" gives 0.
	 */
	public static long GetAlbumHash(String albumString)
	{
		long albumHash = 0;
		int index =  albumString.indexOf("#jdoe#");
		if (index >= 0)
		{
			try{
				albumHash = Long.parseLong(albumString.substring(0, index));
			}catch(NumberFormatException e){ }
		}
		return albumHash;
	}
	
	/**
	 * Unlike GetCursor, the text is neither upper-cased nor wrapped. It only gets a trailing "%"
	 * as given, and the genre filter is fixed at 0.
	 */
	public static Cursor GetList(int artistId, int startIndex, int top, String startsWith, int orderby) throws ServerDataRequestException, Exception{
		if(Logger.D.IsEnabled) Logger.D.Write("Album:GetList", String.format("Getting Albums for artist id: %d", artistId));
		
		ArrayCursor albumCursor = new ArrayCursor(SELECTION);
		AlbumResponse albumReponse = AlbumService.GetList(startIndex, top, OrderBy.GetValue(orderby), artistId, 0, startsWith + "%");
		albumCursor.Count = albumReponse.Count();
		for(Album album: albumReponse.Value()){
			albumCursor.addRow(new Object[] {(int)album.AlbumId(), album.Name(), album.AlbumHash(), album.Year(),  album.Artist(), album.Genre(), album.SongCount(), album.Duration(), 0}); 
		}
		
		return albumCursor;
	}

	/**
	 * Two albums are equal when their ids match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		Album item = (Album)o;
		return AlbumId() == item.AlbumId();
	}

	public static void UpdatePlayCount(long id){
		AuthService.UpdatePlayCount(id, "album", MyApp.GetDeviceId());
	}
	
	public void UpdateLastUsed(){
		AuthService.UpdateLastUsed(AlbumId(), "album");
	}

	private static SQLiteStatement _isDownloadingStmt;
	/**
	 * The EXISTS query is compiled on the first call through DB.Execute and then reused; it
	 * returns 1 when any download-queue row has this album id, otherwise 0.
	 */
	public static boolean IsDownloading(final int albumId) {
		if (_isDownloadingStmt==null)
		{
			DB.Execute("Album:IsDownloading", new OnDbExecute<Boolean>(){
				@Override
				public Boolean run(SQLiteDatabase db) {
					final String sql = "SELECT EXISTS(SELECT 1 FROM " + DB.TABLE_DOWNLOAD_QUEUE + " WHERE album_id=?)";
					_isDownloadingStmt = db.compileStatement(sql);
					return false;
				}
			});
		}
		
		_isDownloadingStmt.bindLong(1, albumId);
		
		return _isDownloadingStmt.simpleQueryForLong() == 1;
	}

	@Override
	public boolean get_isSelected() {
		return _isSelected;
	}

	@Override
	public void set_isSelected(boolean value) {
		this._isSelected = value;
	}

	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public int getType() {
		// Type code 2 marks albums among ISelectable items; Artist returns 1.
		return 2;
	}
	
	private static SQLiteStatement _queryCachedSongsCountStmt;
	/**
	 * The statement is compiled once and cached. Bindings are cleared before this album's id is
	 * bound, so a value left from an earlier call cannot leak in. Any exception gives false.
	 */
	public boolean HasCachedSongs(){
		return DB.Execute("CheckALbumCachedSongs", new OnDbExecute<Boolean>(){
			@Override
			public Boolean run(SQLiteDatabase db) {
				boolean res;
				
				try {
					if (_queryCachedSongsCountStmt==null)
					{
						String sqlQuery = new StringBuilder()
							.append("SELECT EXISTS(SELECT 1 FROM " + DB.TABLE_TRACKS)
							.append(" WHERE album_id=? AND downloaded_f = 1 LIMIT 1)").toString();
						_queryCachedSongsCountStmt = db.compileStatement(sqlQuery);
					}
					
					_queryCachedSongsCountStmt.clearBindings();
					_queryCachedSongsCountStmt.bindLong(1, AlbumId());
					
					long cachedSongsCount = _queryCachedSongsCountStmt.simpleQueryForLong();
					res = cachedSongsCount > 0;
					
					return res;
				} catch (Throwable e) {
					res = false;
				}
				return res;
			}
		});
	}

	/**
	 * Runs the file and database work on a LongTask, then shows the count in a popup and passes it
	 * to onComplete.
	 */
	public void deleteLocalFiles(Context context, final OnCompletedListener<Integer> onComplete){
		LongTask<String,String,Integer> task = new LongTask<String,String,Integer>(context, "Deleting cached songs"){
			@Override
			protected Integer DoWork(String... params) throws Throwable {
				return DB.Execute("ArtistAlbumsActivity:POPUP_CMD_DELETE_LOCAL_FILE", new OnDbExecute<Integer>(){
					@Override
					public Integer run(SQLiteDatabase db) {
						Cursor cursor = null;
						int deletedCount = 0;;
						try
						{
							int albumId = Album.this.AlbumId();
							cursor = db.query(DB.TABLE_TRACKS, new String[]{"local_path_s"}, "album_id=?", new String[]{""+albumId}, null, null, null);
							// Rows with a null or empty path are skipped; deletedCount grows only
							// for paths whose file exists on disk.
							if (cursor.moveToFirst())
							{
								do{
									if (cursor.isNull(0))
										continue;
									String filePath = cursor.getString(0);
									if (TextUtils.isEmpty(filePath))
										continue;
									File file = Storage.resolveFilePath(filePath);
									if (file.exists())
									{
										deletedCount++;
										file.delete();
									}
								}while(cursor.moveToNext());
							}
							// After the files are handled, every track of the album is reset to
							// not pinned, not downloaded, with no local path. changed_d is set to
							// the current epoch milliseconds.
							ContentValues cv = new ContentValues();
							cv.put("is_pinned", 0);
							cv.putNull("local_path_s");
							cv.put("downloaded_f", 0);
							cv.put("downloaded_v", 0);
							cv.put("length_v", 0);
							cv.put("quality_v", -200);
							cv.put("changed_d", System.currentTimeMillis());
							db.update(DB.TABLE_TRACKS, cv, "album_id=?", new String[]{""+albumId});
						}
						catch(Exception e)
						{
							// On an exception, the error is logged and the count reached so far is
							// still returned.
							Logger.Error.Write(e);
						}
						finally
						{
							// The cursor is closed whether the query, the loop or the update
							// fails.
							if (cursor!=null)
								cursor.close();
						}
						return deletedCount;
					}});
			}
			
			@Override
			protected void Completed(Integer result) {
				PopText.show(Context, String.format("Deleted %d cached songs for '%s'", result, Album.this.Name()), 0);
				onComplete.Completed(result);
			}
		};
		task.Start();
	}
}
