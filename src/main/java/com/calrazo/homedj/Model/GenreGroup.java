/*
 * Describes a group of genres and builds ArrayCursor rows from WebApiGenreGroup calls. The static
 * GetCursor lists every group alphabetically. GetDetailsCursor uses this instance's Id to fetch
 * the group's entries, returned as GenreGroup objects, and turns them into rows.
 */
package com.calrazo.homedj.Model;

import android.database.Cursor;

import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.api.WebApiGenreGroup;

public class GenreGroup {
	public long Id;
	public String Name;
	public String Details;
	public int SongCount;
	public int ArtistCount;
	public int AlbumCount;
	public int GenreCount;

	public static Cursor GetCursor() throws ServerDataRequestException, Exception, LoginException, InvalidOperationInOfflineModeException, WCFException
	{
		String[] selection = new String[]
                  {
                     "_id",
                     "group_name",
                     "details_s"
                  };

		ArrayCursor cur = new ArrayCursor(selection);
		
		GenreGroup[] response = WebApiGenreGroup.getList(OrderBy.OrderByEnum.ALPHABETICAL, true);
	
		// Count here equals the number of rows added, since it comes from the array length.
		cur.Count = response.length;
		
		for (GenreGroup item : response)
		{
			cur.addRow(new Object[] {
					item.Id,
					item.Name,
					item.Details
			});
		}

		return cur;
	}

	/**
	 * Rows use the same column names as Genre's cursors, filled from Id, Name and the count
	 * fields, with SongCount going to track_count.
	 */
	public Cursor GetDetailsCursor(OrderBy.OrderByEnum orderBy) throws ServerDataRequestException, Exception, LoginException, InvalidOperationInOfflineModeException, WCFException
	{
		String[] selection = new String[]
                  {
                     "_id",
                     "genre_name",
                     "artist_count",
                     "album_count",
                     "track_count"
                  };

		ArrayCursor cur = new ArrayCursor(selection);

		// Depends on this instance's Id, so the group must be loaded first.
		GenreGroup[] response = WebApiGenreGroup.getDetails(Id, orderBy);

		cur.Count = response.length;

		for (GenreGroup item : response)
		{
			cur.addRow(new Object[] {
					item.Id,
					item.Name,
					item.ArtistCount,
					item.AlbumCount,
					item.SongCount
			});
		}

		return cur;
	}
}
