/*
 * Downloads one track's audio file from the home-computer service into a local file on a
 * background thread, resuming from whatever the file already holds. OnRun drives a retry loop
 * around Download, which ensures the folder and file exist and repeats DownloadImpl passes until
 * the track's expected length is reached; each pass opens a stream from the service and CopyStream
 * appends it to the file while updating the track's byte counts and a running Speed estimate.
 * State such as _track, _player, _response and _srv is shared with interrupt, which may null or
 * close it from another thread at any time, so almost every step rechecks isAborted or _track.
 * Progress and outcome are reported through the DownloadEvents listener.
 */
package com.calrazo.homedj.domain;

import android.text.TextUtils;

import com.calrazo.BackgroundThread;
import com.calrazo.JsonSerializer;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.ResponseStream;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiLock;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.ServiceModel.exceptions.FileNotFoundException;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.TrackNotFoundException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.FileDownloadInfo;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.wcf.IService;
import com.calrazo.homedj.wcf.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class TrackDownloader extends BackgroundThread
{
	/**
	 * The player must not already be aborted, or construction fails with a RuntimeException; the
	 * track is taken from the player's current item and the thread name includes its title field.
	 */
	public TrackDownloader(TrackPlayer player, QualityEnum quality, int gain, StreamInfo streamInfo, DownloadEvents downloadEventsListener)
	{
		super("TrackDownloader-" + player.get_Item().Track.n, 19);
		
		_player = player;
		if (_player != null && _player.isAborted)	{
			throw new RuntimeException("Player already aborted");
		}
		
		_track = player.get_Item().Track;
		_listener = downloadEventsListener;
		_quality = quality;
		_streamInfo = streamInfo;
		_gain = gain;
	}
	
	/**
	 * True when either this downloader was interrupted or the owning player has aborted; loops and
	 * stream copies poll this to stop early.
	 */
	private boolean isAborted()
	{
		return _abort || (_player != null && _player.isAborted);
	}
	
	
	private QualityEnum _quality;
	private StreamInfo _streamInfo;
	
	private Track _track;
	private DownloadEvents _listener;
	
	private TrackPlayer _player;

	// estimated size from the duration and the bitrate
	private long qualityToLen(String path) {
		int bitrate = _quality.toBitrate(path);
		long len = (_track.Duration() + 30) * bitrate * 1000L / 8L;
		return len;
	}
	
	@Override
	public void interrupt()
	{
		_abort = true;
		
		// The id is captured before _track is nulled below, because kill needs it afterwards.
		long trackId = 0;
		try
		{
			if (_track != null)	{
				if (Logger.I.IsEnabled) Logger.I.Write(this, "", "Download interrupted for: " + _track.n);
				trackId = _track.id;
			}
		}
		catch (Throwable t) { }

		try	{
			if (_response != null) _response.close();
		} catch (Throwable ex) { }
		_response = null;	 
		
		try	{
			if (_srv != null)
			{
				_srv.dispose();
				_srv = null;
			}
		}
		catch (Throwable t) { }
		
		_player = null;

		_track = null;
		
		if (_listener != null) try { _listener.Ended(true); } catch (Exception ex) { }
		_listener = null;
		
		if (trackId != 0)
		{
			kill(trackId);
		}
		
		super.interrupt();
	}
	
	/**
	 * File length when the first Download call started; -1 means not yet recorded, so retries keep
	 * the original baseline for the speed estimate.
	 */
	private long _startLength = -1;
    private Date _start;
	private boolean _abort;
	/**
	 * 65535 bytes per read into _buffer.
	 */
	private static final int BUFFER_SIZE = 64 * 1024 - 1;
	/**
	 * Passed to the Service constructor for each download pass.
	 */
	public static final int CONNECTION_TIMEOUT = 61 * 1000;
	/**
	 * Maximum number of consecutive loop passes in OnRun; CopyStream resets _retryCount whenever
	 * data arrives, so only passes without progress count toward it.
	 */
	private static final int RETRY_COUNT = 60;
	
	private String _serverTempFile;

	/**
	 * Only a positive estimate is stored, so a run in which no chunk was copied after the last
	 * reset to -1 leaves the saved speed unchanged.
	 */
	private void SaveLastSpeed()
	{
		if (Speed > 0)
		{
			Settings.Current().SetLastDownloadSpeed(Speed);
			Settings.Current().Save();
		}
	}

	/**
	 * Caught in OnRun, where it ends the retry loop with only a warning and no failure report.
	 */
	class DownloadAbortedException extends Throwable
	{
        private static final long serialVersionUID=1L;

		public DownloadAbortedException()
		{
			super("Download aborted");
		}

		public DownloadAbortedException(String msg)
		{
			super(msg);
		}
	}
	
	/**
	 * Resumes from the local file's current length: the downloaded-byte count is taken from the
	 * file and passes repeat until it reaches the track's expected length. Any exception
	 * propagates to OnRun, which decides whether to retry or fail.
	 */
	private void Download() throws DownloadAbortedException, Throwable, WiFiOnlyModeException
	{
		if (isAborted() || _track == null) return;

		// The local path depends on quality and gain, so each combination is kept in its own file.
		File f = _track.LocalFile(_quality, _gain);
		
		if (f == null)
		{
			throw new FileNotFoundException("Music file is not available");
		}

		
		InteractionLogging.Action(
				TrackDownloader.class,
				"Download", 
				"id:" + _track.id,
				"Q:" + _quality,
				"gain:" + _gain,
				JsonSerializer.Serialize(_track));

		File dir = f.getParentFile();
		if (!dir.exists())
		{
			if (Logger.D.IsEnabled) 
				Logger.D.Write(this, "", "Creating folder: " + dir.getPath());
			boolean result = dir.mkdirs();
			if (!result)
			{
				throw new IOException(String.format("Failed to create folder: %s", dir.getPath()));
			}
		}
		
		if (isAborted()) return;

		// Reset so CopyStream seeds a fresh estimate for this run.
		Speed = -1;

		boolean exists = f.exists();
		if (!exists)
		{ 
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Creating file: " + f.getPath());
			f.createNewFile();
		}

		// The `_startLength < 0` check means the length is recorded on the first call only.
		if (_startLength < 0) _startLength = f.length();
		
		if (_track != null)
		{
			_track.set_Quality(_quality);
		}
		else
		{
			return;
		}

		if (_track != null)
		{
			_track.set_DownloadedBytes(f.length());
		}
		else
		{
			return;
		}
		
		if (Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("Downloading file %s. Current length %d. Expected length %d", f, _track.get_DownloadedBytes(), _track.get_Length()));

		if (_track == null) return;

		// A file already longer than the known length means that length is stale, so an estimate
		// from duration and bitrate replaces it until the server reports the real length.
		if (_track.get_Length() < _track.get_DownloadedBytes())
		{
			_track.set_Length(qualityToLen(f.getName())); 
		}

		if (isAborted() || _track == null) return;
		
		// A length of 0 means unknown, so passes continue until a pass adds no data.
		while (_track.get_DownloadedBytes() < _track.get_Length() || _track.get_Length() == 0)
		{
			if (isAborted()) return;

			long lengthBefore = f.length();

			DownloadImpl(f);

			if (_track == null || isAborted()) return;

			// A pass that adds nothing while the loop would go on again ends the download.
			if (f.length() <= lengthBefore
					&& (_track.get_Length() == 0 || _track.get_DownloadedBytes() < _track.get_Length()))
			{
				// Thrown into OnRun's generic handler, which sleeps and retries up to RETRY_COUNT
				// times.
				throw new IOException("No data received");
			}
		}

		if (Logger.D.IsEnabled) Logger.D.Write(this, "Download", String.format("Download Complete for track: %s", _track.n));

        if (!isAborted()) OnComplete();
	}

	private IService _srv = null;
	private ResponseStream _response = null;

	/**
	 * Reused across passes; OnRun nulls it when the thread ends.
	 */
	byte[] _buffer = new byte[BUFFER_SIZE];

	/**
	 * Appends the stream to the file chunk by chunk, flushing each chunk so the file length always
	 * reflects the bytes received. Returns quietly on abort; interrupt closing the response can
	 * also end the read loop.
	 */
	private void CopyStream(InputStream inp, File toFile) throws FileNotFoundException, IOException, DownloadAbortedException, InterruptedException
	{
		int count = 0;
		long totalCount = 0;
		FileOutputStream os = null;

		try
		{
			if (_track != null)
			{
				_track.set_DownloadedBytes(toFile.length());
			}
			else
			{
				return;
			}

			if (isAborted()) return;

			// Append mode keeps the bytes from earlier passes, matching the start position
			// requested from the server.
			os = new FileOutputStream(toFile, true);

			count = inp.read(_buffer);

			while (count > 0)
			{
				totalCount += count;
				if (isAborted()) break;

				os.write(_buffer, 0, count);
				os.flush();
				
				// Receiving data proves the connection works, so the retry budget starts over.
				_retryCount = 0;

				if (_track == null) return;
				
				long total = _track.get_DownloadedBytes() + count;

				if (_track == null) return;
                _track.set_DownloadedBytes(total);

				if (isAborted()) return;

				// Download speed estimate
                Date now = new Date();
                // This value is in milliseconds, so bytes per millisecond times 1000 gives bytes
                // per second. For example, 640,000 new bytes over 2000 ms give 320 * 1000 =
                // 320,000, averaged with the previous value; from the seed of 30,000 that gives
                // 175,000.
                long sec = (now.getTime() - _start.getTime());
                
                if (Speed < 0) Speed = 30 * 1000;
                
                int newSpeed = (int)(1000L * ((total - _startLength) / sec));

                Speed = (Speed + newSpeed) / 2;

				if (isAborted()) return;
                
                count = inp.read(_buffer);
                
                if (isAborted()) break;				
			}
		}
		finally
		{
            if (os != null)
            {
            	os.flush();
            	os.close();
            }
            // The track's count is corrected to the real file length and persisted only when this
            // pass received data.
            if (_track != null && totalCount > 0) {
            	long newLen = toFile.length();
				_track.set_DownloadedBytes(newLen);
				_track.UpdateDownloaded(newLen);
            }
            if (Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("Total Bytes Received: %d", totalCount));
		}
	}
    
    /**
     * One service request: the server is asked to stream the track starting at the current file
     * length, and the response is copied onto the end of the file. The response and service are
     * always closed in finally, whether the pass succeeds, aborts or throws.
     */
    private void DownloadImpl(File toFile) throws DownloadAbortedException, LoginException, WCFException, Exception, UnableToLocateHomeComputerConnectionException, InvalidOperationInOfflineModeException, ServerDataRequestException, WiFiOnlyModeException
    {
		if (_track != null) _track.set_DownloadedBytes(toFile.length());

		if (_track == null) return;

		// The position is taken from the file itself, so a partial pass is resumed rather than
		// repeated.
		int start_pos = (int)_track.get_DownloadedBytes();
		
		if (Logger.D.IsEnabled) Logger.D.Write("DownloadImpl", "Calling service");
		
		try
		{
			if (isAborted())
			{
				Logger.Warn.Write(this, "", "Aborted");
				return;
			}
			
			// A streaming mode of 1 switches the shared client into Wi-Fi-only mode; that setting
			// is global, not per request.
			WCFClient.WiFiOnly = (Preferences.Current().GetStreamingMode() == 1);
			
			// Stored in a field so interrupt can dispose it and stop a blocked pass.
			_srv = new Service(CONNECTION_TIMEOUT);

			if (isAborted())
			{
				Logger.Warn.Write(this, "", "Aborted");
				return;
			}

			if (_track == null)
			{
				Logger.Warn.Write(this, "", "No track. Aborted");
				return;
			}
			
			if (Logger.D.IsEnabled) Logger.D.Write("DownloadImpl", "Calling StreamFile");
			
			if (Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("Downloading song '%s' by quality '%s' with gain %d", _track.n, _quality, _gain));
			
			_response = _srv.StreamFile(_track, start_pos, (int)_track.get_Length(), _quality, _streamInfo, _gain);

			if (Logger.D.IsEnabled) Logger.D.Write("DownloadImpl", "StreamFile returned response: " + (_response != null));

			if (_track == null)
			{
				Logger.Error.Write(this, "", "No track. Aborted");
				return;
			}

			_track.LocalBitrate = _response.Bitrate;
			String localType = _response.Ext;

			if (Logger.D.IsEnabled) Logger.D.Write("DownloadImpl", "Response: bitrate: " + _response.Bitrate);
			if (Logger.D.IsEnabled) Logger.D.Write("DownloadImpl", "Response: localType: " + localType);

			boolean isComplete = false;
			_serverTempFile = _response.ServerTempFile;
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("Server temp file '%s'", _serverTempFile));

			if (Logger.D.IsEnabled) Logger.D.Write("DownloadImpl", String.format("Local File type: %s, Local File bitrate: %d", localType, _track.LocalBitrate));

			if (isAborted()) return;

			if (_track == null) return;
			
			// A non-zero length from the server overrides the estimate and is persisted with the
			// current progress, quality and file path; 0 leaves the existing length in place.
			if (_response.Length != 0 && _track.get_Length() != _response.Length)
			{
				if (_track == null) return;
				
				_track.set_Length(_response.Length);
				
				if (_track == null) return;
				_track.Update((int)_track.get_Length(), (int)_track.get_DownloadedBytes(), _quality, toFile.getPath());
			}
			
			if (Logger.D.IsEnabled) Logger.D.Write("DownloadImpl", String.format("Got response. Length: %d", _track.get_Length()));

			if (isAborted()) return;

			if (!isComplete)
			{
				CopyStream(_response.Stream, toFile);
			}
			if (Logger.I.IsEnabled) Logger.I.Write("DownloadImpl", String.format("Downloaded %d bytes of %d", _track.get_DownloadedBytes(), _track.get_Length()));
			
			if (isAborted()) return;
		}
		finally {
			try	{
				if (_response != null) _response.close();
			} catch (Throwable ex) { }
			_response = null;
			
			try	{ 
				if (_srv != null) _srv.dispose();
				_srv = null;
			} catch (Exception ex) { }
		}
    }
    
    private int _retryCount = 0;
    
    public int Speed = -1;

	private int _gain;

    /**
     * Asks the server to stop preparing this track. With a stream URL, a stop URL is built by
     * replacing "-stream/" with "-stop/" (for example ".../a-stream/x" becomes ".../a-stop/x") and
     * requested on the calling thread. Otherwise a separate thread calls StopConversion with the
     * id as text. Errors are only logged.
     */
    private void kill(final long trackId2)
    {
		if (_streamInfo != null && !TextUtils.isEmpty(_streamInfo.Url))
		{
			String killUrl = _streamInfo.Url.replace("-stream/", "-stop/");
			try
			{    		
				WCFClient.Get(killUrl);
			}
			catch (Throwable t) {
				Logger.Error.Write(t);
			}
		}
		else 
		{
    		new ThreadWithParameter<Long>("kill " + trackId2, trackId2) {
				@Override
				protected void OnRun(Long trackId) {
					IService srv = null;
					
		    		try
		    		{    		
		    			srv = new Service();
		    			srv.StopConversion(trackId+"");
		    		}
		    		catch (Throwable t) {
		    			t.printStackTrace();
		    		}
		    		finally
		    		{
		    			if (srv != null) srv.dispose();
		    		}
			}}.start();
		}
    }
    
    private void OnFailed(Throwable t)
    {
    	if (_listener != null)
    		_listener.Failed(t);
    }
    
    /**
     * Passes the abort state, so listeners can tell a stopped download from a finished one.
     */
    private void OnEnded()
    {
    	if (_listener != null)
    		_listener.Ended(isAborted());
    }
    
    private void OnStarted()
    {
    	if (_listener != null)
    		_listener.Started();
    }
    
    private void OnComplete()
    {
    	if (_listener != null)
    		_listener.Complete();
    }
    
	@Override
	public void OnRun()
	{
		if (_track == null)
			return;

        if (_track != null)
        {
			boolean isWiFiOnlyModeNotified = false;
			WiFiLock lock = null;
            try
            {
				if (_player == null)
					return;

				if (_player.isAborted)
				{
					return;
				}

				_player.isDownloading = true;

                Logger.I.Write(this, "", "<<<<<<<<<<<<<<<<<<< DOWNLOAD STARTED");
                
                lock = new WiFiLock("Downloader_" + _player.get_Item().Track.id, MyApp.GetApplicationContext());
            	
                _retryCount = 0;
            	// Start time for the speed estimate in CopyStream; it is set once, so retries do
            	// not reset it.
            	_start = new Date();
            	
            	OnStarted();

                while (!isAborted() && _retryCount < RETRY_COUNT)
                {
                	_retryCount++;
                    
                	try
                	{
                        if (isAborted()) break; 

                        Download();

                		long activeTrackId = 0;
                		try 
                		{
                			if (NowPlayingQueue.Current().get_CurrentTrack() != null)
                				activeTrackId = NowPlayingQueue.Current().get_CurrentTrack().get_Item().Track.id;
        				} catch (Throwable ex) { };
 
                		try
                		{
			                    // Cleanup after a successful download keeps this track and the one
			                    // currently playing; failures here are ignored so they cannot turn
			                    // a completed download into a retry.
			                    FileDownloadInfo.DeleteOldFiles(_player.get_Item().Track.id, activeTrackId);
                		}
	                    catch (Exception e1) {
	                    
	                    }

                        break; // All Right => Leave the Loop

                	} catch (final WiFiOnlyModeException wifiMode)
                	{
                		if (!isAborted())
                		{
                			wifiMode.printStackTrace();
		                    if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "WIFI MODE ONLY. ABORT");
		                    if (!isWiFiOnlyModeNotified) 
		                    {
		                    	OnFailed(wifiMode);
		                    	// The call to interrupt sends Ended(true) to the listener and
		                    	// clears it, which marks the download as stopped after the failure
		                    	// report.
		                    	interrupt();
		                    }
                		}
	                	break;
                	} catch (InvalidOperationInOfflineModeException offline) 
                	{
                		if (!isAborted())
                		{
                			Logger.Error.Write(offline);
                			OnFailed(offline);
                			interrupt();
                		}
                		break;
                	} catch (TrackNotFoundException tnfe)
                	{
                		if (!isAborted())
                		{
                			Logger.Error.Write(tnfe);
                			OnFailed(tnfe);
                			interrupt();
                		}
                		break;
                	} catch (NoInternetConnectionException noInternet)
                	{
                		if (!isAborted())
                		{
                			Logger.Error.Write(noInternet);
                			OnFailed(noInternet);
                			interrupt();
                		}
                		break;
                	} catch (DownloadAbortedException e)
                	{
                		if (!isAborted())
                		{
                			e.printStackTrace();
                			Logger.Warn.Write(this, "", String.format("Download aborted. %s", e.getMessage()));
                		}
                		break;
                	} catch (InterruptedException e)
                	{
                		if (!isAborted())
                		{
                			e.printStackTrace();
                			Logger.Warn.Write(this, "", String.format("Download interrupted. %s", e.getMessage()));
                			if (isAborted()) break;
                		}
                		break;
                	} catch (FileNotFoundException e) 
                	{
                		if (!isAborted())
                		{
                			Logger.Error.Write(e);
                			OnFailed(e);
                			interrupt();
                		}
                		break;
                	} catch (NotFoundException e) 
                	{
                		if (!isAborted())
                		{
                			Logger.Error.Write(e);
                			OnFailed(e);
                			interrupt();
                		}
                		break;
                	} catch (Throwable e)    
                	{
		                if (!isAborted())
		                {
		                    e.printStackTrace();
		                    
		                    // Without a music folder a retry cannot succeed, so the budget is
		                    // exhausted at once and the error is reported as a failure.
		                    if (Storage.MusicFolder(MyApp.GetApplicationContext()) == null)
		                    	_retryCount = RETRY_COUNT;
		                    
		                    if (_retryCount >= RETRY_COUNT)
		                    {
			                    if (!isAborted()) 
		                    	{
			                    	Logger.Error.Write(e);
			                    	OnFailed(e);
		                    		interrupt();
		                    		break;
		                    	}
		                    }
		                    else // retry system
		                    {
		                	    try
		                	    {
		                		    if (isAborted()) break;
		                	        Thread.sleep(1000);
			                	    if (isAborted()) break;
		                	    }
		                	    catch (InterruptedException e2) { _abort = true; }
		                    }
		                }
                	}
                }
            }
            catch (Exception ex)
            {
            	Logger.Error.Write(ex);
            }
            finally
            {
            	if (_player != null) try 
            	{
            		_player.isDownloading = false;
            	}
            	catch (Throwable t) { }

            	try
            	{
            		OnEnded();
            	}
            	catch (Exception ex) { }
            	
    			try
    			{
                	SaveLastSpeed();
    			}
    			catch (Exception ex) { }

            	if (lock != null) try 
            	{
            		lock.dispose(); 
            	}
            	catch (Exception ex) { }
            	
				// Dropping these references releases the player, the track and the 64 KB buffer
				// even if this thread object is still referenced elsewhere.
				_player = null;
            	_track = null;
            	_buffer = null;
            	
                if (Logger.I.IsEnabled) Logger.I.Write(this, "", ">>>>>>>>>>>>>>>>>> DOWNLOAD ENDED");
            }
        }
    }
}
