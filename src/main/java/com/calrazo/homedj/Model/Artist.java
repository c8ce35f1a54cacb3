/*
 * Artist is a serializable, selectable record of one artist as returned by the remote artist
 * services. It also carries a representative album id, name and hash. Static helpers call those
 * services and copy each artist into an ArrayCursor with nine fixed columns, choosing the service
 * call from the search text, genre and genre group. Instance helpers fetch the artist's tracks,
 * report play counts and last use, check the local SQLite tracks table for cached songs, and
 * delete the artist's cached files on a LongTask. The cached-songs statement is static, compiled
 * once and shared by every Artist.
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
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.api.WebApiArtist;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.interfaces.OnCompletedListener;
import com.calrazo.homedj.wcf.ArtistService;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.ui.PopText;

import java.io.File;
import java.io.Serializable;

public class Artist implements Serializable, ISelectable
{
	private static final long serialVersionUID = 533519415518715824L;
	
	public String n;
	public int id;
	public int ac;
	public int sc;
	public String g;
	public int d;
	public int aid;
	public String an;
	public long ah;

	private boolean _isSelected;

	public String Name(){
		return n;
	}
	
	public int ArtistId(){
		return id;
	}
	
	public int AlbumCount(){
		return ac;
	}
	
	public int SongCount(){
		return sc;
	}

	public String Genres(){
		return g;
	}

	public int Duration(){
		return d;
	}
	
	public int AlbumId(){
		return aid;
	}
	
	public String AlbumName(){
		return an;
	}

	
	public long AlbumHash(){
		return ah;
	}
	
	public static Artist Get(int artistId) throws ServerDataRequestException{
		return ArtistService.Get(artistId);
	}
	
	public static Artist GetByName(String name) throws ServerDataRequestException{
		return ArtistService.GetByName(name);
	}

	/**
	 * Asks the web API for artists similar to the given name. Count is the length of the returned
	 * array, so it always equals the number of rows added.
	 */
	public static ArrayCursor GetSimilarCursor(String artistName) throws ServerDataRequestException, Exception, 
		InvalidOperationInOfflineModeException, LoginException, WCFException {
		ArrayCursor artistCursor = new ArrayCursor(new String[]{
				"_id", 
				"artist_name", 
				"album_count", 
				"track_count", 
				"genre_s", 
				"duration_v", 
				"album_Id", 
				"album_name", 
				"album_hash"
				});

		Artist[] artistsArray = WebApiArtist.GetSimilar(artistName);
		artistCursor.Count = artistsArray.length;
		for(Artist artist: artistsArray){
			artistCursor.addRow(new Object[] {
					artist.ArtistId(), 
					artist.Name(), 
					artist.AlbumCount(), 
					artist.SongCount(), 
					artist.Genres(), 
					artist.Duration(),
					artist.AlbumId(),
					artist.AlbumName(),
					artist.AlbumHash()
					}); 
		}
		
		return artistCursor;
	}

	/**
	 * Chooses the service call. Empty text with genreGroupId > 0 searches the group with an empty
	 * pattern. Empty text with genreId 0 lists all artists, and otherwise lists by genre. With
	 * text, genreId > 0 wins over genreGroupId, and the general search is used only when neither
	 * is set. Unlike Album.GetCursor, the text is not upper-cased.
	 */
	public static ArrayCursor GetCursor(String startsWith, int genreId, long genreGroupId, int orderby, int startIndex, int top) throws ServerDataRequestException, Exception, 
		InvalidOperationInOfflineModeException{
		ArrayCursor artistCursor = new ArrayCursor(new String[]{
				"_id", 
				"artist_name", 
				"album_count", 
				"track_count", 
				"genre_s", 
				"duration_v", 
				"album_Id", 
				"album_name", 
				"album_hash"
				});

		OrderBy.OrderByEnum orderByEnum = OrderBy.GetValue(orderby);
		if(Logger.D.IsEnabled) Logger.D.Write("Artist:GetCursor", String.format("Artsit Order By: %s", orderByEnum));

		ArtistResponse artistReponse = null;
		if (startsWith==null||startsWith.length()==0)
		{
			if (genreGroupId>0)
			{
				artistReponse = ArtistService.SearchByGenreGroup(genreGroupId, "", startIndex, top, orderByEnum);
			}
			else if (genreId==0)
			{
				Logger.Warn.Write("GetCursor", "Getting all artists list");
				artistReponse = ArtistService.GetList(startIndex, top, orderByEnum);
			}
			else
			{
				Logger.Warn.Write("GetCursor", String.format("Getting artist list for genre: %d", genreId));
				artistReponse = ArtistService.GetListByGenre(startIndex, top, genreId, orderByEnum);
			}
		}
		else
		{
			boolean startsWithOnly = startsWith.startsWith("Start With:");
			if (startsWithOnly)
				startsWith = startsWith.replace("Start With:", "");
			
			Logger.Warn.Write("GetCursor", String.format("Searching artist list for genre: %d with str: %s", genreId, startsWith));
			// The length is checked after the "Start With:" prefix is removed. For example "queen"
			// becomes "%queen%", while "abc" or "Start With:queen" become "abc%" and "queen%".
			if (startsWith.length()>3&&!startsWithOnly)
			{
				if (genreId>0)
					artistReponse = ArtistService.Search2(genreId, startIndex, top, "%" + startsWith + "%", orderByEnum);
				else if (genreGroupId>0)
					artistReponse = ArtistService.SearchByGenreGroup(genreGroupId, "%" + startsWith + "%", startIndex, top, orderByEnum);
				else
					artistReponse = ArtistService.Search(startIndex, top, "%" + startsWith + "%", orderByEnum);
			}
			else
			{
				if (genreId>0)
					artistReponse = ArtistService.Search2(genreId, startIndex, top, startsWith + "%", orderByEnum);
				else if (genreGroupId>0)
					artistReponse = ArtistService.SearchByGenreGroup(genreGroupId, startsWith + "%", startIndex, top, orderByEnum);
				else
					artistReponse = ArtistService.Search(startIndex, top, startsWith + "%", orderByEnum);
			}
		}
			
		// Count comes from the service response, not from the number of rows added.
		artistCursor.Count = artistReponse.Count();
		for(Artist artist: artistReponse.Value()){
			artistCursor.addRow(new Object[] {
					artist.ArtistId(), 
					artist.Name(), 
					artist.AlbumCount(), 
					artist.SongCount(), 
					artist.Genres(), 
					artist.Duration(),
					artist.AlbumId(),
					artist.AlbumName(),
					artist.AlbumHash()
					}); 
		}
		return artistCursor;

	}
	
	/**
	 * Delegates to Track.GetList with this artist; the argument order differs between the two
	 * methods.
	 */
	public Track[] GetTracks(int startIndex, int top, int orderBy, String filter) throws ServerDataRequestException{
		return Track.GetList(this, startIndex, top, filter, orderBy);
	}

	public static void UpdatePlayCount(long id){
		AuthService.UpdatePlayCount(id, "artist", MyApp.GetDeviceId());
	}
	
	public void UpdateLastUsed(){
		AuthService.UpdateLastUsed(ArtistId(), "artist");
	}

	/**
	 * Same steps as Album.deleteLocalFiles, but keyed by artist_id. An exception ends the work,
	 * and the count reached so far is still returned.
	 */
	public void deleteLocalFiles(Context context, final OnCompletedListener<Integer> onCompleted){
		LongTask<String,String,Integer> task = new LongTask<String,String,Integer>(context, "Deleting cached songs"){
			@Override
			protected Integer DoWork(String... params) throws Throwable {
				return DB.Execute("ArtistActivity:POPUP_CMD_DELETE_LOCAL_FILE", new OnDbExecute<Integer>(){
					@Override
					public Integer run(SQLiteDatabase db) {
						Cursor cursor = null;
						int deletedCount = 0;;
						try
						{
							// The artist id is passed as a string selection argument for the
							// "artist_id=?" placeholder.
							cursor = db.query(DB.TABLE_TRACKS, new String[]{"local_path_s"}, "artist_id=?", new String[]{""+Artist.this.ArtistId()}, null, null, null);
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
							// Resets every track of the artist to not pinned and not downloaded,
							// with no local path, whether or not a file was found for it.
							ContentValues cv = new ContentValues();
							cv.put("is_pinned", 0);
							cv.putNull("local_path_s");
							cv.put("downloaded_f", 0);
							cv.put("downloaded_v", 0);
							cv.put("length_v", 0);
							cv.put("quality_v", -200);
							cv.put("changed_d", System.currentTimeMillis());
							db.update(DB.TABLE_TRACKS, cv, "artist_id=?", new String[]{""+Artist.this.ArtistId()});
						}
						catch(Exception e)
						{
							
						}
						finally
						{
							if (cursor!=null)
								cursor.close();
						}
						return deletedCount;
					}});
			}
			
			@Override
			protected void Completed(Integer result) {
				// Runs after DoWork; shows the deleted-file count together with the artist name,
				// then hands the same count to the listener.
				PopText.show(Context, String.format("Deleted %d cached songs for '%s'", result, Artist.this.Name()), 0);
				onCompleted.Completed(result);
			}
		};
		task.Start();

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
	public int getType() {
		// Type code 1 marks artists among ISelectable items; Album returns 2.
		return 1;
	}

	@Override
	public long getId() {
		return id;
	}
	
	/**
	 * Kept separate from Album's statement of the same name, because this one filters on
	 * artist_id.
	 */
	private static SQLiteStatement _queryCachedSongsCountStmt;
	public boolean HasCachedSongs(){
		return DB.Execute("CheckArtistCachedSongs", new OnDbExecute<Boolean>(){
			@Override
			public Boolean run(SQLiteDatabase db) {
				boolean res;
				
				try {
					if (_queryCachedSongsCountStmt==null)
					{
						String sqlQuery = new StringBuilder()
							.append("SELECT EXISTS(SELECT 1 FROM " + DB.TABLE_TRACKS)
							.append(" WHERE artist_id=? AND downloaded_f = 1 LIMIT 1)").toString();
						_queryCachedSongsCountStmt = db.compileStatement(sqlQuery);
					}
					
					// Clearing the bindings before binding this artist's id matters because the
					// statement is shared across calls and instances; any exception makes the
					// method return false.
					_queryCachedSongsCountStmt.clearBindings();
					_queryCachedSongsCountStmt.bindLong(1, ArtistId());
					
					long cachedSongsCount = _queryCachedSongsCountStmt.simpleQueryForLong();
					res = cachedSongsCount > 0;
					
					return res;
				} catch (Throwable e) {
					e.printStackTrace();
					res = false;
				}
				return res;
			}
		});
	}
}
