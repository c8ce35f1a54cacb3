/*
 * Wraps one playback engine from PlayerFactory for a single track and manages its loading, start,
 * fades, equalizer and teardown. setDataSource sets the source, attaches one internal engine
 * listener and calls prepareAsync. That listener's OnPrepared marks the player initialized and
 * forwards the event to OnMusicPlayerEvents. Only after that can start or fadein begin playback,
 * apply the equalizer and request audio focus. The logical playing flag controls the Wi-Fi lock,
 * while the static shared equalizer and the last sound-effect session id are shared by every
 * instance. Fadeout, engine failure and dispose all end in dispose, which releases the engine,
 * listeners, equalizer and lock.
 */
package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WiFiLock;
import com.calrazo.ThreadWith2Parameters;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.Exceptions.PlaybackFailedException;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.eq.EqConfig;
import com.calrazo.homedj.eq.EqualizerHelper;
import com.calrazo.homedj.eq.IEqualizer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.players.IPlayer;
import com.calrazo.homedj.players.PlayerFactory;
import com.calrazo.homedj.ui.io.FileNameUtils;

import java.io.File;

public class MusicPlayer {

	/**
	 * Set true for http/https sources and false for everything else; IsSeekable is set true for
	 * non-http sources, and for streams only once buffering reaches 100 percent.
	 */
	public boolean IsHttp;
	public boolean IsSeekable;
	public static int InstanceCounter = 0;

	private IPlayer mMediaPlayer;
	private String _dataSource;
	private File _localFile;
	private boolean _isInitialized = false;
	private Context _context;
	private OnMusicPlayerEvents _listener;
	private WiFiLock _wifiLock = null;
	private boolean _isListenersSet;
	/**
	 * Moves from NotPrepared to Preparing in setDataSource and then to Prepared in OnPrepared. It
	 * becomes Failed on an IllegalArgumentException or on an engine error whose what code is not
	 * 100, and dispose resets it to NotPrepared.
	 */
	private PrepareStateEnum _prepareState = PrepareStateEnum.NotPrepared;
	/**
	 * Set only in the constructor and returned by getVolume; setVolume, duck and the fades do not
	 * update it.
	 */
	private float mCurrentVolume;
	public static final float NORMAL_VOLUME = 50;
	/**
	 * Cached duration; 0 means not yet read from the engine.
	 */
	private int _duration = 0;
	private long _trackId;
	public boolean IsFadingOut;
	public boolean IsFadingIn;
	public boolean IsStreaming;
	private String _title;
	/**
	 * Static equalizer shared by all instances, used in gapless mode or when the session id is 0;
	 * get_Eq prefers it over the per-instance _eq whenever it is non-null.
	 */
	private static IEqualizer _sEq;
	private IEqualizer _eq;
	private int _gaindB;
	/**
	 * Read once when the instance is created, so later preference changes do not reach this
	 * player.
	 */
	private boolean _soundfxEnabled = !Preferences.Current().IsSoundFXDisabled();
	private boolean _isDisposed;
	/**
	 * Set while releaseWake runs so that wake does nothing during the release.
	 */
	private boolean _releasingLock;
	/**
	 * Logical playing flag, changed only through isPlaying(String, boolean); it is separate from
	 * what the engine itself reports.
	 */
	private boolean _isPlaying;
	public int BufferedPct;

	public static float MAX_VOLUME_PCT() {
		return 100;
	}

	enum PrepareStateEnum {
		NotPrepared, Preparing, Prepared, Failed
	}

	interface OnMusicPlayerEvents {
		public void Died(MusicPlayer mp);

		public void OnCompleted(MusicPlayer mp);

		public void OnPrepared(MusicPlayer mp);

		public void OnNextPlayerSet(boolean success);
	}

