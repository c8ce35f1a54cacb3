/*
 * Shows one track's title, artist, album, genre, file type, bitrate and replay gain, loads its
 * artwork, and blurs that artwork into the hosting activity's background. The looked-up views are
 * kept in a FragmentView holder stored as the root view's tag, and View() builds it on demand.
 * OnShow fills the texts, starts an async replay-gain request and calls loadArtwork. loadArtwork
 * marks the holder loaded and calls blurBackground, either at once or from a later callback.
 * setUserVisibleHint starts or stops the info flipper and schedules a delayed blur through a
 * static task shared by all instances.
 */
package com.calrazo.homedj.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Model.ReplayGain;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.interfaces.IArtworkTintColorListener;
import com.calrazo.homedj.ui.HeaderView;
import com.calrazo.homedj.ui.ServiceBoundFragmentActivity;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.BlurImageView;
import com.calrazo.ui.CenterPixelColor;

import java.io.Serializable;

public class PlayerSongInfoFragment extends ServiceBoundFragment<Track> {
	private static final int BLUR_RADIUS = 50;
	private FragmentView _view;
	/**
	 * Static, so there is one pending delayed-blur task across instances; each visible hint
	 * cancels the previous task before scheduling a new one.
	 */
	private static LongTask<String, String, String> _blurTask;
	/**
	 * Last value given to setUserVisibleHint; controlFlipper and the delayed blur read it.
	 */
	private boolean _isVisibleToUser;

	@Override
	public void OnInitialized(HeaderView header) {
		// Shows only when an argument track exists; OnEnsureControls runs first so OnShow has
		// views to fill.
		if (getArgument() != null) {
			OnEnsureControls();
			OnShow(getArgument());
		}
	}

