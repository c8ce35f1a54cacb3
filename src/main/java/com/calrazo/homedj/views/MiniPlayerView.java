/*
 * Shows the current track of the shared `NowPlayingQueue.Current()` queue in a compact bar: title,
 * artist, artwork, a play/pause icon and prev/next buttons that are enabled only when the queue
 * allows the move. `bind()` does nothing while there is no current queue. Otherwise it hides the
 * bar when the queue has no playlist, or shows it and subscribes a fresh `NowPlayingQueueEventBus`
 * whose state, track and busy callbacks refresh the same widgets. Button taps go out through
 * `EventBus.MediaButtonEvents()` rather than changing the queue directly. `dispose()` releases the
 * subscription and drops the widget references.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrazo.IDisposable;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedjlib.R;

public class MiniPlayerView extends FrameLayout implements IDisposable {

	/**
	 * Assigning this field directly has no effect until `EnsureControls` runs again;
	 * `setShowControls` applies the value at once.
	 */
	public boolean showControls = true;
	private ArtworkView _artwork;
	private TextView _songTitle;
	private TextView _artistName;
	private ImageView _prev;
	private ImageView _play;
	private ImageView _next;
	private View _controls;
	private View _content;
	/**
	 * Null until a `bind()` finds a playlist; released and cleared in `dispose()`.
	 */
	private NowPlayingQueueEventBus _events;

	public MiniPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attaching the inflated layout to this frame is what lets the `findViewById` calls in
		// `EnsureControls` find its children.
		LayoutInflater.from(context).inflate(R.layout.mini_player_control, this, true);

		// Any exception from the lookups is ignored, so construction still completes with whatever
		// fields were assigned before it.
		try {
			EnsureControls();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Re-runs the lookups, which also re-attaches the click listeners, replacing the earlier ones.
	 */
	public void setShowControls(boolean value){
		showControls = value;
		EnsureControls();
	}

	public void bind(){
		OnServiceSet();
	}
	
	private void OnServiceSet() {
		if (NowPlayingQueue.Current() != null) {
			EnsureControls();
			if (NowPlayingQueue.Current().Playlist() == null)
				setVisibility(GONE);
			else {
				setVisibility(VISIBLE);
				// Each bind with a playlist disposes the previous event bus held in _events and
				// builds a new one.
				if (_events != null)
					_events.dispose();
				setupEventBus();
			}

			// With no current track the text and artwork keep their previous content; only the
			// icon and the prev/next state below are refreshed.
			TrackPlayer player = NowPlayingQueue.Current().get_CurrentTrack();

			SetupPlayPauseButton(NowPlayingQueue.Current().GetState());

			if (player != null)
				SetupControls(player);

			// Needed here as well because `SetupControls`, which also sets these, is skipped when
			// there is no current track.
			if (_next != null)
				_next.setEnabled(NowPlayingQueue.Current().CanMoveNext());
			if (_prev != null)
				_prev.setEnabled(NowPlayingQueue.Current().CanMovePrev());
		}
	}

	private void EnsureControls() {
		_artwork = (ArtworkView) findViewById(R.id._mini_player_artwork);
		_songTitle = (TextView) findViewById(R.id._mini_player_song_title);
		_artistName = (TextView) findViewById(R.id._mini_player_artist_name);
		_prev = (ImageView) findViewById(R.id._prev_button);
		_play = (ImageView) findViewById(R.id._play_button);
		_next = (ImageView) findViewById(R.id._next_button);
		_content = findViewById(R.id._mini_player_content);
		_controls = findViewById(R.id._now_playing_media_buttons);

		// Click listeners, including the one on the content area, are attached only when the
		// media-button container exists in the layout.
		if (_controls != null) {
			if(showControls)
				_controls.setVisibility(View.VISIBLE);
			else
				_controls.setVisibility(View.GONE);
			
			SetButtonEvents();
		}
	}

	private void SetupControls(TrackPlayer player) {
		if (player != null) {
			if (_artistName != null)
				_artistName.setText(player.get_Item().Track.ArtistName());

			if (_songTitle != null)
				_songTitle.setText(player.get_Item().Track.n);

			// Artwork is requested with this view's thumb flag, so the placeholder below and the
			// fetched image match the view's size.
			if (_artwork != null) {
				final ArtworkRequest r = new ArtworkRequest("MiniPlayer", player.get_Item().Track, _artwork.IsThumb());

				// Bytes already available are returned at once and applied below. Otherwise the
				// placeholder is shown, and the callback may deliver bytes later.
				byte[] bm = new ArtworkUtil().GetBitmap(getContext(), true, r, new OnDrawableReceived() {

					@Override
					public void Received(ArtworkRequest key, byte[] bm) {
						// Only bytes whose request string matches the request made in this call
						// are applied.
						if (r.toString().equals(key.toString())) {
							if (_artwork != null)
								_artwork.setImageBytes(bm);
						}
					}
				});

				if (bm != null)
					_artwork.setImageBytes(bm);
				else {
					_artwork.setImageResource(_artwork.IsThumb() ? R.drawable.song_noart_s : R.drawable.song_noart_b);
				}
			}
		}

		// This reads `NowPlayingQueue.Current()` without a null check, so the queue must exist
		// whenever a track change reaches this method.
		if (_next != null)
			_next.setEnabled(NowPlayingQueue.Current().CanMoveNext());
		if (_prev != null)
			_prev.setEnabled(NowPlayingQueue.Current().CanMovePrev());
	}

	private void SetButtonEvents() {

		if (_content != null)
			_content.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						PlayerActivityNew.OpenPlayer(getContext());
			}catch(Exception ex){}

				}
			});

		if (_next != null)
			_next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						if(NowPlayingQueue.Current()==null)return;
			
			// A disabled button means the queue cannot move that way, so the tap is dropped
			// instead of sending an event.
			if(!_next.isEnabled())return;
			
			EventBus.MediaButtonEvents().next();
			}catch(Exception ex){}
				}
			});

		if (_prev != null)
			_prev.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					try{
						if(NowPlayingQueue.Current()==null)return;
			
			if(!_prev.isEnabled())return;
			
			EventBus.MediaButtonEvents().prev();
			}catch(Exception ex){}
				}
			});

		if (_play != null)
			_play.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try{
					// While the current track is busy, `OnBusy` disables this button, so taps are
					// ignored until busy clears. Otherwise the tap toggles, pausing if the queue
					// is playing and playing if not.
					if(!_play.isEnabled())return;
					
					if (NowPlayingQueue.Current().IsPlaying())
						EventBus.MediaButtonEvents().pause("Play_Click", true);
					else
						EventBus.MediaButtonEvents().play();
					}catch(Exception ex){}
					
				}
			});
	}

	private void SetupPlayPauseButton(int state) {
		try {
			// state 1 means playing
			if (1 == state) {
				if (_play != null)
					_play.setImageResource(R.drawable.menu_pause);
			} else {
				if (_play != null)
					_play.setImageResource(R.drawable.menu_play);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setupEventBus() {
		
		// Listens for the queue's state, track and busy broadcasts; each callback below updates
		// this bar from the event's data or from the queue.
		_events = new NowPlayingQueueEventBus(getContext(), true, new String[]{
				"com.calrazo.homedj.queue.state_changed",
				"com.calrazo.homedj.queue.track_changed",
				"com.calrazo.homedj.queue.busy"}){

			@Override
			public void OnStateChanged(TrackPlayer track, int state) {
				SetupPlayPauseButton(state);
			}
			
			@Override
			public void OnTrackChanged(TrackPlayer track) {
				// The icon state comes from the queue rather than the event, because a track
				// change carries no state.
				SetupPlayPauseButton(NowPlayingQueue.Current().GetState());
				SetupControls(track);
			}
			
			@Override
			public void OnBusy(TrackPlayer track, boolean busy) {
				try {
					if (NowPlayingQueue.Current() != null) {
							TrackPlayer current = NowPlayingQueue.Current().get_CurrentTrack();
							if(current!=null){
								// Busy dims and disables the button only when the busy track has
								// the same id as the current track. Not-busy restores it for any
								// track: alpha 128 is about half of the full 255.
								if(busy){
									if(current.get_Item().Track.id == track.get_Item().Track.id){
										if (_play != null){
											_play.setAlpha(128);
											if (_play != null)
												_play.setEnabled(false);											
										}
									}
								}
								else{
									if (_play != null){
										_play.setAlpha(255);
										if (_play != null)
											_play.setEnabled(true);
									}
								}
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void dispose() {
		// `_content` and `_controls` are not cleared here. A later `bind()` calls
		// `EnsureControls`, which looks the widgets up again.
		try {
			if (_events != null)
				_events.dispose();
			_events = null;
			_artwork = null;
			_songTitle = null;
			_artistName = null;
			_prev = null;
			_play = null;
			_next = null;
		} catch (Exception e) {
		}
	}
}
