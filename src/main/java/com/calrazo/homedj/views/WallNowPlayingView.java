/*
 * Shows a compact now-playing panel backed by the shared NowPlayingQueue.Current() singleton.
 * bind() looks up the child views, wires the click handlers and subscribes to queue broadcasts
 * that rebind the display. When the queue has no playlist loaded, each click first runs Load() in
 * a LongTask behind a please-wait message and acts once it completes. BindControls fills in the
 * title, artist, artwork and button states from the current track or, when there is none, from the
 * playlist. Detaching from the window calls dispose(), which ends the subscription and clears the
 * view fields.
 */
package com.calrazo.homedj.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.interfaces.IBlurableBackgroundActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedjlib.R;

public class WallNowPlayingView extends LinearLayout
{
	private EllipsizingTextView _songTitle;
	private TextView _artistName;
	private ArtworkView _artwork;
	private ImageView _prev;
	private ImageView _next;
	private ImageView _play;
	private NowPlayingQueueEventBus _events;

	public WallNowPlayingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
		// so findViewById on this view finds them; the fields stay null until bind() reaches
		// EnsureControls.
		LayoutInflater.from(context).inflate(R.layout.view_wall_now_playing, this, true);
	}
	
	/**
	 * Runs at the start of every BindControls as well as from bind(), so the cached references are
	 * re-read from the hierarchy on each rebind.
	 */
	private void EnsureControls()
	{
		EllipsizingTextView t = (EllipsizingTextView)findViewById(R.id._song_title);
        // Caps the title at two lines; longer track or playlist names are truncated by the
        // ellipsizing view.
        t.setMaxLines(2);
		_artwork = (ArtworkView) findViewById(R.id._art_image);
		_songTitle = t;
		_artistName = (TextView) findViewById(R.id._artist_name);
		_prev = (ImageView) findViewById(R.id._prev_button);
		_next = (ImageView) findViewById(R.id._next_button);
		_play = (ImageView) findViewById(R.id._play_button);
	}
	
	/**
	 * Disposes the queue subscription before dropping the view references, so no later broadcast
	 * reaches BindControls; any exception is swallowed so that detaching never throws.
	 */
	public void dispose()
	{
        try {
            if (_events != null) {
                _events.dispose();
            }
            _events = null;

            _artwork = null;
            _songTitle = null;
            _artistName = null;
            _prev = null;
            _next = null;
            _play = null;
            _playlist = null;
        }catch(Exception ex){
            //Skip exception.
        }
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// After detaching, bind() must be called again to re-read the views and register a new
		// subscription.
		dispose();
	}
	
	public void bind()
	{
		// Does nothing when no queue exists, so the view keeps whatever visibility its layout gave
		// it.
		OnServiceSet();
	}
	
	private Playlist _playlist;
	/**
	 * Makes sure requestFocus runs only on the first bind that finds a playlist, not on later
	 * rebinds.
	 */
	private boolean _wasFocusAlreadyRequested;
	
	private void OnServiceSet()
	{
		if(NowPlayingQueue.Current() != null)
		{
			// Views, listeners and the subscription are set up before the playlist check, so a
			// view hidden with GONE still receives queue broadcasts.
			EnsureControls();
			SetButtonEvents();
			setupEvents();
			
			_playlist = NowPlayingQueue.Current().Playlist();
			if(_playlist == null)
			{
				Logger.Error.Write(this, "", "!!!! NO LAST PLAYLIST FOUND !!!!");
				setVisibility(GONE);
			}
			else {
				setVisibility(VISIBLE);
				// The first bind uses the queue's own state; a value of 1 shows the pause icon.
				BindControls(false, NowPlayingQueue.Current().GetState());
				if(!_wasFocusAlreadyRequested)
				{
					requestFocus();
					_wasFocusAlreadyRequested = true;
				}	
			}
		}
	}

	private void SetButtonEvents() {

			// A visible prev button means a track is bound, so Next skips ahead. A hidden prev
			// means the playlist summary with the shuffle icon is showing, so Next starts the
			// playlist at index 0 and shows the next button.
			if (_next != null) {
					_next.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									InteractionLogging.Action((Activity)v.getContext(),"Next","Click");
									if (NowPlayingQueue.Current() != null) {
											if (NowPlayingQueue.Current().Playlist() == null) {
													// With no playlist loaded, the queue is loaded off
													// the UI thread, and the same prev-visibility check
													// is made in Completed.
													new LongTask<String, String, String>(getContext(), getResources().getText(R.string.str_loading_please_wait)) {
															@Override
															protected String DoWork(String... params) throws ServerDataRequestException, Exception {
																	NowPlayingQueue.Current().Load();
																	return "";
															}

															@Override
															protected void Completed(String result) {
																	if (_prev != null && _prev.getVisibility() == View.VISIBLE) {
																			EventBus.MediaButtonEvents().next();
																	} else {
																			NowPlayingQueue.Current().PlayPlaylist(WallNowPlayingView.this.getContext(), NowPlayingQueue.Current().Playlist(), 0, true, false);
																			if (_next != null)
																					_next.setVisibility(View.VISIBLE);
																	}
															}

														}.Start();
											} else {
													if (_prev != null && _prev.getVisibility() == View.VISIBLE) {
															EventBus.MediaButtonEvents().next();
													} else {
															NowPlayingQueue.Current().PlayPlaylist(getContext(), NowPlayingQueue.Current().Playlist(), 0, true, false);
															if (_next != null)
																	_next.setVisibility(View.VISIBLE);
													}
											}
									}
							}
					});
		}
		if(_prev != null )
		{
			_prev.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					InteractionLogging.Action((Activity)v.getContext(),"Prev","Click");
					if(NowPlayingQueue.Current() != null)
					{
						if(NowPlayingQueue.Current().Playlist() == null)
						{
							// Loads the queue first, then steps back once loading has finished.
							new LongTask<String,String,String>(getContext(),getResources().getText(R.string.str_loading_please_wait))
							{
								@Override
								protected String DoWork(String... params) throws ServerDataRequestException, Exception
								{
									NowPlayingQueue.Current().Load();
									return "";
								}
	
								@Override
								protected void Completed(String result)
								{
									EventBus.MediaButtonEvents().prev();
								}
							}.execute();
						}
						else
						{
							EventBus.MediaButtonEvents().prev();
						}
					}
				}
			});
		}
		
		if(_play != null)
		{
			// Toggles between pause and play for a loaded playlist; after loading one, playback
			// starts at index 0 only if the queue is not empty.
			_play.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					InteractionLogging.Action((Activity)v.getContext(),"Play","Click");
					if(NowPlayingQueue.Current() != null)
					{
						if(NowPlayingQueue.Current().Playlist() == null)
						{
							new LongTask<String,String,Boolean>(getContext(),getResources().getText(R.string.str_loading_please_wait))
							{
								@Override
								protected Boolean DoWork(String... params) throws ServerDataRequestException, Exception
								{
									NowPlayingQueue.Current().Load();
									// True only when at least one item is queued, so loading an
									// empty queue leaves playback untouched.
									return NowPlayingQueue.Current().Queue().size() > 0 ? true : false;
								}

								@Override
								protected void Completed(Boolean result)
								{
									if(result)
									{
										EventBus.MediaButtonEvents().play(0);
									}
								}
							}.Start();
						}
						else
						{
							if(NowPlayingQueue.Current().IsPlaying())
							{	
								EventBus.MediaButtonEvents().pause("NowPlayingClick", true);
							}
							else
							{
								EventBus.MediaButtonEvents().play();
							}
						}
					}
				}
			});
		}
		
		// Tapping the panel itself opens the full player. When loading first, the first queued
		// item is made the current track so the player has something to show.
		this.setOnClickListener(
			new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						InteractionLogging.Action((Activity)v.getContext(),"Control","Click");
						if(NowPlayingQueue.Current() != null)
						{
							if(NowPlayingQueue.Current().Playlist() == null)
							{
								new LongTask<String,String,String>(getContext(),getResources().getText(R.string.str_loading_please_wait))
								{
									@Override
									protected String DoWork(String... params) throws ServerDataRequestException, Exception
									{
										// Current() is checked again inside the background work
										// because it is read on another thread after the click.
										if(NowPlayingQueue.Current() != null)
										{
											NowPlayingQueue.Current().Load();
											if(NowPlayingQueue.Current().Queue().size() > 0)
											{
												NowPlayingQueue.Current().set_CurrentTrack(NowPlayingQueue.Current().Get(0));
											}
										}
										return "";
									}

									@Override
									protected void Completed(String result)
									{
										if(NowPlayingQueue.Current() != null)
										{
											PlayerActivityNew.OpenPlayer(WallNowPlayingView.this.getContext());
										}
									}
								}.Start();
							}
							else
							{
								PlayerActivityNew.OpenPlayer(getContext());
							}
						}
					}
				}
		);
	}

	private void BindControls(boolean animate, final int state) {
			try {
					EnsureControls();

					// The fade animation is disabled; controls are always rebound directly.
					if (false) {
							AlphaAnimation alpha1 = new AlphaAnimation(1, 0);

							alpha1.setDuration(500);
							alpha1.setFillAfter(true);
							alpha1.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
											BindControls(false, state);

											AlphaAnimation alpha2 = new AlphaAnimation(0, 1);

											alpha2.setDuration(500);
											alpha2.setFillAfter(true);
											startAnimation(alpha2);
									}
							});

							startAnimation(alpha1);
					} else {
							// Picks the display source in order: the current track, then the first
							// queued item promoted to current, then the playlist summary.
							if (NowPlayingQueue.Current() != null) {
									TrackPlayer player = NowPlayingQueue.Current().get_CurrentTrack();
									if (player == null) {
											try {
													//fall back to any track in queue...
													if (NowPlayingQueue.Current().Queue().size() > 0) {
															player = NowPlayingQueue.Current().Get(0);
															NowPlayingQueue.Current().set_CurrentTrack(player);
													}
											} catch (Throwable e) {
													e.printStackTrace();
											}
									}
									if (player == null) {
											if (Logger.D.IsEnabled)
													Logger.D.Write(this, "", "Active player not found. Loading Playlist information");

											if (_playlist != null) {
													final ArtworkRequest r = new ArtworkRequest("WallNowPlaying-Playlist", _playlist, false);
													// Cached bytes come back at once. Otherwise
													// GetBitmap returns null, a placeholder is set, and
													// Received applies later bytes only when the reply
													// key's string matches this request's.
													byte[] bm = new ArtworkUtil().GetBitmap(getContext(), true, r, new OnDrawableReceived() {
															@Override
															public void Received(ArtworkRequest key, byte[] bm) {
																	if (r.toString().equals(key.toString())) {
																			//Validate binding state
																			if (_artwork != null) {
																					Bitmap b = _artwork.setImageBytes(bm);
																					if (getContext() instanceof IBlurableBackgroundActivity) {
																							((IBlurableBackgroundActivity) getContext()).showBlurBitmap(b);
																					}
																			}
																	}
															}
													});

													if (bm != null) {
															Bitmap b = _artwork.setImageBytes(bm);
															if (getContext() instanceof IBlurableBackgroundActivity) {
																	((IBlurableBackgroundActivity) getContext()).showBlurBitmap(b);
															}
													} else {
															// The placeholder stays until the Received callback
															// delivers the artwork.
															_artwork.setImageResource(R.drawable.song_noart_b);
													}

													_songTitle.setText(_playlist.n);
													_artistName.setText(_playlist.ArtistName());

													// Hiding prev marks playlist mode; the Next click
													// handler reads this visibility to choose between
													// skipping and starting the playlist.
													if (_prev != null)
															_prev.setVisibility(View.INVISIBLE);

													if (_next != null) {
															_next.setImageResource(R.drawable.menu_shuffle);
													}
											}
									} else {
											if (Logger.D.IsEnabled)
													Logger.D.Write(this, "", String.format("Found active player. Album ID for artwork: %d", player.get_Item().Track.AlbumId()));

											// Passes only the fields LoadArtwork needs to rebuild
											// a lookup Track; the title and artist text come from
											// the same item.
											LoadArtwork(player.get_Item().Track.id, player.get_Item().Track.ArtistName(), player.get_Item().Track.AlbumName(), player.get_Item().Track.AlbumHash(), player.get_Item().Track.n);

											_songTitle.setText(player.get_Item().Track.n);
											_artistName.setText(player.get_Item().Track.ArtistName());

											if (_prev != null)
													_prev.setVisibility(View.VISIBLE);

											if (_next != null) {
													_next.setImageResource(R.drawable.menu_next);
											}
									}

									// Next's enabled state is refreshed only while prev is
									// visible; in playlist mode it keeps whatever state it had. A
									// disabled button is drawn at 128 of 255 alpha, about half
									// opacity.
									if (_prev != null) {
											if (_prev.getVisibility() == View.VISIBLE) {
													if (_next != null) {
															_next.setEnabled(NowPlayingQueue.Current().CanMoveNext());
													}
											}

											_prev.setEnabled(NowPlayingQueue.Current().CanMovePrev());

											if (_prev.isEnabled()) {
													_prev.setAlpha(255);
											} else {
													_prev.setAlpha(128);
											}
											if (_next != null && _next.isEnabled()) {
													_next.setAlpha(255);
											} else {
													if (_next != null)
															_next.setAlpha(128);
											}
									}

									// Only state 1 shows the pause icon; every other value,
									// including 0, shows play.
									if (state == 1) {
											_play.setImageResource(R.drawable.menu_pause);
									} else {
											_play.setImageResource(R.drawable.menu_play);
									}
							}
					}
			} catch (Exception ex) {
					Logger.Warn.Write(ex);
			}
	}


	private void setupEvents()
	{
		// Subscribes to the queue's state-changed, track-changed and busy broadcasts; each handler
		// below rebinds or adjusts the play button.
		_events = new NowPlayingQueueEventBus(getContext(), true,new String[]{"com.calrazo.homedj.queue.state_changed", "com.calrazo.homedj.queue.track_changed","com.calrazo.homedj.queue.busy"})
		{
			@Override
			public void OnStateChanged(TrackPlayer track, int state)
			{
				if(Logger.I.IsEnabled) Logger.I.Write(this,"",String.format("Track %s State changed to %d", track.get_Item().Track.n, state));
				// Uses the state carried by the broadcast rather than querying the queue again.
				BindControls(false, state);
			}
			
			@Override
			public void OnTrackChanged(TrackPlayer track)
			{
				// A track change carries no state, so the queue's current state is read.
				BindControls(true, NowPlayingQueue.Current().GetState());
			}

			@Override
			public void OnBusy(TrackPlayer track, boolean busy)
			{
				// Only ever enables play. It does so when busy has ended, or when the busy track's
				// name differs from the current track's name, ignoring case; nothing here disables
				// it.
				if(NowPlayingQueue.Current() != null)
				{
					TrackPlayer trk = NowPlayingQueue.Current().get_CurrentTrack();
					if(trk != null && busy && !trk.get_Item().Track.n.equalsIgnoreCase(track.get_Item().Track.n))
					{
						_play.setAlpha(255);
						_play.setEnabled(true);
					}
					else if(!busy)
					{
						_play.setAlpha(255);
						_play.setEnabled(true);
					}
				}
			}
			
		};
	}
	
	public void OnOneMinuteTick()
	{
	}

	/**
	 * Builds a throwaway Track holding just the id, name, album hash, album and artist, and uses
	 * it as the artwork request key, just as the playlist path uses the playlist.
	 */
	private void LoadArtwork(long id, String artist, String album, long hash, String name) throws Exception {
			if (_artwork != null) {
					Track tt = new Track();
					tt.id = id;
					tt.n = name;
					tt.ah = hash;
					tt.an = album;
					tt.pn = artist;
					final ArtworkRequest r = new ArtworkRequest("WallNowPlaying-Track", tt, false);
					byte[] bm = new ArtworkUtil().GetBitmap(getContext(), true, r, new OnDrawableReceived() {
							@Override
							public void Received(ArtworkRequest key, byte[] bm) {
									// Only bytes for this exact request are applied, and only if
									// dispose() has not cleared the artwork field.
									if (r.toString().equals(key.toString())) {
											//Validate binding state
											if (_artwork != null) {
													Bitmap b = _artwork.setImageBytes(bm);
													if (getContext() instanceof IBlurableBackgroundActivity) {
															((IBlurableBackgroundActivity) getContext()).showBlurBitmap(b);
													}
											}
									}
							}

					});

					//If the drawable is fetched from cache then set it for first state
					//Otherwise just keep going
					if (bm != null) {
							// When the image is applied and the hosting activity supports it, the
							// same bitmap is also passed on to become the blurred background.
							Bitmap b = _artwork.setImageBytes(bm);
							if (getContext() instanceof IBlurableBackgroundActivity) {
									((IBlurableBackgroundActivity) getContext()).showBlurBitmap(b);
							}
					} else {
							_artwork.setImageResource(R.drawable.song_noart_b);
					}
			}
	}
}