	@Override
	protected void OnEnsureControls() {
		View v = getView();
		if (v == null)
			return;
		// Reuses the holder stored in the root view's tag when none is cached or the cached one
		// differs from the tag.
		if (_view == null || v.getTag() != _view)
			_view = (FragmentView) v.getTag();
		else
			if (Logger.V.IsEnabled)
				Logger.V.Write(this, "", "View data not found in tag");
		// Views are looked up only when the tag held no holder, e.g. the first time this root view
		// is seen.
		if (_view == null) {
			_view = new FragmentView();
			_view.SongTitle = ((TextView) findViewById(R.id._song_title));
			// Selecting the title lets it run as a marquee if the layout sets one.
			_view.SongTitle.setSelected(true);
			_view.Artwork = ((ArtworkView) findViewById(R.id._art_image));
			_view.ArtistName = ((TextView) findViewById(R.id._artist_name));
			_view.AlbumName = ((TextView) findViewById(R.id._album_name));
			_view.GenreName = ((TextView) findViewById(R.id._genre_name));

			_view.FileType = ((TextView) findViewById(R.id._fragment_song_info_file_type));
			_view.FileBitrate = ((TextView) findViewById(R.id._fragment_song_info_file_bitrate));
			_view.FileGain = ((TextView) findViewById(R.id._fragment_song_info_file_gain));

			// The holder is complete enough to display the argument; when reached from
			// OnInitialized, OnShow then runs a second time.
			if (getArgument() != null)
				OnShow(getArgument());
			// Tapping the artwork pauses when the queue is playing and plays otherwise; with no
			// queue nothing happens, and any exception is swallowed.
			_view.Artwork.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						InteractionLogging.Action((Activity)v.getContext(), "Artwork", "Click");
						if (GetNowPlayingQueue() == null)
							return;

						if (GetNowPlayingQueue().IsPlaying())
							EventBus.MediaButtonEvents().pause("SongInfoClick", true);
						else
							EventBus.MediaButtonEvents().play();
					} catch (Exception e) {
					}
				}
			});
			// Tagging the root view lets a later OnEnsureControls on the same view skip all the
			// lookups.
			v.setTag(_view);
		}
	}

	/**
	 * Returns null while the fragment has no view.
	 */
	private FragmentView View() {
		if (_view == null)
			OnEnsureControls();
		return _view;
	}

	@Override
	public void dispose() {
	}

	@Override
	public String get_Title() {
		// The header title is the displayed song title text, or empty until the views exist.
		return (View() == null || View().SongTitle == null) ? "" : View().SongTitle.getText().toString();
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_song_info;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dispose();
	}

	public boolean isFragmentUIActive() {
		return isAdded() && !isDetached() && !isRemoving();
	}

	/**
	 * The blur image view's tag holds the id of the track last blurred into it; an untagged view
	 * reads as 0.
	 */
	private static long getBlurTrackId(View v) {
		return v.getTag() != null ? (Long) v.getTag() : 0;
	}

	private static void setBlurTrackId(View v, long id) {
		v.setTag(id);
	}

	/**
	 * Returns 0 when there is no queue, current player, item or track.
	 */
	private static long getCurrentTrackId() {
		if (NowPlayingQueue.Current() == null)
			return 0;
		TrackPlayer trackPlayer = NowPlayingQueue.Current().get_CurrentTrack();
		return (trackPlayer == null || trackPlayer.get_Item() == null || trackPlayer.get_Item().Track == null) ? 0 : trackPlayer.get_Item().Track.id;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		_isVisibleToUser = isVisibleToUser;
		// When artwork is missing, loadArtwork triggers the blur itself; otherwise, including when
		// there is no view, a blur is scheduled and the flipper started.
		if (isVisibleToUser) {
			if (View() != null && !View().isArtworkLoaded()) {
				loadArtwork(View().Track);
			}
			else {
				if (_blurTask != null) {
					try {
						_blurTask.cancel(true);
					} catch (Throwable t) {
					}
					;
					_blurTask = null;
				}

				// The task only sleeps about a second off the UI path; Completed then blurs with
				// the current visibility flag, which lets the blur apply even when this track is
				// not the one playing.
				_blurTask = new LongTask<String, String, String>("") {
					@Override
					protected String DoWork(String... params) throws Throwable {
						//noinspection EmptyCatchBlock
						try {
							Thread.sleep(1000);
						} catch (Throwable t2) {
						}
						return "";
					}

					@Override
					protected void Completed(String dump) {
						blurBackground(null, _isVisibleToUser);
					}

					;
				};
				_blurTask.Start();
				// controlFlipper reads the flag set above, so it starts flipping here and stops in
				// the hidden branch.
				controlFlipper();
			}
		} else {
			controlFlipper();
		}

	}

	@Override
	protected void OnShow(Track value) {
		if (value == null || View() == null)
			return;
		if (View().AlbumName != null) {
			// Year 2004 with album X gives "2004 - X"; year 0 shows only the album name.
			if (value.Year() != 0)
				View().AlbumName.setText(value.Year() + " - " + value.AlbumName());
			else
				View().AlbumName.setText(value.AlbumName());
		}
		View().ArtistName.setText(value.ArtistName());
		View().SongTitle.setText(value.n);
		if (View().GenreName != null)
			View().GenreName.setText(value.Genre());
		// loadArtwork, blurBackground and the visibility hint later read the track from the
		// holder.
		View().Track = value;
		if ((View().FileType != null) && (value.Type() != null))
			View().FileType.setText(value.Type().toUpperCase());

		// A zero bitrate, like a null type above, leaves the previous text in place.
		if (View().FileBitrate != null && value.Bitrate() != 0)
			View().FileBitrate.setText(value.Bitrate() + " kbit/s");
		if (View().FileGain != null) {
			// Gain stays hidden unless the async request returns a value.
			View().FileGain.setVisibility(View.GONE);
			new LongTask<Track, Integer, ReplayGain>("Requesting Replaygain)") {

				@Override
				protected ReplayGain DoWork(Track... params) throws Throwable {
					return  params[0].getReplayGain();
				}

				@Override
				protected void Completed(ReplayGain replayGain) {
					try {
						if (replayGain != null) {
							// Floors field m: 3.7 shows "3 dB" in green, -0.4 shows "-1 dB" in
							// red, 0.5 shows "0 dB" in white.
							int maxVolume = Double.valueOf(Math.floor(replayGain.m)).intValue();
							View().FileGain.setVisibility(View.VISIBLE);

							View().FileGain.setText(maxVolume + " dB");

							if (maxVolume > 0) {
								View().FileGain.setTextColor(Color.GREEN);
							} else if (maxVolume < 0) {
								View().FileGain.setTextColor(Color.RED);
							} else {
								View().FileGain.setTextColor(Color.WHITE);
							}
						} else {
							View().FileGain.setVisibility(View.GONE);
						}
					} catch (Throwable ignore) {
					}
				}
			}.Start(value);
		}

		loadArtwork(value);
	}

	@SuppressWarnings("WeakerAccess")
	private class FragmentView implements Serializable {
		private static final long serialVersionUID = -2817178010274302306L;
		public TextView SongTitle, ArtistName, AlbumName, GenreName, FileType, FileBitrate, FileGain;
		public ArtworkView Artwork;
		public Track Track;

		private boolean _isArtworkLoaded;

		/**
		 * Also re-tags view v with this holder, so OnEnsureControls keeps finding it.
		 */
		public void set_Loaded(View v, boolean value) {
			try {
				if (v != null)
					v.setTag(this);
				_isArtworkLoaded = value;
			} catch (Throwable t) {
			}
		}

		public boolean isArtworkLoaded() {
			return this._isArtworkLoaded;
		}
	}

	private void loadArtwork(final Track track) {
		if (track == null) {
			Logger.Warn.Write(this, "", "Track is NULL. Cannot load artwork.");
			return;
		}

		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "", String.format("Requesting artwork for song: %d / %b", track.id, View().isArtworkLoaded()));
		// Artwork is already on screen, so only the blur is retried, using the artwork view's
		// drawable and the current-track rule.
		if (View().isArtworkLoaded()) {
			blurBackground(null, false);
		} else {
			// The callback compares requests by toString, so replies for any other request are
			// ignored.
			final ArtworkRequest request = new ArtworkRequest("PlayerSongInfo", track, View().Artwork.IsThumb());
			Bitmap artwork = null;

			// Bytes returned here are applied at once; otherwise the callback may deliver them
			// later, and both paths set the image, mark loaded and blur.
			byte[] bm = new ArtworkUtil().GetBitmap(getActivity(), true, request, new OnDrawableReceived() {
				@Override
				public void Received(ArtworkRequest key, byte[] bm) {
					try {
						if (request.toString().equals(key.toString())) {
							Bitmap artwork = null;
							if (View().Artwork != null) {
								artwork = View().Artwork.setImageBytes(bm);
								View().set_Loaded(getView(), true);
								blurBackground(artwork, false);
							} else {
								Logger.Warn.Write(this, "", "Artwork control is not ready");
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
						View().set_Loaded(getView(), false);
					}
				}
			});
			try {
				if (null != bm) {
					artwork = View().Artwork.setImageBytes(bm);
					View().set_Loaded(getView(), true);
					blurBackground(artwork, false);
				} else {
					// No bytes yet: a placeholder sized by IsThumb is shown and the holder stays
					// unloaded, so a later visible hint retries.
					View().set_Loaded(getView(), false);
					View().Artwork.setImageResource(View().Artwork.IsThumb() ? R.drawable.song_noart_s : R.drawable.song_noart_b);
				}
			} catch (OutOfMemoryError e) {
				// Out of memory leaves the holder unloaded, so a later visible hint retries the
				// load.
				e.printStackTrace();
				View().set_Loaded(getView(), false);
			}
		}
	}

	/**
	 * The info flipper runs only while the fragment is visible to the user.
	 */
	private void controlFlipper() {
		ViewFlipper flipper = (ViewFlipper) this.findViewById(R.id._song_info_view_flipper);
		if (flipper != null) {
			if (!_isVisibleToUser) {
				if (flipper.isFlipping()) {
					if (Logger.V.IsEnabled)
						Logger.V.Write(this, "", "Song Info flipping is stopped.");
					flipper.stopFlipping();
				}
			} else {
				if (!flipper.isFlipping()) {
					if (Logger.V.IsEnabled)
						Logger.V.Write(this, "", "Song Info flipping is started.");
					flipper.startFlipping();
				}
			}
		} else {
			if (Logger.V.IsEnabled)
				Logger.V.Write(this, "", "Flipper View not found.");
		}
	}

	private void blurBackground(Bitmap bm, boolean visible) {
		if (View()==null)
			return;
		try {
			// Nothing is blurred until artwork has loaded.
			if (View().isArtworkLoaded() && View().Artwork != null) {
				// With a background switcher in the activity, the activity shows the blurred
				// bitmap; without one, the fragment draws into a BlurImageView.
				ViewFlipper switcher = ((ViewFlipper) getActivity().findViewById(R.id._blured_background_switcher));
				if (switcher == null) {
					BlurImageView imageBack = ((BlurImageView) getActivity().findViewById(R.id._back_image_blured));
					if (Logger.V.IsEnabled)
						Logger.V.Write(this, "", String.format("Might blur background %d. old: %d, current track: %d. IsVisible: %b", View().Track.id, getBlurTrackId(imageBack), getCurrentTrackId(), _isVisibleToUser));
					// Blurs only when the view is not already showing this track and either this
					// track is playing or visible forces it. Example: tag 12, holder track 15,
					// current 15 gives a blur and tag 15; a repeat call is skipped.
					if (null != imageBack && getBlurTrackId(imageBack) != View().Track.id && (getCurrentTrackId() == View().Track.id || visible)) {
						if (Logger.V.IsEnabled)
							Logger.V.Write(this, "", String.format("Blurring backgound for: %d / %s", View().Track.id, View().Track.n));
						setBlurTrackId(imageBack, View().Track.id);

						imageBack.setBlurRadius(BLUR_RADIUS);

						Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
						imageBack.clearAnimation();
						imageBack.startAnimation(anim);

						// Without a bitmap argument, the artwork view's drawable is cast to
						// BitmapDrawable; any other drawable throws and the outer catch swallows
						// it.
						if (bm == null)
							imageBack.setImageBitmap(((BitmapDrawable) View().Artwork.getDrawable()).getBitmap());
						else
							imageBack.setImageBitmap(bm);
						// An activity implementing IArtworkTintColorListener receives the blurred
						// image's centre colour to tint its buttons.
						if (imageBack.centerPixelColor != null) {
							if (getActivity() instanceof IArtworkTintColorListener) {
								((IArtworkTintColorListener) getActivity()).postButtonsTint(imageBack.centerPixelColor);
							}
						}
					}

					// Calls that do not force visibility also resync the flipper with the
					// visibility flag.
					if (!visible) {
						controlFlipper();
					}
				} else if(getCurrentTrackId()==View().Track.id) {
					// The activity has a background switcher; it shows the blurred bitmap itself.
					ServiceBoundFragmentActivity activity = ((ServiceBoundFragmentActivity) getActivity());
					CenterPixelColor point = new CenterPixelColor();
					// Blurs on the calling thread, passing point to blur and then posting it as
					// the button tint.
					Bitmap bbm = BlurImageView.blur(getContext(), ((BitmapDrawable) View().Artwork.getDrawable()).getBitmap(), BLUR_RADIUS, false, point);
					activity.showBlurBitmap(bbm, true);
					if(getActivity()  instanceof IArtworkTintColorListener)  {
						((IArtworkTintColorListener)getActivity()).postButtonsTint(point);
					}
				}
			}
		} catch (Throwable t) {
		}
		;
	}
}
