/*
 * Pairs an id with a count and gathers search result counts from three sources into one list. The
 * sources are TrackService.SearchCounts, the total from a PlaylistService list query stored under
 * id 20, and a local UNION query on the playlist table stored under ids 5 and 6. Search separately
 * returns a local auto-complete cursor, and FindCount looks up one id in a gathered list.
 * TotalCount is static state filled at most once, from the service entry with id 4.
 */
package com.calrazo.homedj.Model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.settings.AppSettings;
import com.calrazo.homedj.wcf.PlaylistService;
import com.calrazo.homedj.wcf.TrackService;

import java.util.ArrayList;
import java.util.List;

/// <devdoc>
/// Used during search processing.
/// </devdoc>
public class SearchCountsItem {
	public int ID;
	public long Count;
	
	
	public SearchCountsItem() {	}

	public SearchCountsItem(int id, long count) {
		ID = id;
		Count = count;
	}


	// Returns the search auto-complete cursor from the local database
	public static Cursor Search(final String searchText) {
		Cursor cursor = null;
		try {
		   cursor = DB.GetCursor(null, new OnDbExecute<Cursor>(){

				@Override
				public Cursor run(SQLiteDatabase db) {
					return AutoCompleteItem.GetSearchAutoComplete(db, searchText);
				}
			});
		} catch(Exception ex) {
			// A failure is logged, and null is returned in place of a cursor.
			Logger.Error.Write(ex);		
		} 
		return cursor;
	}


	// Returns the count stored for the given id, or 0 if there is none
	public static long FindCount(List<SearchCountsItem> counts, int typeID) {
		// Returns the first matching entry, so a duplicate id later in the list is never reached.
		// With entries 5=3 and 6=8, typeID 6 gives 8.
		for (SearchCountsItem item : counts) {
			if ( item.ID == typeID) return item.Count;
		}
		
		return 0;
	}
	
	
	public static List<SearchCountsItem> SearchCounts(final String searchText){
		List<SearchCountsItem> counts;
		try {
			counts = DB.Execute("SearchCounts", new OnDbExecute<List<SearchCountsItem>>(){
				@Override
				public List<SearchCountsItem> run(SQLiteDatabase db) {
					return GetAllCounts(db, searchText);
				}
			});
		} catch(Exception ex) {
			Logger.Error.Write(ex);
			// On failure the caller still gets an empty list rather than null.
			counts = new ArrayList<SearchCountsItem>();
		} 
	    return counts;
	}

	
	/**
	 * Stays -1 until a short search (trimmed text of three characters or fewer) gets a positive
	 * service count for id 4. After that, this class never overwrites it.
	 */
	public static long TotalCount = -1;

	private static List<SearchCountsItem> GetAllCounts(SQLiteDatabase db, String searchText) {
		if(Logger.D.IsEnabled)Logger.D.Write("SearchCounts", "Started.");
		
		List<SearchCountsItem> result = new ArrayList<SearchCountsItem>();
	
		boolean loadTotals = true;
	    // Null becomes empty, so an empty search turns into the pattern % and matches every name.
	    if ( TextUtils.isEmpty(searchText)) searchText = "";
	    
	    String sql = 	"SELECT 5 as _id, COUNT(1) as cnt FROM "+DB.TABLE_PLAYLIST+
	    				" WHERE user_name = ? AND playlist_type IN (0,10) AND name_sort LIKE ?" +
	    				" " +
	    				" UNION " +
	    				" SELECT 6 as _id, COUNT(1) as cnt FROM "+DB.TABLE_PLAYLIST+
	    				" WHERE user_name = ? AND playlist_type IN (1,11) AND name_sort LIKE ?";
	    // Concatenating with an empty string turns a null user name into the text null rather than
	    // binding null.
	    String userName = ""+AppSettings.EncUserName;
	    
	    // Longer text matches anywhere and shorter text matches as a prefix. For example, " beat "
	    // trims to four characters and gives %BEAT%, while "ab" gives AB%.
	    if ( searchText.trim().length() > 3 ) {
			searchText = "%"+searchText.trim().toUpperCase()+"%";	    
			loadTotals = false;
	    } else {
	   		searchText = searchText.trim().toUpperCase()+"%";
	    }
	    
		try {
		    
            if(Logger.D.IsEnabled) Logger.D.Write("SearchCounts", String.format("Calling service for pattern %s", searchText));
		    
		    SearchCountsItem[] serviceCounts = TrackService.SearchCounts(searchText);
		    for (SearchCountsItem item : serviceCounts) {
		    	if(Logger.D.IsEnabled) Logger.D.Write("SearchCounts", String.format("Service returned %d=%d", item.ID, item.Count));
		    	// Service entries with a count of zero are dropped.
		    	if ( item.Count > 0) {
		    		if(loadTotals && TotalCount < 0){
		    			if ( item.ID ==  4)	TotalCount = item.Count; 
		    		}
		    		result.add(item);
		    	}
		    }
		        	
		} catch(Throwable th) {
			// A service failure is only logged, so the local counts are still added.
			Logger.Error.Write(th);
		}
		// search playlists
		PlaylistResponse plResponse = null;
		try {
			if ( !WCFClient.IsOffline())
				plResponse = PlaylistService.GetList(
					2, 
					0, 
					1, 
					OrderBy.OrderByEnum.ALPHABETICAL, 
					searchText, 
					0);
		} catch (ServerDataRequestException e) {
			Logger.Error.Write(e);
		}
		// Id 20 is always added, with a count of 0 when offline or when the request failed.
		if ( plResponse != null) {
			if (Logger.D.IsEnabled) Logger.D.Write("SearchCounts", String.format("IMPORTED PLAYLISTS FOUND %d=%d", 20, plResponse.Count())); 
			result.add(new SearchCountsItem(20, plResponse.Count()));
		} else 
			result.add(new SearchCountsItem(20, 0));
		
        if(Logger.D.IsEnabled) Logger.D.Write("SearchCounts", "Searching additional items...");

		// The same pattern and user name are bound to both halves of the UNION. rawQuery is
		// outside any try, so an error here is not caught in this method.
		Cursor cur =  db.rawQuery(sql, new String[]{userName, searchText, userName, searchText});
		try {
	    	if (cur.moveToFirst()) {
            	do{
            		int id = cur.getInt(0);
            		long count = cur.getInt(1);
            		if(Logger.D.IsEnabled) Logger.D.Write("SearchCounts", String.format("DB returned %d=%d", id, count));
            		// Database rows with a count of zero are skipped, unlike the id 20 entry.
            		if ( count > 0)
            			result.add(new SearchCountsItem(id, count));
            		
            	}while(cur.moveToNext());
	    	}
			
		} finally {
            if(Logger.D.IsEnabled) Logger.D.Write("SearchCounts", "Closing cursor");
			cur.close();
			if(Logger.D.IsEnabled) Logger.D.Write("SearchCounts", "Cursor closed");
		}
		if(Logger.D.IsEnabled) Logger.D.Write("SearchCounts", "Done.");

		return result;
	}
	  
}
