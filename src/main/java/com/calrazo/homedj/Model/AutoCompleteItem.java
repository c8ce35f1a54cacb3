/*
 * Builds the cursor behind search autocomplete. Text shorter than two characters after trimming
 * gives one placeholder row. Otherwise the text is upper-cased into a prefix pattern, and the
 * remote track-service matches are added first. Up to five playlists of type 0 and five of type 1
 * belonging to the current user follow, all in the columns _id, type, L2, L1, L3.
 */
package com.calrazo.homedj.Model;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrazo.Logger;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.settings.AppSettings;
import com.calrazo.homedj.wcf.TrackService;

public class AutoCompleteItem{
	public long ID;
	public int Type;
	public String L1;
	public String L2;
	public String L3;
	
	public static Cursor GetSearchAutoComplete(SQLiteDatabase db, String criteria)
	{
		Cursor results;
		if (criteria==null||criteria.trim().length()<2)
		{
			// The placeholder row keeps the same five columns as the real results, with ids 0 and
			// empty strings.
			String sql = new StringBuilder()
				.append("SELECT 0 as _id, 0 as type, '' as L2, '' as L1, '' as L3")
				.toString();
			results = db.rawQuery(sql, null);
		}
		else
		{
			// Only a trailing "%" is added, so results match by prefix; for example "ab" becomes
			// "AB%".
			criteria = criteria.toUpperCase() + "%";
			if(Logger.D.IsEnabled) Logger.D.Write("GetSearchAutoComplete", String.format("Autocomplete search text: %s", criteria));
			
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "type", "L2", "L1", "L3"}, 50);
			results = cursor;
			try {
				// A failed remote search is only logged; the playlist rows are still added after
				// it.
				AutoCompleteItem[] webResults = TrackService.SearchAutoComplete(criteria);
				for(AutoCompleteItem item: webResults)
				{
					cursor.addRow(new Object[]{item.ID, item.Type, item.L2, item.L1, item.L3});
				}
				
			} catch (Throwable e1) {
				Logger.Error.Write(e1);
			}
			
			// Each inner SELECT keeps its own LIMIT 5. The UNION is sorted by type, so type 5 rows
			// come before type 6 rows. The rows are appended after the remote results.
			String sql =
				new StringBuilder()
				.append("SELECT * FROM (")
					.append("SELECT * FROM (")
						.append("SELECT _id, 5 as type, playlist_name as L2, '' as L1, '' as L3 FROM ").append(DB.TABLE_PLAYLIST)
						.append(" WHERE user_name=? AND playlist_type=0 AND (is_temp_f = 0 OR is_temp_f IS NULL) AND name_sort LIKE ? LIMIT 5)")
					.append(" UNION ")
					.append("SELECT * FROM (")
						.append("SELECT _id, 6 as type, playlist_name as L2, '' as L1, '' as L3 FROM ").append(DB.TABLE_PLAYLIST)
					    .append(" WHERE user_name=? AND playlist_type=1 AND (is_temp_f = 0 OR is_temp_f IS NULL) AND name_sort LIKE ? LIMIT 5)")
					.append(")")
				.append(" ORDER BY type")
				.toString();
			;
			// The user name fills both user_name placeholders and the pattern fills both LIKE
			// placeholders, in that order.
			String userName = String.valueOf(AppSettings.EncUserName);
			Cursor playlistCursor = db.rawQuery(sql, new String[]{userName, criteria, userName, criteria});
			try
			{
				if (playlistCursor.moveToFirst())
				{
					do{
						cursor.addRow(new Object[]{playlistCursor.getInt(0), playlistCursor.getInt(1), playlistCursor.getString(2), playlistCursor.getString(3), playlistCursor.getString(4)});
					}while(playlistCursor.moveToNext());
				}
			}
			finally
			{
				// The playlist cursor is closed here, while the MatrixCursor that holds its copied
				// rows is returned.
				playlistCursor.close();
			}
		}
		
		return results;
	}
}