	/**
	 * Loads nothing yet; setDataSource must follow. The given session id is passed to the engine
	 * only when it is positive and either sound effects are enabled or the internal equalizer is
	 * preferred.
	 */
	public MusicPlayer(Context ctx, long trackId, int trackDurationSec,
			String title, int audioSessionId, OnMusicPlayerEvents listener)
			throws Exception {
		_trackId = trackId;
		_title = title;

		mMediaPlayer = PlayerFactory.getPlayer(title, trackDurationSec);
		if (audioSessionId > 0
				&& (_soundfxEnabled || Preferences.Current()
						.UseInternalEqualizer())) {
			mMediaPlayer.set_AudioSessionId(audioSessionId);
		}
		_context = ctx;
		_listener = listener;
		mCurrentVolume = 1.0f;
		BufferedPct = 0;

		_prepareState = PrepareStateEnum.NotPrepared;
	}

	public IPlayer get_Player() {
		return mMediaPlayer;
	}

	private void set_isInitialized(String who, boolean isInitialized) {
		_isInitialized = isInitialized;
	}

	public int get_gaindB() {
		return _gaindB;
	}

	/**
	 * Works asynchronously: it returns before the engine is prepared, and readiness is reported
	 * later through OnPrepared. The MIME type comes from localFile's extension, so localFile must
	 * be non-null even for a stream; for example "/music/a.mp3" gives "audio/mp3". gaindB is
	 * unboxed, so a null value throws.
	 */
	public void setDataSource(String dataSource, File localFile,
			Integer gaindB, Track track) throws Throwable {
		// Marks the player as not playing first, which releases any Wi-Fi lock held from earlier
		// use.
		isPlaying("setDataSource", false);

		_dataSource = dataSource;
		_localFile = localFile;
		_gaindB = gaindB;
		try {

			String extension = FileNameUtils.getExtension(localFile.getPath());
			String mimeType = "audio/" + extension;
			_duration = 0;
			IsStreaming = false;

			_prepareState = PrepareStateEnum.Preparing;
			if (dataSource.toLowerCase().startsWith("http://")
					|| dataSource.toLowerCase().startsWith("https://")) {
				IsStreaming = !(dataSource.startsWith("http://127.0.0.1") || dataSource
						.startsWith("http://localhost"));
				// The Wi-Fi lock is created at most once per instance, for remote streams or while
				// casting.
				if ((IsStreaming || CastManager.Current().isActive())
						&& _wifiLock == null) {
					_wifiLock = new WiFiLock("MusicPlayer_" + _trackId, _context);
				}
				IsHttp = true;
			} else {
				IsHttp = false;
				IsSeekable = true;
				if (Logger.V.IsEnabled) {
					Logger.V.Write(this, "", dataSource);
				}
			}
			if (mMediaPlayer != null) {
				mMediaPlayer.setDataSource(dataSource, track, mimeType);
			}

			setInternalListeners(true);

			// Without an engine, the state goes back to NotPrepared and no OnPrepared will arrive.
			if (mMediaPlayer != null) {
				mMediaPlayer.prepareAsync();
			} else {
				_prepareState = PrepareStateEnum.NotPrepared;
			}

		} catch (IllegalArgumentException ex) {
			Logger.Error.Write(ex);
			_prepareState = PrepareStateEnum.Failed;
			set_isInitialized("IllegalArgumentException", false);
		}
	}

	public PrepareStateEnum getPrepareState() {
		return _prepareState;
	}

	public boolean isInitialized() {
		return _isInitialized;
	}

	public IEqualizer get_Eq() {
		if (_sEq != null) {
			if (Logger.Warn.IsEnabled) {
				Logger.Warn.Write(this, "", "Global eq is used.");
			}
			return _sEq;
		}
		return _eq;
	}

