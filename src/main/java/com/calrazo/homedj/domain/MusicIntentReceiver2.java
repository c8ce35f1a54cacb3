/*
 * Turns widget, notification, media-button and audio-becoming-noisy broadcasts into player
 * actions. onReceive first confirms that the player service is already running and that a
 * now-playing queue exists. It then handles the like, dislike, open and close widget actions
 * directly, and sends play, prev, next and hardware key events to EventBus.MediaButtonEvents().
 * Static fields keep timing state between broadcasts, since each broadcast may reach a new
 * receiver instance: one pair detects headset double-clicks and the other tracks rewind and
 * fast-forward holds. Exceptions raised while handling are logged and not rethrown.
 */
package com.calrazo.homedj.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.WidgetBase;
import com.calrazo.ui.PopText;

import java.util.Date;

public class MusicIntentReceiver2 extends BroadcastReceiver {

	/**
	 * Millisecond timestamps of the last headset hook press and of the last skip fired by a
	 * double-click; zero means none yet.
	 */
	private static long _lastHeadsetButtonClick = 0;
	private static long _lastNextSong = 0;
	/**
	 * Time the rewind or fast-forward key first went down, or zero when it is not held.
	 * _nextSeekTime is shared by both keys and holds the earliest time the next repeated seek may
	 * fire.
	 */
	private static long _rewDownTime;
    private static long _ffDownTime;
    private static long _nextSeekTime;

