/*
 * Works through a queue table of tracks, one track at a time, on the IntentService worker thread.
 * On each start it first resets every queue row. It then keeps taking the oldest row not marked -1
 * and streams that track from the server into a local file, with resume and retries. When a track
 * finishes, it pins the track and deletes its queue row. Progress and status go out as broadcasts
 * and an ongoing notification. A receiver stores a cancel track id, which the copy loop checks
 * after each chunk. onStart must set the notification manager, receiver and handler before the
 * intent reaches onHandleIntent.
 */
package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.ResponseStream;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.NotEnoughSpaceException;
import com.calrazo.homedj.Exceptions.StorageNotAvailableException;
import com.calrazo.homedj.Exceptions.TrackDownloadCanceledException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.ui.DownloadQueueActivity;
import com.calrazo.homedj.wcf.Service;
import com.calrazo.ui.PopText;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService runs intents one at a time on a single worker thread, so the queue loop below
 * never runs twice at once inside one instance.
 */
public class DownloadService extends IntentService {
	public static final String ACTION_BACKGROUND = "com.calrazo.homedj.BACKGROUND";

    private NotificationManager _nm = null; 
	/**
	 * Chunk buffer of 65535 bytes, created lazily in CopyStream and dropped in its finally block,
	 * so each copy starts with a fresh one.
	 */
	private byte[] _buffer;
	private ResponseReceiver receiver;
	/**
	 * Written by ResponseReceiver on the main thread and read and cleared on the worker thread by
	 * ensureNotCanceled. Zero means no cancel is pending, and only one request is held, so a
	 * second broadcast replaces the first.
	 */
	private long _cancelTrackId;
	/**
	 * Created in onStart on the main thread, so postToast can show toasts from the worker thread.
	 */
	private Handler _handler;

	public DownloadService() {
		super("DownloadService");
	}
	
	/**
	 * Static and compiled lazily on the first pick from the db given to the callback. Later picks
	 * reuse it to sum the downloaded bytes of pinned tracks.
	 */
	private static SQLiteStatement _totalSpaceUsedStmt;
	/**
	 * The start notification and the progress updates share this id, so each update replaces the
	 * last and one cancel removes whichever is showing.
	 */
	private static final int NOTIFICATION_ID = 9999;
	
