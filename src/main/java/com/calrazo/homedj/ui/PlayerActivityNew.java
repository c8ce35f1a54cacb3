/*
 * Drives the full-screen player for the current now-playing queue. It lays out the transport,
 * thumb, shuffle, repeat, crossfade and equalizer controls, mirrors the queue's state into them,
 * and forwards user actions to the queue or to the media-button and queue event buses. View fields
 * and listeners are bound in onStart through initialize(false) and released in onStop through
 * dispose(), and onResume repaints the controls from the queue. Between those points, a
 * NowPlayingQueueEventBus subscription pushes track, state, position, busy and cast changes into
 * the same Setup methods the resume path calls. Per-orientation preferences decide whether the
 * header, progress slider and status LEDs appear, and a Timer collapses the slider again when
 * auto-hide is on.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.interfaces.IArtworkTintColorListener;
import com.calrazo.homedj.views.PlayerSongInfoView;
import com.calrazo.homedj.views.PlayerStatusLedsView;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.CenterPixelColor;
import com.calrazo.ui.CircularSeekBar;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.MusicVolumeBar;
import com.calrazo.ui.PopText;
import com.calrazo.ui.animations.ResizeAnimation;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player screen that also takes artwork tint colors through
 * IArtworkTintColorListener.postButtonsTint. The InflateParams lint warning is suppressed because
 * control layouts are inflated with a null parent and then added to their container by hand.
 */
@SuppressLint("InflateParams")
public class PlayerActivityNew extends ServiceBoundFragmentActivity implements IArtworkTintColorListener {

    /**
     * Track that was current when the popup menu was last built. Click handling acts on this
     * track, so a selection stays tied to the song the menu was opened for even if playback has
     * moved on. It is null when the queue had no current track, and then popup clicks do nothing.
     */
    private TrackPlayer _popupPlayer;
    /**
     * Same value as the literal 100 in OnPopupMenuItemClicked, which opens the clear-queue
     * confirmation.
     */
    static final private int POPUP_CMD_CLEAR_QUEUE = 100;

