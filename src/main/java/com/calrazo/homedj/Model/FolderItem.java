/*
 * Represents one folder or track entry from the server's folder tree and turns lists of them into
 * ArrayCursor rows. Both GetCursor methods fetch a page through FolderService, set the cursor's
 * Count from the response, and add one row per item with the columns in SELECTION order.
 * FillFromStandardCursor reads such a row back by position. The folder-browsing GetCursor can
 * replace the fetched list with a deeper folder's contents and records that folder in
 * ParentFolder, so the instance holds state between calls.
 */
package com.calrazo.homedj.Model;

import android.database.Cursor;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.wcf.FolderService;

import java.util.Date;
import java.util.GregorianCalendar;

public class FolderItem implements ISelectable
{ 
	/**
	 * Selection state, exposed only through the ISelectable accessors below.
	 */
	private boolean _isSelected;
	// id, parent id, track id, folder flag
	public long[] id;
	// song count, duration, track number
	public int[] c;
	public String n;
	public String l;
	public String r;
	// created year, month, day
	public int[] d;
	/**
	 * Set by the folder-browsing GetCursor to the last single subfolder it descended into; it
	 * stays null otherwise and is not cleared by later calls.
	 */
	public FolderItem ParentFolder = null;

	public static FolderItem Get(long id) throws ServerDataRequestException
	{
		return FolderService.Get(id);
	}

	/**
	 * Indexes follow the SELECTION column order, so a row built by GetCursor reads back here; the
	 * name is column 2, between the parent id and the track id.
	 */
	public static void FillFromStandardCursor(FolderItem item, Cursor cur)
	{
		item.id = new long[] { cur.getInt(0), cur.getInt(1), cur.getLong(3), cur.getInt(4) };
		item.c = new int[] { cur.getInt(5), cur.getInt(6), cur.getInt(7) };
		item.n = cur.getString(2);
		
		item.d = new int[] { 
			cur.getInt(8),
			cur.getInt(9),
			cur.getInt(10)
		};
		
		item.r = cur.getString(11);
		item.l = cur.getString(12);
	}

	public long GetId() { return (int)id[0]; }
	public int GetParentId() { return (int)id[1]; }
	public Long GetTrackId() { return id[2]; }
	public String GetName() { return n; }
	public int GetSongCount() { return c[0]; }
	public int GetDuration() { return c[1]; }
	public int GetTrackNum() { return c[2]; }
	/**
	 * Only a flag value of exactly 1 counts as a folder.
	 */
	public Boolean IsFolder() { return id[3] == 1; }
	public String GetArtist() {return r;}
	public String GetAlbum() {return l;}
	/**
	 * GregorianCalendar takes a zero-based month, and GetCursor writes getMonth, also zero-based,
	 * so the stored month round-trips unchanged; for example, 0 means January.
	 */
	public Date GetCreatedDate() { return new GregorianCalendar(d[0], d[1] , d[2]).getTime(); }

	/**
	 * Column order here must match the row arrays in both GetCursor methods and the indexes in
	 * FillFromStandardCursor.
	 */
	private static final String[] SELECTION = new String[]
   {
      "_id",
      "parent_id",
      "folder_name",
      "track_id",
      "is_folder_f",
      "song_count",
      "duration_v",
      "tracknum_v",
      "created_y",
      "created_m",
      "created_d",
      "artist_n",
      "album_n",
   };

	public ArrayCursor GetCursor(long folderId, String searchText, boolean isFolder, int skip, int take, int orderId) throws ServerDataRequestException, Exception
	{
		ArrayCursor cur = new ArrayCursor(SELECTION);
		OrderBy.OrderByEnum order = OrderBy.GetValue(orderId);
		
		FolderResponse items = FolderService.GetList(folderId, searchText, isFolder, skip, take, order);
		
		// descend through folders that contain only a single subfolder
		if (TextUtils.isEmpty(searchText) && skip == 0)
		{
			// Each pass replaces the list with the lone subfolder's children, fetched with no
			// search text and isFolder false. It stops once the result holds more than one item,
			// none, or a single track.
			while (items.Value().length == 1 && items.Value()[0].IsFolder())
			{
				ParentFolder = items.Value()[0];
				items = FolderService.GetList(ParentFolder.GetId(), null, false, skip, take, order);
			}
		}
		
		// Count comes from the response, not from the number of rows added below.
		cur.Count = items.Count(); 

		if( Logger.I.IsEnabled )
		{
			Logger.I.Write("GetCursor", "Cursor count: " + cur.Count);
		}

		for (FolderItem item : items.Value())
		{
			// The date is split into year, zero-based month and day columns; getYear counts from
			// 1900, hence the addition.
			cur.addRow(new Object[] {
					item.GetId(),
					item.GetParentId(),
					item.GetName(),
					item.GetTrackId(),
					item.IsFolder() ? 1 : 0,
					item.GetSongCount(),
					item.GetDuration(),
					item.GetTrackNum(),
					item.GetCreatedDate().getYear() + 1900,
					item.GetCreatedDate().getMonth(),
					item.GetCreatedDate().getDate(),
					item.GetArtist(),
					item.GetAlbum()
			});
		}
		
		return cur;
	}

	 /**
	  * Start-with search beginning at skipTo; unlike the other overload it never descends into
	  * subfolders or touches ParentFolder.
	  */
	 public ArrayCursor GetCursor(long skipTo, String startingWith, int skip, int take, int orderId) throws ServerDataRequestException, Exception
		{
			ArrayCursor cur = new ArrayCursor(SELECTION);
			OrderBy.OrderByEnum order = OrderBy.GetValue(orderId);
			
			FolderResponse items = FolderService.SearchStartWith(skipTo, startingWith, skip, take, order);
			cur.Count = items.Count(); 

			if( Logger.I.IsEnabled )
			{
				Logger.I.Write("GetCursor", "Cursor count: " + cur.Count);
			}

			for (FolderItem item : items.Value())
			{
				cur.addRow(new Object[] {
						item.GetId(),
						item.GetParentId(),
						item.GetName(),
						item.GetTrackId(),
						item.IsFolder() ? 1 : 0,
						item.GetSongCount(),
						item.GetDuration(),
						item.GetTrackNum(),
						item.GetCreatedDate().getYear() + 1900,
						item.GetCreatedDate().getMonth(),
						item.GetCreatedDate().getDate(),
						item.GetArtist(),
						item.GetAlbum()
				});
			}
			
			return cur;
		}

	@Override
	public int getType()
	{
		// Type code reported through ISelectable; Genre reports 8.
		return 4;
	}

	@Override
	public long getId() { return GetId(); }

	@Override
	public boolean get_isSelected() {
		return this._isSelected;
	}

	@Override
	public void set_isSelected(boolean _isSelected) {
		this._isSelected = _isSelected;
	}
}
