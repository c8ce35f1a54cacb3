/*
 * A compound view that reports player state through LED images, whose drawable level selects what
 * is shown, and through a set of text fields inside a sliding drawer. bind() starts a Timer that
 * fires every 500 ms; each tick posts a message to _statHandler, so StatUpdate runs on that
 * handler's thread rather than the Timer thread. StatUpdate takes the current track from
 * NowPlayingQueue and passes it through the play, download, prepare, buffer and speed updaters in
 * that order. The drawer widgets are refreshed only while the drawer is open. Blinking comes from
 * the _stat*ImageId fields, which hold the previous level so each tick can toggle it. unbind()
 * stops the timer and lets a later bind() start a new one.
 */
package com.calrazo.homedj.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.ThreadUtils;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.domain.MusicPlayer;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.ThreadListActivity;
import com.calrazo.homedjlib.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses the lint warning for the anonymous Handler in _statHandler, which keeps a reference
 * to this view while its messages are queued.
 */
@SuppressLint("HandlerLeak")
public class PlayerStatusLedsView extends LinearLayout {

	/**
	 * Levels passed to setLevel on the LED drawables; the updaters also store these values in the
	 * _stat*ImageId fields. No level 2 is defined here.
	 */
	private static int LED_LEVEL_BLACK = 0;
	private static int LED_LEVEL_BLUE = 1;
	private static int LED_LEVEL_GREEN = 3;
	private static int LED_LEVEL_RED = 4;
	private static int LED_LEVEL_YELLOW = 5;

	/**
	 * Non-null only between bind() and unbind(); StatUpdate_StartTimer uses null to mean no timer
	 * is running.
	 */
	private Timer _statUpdateTimer;
	private SlidingDrawer _drawer; 
	
	private ImageView _statNetLid;
	private ImageView _statIsPlaying;
	private ImageView _statDownloadLid;
	private TextView _statDownloadTxt;
	private ImageView _statPrepareLid;
	private TextView _statPrepareTxt;
	private ImageView _statBufferLid;
	private TextView _statNetTxt;
	private ProgressBar _statDownloadProgress;
	private TextView _statReplayGain;

	private TextView _drawer_download_info;
	private ImageView _drawer_download_speed_lid;
	private TextView _drawer_download_speed_info;
	private TextView _drawer_download_size;
	private ImageView _drawer_download_lid;
	private TextView _drawer_download_conversion_info;
	private TextView _drawer_download_song;
	private ImageView _drawer_prepare_led;
	private TextView _drawer_prepare_status_text;
	private TextView _drawer_thread_count;
	private ImageView _drawer_buffering_led;
	private TextView _drawer_buffering_text; 
	private TextView _drawer_buffering_pct;
	private TextView _drawer_prepare_song;
	private TextView _drawer_download_speed_txt;
	private TextView _drawer_replaygain;

	/**
	 * Last value shown on each LED, kept so a tick can toggle it for blinking and skip redundant
	 * setLevel calls. _statIsPlayingImageId holds a drawable resource id, and StatTurnOff also
	 * stores resource ids in the other three.
	 */
	private int _statPrepareImageId;
	private int _statDownloadImageId;
	private int _statBufferImageId;
	private int _statIsPlayingImageId;
	
