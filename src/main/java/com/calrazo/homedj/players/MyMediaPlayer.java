/*
 * Wraps an Android MediaPlayer behind IPlayer and forwards its completion, error, buffering and
 * seek callbacks to one IPlayerListener. The expected order of calls is setDataSource, then
 * prepareAsync, then start. prepareAsync runs the blocking prepare and then onPrepared, which sets
 * the _isPrepared flag that start, pause, getCurrentPosition and setVolume check first. start,
 * pause, seekTo, release and the seek-complete handler do their work on separate BackgroundThread
 * instances, so they return before that work runs. Tracks can be chained for playback in one of
 * two ways: natively through setNextMediaPlayer, or by onCompletion starting a stored next player.
 */
package com.calrazo.homedj.players;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnSeekCompleteListener;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.homedj.Exceptions.PrepareException;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.domain.MusicPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class MyMediaPlayer implements IPlayer,
		OnCompletionListener, OnErrorListener, OnBufferingUpdateListener, OnSeekCompleteListener
{
	/**
	 * Set only in compat mode, where onCompletion starts it; with native chaining it stays null.
	 */
	private IPlayer mNextPlayer;
	private String _title;
	private int _duration;
	/**
	 * Kept so that error recovery can load the same path or URL into a new MediaPlayer.
	 */
	private String _dataSource;
	private IPlayerListener _listener;
	private MediaPlayer _player;
	/**
	 * Set only by onPrepared. Cleared by setDataSource, release and error recovery. While it is
	 * false, start, pause and setVolume do nothing and getCurrentPosition returns 0.
	 */
	private boolean _isPrepared;
	/**
	 * Static, so every instance shares one lock for updates to MusicPlayer.InstanceCounter.
	 */
	private static Object _lock = new Object();
	/**
	 * Set by start with a positive position so that onSeekComplete starts playback once the seek
	 * ends.
	 */
	private boolean _startOnSeekComplete;
	/**
	 * Captured by pause. Error recovery seeks back to it after it rebuilds the player.
	 */
	private int _lastCurrentPosition;
	/**
	 * Returned by setNextPlayer as its result.
	 */
	private boolean _isNextPlayerSet;
	
	boolean CompatMode = true;
	
	MyMediaPlayer(String title, int duration)
	{
		synchronized (_lock)
		{
			// Each construction adds one and each release subtracts one, so the counter tracks
			// players that have not been released.
			MusicPlayer.InstanceCounter++;
		}

		_duration = duration;
		_player = new MediaPlayer();
		_isPrepared = false;
		_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_player.setDisplay(null);
		_title = title;

		// getMethod throws NoSuchMethodException when the platform's MediaPlayer lacks the method,
		// so CompatMode is decided once for each instance.
		try
		{
			// Native chaining is used when setNextMediaPlayer is available
			Class<MediaPlayer> mediaPlayerClass = MediaPlayer.class;
			@SuppressWarnings("unused")
			Method met = mediaPlayerClass.getMethod("setNextMediaPlayer", MediaPlayer.class);
			CompatMode = false;
		}
		catch (NoSuchMethodException e)
		{
			// without it we start the next player ourselves on completion
			CompatMode = true;
		}

		_player.setOnCompletionListener(this);
		_player.setOnErrorListener(this);
		_player.setOnBufferingUpdateListener(this);
		_player.setOnSeekCompleteListener(this);
		
		// _listener is still null at this point, so this only resets the flag.
		OnNextPlayerSet(false);
	}

	/**
	 * -1 means the id has not been read yet; get_AudioSessionId caches the first value it reads
	 * successfully.
	 */
	private int _audioSessionId = -1;
	
	@Override
	public void setDataSource(String trackUrl, Track t, String format)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException
	{
		if (_player == null)
			throw new IllegalStateException("Player instance is null.");

		_isPrepared = false;
		_dataSource = trackUrl;
		// http and https URLs go to the player as strings; anything else is opened as a local
		// file path.
		if (trackUrl.startsWith("http://") || trackUrl.startsWith("https://"))
		{
			_player.setDataSource(trackUrl);
		}
		else
		{
			// if data source is a file, we use FileInputStream instead of setting data source directly
			File f = new File(trackUrl);
			// The descriptor is passed with offset 0 and the file's full length, so the whole file
			// becomes the source. The stream can be closed once setDataSource has returned.
			FileInputStream fis = new FileInputStream(f);
			long size = f.length();
			_player.setDataSource(fis.getFD(), 0, size);
			fis.close();
		}
	}

	@Override
	public void start(final int fromPos)
	{
		// Exceptions are swallowed on the background thread, so the caller gets no signal if the
		// start fails.
		new BackgroundThread("start") {
			protected void OnRun()
			{
				try
				{
					// Check to see if the MediaPlayer instance is not null, and the prepare flag
					// is set so we don't do anything we aren't supposed to.
					if (null != _player && _isPrepared)
					{
					    // For example, start(30000) sets the flag and seeks to 30000 ms, and
					    // onSeekComplete starts playback. start(0) plays at once from the current
					    // position.
					    if (fromPos > 0){
						_startOnSeekComplete = true;
						seekTo(fromPos);
					    }
					    else{
						_player.start();
					    }
					}
				}
				catch (Throwable t)
				{
				}
			}
		}.start();
	}

	@Override
	public void pause()
	{
		new BackgroundThread("pause")
		{
			@Override
			protected void OnRun()
			{
				try
				{
					// Check to see if the MediaPlayer instance is not null, and the prepare flag
					// is set so we don't do anything we aren't supposed to.
					if (null != _player && _isPrepared)
					{
						if (_player.isPlaying())
						{
							// Saved before pausing so that error recovery can resume from here.
							_lastCurrentPosition = getCurrentPosition();
							_player.pause();
						}
					}
				}
				catch (Throwable t)
				{
				}
			}
		}.start();
	}

	@Override
	public void release()
	{
		synchronized (_lock)
		{
			MusicPlayer.InstanceCounter--;
		}

		new BackgroundThread("release")
		{
			@Override
			protected void OnRun()
			{
				// These fields are cleared on the background thread, not before release returns.
				_isPrepared = false;
				_listener = null;
				if (_player != null)
				{
					// Callbacks are detached before reset so that teardown does not call back into
					// this object.
					_player.setOnCompletionListener(null);
					_player.setOnErrorListener(null);
					_player.setOnBufferingUpdateListener(null);
					_player.setOnSeekCompleteListener(null);
					_player.setOnPreparedListener(null);
					try
					{
						if (Logger.I.IsEnabled)
						{
							Logger.I.Write(this, "", "Releasing player: " + _title);
						}
						// If reset or release throws, the trace is printed and the fields below
						// are still cleared.
						_player.reset();
						_player.release();
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
				
				// Runs after _listener has been nulled, so only the flag changes.
				OnNextPlayerSet(false);
				mNextPlayer = null;
				_player = null;
				_title = null;
			}
		}.start();
	}

	private void OnNextPlayerSet(boolean isSet)
	{
		_isNextPlayerSet = isSet;
		if (_listener != null)
		{
			_listener.OnNextPlayerSet(isSet);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean setNextPlayer(IPlayer next)
	{
		// After release, nothing changes and the previous flag is returned.
		if (_player != null)
		{
			try
			{
				if (CompatMode)
				{
					mNextPlayer = next;
				}
				else
				{
					// Assumes next is a MyMediaPlayer or null; any other IPlayer throws, which
					// is swallowed and leaves the flag unchanged.
					_player.setNextMediaPlayer(next == null ? null : ((MyMediaPlayer) next)._player);
				}
	
				// Passing null unlinks the next player and clears the flag. If the call above
				// throws, this line is skipped.
				OnNextPlayerSet(next != null);
			}
			catch (Throwable e)
			{
			}
		}
		
		return _isNextPlayerSet;
	}

	@Override
	public void isPlaying(boolean value)
	{
	}

	@Override
	public boolean isPlaying()
	{
		return (_player != null) ? _player.isPlaying() : false;
	}

	@Override
	public int getDuration()
	{
		// A duration of 0 means unknown and is filled from the MediaPlayer on the first call. Any
		// nonzero result, including a negative one, is cached and never read again.
		if (_duration == 0 && _player != null)
		{
			_duration = _player.getDuration();
		}

		return _duration;
	}

	@Override
	public int getCurrentPosition()
	{
		try
		{
			return ((_player != null) && _isPrepared) ? _player.getCurrentPosition() : 0;
		}
		catch (Throwable e)
		{
			return 0;
		}
	}

	@Override
	public void seekTo(final int pos)
	{
		new BackgroundThread("seekTo")
		{
			@Override
			protected void OnRun()
			{
				try
				{
					// Completion of the seek arrives in onSeekComplete, which starts playback if
					// start asked for it.
					if (_player != null)
					{
						_player.seekTo(pos);
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (Logger.I.IsEnabled)
		{
			Logger.I.Write(this, "", "Track " + _title + " completed.");
		}

		// In compat mode we need to implement it ourselves
		if (mNextPlayer != null)
		{
			// start(0) plays the next track from its current position without seeking. This runs
			// before the listener hears about completion.
			mNextPlayer.start(0);
		}

		if (_listener != null)
			_listener.OnCompleted(this);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Stays null when recovery succeeds, or when the error is some other code and there is no
		// listener.
		Exception reportException = null;
		
		// media server died - recreate the player and resume from the last position
		if (what == 0x00000064)
		{
			try
			{
				// Rebuilds the player with the constructor's settings and callbacks. true is
				// returned even when this guard skips the rebuild.
				if (_player != null && _dataSource != null)
				{
					_player.release();
					_player = new MediaPlayer();
					_isPrepared = false;
					_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					_player.setDisplay(null);
					_player.setOnCompletionListener(this);
					_player.setOnErrorListener(this);
					_player.setOnBufferingUpdateListener(this);
					_player.setOnSeekCompleteListener(this);

					// Any native link to a next player belonged to the old instance, so the flag
					// is cleared.
					OnNextPlayerSet(false);
					
					// Passing null for the track and format works because setDataSource reads only
					// the URL.
					setDataSource(_dataSource, null, null);
					_player.prepare();
					onPrepared(_player);
					if (_lastCurrentPosition > 0)
					{
						// The flag is cleared so that the seek only restores the position and does
						// not resume playback.
						_startOnSeekComplete = false;
						_player.seekTo(_lastCurrentPosition);
					}
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// onCompletion.
				return true;
			}
			catch (Exception e)
			{
				reportException = e;
			}
		}
		else
		{
			// For any other code, no exception is built when there is no listener, so nothing is
			// logged and false is returned.
			if (_listener != null)
			{
				reportException = new Exception(String.format("Track failed with error what: %d and extra: %d", what, extra));
			}
		}

		if (reportException != null)
		{
			Logger.Error.Write(reportException);
			if (_listener != null)
			{
				// The listener's answer decides whether MediaPlayer also reports completion.
				return _listener.OnFailed(this, reportException, what, extra);
			}
		}
			
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		if (null != _listener)
		{
			_listener.OnBufferUpdated(this, percent);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		new BackgroundThread("onSeekComplete")
		{
			@Override
			protected void OnRun()
			{
				try
				{
					// The flag is read and cleared first, so each seek uses it at most once.
					boolean startPlayer = _startOnSeekComplete;
					_startOnSeekComplete = false;
					if (_listener != null)
					{
						_listener.OnSeekCompleted(MyMediaPlayer.this, getCurrentPosition());
					}
	
					// If the start on seek flag is true, start the player.
					if (startPlayer && _player != null)
					{
						_player.start();
					}
				}
				catch (Throwable t)
				{
				}
			}
		}.start();
	}
	
	/**
	 * Not registered with MediaPlayer. prepareAsync and error recovery call it directly after the
	 * blocking prepare.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		_isPrepared = true;

		if (null != _listener)
		{
			_listener.OnPrepared(this);
		}
	}

	@Override
	public int get_AudioSessionId()
	{
		// With the global-session preference on, 0 is returned and nothing is cached.
		if (Preferences.Current().UseGlobalSessionID())
			return 0;

		// Read the session id through reflection once and cache it
		if (_audioSessionId < 0)
		{
			try
			{
				// On a reflection failure, -1 is returned without caching, so the next call tries
				// again.
				_audioSessionId = (Integer) MediaPlayer.class.getMethod("getAudioSessionId").invoke(_player);
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		
		return _audioSessionId;
	}

	@Override
	public void set_AudioSessionId(int value)
	{
		// The call is ignored for values of 0 or below, after release, or with the global-session
		// preference on.
		if (value > 0 && !Preferences.Current().UseGlobalSessionID() && _player != null)
		{
			try
			{
				// Invokes the first public method named setAudioSessionId. If there is none, the
				// loop ends without setting or logging anything.
				Method[] methods = android.media.MediaPlayer.class.getMethods();
				for (Method m : methods)
				{
					if (m.getName().equals("setAudioSessionId"))
					{
						m.invoke(_player, value);
						_audioSessionId = value;
						if (Logger.I.IsEnabled)
						{
							Logger.I.Write(this, "", String.format("NEXT PLAYER AUDIO SESSION ID: %d IS SET", value));
						}
						return;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.Warn.Write(this, "", "NEXT PLAYER AUDIO SESSION NOT SET");
			}
		}
	}

	@Override
	public void setListener(IPlayerListener listener)
	{
		_listener = listener;
	}

	@Override
	public void prepareAsync()
	{
	    // Blocks until the player is prepared. On failure it throws PrepareException carrying only
	    // the message, and onPrepared is not called.
	    if (_player != null){

		try
		{
		    _player.prepare();
		}
		catch (Throwable e)
		{
		    throw new PrepareException(e.getMessage());
		}
		onPrepared(_player);
	    }
	}

	@Override
	public void setVolume(float volumeLeft)
	{
	    // Applies the same level to both channels and is ignored until the player is prepared.
	    if (_player != null && _isPrepared)
		_player.setVolume(volumeLeft, volumeLeft);
	    
	}
}