	/**
	 * Cancels the notification and stops the service through the application context. Any
	 * Throwable is swallowed, so callers need no error handling.
	 */
	public static void stop(Context ctx) {
		try {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(NOTIFICATION_ID);
			}
			Intent i = new Intent(MyApp.GetApplicationContext(), DownloadService.class);
			MyApp.GetApplicationContext().stopService(i);
		} catch (Throwable tr) {
			// ignore
		}
	}
	
	/**
	 * Needs onStart to have run first, since _handler is set there. duration is passed to PopText
	 * unchanged.
	 */
	private void postToast(final String msg, final int duration) {
		this._handler.post(new Runnable() {
			@Override
			public void run() {
				PopText.show(DownloadService.this, msg, duration);
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startId) {
		this._nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE); 
		// The receiver handles only the cancel action and is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(ResponseReceiver.BROADCAST_DOWNLOAD_CANCEL);
		filter.addAction(ResponseReceiver.BROADCAST_DOWNLOAD_CANCEL);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.receiver = new ResponseReceiver();
		this.registerReceiver(this.receiver, filter);
		this._handler = new Handler();
		// The intent goes to the worker thread last, once the fields that onHandleIntent uses are set.
		super.onStart(intent, startId);
	}
	
	@SuppressLint("InlinedApi")
	public Notification GetNotification(String text, Track track) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		if (track != null) {
		   	Intent intent = new Intent(getBaseContext(), DownloadQueueActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
	    	final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	    	builder.setContentTitle("Downloading...");
	    	builder.setContentText(track.n);
	    	builder.setSmallIcon(android.R.drawable.stat_sys_download);
	    	builder.setContentIntent(resultPendingIntent);
		}
    	builder.setOngoing(true);
     	builder.setWhen(0);
     	builder.setPriority(Integer.MAX_VALUE);
    	
    	Notification n = builder.build();
    	return n;
	}

	@SuppressLint("InlinedApi")
	private void showNotificationProgress(Track track, int pct, long max, long current) {
		try {
			if (ApplicationBase.isLaunched()) {
		    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		    	if (track != null) {
				   	Intent intent = new Intent(getBaseContext(), DownloadQueueActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    	final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    	// Dividing by 1000 gives decimal kilobytes, e.g. 2,500,000 bytes shows as
			    	// 2500KB.
			    	builder.setContentText("Downloaded: " + pct + "% - " + ((current / 1000)) + "KB");
			    	builder.setContentTitle(track.n);
			    	builder.setSmallIcon(android.R.drawable.stat_sys_download);
			    	builder.setContentIntent(resultPendingIntent);
			    	broadcastProgress(track, max, current, pct);
		    	} 
		    	// max and current are cast to int for the progress bar, which is enough for byte
		    	// counts below Integer.MAX_VALUE.
		    	builder.setProgress((int) max, (int) current, false);
		    	builder.setOngoing(true);
		     	builder.setWhen(0);
		     	builder.setPriority(Integer.MAX_VALUE);
			   	Notification n = builder.build();
		    	if (this._nm != null) {
		    		this._nm.notify(NOTIFICATION_ID, n);
		    	}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try {
			// set background thread priority
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			if (_nm == null) {
				_nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			
			Integer records = 0;
			
			try {
				// Puts every row back to inprogress_f 0 with no error. Rows that failed in an
				// earlier run (-1) or were cut off mid-download (2) can then be picked again. The
				// result is the number of rows updated.
				records = DB.Execute("DownloadService:UpdateDownloadQueue", new OnDbExecute<Integer>() {
					
					@Override
					public Integer run(SQLiteDatabase db) {
						try {
					        ContentValues values = new ContentValues();
					        values.put("inprogress_f", 0);
					        values.putNull("error_s");
					        return db.update(
					        		DB.TABLE_DOWNLOAD_QUEUE, 
					        		values, null, null);
						} catch (Throwable tr) {
						}
						return 0;
					}
				});
			} catch (Throwable tr) {
				// we don't want rethrow exception
			}
			
			// A null or zero count means the queue is empty, so there is nothing to do.
			if (records == null || records.equals(0) || records == 0) {
				return;
			}
			
			boolean more = true;
			
			// Each pass picks and handles one row inside DB.Execute. The callback returns true to
			// go on and false to stop. A failed row is marked -1, so the next pass skips it and
			// moves to the next row.
			while (more) {
				try {
					// Stops the whole service once the application is no longer launched, leaving
					// the remaining rows for a later start.
					if (!ApplicationBase.isLaunched()) {
						try { stopSelf(); } catch (Throwable tr) { }
						return;
					}
					
					more = DB.Execute("DownloadService:GetDownloadItem", new OnDbExecute<Boolean>() {
						
						@Override
						public Boolean run(SQLiteDatabase db) {
							long trackId = 0;
							Track track = null;

							try {
							
							QualityEnum qualityEnum = QualityEnum.Unknown;
							try {
								// Oldest eligible row first, ordered by created_d and limited to
								// one.
								Cursor cur = db.query(
										DB.TABLE_DOWNLOAD_QUEUE, 
										new String[] {"track_id", "quality_v", "gain_v"}, 
										"inprogress_f != -1", null, null, null, "created_d ASC", "1");
								
								if (!cur.moveToFirst()) {
									cur.close();
									return false;
								}
								
								boolean isWiFiAvailable = WCFClient.isWiFiAvailable(DownloadService.this);
								// With the WiFi-only preference set and no WiFi, the loop stops
								// after a toast. The row stays at 0, so a later start retries it.
								if (Preferences.Current().IsDownloadWiFiOnly() && !isWiFiAvailable) {
									postToast("Connect to WiFi for download.", 1);
									cur.close();
									return false;
								}
								
								trackId = cur.getLong(0);
								qualityEnum = Preferences.Current().GetQuality(isWiFiAvailable, true);
								// gain_v of 1 asks for the m value of ReplayGain instead of g, but
								// the album-only preference overrides this.
								boolean useTrackGain = (cur.getInt(2) == 1 ? true : false);
								cur.close();
								if (Preferences.Current().UseAlbumReplayGainOnly()) {
									useTrackGain = false;
								}
								
								ContentValues values = new ContentValues();
						        // 2 marks the row as downloading, until the row is deleted or set
						        // to -1 below.
						        values.put("inprogress_f", 2);
						        values.putNull("error_s");
						        
						        db.update(
						        		DB.TABLE_DOWNLOAD_QUEUE, 
						        		values,
						        		"track_id=?",
						        		new String[]{"" + trackId});
						        
						        // Status codes: 0 when a track starts, 1 in the callback's finally
						        // block, and 2 after every pass of the outer loop.
						        broadcastStatus(0);
								
								track = Track.Get(trackId);
								track.set_Quality(qualityEnum);
								track.Save(db);
								
								broadcastProgress(track, 
										DownloadService.this.getExpectedLength(qualityEnum, track.Duration(), track.GetStreamingFormat(qualityEnum)), 
										0,
										0);
								
								// Sums the bytes of pinned tracks against the user's limit. For a
								// 2,000,000,000 limit, the message reads "2000 MB". The exception
								// is caught below, which marks the row -1 and stops the loop.
								if (_totalSpaceUsedStmt == null) {
									_totalSpaceUsedStmt = db.compileStatement("SELECT SUM(downloaded_v) FROM " + DB.TABLE_TRACKS + " WHERE is_pinned = 1");
								}
								long totalSpaceUsed = _totalSpaceUsedStmt.simpleQueryForLong();
								
								long limit = Preferences.Current().DownloadLimit();
								if (totalSpaceUsed >= limit) {
									throw new NotEnoughSpaceException(String.format("Download size limit %d MB is reached.", (limit / 1000000)));
								}

								Notification note = GetNotification(String.format("Downloading %s", track.n), track);
								// Without a notification manager the loop stops. The row stays
								// marked 2 until the next start resets it.
								if (_nm == null) {
									return false;
								}
								if (!MyApp.DisableNotifications) {
									_nm.notify(NOTIFICATION_ID, note);
								}
								GA.sendView("DownloadingSong");
								
								StreamInfo streamInfo = WebApiTrack.GetStreamInfo(track);
								
								int gain = 0;
								// Gain applies only when ReplayGain is not disabled, the stream
								// info has ReplayGain data and its c flag is true. The cast
								// truncates toward zero, e.g. -6.7 becomes -6. A negative result
								// becomes 0 when the user ignores negative gain.
								if (!Preferences.Current().IsReplayGainDisabled() && (streamInfo.ReplayGain != null && streamInfo.ReplayGain.c)) {
			    					float selectedGain = useTrackGain ? streamInfo.ReplayGain.m : streamInfo.ReplayGain.g;
				    				gain = (int) selectedGain;
				    				if (gain < 0 && Preferences.Current().IgnoreNegativeReplayGain()) {
				    					gain = 0;
				    				}
								}
								
								// Blocks until the file is complete, or throws.
								Download(track, qualityEnum, streamInfo, gain);
								
								if (Logger.I.IsEnabled) {
									Logger.I.Write(
											this, 
											"", 
											String.format("Downloaded '%s'. Bytes: %d",
											track.n,
											track.get_DownloadedBytes()
											));
								}
								
								// Only reached on success: the track is pinned, its queue row is
								// deleted and a final 100% progress goes out.
								values.clear();
						        values.put("is_pinned", 1);
						        db.update(
						        		DB.TABLE_TRACKS, 
						        		values,
						        		"track_id=?",
						        		new String[]{"" + trackId});
						        
						        db.delete(
						        		DB.TABLE_DOWNLOAD_QUEUE, 
						        		"track_id=?", 
						        		new String[]{"" + trackId});
						        
						        broadcastProgress(track, 
										track.get_DownloadedBytes(), 
										track.get_DownloadedBytes(),
										100);
						        
							} catch (TrackDownloadCanceledException ex) {
								// A cancelled track just loses its queue row and shows a toast.
								// Control then falls through to return true, so the next row is
								// handled.
								if (track != null) {
									try {
										String msg = String.format("Track %s download is canceled.", track.n);
								        db.delete(
								        		DB.TABLE_DOWNLOAD_QUEUE, 
								        		"track_id=?", 
								        		new String[]{"" + track.id});
										postToast(msg, 1);
									} catch (Exception tr1) {
										tr1.printStackTrace();
									}
								}
							} catch (StorageNotAvailableException ex) {
								// Missing storage marks the row -1 with the message, reports it to
								// the now-playing queue and stops the loop. Later rows would fail
								// the same way.
								Logger.Error.Write(ex);
								if (trackId != 0) {
									ContentValues values = new ContentValues();
									values.put("inprogress_f", -1);
									values.put("error_s", ex.getMessage());
									db.update(
							        		DB.TABLE_DOWNLOAD_QUEUE, 
							        		values,
							        		"track_id=?",
							        		new String[]{"" + trackId});
									
									NowPlayingQueue.Current().OnError(ex.getMessage());
								}
								return false;
							} catch (NotEnoughSpaceException ex) {
								// Same handling as missing storage: a space shortage would block
								// every later row as well.
								Logger.Error.Write(ex);
								if (trackId != 0) {
									ContentValues values = new ContentValues();
									values.put("inprogress_f", -1);
									values.put("error_s", ex.getMessage());
									db.update(
							        		DB.TABLE_DOWNLOAD_QUEUE, 
							        		values,
							        		"track_id=?",
							        		new String[]{"" + trackId});
									
									NowPlayingQueue.Current().OnError(ex.getMessage());
								}
								return false;
							} catch (Throwable tr) {
								Logger.Error.Write(tr);
								// Any other failure marks this row -1 and goes on to the next one.
								// With no trackId yet, there is no row to mark, and going on would
								// hit the same failure, so the loop stops.
								if (trackId != 0) {
									ContentValues values = new ContentValues();
									values.put("inprogress_f", -1);
									values.put("error_s", tr.getMessage());
									db.update(
							        		DB.TABLE_DOWNLOAD_QUEUE, 
							        		values,
							        		"track_id=?",
							        		new String[]{"" + trackId});
								} else {
									return false;
								}
							}
							} finally {
								// Runs for every pick, early returns included, so listeners always
								// get status 1 and no notification is left showing.
								broadcastStatus(1);
								if (_nm != null) {
									_nm.cancel(NOTIFICATION_ID);
								}
							}
							return true;
						}
					});
				} finally {
					// Sent after each pass even when DB.Execute throws. An exception thrown inside
					// DB.Execute ends the outer loop through the catch below.
					broadcastStatus(2);
				}
			}
		} catch (Exception ex) {
			Logger.Error.Write(ex);
		} finally {
			// _nm is cleared so the next intent fetches it again at the top of onHandleIntent.
			if (_nm != null) {
				_nm.cancel(NOTIFICATION_ID);
			}
			_nm = null;
		}
	}

	/**
	 * Listeners tell the phases apart only by the integer "status" extra.
	 */
	private void broadcastStatus(int status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calrazo.homedj.TRACK_DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("status", status);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * total and current go out as long extras and pct as an int, keyed by the names below.
	 */
	private void broadcastProgress(Track track, long total, long current, int pct) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calrazo.homedj.TRACK_DOWNLOAD_PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("trackid", track.id);
		broadcastIntent.putExtra("song", track.n);
		broadcastIntent.putExtra("artist", track.ArtistName());
		broadcastIntent.putExtra("album", track.AlbumName());
		broadcastIntent.putExtra("total", total);
		broadcastIntent.putExtra("current", current);
		broadcastIntent.putExtra("pct", pct);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets a bound client reach this service instance directly.
	 */
	public class DownloadServiceBinder extends Binder {
		public DownloadService getService() { 
			return DownloadService.this;
		}
	}

	@Override
	public void onDestroy() {
		// The receiver field is set to null after unregistering, so a second onDestroy won't
		// unregister it again.
		if (_nm != null) {
			_nm.cancel(NOTIFICATION_ID);
		}
		if (this.receiver != null) {
			this.unregisterReceiver(this.receiver);
			this.receiver = null;
		}
		super.onDestroy();
		_nm = null;
	}
	
	public class ResponseReceiver extends BroadcastReceiver {
		public static final String BROADCAST_DOWNLOAD_CANCEL = "com.calrazo.homedj.TRACK_DOWNLOAD_CANCEL";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Logger.V.IsEnabled) {
				Logger.V.Write(this, "", "--------------------------------- " + intent.getAction());
			}
			
			// Bundle.getLong returns 0 for a missing "trackid" key. A cancel broadcast without
			// that key therefore clears any pending cancel.
			if (intent.getAction().equals(BROADCAST_DOWNLOAD_CANCEL)) {
				Bundle b = intent.getExtras();
				if (b != null) {
					_cancelTrackId = b.getLong("trackid"); 
					if (Logger.I.IsEnabled) {
						Logger.I.Write(this, "", String.format("Received signal to cancel %d track", _cancelTrackId));
					}
				} else {
					if (Logger.Warn.IsEnabled) {
						Logger.Warn.Write(this, "", "Cancel broadcast without data.");
					}
				}
			}
		}
	}
	
	/**
	 * A file under 10000 bytes is deleted, so its download starts from zero. A larger file is kept
	 * and resumed from its length. DownloadImpl is called again while the bytes are short of the
	 * length, or the length is still 0 (unknown). CopyStream sets the length at end of stream,
	 * which ends the loop.
	 */
	private void Download(Track track, QualityEnum quality, StreamInfo streamInfo, int gain) throws TrackDownloader.DownloadAbortedException, Throwable, WiFiOnlyModeException {
		long startLength = 0; 
		
		File musicFile = track.LocalFile(quality, gain);
		
		if (musicFile.exists()) {
			if (musicFile.length() < 10000) {
				musicFile.delete();
			}
		}
		
		// checking folder existance
		File folder = musicFile.getParentFile();
		if (!folder.exists()) {
			if (Logger.I.IsEnabled) {
				Logger.I.Write(this, "", "Creating folder: " + folder.getPath());
			}
			boolean ok = folder.mkdirs();
			if (!ok) {
				throw new IOException(String.format("Failed to create folder: %s", folder.getPath()));
			}
		}
		
		if (!musicFile.exists()) {
			if (Logger.I.IsEnabled) {
				Logger.I.Write(this, "", "Creating file: " + musicFile.getPath());
			}
			musicFile.createNewFile();
		}
		
		if (startLength < 0) {
			startLength = musicFile.length();
		}
		
		track.set_Quality(quality);
		
		track.set_DownloadedBytes(musicFile.length());
		
		if (Logger.I.IsEnabled) {
			Logger.I.Write(
					this, 
					"", 
					String.format("Downloading file %s. Current length %d. Expected length %d", 
					musicFile, 
					track.get_DownloadedBytes(), 
					track.get_Length()));
		}
		
		// A file longer than the recorded length is taken as complete. For example, a recorded
		// length of 0 with a 20000-byte file becomes 20000, and the loop below is skipped.
		if (track.get_Length() < track.get_DownloadedBytes()) {
			track.set_Length(track.get_DownloadedBytes());
		}
		
		while ((track.get_DownloadedBytes() < track.get_Length())
				|| (track.get_Length() == 0)) {
			DownloadImpl(track, quality, musicFile, streamInfo, gain);
		}
		if (Logger.D.IsEnabled) {
			Logger.D.Write(this, "Download", String.format("Download Complete for track: %s", track.n));
		}
	}
	
	private void ensureNotCanceled(Track track) throws TrackDownloadCanceledException {
		// Resets the id before throwing, so one request cancels only once.
		if ((_cancelTrackId != 0) && (track.id == _cancelTrackId)) {
			_cancelTrackId = 0;
			throw new TrackDownloadCanceledException();
		}
	}
	
	/**
	 * Resumes from the current file length and makes up to 5 attempts. Cancel, space and storage
	 * exceptions are rethrown at once. Any other error leads to another attempt, and after the
	 * fifth failure the last error is thrown.
	 */
	private void DownloadImpl(Track track, QualityEnum quality, File musicFile, StreamInfo streamInfo, int gain) throws Throwable {
		track.set_DownloadedBytes(musicFile.length());
		
		// The offset is sent as an int, so resuming relies on files below Integer.MAX_VALUE bytes.
		int start_pos = (int)track.get_DownloadedBytes();
		
		if (Logger.D.IsEnabled) {
			Logger.D.Write("DownloadImpl", "Calling service");
		}
		
		int retry = 5;
		
		Throwable failedRetryException = null;
		
		while (retry > 0) {
			--retry;
			failedRetryException = null;
			
			Service srv  = null;
			
			try {
				ensureNotCanceled(track);
				
				srv = new Service(61000);
				
				ensureNotCanceled(track);
				
				ResponseStream response = srv.StreamFile(
						track,
						start_pos,
						(int)track.get_Length(),
						quality,
						streamInfo,
						gain);
	
				track.LocalBitrate = response.Bitrate;
				
				boolean completed = false;
				
				String localType = response.Ext;
				
				String serverTempFile = response.ServerTempFile;
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(this, "", String.format("Server temp file '%s'", serverTempFile));
				}
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write(
							"DownloadImpl", 
							String.format(
									"Local File type: %s, Local File bitrate: %d",
									localType, 
									track.LocalBitrate));
				}
				
				// At least 100,000,000 bytes must stay free after the response. For example,
				// 150,000,000 free minus a 60,000,000-byte response leaves 90,000,000, which
				// throws.
				if (((Storage.getAvailBytes() - response.Length) < 100000000L)) {
					throw new NotEnoughSpaceException(String.format("Not enough space to save song: %s", track.n));
				}
				
				// The server's length replaces the stored one, and is saved with the current byte
				// count, quality and file path.
				if (track.get_Length() != response.Length) {
					track.set_Length(response.Length);
					
					track.Update(
							(int)track.get_Length(), 
							(int)track.get_DownloadedBytes(), 
							quality, 
							musicFile.getPath());
				}
				
				ensureNotCanceled(track);
				
				if (Logger.D.IsEnabled) {
					Logger.D.Write("DownloadImpl", String.format("Got response. Length: %d", track.get_Length()));
				}
				if (!completed) {
					CopyStream(track, response.Stream, musicFile, quality);
				}
				
				if (Logger.I.IsEnabled) {
					Logger.I.Write(
							"DownloadImpl", 
							String.format("Downloaded %d bytes of %d", track.get_DownloadedBytes(), track.get_Length()));
				}
			} catch(TrackDownloadCanceledException e) {
				throw e;
			} catch(NotEnoughSpaceException e) {
				throw e;
			} catch(StorageNotAvailableException e) {
				throw e;
			} catch(Throwable tr) {
				failedRetryException = tr;
				// continue skips the break below, but the finally block still disposes of the
				// service first.
				continue;
			} finally {
				if (srv != null) {
					try { srv.dispose(); } catch (Exception ex) { }
				}
			}
			break;
		}
		
		// Reset at the start of each attempt, so it is set here only when the final attempt
		// failed.
		if (failedRetryException != null) {
			throw failedRetryException;
		}
	}
	
	/**
	 * The estimate is (length + 30) * bitrate * 1000 / 8. A length of 240 at a bitrate of 320
	 * gives 270 * 320000 / 8 = 10,800,000. The result is only used for progress.
	 */
	private long getExpectedLength(QualityEnum quality, int length, String format) {
		int bitrate = quality.toBitrate(format);
		long lengthExpected = ((length + 30) * bitrate * 1000L) / 8L;
		return lengthExpected;
	}
	
	private long CopyStream(Track track, InputStream inp, File file, QualityEnum quality) throws FileNotFoundException, IOException, TrackDownloader.DownloadAbortedException, InterruptedException, TrackDownloadCanceledException {
		BufferedOutputStream out = null;
		long bytesReceived = 0;
		long lengthExpected = getExpectedLength(track.get_Quality(), track.Duration(), track.GetStreamingFormat(quality)); 
		try {
			track.set_DownloadedBytes(file.length());
			
			ensureNotCanceled(track);
			
			// Opened in append mode, so the new bytes follow the ones kept from earlier attempts.
			out = new BufferedOutputStream(new FileOutputStream(file, true), 65535);
			int lastPct = -1;
			// buffer size 65535
			if (_buffer == null) {
				_buffer = new byte[1024*64-1]; 
			}
			
			int read = inp.read(_buffer);
			
			while (read >= 0) {
				bytesReceived += read;
				if (read > 0) {
					out.write(_buffer, 0, read);
					out.flush();
					
					ensureNotCanceled(track);
					
					long total = track.get_DownloadedBytes() + read;
					
					// The percentage comes from the estimate rather than the server length. The
					// notification changes only when pct reaches a new even value, e.g. 0, 2, 4. A
					// chunk that jumps from 3 to 5 shows no update.
					int pct = (int) ((100L * total) / lengthExpected);
					
					if ((pct%2)==0) {
						if (lastPct != pct)
						{
							if (!MyApp.DisableNotifications) {
								showNotificationProgress(track, pct, lengthExpected, total);
							}
							lastPct = pct;
						} 
					}
					track.set_DownloadedBytes(total);
				} else {
					if (Logger.D.IsEnabled) {
						Logger.D.Write(this, "", "0 bytes received.");
					}
					// An empty read waits 500 ms before reading again, rather than spinning.
					Thread.sleep(500);
				}
				read = inp.read(_buffer);
			}
			if (read < 0) {
				// An empty file throws IOException, which DownloadImpl retries. Otherwise the
				// length becomes the file size, which ends the loop in Download.
				if (file.length() == 0) {
					throw new IOException(String.format("Empty stream for track: %s", track.n));
				}
				track.set_Length(file.length());
			}
			
		} finally {
			// On success or failure, the streams are closed and the file length is saved as the
			// downloaded count. A failed attempt's partial bytes therefore become the resume
			// offset for the next one.
			_buffer = null;
			if (inp != null) {
				inp.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
			if (track != null)
			{
				track.set_DownloadedBytes(file.length()); 
				track.UpdateDownloaded((int) file.length());
			}
		}
		
		return bytesReceived;
	}
}