	/**
	 * Requires that OnPrepared has run. It sets full volume, marks the player as playing (taking
	 * the Wi-Fi lock when needed) and applies the saved equalizer config. Only then does it start
	 * the engine at the given offset and request audio focus.
	 */
	void start(int fromPosMilliseconds) throws PlayerNotInitializedException {
		if (!isInitialized()) {
			throw new PlayerNotInitializedException();
		}

		InteractionLogging.Action(MusicPlayer.class, "start",//
				"id:" + _trackId, //
				"Name:" + _title, //
				"start: " + fromPosMilliseconds,//
				"gain:" + _gaindB);

		setVolume(1);
		isPlaying("startFromVolumePct", true);

		EqConfig eqCfg = EqConfig.load();
		turnEqOn(eqCfg);
		if (Logger.V.IsEnabled) {
			Logger.V.Write(this, "", "---------> START IS CALLING START PLAYER IS CALLED FOR: " + _title);
		}
		mMediaPlayer.start(fromPosMilliseconds);

		EventBus.QueueEvents().aquireAudioFocus();
	}

	/**
	 * Returns -1 when the engine is gone; soundFx treats any negative id as having no session.
	 */
	int get_AudioSessionId() {
		return mMediaPlayer != null ? mMediaPlayer.get_AudioSessionId() : -1;
	}

	/**
	 * Reports the engine's own state, and returns false when not initialized or when the query
	 * throws.
	 */
	public boolean isPlayingInternal() {
		try {
			if (isInitialized()) {
				return mMediaPlayer.isPlaying();
			}
		} catch (Throwable ex) {
		}
		return false;
	}

	public enum FadeInSpeed {
		Cross, Fast, SuperFast
	}

	/**
	 * A background thread lowers the volume every 25 ms. A Cross step of 0.007 runs 143 steps
	 * (about 3.6 s), a Fast step of 0.03 runs 34 steps (about 0.85 s), and a SuperFast step of 0.1
	 * runs about ten. Clearing IsFadingOut ends the loop early, but the player is still disposed.
	 */
	public void fadeout(final FadeInSpeed speed) {
		IsFadingOut = true;
		new ThreadWithParameter<FadeInSpeed>("fadeout", speed) {
			@Override
			protected void OnRun(FadeInSpeed parameter) {
				try {
					float c = 0.007F;
					if (parameter == FadeInSpeed.Cross) {
						c = 0.007F;
					} else if (parameter == FadeInSpeed.Fast) {
						c = 0.03F;
					} else if (parameter == FadeInSpeed.SuperFast) {
						c = 0.1F;
					}

					float vol = 1;
					while (vol > 0 && IsFadingOut) {
						Thread.sleep(25);
						vol -= c;
						setVolume(vol);
					}

				} catch (Throwable ex) {
				} finally {
					IsFadingOut = false;
					setVolume(0);
					MusicPlayer.this.dispose("Fadeout");
				}

			}
		}.start();
	}

	/**
	 * Returns silently if a fade-in is already running or there is no engine; the who argument is
	 * not used. The engine is started at position 0 only if it is not already playing. The thread
	 * then raises the volume every 25 ms by the same step sizes as fadeout; starting at 0.5 with
	 * Fast, step 17 reaches 1.01, which setVolume rejects, and the final setVolume(1) finishes it.
	 */
	public void fadein(String who, float currentVolume, final FadeInSpeed speed)
			throws PlayerNotInitializedException {

		if (!isInitialized()) {
			throw new PlayerNotInitializedException();
		}
		if (IsFadingIn || mMediaPlayer == null) {
			return;
		}

		InteractionLogging.Action(MusicPlayer.class, "fadein", //
				"id:" + _trackId, //
				"Name:" + _title, //
				"gain:" + _gaindB);

		IsFadingIn = true;
		setVolume(currentVolume);
		isPlaying("fadein", true);

		EqConfig eqCfg = EqConfig.load();
		turnEqOn(eqCfg);

		if (!isPlayingInternal()) {
			mMediaPlayer.start(0);
		}
		setVolume(currentVolume);
		EventBus.QueueEvents().aquireAudioFocus();

		final float startVolume = currentVolume;
		final float c = (speed == FadeInSpeed.Cross) ? 0.007F
				: (speed == FadeInSpeed.Fast ? 0.03F
						: (speed == FadeInSpeed.SuperFast ? 0.1F : 0.007F));
		new ThreadWith2Parameters<Float, Float>("fadein", startVolume, c) {
			@Override
			protected void OnRun(Float parameter1, Float parameter2) {
				float vol = parameter1;
				while (vol < 1 && IsFadingIn) {
					vol += parameter2;
					try {
						Thread.sleep(25);
						if (IsFadingIn) {
							setVolume(vol);
						}
					} catch (Throwable ex) {
						break;
					}
				}
				// The volume is snapped to full only if the ramp was not cancelled by pause or
				// duck; a cancelled ramp leaves the last level in place.
				if (IsFadingIn) {
					setVolume(1);
				}
				IsFadingIn = false;
			}
		}.start();
	}