    /**
     * Starts the player activity for a result, but only when NowPlayingQueue.Current() is
     * non-null. The return value only reflects whether a queue exists. It is true even when
     * context is not an Activity and nothing starts, and also when starting throws, because the
     * exception is printed and swallowed. With no queue, the method returns false without doing
     * anything.
     */
    public static boolean OpenPlayer(Context context) {
        boolean opened = false;
        if (NowPlayingQueue.Current() != null) {
            try {
                if (context instanceof Activity) {
                    // The class to launch comes from MyApp.ActivityFactory rather than being named
                    // here, so this opens whatever player activity that factory returns.
                    Intent playerIntent = new Intent(context, MyApp.ActivityFactory.getPlayerActivity());
                    Activity ctx = (Activity) context;
                    ctx.startActivityForResult(playerIntent, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            opened = true;
        }
        return opened;
    }

    @Override
    protected String onGetStatusbarColor() {
        // ARGB color string: alpha 0x44 over black, giving a translucent dark status bar.
        return "#44000000";
    }

    @Override
    protected void OnPopupMenuItemsCreate(List<PopupMenuView.PopupMenuItem> popupItems) {
        // Captured here so OnPopupMenuItemClicked works on the same track this menu was built for.
        _popupPlayer = GetNowPlayingQueue().get_CurrentTrack();
        addPopupItem(popupItems, 3, "Create Mix", true, R.drawable.menu_createmix);
        addPopupItem(popupItems, 99999999, "", false, 0);
        addPopupItem(popupItems, 8, "Add to Playlist", true, R.drawable.menu_add_to_playlist);
        addPopupItem(popupItems, 99999999, "", false, 0);
        addPopupItem(popupItems, 107, "Genre", true, R.drawable.menu_genre);
        addPopupItem(popupItems, 105, "Artist", true, R.drawable.menu_artist);
        addPopupItem(popupItems, 106, "Album", true, R.drawable.menu_album);
        if (!WCFClient.IsOffline()) {
            addPopupItem(popupItems, 108, "Folder", true, R.drawable.menu_folder);
        }
        addPopupItem(popupItems, 99999999, "", false, 0);
        if (!WCFClient.IsOffline() && isSharingSongSupported()) {
            addPopupItem(popupItems, 11, "Share", true, R.drawable.menu_share);
        }
        if (!Settings.IsDemo) {
            addPopupItem(popupItems, 200, "Tags & Info", true, R.drawable.menu_info);
        }
        if (!WCFClient.IsOffline() && _popupPlayer != null) {
            addPopupItem(popupItems, 99999999, "", false, 0);
            // A status of -1 or lower gives id 22 the "Cancel Thumb Down" label; any higher status
            // labels it "Thumb Up". Both labels are handled by the same thumbUp call on click.
            if (_popupPlayer.get_Item().GetStatus() <= -1) {
                addPopupItem(popupItems, 22, "Cancel Thumb Down", true, R.drawable.menu_thumb_up);
            } else {
                addPopupItem(popupItems, 22, "Thumb Up", true, R.drawable.menu_thumb_up);
            }
            // Playlists of type 20 get neither Thumb Down nor Delete. In a mix, Thumb Down appears
            // unless the status is exactly -1. Outside a mix, id 23 is labelled Delete and removes
            // the track from the queue instead.
            if (GetNowPlayingQueue().Playlist().Type() != 20) {
                if (GetNowPlayingQueue().IsMix()) {
                    if (_popupPlayer.get_Item().GetStatus() != -1) {
                        addPopupItem(popupItems, 23, "Thumb Down", true, R.drawable.menu_thumb_down);
                    }
                } else {
                    addPopupItem(popupItems, 23, "Delete", true, R.drawable.menu_delete);
                }
            }
        }
        addPopupItem(popupItems, 99999999, "", false, 0);
        PopupMenuView.PopupMenuItem item = new PopupMenuView.PopupMenuItem();
        item.Index = 240;
        String txt = "Playback Timer";
        // The label is derived from the queue's SleepInterval. Other negative values give
        // "Playback Timer (OFF)" and -999 gives "Stop when song ends". Zero gives "Stopped by
        // timer", 1 to 119 are shown as seconds, and 120 or more as whole minutes by integer
        // division. Example: 45 gives "Stop in 45 seconds"; 150 gives 150/60 = 2, "Stop in 2
        // minutes".
        int interval = GetNowPlayingQueue().SleepInterval;
        if (interval < 0 && interval != -999) {
            txt += " (OFF)";
        } else if (interval == -999) {
            txt = "Stop when song ends";
        } else if (interval < 120 && interval > 0) {
            txt = "Stop in " + interval + " seconds";
        } else if (interval == 0) {
            txt = "Stopped by timer";
        } else {
            txt = "Stop in " + interval / 60 + " minutes";
        }
        item.Text = txt;
        item.ImageResourceId = R.drawable.menu_timer;
        popupItems.add(item);
    }

    @Override
    protected boolean OnPopupMenuItemClicked(View view, int id) {
        boolean handled = false;
        if (_popupPlayer != null) {
            Track value = _popupPlayer.get_Item().Track;
            InteractionLogging.Action(this, "PopupMenu", "Click", (int) id, value);

            switch (id) {
                case 3:
                    new CreateMixActivity().Open(this, MixTypes.Random, value.id, null);
                    break;
                case 8:
                    MultiSelectController.addToPlaylist(this, value);
                    break;
                case 11:
                    share(value);
                    break;
                case 22:
                    // Thumb up also asks for the next ad. The "Nice Song!" toast appears only when
                    // the status reads 1 right after thumbUp; any other resulting status shows
                    // nothing.
                    RequestNextAd(true);
                    GetNowPlayingQueue().thumbUp(_popupPlayer, null);
                    if (_popupPlayer.get_Item().GetStatus() == 1) {
                        PopText.show(this, "Nice Song!", 0).show();
                    }
                    break;
                case 23:
                    // Outside a mix, id 23 means Delete: the track's position in the queue is
                    // looked up, that entry is deleted, and the song info view is refreshed with
                    // true. In a mix it is a thumb down with an empty completion callback, so no
                    // screen update follows from here.
                    if (!GetNowPlayingQueue().IsMix()) {
                        int pos = GetNowPlayingQueue().getPlayerPosition(_popupPlayer);
                        GetNowPlayingQueue().delete(pos);
                        _nowPlayingView.refresh(true);
                    } else {
                        GetNowPlayingQueue().thumbDown(this, _popupPlayer, new LongTask.OnLongTaskComplete<Integer>() {

                            @Override
                            public void OnCompleted(Integer result) {
                            }
                        });
                    }
                    break;
                case 100:
                    clearQueueDialog();
                    break;
                case 105:
                    new ArtistAlbumsActivity().show(this, value.ArtistId(), value.ArtistName());
                    break;
                case 106:
                    new AlbumDetailsActivity().show(this, value.AlbumId());
                    break;
                case 107:
                    new GenresActivity().show(this, value.id);
                    break;
                case 108:
                    new FolderBrowserActivity().show(this, value);
                    break;
                case 200:
                    ActivityTagInfo.show(this, value.id);
                    break;
                case 240:
                    // The sleep timer lives in the context menu registered on _play_pause in
                    // initialize. Opening it here goes through onCreateContextMenu, which
                    // pre-checks the stored interval.
                    openContextMenu(_play_pause);
                    return handled;
                default:
                    break;
            }
            handled = super.OnPopupMenuItemClicked(view, id);
        }
        return handled;
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_player_glass;
    }

    /**
     * Queue event subscription, created once in SetupOnNowPlayingQueueEventListener and disposed
     * and nulled when listeners are removed. Being null means the screen is not subscribed.
     */
    private NowPlayingQueueEventBus _eventBus;
    private PlayerSongInfoView _nowPlayingView;
    private PlayerStatusLedsView _leds;
    private View _ledArea;
    LinearLayout _adArea;
    private TextView _song_count, _totalSongDuration, _currentTimePosition, _header_title;
    private ImageView _shuffle, _repeat, _eq, _crossfade, _header_right, _prev, _next, _play_pause, _thumbsDown,
            _thumbsUp;
    private SeekBar _seekBar;
    private ProgressBar _progressBar;
    private CircularSeekBar _round_progress;
    private MusicVolumeBar _volumeBar;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Header height read from its layout params in onCreate, before anything can hide it.
     * Animations that show the header, or grow the action-button shift area, resize to this value.
     */
    private int _headerHeight;
    /**
     * Slider-area height read in onCreate before auto-hide can set it to 0, and used as the target
     * when the slider expands. It stays 0 if the layout has no _slider_area.
     */
    private int _progressHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            if (!ApplicationBase.isLaunched()) {
                finish();
            } else {
                boolean fromWidget = false;
                if (!Initializer.IsComplete()) {
                    // Initialization not yet complete.
                    finish();
                    if (Logger.V.IsEnabled) {
                        Logger.V.Write(this, "", "Starting splash activity because not initialized");
                    }
                    MyApp.OpenMainActivity("PlayerActivity onCreate", this);
                } else {
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        // fromWidget becomes true only when the "fromWidget" extra is a non-empty
                        // string. A missing extra, or no extras bundle at all, leaves it false.
                        String widget = extras.getString("fromWidget");
                        if (!TextUtils.isEmpty(widget)) {
                            fromWidget = true;
                        } else {
                            fromWidget = false;
                        }
                    }

                    if (!MyApp.IsStarted()) {
                        if (fromWidget) {
                            MyApp.OpenMainActivity("PlayerActivity onCreate2", this);
                        } else {
                            MyApp.Exit(this, "Player Activity onCreate", false);
                        }
                        finish(); // Close this window.
                    } else {

                        InteractionLogging.ActivityCreate(this, "FromWidget: " + fromWidget);

                        // Keep-screen-on is switched later with play state in SetupPlayPause and
                        // the play/pause click, and cleared in onPause.
                        if (Preferences.Current().PlayerScreen_KeepOn()) {
                            View v = findViewById(R.id._player);
                            if (v != null) {
                                v.setKeepScreenOn(true);
                            }
                        }

                        setupVolumeHandler();
                        // Passing true only inflates the small or big control layout. The button
                        // fields and their listeners are bound in onStart by initialize(false), so
                        // nothing is wired here.
                        inflateControlBlock(true);
                        // Both heights must be read before setupHeaderVisibility and
                        // setupProgressVisibility run. Those calls may hide the header or force
                        // the slider area's height to 0, and later show animations resize back to
                        // the stored values.
                        ViewGroup.LayoutParams h = findViewById(R.id._header).getLayoutParams();
                        _headerHeight = h.height;
                        View progress = findViewById(R.id._slider_area);
                        if (progress != null) {
                            _progressHeight = progress.getLayoutParams().height;
                        }
                        // Applied without animation so the screen opens directly in its configured
                        // layout.
                        setupHeaderVisibility(false);
                        setupStatusbarVisibility();
                        setupProgressVisibility(false);

                        // Setup frost area.
                        View frost = findViewById(R.id._frost);
                        if (frost != null) {
                            // With the no-frost preference, the frost area gets the flat
                            // translucent NO_FROST_COLOR instead of the frosted_glass drawable.
                            // The same choice is repeated when the setup checkbox changes.
                            if (Preferences.Current().PlayerScreen_NoFrost()) {
                                frost.setBackgroundColor(Color.parseColor(NO_FROST_COLOR));
                            } else {
                                frost.setBackgroundResource(R.drawable.frosted_glass);
                            }
                        }

                        // Tapping the small show-progress view expands the slider area from 0 to
                        // _progressHeight and fades the tapped view out. It then restarts the
                        // 5-second auto-hide timer, so the slider collapses again while auto-hide
                        // stays on. The tap does nothing if the slider area is already visible.
                        View showProgress = findViewById(R.id._show_progress);
                        if (showProgress != null) {
                            showProgress.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    InteractionLogging.Action(PlayerActivityNew.this, "ShowProgress", "Click");
                                    View h = findViewById(R.id._slider_area);
                                    if (h.getVisibility() != View.VISIBLE) {
                                        ResizeAnimation a = new ResizeAnimation(h, 0, _progressHeight);
                                        h.setVisibility(View.VISIBLE);
                                        h.startAnimation(a);
                                        View showProgress = findViewById(R.id._show_progress);
                                        if (showProgress != null) {
                                            Animation fadeOut = AnimationUtils.loadAnimation(PlayerActivityNew.this,
                                                    R.anim.fade_out);
                                            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    View showProgress = findViewById(R.id._show_progress);
                                                    if (showProgress != null) {
                                                        showProgress.setVisibility(View.GONE);
                                                    }
                                                    resetProgressAutohideTimer();
                                                }
                                            });
                                            showProgress.startAnimation(fadeOut);
                                        }
                                    }
                                }
                            });
                        }

                        // Kept so onResume can hand it to CastManager and onPause can detach it
                        // when finishing.
                        mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.Error.Write(e);
            finish();
        }
    }

    @Override
    protected void OnServiceConnected() {
        super.OnServiceConnected();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dispose();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initialize(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMediaRouteButton != null && isFinishing()) {
            CastManager.Current().setupMediaRouteButton(null);
        }
        View v = findViewById(R.id._player);
        if (v != null && Preferences.Current().PlayerScreen_KeepOn()) {
            v.setKeepScreenOn(false);
        }
    }

    @Override
    protected boolean hasScreenSetup() {
        return true;
    }

    /**
     * Translucent black for the frost area when the no-frost preference is on, used instead of the
     * frosted_glass drawable.
     */
    private static final String NO_FROST_COLOR = "#66000000";

    @Override
    public void postButtonsTint(CenterPixelColor ccolor) {
        int color = ccolor.getCGAColor();
        ImageView btn = (ImageView) findViewById(R.id._btn_next);
        if (btn != null) {
            btn.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            Logger.Warn.Write("postButtonsTint", "Button not found");
        }

        btn = (ImageView) findViewById(R.id._btn_prev);
        if (btn != null) {
            btn.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        btn = (ImageView) findViewById(R.id._btn_play_pause);
        if (btn != null) {
            btn.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        CircularSeekBar v = (CircularSeekBar) findViewById(R.id._volume);
        if (v != null) {
            v.setPointerColor(color);
            v.setPointerHaloColor(Color.parseColor("#DDDDDD"));
        }

        v = (CircularSeekBar) findViewById(R.id._round_progress);
        if (v != null) {
            v.setCircleProgressColor(color);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            setTitlebarColor(color);
        }
    }

    /**
     * Replaces the contents of _control_box_right with the big or normal control layout, according
     * to PlayerScreen_BigButton. With inflateOnly false, the swapped-in views are then re-found,
     * re-tinted, rewired and given the current play/pause icon. That lets a layout switch from the
     * setup screen keep the tint and behavior. Nothing happens if the container is missing.
     */
    private void inflateControlBlock(boolean inflateOnly) {
        FrameLayout vstub = (FrameLayout) findViewById(R.id._control_box_right);
        if (vstub != null) {
            int color = 0;
            // The color must be read before removeAllViews, while _round_progress still points at
            // the arc being discarded. With inflateOnly true, or no arc, the color stays 0.
            if (!inflateOnly && _round_progress != null) {
                color = _round_progress.getCircleProgressColor();
            }

            vstub.removeAllViews();
            View v;
            if (Preferences.Current().PlayerScreen_BigButton()) {
                v = getLayoutInflater().inflate(R.layout.view_player_control_block_right_big, null);
            } else {
                v = getLayoutInflater().inflate(R.layout.view_player_control_block_right, null);
            }
            vstub.addView(v);

            if (!inflateOnly) {
                _play_pause = (ImageView) findViewById(R.id._btn_play_pause);
                _next = (ImageView) findViewById(R.id._btn_next);
                _prev = (ImageView) findViewById(R.id._btn_prev);
                _round_progress = (CircularSeekBar) findViewById(R.id._round_progress);
                _volumeBar = (MusicVolumeBar) findViewById(R.id._volume);
                if (_round_progress != null) {
                    // The new arc starts at max 100 and progress 0 until the next position event.
                    // When there is no linear progress bar, the elapsed-time label is also reset
                    // to zero time.
                    _round_progress.setMax(100);
                    _round_progress.setProgress(0);
                    if (_progressBar == null) {
                        _currentTimePosition.setText(StringUtil.SecondsToTime(0));
                    }
                }
                CenterPixelColor cc = new CenterPixelColor();
                cc.Value = color;
                postButtonsTint(cc);
                SetupButtonEvents(false);
                // NowPlayingQueue.Current() is dereferenced directly, so a queue must exist
                // whenever the block is rebuilt.
                SetupPlayPause(NowPlayingQueue.Current().GetState());
            }
        }
    }

    /**
     * Rebinds the volume bar, attaching a listener only while casting and clearing it otherwise.
     * It runs on create, on resume and on both cast events, so the bar follows cast start and end.
     */
    private void setupVolumeHandler() {
        _volumeBar = (MusicVolumeBar) findViewById(R.id._volume);
        if (_volumeBar != null) {
            if (!CastManager.Current().isActive()) {
                _volumeBar.setOnMusicVolumeListener(null);
            } else {
                // Cast volume is exposed on a 0 to 10 scale: the cast level is multiplied by 10
                // and truncated, and a bar value is divided by 10 on the way back. Example:
                // getVolume 0.55 gives (int)5.5 = 5, and onChange(7) sends 0.7. Each callback
                // rechecks isActive and returns -1 or false once casting has ended. A throwing
                // getVolume also yields -1.
                _volumeBar.setOnMusicVolumeListener(new MusicVolumeBar.OnMusicVolumeListener() {

                    @Override
                    public int onGetMax() {
                        if (CastManager.Current().isActive()) {
                            return 10;
                        } else {
                            return -1;
                        }
                    }

                    @Override
                    public int onGetCurrent() {
                        int level = -1;
                        if (CastManager.Current().isActive()) {
                            try {
                                // 0->max
                                level = (int) (CastManager.Current().getVolume() * 10);
                            } catch (Throwable e) {
                            }
                        }
                        return level;
                    }

                    @Override
                    public boolean onChange(int volume) {
                        boolean r = false;
                        if (CastManager.Current().isActive()) {
                            double d = (double) volume / 10.0;
                            CastManager.Current().setVolume(d);
                            r = true;
                        }
                        return r;
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the header according to the per-orientation HideTitlebar preference, toggling
     * _action_buttons_shift the opposite way. It acts only when the header's current visibility
     * differs from the target. Without animate, it simply flips both visibilities.
     */
    private void setupHeaderVisibility(boolean animate) {
        View h = findViewById(R.id._header);
        if (Preferences.Current().PlayerScreen_HideTitlebar(isPortrait())) {
            if (h.getVisibility() != View.GONE) {
                if (animate) {
                    // Collapsing: the header shrinks from _headerHeight to 0 and is set GONE once
                    // the animation ends.
                    ResizeAnimation a = new ResizeAnimation(h, _headerHeight, 0);
                    a.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            View h = findViewById(R.id._header);
                            if (h != null) {
                                h.setVisibility(View.GONE);
                            }
                        }
                    });
                    h.startAnimation(a);
                    View actionButtonsShiftArea = findViewById(R.id._action_buttons_shift);
                    if (actionButtonsShiftArea != null) {
                        final ResizeAnimation actionButtonsShiftAnimation = new ResizeAnimation(actionButtonsShiftArea,
                                0, _headerHeight);
                        // An Animation keeps a single listener, so this one replaces the listener
                        // set just above. It still hides the header at the end, and it also makes
                        // the shift area visible as the animation starts. Meanwhile the shift area
                        // grows from 0 to _headerHeight.
                        a.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                View v = findViewById(R.id._action_buttons_shift);
                                if (v != null) {
                                    v.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                View h = findViewById(R.id._header);
                                if (h != null) {
                                    h.setVisibility(View.GONE);
                                }
                            }
                        });
                        actionButtonsShiftArea.startAnimation(actionButtonsShiftAnimation);
                    }

                } else {
                    h.setVisibility(View.GONE);
                    View actionButtonsShiftArea = findViewById(R.id._action_buttons_shift);
                    if (actionButtonsShiftArea != null) {
                        actionButtonsShiftArea.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (h.getVisibility() != View.VISIBLE) {
                if (animate) {
                    // Expanding: the header's height is forced to 1 and a layout requested, then
                    // it is made visible and animated from 0 to _headerHeight.
                    ResizeAnimation a = new ResizeAnimation(h, 0, _headerHeight);
                    h.getLayoutParams().height = 1;
                    h.requestLayout();
                    h.setVisibility(View.VISIBLE);
                    h.startAnimation(a);

                    View actionButtonsShiftArea = findViewById(R.id._action_buttons_shift);
                    if (actionButtonsShiftArea != null) {
                        final ResizeAnimation actionButtonsShiftAnimation = new ResizeAnimation(actionButtonsShiftArea,
                                _headerHeight, 0);
                        // The shift area shrinks from _headerHeight to 0 alongside the header.
                        // When the header's animation ends, the shift area is set GONE and the
                        // header is confirmed VISIBLE.
                        a.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                View v = findViewById(R.id._action_buttons_shift);
                                if (v != null) {
                                    v.setVisibility(View.GONE);
                                }
                                View h = findViewById(R.id._header);
                                if (h != null) {
                                    h.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        actionButtonsShiftArea.startAnimation(actionButtonsShiftAnimation);
                    }
                } else {
                    h.setVisibility(View.VISIBLE);
                    View actionButtonsShiftArea = findViewById(R.id._action_buttons_shift);
                    if (actionButtonsShiftArea != null) {
                        actionButtonsShiftArea.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The per-orientation LED preference, read by setupStatusbarVisibility.
     */
    protected boolean isLedViewVisible() {
        return Preferences.Current().PlayerScreen_ShowLED(isPortrait());
    }

    /**
     * Re-finds the LED view and its area, then either shows and binds them or hides and unbinds
     * them, so binding always matches visibility. Nothing happens if the layout has no LED view.
     */
    private void setupStatusbarVisibility() {
        _leds = (PlayerStatusLedsView) findViewById(R.id._player_status_leds);
        if (_leds != null) {
            _ledArea = findViewById(R.id._led_area);
            if (!isLedViewVisible()) {
                if (_ledArea != null) {
                    _ledArea.setVisibility(View.GONE);
                }
                _leds.setVisibility(View.GONE);
                _leds.unbind();
            } else {
                if (_ledArea != null) {
                    _ledArea.setVisibility(View.VISIBLE);
                }
                _leds.setVisibility(View.VISIBLE);
                _leds.bind();
            }
        }
    }

    /**
     * Collapses or restores the slider area according to the per-orientation auto-hide preference.
     * The small show-progress view acts as the handle that brings the slider back.
     */
    private void setupProgressVisibility(boolean animate) {
        View h = findViewById(R.id._slider_area);
        if (h != null) {
            if (Preferences.Current().PlayerScreen_AutoHideProgressbar(isPortrait())) {
                // The hidden state is INVISIBLE rather than GONE, and this check relies on it.
                // Once the slider is collapsed, later calls, including another firing of the
                // auto-hide timer, see INVISIBLE and do nothing.
                if (h.getVisibility() != View.INVISIBLE) {
                    if (animate) {
                        ResizeAnimation a = new ResizeAnimation(h, _progressHeight, 0);
                        a.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            // After collapsing, the show-progress view fades in and the auto-hide
                            // timer restarts. That timer's run calls this method again, and the
                            // INVISIBLE check turns the call into a no-op.
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                findViewById(R.id._slider_area).setVisibility(View.INVISIBLE);
                                View showProgress = findViewById(R.id._show_progress);
                                if (showProgress != null) {
                                    Animation fadeIn = AnimationUtils.loadAnimation(PlayerActivityNew.this,
                                            R.anim.fade_in);
                                    showProgress.setVisibility(View.VISIBLE);
                                    showProgress.startAnimation(fadeIn);
                                    resetProgressAutohideTimer();
                                }
                            }
                        });
                        h.startAnimation(a);
                    } else {
                        if (h != null) {
                            // Without animation, the height is forced to 0 so the invisible area
                            // takes no space, and the show-progress view appears at once.
                            ViewGroup.LayoutParams p = h.getLayoutParams();
                            p.height = 0;
                            h.setLayoutParams(p);
                            h.setVisibility(View.INVISIBLE);
                            View showProgress = findViewById(R.id._show_progress);
                            if (showProgress != null) {
                                showProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else {
                // With auto-hide off, the slider grows back to the stored _progressHeight and the
                // show-progress view fades out, ending GONE.
                if (h != null && h.getVisibility() != View.VISIBLE) {
                    if (animate) {
                        ResizeAnimation a = new ResizeAnimation(h, 0, _progressHeight);
                        h.setVisibility(View.VISIBLE);
                        h.startAnimation(a);
                        View showProgress = findViewById(R.id._show_progress);
                        if (showProgress != null) {
                            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    View showProgress = findViewById(R.id._show_progress);
                                    if (showProgress != null) {
                                        showProgress.setVisibility(View.GONE);
                                    }
                                }
                            });
                            showProgress.startAnimation(fadeOut);
                        }
                    } else {
                        h.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onScreenSetup() {
        CheckBox c = (CheckBox) findViewById(R.id._screen_setup_titlebar);
        if (c != null) {
            c.setChecked(Preferences.Current().PlayerScreen_HideTitlebar(isPortrait()));
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    InteractionLogging.Action(PlayerActivityNew.this, "ScreenSetupTitlebar", "Click");
                    Preferences.Current().PlayerScreen_HideTitlebar(isPortrait(), isChecked);
                    // Animated, so toggling slides the header in or out instead of jumping.
                    setupHeaderVisibility(true);
                }
            });
        }

        c = (CheckBox) findViewById(R.id._screen_setup_progress);
        if (c != null) {
            c.setChecked(Preferences.Current().PlayerScreen_AutoHideProgressbar(isPortrait()));
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    InteractionLogging.Action(PlayerActivityNew.this, "ScreenSetupProgress", "Click");
                    Preferences.Current().PlayerScreen_AutoHideProgressbar(isPortrait(), isChecked);
                    // Animated as well; turning auto-hide on collapses the slider immediately
                    // rather than waiting for the timer.
                    setupProgressVisibility(true);
                }
            });
        }

        c = (CheckBox) findViewById(R.id._screen_setup_statusbar);
        if (c != null) {
            c.setChecked(Preferences.Current().PlayerScreen_ShowLED(isPortrait()));
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    InteractionLogging.Action(PlayerActivityNew.this, "ScreenSetupStatusbar", "Click");
                    Preferences.Current().PlayerScreen_ShowLED(isPortrait(), isChecked);
                    setupStatusbarVisibility();
                }
            });
        }

        c = (CheckBox) findViewById(R.id._screen_setup_control_block);
        if (c != null) {
            c.setChecked(Preferences.Current().PlayerScreen_BigButton());
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    InteractionLogging.Action(PlayerActivityNew.this, "ScreenSetupControlBlock", "Click");
                    Preferences.Current().PlayerScreen_BigButton(isChecked);
                    inflateControlBlock(false);
                }
            });
        }
        c = (CheckBox) findViewById(R.id._screen_setup_frost);
        if (c != null) {
            c.setChecked(Preferences.Current().PlayerScreen_NoFrost());
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    InteractionLogging.Action(PlayerActivityNew.this, "ScreenSetupFrost", "Click");
                    Preferences.Current().PlayerScreen_NoFrost(isChecked);
                    View frost = findViewById(R.id._frost);
                    if (frost != null) {
                        if (isChecked) {
                            frost.setBackgroundColor(Color.parseColor(NO_FROST_COLOR));
                        } else {
                            frost.setBackgroundResource(R.drawable.frosted_glass);
                        }
                    }
                    inflateControlBlock(false);
                }
            });
        }
    }

    /**
     * With remove false, finds the view fields and attaches the button, seek bar, thumb,
     * shuffle/repeat and queue listeners. This happens only once per start, because it is skipped
     * while _nowPlayingView is set. With remove true, the same listeners are detached in reverse
     * order, the song info view is disposed, the LEDs are unbound, and every view field is nulled
     * so the next start can bind again. Exceptions are printed and swallowed, leaving fields in
     * whatever state they reached.
     */
    private void initialize(boolean remove) {
        try {
            if (Logger.Warn.IsEnabled) {
                Logger.Warn.Write(this, "",
                        String.format("--------------> Initializing Player windows with remove: %b", remove));
            }
            if (!remove) {
                if (_nowPlayingView == null) {
                    _nowPlayingView = (PlayerSongInfoView) findViewById(R.id._now_playing);
                    if (_nowPlayingView != null) {
                        _nowPlayingView.bind();
                    }
                    _leds = (PlayerStatusLedsView) findViewById(R.id._player_status_leds);
                    _ledArea = findViewById(R.id._led_area);
                    if (_leds != null) {
                        // Only hides the LEDs here; showing and binding them happens in onResume.
                        if (!Preferences.Current().PlayerScreen_ShowLED(isPortrait())) {
                            if (_ledArea != null) {
                                _ledArea.setVisibility(View.GONE);
                            }
                            _leds.setVisibility(View.GONE);
                        }
                    }

                    _shuffle = (ImageView) findViewById(R.id._btn_shuffle);
                    _repeat = (ImageView) findViewById(R.id._btn_repeat);
                    _eq = (ImageView) findViewById(R.id._btn_eq);
                    _crossfade = (ImageView) findViewById(R.id._btn_crossfade);
                    _song_count = (TextView) findViewById(R.id._song_count);
                    _header_title = (TextView) findViewById(R.id._header_title);
                    _header_right = (ImageView) findViewById(R.id._right_button);

                    _thumbsDown = (ImageView) findViewById(R.id._btn_thumb_down);
                    _thumbsUp = (ImageView) findViewById(R.id._btn_thumb_up);

                    _play_pause = (ImageView) findViewById(R.id._btn_play_pause);
                    if (_play_pause != null) {
                        // A long press on play/pause opens the sleep-timer context menu built in
                        // onCreateContextMenu.
                        registerForContextMenu(_play_pause);
                    }
                    _next = (ImageView) findViewById(R.id._btn_next);
                    _prev = (ImageView) findViewById(R.id._btn_prev);
                    _round_progress = (CircularSeekBar) findViewById(R.id._round_progress);
                    _seekBar = (SeekBar) findViewById(R.id._player_slider);
                    _progressBar = (ProgressBar) findViewById(R.id._player_progress);
                    _currentTimePosition = (TextView) findViewById(R.id._player_counter);
                    _totalSongDuration = (TextView) findViewById(R.id._player_counter_total);

                    // Listeners are attached only after every field above is found, because
                    // SetupButtonEvents dereferences the play/pause, next and prev buttons without
                    // null checks.
                    SetupButtonEvents(remove);
                    SetupSeekbarEvents(remove);

                    SetupThumbsEvents(remove);

                    SetupSuffleAndRepeatButtonEvents(remove);

                    // Subscribed last, after every field its callbacks update has been bound.
                    SetupOnNowPlayingQueueEventListener(remove);
                }
            } else {
                // The queue subscription is removed first, so no event callback runs against
                // fields while they are being cleared.
                SetupOnNowPlayingQueueEventListener(remove);
                SetupSuffleAndRepeatButtonEvents(remove);
                SetupThumbsEvents(remove);
                SetupSeekbarEvents(remove);
                SetupButtonEvents(remove);

                if (_nowPlayingView != null)
                    _nowPlayingView.dispose();
                _nowPlayingView = null;

                if (_leds != null)
                    _leds.unbind();
                _leds = null;

                _shuffle = null;
                _repeat = null;
                _eq = null;
                _crossfade = null;

                _song_count = null;
                _header_title = null;
                _header_right = null;

                _play_pause = null;
                _thumbsDown = null;
                _thumbsUp = null;
                _next = null;
                _prev = null;
                _seekBar = null;
                _progressBar = null;
                _round_progress = null;
                _currentTimePosition = null;
                _totalSongDuration = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean onBackClick() {
        boolean rtn = true;
        InteractionLogging.Action(this, "OnBack", "Click");
        if (isNavDrawerOpened()) {
            rtn = super.onBackClick();
        } else {
            View setupView = findViewById(R.id._screen_setup);
            if (_leds != null && _leds.isOpened()) {
                _leds.close();
            } else if (setupView != null && setupView.getVisibility() == View.VISIBLE) {
                closeSetupScreen();
            } else {
                rtn = super.onBackClick();
            }
        }
        return rtn;
    }

    private void dispose() {
        initialize(true);

        // Each release has its own try block, so a failure in one does not skip the other;
        // exceptions are ignored.
        try {
            if (_nowPlayingView != null) {
                _nowPlayingView.dispose();
                _nowPlayingView = null;
            }
        } catch (Exception e) {
        }

        try {
            if (_leds != null) {
                _leds.unbind();
                _leds = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The single pending timer that collapses the slider; null when none is scheduled.
     */
    private Timer _autoHideProgressTimer;

    /**
     * Cancel and purge each have their own catch, so the field is cleared even if either throws.
     */
    private void cancelAutohideProgressTimer() {
        if (_autoHideProgressTimer != null) {
            try {
                _autoHideProgressTimer.cancel();
            } catch (Throwable e) {

            }
            try {
                _autoHideProgressTimer.purge();
            } catch (Throwable e) {

            }
            _autoHideProgressTimer = null;
        }
    }

    /**
     * A 5000 ms delay, used after the user reveals or drags the slider.
     */
    private void resetProgressAutohideTimer() {
        startProgressAutohideTimer(5000);
    }

    /**
     * Does nothing unless auto-hide is on for the current orientation. Any earlier timer is
     * cancelled first, so only the most recent schedule fires. The delay is in milliseconds, as
     * Timer.schedule expects: 3000 from thumb clicks, 5000 from resetProgressAutohideTimer.
     */
    private void startProgressAutohideTimer(long delay) {
        if (Preferences.Current().PlayerScreen_AutoHideProgressbar(isPortrait())) {
            if (_autoHideProgressTimer != null) {
                try {
                    _autoHideProgressTimer.cancel();
                } catch (Throwable e) {

                }
                try {
                    _autoHideProgressTimer.purge();
                } catch (Throwable e) {

                }
                _autoHideProgressTimer = null;
            }

            _autoHideProgressTimer = new Timer();
            _autoHideProgressTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The timer fires on its own thread; the views are changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setupProgressVisibility(true);
                            } catch (Throwable e) {
                            }
                        }
                    });
                }
            }, delay);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (Logger.V.IsEnabled) {
                Logger.V.Write(this, "", "<<<<<<<<<<<<<<<<<<< Connected");
            }
            long currentPlaylistId = GetNowPlayingQueue().Playlist().id;
            // _lastPlaylistId starts at 0, so the first resume only records the id. Example: after
            // recording 42, a resume with id 42 continues, while a resume with id 57 finishes the
            // activity.
            if (_lastPlaylistId != 0 && _lastPlaylistId != currentPlaylistId) {
                // Queue has changed.
                finish();
                return;
            }
            _lastPlaylistId = currentPlaylistId;
            if (mMediaRouteButton != null) {
                CastManager.Current().setupMediaRouteButton(mMediaRouteButton);
            }

            if (_leds != null) {
                if (Preferences.Current().PlayerScreen_ShowLED(isPortrait())) {
                    if (_ledArea != null) {
                        _ledArea.setVisibility(View.VISIBLE);
                    }
                    _leds.setVisibility(View.VISIBLE);
                    _leds.bind();
                } else {
                    if (_ledArea != null) {
                        _ledArea.setVisibility(View.GONE);
                    }
                    _leds.setVisibility(View.GONE);
                }
            }

            // Initialize volume setting.
            setupVolumeHandler();

            // Order matters only loosely. SetupSongCount refreshes the song info view first, and
            // SetupTotalSongDuration resets the bars before SetupSliderPosition moves them to the
            // live position.
            SetupSongCount();
            SetupHeader();
            SetupPlayPause(NowPlayingQueue.Current().GetState());
            SetupNextPrev();
            SetupShuffleButton();
            SetupCrossfadeButton();
            SetupEqualizerButton();
            SetupRepeatButton();
            SetupThumbsButtons();
            SetupTotalSongDuration();

            TrackPlayer cPlayer = GetNowPlayingQueue().get_CurrentTrack();
            if (cPlayer != null && cPlayer.isPrepared() && cPlayer.IsPlaying()) {
                SetupSliderPosition(cPlayer, cPlayer.GetDuration(), cPlayer.GetCurrentPosition());
            }

        } catch (Exception e) {
            finish();
        }
        // The controls are bound again even when the try above finished the activity, as long as
        // the song info view exists.
        if (_nowPlayingView != null) {
            _nowPlayingView.BindControls(true);
        }

        if (_leds != null) {
            _leds.setVisibility(Preferences.Current().PlayerScreen_ShowLED(isPortrait()) ? View.VISIBLE : View.GONE);
        }
        if (_ledArea != null) {
            _ledArea.setVisibility(Preferences.Current().PlayerScreen_ShowLED(isPortrait()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Resets the progress views for the current track: each max becomes its duration and each
     * progress 0. The linear progress bar is shown and the seek bar hidden until
     * SetupSliderPosition finds the track seekable. _totalSongDuration is dereferenced unchecked,
     * so that view must exist when a track is present.
     */
    private void SetupTotalSongDuration() {
        if (GetNowPlayingQueue() != null) {
            TrackPlayer player = GetNowPlayingQueue().get_CurrentTrack();
            if (player != null) {
                int dur = player.GetDuration();
                if (_progressBar != null) {
                    _progressBar.setMax(dur);
                    _progressBar.setProgress(0);
                    _progressBar.setVisibility(View.VISIBLE);
                }
                if (_seekBar != null) {
                    _seekBar.setMax(dur);
                    _seekBar.setProgress(0);
                    _seekBar.setVisibility(View.GONE);
                }
                if (_round_progress != null) {
                    _round_progress.setMax(dur);
                    _round_progress.setProgress(0);
                    if (_progressBar == null) {
                        _currentTimePosition.setText(StringUtil.SecondsToTime(0));
                    }
                }
                _totalSongDuration.setText(StringUtil.SecondsToTime(dur));
            }
        }
    }

    /**
     * Removal checks only _play_pause and then clears next and prev as well, so the three are
     * treated as present together. Attachment dereferences all three directly.
     */
    private void SetupButtonEvents(boolean remove) {
        if (Logger.Warn.IsEnabled) {
            Logger.Warn.Write(this, "", "Setting up events...");
        }
        if (remove) {
            if (_play_pause != null) {
                _play_pause.setOnClickListener(null);
                _next.setOnClickListener(null);
                _prev.setOnClickListener(null);
            }
        } else {
            _play_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        InteractionLogging.Action(PlayerActivityNew.this, "PlayPause", "Click");
                        if (GetNowPlayingQueue() != null) {
                            TrackPlayer player = GetNowPlayingQueue().get_CurrentTrack();
                            // While the queue plays, a track that is still preparing is stopped
                            // rather than paused; otherwise a pause is sent from
                            // "PlayerButtonClick". While not playing, play is sent only if no
                            // track is preparing, so a tap during preparation without playback
                            // does nothing. Keep-screen-on follows each action.
                            if (GetNowPlayingQueue().IsPlaying()) {
                                if (player != null && player.isPreparing) {
                                    EventBus.MediaButtonEvents().stop();
                                } else {
                                    EventBus.MediaButtonEvents().pause("PlayerButtonClick", true);
                                }
                                if (Preferences.Current().PlayerScreen_KeepOn() && findViewById(R.id._player) != null) {
                                    findViewById(R.id._player).setKeepScreenOn(false);
                                }
                            } else if (player == null || !player.isPreparing) {
                                EventBus.MediaButtonEvents().play();
                                if (Preferences.Current().PlayerScreen_KeepOn() && findViewById(R.id._player) != null) {
                                    findViewById(R.id._player).setKeepScreenOn(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.Error.Write(e);
                    }
                }
            });

            _next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InteractionLogging.Action(PlayerActivityNew.this, "Next", "Click");
                    EventBus.MediaButtonEvents().next();
                }
            });

            _prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InteractionLogging.Action(PlayerActivityNew.this, "Prev", "Click");
                    EventBus.MediaButtonEvents().prev();
                }
            });
        }
    }

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. SetupSliderPosition skips all
     * updates while it is set, so position events do not move the thumb under the user's finger.
     */
    private boolean _sliderTouched;

    /**
     * A no-op when the layout has no seek bar.
     */
    private void SetupSeekbarEvents(boolean remove) {
        if (_seekBar != null) {
            if (remove) {
                if (_seekBar != null) {
                    _seekBar.setOnSeekBarChangeListener(null);
                }
            } else {
                _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        try {
                            resetProgressAutohideTimer();
                            _sliderTouched = false;
                            int pos = seekBar.getProgress();
                            InteractionLogging.Action(PlayerActivityNew.this, "Seek", "StopTrackingTouch", pos);
                            if (GetNowPlayingQueue() != null) {
                                EventBus.MediaButtonEvents().seek(pos);
                            }
                        } catch (Exception e) {
                            Logger.Error.Write(e);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        _sliderTouched = true; // Don't update until change
                                               // event is across.
                        cancelAutohideProgressTimer();
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            if (GetNowPlayingQueue() != null) {
                                TrackPlayer track = GetNowPlayingQueue().get_CurrentTrack();
                                if (track != null) {
                                    _currentTimePosition.setText(StringUtil.SecondsToTime(progress));
                                }
                            }
                        } catch (Exception e) {
                            Logger.Error.Write(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ignored while the user drags and when the duration is 0 or less. The arc and elapsed label
     * always follow the position. The seek bar is shown when the track is seekable, and hidden
     * again when it is not seekable or the queue is crossfading. Both linear bars then take the
     * duration and position, the progress bar only while visible.
     */
    private void SetupSliderPosition(TrackPlayer track, int duration, int current) {
        try {
            if (!_sliderTouched) {
                if (duration > 0) {
                    if (GetNowPlayingQueue() != null) {
                        if (_round_progress != null) {
                            _round_progress.setMax(duration);
                            _round_progress.setProgress(current);
                            _currentTimePosition.setText(StringUtil.SecondsToTime(current));
                        }

                        if (_progressBar != null && _seekBar != null) {
                            // Example: for a seekable track during a crossfade, the seek bar is
                            // shown here and then hidden by the next check, so the net result is
                            // the plain progress bar. Without a crossfade, the seek bar stays.
                            if (_seekBar.getVisibility() != View.VISIBLE) {
                                if (track.isSeekable()) {
                                    _seekBar.setVisibility(View.VISIBLE);
                                    _seekBar.setEnabled(true);
                                    _progressBar.setVisibility(View.GONE);
                                }
                            }
                            if (_seekBar.getVisibility() == View.VISIBLE) {
                                if (!track.isSeekable() || GetNowPlayingQueue().Crossfading) {
                                    _seekBar.setVisibility(View.GONE);
                                    _progressBar.setVisibility(View.VISIBLE);
                                }
                            }

                            if (_progressBar.getVisibility() == View.VISIBLE) {
                                _progressBar.setMax(duration);
                            }
                            _seekBar.setMax(duration);
                            if (_progressBar.getVisibility() == View.VISIBLE) {
                                _progressBar.setProgress(current);
                            }
                            _seekBar.setProgress(current);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.Error.Write(e);
        }
    }

    /**
     * Also refreshes the song info view, which must be bound. The label is position plus one over
     * queue size; for example, position 0 in a queue of 12 shows "1/12".
     */
    private void SetupSongCount() {
        if (GetNowPlayingQueue() != null) {
            _nowPlayingView.refresh();
            int pos = GetNowPlayingQueue().pos();
            _song_count.setText(String.format("%d/%d", pos + 1, GetNowPlayingQueue().size()));
        }
    }

    /**
     * Icon for the header's right button, applied by SetupHeader on each resume.
     */
    protected int getDefaultHeaderRightImageResourceId() {
        return R.drawable.menu_playlist;
    }

    /**
     * Sets the upper-cased playlist name as the title and makes the right button open the queue
     * screen. The listener is replaced on every resume, and open failures are swallowed.
     */
    private void SetupHeader() {
        if (GetNowPlayingQueue() != null) {
            _header_title.setText(GetNowPlayingQueue().GetCurrentPlaylistName().toUpperCase());
            try {
                _header_right.setImageResource(getDefaultHeaderRightImageResourceId());
            } catch (Throwable e) {
            }
            _header_right.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        InteractionLogging.Action(PlayerActivityNew.this, "HeaderRight", "Click");
                        NowPlayingQueueActivity.open(PlayerActivityNew.this);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * The button is visible only when CanRepeat, and INVISIBLE keeps its space otherwise. Mode 0
     * shows the white repeat icon, mode 1 the same icon in green, and mode 2 the repeat1 icon in
     * green. Other modes leave the tint and icon unchanged. A disabled button is grayed whatever
     * the mode.
     */
    private void SetupRepeatButton() {
        if (GetNowPlayingQueue() != null) {
            _repeat.setVisibility(GetNowPlayingQueue().CanRepeat() ? View.VISIBLE : View.INVISIBLE);
            switch (GetNowPlayingQueue().GetRepeatMode()) {
            case 0:
                _repeat.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                try {
                    _repeat.setImageResource(R.drawable.menu_repeat);
                } catch (Throwable e) {
                }
                break;
            case 1:
                _repeat.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                try {
                    _repeat.setImageResource(R.drawable.menu_repeat);
                } catch (Throwable e) {
                }
                break;
            case 2:
                _repeat.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                try {
                    _repeat.setImageResource(R.drawable.menu_repeat1);
                } catch (Throwable e) {
                }
                break;
            }
            if (!_repeat.isEnabled()) {
                _repeat.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void SetupThumbsButtons() {
        if (GetNowPlayingQueue() != null) {
            TrackPlayer current = GetNowPlayingQueue().get_CurrentTrack();
            if (current != null) {
                EnableThumbButtons(current);
            }
        }
    }

    /**
     * Colors the thumb buttons from the track's status. Statuses -1 to -4 give a red thumb down
     * and a white thumb up, 1 gives a green thumb up and a white thumb down, and anything else
     * whites both. A null track falls back to the current one. For playlists of type 20 the
     * thumb-down button is hidden. Any Throwable is swallowed.
     */
    private void EnableThumbButtons(TrackPlayer current) {
        try {
            if (current == null && GetNowPlayingQueue() != null) {
                current = GetNowPlayingQueue().get_CurrentTrack();
            }
            if (current != null) {
                switch (current.get_Item().GetStatus()) {
                case -1:
                case -2:
                case -3:
                case -4:
                    _thumbsDown.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    _thumbsUp.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    break;
                case 1:
                    _thumbsUp.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                    _thumbsDown.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    break;
                default:
                    _thumbsDown.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    _thumbsUp.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    break;
                }
            }
            if (GetNowPlayingQueue().Playlist().Type() == 20) {
                _thumbsDown.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Removal checks only _thumbsUp and then clears both listeners. Any Throwable, such as a
     * missing button during attachment, is swallowed.
     */
    private void SetupThumbsEvents(boolean remove) {
        try {
            if (remove) {
                if (_thumbsUp != null) {
                    _thumbsUp.setOnClickListener(null);
                    _thumbsDown.setOnClickListener(null);
                }
            } else {
                // Thumb up shortens auto-hide to 3 seconds, asks for the next ad and thumbs up the
                // current track. It then always shows "Nice Song!", unlike the popup path, which
                // checks the status first, and recolors the buttons.
                _thumbsUp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            InteractionLogging.Action(PlayerActivityNew.this, "ThumbUp", "Click");
                            startProgressAutohideTimer(3000);
                            RequestNextAd(true);
                            NowPlayingQueue.Current().thumbUp(NowPlayingQueue.Current().get_CurrentTrack(), null);
                            PopText.show(PlayerActivityNew.this, "Nice Song!", 0).show();
                            EnableThumbButtons(NowPlayingQueue.Current().get_CurrentTrack());
                        } catch (Exception e) {
                        }
                    }
                });

                // Thumb down passes no completion callback and does not recolor here. The queue
                // subscription's OnPlaylistItemStatusChanged recolors the buttons when that event
                // fires.
                _thumbsDown.setOnClickListener(new View.OnClickListener() {

                    @SuppressLint("InlinedApi")
                    @Override
                    public void onClick(View v) {
                        try {
                            InteractionLogging.Action(PlayerActivityNew.this, "ThumbDown", "Click");
                            startProgressAutohideTimer(3000);
                            NowPlayingQueue.Current().thumbDown(PlayerActivityNew.this, NowPlayingQueue.Current().get_CurrentTrack(), null);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Shuffled shows green and unshuffled white, and a disabled button is gray instead. The button
     * is INVISIBLE when the queue cannot shuffle.
     */
    private void SetupShuffleButton() {
        if (GetNowPlayingQueue() != null) {
            _shuffle.setVisibility(GetNowPlayingQueue().CanShuffle() ? View.VISIBLE : View.INVISIBLE);
            if (GetNowPlayingQueue().is_shuffled()) {
                _shuffle.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
            } else {
                _shuffle.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
            if (!_shuffle.isEnabled()) {
                _shuffle.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Mode 0 is white, mode 1 green and mode 2 red. The click handler's messages pair them as: 0
     * for mixes and shuffles, 1 for all, 2 disabled.
     */
    private void SetupCrossfadeButton() {
        if (GetNowPlayingQueue() != null && _crossfade != null) {
            switch (GetNowPlayingQueue().GetCrossfadeMode()) {
            case 0:
                _crossfade.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                _crossfade.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                _crossfade.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                break;
            }
        }
    }

    /**
     * Shown only on API 9 and up while not casting; the cast events toggle it the same way.
     */
    private void SetupEqualizerButton() {
        if (_eq != null) {
            if (Build.VERSION.SDK_INT >= 9 && !CastManager.Current().isActive()) {
                _eq.setVisibility(View.VISIBLE);
            } else {
                _eq.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        int interval = -1;
        if (id == R.id._timer_disabled) {
            interval = -1;
        } else if (id == R.id._timer_song_end) {
            interval = -999;
        } else if (id == R.id._timer_15) {
            interval = 15;
        } else if (id == R.id._timer_30) {
            interval = 30;
        } else if (id == R.id._timer_60) {
            interval = 60;
        } else if (id == R.id._timer_120) {
            interval = 120;
        } else if (id == R.id._timer_180) {
            interval = 180;
        } else if (id == R.id._timer_240) {
            interval = 240;
        }
        InteractionLogging.Action(this, "Timer", "Selected", interval);
        GA.sendView("TimerSet_" + interval);
        Preferences.Current().SleepInterval(interval);
        EventBus.QueueEvents().setSleepTimer(interval);

        return true;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v != null && v.getId() == R.id._btn_play_pause) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.sleep_timer_menu, menu);
            menu.setHeaderTitle("Set sleep timer");
            int interval = Preferences.Current().SleepInterval();
            MenuItem item;
            switch (interval) {
            case -999:
                item = menu.findItem(R.id._timer_song_end);
                break;
            case 15:
                item = menu.findItem(R.id._timer_15);
                break;
            case 30:
                item = menu.findItem(R.id._timer_30);
                break;
            case 60:
                item = menu.findItem(R.id._timer_60);
                break;
            case 120:
                item = menu.findItem(R.id._timer_120);
                break;
            case 180:
                item = menu.findItem(R.id._timer_180);
                break;
            case 240:
                item = menu.findItem(R.id._timer_240);
                break;
            case -1:
            default:
                item = menu.findItem(R.id._timer_disabled);
                break;
            }
            if (item != null) {
                item.setChecked(true);
            }
        }
    }

    @Override
    protected boolean LimitAdRefresh() {
        return false;
    }

    /**
     * Playlist id seen at the last resume; 0 means none has been recorded yet.
     */
    private long _lastPlaylistId = 0;

    /**
     * On removal, the block runs only when _shuffle is set, then clears each of the four listeners
     * whose view exists. On attachment, each listener is added only if its view is present.
     */
    private void SetupSuffleAndRepeatButtonEvents(boolean remove) {
        if (remove) {
            if (_shuffle != null) {
                if (_eq != null) {
                    _eq.setOnClickListener(null);
                }
                if (_crossfade != null) {
                    _crossfade.setOnClickListener(null);
                }
                if (_shuffle != null) {
                    _shuffle.setOnClickListener(null);
                }
                if (_repeat != null) {
                    _repeat.setOnClickListener(null);
                }
            }
        } else {
            if (_eq != null) {
                _eq.setOnClickListener(new View.OnClickListener() {

                    @SuppressLint("InlinedApi")
                    @Override
                    public void onClick(View v) {
                        try {
                            // The internal equalizer dims the screen and opens ActivityEq. The
                            // external path sends the standard audio-effect control panel intent
                            // with the track's audio session, and only when the session id is
                            // non-negative. If starting it throws, for example because no
                            // installed app handles the intent, an explanatory dialog is shown. A
                            // failure to show that dialog is ignored.
                            if (Preferences.Current().UseInternalEqualizer()) {
                                InteractionLogging.Action(PlayerActivityNew.this, "InternalEq", "Click");
                                dimScreen(true, true);
                                Intent eqI = new Intent(v.getContext(), ActivityEq.class);
                                startActivityForResult(eqI, 0);
                            } else {
                                InteractionLogging.Action(PlayerActivityNew.this, "ExternalEq", "Click");
                                TrackPlayer player = GetNowPlayingQueue().get_CurrentTrack();
                                if (player != null && player.GetAudioSessionID() >= 0) {
                                    try {
                                        Logger.Error.Write(this, "", "Opening SoundFX Equalizer...");
                                        Intent i = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                                        i.putExtra("android.media.extra.AUDIO_SESSION", player.GetAudioSessionID());
                                        startActivityForResult(i, 0);
                                    } catch (Exception e) {
                                        try {
                                            AlertDialog.Builder alert = DialogUtility.getDialogBuilder(PlayerActivityNew.this);
                                            alert.setTitle("Equalizer not found.");
                                            alert.setMessage("SoundFX compatible Equalizer not found. " + MyApp.Name
                                                    + " player will use any SoundFX compatible equalizer installed from Android application store.");
                                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alert.show();
                                        } catch (Exception e2) {
                                            // Exit w/o any message.
                                        }

                                    }
                                } else {
                                    Logger.Error.Write(this, "",
                                            "Not opening SoundFX equalizer because either player is null or session id is uninown.");
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            }

            if (_crossfade != null) {
                _crossfade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            InteractionLogging.Action(PlayerActivityNew.this, "Crossfade", "Click");
                            // Cycles the crossfade mode 0 to 1 to 2 and back to 0, announcing the
                            // new mode, then recolors the button.
                            switch (GetNowPlayingQueue().GetCrossfadeMode()) {
                            case 0:
                                GetNowPlayingQueue().SetCrossfadeMode(1);
                                PopText.show(PlayerActivityNew.this, "Crossfade enabled for ALL.", 1)
                                        .show();
                                break;
                            case 1:
                                GetNowPlayingQueue().SetCrossfadeMode(2);
                                PopText.show(PlayerActivityNew.this, "Crossfade DISABLED.", 1).show();
                                break;
                            case 2:
                                GetNowPlayingQueue().SetCrossfadeMode(0);
                                PopText.show(PlayerActivityNew.this, "Crossfade enabled for Mixes and Shuffles.",
                                        1).show();
                                break;
                            }
                            SetupCrossfadeButton();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            if (_shuffle != null) {
                _shuffle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            InteractionLogging.Action(PlayerActivityNew.this, "Shuffle", "Click");
                            // Refused with a toast while the queue is busy. Otherwise playback
                            // stops first, and ToggleShuffle runs in the LongTask's DoWork. On
                            // completion the new state is announced, the controls are refreshed if
                            // still bound, and playback starts again.
                            if (GetNowPlayingQueue().IsBusy) {
                                PopText.show(PlayerActivityNew.this, "Queue is busy. Try again later", 0).show();
                            } else {
                                LongTask<String, String, String> task = new LongTask<String, String, String>(
                                        PlayerActivityNew.this, "Please wait...") {
                                    @Override
                                    protected String DoWork(String... params) throws Throwable {
                                        if (GetNowPlayingQueue() != null) {
                                            GetNowPlayingQueue().ToggleShuffle();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void Completed(String result) {
                                        try {
                                            if (GetNowPlayingQueue() != null) {
                                                if (GetNowPlayingQueue().is_shuffled()) {
                                                    PopText.show(PlayerActivityNew.this, "Shuffle ON",
                                                            0).show();
                                                } else {
                                                    PopText.show(PlayerActivityNew.this, "Shuffle OFF",
                                                            0).show();
                                                }
                                                // Refreshed only while the song info view is set; it
                                                // is nulled when the activity stops during the task.
                                                if (_nowPlayingView != null) {
                                                    SetupShuffleButton();
                                                    SetupCrossfadeButton();
                                                    SetupEqualizerButton();
                                                    SetupNextPrev();
                                                    SetupSongCount();
                                                }
                                                EventBus.MediaButtonEvents().play();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }

                                };
                                EventBus.MediaButtonEvents().stop();
                                task.Start();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
            if (_repeat != null) {
                _repeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Toggles first, then reads the new mode: 0 announces none, 1 the
                            // playlist and 2 one song. The button is repainted only while bound.
                            InteractionLogging.Action(PlayerActivityNew.this, "Repeat", "Click");
                            if (GetNowPlayingQueue() != null) {
                                GetNowPlayingQueue().ToggleRepeatMode();
                                switch (GetNowPlayingQueue().GetRepeatMode()) {
                                case 0:
                                    PopText.show(PlayerActivityNew.this, "Repeat NONE", 0).show();
                                    break;
                                case 1:
                                    PopText.show(PlayerActivityNew.this, "Repeat Playlist", 0).show();
                                    break;
                                case 2:
                                    PopText.show(PlayerActivityNew.this, "Repeat One Song", 0).show();
                                    break;
                                }
                                if (_nowPlayingView != null) {
                                    SetupRepeatButton();
                                }
                            }
                        } catch (Exception e) {
                            Logger.Error.Write(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * State 1 is treated as playing; any other state as not playing. When not playing, the play
     * icon is shown, and for a seekable track the progress bar copies the seek bar's max and
     * progress before replacing it, so the displayed position does not jump. Keep-screen-on is
     * cleared. When playing, the pause icon is shown, the seek bar is enabled and shown for a
     * seekable track, and the screen is kept on if preferred.
     */
    protected void SetupPlayPause(int state) {
        if (GetNowPlayingQueue() != null) {
            TrackPlayer track = GetNowPlayingQueue().get_CurrentTrack();
            if (state != 1) {
                if (_play_pause != null) {
                    _play_pause.setImageResource(R.drawable.menu_play);
                    if (_progressBar != null && _seekBar != null) {
                        if (track != null) {
                            if (track.isSeekable()) {
                                _progressBar.setMax(_seekBar.getMax());
                                _progressBar.setProgress(_seekBar.getProgress());
                                _seekBar.setVisibility(View.GONE);
                                _progressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                View v = findViewById(R.id._player);
                if (v != null && Preferences.Current().PlayerScreen_KeepOn()) {
                    v.setKeepScreenOn(false);
                }
            } else {
                if (_play_pause != null) {
                    _play_pause.setImageResource(R.drawable.menu_pause);
                    if (_progressBar != null && _seekBar != null) {
                        if (track != null) {
                            if (track.isSeekable()) {
                                _seekBar.setVisibility(View.VISIBLE);
                                _seekBar.setEnabled(true);
                                _progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                }
                if (Preferences.Current().PlayerScreen_KeepOn()) {
                    View v = findViewById(R.id._player);
                    if (v != null) {
                        v.setKeepScreenOn(true);
                    }
                }
            }
        }
    }

    /**
     * Enables next and prev from CanMoveNext and CanMovePrev. Both buttons are dereferenced
     * directly.
     */
    private void SetupNextPrev() {
        if (GetNowPlayingQueue() != null) {
            if (GetNowPlayingQueue().CanMoveNext()) {
                _next.setEnabled(true);
            } else {
                _next.setEnabled(false);
            }
            if (GetNowPlayingQueue().CanMovePrev()) {
                _prev.setEnabled(true);
            } else {
                _prev.setEnabled(false);
            }
        }
    }

    /**
     * Creating the bus only while _eventBus is null keeps a single subscription. Without a queue,
     * only a warning is logged and no subscription is made, so event-driven updates wait for the
     * next start. Removal disposes the bus and nulls it.
     */
    private void SetupOnNowPlayingQueueEventListener(boolean remove) {
        if (Logger.Warn.IsEnabled) {
            Logger.Warn.Write(this, "", String.format("Setting up queue events... %b", remove));
        }
        if (remove) {
            if (GetNowPlayingQueue() != null && Logger.V.IsEnabled)
                Logger.V.Write(this, "", "REMOVING EVENTS");
            if (_eventBus != null) {
                _eventBus.dispose();
            }
            _eventBus = null;
        } else {
            if (GetNowPlayingQueue() == null) {
                Logger.Warn.Write(this, "", "Service is not yet set.");
            } else {
                if (_eventBus == null)
                {
                    // Subscribes to every action (ACTION_ALL). Each override maps one queue event
                    // onto the Setup methods that onResume also calls.
                    _eventBus = new NowPlayingQueueEventBus(this, true, NowPlayingQueueEventBus.ACTION_ALL) {

                        @Override
                        protected void OnPlaylistItemStatusChanged() {
                            EnableThumbButtons(null);
                        }

                        @Override
                        protected void OnCastStarted() {
                            try {
                                InteractionLogging.Action(PlayerActivityNew.this, "EventQueue", "OnCastStarted");
                                setupVolumeHandler();
                                if (_eq != null) {
                                    _eq.setVisibility(View.GONE);
                                }
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        protected void OnCastEnded() {
                            try {
                                InteractionLogging.Action(PlayerActivityNew.this, "EventQueue", "OnCastEnded");
                                setupVolumeHandler();
                                if (_eq != null) {
                                    _eq.setVisibility(View.VISIBLE);
                                }
                            } catch (Throwable e) {
                            }
                        }

                        @Override
                        public void OnTrackChanged(TrackPlayer track) {
                            if (track != null)
                                Logger.I.Write(this, "",
                                        "Player Screen received Track Changed event: " + track.get_Item().Track.n);
                            else
                                Logger.I.Write(this, "", "Player Screen received Track Changed event.");

                            try {
                                if (track == null) {
                                    finish();
                                } else {
                                    SetupPlayPause(NowPlayingQueue.Current().GetState());
                                    SetupSongCount();
                                    SetupNextPrev();
                                    SetupTotalSongDuration();
                                    SetupThumbsButtons();
                                }
                            } catch (Exception e) {
                                Logger.Error.Write(e);
                            }
                        }

                        @Override
                        public void OnStateChanged(TrackPlayer track, int state) {
                            if (Logger.I.IsEnabled) {
                                Logger.I.Write(this, "", "State changed: " + state);
                            }
                            SetupPlayPause(state);
                        }

                        @Override
                        public void OnPositionChanged(TrackPlayer track, int currentPosition, int totalLength) {
                            SetupSliderPosition(track, totalLength, currentPosition);
                        }

                        @Override
                        public void OnMixedSongsAdded(int count, boolean removed, boolean notify) {
                            if (notify) {
                                if (removed) {
                                    if (count == 1) {
                                        PopText.show(PlayerActivityNew.this, String.format("%d song is removed.", count),
                                                0).show();
                                    } else {
                                        PopText.show(PlayerActivityNew.this, String.format("%d songs are removed.",
                                                count), 0).show();
                                    }
                                } else {
                                    if (count == 1) {
                                        PopText.show(PlayerActivityNew.this, String.format("%d song is added.", count),
                                                0).show();
                                    } else if (count == 0) {
                                        PopText.show(PlayerActivityNew.this, "No new songs found.", 0)
                                                .show();
                                    } else {
                                        PopText.show(PlayerActivityNew.this,
                                                String.format("%d songs are added.", count), 0)
                                                .show();
                                    }
                                }
                            }
                            SetupSongCount();
                        }

                        @Override
                        protected void OnFailed(TrackPlayer track, String msg, boolean playNext) {
                            InteractionLogging.Action(PlayerActivityNew.this, "EventQueue", "OnFailed", msg);
                            PopText.show(PlayerActivityNew.this, msg, 1).show();
                        }

                        @Override
                        public void OnBusy(TrackPlayer track, boolean busy) {
                            try {
                                SetupPlayPause(NowPlayingQueue.Current().GetState());
                                TrackPlayer current = GetNowPlayingQueue().get_CurrentTrack();
                                if (current != null && (current.get_Item().Track.id == track.get_Item().Track.id)) {
                                    if (_progressBar != null && _seekBar != null) {
                                        if (busy) {
                                            _seekBar.setVisibility(View.GONE);
                                            _progressBar.setVisibility(View.VISIBLE);
                                            _seekBar.setEnabled(false);
                                        }
                                    }
                                }
                            } catch (Exception ee) {

                            }
                        }

                        @Override
                        public void OnOneMinuteTick() {
                        }
                    };
                }
            }
        }
    }

    /**
     * Asks before clearing the queue. Yes clears it inside a LongTask's DoWork and opens
     * TheWallActivity when the task completes; No only dismisses the dialog. Both choices are
     * logged.
     */
    private void clearQueueDialog() {
        InteractionLogging.OpenDialog("ClearQueue");
        AlertDialog dlg = DialogUtility.getDialogBuilder(this).create();
        dlg.setMessage("You are about to stop playback and clear currently playing queue." + StringUtil.CRLF2
                + "Are you sure?");
        dlg.setTitle("Clear Queue confirmation");
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                InteractionLogging.Action(PlayerActivityNew.this, "ClearQueue", "Yes");

                LongTask<Integer, Integer, Integer> task = new LongTask<Integer, Integer, Integer>(
                        PlayerActivityNew.this, "Clearing queue") {

                    @Override
                    protected Integer DoWork(Integer... params) throws Throwable {
                        GetNowPlayingQueue().clear();
                        return 0;
                    }

                    @Override
                    protected void Completed(Integer result) {
                        TheWallActivity.Open(PlayerActivityNew.this, "clearQueueDialog");
                    }
                };
                task.Start();
            }
        });

        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InteractionLogging.Action(PlayerActivityNew.this, "ClearQueue", "No");
                dialog.dismiss();
            }
        });
        dlg.show();
    }
}