	public PlayerStatusLedsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}
	
	private void initialize() {
		// attachToRoot is true, so the layout's children become children of this LinearLayout and
		// the findViewById calls below can reach them.
		LayoutInflater.from(getContext()).inflate(R.layout.player_status_leds, this, true);
		
		_player_stat_streaming_txt = (TextView) findViewById(R.id._player_stat_streaming_txt);
		_statDownloadLid = (ImageView) findViewById(R.id._player_stat_download_led);
        _statDownloadTxt = (TextView) findViewById(R.id._player_stat_download_txt);
        _statDownloadProgress = (ProgressBar) findViewById(R.id._player_stat_download_progress);
        _statPrepareLid = (ImageView) findViewById(R.id._player_stat_prepare_led);
        _statPrepareTxt = (TextView) findViewById(R.id._player_stat_prepare_txt);
        _statBufferLid = (ImageView) findViewById(R.id._player_stat_buffer_led);
        _statReplayGain = (TextView) findViewById(R.id._player_stat_replaygain);
        _statIsPlaying = (ImageView) findViewById(R.id._player_stat_is_playing);
        _statNetLid = (ImageView) findViewById(R.id._player_stat_net_led);
        _statNetTxt = (TextView) findViewById(R.id._player_stat_net_speed);
        _drawer = (SlidingDrawer) findViewById(R.id._player_led_drawer);
        
        _drawer_download_info = (TextView) findViewById(R.id._drawer_download_info);
        _drawer_download_speed_info = (TextView) findViewById(R.id._drawer_download_speed_info);
        _drawer_download_speed_txt = (TextView) findViewById(R.id._drawer_download_speed_text);
        _drawer_download_size = (TextView) findViewById(R.id._drawer_download_size);
        _drawer_download_lid = (ImageView) findViewById(R.id._drawer_download_led);
        _drawer_download_speed_lid = (ImageView) findViewById(R.id._drawer_download_speed_led);
        _drawer_download_song = (TextView) findViewById(R.id._drawer_download_song);
        _drawer_download_conversion_info = (TextView) findViewById(R.id._drawer_download_conversion_info);

        _drawer_prepare_led = (ImageView) findViewById(R.id._drawer_prepare_led);
        _drawer_prepare_status_text = (TextView) findViewById(R.id._drawer_prepare_status_text);
        _drawer_thread_count = (TextView) findViewById(R.id._drawer_thread_count);

        _drawer_buffering_led = (ImageView) findViewById(R.id._drawer_buffering_led);
        _drawer_buffering_text = (TextView) findViewById(R.id._drawer_buffering_text);
        _drawer_buffering_pct = (TextView) findViewById(R.id._drawer_buffering_pct);
        
        _drawer_prepare_song = (TextView) findViewById(R.id._drawer_prepare_song);
        
        _drawer_replaygain = (TextView) findViewById(R.id._drawer_replaygain);
        

        // No player exists yet, so the initial layout follows the StreamOnly preference.
        SetVisibilityByStreamingSetting(null);
        
        findViewById(R.id._player_led_drawer_content).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_drawer != null) _drawer.animateClose();
			}
        });
        
        _drawer_thread_count.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The context is cast to Activity, so this view must be inflated with an Activity
				// context or the cast throws.
				Intent i = new Intent(getContext(), ThreadListActivity.class);
				((Activity)getContext()).startActivity(i);
			}
		});
		
        // The drawer content is visible only while the drawer is open and is hidden again when it
        // closes.
        _drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				findViewById(R.id._player_led_drawer_content).setVisibility(View.VISIBLE);
			}
        	
        });
        
        _drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				findViewById(R.id._player_led_drawer_content).setVisibility(View.INVISIBLE);
				
			}
		});
	}
	
	private TextView _player_stat_streaming_txt;
	
	/**
	 * In streaming mode the streaming label replaces the download progress, size and net speed
	 * widgets. That branch acts only while the label is GONE, so it changes the views once per
	 * switch, whereas the non-streaming branch resets all five views on every call. A null player
	 * falls back to the StreamOnly preference.
	 */
	private void SetVisibilityByStreamingSetting(TrackPlayer player) {
		boolean isStreaming = false;
		if (player == null)
			isStreaming = Preferences.Current().StreamOnly();
		else
			isStreaming = player.IsStreaming();
		
		if (isStreaming)
		{
			if (_player_stat_streaming_txt.getVisibility() == View.GONE) {
	        	_player_stat_streaming_txt.setVisibility(View.VISIBLE);
	        	_statDownloadProgress.setVisibility(View.GONE);
	        	_statNetTxt.setVisibility(View.INVISIBLE);
	        	_statNetLid.setVisibility(View.INVISIBLE);
	        	_statDownloadTxt.setVisibility(View.GONE);
	        }
		} else {
			_player_stat_streaming_txt.setVisibility(View.GONE);
			_statDownloadProgress.setVisibility(View.VISIBLE);
			_statNetTxt.setVisibility(View.VISIBLE);
        	_statNetLid.setVisibility(View.VISIBLE);
        	_statDownloadTxt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The Handler is created during construction and so delivers messages on the constructing
	 * thread's looper. Exceptions are logged so that one bad tick does not stop later ticks.
	 */
	private MyHandler _statHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			try
			{
				if (Logger.V.IsEnabled) Logger.V.Write(this, "", "LED Timer tick");
				StatUpdate();
			} catch (Exception e)
			{
				Logger.Error.Write(e);
			}
		}
	};

	/**
	 * Calling bind() again while a timer is running does not create a second timer.
	 */
	public void bind() {
		StatUpdate_StartTimer();
	}	
	
	/**
	 * cancel stops future ticks and purge drops the cancelled task; messages that were already
	 * posted may still be handled. Resetting the field to null lets bind() start over.
	 */
	public void unbind() {
		if (_statUpdateTimer != null) {
			_statUpdateTimer.cancel();
			_statUpdateTimer.purge();
			_statUpdateTimer = null;
		}
	}
	
	/**
	 * Stores drawable resource ids rather than levels in the state fields. StatUpdate compares
	 * _statDownloadImageId with R.drawable.led_black, so this method runs once after the current
	 * track disappears and not again on every tick.
	 */
	private void StatTurnOff() {
		Logger.D.Write(this, "", "Turning off stats LED.");
		_statDownloadImageId = R.drawable.led_black;
		_statPrepareImageId = R.drawable.led_black;
		_statBufferImageId = R.drawable.led_black;
		_statIsPlayingImageId = android.R.drawable.ic_media_pause;
		
		_statDownloadLid.getDrawable().setLevel(LED_LEVEL_BLACK);
		_statPrepareLid.getDrawable().setLevel(LED_LEVEL_BLACK);
		_statBufferLid.getDrawable().setLevel(LED_LEVEL_BLACK);
		_statIsPlaying.getDrawable().setLevel(LED_LEVEL_BLACK);
		_statNetLid.getDrawable().setLevel(LED_LEVEL_BLACK);
		if (_drawer.isOpened()) {
			_drawer_download_lid.getDrawable().setLevel(LED_LEVEL_BLACK);
			_drawer_download_speed_lid.getDrawable().setLevel(LED_LEVEL_BLACK);
		}
	}

	public boolean isOpened() {
		return (_drawer != null && _drawer.isOpened());
	}
	
	public void close() {
		if (_drawer != null) _drawer.animateClose();
	}
	
	/**
	 * First run after 500 ms, then every 500 ms. run() executes on the Timer thread, so it only
	 * posts a message and leaves all view access to _statHandler.
	 */
	private void StatUpdate_StartTimer() {
		if (_statUpdateTimer == null) {
			_statUpdateTimer = new Timer();
			_statUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Stat Update Timer");
					_statHandler.obtainMessage().sendToTarget();
				}
			}, 500, 500);
		}
	}

	/**
	 * Returns early when there is no queue. With no current track it turns the LEDs off and stops
	 * there. Any exception is printed and swallowed, so one failing updater skips only the
	 * updaters after it for that tick.
	 */
	private void StatUpdate() {
		try {
			TrackPlayer player;
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Update Timer Tick");
			if (NowPlayingQueue.Current() == null) return;
			
			player = NowPlayingQueue.Current().get_CurrentTrack();
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("Is Current Player null? %b", (player == null)));
			if (player == null) {
				if (_statDownloadImageId != R.drawable.led_black) StatTurnOff();
				return;
			}
	
			SetVisibilityByStreamingSetting(player);
	
			UpdateStatIsPlaying(player);
			
			UpdateDownload(player);
			
			UpdatePrepare(player);
				
			UpdateBuffer(player);
			
			UpdateSpeed(player);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the current player's speed. When the current player is neither downloading nor
	 * streaming, it uses the next player's speed if that player is downloading, or otherwise
	 * CurrentlyDownloadedTrack's speed if it is downloading. player is reassigned during this
	 * fallback, so the drawer section describes the player chosen last and is skipped when that
	 * player is null.
	 */
	private void UpdateSpeed(TrackPlayer player) {
		int lastSpeed = -1;
		int level = LED_LEVEL_BLACK;
		String levelIinfo = "";
		lastSpeed = player.GetLastSpeed();
		if (!player.isDownloading && !player.IsStreaming()) {
			player = NowPlayingQueue.Current().GetNextPlayer();
			if (player != null && player.isDownloading)
				lastSpeed = player.GetLastSpeed();
			else if (NowPlayingQueue.Current().CurrentlyDownloadedTrack  != null) {
				player = NowPlayingQueue.Current().CurrentlyDownloadedTrack;
				if (player != null && player.isDownloading)
					lastSpeed = player.GetLastSpeed();
			}
		}
		
		// Speeds are treated as bytes per second, as the conversion below shows. For example,
		// 20000 gives yellow and "Moderate". Any nonzero value under 16000, negatives included,
		// gives red.
		if (lastSpeed == 0)
		{
			level = LED_LEVEL_BLACK;
			levelIinfo = "No Data";
		}
		else if (lastSpeed < 16000)
		{
			level = LED_LEVEL_RED;
			levelIinfo = "Slow";
		}
		else if (lastSpeed >= 16000 && lastSpeed <= 40000)
		{
			level = LED_LEVEL_YELLOW;
			levelIinfo = "Moderate";
		}
		else if (lastSpeed > 40000)
		{
			level = LED_LEVEL_GREEN;
			levelIinfo = "Fast";
		}

		if (_statNetLid.getDrawable().getLevel() != level)
			_statNetLid.getDrawable().setLevel(level);

		// Example: 20000 gives 160 kb/s, and 2,000,000 gives 16000, which is then reduced to 16
		// mb/s. lastSpeed * 8 overflows int above roughly 268 million.
		int kbs = lastSpeed * 8 / 1000;

		String txt = "";
		if (kbs >= 10000)
		{
			kbs = kbs / 1000;
			txt = kbs + StringUtil.CRLF + "mb/s";
		}
		else
			txt = kbs + StringUtil.CRLF + "kb/s";

		String t1=  txt;

		// When lastSpeed is 0 or below, the field is cleared instead of showing "0".
		if (!txt.equals(_statNetTxt.getText()))
			if (lastSpeed > 0)
				_statNetTxt.setText(txt);
			else 
				_statNetTxt.setText("");

		String t2="";
		
		if (_drawer.isOpened() && player != null)
		{
			if (player.IsStreaming())
			{
				if (_drawer_download_speed_lid.getVisibility() != View.INVISIBLE)
					_drawer_download_speed_lid.setVisibility(View.INVISIBLE);
				t1 = "";
				t2 = "";
			}
			else
			{
				if (_drawer_download_speed_lid.getVisibility() == View.INVISIBLE)
					_drawer_download_speed_lid.setVisibility(View.VISIBLE);
				
				if (_drawer_download_speed_lid.getDrawable().getLevel() != level)
					_drawer_download_speed_lid.getDrawable().setLevel(level);
				
				t1 = levelIinfo;
				// Reuses the small display's text with its newlines removed, so the drawer shows
				// it on one line.
				t2 = _statNetTxt.getText().toString().replace("\n", "");
			}

			
			
			if (!t1.equals(_drawer_download_speed_info.getText()))
				_drawer_download_speed_info.setText(t1);

			if (!t2.equals(_drawer_download_speed_txt.getText()))
				_drawer_download_speed_txt.setText(t2);
		}
		
	}

	/**
	 * Calls setImageResource only when play or pause state changes, using _statIsPlayingImageId as
	 * the remembered state.
	 */
	private void UpdateStatIsPlaying(TrackPlayer player) {
		boolean dirty = false;
		if (player != null)
		{
			if (player.IsPlaying())
			{
				if (_statIsPlayingImageId != android.R.drawable.ic_media_play)
				{
					_statIsPlayingImageId = android.R.drawable.ic_media_play;
					dirty = true;
				}
			}
			else
			{
				if (_statIsPlayingImageId != android.R.drawable.ic_media_pause)
				{
					_statIsPlayingImageId = android.R.drawable.ic_media_pause;
					dirty = true;
				}
			}
			if (dirty) _statIsPlaying.setImageResource(_statIsPlayingImageId);
		}
	}

	private void UpdateDownload(TrackPlayer player) {
		if (player == null) 
			return;

		// _player is the track the download figures come from: the current track if it is
		// downloading or streaming, otherwise the next track or CurrentlyDownloadedTrack if that
		// one is downloading, and otherwise still the current track.
		TrackPlayer _player = player;
		boolean isDownloading = player.isDownloading;
		if (isDownloading || player.IsStreaming()) {
			_player = player;
		} else {
			TrackPlayer next = NowPlayingQueue.Current().GetNextPlayer();
			if (next != null && next.isDownloading) {
				player = next;
				_player = player;
			} else if (NowPlayingQueue.Current().CurrentlyDownloadedTrack  != null) {
				player = NowPlayingQueue.Current().CurrentlyDownloadedTrack;
				if (player != null && player.isDownloading)
					_player = player;
			}
		} 

		if (player == null && _player != null)
			player = _player;

		int len=0,down=0;
		// Both values are cast from long to int, so sizes above Integer.MAX_VALUE wrap.
		len = (int)_player.get_Item().Track.get_Length();
		down = (int)_player.get_Item().Track.get_DownloadedBytes();
		
		if (Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("Downloading %d of %d", down, len));

		String statusText = "";
		// Partial data (len > down) shows progress and a blinking LED. A complete file (down >=
		// len > 0) shows green and resets the bar. An unknown or zero length shows yellow, with
		// text chosen by streaming state.
		if (len > down)
		{
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("LEN %d > Down %d", len, down));
			if (!_statDownloadProgress.isEnabled())
				_statDownloadProgress.setEnabled(true);
			if (_statDownloadProgress.getMax() != len)
				_statDownloadProgress.setMax(len);
			if (_statDownloadProgress.getProgress() != down)
				_statDownloadProgress.setProgress(down);
			
			if (_player.isDownloading)
				statusText = "Downloading...";
			else
				statusText = "Wating for more data...";
			
			// Toggles between BLUE and BLACK on each 500 ms tick. Any other previous value, such
			// as GREEN, becomes BLUE.
			if (_statDownloadImageId == LED_LEVEL_BLUE)
			{
				if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Setting Download LED to BLACK");
				_statDownloadImageId = LED_LEVEL_BLACK;
			}
			else
			{
				if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Setting Download LED to BLUE");
				_statDownloadImageId = LED_LEVEL_BLUE;
			}
		}
		else if (len > 0)
		{
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("LEN %d > 0", len));
			statusText = "Downloaded";
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Setting Download LED to GREEN");
			_statDownloadImageId = LED_LEVEL_GREEN;
			_statDownloadProgress.setEnabled(false);
			_statDownloadProgress.setMax(100);
			_statDownloadProgress.setProgress(0);
		}
		else
		{
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Nither Len > Down or LEN > 0");
			if (player != null) {
				if (player.IsStreaming())
					statusText = "Streaming";
				else	
					statusText = "Waiting for Data";
			} else {
				statusText = "Not ready";
			}
			
			if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Setting Download LED to YELLOW");
			_statDownloadImageId = LED_LEVEL_YELLOW;
		}

		if (_statDownloadLid.getDrawable().getLevel() != _statDownloadImageId)
			_statDownloadLid.getDrawable().setLevel(_statDownloadImageId);

		String txt = "";
		// Formatting uses the default locale. Example: down = 1,234,567 shows "1.2M" in the small
		// display, while the drawer size always uses the K form, "1234.6K".
		String kbTxt = String.format("%.1f", down / (double)1000) + "K";
		
		if (down > 1000000) //Make sure this happends in MEGA bytes  > 1 MEGA BYTES
		{
			txt = String.format("%.1f", down / (double)1000000) + "M";
		} else {
			txt = kbTxt;
		}
		_statDownloadTxt.setText(txt);
		
		if (_drawer.isOpened()) {
			_drawer_download_lid.getDrawable().setLevel(_statDownloadImageId);
			_drawer_download_info.setText(statusText);
			if (player.IsStreaming())
				_drawer_download_size.setText("");
			else
				_drawer_download_size.setText("Size: " + kbTxt);
			
			
			// Streaming tracks, and tracks reporting Unknown quality, fall back to the preferred
			// quality for the current network, chosen by whether WiFi is available.
			boolean streaming = _player.IsStreaming();
			QualityEnum quality = QualityEnum.Unknown;
			if (!streaming)
				quality = _player.get_Item().Track.get_Quality();
							
			if (quality == QualityEnum.Unknown) {
				boolean isWiFi = WCFClient.isWiFiAvailable(getContext());
				quality = Preferences.Current().GetQuality(isWiFi, false);
			}

			_drawer_download_song.setText(_player.get_Item().Track.n);
			// Shows the source type and bitrate, followed by the streaming format for the chosen
			// quality and that quality's description.
			_drawer_download_conversion_info.setText(String.format("%s %dkbs -> %s Quality: %s", _player.get_Item().Track.Type().toUpperCase(), _player.get_Item().Track.Bitrate(), _player.get_Item().Track.GetStreamingFormat(quality).toUpperCase(), quality.getDescription()));
		}
	}

	private void UpdateBuffer(TrackPlayer player) {
		if (player != null)
		{
			// For HTTP sources the LED blinks blue and black while under 100 percent and stays
			// blue at 100. Local playback shows steady green.
			int perc = player.get_BufferedPct();

			boolean ishttp = player.isHttp();
			if (ishttp)
			{
				if (perc < 100)
				{
					if (_statBufferImageId == LED_LEVEL_BLUE)
						_statBufferImageId = LED_LEVEL_BLACK;
					else
						_statBufferImageId = LED_LEVEL_BLUE;
				}
				else
					_statBufferImageId = LED_LEVEL_BLUE;
			}
			else {
				_statBufferImageId = LED_LEVEL_GREEN;
			}
			// The gain text is green above zero, red below zero and white at zero.
			int maxVolume = player.getCurrentReplayGainValue();
			_statReplayGain.setTag(maxVolume);

			_statReplayGain.setText(String.format("%d dB", maxVolume));
			
			if (maxVolume > 0) 
				_statReplayGain.setTextColor(Color.GREEN);
			else if (maxVolume < 0)
				_statReplayGain.setTextColor(Color.RED);
			else
				_statReplayGain.setTextColor(Color.WHITE);
					
			if (_statBufferLid.getDrawable().getLevel() != _statBufferImageId)
				_statBufferLid.getDrawable().setLevel(_statBufferImageId);

			if (_drawer.isOpened()) {
				if (_drawer_buffering_led.getDrawable().getLevel() != _statBufferImageId)
					_drawer_buffering_led.getDrawable().setLevel(_statBufferImageId);
				

				if (ishttp)
				{
					_drawer_buffering_text.setText("Buffering...");
					_drawer_buffering_pct.setText(perc + "%");
				}
				else
				{
					_drawer_buffering_text.setText("Playing Local");
					_drawer_buffering_pct.setText("File");
				}
			}
		}
	}

	/**
	 * Preparing blinks yellow and black, prepared shows green, and any other state shows black
	 * with a failure text. The small text shows only the thread count.
	 */
	private void UpdatePrepare(TrackPlayer player) {
		String statusText = "";
		int threadCount = ThreadUtils.GetThreadCount();
		
		if (player != null)
		{
			boolean isPreparing = player.isPreparing;
			boolean isPrepared = player.isPrepared();
			
			if (isPreparing)
			{
				statusText = "Analyzing Song...";
				if (_statPrepareImageId == LED_LEVEL_YELLOW)
					_statPrepareImageId = LED_LEVEL_BLACK;
				else
					_statPrepareImageId = LED_LEVEL_YELLOW;
			}
			else if (isPrepared)
			{
				statusText = "Ready";
				_statPrepareImageId = LED_LEVEL_GREEN;
			}
			else
			{
				statusText = "Unknown (Failed)";
				_statPrepareImageId = LED_LEVEL_BLACK;
			}
		
			if (_statPrepareLid.getDrawable().getLevel() != _statPrepareImageId)
				_statPrepareLid.getDrawable().setLevel(_statPrepareImageId);

			_statPrepareTxt.setText("" + threadCount);

			if (_drawer.isOpened()) {
				if (_drawer_prepare_led.getDrawable().getLevel() != _statPrepareImageId)
					_drawer_prepare_led.getDrawable().setLevel(_statPrepareImageId);
				
				_drawer_prepare_status_text.setText(statusText);
				// The link markup only styles the text as tappable; taps are handled by the
				// listener set in initialize, and the href is not used.
				_drawer_thread_count.setText(Html.fromHtml(String.format("<a href='#'>Thread Count: %d / %d</a>", threadCount, MusicPlayer.InstanceCounter)));
				_drawer_prepare_song.setText(player.get_Item().Track.n);
				
				int maxVolume = player.getCurrentReplayGainValue();
				// The tag caches the last gain shown, so text and colour change only when the
				// value changes. On the first call the tag is null, which forces the update.
				if (_drawer_replaygain.getTag() == null || !((Integer)_drawer_replaygain.getTag()).equals(maxVolume)) 
				{
					_drawer_replaygain.setTag(maxVolume);
					_drawer_replaygain.setText(String.format("Gain: %d dB", maxVolume));
					
					if (maxVolume > 0) 
						_drawer_replaygain.setTextColor(Color.GREEN);
					else if (maxVolume < 0)
						_drawer_replaygain.setTextColor(Color.RED);
					else
						_drawer_replaygain.setTextColor(Color.WHITE);
				}
			}
		}
	}

	/**
	 * Empty subclass of Handler; _statHandler supplies handleMessage through an anonymous subclass
	 * of it.
	 */
	private static class MyHandler extends Handler
	{
		
	}

}