	/**
	 * Mutes before pausing. Because the finally block runs even after the early return, unEq
	 * always releases both equalizers and resets _lastFxSessionId, so the next start broadcasts
	 * the sound-effect session again.
	 */
	void pause(boolean unEq) {
		isPlaying("pause", false);
		// Making sure fadeIn stopped
		IsFadingIn = false;
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(0);
				mMediaPlayer.pause();
			}
		} catch (Throwable ex) {
			return;
		} finally {
			if (unEq) {
				turnEqOff("pause");
				_lastFxSessionId = -1;
			}
		}
	}

	/**
	 * Acts only when the flag actually changes. Setting it true passes the flag to the engine,
	 * which must then be non-null, and takes the Wi-Fi lock; setting it false releases the lock.
	 */
	public void isPlaying(String who, boolean isPlaying) {
		if (_isPlaying != isPlaying) {
			if (Logger.Warn.IsEnabled) {
				Logger.Warn.Write(this, "", String.format("%s changed player '%s' isPlaying to %b", who, _title, isPlaying));
			}
			_isPlaying = isPlaying;

			if (isPlaying) {
				mMediaPlayer.isPlaying(isPlaying);
                wake(who);
			} else {
				releaseWake();
			}
		}
	}

	private void setInternalListeners(boolean attach) {
		if (!attach) {
			// Removing listener
			_isListenersSet = false;
			mMediaPlayer.setListener(null);
			return;
		}

		// Prevents attaching the listener twice; only a detach resets this flag.
		if (_isListenersSet) {
			// already set
			return;
		}

		mMediaPlayer.setListener(new IPlayer.IPlayerListener() {

			@Override
			public void OnSeekCompleted(IPlayer mp, int pos) {
				if (isInitialized() && !mp.isPlaying()) {
					if (NowPlayingQueue.Current().IsPlaying()) {
						try {
							MusicPlayer.this.start(pos);
						} catch (Exception e) {
							// ignore
						}
					}
				}

			}

			@Override
			public boolean OnFailed(IPlayer mp, Exception originalEx, int what,
					int extra) {
				try {

					if (IsFadingOut) {
						Logger.V.Write(this, "", "Fading out - no action");
						MusicPlayer.this.dispose("OnError");
						return true;
					}

					try {
						Exception ex = originalEx;
						if (ex == null) {
							ex = new PlaybackFailedException(_title, what, extra,
									_dataSource, _localFile);

						}
						Logger.Error.Write(ex);
					} catch (Throwable ex) {
					}

					isPlaying("onError", false);
					if (_dataSource != null
							&& !_dataSource.toLowerCase().startsWith("http://")) {
						if ((_dataSource.toLowerCase().contains("/homedj/") || _dataSource
								.toLowerCase().contains("/muzecast/"))
								&& what != 100) {
							File f = new File(_dataSource);
							if (f.exists()) {
								if (Logger.Warn.IsEnabled) {
									Logger.Warn.Write(this, "", "File exists - delete it: " + _dataSource);
								}
								f.delete();
							}
						}
					}

					if (what == 100) {
						if (Logger.Error.IsEnabled) {
							Logger.Error.Write(
									this,
									"",
									String.format(_title
											+ " -> PLAYER SERVICE DIED. Initialized: %b, null: %b, isPlaying: %b",
											_isInitialized, mMediaPlayer == null,
											_isPlaying));
						}
						// Unlinks any gapless next engine before disposal, so the dead engine
						// keeps no reference to it.
						setNextMediaPlayer(null);
						if (_listener != null) {
							_listener.Died(MusicPlayer.this);
						}
					} else {
						_prepareState = PrepareStateEnum.Failed;
						if (_listener != null) {
							_listener.Died(MusicPlayer.this);
						}
					}

				} catch (Throwable ex) {
					MusicPlayer.this.dispose("OnError");
					return false;
				}
				MusicPlayer.this.dispose("OnError");
				return true;

			}

			@Override
			public void OnCompleted(IPlayer mp) {
				if (_listener != null) {
					_listener.OnCompleted(MusicPlayer.this);
				}
				MusicPlayer.this.isPlaying("onCompletion", false);
			}

			@Override
			public void OnBufferUpdated(IPlayer mp, int percent) {
				BufferedPct = percent < 0 ? 0 : percent;
				if (percent == 100) {
					if (!IsSeekable && IsStreaming) {
						IsSeekable = true;
					}
				}
			}

			@Override
			public void OnPrepared(IPlayer mp) {
				MusicPlayer.this.set_isInitialized("Prepared", true);
				_prepareState = PrepareStateEnum.Prepared;
				if (_listener != null) {
					_listener.OnPrepared(MusicPlayer.this);
				}
			}

			@Override
			public void OnNextPlayerSet(boolean success) {
				if (_listener != null) {
					_listener.OnNextPlayerSet(success);
				}
			}

		});
		_isListenersSet = true;
	}

	/**
	 * Returns the logical flag rather than asking the engine, and false before preparation or
	 * after disposal.
	 */
	public boolean isPlaying() {
		return (!isInitialized() || mMediaPlayer == null) ? false
				: _isPlaying;
	}

	/**
	 * The value is cached after the first positive read. It is 0 while not initialized or if the
	 * engine reports 0, and errors are swallowed.
	 */
	public int duration() {
		try {
			if (_duration > 0) {
				return _duration;
			}
			if (isInitialized()) {
				_duration = mMediaPlayer.getDuration();
			}
		} catch (Throwable ex) {
		}
		return _duration;
	}

	/**
	 * Returns 0 until prepared or on any engine error.
	 */
	public int position() throws Exception {
		int pos = 0;
		try {
			if (isInitialized()) {
				pos = mMediaPlayer.getCurrentPosition();
			}
		} catch (Throwable ex) {
		}
		return pos;
	}

	/**
	 * Negative targets are clamped to 0. If the engine is not playing, start is called at that
	 * offset, and its not-initialized exception is swallowed; otherwise the engine seeks. The
	 * clamped target is returned.
	 */
	public long seek(long whereto) throws IllegalStateException, Exception {
		if (whereto < 0) {
			whereto = 0;
		}
		if (whereto >= 0) {
			try {
				if (!isPlayingInternal()) {
					try {
						start((int) whereto);
					} catch (Exception ex) {
						// ignore
					}
				} else {
					mMediaPlayer.seekTo((int) whereto);
				}
			} catch (Throwable ex) {
			}
		}
		return whereto;
	}

	public float getVolume() {
		return mCurrentVolume;
	}

	/**
	 * Hands the next track's engine to this engine for gapless playback, and null unlinks it.
	 * Returns false when there is no engine or when the engine rejects the link.
	 */
	public boolean setNextMediaPlayer(MusicPlayer nextTrack) {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.setNextPlayer(nextTrack != null ? nextTrack.mMediaPlayer
					: null)) {
				if (Logger.Warn.IsEnabled) {
					Logger.Warn.Write(
							this,
							"",
							String.format(
									_title + " Invoking setNextMediaPlayer. Is next null? %b",
									nextTrack == null));
				}
			} else {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	public void releaseEventListeners() {
		try {
			Logger.I.Write(this, "", "Releasing player events");
			if (mMediaPlayer != null) {
				setInternalListeners(false);
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Clearing the listener and equalizer and resetting initialized happen on every call.
	 * Everything else runs once, guarded by _isDisposed. Listeners are detached before the engine
	 * is released, so no callback reaches a half-released player.
	 */
	public void dispose(String who) {
		if (Logger.Warn.IsEnabled) {
			Logger.Warn.Write(this, "", "-------------> " + who 
					+ " DISPOSING PLAYER: " + _title);
		}

		_listener = null;
		// Dispose equalizer
		if (_eq != null) {
			_eq.release();
		}
		_eq = null;

		set_isInitialized(who + " dispose", false);
		if (_isDisposed) {
			return;
		}

		try {
			_prepareState = PrepareStateEnum.NotPrepared;
			releaseEventListeners();

			if (mMediaPlayer != null) {
				Logger.V.Write(this, "", "Releasing player: " + _title);
				setNextMediaPlayer(null);

				try {
					mMediaPlayer.release();
				} catch (Throwable ex) {
				}

				mMediaPlayer = null;

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		releaseWake();
		_listener = null;
		_dataSource = null;
		_context = null;

		_isDisposed = true;
	}

	@SuppressLint("Wakelock")
	private void wake(String who) {
		if (_releasingLock) {
			return;
		}

		try {
			if ((IsStreaming || CastManager.Current().isActive())
					&& _wifiLock == null) {
				_wifiLock = new WiFiLock("MusicPlayerWiFi_" + _trackId, _context);
			}
		} catch (Throwable e) {

		}
	}

	private void releaseWake() {
		_releasingLock = true;
		try {
			try {
				if (_wifiLock != null) {
					_wifiLock.dispose();
				}
			} catch (Throwable ex) {

			}

			_wifiLock = null;
		} finally {
			_releasingLock = false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		_context = null;
		try {
			if (_wifiLock != null) {
				_wifiLock.dispose();
			}
		} catch (Throwable ex) {
		}

		_wifiLock = null;
	}

	/**
	 * Out-of-range levels are ignored rather than clamped. The fade loops rely on this, since an
	 * overshoot such as 1.01 or a negative step is simply dropped.
	 */
	public void setVolume(float level) {
		try {
			if (!isInitialized()) {
				return;
			} else if (level < 0 || level > 1) {
				return;
			}
			mMediaPlayer.setVolume(level);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels any fade-in first so the ramp cannot override the ducked level; this happens even
	 * when the level is out of range and therefore ignored.
	 */
	public void duck(float level /* 0..1 */) {
		try {

			if (!isInitialized()) {
				return;
			}
			IsFadingIn = false;
			if (level < 0 || level > 1) {
				return;
			}

			mMediaPlayer.setVolume(level);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it removes the equalizer that every instance shares.
	 */
	public static void destroyStaticEffect(String who) {
		try {
			if (_sEq != null) {
				_sEq.release();
			}
		} catch (Throwable ex) {

		}
		_sEq = null;

	}

	/**
	 * Does nothing while casting, on SDK below 9, or when EqualizerHelper reports no support.
	 * Without the internal-equalizer preference, it opens a system sound-effect session. With it,
	 * gapless mode or session 0 uses the shared equalizer, which is rebuilt when its session
	 * differs; otherwise the shared one is destroyed and a per-track one is used. In both
	 * branches, apply runs only on an equalizer allocated and initialised in this same call.
	 */
	public void turnEqOn(EqConfig cfg) {

		if (CastManager.Current().isActive()) {
			return;
		}

		// UNSUPPORTED FOR OLD VERSIONS
		if (Build.VERSION.SDK_INT < 9 || EqualizerHelper.NotSupported) {
			return;
		}

		if (!Preferences.Current().UseInternalEqualizer()) {
			// native eq
			soundFx(true);
		} else {

			if (NowPlayingQueue.Current().IsGapless()
					|| this.get_AudioSessionId() == 0) {
				boolean valid = false;
				if (_sEq != null) {
					int curSessId = get_AudioSessionId();
					if (curSessId != _sEq.get_AudioSessionId()) {
						destroyStaticEffect("turnEqOn1");
					}
				}

				if (cfg.IsEnabled) {
					if (_sEq == null) {
						_sEq = EqualizerHelper.allocate();
						valid = (_sEq != null && _sEq
								.init(get_AudioSessionId()));
					}

					if (_sEq != null && valid) {
						if (Logger.Error.IsEnabled) {
							Logger.Error.Write(
									this,
									"",
									"========= APPLYING GLOBAL AUDIO EFFECT: "
											+ get_AudioSessionId());
						}
						_sEq.apply(cfg, 0);
					}
				}
			} else {

				destroyStaticEffect("turnEqOn2");

				boolean valid = false;
				if (cfg.IsEnabled) {
					if (_eq == null) {
						_eq = EqualizerHelper.allocate();
						if (_eq == null) {
							Logger.Error.Write(this, "", "EQ IS NOT ALLOCATED");
						}
						if (_eq != null) {
							valid = _eq.init(get_AudioSessionId());

							if (!valid) {
								Logger.Error.Write(this, "",
										"FAILED TO INIT EQ for "
												+ get_AudioSessionId());
							}
						}
					}
					if (_eq != null && valid) {
						if (Logger.Warn.IsEnabled) {
							Logger.Warn.Write(this, "", "========= APPLYING TRACK AUDIO EFFECT: " + get_AudioSessionId());
						}

						_eq.apply(cfg, 0);
					}
				}
			}
		}
	}

	/**
	 * Does nothing while casting; otherwise it releases both the shared and the per-track
	 * equalizer.
	 */
	public void turnEqOff(String who) {
		if (!CastManager.Current().isActive()) {
			destroyStaticEffect(who + " - turnEqOff");

			if (_eq != null) {
				_eq.release();
			}
			_eq = null;

		}
	}

	/**
	 * Static record of the last session for which an open broadcast was sent; -1 means none.
	 */
	private static int _lastFxSessionId = -1;

	@SuppressLint("InlinedApi")
	private void soundFx(boolean enable) {

		try {

			if (Build.VERSION.SDK_INT < 9) {
				return;
			} else if (Preferences.Current().IsSoundFXDisabled()) {//
				return;
			}

			int audioSessionId = get_AudioSessionId();
			if (audioSessionId < 0) {
				if (Logger.Warn.IsEnabled) {
					Logger.Warn.Write(this, "", "UNABLE TO GET AUDIO SESSION ID");
				}
			}
			if (audioSessionId < 0)
			{
				return;
			}

			Intent toSend = null;

			if (enable) {
				// broadcast only when the session changed
				if (_lastFxSessionId != audioSessionId) {
					_lastFxSessionId = audioSessionId;
					if (Logger.Error.IsEnabled) {
						Logger.Error
								.Write(this, "",
										"<<<<<<<<<< MusicFX set >>>>>>>>>>>>>"
												+ audioSessionId);
					}
					toSend = new Intent(
							AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
				}

			} else {
				if (audioSessionId > 0) {
					if (Logger.Error.IsEnabled) {
						Logger.Error
								.Write(this, "",
										"<<<<<<<<<< MusicFX removed >>>>>>>>>>>>>"
												+ audioSessionId);
					}
					toSend = new Intent(
							AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
				}
			}

			// The broadcast carries the session id, the package name and the music content type,
			// and is sent through the application context.
			if (toSend != null) {
				Context ctx = MyApp.GetApplicationContext();
				toSend.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
						audioSessionId);
				toSend.putExtra(AudioEffect.EXTRA_PACKAGE_NAME,
						ctx.getPackageName());
				toSend.putExtra(AudioEffect.EXTRA_CONTENT_TYPE,
						AudioEffect.CONTENT_TYPE_MUSIC);
				ctx.sendBroadcast(toSend, null);
			}
		} catch (Exception ex) {
		}

	}
}
