/*
 * Manages the downloaded music files on local storage. DeleteOldFiles runs inside a database call
 * and measures the storage volume of the music folder. When downloads take more than half of the
 * space that they and the free space would make together, it deletes the oldest unpinned downloads
 * and resets their track rows until that share falls below the mark. FolderCleanup empties the
 * music folder of everything except names containing .db, and cleanEmptyFolders removes its empty
 * child folders.
 */
package com.calrazo.homedj;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StatFsCompat;
import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;

import java.io.File;

public class FileDownloadInfo {
	
	/**
	 * Threshold, in percent, for the share of would-be-free space taken by unpinned downloads.
	 */
	private static final int PCT = 50;
	File _file;
	
	/**
	 * Compiled once against the database of the first call and reused afterwards.
	 */
	private static SQLiteStatement stmt_Downloaded;

	public static void DeleteOldFiles(final long justDownloadedTrackId, final long currentlyPlayingTrackId) {
		
		if(WCFClient.IsOffline()) {
			if(Logger.Warn.IsEnabled) { Logger.Warn.Write("DeleteOldFiles", "File cleanup not running because offline mode."); }
			return;
		}
		
		try {
			DB.Execute("FileDownloadInfo:DeleteOldFiles", new OnDbExecute<Object>() { public Object run(SQLiteDatabase db) {
				
				Cursor cur = null;
				try {
					
					File sdcard = Storage.MusicFolder(MyApp.GetApplicationContext());
					if(sdcard == null) {
						Logger.Error.Write(this, "", "Folder is not available");
						return null;
					}
					
					StatFsCompat stats = new StatFsCompat(sdcard.getPath());
					
					long totalUsed = 0L;
					// Block count times block size gives bytes; the code adds downloaded_v to
					// these counts, so it treats that column as bytes.
					long freeSpace = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
					long totalSpace = stats.getBlockCountLong() * stats.getBlockSizeLong();
					float pct = 0F;
					
					Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Total Space: %d", totalSpace));
					Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Avail Space: %d", freeSpace));			
					
					if(stmt_Downloaded == null) {
						stmt_Downloaded = db.compileStatement(
								"SELECT SUM(downloaded_v) FROM " + DB.TABLE_TRACKS + " WHERE downloaded_v IS NOT NULL AND is_pinned <> 1");
					}
					totalUsed = stmt_Downloaded.simpleQueryForLong();
					
					Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Total Used:    %d", totalUsed));
					
					// wouldBeFree stays the same through the loop below, because each deletion
					// moves its size from used to free and only totalUsed falls. Example: 300 free
					// and 700 used give 1000 and 70 percent, which is above PCT.
					long wouldBeFree = freeSpace + totalUsed;
					Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Would be free: %d", wouldBeFree));			
					
					pct = (totalUsed * 100F) / wouldBeFree;
					Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Free Space Used: %f pct", pct));			
					
					if(pct > PCT) {

						// Oldest unpinned downloads first, skipping the tracks in use
						String sql =
							"SELECT " +
							" track_id, local_path_s, downloaded_v, changed_d " +
							"FROM " + DB.TABLE_TRACKS +
							" WHERE " +
							"       (is_pinned <> 1) AND local_path_s IS NOT NULL  " +
							"AND track_id NOT IN (" + justDownloadedTrackId + ", " + currentlyPlayingTrackId + ") " +
							" ORDER BY changed_d";
						              
	                    // Rows come with the oldest changed_d first and skip pinned rows, rows
	                    // with no path and the two given tracks, so files that were just fetched
	                    // or are playing stay.
	                    cur = db.rawQuery(sql, null);
	                                    
	                    // Stops at the end of the rows or once the share drops below PCT. With the
	                    // 700-of-1000 example, deleting 150 leaves 55 percent and the loop goes
	                    // on; deleting 100 more leaves 45 and it stops.
	                    while(cur.moveToNext() && pct >= PCT) {
	                    	
	                   		long trackId = cur.getLong(0);
	                   		String filePath = cur.isNull(1) ? null : cur.getString(1);
	                   		int downloaded = cur.getInt(2);
	                   		cur.getLong(3);
	                   		
	                   		// A missing file is only logged; the row is reset and its size is
	                   		// counted as freed either way.
	                   		if(filePath != null) {
	                    		File localFile = Storage.resolveFilePath(filePath);
		                   		if(localFile.exists()) {
		                   			Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Delete File: %s", localFile.getPath()));
		                   			localFile.delete();					               
		                   		} else {
		                   			Logger.Warn.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("File not found: %s", localFile.getPath()));			               			
		                   		}
	                   		}
	                   		// Clears the row's download state and stamps changed_d with the
	                   		// current time, so the track no longer counts toward totalUsed or
	                   		// matches this query in later runs.
	                   		ContentValues values = new ContentValues();
			                values.put("is_pinned", 0);
			                values.putNull("local_path_s");
			                values.put("downloaded_f", 0);
			                values.put("downloaded_v", 0);
			                values.put("length_v", 0);
			                values.put("quality_v", -200);
			                values.put("changed_d", System.currentTimeMillis());
			                db.update(DB.TABLE_TRACKS, values, "track_id=?", new String[] { trackId + "" });
	                		               			                
	                		// Example: removing 200 of 600 with 400 free gives 400*100/1000 = 40,
	                		// which is below PCT, so deletion stops.
	                		totalUsed -= downloaded;
	                		freeSpace += downloaded;
		                	Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Total Used: %d", totalUsed));
		                	
		    				wouldBeFree = freeSpace + totalUsed;
		    				Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Would be free: %d", wouldBeFree));			
		                	
		                	pct = (totalUsed * 100F) / wouldBeFree;
	                		Logger.I.Write("FileDownloadInfo.Cleanup.Thread.run", String.format("Pct: %f", pct));
	                		
	                		try {
	                			// Keeps the in-memory track of a queued player in step with the
	                			// reset row; errors here are ignored so that cleanup carries on.
	                			for(final TrackPlayer player : NowPlayingQueue.Current().Queue()) {
	                				if(player.get_Item().Track.id == trackId) {
	                					player.get_Item().Track.set_IsDownloaded(false);
	                					break;
	                				}	                				
	                			}
	                		} catch(Throwable ex) { }
	                    }
					}
				} catch(Throwable ex) {
					Logger.Error.Write(ex);
				} finally {
					if(cur != null) { cur.close(); }
				}
				return null;
			}});
		} catch(Throwable ex) {
			Logger.Error.Write(ex);
		}
	}
	
	public static void FolderCleanup()
	{
		if(Logger.V.IsEnabled) { Logger.V.Write("FolderCleanup", "Started"); }
		try {
			DeleteFilesInFolder(Storage.MusicFolder(MyApp.GetApplicationContext()));	
		}
		catch (Exception ex) {
			Logger.Error.Write(ex);			
		} finally {
			if(Logger.V.IsEnabled) { Logger.V.Write("FolderCleanup", "Ended"); }
		}
	}
	
	/**
	 * Deletes the empty child folders of the local music folder.
	 */
	public static void cleanEmptyFolders() {
		try {		
			File folder = Storage.MusicFolder(MyApp.GetApplicationContext());
			// Throwing jumps to the catch below, which logs the reason and ends the run.
			if(folder == null) { throw new Exception("Folder is not available"); }
			if(!folder.isDirectory()) { throw new Exception(String.format("Path '%s' is not a folder.", folder.getPath())); }
			File[] paths = folder.listFiles();
			// Only direct child folders with no entries at all are removed; the check does not
			// recurse, so a folder holding only an empty folder stays.
			for (File path : paths) {
				if(!path.isDirectory()) { continue; }
				int len = path.list().length;
				if(Logger.I.IsEnabled) {
					Logger.I.Write("cleanEmptyFolders", String.format("Checking '%s'. Length: %d", path.getPath(), len));
				}
				if(path.list().length == 0) {
					try {
						if(Logger.I.IsEnabled) {
							Logger.I.Write("cleanEmptyFolders", String.format("Deleting '%s'", path.getPath()));
						}
						path.delete();
					} catch(Exception ex) {
						Logger.Error.Write("cleanEmptyFolders", String.format("Unable to delete '%s' because '%s'", path.getPath(), ex.getMessage()));
					}
				}
			}
		} catch(Exception ex) {
			Logger.Error.Write(ex);
		} finally {
			if(Logger.V.IsEnabled) { Logger.V.Write("cleanEmptyFolders", "-------------- FOLDER CLEANUP ENDED ---------------"); }				
		}
	}
	
	private static void DeleteFilesInFolder(File folder)	{
		// Reached with null when the music folder is unavailable; nothing is deleted.
		if(folder == null) { Logger.Error.Write("DeleteFilesInFolder", "Folder is not available"); return; }
		
		if(Logger.V.IsEnabled) { Logger.V.Write("DeleteFilesInFolder", "Started: " + folder); }
		if(folder.exists()) {
			if(Logger.Warn.IsEnabled) { Logger.Warn.Write("DeleteFilesInFolder", "Deleting files in folder: " + folder); }
			
			File[] folderFiles = folder.listFiles();
	        if(Logger.I.IsEnabled) { Logger.I.Write("LoadFileList", String.format("Loaded %d files for %s folder: ", folderFiles.length, folder)); }
	        for (File f : folderFiles) { 
				// The .db test is case-insensitive and matches anywhere in the name, so Library.DB
				// and also a.dbx are kept, at every level.
				if(f.exists() && f.getName().toLowerCase().indexOf(".db") < 0) {
					// A folder that still has entries fails to delete, so its contents are removed
					// first and the delete is tried again; a folder that still holds a .db file
					// stays.
					if(!f.delete()) {
						DeleteFilesInFolder(f);
						f.delete();
					}
					if(Logger.D.IsEnabled) { Logger.D.Write("DeleteFilesInFolder", String.format("Deleted %s", f.getPath())); }
					try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }
	        	}
			}
		}
		if(Logger.V.IsEnabled) { Logger.V.Write("DeleteFilesInFolder", "Ended: " + folder); }
	}
}
