/*
 * Header bar for list screens, with an uppercase two-line title, a sort button that opens the host
 * activity's context menu, a playlist sync button that spins while sync runs, and an optional
 * fourth button. The host context must be an Activity, because it is cast to one for the context
 * menu and logging. Icons that sit beside a caption share their visibility with it through
 * setIconParentVisibility. The sync receiver is registered only when the sync button is shown
 * while online, and onDetachedFromWindow unregisters it.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedjlib.R;

public class HeaderView extends RelativeLayout {
	private LocalBroadcastManager _localBroadcastManager;
	private TextView _title;
	private TextView _title2;
	private ImageView _sort;
	private ImageView _sync;
	private RotateAnimation rotate;

	public ImageView SortButton() {
		return _sort;
	}

	public void setButtonsVisibility(int visibility) {
		View v = findViewById(R.id._buttons_area);

		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * An icon paired with a caption sits in a LinearLayout of exactly two children, the second a
	 * TextView; that whole pair takes the icon's visibility so the caption never shows alone.
	 * Other parents are left untouched.
	 */
	private void setIconParentVisibility(ImageView icon) {
		if (icon.getParent() instanceof LinearLayout) {
			LinearLayout p = (LinearLayout) icon.getParent();

			if (p.getChildCount() == 2 && p.getChildAt(1) instanceof TextView) {
				p.setVisibility(icon.getVisibility());
			}
		}
	}

	/**
	 * Uses the same two-child test as above; an icon without a caption pair is left unchanged.
	 */
	private void setIconGroupText(ImageView icon, String text) {
		if (icon.getParent() instanceof LinearLayout) {
			LinearLayout p = (LinearLayout) icon.getParent();

			if (p.getChildCount() == 2 && p.getChildAt(1) instanceof TextView) {
				TextView txtView = (TextView) p.getChildAt(1);

				txtView.setText(text);
			}
		}
	}

	public HeaderView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);

		LayoutInflater.from(context).inflate(R.layout.list_header, this, true);

		// Any failure while finding views or wiring the sort button is ignored, and fields not
		// reached stay null.
		try {
			_title = (TextView) findViewById(R.id._header_title_line_1);
			_title.setSelected(true);

			_title2 = (TextView) findViewById(R.id._header_title_line_2);

			_sort = (ImageView) findViewById(R.id._sort_button);
			_sync = (ImageView) findViewById(R.id._sync_playlists);

			// Ten full turns in ten seconds around the icon's centre, restarting forever, which
			// gives one turn per second until sync ends.
			rotate = new RotateAnimation(0f, 10f * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);

			rotate.setDuration(10 * 1000);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);

			// Hidden at start; callers reveal it with setSyncVisibility(true).
			setSyncVisibility(false);

			((Activity) getContext()).registerForContextMenu(_sort);

			// The click opens the context menu registered just above, so the host activity's
			// context menu callbacks handle the choice of sort.
			_sort.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InteractionLogging.Action((Activity) getContext(), "Sort", "Click");
					((Activity) getContext()).openContextMenu(_sort);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the spin on the sync-started broadcast and clears it on sync-ended; errors are logged
	 * rather than thrown.
	 */
	private BroadcastReceiver _syncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null) {
				try {
					if (action.equals("com.calrazo.homedj.PL_SYNC_STARTED")) {
						if (_sync != null) {
							_sync.startAnimation(rotate);
						}
					} else if (action.equals("com.calrazo.homedj.PL_SYNC_ENDED")) {
						if (_sync != null) {
							_sync.setAnimation(null);
						}
					}
				} catch (Throwable tr) {
					Logger.Error.Write(tr);
				}
			}
		}
	};

	public void setSyncVisibility(boolean visible) {
		// Offline, the sync button is always hidden, whatever is asked.
		if (_sync != null && !WCFClient.IsOffline()) {
			_sync.setVisibility(visible ? View.VISIBLE : View.GONE);
			setIconParentVisibility(_sync);

			if (visible) {
				_localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
				IntentFilter mFilter = new IntentFilter("com.calrazo.homedj.PL_SYNC_STARTED");
				mFilter.addAction("com.calrazo.homedj.PL_SYNC_ENDED");
				_localBroadcastManager.registerReceiver(_syncBroadcastReceiver, mFilter);

				// A sync that is already running sent its start broadcast before this
				// registration, so the spin is started here.
				if (PlaylistSyncService.isRunning() && _sync != null) {
					_sync.startAnimation(rotate);
				}

				// Showing the button starts a sync with false, while a tap starts one with true.
				PlaylistSyncService.start(false);

				_sync.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InteractionLogging.Action((Activity) getContext(), "Sync", "Click");
						PlaylistSyncService.start(true);
					}
				});
			}
		} else if (_sync != null && WCFClient.IsOffline()) {
			_sync.setVisibility(View.GONE);
			setIconParentVisibility(_sync);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		try {
			// The manager is set only when the sync button was shown online, so otherwise there is
			// nothing to unregister.
			if (_localBroadcastManager != null) {
				_localBroadcastManager.unregisterReceiver(_syncBroadcastReceiver);
			}
		} catch (Throwable tr) {
			Logger.Error.Write(tr);
		}
	}

	public void setStartsWith(String text) {
	}

	public void setText(String text, String secondText) {
		// Text must be non-null; an empty second line hides _title2.
		_title.setText(text.toUpperCase());
		_title.setSelected(true);

		if (_title2 != null) {
			if (TextUtils.isEmpty(secondText)) {
				_title2.setVisibility(View.GONE);
			} else {
				_title2.setVisibility(View.VISIBLE);
				_title2.setText(secondText.toUpperCase());
			}
		}
	}

	public void setTitle(final String text, final String secondText, final int[] sortIdList,
			final int sortIconResourceId, final String sortIconCaption) {
		// A null title shows "Loading..." until a real one arrives.
		if (text != null) {
			_title.setText(text.toUpperCase());
			_title.setSelected(true);
		} else {
			_title.setText("Loading...");
		}

		if (_title2 != null) {
			if (TextUtils.isEmpty(secondText)) {
				_title2.setVisibility(View.GONE);
			} else {
				_title2.setVisibility(View.VISIBLE);
				_title2.setText(secondText.toUpperCase());
			}
		}

		// The sort button shows only for a non-empty id list; null or an empty array hides it
		// together with its caption.
		_sort.setVisibility(sortIdList == null || sortIdList.length <= 0 ? View.GONE : View.VISIBLE);
		setIconParentVisibility(_sort);

		if (_sort.getVisibility() == View.VISIBLE) {
			_sort.setImageResource(sortIconResourceId);

			if (findViewById(R.id._sort_button_text) != null) {
				((TextView) findViewById(R.id._sort_button_text)).setText(sortIconCaption);
			}
		}
	}

	public void setSortButtonVisibility(boolean show) {
		if (_sort != null) {
			_sort.setVisibility(show ? View.VISIBLE : View.GONE);
			setIconParentVisibility(_sort);
		}
	}

	/**
	 * Hiding clears the click listener; showing with a null onClick keeps any earlier listener,
	 * and the caption is replaced only for non-empty text.
	 */
	public void setButton4Visibility(final int resId, boolean visible, final String contentDescription, final String text,
			OnClickListener onClick) {
		ImageView btn = (ImageView) findViewById(R.id._title_button_4);

		if (btn != null) {
			btn.setVisibility(visible ? View.VISIBLE : View.GONE);
			setIconParentVisibility(btn);

			if (visible) {
				if (!TextUtils.isEmpty(text)) {
					setIconGroupText(btn, text);
				}

				btn.setImageResource(resId);
				btn.setContentDescription(contentDescription);

				if (onClick != null) {
					btn.setOnClickListener(onClick);
				}
			} else {
				btn.setOnClickListener(null);
			}
		}
	}
}
