/*
 * Keeps app settings as string key/value pairs in an in-memory map, loaded once from the settings
 * table on the first Current() call and written back by Save. Typed getters parse the stored
 * strings, falling back to 0, false or a given default when a key is missing or empty; setters
 * store strings, and only some of them call Save themselves. Save runs on a background thread and
 * rewrites the table from the map, while the static _lock guards loading and every map read and
 * write.
 */
package com.calrazo.homedj;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Settings {

	/**
	 * Key to value map filled by Load and written out by Save; values may be null.
	 */
	private HashMap<String , String> _settingsDictionary;
	/**
	 * Single shared instance, created lazily by Current.
	 */
	private static Settings _self;
	
	/**
	 * Shared by Current, getSetting, setSetting and the write inside Save, so map changes wait
	 * while a save is writing.
	 */
	private static Object _lock = new Object();
	
	/**
	 * Reads every key/value row into a new instance; keys are trimmed, and any failure is wrapped
	 * in a RuntimeException after the cursor is closed.
	 */
	private static Settings Load(){
		if(Logger.V.IsEnabled) Logger.V.Write("Settings:Load", "---- STARTED");
		return DB.Execute("Settings:Load", new OnDbExecute<Settings>(){
			@Override public Settings run(SQLiteDatabase db) {
				Settings settings = new Settings();
				Cursor cur = null;
				try {
					settings._settingsDictionary = new HashMap<String, String>();						
					cur = db.query(DB.TABLE_SETTINGS, new String[]{"key","value"}, null, null, null, null, null);
					if(cur.moveToFirst()){
						do{
							String key = cur.getString(0).trim();
							String value = cur.getString(1);
							try{
								// When two stored keys trim to the same text, the first row read
								// wins.
								if(!settings._settingsDictionary.containsKey(key)){
									settings._settingsDictionary.put(key,value);
								}
							}catch(Exception e){
							}
						}while(cur.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}finally {
					if (cur != null && !cur.isClosed())
						cur.close();												
				}
				return settings;
			}});							
	}

	/**
	 * Returns before the write happens; the table is emptied and refilled from the map, rows with
	 * null values are skipped so they read back as missing, and errors are only logged.
	 */
	public void Save(){
        try{
			new BackgroundThread("SaveSettings") {
				@Override
				protected void OnRun() {
					try{
						DB.Execute("Settings:Save", new OnDbExecute<Object>(){
                            @Override public Object run(SQLiteDatabase db) {
								synchronized(_lock){
			                        db.beginTransaction();
			                        db.delete(DB.TABLE_SETTINGS,null,null);			                        
			                        Set<Map.Entry<String, String>> items = _settingsDictionary.entrySet();
			                        for(Map.Entry<String, String> item : items){
			                        	String key = item.getKey();
			                            String value = item.getValue();
			                            if (value != null) {
			                                ContentValues vv = new ContentValues();
			                                vv.put("key", key);
			                                vv.put("value", value);
											if(Logger.V.IsEnabled) Logger.V.Write(this, "Save", String.format("%s=%s",key,value));
			                                db.insert(DB.TABLE_SETTINGS, null, vv);
			                            }
			                        }
									return null;
								}
                            }});
                	}catch(Throwable ex){
			    		Logger.Error.Write(ex);
                	}
				}				
			}.start();
        	
        }catch(Throwable ex){
        	ex.printStackTrace();
        }
	}
    /**
     * The first call loads synchronously from the database under the lock; later calls return the
     * same instance.
     */
    public static Settings Current(){
    	synchronized(_lock){
	    	if(_self == null){
		    	if(Logger.V.IsEnabled) Logger.V.Write("Settings", "Loading...");
		    	_self = Settings.Load();
		    	if(Logger.V.IsEnabled) Logger.V.Write("Settings", "Loaded...");
	    	}
    	}
    	return _self;
    }

    /**
     * A missing key reads as the empty string.
     */
    private String getSetting(String key){
    	return getSetting(key, "");
    }
    
    /**
     * A key present with a null value returns null, not defValue.
     */
    private String getSetting(String key, String defValue){    	
    	synchronized(_lock){
    		return _settingsDictionary.containsKey(key) ? _settingsDictionary.get(key) : defValue;
    	}
    }
    private void setSetting(String key, String value){
    	synchronized(_lock){
	    	if(_settingsDictionary.containsKey(key)){			    		
	    		_settingsDictionary.remove(key);
	    	}
	    	_settingsDictionary.put(key, value);    	
    	}
    }
    

	public String CurrentPlaylistID(){
		return getSetting("CurrentPlaylistID");
	}
	public void CurrentPlaylistID(String value){
		setSetting("CurrentPlaylistID", value);
	}

	public String PlaylistSeed(){
		return getSetting("PlaylistSeed");
	}
	public void PlaylistSeed(String value){
		setSetting("PlaylistSeed", value);
	}

	public String LastPlayedPlaylistId(){
		return getSetting("LastPlayedPlaylistId");
	}

	public void LastPlayedPlaylistId(String value){
		setSetting("LastPlayedPlaylistId", value);
	}
	

	public String LastDownloadSpeed(){
		return getSetting("LastDownloadSpeed");
	}
	public void LastDownloadSpeed(String value){
		setSetting("LastDownloadSpeed", value);
	}	
	
	public String AutoErrorReporting(){
		// A missing key reads as "true".
		return getSetting("AutoErrorReporting","true");
	}
	public void AutoErrorReporting(String value){
		setSetting("AutoErrorReporting", value);
	}		

	public String LastDisplayedPlaylistFragment(){
		return getSetting("LastDisplayedPlaylistFragment");
	}
	public void LastDisplayedPlaylistFragment(String value){
		setSetting("LastDisplayedPlaylistFragment", value);
	}

	public String LastPlayedTrackID(){
		return getSetting("LastPlayedTrackID");
	}
	public void LastPlayedTrackID(String value){
		setSetting("LastPlayedTrackID", value);
	}
	

	public String DoNotRemindAboutServerVersion(){
		return getSetting("DoNotRemindAboutServerVersion");
	}
	public void DoNotRemindAboutServerVersion(String value){
		setSetting("DoNotRemindAboutServerVersion", value);
	}
	

	public String RepeatMode(){
		return getSetting("RepeatMode");
	}
	public void RepeatMode(String value){
		setSetting("RepeatMode", value);
	}
	
	public String OrderBy_Artists(){
		return getSetting("OrderBy_Artists");
	}
	public void OrderBy_Artists(String value){
		setSetting("OrderBy_Artists", value);
	}

	public String OrderBy_ArtistSongs(){
		return getSetting("OrderBy_ArtistSongs");
	}
	public void OrderBy_ArtistSongs(String value){
		setSetting("OrderBy_ArtistSongs", value);
	}

	public String OrderBy_ArtistAlbums(){
		return getSetting("OrderBy_ArtistAlbums");
	}
	public void OrderBy_ArtistAlbums(String value){
		setSetting("OrderBy_ArtistAlbums", value);
	}

	public String OrderBy_AlbumDetails(){
		return getSetting("OrderBy_AlbumDetails");
	}
	public void OrderBy_AlbumDetails(String value){
		setSetting("OrderBy_AlbumDetails", value);
	}
	
	public String OrderBy_Albums(){
		return getSetting("OrderBy_Albums");
	}
	public void OrderBy_Albums(String value){
		setSetting("OrderBy_Albums", value);
	}
	
	public String OrderBy_Folder(){
		return getSetting("OrderBy_Folder");
	}
	public void OrderBy_Folder(String value){
		setSetting("OrderBy_Folder", value);
	}
	
	public String OrderBy_Genres(){
		return getSetting("OrderBy_Genres");
	}
	public void OrderBy_Genres(String value){
		setSetting("OrderBy_Genres", value);
	}
	
	public String OrderBy_Tracks(){
		return getSetting("OrderBy_Tracks");
	}
	public void OrderBy_Tracks(String value){
		setSetting("OrderBy_Tracks", value);
	}

	public String OrderBy_Playlists(){
		return getSetting("OrderBy_Playlists");
	}
	public void OrderBy_Playlists(String value){
		setSetting("OrderBy_Playlists", value);
	}

	public String OrderBy_Mixes(){
		return getSetting("OrderBy_Mixes");
	}
	public void OrderBy_Mixes(String value){
		setSetting("OrderBy_Mixes", value);
	}

	public String OrderBy_ImportedLists(){
		return getSetting("OrderBy_ImportedLists");
	}
	public void OrderBy_ImportedLists(String value){
		setSetting("OrderBy_ImportedLists", value);
	}

	private String isRatingProcessed(){
		return getSetting("IsRatingProcessed");
	}
	public void IsRatingProcessed(String value){
		setSetting("IsRatingProcessed", value);
	}

	public String GridView(){
		return getSetting("GridView");
	}
	public void GridView(String value){
		setSetting("GridView", value);
	}

	

	/**
	 * Stored "0", "1" and "2" map to positions 0 to 2 and anything else to 0; when offline,
	 * position 2 falls back to 0, e.g. "2" offline gives 0.
	 */
	public int GetLastDisplayedPlaylistFragment(){
		int lastFragmentPosition = 0;
		if(!TextUtils.isEmpty(LastDisplayedPlaylistFragment())){
			if(LastDisplayedPlaylistFragment().equals("0")){
				lastFragmentPosition = 0;
			}else if (LastDisplayedPlaylistFragment().equals("1")){
				lastFragmentPosition = 1;
			}else if (LastDisplayedPlaylistFragment().equals("2")){
				lastFragmentPosition = 2;
			}
			if(WCFClient.IsOffline() && lastFragmentPosition > 1){
				lastFragmentPosition = 0;
			}
		}
		return lastFragmentPosition;
	
	}
	/**
	 * Saves only on change, e.g. storing 1 while "1" is already stored does nothing.
	 */
	public void SetLastDisplayedPlaylistFragment(int value){
		String newValue = "" + value;
		if(!newValue.equals(LastDisplayedPlaylistFragment())){
			if(Logger.D.IsEnabled) Logger.D.Write(this, "", "-----------------> SAVE NEW FRAGMENT POSITION: " + value);
			LastDisplayedPlaylistFragment(newValue);
			Save();			
		}
	}

	/**
	 * Empty or unparsable values give 0 because the parse exception is swallowed.
	 */
	public long GetLastPlayedTrackId(){
		long ret = 0L;
		try{
			ret = TextUtils.isEmpty(LastPlayedTrackID()) ? 0 : Long.parseLong(LastPlayedTrackID(), 10);
		}catch(Exception e){
			
		}
		return ret;
	}
	public void SetLastPlayedTrackId(long value){
		LastPlayedTrackID(Long.toString(value));
		Save();
	}
	

	/**
	 * Empty gives 0; a non-numeric stored value throws NumberFormatException here.
	 */
	public int get_RepeatMode(){
		return TextUtils.isEmpty(RepeatMode()) ? 0 : Integer.parseInt(RepeatMode(), 10);
	}
	public void set_RepeatMode(int value){
		RepeatMode(Integer.toString(value));
		Save();
	}
	
	public int GetMixSize(){
		return 250;
	}
	
	/**
	 * Boolean.parseBoolean treats only "true", in any case, as true; anything else is false.
	 */
	public boolean IsRatingProcessed(){
		return TextUtils.isEmpty(isRatingProcessed())?false:Boolean.parseBoolean(isRatingProcessed());
	}
	public void IsRatingProcessed(boolean value){
		IsRatingProcessed(Boolean.toString(value));
	}

	public boolean IsGridView(){
		return TextUtils.isEmpty(GridView())?false:Boolean.parseBoolean(GridView());
	}
	public void SetGridView(boolean isGridView){
		GridView(Boolean.toString(isGridView));
	}
	
	/**
	 * Fixed to true; no stored setting is read.
	 */
	public static boolean IsWidgetArtworkEnabled(){
		return true;
	}
	
	
	private static final String DemoPassword = "YOUR_DEMO_PASSWORD";
	
	public static String GetDemoUser(){
		return DemoUser;
	}
	
	public static String GetDemoPassword(){
		return DemoPassword;		
	}
	public static boolean IsDemo = false;
	public static final String DemoUser = "publicdemouser";
	
	/**
	 * Only a stored empty string falls back to Logger.D.IsEnabled; a missing key reads as "true"
	 * and so returns true.
	 */
	public boolean IsAutoErrorReporting() {
		return TextUtils.isEmpty(AutoErrorReporting()) ? Logger.D.IsEnabled : Boolean.parseBoolean(AutoErrorReporting());
	}
	public void SetAutoErrorReporting(boolean value){
		AutoErrorReporting(Boolean.toString(value));
	}

	
	/**
	 * Empty gives 0; a non-numeric stored value throws NumberFormatException.
	 */
	public int GetLastDownloadSpeed(){
		return TextUtils.isEmpty(LastDownloadSpeed()) ? 0 : Integer.parseInt(LastDownloadSpeed(), 10);
	}
	
	public void SetLastDownloadSpeed(int value){
		LastDownloadSpeed(Integer.toString(value));
	}
	
	/**
	 * Empty gives 0; a non-numeric stored value throws NumberFormatException, and the value is not
	 * saved by the setter below.
	 */
	public long GetCurrentPlaylistId() {
		return TextUtils.isEmpty(CurrentPlaylistID()) ? 0 : Long.parseLong(CurrentPlaylistID(), 10);
	}
	
	public void SetCurrentPlaylistId(long value){
		CurrentPlaylistID(Long.toString(value));
	}
	
	

}
