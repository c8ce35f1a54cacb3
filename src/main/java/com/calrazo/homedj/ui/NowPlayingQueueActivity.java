/*
 * Shows the player's current play queue as a drag-sortable list and lets the user act on each
 * entry. onCreate sets up the header buttons from the queue's state and registers the activity as
 * the list's scroll, click, drop and remove listener. The list is first filled once the service
 * connects. An event bus subscribed in onStart and disposed in onStop refreshes it whenever the
 * track, mix or queue position changes. Tapping a row stores that row's player in _popupPlayer and
 * shows a popup menu whose numeric ids OnPopupMenuItemClicked dispatches. RowItem is a view holder
 * kept in each row's name-view tag; it binds the status icons, download LED and artwork, and
 * ShowArtwork fills in missing art when scrolling stops.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NowPlayingQueueActivity extends ServiceBoundFragmentActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, DragSortListView.DropListener, DragSortListView.RemoveListener {
    /**
     * Dims the caller's screen and then starts this activity with request code 0. The context is
     * cast to both ServiceBoundFragmentActivity and Activity, so any other kind of context throws
     * ClassCastException.
     */
    public static void open(Context context) {
        ((ServiceBoundFragmentActivity) context).dimScreen(true, true);
        Intent i = new Intent(context, NowPlayingQueueActivity.class);
        ((Activity) context).startActivityForResult(i, 0);
    }

    /**
     * Reports false to the base class's navigation hook.
     */
    @Override
    protected boolean supportNavigation() {
        return false;
    }

    /**
     * Created once, lazily, by RefreshList; it stays null until the first refresh completes.
     */
    private Adapter _listAdapter;
    /**
     * Assigned in onCreate; GetListView and onKeyUp look it up again only if it is still null.
     */
    private DragSortListView _list;

    /**
     * Finds the list view on first use and caches it in _list.
     */
    private DragSortListView GetListView() {
        if (_list == null) {
            _list = findViewById(R.id._player_list);
        }

        return _list;
    }

    private ImageView _drawer_header_left;
    private ImageView _drawer_header_right;
    private TextView _drawer_header_title;

    /**
     * The whole setup runs inside one try, so any Throwable, such as a missing view, is logged and
     * closes the activity instead of crashing it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // set the base frame background to transparent
            View frame = findViewById(R.id.content_frame);
            if (frame != null) {
                View parent = (View) frame.getParent();
                if (parent != null) {
                    parent.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // A missing list is only logged here, but the listener calls further down then throw,
            // and the outer catch finishes the activity.
            _list = findViewById(R.id._player_list);
            if (_list == null) {
                Logger.Error.Write(this,"","LIST IS NULL");
            }


            _drawer_header_title = findViewById(R.id._drawer_header_title);
            _drawer_header_left = findViewById(R.id._drawer_header_left_button);
            _drawer_header_right = findViewById(R.id._drawer_right_button);

            // The header title shows the queue's playlist name in upper case.
            if (_drawer_header_title != null) {
                _drawer_header_title.setText(GetNowPlayingQueue().GetCurrentPlaylistName().toUpperCase());
            }

            // Setting the icon is guarded on its own, so a failing image resource does not abort
            // the rest of the setup.
            try {
                if (_drawer_header_left != null) {
                    _drawer_header_left.setImageResource(R.drawable.menu_back);
                }
            } catch (Throwable e) {
            }

            if (_drawer_header_left != null) {
                _drawer_header_left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionLogging.Action(NowPlayingQueueActivity.this, "LeftButton", "Click");
                        finish();
                    }
                });
            }

            // The right button has three states: hidden when the queue cannot be added to; a save
            // icon that opens the save dialog when the queue is not persisted; and a playlist icon
            // that opens the playlist details when it is persisted.
            if (!GetNowPlayingQueue().CanAddToo()) {
                if (_drawer_header_right != null)
                    _drawer_header_right.setVisibility(View.INVISIBLE);
            } else {
                if (!GetNowPlayingQueue().IsPersisted()) {
                    try {
                        if (_drawer_header_right != null) {
                            _drawer_header_right.setImageResource(R.drawable.menu_save);
                        }
                    } catch (Throwable e) {
                    }

                    if (_drawer_header_right != null) {
                        _drawer_header_right.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InteractionLogging.Action(NowPlayingQueueActivity.this, "RightButton", "Click");
                                    // The save dialog opens only when the queue has a playlist;
                                    // click failures are swallowed.
                                    if (GetNowPlayingQueue().Playlist() != null) {
                                        NowPlayingQueueActivity.this.SavePlaylistConfirmationPopup();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                } else {
                    if (_drawer_header_right != null)
                        _drawer_header_right.setImageResource(R.drawable.menu_playlist);
                    if (_drawer_header_right != null) {
                        _drawer_header_right.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InteractionLogging.Action(NowPlayingQueueActivity.this, "RightButton", "Click");
                                    if (GetNowPlayingQueue() != null)
                                        if (GetNowPlayingQueue().Playlist() != null) {
                                            new PlaylistDetailsActivity().Open(NowPlayingQueueActivity.this, GetNowPlayingQueue().Playlist());
                                        }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                }
            }

            // Offline mode hides the right button whichever branch above configured it.
            if (WCFClient.IsOffline()) {
                _drawer_header_right.setVisibility(View.INVISIBLE);
            }

            // The activity handles all four list callbacks itself: scroll state (artwork loading),
            // item click (popup menu), drop (reorder) and remove (delete).
            _list.setOnScrollListener(this);
            _list.setOnItemClickListener(this);
            _list.setDropListener(this);
            _list.setRemoveListener(this);
            try {
                _list.setFastScrollEnabled(true);
            } catch (Throwable ignored) {
            }

            // The title bar is set to black.
            setTitlebarColor(Color.parseColor("#000000"));
        } catch (Throwable ex) {
            Logger.Error.Write(ex);
            finish();
        }
    }


    /**
     * Layout inflated by the base class for this screen.
     */
    @Override
    protected int getContentId() {
        return R.layout.view_queue_drawer_content;
    }

    /**
     * The first refresh waits for the service, because the adapter and RefreshList read the queue
     * through GetNowPlayingQueue.
     */
    @Override
    protected void OnServiceConnected() {
        super.OnServiceConnected();
        RefreshList(true);
    }

    /**
     * Holds a subscription only between onStart and onStop; it is null otherwise.
     */
    private NowPlayingQueueEventBus _eventBus;

    /**
     * Subscribes to queue events while the activity is visible; onStop removes the subscription.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SetupOnNowPlayingQueueEventListener(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SetupOnNowPlayingQueueEventListener(true);
    }

    /**
     * With remove set it disposes and clears the bus. Otherwise it creates one, unless the queue
     * is not available yet, in which case this call subscribes nothing.
     */
    private void SetupOnNowPlayingQueueEventListener(boolean remove) {
        if (Logger.Warn.IsEnabled)
            Logger.Warn.Write(this, "", String.format("Setting up queue events... %b", remove));
        if (remove) {
            if (_eventBus != null)
                _eventBus.dispose();
            _eventBus = null;
        } else {
            if (GetNowPlayingQueue() == null) {
                Logger.Warn.Write(this, "", "Service is not yet set.");
                return;
            }
            // The null check prevents a second subscription if onStart runs again before onStop.
            if (_eventBus == null) {
                // Track changes, mixed songs being added and queue position changes each trigger a
                // non-art refresh; download completion is ignored.
                _eventBus = new NowPlayingQueueEventBus(this, true, NowPlayingQueueEventBus.ACTION_ALL) {
                    @Override
                    public void OnTrackChanged(TrackPlayer track) {
                        NowPlayingQueueActivity.this.RefreshList(false);
                    }

                    @Override
                    public void OnMixedSongsAdded(int count, boolean removed, boolean notify) {
                        NowPlayingQueueActivity.this.RefreshList(false);
                    }

                    @Override
                    public void OnDownloadComplete(TrackPlayer track) {
                    }

                    @Override
                    protected void OnQueuePositionChanged(int currentPosition, int totalLength) {
                        NowPlayingQueueActivity.this.RefreshList(false);
                    }
                };
            }
        }
    }


    /**
     * The argument is accepted but not read here. The adapter is created only on the first call;
     * later calls just notify it of changes, and every call then reloads artwork for the rows on
     * screen.
     */
    private void RefreshList(boolean withArtRefresh) {
        if (GetNowPlayingQueue() != null) {
            if (Logger.Warn.IsEnabled)
                Logger.Warn.Write(this, "", "Refreshing list...");

            // DoWork returns 1 when it has just created the adapter and 0 when one already
            // existed, and Completed branches on that value.
            new LongTask<Integer, Integer, Integer>("") {
                @Override
                protected Integer DoWork(Integer[] params) throws Throwable {
                    int value = 0;
                    if (_listAdapter == null) {
                        _listAdapter = new Adapter(NowPlayingQueueActivity.this);
                        value = 1;
                    }

                    return value;
                }

                @Override
                protected void Completed(Integer result) {
                    // For 0 the existing adapter re-reads the shared queue list; for 1 the new
                    // adapter is attached to the list for the first time.
                    if (result == 0) {
                        _listAdapter.Refresh();
                    } else {
                        if (Logger.Warn.IsEnabled)
                            Logger.Warn.Write(this, "", "Setting up list adapter. Items: " + _listAdapter.getCount());
                        _list.setAdapter(_listAdapter);
                    }

                    int pos = GetNowPlayingQueue().getPlayingPosition();
                    if (Logger.V.IsEnabled)
                        Logger.V.Write(this, "", String.format("Pos: %d, Top: %d, Bottom: %d",
                                pos,
                                _list.getFirstVisiblePosition(),
                                _list.getLastVisiblePosition()));
                    // Scrolling happens only right after the adapter is attached, and only when
                    // the playing row is not fully on screen. For example, pos 40 with rows 0 to 9
                    // visible calls setSelectionFromTop(40, 64) on API 21+, which puts the row 64
                    // px below the top. Because of the >= test, a playing row that is the last
                    // visible one also counts as off screen.
                    if (result > 0 && (pos < _list.getFirstVisiblePosition() || pos >= _list.getLastVisiblePosition())) {
                        if (Build.VERSION.SDK_INT >= 21)
                            _list.setSelectionFromTop(pos, 64);
                        else
                            _list.smoothScrollToPosition(pos);
                    }
                    // Rows whose art is still missing or a placeholder get a callback-driven load,
                    // which covers images that were not ready when bind ran.
                    int count = _list.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View row = _list.getChildAt(i);
                        RowItem.ShowArtwork(row);
                    }
                }
            }.Start(new Integer[0]);
        } else {
            Logger.Error.Write(this, "", "NowPlayingQueue is not ready");
        }
    }

    /**
     * When scrolling stops, artwork is requested for every visible row. A fling clears ArtworkUtil
     * state instead. Touch scrolling does nothing, and all errors are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int count = view.getChildCount();
                for (int i = 0; i < count; i++) {
                    View row = view.getChildAt(i);
                    RowItem.ShowArtwork(row);
                }
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                ArtworkUtil.Clear("SetupListEvents:onScrollStateChanged2");
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Logs the tap and opens the action menu for the tapped queue entry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InteractionLogging.Action(this, "Item", "Click", position);
        onCreateQueueItemPopupMenu(view, position);
    }


    /**
     * Set when a popup opens and read when one of its items is clicked, so each click acts on the
     * row of the most recent popup.
     */
    private TrackPlayer _popupPlayer;

    /**
     * Builds the menu for the row at position. Entries with id 99999999, empty text, false flag
     * and no icon are placed between the groups of actions.
     */
    private void onCreateQueueItemPopupMenu(View row, final int position) {
        _popupPlayer = GetNowPlayingQueue().Queue().get(position);
        if (_popupPlayer == null)
            return;

        List<PopupMenuView.PopupMenuItem> items = new ArrayList<>();

        addPopupItem(items, 1, "Play", true, R.drawable.menu_play);

        // Create Mix, Folder, Share, the thumb actions and Download are offered only online;
        // Delete Cached File is offered only offline.
        if (!WCFClient.IsOffline()) {
            addPopupItem(items, 3, "Create Mix", true, R.drawable.menu_createmix);
        }

        addPopupItem(items, 99999999, "", false, 0);

        addPopupItem(items, 8, "Add To Playlist", true, R.drawable.menu_add_to_playlist);

        addPopupItem(items, 99999999, "", false, 0);

        if (!WCFClient.IsOffline()) {
            addPopupItem(items, 108, "Folder", true, R.drawable.menu_folder);
        }
        addPopupItem(items, 107, "Genre", true, R.drawable.menu_genre);
        addPopupItem(items, 105, "Artist", true, R.drawable.menu_artist);
        addPopupItem(items, 106, "Album", true, R.drawable.menu_album);

        addPopupItem(items, 99999999, "", false, 0);

        if (!WCFClient.IsOffline() && isSharingSongSupported())
            addPopupItem(items, 11, "Share", true, R.drawable.menu_share);

        if (!Settings.IsDemo)
            addPopupItem(items, 200, "Tags & Info", true, R.drawable.menu_info);

        if (!WCFClient.IsOffline()) {
            addPopupItem(items, 99999999, "", false, 0);
            // Both labels use id 22: a row already at status -1 or lower is offered "Cancel Thumb
            // Down" instead of "Thumb Up".
            if (_popupPlayer.get_Item().GetStatus() <= -1) {
                addPopupItem(items, 22, "Cancel Thumb Down", true, R.drawable.menu_thumb_up);
            } else {
                addPopupItem(items, 22, "Thumb Up", true, R.drawable.menu_thumb_up);
            }

            // For playlist type 20 no id-23 entry is added. In a mix, Thumb Down is offered only
            // to rows not already thumbed down; outside a mix, id 23 is a plain Delete.
            if (GetNowPlayingQueue().Playlist().Type() != 20) {
                if (GetNowPlayingQueue().IsMix()) {
                    if (_popupPlayer.get_Item().GetStatus() > -1) {
                        addPopupItem(items, 23, "Thumb Down", true, R.drawable.menu_thumb_down);
                    }
                } else {
                    addPopupItem(items, 23, "Delete", true, R.drawable.menu_delete);
                }
            }
        }
        addPopupItem(items, 99999999, "", false, 0);

        if (WCFClient.IsOffline()) {
            addPopupItem(items, 20, "Delete Cached File", true, R.drawable.menu_delete);
        }

        if (!WCFClient.IsOffline()) {
            // Download requires both the token's download permission and device support.
            if (SecurityToken.AllowDownload)
                if (isDownloadSupported())
                    addPopupItem(items, 6, "Download", true, R.drawable.menu_download);
        }

        InteractionLogging.Action(NowPlayingQueueActivity.this, "POPUP", "Show", position);
        PopupMenuView.show(row, items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent2, View view2, int position2, long id2) {
                try {
                    NowPlayingQueueActivity.this.OnPopupMenuItemClicked(view2, position2);
                } catch (Exception e) {
                    Logger.Error.Write(e);
                }
            }
        });
    }

    /**
     * The track and queue position come from _popupPlayer, not from the clicked view. pos is
     * looked up again in case the queue changed, and Play and Delete act only when it is 0 or
     * more. Every id is also passed on to the base class.
     */
    @Override
    protected boolean OnPopupMenuItemClicked(View view, int id) {
        final Track track = _popupPlayer.get_Item().Track;

        InteractionLogging.Action(NowPlayingQueueActivity.this, "POPUP", "Click", "cmd: " + id, track);
        int pos = GetNowPlayingQueue().getPlayerPosition(_popupPlayer);

        switch (id) {

            // Sends a play request for the entry's current position through the media-button event
            // bus.
            case 1:
                if (pos >= 0)
                    EventBus.MediaButtonEvents().play(pos);
                break;

            case 3:
                new CreateMixActivity().Open(this, MixTypes.Random, track.id, null);
                break;

            // Starts a download request containing this single track id.
            case 6:
                DownloadRequest.CreateForTrack(this, new long[]{track.id});
                break;

            case 8:
                MultiSelectController.addToPlaylist(this, track);
                break;

            case 106:
                new AlbumDetailsActivity().show(this, track.AlbumId());
                break;

            case 105:
                new ArtistAlbumsActivity().show(this, track.ArtistId(), track.ArtistName());
                break;

            case 107:
                new GenresActivity().show(this, track.id);
                break;

            case 108:
                new FolderBrowserActivity().show(this, track);
                break;

            case 11:
                share(track);
                break;

            case 200:
                ActivityTagInfo.show(NowPlayingQueueActivity.this, track.id);
                break;

            // Removes the locally cached file for the track at its current quality.
            case 20:
                track.DeleteLocalFile("By User Action", track.get_Quality(), true);
                break;

            // The list refreshes when the thumb-up task completes. The toast checks the status
            // right after the call returns, so it appears only if the status already reads 1 at
            // that moment.
            case 22:
                GetNowPlayingQueue().thumbUp(_popupPlayer, new LongTask.OnLongTaskComplete<Integer>() {
                    @Override
                    public void OnCompleted(Integer result) {
                        RefreshList(false);
                    }
                });
                if (_popupPlayer.get_Item().GetStatus() == 1) {
                    PopText.show(NowPlayingQueueActivity.this, "Nice Song!", 0).show();
                }
                break;

            // In a mix, a thumb down is sent to the queue and the list refreshes on completion.
            // Otherwise the row is removed through the list view, whose remove callback (remove
            // below) deletes it from the queue.
            case 23:
                if (GetNowPlayingQueue().IsMix()) {
                    GetNowPlayingQueue().thumbDown(this, _popupPlayer, new LongTask.OnLongTaskComplete<Integer>() {
                        @Override
                        public void OnCompleted(Integer result) {
                            RefreshList(false);
                        }
                    });
                } else {
                    if (pos >= 0)
                        _list.removeItem(pos);
                }
                break;
        }
        return super.OnPopupMenuItemClicked(view, id);
    }

    /**
     * Called after a drag ends, with list positions; the queue is reordered first so the refresh
     * shows the new order.
     */
    @Override
    public void drop(int from, int to) {
        GetNowPlayingQueue().move(from, to);
        RefreshList(false);
    }

    /**
     * Deletes the entry at list position which from the queue, then refreshes.
     */
    @Override
    public void remove(int which) {
        GetNowPlayingQueue().delete(which);
        RefreshList(false);
    }

    /**
     * Asks for a playlist name, pre-filled with the queue's current playlist name, and saves the
     * queue under the trimmed name.
     */
    @SuppressLint("InflateParams")
    private void SavePlaylistConfirmationPopup() {
        if (GetNowPlayingQueue() != null) {
            InteractionLogging.OpenDialog("SaveQueue");
            AlertDialog.Builder alert = DialogUtility.getDialogBuilder(this);

            alert.setTitle("Save Playing Queue as Playlist");

            // Set an EditText view to get user input
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.alert_prompt_box, null);

            final EditText input = textEntryView.findViewById(R.id._alert_prompt_text);
            String name = GetNowPlayingQueue().GetCurrentPlaylistName();
            input.setText(name);
            alert.setMessage("Enter Playlist name");
            alert.setView(textEntryView);
            alert.setPositiveButton("Save",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                InteractionLogging.Action(NowPlayingQueueActivity.this, "SaveQueue_Yes", "Click");
                                // Reads the text from the inflated prompt view when Save is
                                // pressed, so any edits the user made are included.
                                EditText input = textEntryView.findViewById(R.id._alert_prompt_text);
                                String newName = input.getText().toString();
                                newName = newName.trim();

                                LongTask<String, Integer, String> task = new LongTask<String, Integer, String>(NowPlayingQueueActivity.this, "Saving playlist. Please wait...") {
                                    @Override
                                    protected String DoWork(String... params) {
                                        try {
                                            if (params[0].length() > 0) {
                                                GetNowPlayingQueue().Save(params[0]);
                                                return "###" + params[0];
                                            } else {
                                                throw new Exception("Name is blank.");
                                            }
                                        } catch (Exception ex) {
                                            return ex.getMessage();
                                        }
                                    }

                                    @Override
                                    protected void Completed(String result) {
                                        try {
                                            if (result.startsWith("###")) {
                                                // Every "###" is stripped from the result, not only
                                                // the prefix, so a name that itself contains "###"
                                                // is shown without it.
                                                String s = result.replace("###", "");
                                                PopText.show(NowPlayingQueueActivity.this, String.format("Playlist '%s' is saved.", s), 1);
                                            } else {
                                                throw new Exception(result);
                                            }
                                        } catch (Exception ex) {
                                            PopText.show(NowPlayingQueueActivity.this, String.format("Failed to save. Error: '%s'.", ex.getMessage()), 1);
                                            Logger.Error.Write(ex);
                                        }
                                    }
                                };
                                // The save task cannot be cancelled by the user once started.
                                task.IsCancelable = false;
                                task.Start(newName);

                            } catch (Exception ignored) {
                            }
                        }
                    });

            // Cancel only logs the choice and shows a short notice; nothing is saved.
            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            try {
                                InteractionLogging.Action(NowPlayingQueueActivity.this, "SaveQueue_No", "Click");
                                PopText.show(NowPlayingQueueActivity.this, "Playlist Save Is Canceled", 0);
                            } catch (Exception ignored) {
                            }
                        }
                    });

            alert.show();
        }
    }

    /**
     * Releasing D-pad up or down while the list has focus loads artwork for the visible rows, the
     * same way a scroll coming to rest does.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_UP:
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
                        event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    if (_list == null) // lazy init the listview
                        _list = GetListView();
                    if (_list.hasFocus()) {
                        int count = _list.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View row = _list.getChildAt(i);
                            RowItem.ShowArtwork(row);
                        }
                    }
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * View holder kept in the tag of each row's name view; both getRowItem and ShowArtwork find it
     * there.
     */
    protected static class RowItem implements Serializable {
        private static final long serialVersionUID = 611480617307021604L;

        /**
         * The queue position this holder last bound; it starts at 0 for a new holder.
         */
        public int listPosition;

        /**
         * Creates and stores a holder on a row's first use. On a recycled row the track is
         * replaced only when the position differs; for example, a row reused from position 3 for
         * position 12 gets the track of 12.
         */
        public static RowItem getRowItem(View row, int listPosition, Track track) {
            final View tagView = row.findViewById(R.id._player_list_item_name);
            RowItem item = (RowItem) tagView.getTag();

            if (item == null) {
                item = new RowItem(row);
                item.track = track;
                tagView.setTag(item);
            }

            if (item.listPosition != listPosition) {
                item.listPosition = listPosition;
                item.track = track;
                tagView.setTag(item);
            }

            return item;
        }

        /**
         * Looks up every child view once, so later binds skip findViewById.
         */
        public RowItem(View row) {
            nameView = row.findViewById(R.id._player_list_item_name);
            aaView = row.findViewById(R.id._player_list_item_aa);
            secondsView = row.findViewById(R.id._player_list_item_seconds);
            playingView = row.findViewById(R.id._player_list_item_playing);
            ledView = row.findViewById(R.id._player_list_item_led);
            artView = row.findViewById(R.id._player_list_item_artwork);
            lengthView = row.findViewById(R.id._player_list_item_length);
            thumbsdownView = row.findViewById(R.id._player_list_item_thumbsdown);
            thumbsupView = row.findViewById(R.id._player_list_item_thumbsup);
            plusIconView = row.findViewById(R.id._player_list_item_plus);
            newIconView = row.findViewById(R.id._player_list_item_newicon);
        }

        public Track track;
        public TextView nameView;
        public TextView aaView;
        public TextView secondsView;
        public ImageView playingView;
        public ImageView ledView;
        public ArtworkView artView;
        public TextView lengthView;
        public ImageView thumbsdownView;
        public ImageView thumbsupView;
        public ImageView plusIconView;
        public ImageView newIconView;


        /**
         * Acts only on rows whose art tag is null or "NoArt". A bitmap returned at once is applied
         * straight away; one delivered later is applied by the callback, subject to the guard
         * described inside it. The "NowPlaying" request key differs from the "NowPlaying-Track"
         * key that bind uses.
         */
        public static void ShowArtwork(View row) {
            final View tagView = row.findViewById(R.id._player_list_item_name);
            final RowItem item = (RowItem) tagView.getTag();
            if (item != null) {
                if (item.artView.getTag() == null || item.artView.getTag().equals("NoArt")) {
                    final ArtworkRequest request = new ArtworkRequest("NowPlaying", item.track, true);
                    final Track boundTrack = item.track;
                    if (!request.toString().equals(item.artView.getTag())) {
                        byte[] bm = new ArtworkUtil().GetBitmap(row.getContext(), true, request, new OnDrawableReceived() {
                            @Override
                            public void Received(ArtworkRequest key, byte[] bm) {
                                try {
                                    // The callback may arrive after the row has been recycled for
                                    // another track. The image is applied only if the delivered
                                    // key still matches this request and the row still shows the
                                    // same track.
                                    if (request.toString().equals(key.toString()) && item.track == boundTrack && item.artView != null) {
                                        if (bm != null) {
                                            item.artView.setImageBytes(bm);
                                            item.artView.setTag(request.toString());
                                        }
                                    }
                                } catch (Throwable ignored) { }
                            }
                        });
                        if (bm != null) {
                            try {
                                item.artView.setImageBytes(bm);
                                item.artView.setTag(request.toString());
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fills the row from the player's item: status icons, downloaded size, download LED,
         * titles, duration, playing marker and artwork.
         */
        public void bind(TrackPlayer player, NowPlayingQueue queue) {
            int currentPosition = queue.getPlayingPosition();
            PlaylistItem item = player.get_Item();

            int len = (int) item.Track.get_Length();
            int downloaded = (int) item.Track.get_DownloadedBytes();
            boolean isDownloaded = item.Track.get_IsDownloaded();

            if (Logger.I.IsEnabled)
                Logger.I.Write(this, "", "Track Name: %s, Downloaded: %d, Length:%d, IsDownloaded: %b",
                    item.Track.n,
                    item.Track.get_DownloadedBytes(),
                    item.Track.get_Length(),
                    item.Track.get_IsDownloaded());

            // -4 to -1 show the thumbs-down icon, 0 shows no icon, 1 thumbs-up, 2 plus and 3 new.
            // Any other status leaves the icons as a recycled row last had them.
            switch (item.GetStatus()) {
                case -4:
                case -3:
                case -2:
                case -1:
                    thumbsdownView.setVisibility(View.VISIBLE);
                    thumbsupView.setVisibility(View.GONE);
                    plusIconView.setVisibility(View.GONE);
                    newIconView.setVisibility(View.GONE);
                    break;
                case 0:
                    thumbsdownView.setVisibility(View.GONE);
                    thumbsupView.setVisibility(View.GONE);
                    plusIconView.setVisibility(View.GONE);
                    newIconView.setVisibility(View.GONE);
                    break;
                case 1:
                    thumbsdownView.setVisibility(View.GONE);
                    thumbsupView.setVisibility(View.VISIBLE);
                    plusIconView.setVisibility(View.GONE);
                    newIconView.setVisibility(View.GONE);
                    break;
                case 2:
                    thumbsdownView.setVisibility(View.GONE);
                    thumbsupView.setVisibility(View.GONE);
                    plusIconView.setVisibility(View.VISIBLE);
                    newIconView.setVisibility(View.GONE);
                    break;
                case 3:
                    thumbsdownView.setVisibility(View.GONE);
                    thumbsupView.setVisibility(View.GONE);
                    plusIconView.setVisibility(View.GONE);
                    newIconView.setVisibility(View.VISIBLE);
                    break;
            }

            // The length view shows downloaded bytes as MB text and is hidden when nothing has
            // been downloaded.
            if (downloaded > 0) {
                if (lengthView.getVisibility() != View.VISIBLE)
                    lengthView.setVisibility(View.VISIBLE);
                lengthView.setText(StringUtil.ToMBText(downloaded));
            } else {
                if (lengthView.getVisibility() != View.GONE)
                    lengthView.setVisibility(View.GONE);
            }

            // The LED is blue while downloading. It is green when the length is known and the
            // track is flagged downloaded or has downloaded >= length; for example, len 5000000
            // with downloaded 5000000 gives green. It is hidden otherwise, including when len is
            // 0.
            if (player.isDownloading) {
                if (ledView.getVisibility() != View.VISIBLE)
                    ledView.setVisibility(View.VISIBLE);
                try {
                    ledView.setImageResource(R.drawable.led_blue);
                } catch (Throwable ignored) {
                }
            } else {
                if (len > 0) {
                    if (isDownloaded || len <= downloaded) {
                        if (ledView.getVisibility() != View.VISIBLE)
                            ledView.setVisibility(View.VISIBLE);
                        try {
                            ledView.setImageResource(R.drawable.led_green);
                        } catch (Throwable ignored) {
                        }
                    } else {
                        if (ledView.getVisibility() != View.GONE)
                            ledView.setVisibility(View.GONE);
                    }
                } else {
                    if (ledView.getVisibility() != View.GONE)
                        ledView.setVisibility(View.GONE);
                }
            }

            nameView.setText(item.Track.n);
            aaView.setText(item.Track.ArtistName() + " - " + item.Track.AlbumName());
            secondsView.setText(StringUtil.SecondsToTime(item.Track.Duration()));
            // The playing marker compares this row's position with the queue's playing position.
            if (listPosition == currentPosition) {
                playingView.setVisibility(View.VISIBLE);
            } else {
                playingView.setVisibility(View.GONE);
            }

            final ArtworkRequest request;
            byte[] bm;

            try {

                // If the art tag already equals this request's key, the row shows that image and
                // the method returns early. A failure building the request also returns, leaving
                // the previous image in place.
                request = new ArtworkRequest("NowPlaying-Track", item.Track, artView.IsThumb());
                String key = request.toString();
                if (key.equals(artView.getTag())) {
                    return;
                } else {
                    bm = new ArtworkUtil().GetBitmap(artView.getContext(), true, request, null);
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
                return;
            }

            // With no bitmap the placeholder is shown and tagged "NoArt", which makes ShowArtwork
            // try again later.
            if (bm != null) {
                try {
                    artView.setImageBytes(bm);
                    artView.setTag(request.toString());
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    artView.setImageResource(R.drawable.song_noart_s);
                    artView.setTag("NoArt");
                } catch (Throwable ignored) {
                }
            }
        }


    }

    /**
     * Backed directly by the queue's own list, so notifyDataSetChanged in Refresh reflects moves
     * and deletions made on the queue.
     */
    private class Adapter extends ArrayAdapter<TrackPlayer> {
        /**
         * Obtained from the parent's context on the first inflation and reused after that.
         */
        private LayoutInflater inflater;

        public Adapter(Context context) {
            super(context, 0, 0, GetNowPlayingQueue().Queue());
        }

        public void Refresh() {
            if (Logger.D.IsEnabled)
                Logger.D.Write(this, "", "Notifying adapter about queue changed.");
            notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // The layout is picked only when a new row is inflated: playlist type 20 uses the
            // no-drag layout, and recycled rows keep whichever layout they were built with.
            if (row == null) {
                if (inflater == null) {
                    inflater = (LayoutInflater)
                            parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                if (GetNowPlayingQueue().Playlist().Type() == 20) {
                    row = inflater.inflate(R.layout.player_list_item_nodrag, null);
                } else {
                    row = inflater.inflate(R.layout.player_list_item, null);
                }
            }

            if (GetNowPlayingQueue() == null) {
                Logger.Error.Write(this, "", "NowPlayingQueue is not set.");
            } else {
                // Reads the player from the queue by position; a null player leaves the row's
                // previous contents unchanged.
                TrackPlayer player = GetNowPlayingQueue().Get(position);
                if (player != null) {
                    RowItem item = RowItem.getRowItem(row, position, player.get_Item().Track);
                    item.bind(player, GetNowPlayingQueue());
                }
            }
            return row;
        }
    }
}
