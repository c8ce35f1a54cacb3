/*
 * Wraps a single SQLite connection for the whole app in a static singleton that the rest of the
 * code reaches through static helpers. Init must run first: it opens the writable database, drops
 * and rebuilds the schema's views, and runs create or upgrade together with the legacy playlist
 * migration in one transaction. After commit it adds indexes and triggers and drops the old
 * playlist tables. Callers then run work through Execute or GetCursor, which all share
 * `_self._db`. If a callback opens a transaction, Execute commits it on a normal return and ends
 * it in every case.
 */
package com.calrazo.homedj;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedjlib.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class DB extends SQLiteOpenHelper {
	/**
	 * Version number read from the database file inside Init's transaction, before any upgrade; it
	 * is zero until Init reaches that point.
	 */
	public static int OldVersion;
	
	private static Method _enableWriteAheadLoggingMethod;
	private static String DATABASE_NAME = "HomeDJ.db";
	/**
	 * Passed to the helper and compared with the file's version in Init; a mismatch routes through
	 * upgrade, which reruns the same create steps.
	 */
	private static int DATABASE_VERSION = 10000126;
	private static DB _self = null;
	
	public static String TABLE_SETTINGS = "Settings";
	public static String TABLE_ERRORS = "T_ERROR";
	public static String TABLE_TRACKS = "T_TRACK";
	public static String TABLE_DOWNLOAD_QUEUE = "T_DOWNLOAD_QUEUE";
	public static String TABLE_DOWNLOAD_REQUEST_QUEUE = "T_DOWNLOAD_REQUEST_QUEUE";
	public static String VIEW_GENRES = "V_GENRE";
	public static String VIEW_GENRE_ARTIST = "V_GENRE_ARTIST";
	public static String VIEW_ARTISTS = "V_ARTIST";
	public static String VIEW_ARTIST_ALBUM = "V_ARTIST_ALBUM";
	public static String VIEW_ALBUMS = "V_ALBUM";
	public static String VIEW_PL_SYNC = "V_PL_SYNC";
	public static String TABLE_PLAYLIST = "T_PLAYLIST2";
	public static String TABLE_PLAYLIST_TRACK = "T_PLAYLIST_TRACK2";
	public static String TABLE_PLAYLIST_TEMP = "T_PLAYLIST_TEMP";
	public static String TABLE_PLAYLIST_TRACK_TEMP = "T_PLAYLIST_TRACK_TEMP";
	public static String TABLE_PLAYLIST_BLACKLIST = "T_PLAYLIST_BLACKLIST";
	public static String TABLE_PLAYLIST_SERVER_HEADERS = "T_SRV_PL_HEADERS";
	public static String TABLE_SHUFFLES = "T_SHUFFLE";
	public static String TABLE_REPLAYGAIN = "T_REPLAYGAIN";
	public static String TABLE_INTERACTION_LOG = "T_INTERACTION_LOG";
	public static String TABLE_SHUFFLE_ALL = "T_SHUFFLE_ALL";
	public static String TABLE_SHUFFLE_ALL_ITEMS = "T_SHUFFLE_ALL_ITEMS";
	public static String TABLE_USERS = "T_TEST";
	
	/**
	 * Private view names, exposed only through VIEW_PLAYLIST() and VIEW_PLAYLIST_TRACK(), which
	 * pick the online or offline variant.
	 */
	private static String _VIEW_PLAYLIST = "V_PLAYLIST";
	private static String _VIEW_PLAYLIST_TRACK = "V_PLAYLIST_TRACK";
	private static String _VIEW_PLAYLIST_OFFLINE = "V_PLAYLIST_OFFLINE";
	private static String _VIEW_PLAYLIST_TRACK_OFFLINE = "V_PLAYLIST_TRACK_OFFLINE";
	
	private static String CREATE_TABLE_SETTINGS = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + "(key TEXT PRIMARY KEY,value TEXT)";
	
	/**
	 * The offline check runs on every call, so a caller that stores the returned name keeps
	 * whichever mode was current at that moment.
	 */
	public static String VIEW_PLAYLIST()
	{
		return WCFClient.IsOffline() ? _VIEW_PLAYLIST_OFFLINE : _VIEW_PLAYLIST;
	}
	
	public static String VIEW_PLAYLIST_TRACK()
	{
		return WCFClient.IsOffline() ? _VIEW_PLAYLIST_TRACK_OFFLINE : _VIEW_PLAYLIST_TRACK;
	}
	
	/**
	 * The one connection that Init opens and that every static helper uses; it stays null until
	 * Init reaches getWritableDatabase.
	 */
	private SQLiteDatabase _db;
	private Context _context;
	
	/**
	 * Only Init calls this constructor, and it passes the application context, so `_context` can
	 * resolve the SQL string resources.
	 */
	private DB(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
	}
	
	/**
	 * Returns null until Init has assigned the singleton.
	 */
	public static DB Self() { return _self; }

	public static void Close()
	{
	}
	
	/**
	 * Runs the callback on the shared connection and returns its result, or null if Init has not
	 * run or any handled exception occurs. A transaction the callback began is marked successful
	 * only when the callback returns normally, and the finally block ends it, so a thrown
	 * exception rolls it back. Disk I/O errors are rethrown only while external storage is
	 * mounted. All other exceptions are logged and swallowed.
	 */
	public static <T> T Execute(String name, OnDbExecute<T> code)
	{
		T ret = null;
		boolean tranSuccess = false;
		long start = new Date().getTime();
		
        try
        {
        	if (_self != null && _self._db != null)
        	{
        		ret = code.run(_self._db);        		
        		
        		// The callback owns beginTransaction; this method only commits what the callback
        		// opened and never starts a transaction itself.
        		if (_self._db.inTransaction())
        		{
        			_self._db.setTransactionSuccessful();
        			tranSuccess = true;
        		}
        	}
		}
        catch (SQLiteDoneException ex)
        {
    		// simpleQueryForLong or simpleQueryForString raise this when a query returns no rows,
    		// so it is logged only as a warning and null is returned.
    		if (Logger.Warn.IsEnabled) Logger.Warn.Write("DB.Execute:" + name, ex.getMessage());	        	
	    }
        catch (SQLiteDiskIOException ex)
        {
	        if (Logger.Warn.IsEnabled) Logger.Warn.Write("DB.Execute:" + name, String.format(">>>>> Storage state: %s", Environment.getExternalStorageState()));	        	
	        Logger.Error.Write(ex);
	        // When storage is not mounted the error is logged and swallowed, so the caller gets
	        // null instead of an exception.
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        	throw ex;
	    }
        catch (Exception ex)
        {
        	Logger.Error.Write("DB.Execute:" + name, ex.getClass().getName() + " - " + ex.getMessage());	        	
        }
        finally
        {
    		try
    		{
    			// If `_self` is null this line throws a NullPointerException, which the empty
    			// catch absorbs, so Execute still returns null before Init.
    			if (_self._db != null && _self._db.inTransaction())
    			{
	    			_self._db.endTransaction();
			    	if (Logger.Warn.IsEnabled)
			    	{
			    		if (tranSuccess)
			    			Logger.Warn.Write("DB.Execute", "TRANSACTION SUCCESS");
			    		else
			    			Logger.Warn.Write("DB.Execute", "TRANSACTION ROLLBACK");
			    	}
    			}
    		}
    		catch (Exception ex) {}
    		
	        // Elapsed wall-clock milliseconds for the whole call, logged even when the callback
	        // never ran.
	        if (Logger.Warn.IsEnabled) Logger.Warn.Write("DB:Execute()", String.format(name + " Database call ran: %d ms.", new Date().getTime() - start));	        	
        }
		
		return ret;
	}
	
	/**
	 * Same flow as the other Execute, with the parameter handed to the callback. Only
	 * SQLiteDiskIOException is caught here, so any other exception reaches the caller after the
	 * finally block has ended, and so rolled back, an open transaction.
	 */
	public static <T, ParameterT> T Execute(String name, ParameterT parameter, OnParameterizedDbExecute<T, ParameterT> code)
	{
		T ret = null;
		long start = new Date().getTime();
		
        try
        {
        	if (_self != null && _self._db != null)
        	{
        		ret = code.run(_self._db, parameter);        		
        		
        		if (_self._db.inTransaction())
        		{
        			_self._db.setTransactionSuccessful();
        		}
        	}
		}
        catch (SQLiteDiskIOException ex)
        {
	        if (Logger.Warn.IsEnabled) Logger.Warn.Write("DB.Execute", String.format(">>>>> Storage state: %s", Environment.getExternalStorageState()));	        	
	        Logger.Error.Write(ex);
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        	throw ex;
	    }
        finally
        {
    		try
    		{
    			if (_self._db != null && _self._db.inTransaction())
    				_self._db.endTransaction();
    		}
    		catch (Exception ex) {}
    		
	        if (Logger.Warn.IsEnabled) Logger.Warn.Write("DB:Execute(p)", String.format(name + " Database call ran: %d ms.", new Date().getTime() - start));	        	
        }
		
		return ret;
	}
	
	/**
	 * Runs the query callback directly, without Execute's catch or transaction handling, and
	 * throws if Init has not run. With an activity, the deprecated startManagingCursor ties the
	 * cursor to that activity's lifecycle. With null, the caller must close it.
	 */
	@SuppressWarnings("deprecation")
	public static Cursor GetCursor(Activity activity, OnDbExecute<Cursor> code)
	{
		Cursor ret = code.run(_self._db);
		
		if (activity != null)
			activity.startManagingCursor(ret);
		
		return ret;
	}

	/**
	 * readOnly is not consulted; every caller receives the same shared writable connection.
	 */
	static SQLiteDatabase Open(boolean readOnly) throws NullPointerException
    {    	
		if (_self == null)
			throw new NullPointerException("Database Helper is not initialized.");
		
		return _self._db;
    }
	
	/**
	 * Calls a reflected SQLiteDatabase method on the shared connection; invocation failures are
	 * printed and not rethrown.
	 */
	static void invokeMethod(Method method, Object[] args) {
	     try {
	        method.invoke(_self._db, args);
	     } catch (InvocationTargetException e) {
	        e.printStackTrace();
	     } catch (IllegalAccessException e) {
	        e.printStackTrace();
	     }
	}
	
	/**
	 * Only the first call does work, because `_self` is assigned before anything else. A later
	 * call, even after an earlier one threw, skips setup entirely. An exception inside the schema
	 * transaction is logged and rethrown after rollback.
	 */
	public static void Init(Context context) throws Exception
	{
		if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "STARTED");
		
		if (_self == null)
		{
			if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "Allocating");
			_self = new DB(context.getApplicationContext());
			
			if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "Connecting");
			// The helper's onCreate and onUpgrade are empty, so this only opens or creates the
			// file; all schema work follows below.
			_self._db = _self.getWritableDatabase();
			
			try
			{
				// enableWriteAheadLogging is looked up by reflection as it is missing on older platforms
				if (_enableWriteAheadLoggingMethod == null) {
				    try {
				       _enableWriteAheadLoggingMethod = SQLiteDatabase.class.getMethod("enableWriteAheadLogging");
				    } catch (NoSuchMethodException ex) {
				        Logger.Error.Write("Init", "Method: enableWriteAheadLogging not found. Only in Android 2.3 and up.");
				    }
				}
				
				if (_enableWriteAheadLoggingMethod != null) {
				   invokeMethod(_enableWriteAheadLoggingMethod, new Object[]{});
				}
			}
			catch (Exception ex) { }
						
			// Each view drop has its own try, so a missing view or a failing statement does not
			// stop the rest. create rebuilds all the views inside the transaction below.
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_PLAYLIST_COUNTS)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_PLAYLIST_TRACK)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_PLAYLIST)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_PLAYLIST_COUNTS_OFFLINE)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_PLAYLIST_TRACK_OFFLINE)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_PLAYLIST_OFFLINE)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_GENRE)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_ALBUM)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_ARTIST)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_ARTIST_ALBUM)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_GENRE_ARTIST)); } catch (Exception ex) { }
			try { ExecSql(_self._db, _self._context.getString(R.string.sql_drop_view_V_PL_SYNC)); } catch (Exception ex) { }
			
			// Set only once the legacy rows have been copied; the old tables are dropped after the
			// commit only when this is true.
			boolean upgradedPlaylist = false;
			_self._db.beginTransaction();
			try
			{
				OldVersion = _self._db.getVersion();
				
				if (OldVersion != DATABASE_VERSION)
				{
					if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", String.format("UPGRADE DB FROM %d to %d", OldVersion, DATABASE_VERSION));
					
					// Schema changes and the version stamp share one transaction, so a failure
					// leaves the file's old version number in place.
					_self.upgrade(_self._db, OldVersion, DATABASE_VERSION);
					
					_self._db.setVersion(DATABASE_VERSION);
				}
				else
				{
		            if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "CREATE");
					_self.create(_self._db);
				}
				
				// Migrate the old playlist tables into the new ones
				if (IsTableExist(_self._db, null, "T_PLAYLIST"))
		        {
					// The user name is uppercased, UTF-8 encoded, encrypted and Base64 encoded,
					// then quoted as a SQL literal in place of the ##USER_NAME## marker. A null
					// name throws here and rolls the whole transaction back.
					String userName = Preferences.Current().Secured().UserName();
					
					String sql = _self._context.getString(R.string.sql_upgrade_table_playlist2);
					sql = sql.replace("##USER_NAME##", "'" + Enc.light().encryptAsBase64(userName.toUpperCase().getBytes("UTF-8")) + "'");
					_self._db.execSQL(sql);

					sql = _self._context.getString(R.string.sql_upgrade_table_playlist_track2);
					_self._db.execSQL(sql);
					upgradedPlaylist = true;
					
					Cursor cur = null;
					
					try
					{
						// The anti-join keeps only legacy playlist tracks with no T_TRACK row. For
						// example, track 42 missing from T_TRACK is read and saved, while a track
						// already present is skipped. B.genre_id is therefore null in every
						// returned row.
						cur = _self._db.rawQuery("SELECT A.track_id, A.song_s, A.tracknum_v, A.seconds_v, A.bitrate_v, A.type_s, A.genre_name, A.guid, A.album_id, A.album_name, A.album_hash, A.year_v, A.artist_id, A.artist_name, B.genre_id FROM T_PLAYLIST_TRACK A LEFT OUTER JOIN T_TRACK B ON B.track_id = A.track_id WHERE B.track_id IS NULL", null);
						
						if (cur.moveToFirst())
						{
							do {
								Track track = new Track();
								Track.FillFromViewRow(track, cur);
								track.Save(_self._db);
							} while (cur.moveToNext());
						}
					}
					finally
					{
						if (cur != null) cur.close();
					}
		        }
				
	            if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "************ COMMIT TRANSACTION ************");
				// Reached only after create or upgrade and the migration have all succeeded.
				// Otherwise endTransaction rolls back every one of those steps together.
				_self._db.setTransactionSuccessful();
			}
			catch (Exception ex)
			{
	            if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "************ ROLLBACK TRANSACTION ************");
	            Logger.Error.Write(ex);
	            throw ex;
			}
			finally
			{
				_self._db.endTransaction();
			}
	            
            // These statements run after the commit, outside any transaction and without a try, so
            // one failure propagates out of Init while the committed schema remains.
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC01));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC02));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC03));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC04));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC05));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC06));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC07));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC08));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC09));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_track_index_NC10));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_download_queue_index_NC01));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_download_queue_index_NC02));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_download_queue_index_NC03));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_download_queue_index_NC04));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_download_queue_index_NC05));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_playlist_track_index_U01));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_playlist_track_triggers));
            ExecSql(_self._db, _self._context.getString(R.string.sql_clear_table_playlist_track_temp));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_playlist_track_temp_index_U01));
            ExecSql(_self._db, _self._context.getString(R.string.sql_create_table_playlist_index_NC01));
            
            if (upgradedPlaylist)
            {
    			// Dropping happens only after the copied rows were committed, so a failed
    			// migration leaves the legacy tables for the next attempt.
    			_self._db.execSQL("DROP TABLE IF EXISTS T_PLAYLIST");
    			_self._db.execSQL("DROP TABLE IF EXISTS T_PLAYLIST_TRACK");
            }
		}
		
		if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "ENDED");
	}
	
	/**
	 * Tables are created first. Then each missing column is added only after columnExists reports
	 * it absent, so repeated runs skip ALTERs that would fail on an existing column. Views come
	 * last, once every table and added column is present.
	 */
	private void create(SQLiteDatabase db)
	{
        if (Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("Create table %s", TABLE_SETTINGS));
		
		ExecSql(db, CREATE_TABLE_SETTINGS);
		
		ExecSql(db, _self._context.getString(R.string.sql_create_table_shuffles));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_shuffle_all));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_shuffle_all_items));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_errors));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_track));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_playlist));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_playlist_track));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_playlist_blacklist));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_download_queue));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_download_request_queue));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_server_pl_headers));
		ExecSql(db, _self._context.getString(R.string.sql_drop_table_playlist_temp));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_playlist_temp));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_playlist_track_temp));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_replaygain));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_users));
		ExecSql(db, _self._context.getString(R.string.sql_create_table_interaction_log));
		
		if (!_self.columnExists(TABLE_DOWNLOAD_QUEUE, "gain_v"))
			ExecSql(db, "ALTER TABLE " + TABLE_DOWNLOAD_QUEUE + " ADD COLUMN gain_v INT NULL");
		
		if (!_self.columnExists(TABLE_DOWNLOAD_REQUEST_QUEUE, "gain_v"))
			ExecSql(db, "ALTER TABLE " + TABLE_DOWNLOAD_REQUEST_QUEUE + " ADD COLUMN gain_v INT NULL");
		
		if (!_self.columnExists(TABLE_PLAYLIST, "last_track_id"))
			ExecSql(db, "ALTER TABLE " + TABLE_PLAYLIST + " ADD COLUMN last_track_id INTEGER NULL");
		
		if (!_self.columnExists(TABLE_PLAYLIST, "bookmark_t"))
			ExecSql(db, "ALTER TABLE " + TABLE_PLAYLIST + " ADD COLUMN bookmark_t INTEGER NULL");
		
		if (!_self.columnExists(TABLE_PLAYLIST, "playlist_guid"))
			ExecSql(db, "ALTER TABLE " + TABLE_PLAYLIST + " ADD COLUMN playlist_guid TEXT NULL");
		
		if (!_self.columnExists(TABLE_PLAYLIST_TEMP, "last_track_id"))
			ExecSql(db, "ALTER TABLE " + TABLE_PLAYLIST_TEMP + " ADD COLUMN last_track_id INTEGER NULL");
		
		if (!_self.columnExists(TABLE_PLAYLIST_TEMP, "bookmark_t"))
			ExecSql(db, "ALTER TABLE " + TABLE_PLAYLIST_TEMP + " ADD COLUMN bookmark_t INTEGER NULL");
		
		if (!_self.columnExists(TABLE_PLAYLIST_TEMP, "playlist_guid"))
			ExecSql(db, "ALTER TABLE " + TABLE_PLAYLIST_TEMP + " ADD COLUMN playlist_guid TEXT NULL");
		
		ExecSql(db, _self._context.getString(R.string.sql_create_view_genre));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_album));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_artist_album));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_artist));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_playlist_counts));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_playlist));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_playlist_track));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_playlist_counts_offline));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_playlist_offline));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_playlist_track_offline));
		ExecSql(db, _self._context.getString(R.string.sql_create_view_genre_artist));
		ExecSql(db, _self._context.getString(R.string.sql_create_sync_view));
	}

	/**
	 * Logs the statement at verbose level, then executes it; any SQL error goes to the caller.
	 */
	private static void ExecSql(SQLiteDatabase db, String sql)
	{
		if (Logger.V.IsEnabled) Logger.V.Write("ExecSQL", String.format("EXEC SQL: %s", sql));
		db.execSQL(sql);
	}

	/**
	 * Both version numbers are ignored; upgrading means rerunning create against the existing
	 * schema.
	 */
	private void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        if (Logger.I.IsEnabled) Logger.I.Write("DB.Init", "************ UPGRADE ************");

		create(db);
	}
	
	/**
	 * Matches only rows of type 'table', so a view or index with that name returns false. A
	 * non-null dbName queries that attached database's sqlite_master, and the table name is bound
	 * as an argument.
	 */
	public static boolean IsTableExist(SQLiteDatabase db, String dbName, String tableName)
	{
	    Cursor cur = null;
	    
	    try
	    {
	    	String[] params = { "name" };
	    	
	    	String dbValue = "sqlite_master";
	    	
	    	if (dbName != null)
	    		dbValue = dbName + "." + dbValue;
	    	
	    	cur = db.query(dbValue, params, "type='table' AND name=?", new String[] {tableName}, null, null, null);
	    	return cur.moveToFirst();
	    }
	    finally {
	    	if (cur != null) cur.close();
	    }
	}
	
	/**
	 * On a background thread, counts T_TRACK rows, and if the count is zero twice in a row calls
	 * FolderCleanup. For example, counts 0 then 0 trigger cleanup, while 0 then 3 or a first count
	 * of 5 do nothing. It requires Init to have run; any exception is logged.
	 */
	public static void DeleteAllMusicFilesIfInfoIsMissing()
	{
		BackgroundThread thread = new BackgroundThread("DeleteLocalFilesIfInfoIsMissing") {
			
			@Override
			protected void OnRun() {
				try
				{
					SQLiteStatement stmt = _self._db.compileStatement("SELECT COUNT(1) FROM " + DB.TABLE_TRACKS);
					long count = stmt.simpleQueryForLong();
					
					if (Logger.I.IsEnabled) Logger.I.Write("DeleteLocalFilesIfInfoIsMissing", String.format("Found %d records in LocaFileInfo.", count));
					
					if (count == 0)
					{
						// Re-executes the same compiled count, so the second result differs only
						// if another thread wrote T_TRACK in between.
						count = stmt.simpleQueryForLong();
						
						if (Logger.I.IsEnabled) Logger.I.Write("DeleteLocalFilesIfInfoIsMissing", String.format("Found %d records in LocaFileInfo after copy.", count));
						
						if (count == 0)
						{
							FileDownloadInfo.FolderCleanup();
						}
					}
				}
				catch (Exception ex)
				{
					Logger.Error.Write(ex);	
				}
			}
		};
		
		thread.start();
	}

	/**
	 * Builds a separate helper that leaves `_context` null and is never assigned to `_self`, so
	 * the static methods do not use it.
	 */
	public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * getWritableDatabase calls these hooks; they are empty because Init performs creation and
	 * upgrade itself.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	private boolean columnExists(String tableName, String columnName)
	{

		Cursor cur = null;
		
		try
		{
			cur = _db.rawQuery(String.format("PRAGMA table_info(%s)", tableName), null);
			
			if (cur.moveToFirst())
			{
				do
				{
					if (cur.getString(1).equals(columnName))
						return true;
				} while (cur.moveToNext());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cur != null)
				cur.close();
		}
		
		return false;
	}
	
}