    /**
     * Only ordered broadcasts can be aborted, so that is checked first; this keeps lower-priority
     * receivers from also acting on the event. Any failure is printed and swallowed.
     */
    private void abort() {
		try {
			if(this.isOrderedBroadcast())
				this.abortBroadcast();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent playerIntent = new Intent( "com.calrazo.homedj.FOREGROUND" );
			playerIntent.setClass(context, PlayerService.class);
			// peekService does not start the service; it returns a binder only when the service is
			// already bound, so the receiver never brings up playback on its own.
			final PlayerService.PlayerServiceBinder localService = (PlayerService.PlayerServiceBinder) peekService(context,
					playerIntent);
			if (localService == null)
				return; // Service not running

			if (NowPlayingQueue.Current() == null)
				return; // NowPlaying not running

			if (intent.getAction().equals(WidgetBase.ACTION_WIDGET_LIKE)) {
				if (NowPlayingQueue.Current() != null) {
					NowPlayingQueue.Current().thumbUp(
							NowPlayingQueue.Current().get_CurrentTrack(), null);
					PopText.show(context, "Nice Song. I like it!", Toast.LENGTH_LONG);
				}
				return;
			} else if (intent.getAction().equals(WidgetBase.ACTION_WIDGET_DISLIKE)) {
				if (NowPlayingQueue.Current() != null) {
					NowPlayingQueue.Current().thumbDown(null,
							NowPlayingQueue.Current().get_CurrentTrack(), null);

					PopText.show(context, "Do not like it. Skip.", Toast.LENGTH_LONG);
				}
				return;
			} else if (intent.getAction().equals(WidgetBase.ACTION_WIDGET_OPEN)) {
				// If music is playing, the player screen is brought forward; otherwise the main
				// activity is started in a new task.
				boolean opened = false;
				if ((NowPlayingQueue.Current() != null && NowPlayingQueue
						.Current().IsPlaying())) {
					PlayerActivityNew.OpenPlayer(context);
					opened = true;
				}
				if (!opened) {
					Logger.Warn.Write(this,"","Starting splash activity because received OPEN command");
					Intent i = MyApp.GetMainActivity(context, "MusicIntentReceiver");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // onNewIntent
																// comes only if
																// the activity
																// is already
																// open.
					context.startActivity(i);
				} 
				return;
			} 
			else if (intent.getAction().equals(WidgetBase.ACTION_WIDGET_CLOSE)) {
				MyApp.Exit(context,"Notification",false);
				return;
			}

			if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)
					|| intent.getAction().equals(WidgetBase.ACTION_WIDGET_PLAY)
					|| intent.getAction().equals(WidgetBase.ACTION_WIDGET_PREV)
					|| intent.getAction().equals(WidgetBase.ACTION_WIDGET_NEXT)) {
				if (NowPlayingQueue.Current() != null) {
					// Both values stay 0 when the intent has no KeyEvent extra, so widget intents
					// match no case in the switch below and only run the calls above.
					int keycode = 0;
					int action = 0;			
					Parcelable p= intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					KeyEvent event = (KeyEvent)p;
					if (event == null) {
						if (intent.getAction().equals(
								WidgetBase.ACTION_WIDGET_PLAY))
							EventBus.MediaButtonEvents().togglePlayPause("Widget");
						else if (intent.getAction().equals(
								WidgetBase.ACTION_WIDGET_PREV))
							EventBus.MediaButtonEvents().prev();
						else if (intent.getAction().equals(
								WidgetBase.ACTION_WIDGET_NEXT))
							EventBus.MediaButtonEvents().next();
					} else {
						keycode = event.getKeyCode();
						action = event.getAction();
					}

					switch (keycode) {
					case KeyEvent.KEYCODE_MEDIA_STOP:
						if (action == KeyEvent.ACTION_DOWN) {
 							EventBus.MediaButtonEvents().pause("Key_MediaStop",true);
						}
						// Consumes the broadcast after stopping so other receivers do not act on
						// the same key.
						abort();
						break;

					case KeyEvent.KEYCODE_HEADSETHOOK:
						if (action == KeyEvent.ACTION_DOWN) {
							// Double-click window in milliseconds: 1000 by default, or 500 when
							// the short setting is on.
							int speed = 1000;
							
							if(Preferences.Current().DoubleClickShort()){
								speed = 500;
							}
							
							if(Preferences.Current().DoubleClickToSkip()){
								// Example with a 500 ms window: presses at t=0 and t=400. The
								// first press toggled play/pause; the second counts as a
								// double-click and calls next(), unless a skip already fired
								// within the last 3000 ms. Either way, the break skips a second
								// toggle.
								if(new Date().getTime() - _lastHeadsetButtonClick < speed){
									if ((new Date().getTime() - _lastNextSong) > 3000) { // avoid firing next song many times.
										_lastNextSong = new Date().getTime();
										EventBus.MediaButtonEvents().next();
									}
									// Recording this press as well lets a third quick press count
									// as another double-click.
									_lastHeadsetButtonClick = new Date().getTime();
									break;
								}
							}
							EventBus.MediaButtonEvents().togglePlayPause("KEYCODE_HEADSETHOOK");
							_lastHeadsetButtonClick = new Date().getTime();
						}

						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						if (action == KeyEvent.ACTION_DOWN) {
							EventBus.MediaButtonEvents().togglePlayPause("KEYCODE_MEDIA_PLAY_PAUSE");
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						if (action == KeyEvent.ACTION_DOWN) {
							EventBus.MediaButtonEvents().togglePlayPause("KEYCODE_MEDIA_PLAY");
						}
						break;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						if (action == KeyEvent.ACTION_DOWN){
							if(Logger.D.IsEnabled)
							Logger.D.Write(this,"","MEDIA BUTTON PREV");
							EventBus.MediaButtonEvents().prev();
						}
							
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT:
						if (action == KeyEvent.ACTION_DOWN){
							if(Logger.D.IsEnabled)
								Logger.D.Write(this,"","MEDIA BUTTON NEXT");
							
							EventBus.MediaButtonEvents().next();
						}
						break;
					case KeyEvent.KEYCODE_MEDIA_REWIND:
						switch(action) {
							case KeyEvent.ACTION_DOWN:{
								// The first DOWN records the start and sets the first seek 300 ms
								// later. Auto-repeated DOWN events while the key is held then call
								// rew() at most once every 300 ms.
								if (_rewDownTime == 0) {
									// Start time counter
									_rewDownTime = new Date().getTime();
									_nextSeekTime = _rewDownTime + 300;
								} else {
									long now = new Date().getTime();
									if (now > _nextSeekTime) {
										_nextSeekTime = now + 300;
										EventBus.MediaButtonEvents().rew();
									}
								}
							}
							break;
							case KeyEvent.ACTION_UP:{
								try {
									// If no repeat seek fired, the gap is still exactly 300.
									// Example: down at 1000 sets next=1300, so releasing gives 300
									// and the press is treated as prev(). A repeat at 1350 sets
									// next=1650, so releasing gives 650 and seekComplete() ends
									// the seek.
									if (_nextSeekTime - _rewDownTime <= 300) {
										// wasn't pressed for a long time
										EventBus.MediaButtonEvents().prev();
									} else {
										EventBus.MediaButtonEvents().seekComplete();
									}
								}
								catch (Throwable e) {
								}
								finally {
									// Resetting both fields here, even if the handler throws,
									// makes the next press start a new hold.
									_rewDownTime = 0;
									_nextSeekTime = 0;
								}
							}
							break;
						}
						break;
					// Mirrors rewind: a short press goes to the next track and a hold repeats ff()
					// every 300 ms.
					case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						switch(action) {
							case KeyEvent.ACTION_DOWN:
								if (_ffDownTime == 0) {
									_ffDownTime = new Date().getTime();
									_nextSeekTime = _ffDownTime + 300;
								} else {
									long time = new Date().getTime();
									if (time > _nextSeekTime) {
										_nextSeekTime = time + 300;
										EventBus.MediaButtonEvents().ff();
									}
								}
								break;
							case KeyEvent.ACTION_UP:{
								try {
									if (_nextSeekTime - _ffDownTime <= 300) {
										// wasn't pressed for a long time
										EventBus.MediaButtonEvents().next();
									} else {
										EventBus.MediaButtonEvents().seekComplete();
									}
								}
								catch (Throwable e) {
								}
								finally {
									_ffDownTime = 0;
									_nextSeekTime = 0;
								}
							}
							break;
						}
						break;
					}
				}
			} else if (intent.getAction().equals(
					AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Pause playback
				EventBus.MediaButtonEvents().pause("AudioNoisy",true);
				// Pausing on headphone unplug and aborting keeps other ordered receivers from
				// handling the same event.
				abort();
			}
		} catch (Exception e) {
			Logger.Error.Write(e);
		}
	}
}
