/*
 * Lets the user browse a folder tree of songs, play or shuffle whole folders, and act on single
 * rows through popup menus. A static stack of folder list adapters is shared by every instance of
 * the activity. The show and search entry points fill that stack before starting the activity.
 * OnListViewSetup then displays the top adapter, and a plain tap on a folder installs a child
 * adapter and redisplays. Menu items carry numeric ids that the click handlers switch on. Actions
 * that need full folder data load it in a LongTask's DoWork and hand it to Completed, which calls
 * playAll or shuffleAll.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.FolderListAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.SqlSearchUtility;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedj.wcf.FolderService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.List;
import java.util.Stack;

public class FolderBrowserActivity extends ListOfAllActivity {
    /**
     * Both play-order command ids lie outside every other id used in the two menus (1–9, 31,
     * 105–107, 200 and the separator id), so both click switches can tell them apart.
     */
    private static final int POPUP_CMD_PLAY_TRACK_ORDER = 1001;
    private static final int POPUP_CMD_PLAY_ALPHA_ORDER = 1002;
    /**
     * The stack is static, so it outlives any one activity instance and the next instance shows
     * whatever the show methods left on it. Adapters() hands this same stack to the base class.
     */
    private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();
    /**
     * Starting track for a pending play task: set in DoWork and read in Completed, with 0 meaning
     * the folder plays from its start.
     */
    private long _fromTrackId;

    @Override
    protected boolean supportArtworkView() {
        return false;
    }

    @Override
    protected int noArtType() {
        return 0;
    }

    @Override
    protected int getBlurRadius() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Disposes every adapter on the stack and then empties it. The show variants that begin a
     * fresh browse call this so earlier levels do not stay underneath.
     */
    public static void clearAdapters() {
        if (_adapters != null) {
            for (IEntityListAdapter a : _adapters)
                a.dispose();
            _adapters.clear();
        }
    }

    /*
     * Show the folder browser activity
     */
    private static void showActivity(Activity fromActivity) {
        Intent myIntent = new Intent(fromActivity, MyApp.ActivityFactory.getFoldersActivity());
        fromActivity.startActivityForResult(myIntent, 0);
    }

    /**
     * With a non-empty stack, nothing is pushed, and reopening shows the stack's current top
     * adapter. With an empty stack, the adapter pushed for a null folder uses get_sortId, which
     * falls back to the global folder sort because AdapterCount() is 0.
     */
    public void show(Activity fromActivity) {
        if (Adapters().size() == 0) {
            FolderListAdapter folderAdapter = new FolderListAdapter(null, get_sortId());
            Adapters().push(folderAdapter);
        }
        showActivity(fromActivity);
    }

    /**
     * Unlike the no-folder overload, this always discards the stack and opens at the given folder
     * id.
     */
    public void show(Activity fromActivity, long folderId) {
        clearAdapters();
        FolderListAdapter folderAdapter = new FolderListAdapter(folderId);
        Adapters().push(folderAdapter);
        showActivity(fromActivity);
    }

    /**
     * The pushed adapter carries the search text, so SetDisplayAdapter later hides the popup
     * action and OnPopupMenuItemsCreate adds no items.
     */
    public void searchFolders(Activity fromActivity, String searchText) {
        clearAdapters();
        FolderListAdapter folderAdapter = new FolderListAdapter(null, get_sortId());
        folderAdapter.prepareForSearch(searchText);
        Adapters().push(folderAdapter);
        showActivity(fromActivity);
    }

    /**
     * The adapter built from the track gets a reference to the shared stack and is flagged as a
     * child before being pushed.
     */
    public void show(Activity fromActivity, Track track) {
        clearAdapters();
        FolderListAdapter folderAdapter = new FolderListAdapter(track);
        folderAdapter.Adapters = Adapters();
        folderAdapter.set_IsChild();
        Adapters().push(folderAdapter);
        showActivity(fromActivity);
    }

    @Override
    protected Stack<IEntityListAdapter> Adapters() {
        return _adapters;
    }

    @Override
    protected void SetDisplayAdapter(IEntityListAdapter result) {
        super.SetDisplayAdapter(result);
        FolderListAdapter a = (FolderListAdapter) getAdapter();
        // If we are searching then don't show hamburger menu.
        if (TextUtils.isEmpty(a.get_SearchText()) && TextUtils.isEmpty(a.get_StartsWith())) {
            showPopupAction();
        } else {
            hidePopupAction();
        }
    }

    @Override
    protected void OnPopupMenuItemsCreate(List<PopupMenuView.PopupMenuItem> popupItems) {
        try {
            String searchString = "";
            FolderListAdapter a = (FolderListAdapter) getAdapter();
            // With no adapter, searchString stays empty and the menu is built as if not searching.
            if (a != null) {
                searchString = SqlSearchUtility.build(a.get_SearchText(), a.get_StartsWith());
            }
            // Add play and shuffle button when we are not searching.
            if (TextUtils.isEmpty(searchString)) {
                addPopupItem(popupItems, 1, "Play", true, R.drawable.menu_play);
                addPopupItem(popupItems,
                        POPUP_CMD_PLAY_TRACK_ORDER,
                        "Play in Track order",
                        true,
                        R.drawable.menu_play);
                addPopupItem(popupItems,
                        POPUP_CMD_PLAY_ALPHA_ORDER,
                        "Play Alphabetically",
                        true,
                        R.drawable.menu_play);
            }
            if (TextUtils.isEmpty(searchString)) {
                addPopupItem(popupItems, 2, "Shuffle", true, R.drawable.menu_shuffle);
                if (!WCFClient.IsOffline()) {
                    addPopupItem(popupItems,
                            3,
                            "Create Mix",
                            true,
                            R.drawable.menu_createmix);
                }
                // Separator
                addPopupItem(popupItems, 99999999, "", false, 0);
                if (GetNowPlayingQueue().CanAddToo()) {
                    addPopupItem(popupItems, 4, getResources().getString(R.string.str_play_next), true, R.drawable.menu_play_next);
                }

                if (!WCFClient.IsOffline()) {
                    addPopupItem(popupItems,
                            8,
                            "Add to Playlist",
                            true,
                            R.drawable.menu_add_to_playlist);
                }
                if (GetNowPlayingQueue().CanAddToo()) {
                    addPopupItem(popupItems, 9, getResources().getString(R.string.str_play_last), true, R.drawable.menu_play_last);
                }
                addPopupItem(popupItems, 99999999, "", false, 0);
                // Only show download we have a folder to download
                if (!WCFClient.IsOffline() &&
                        SecurityToken.AllowDownload &&
                        isDownloadSupported() &&
                        ((FolderListAdapter) getAdapter()).ID() > 0) {
                    addPopupItem(popupItems,
                            6,
                            "Download Folder Songs",
                            true,
                            R.drawable.menu_download);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    protected boolean OnPopupMenuItemClicked(View view, int id) {
        FolderListAdapter a = (FolderListAdapter) getAdapter();

        InteractionLogging.Action(this, "PopupMenu", "Click", "id: " + id);

        int count = a.SongCount;
        FolderItem folder;
        switch (id) {
            case 1: // Play
                folder = a.get_Parent();
                // The plain Play uses the current sort id, while the next two cases force
                // track-number or alphabetical order; all three start at track 0.
                playAll(folder, get_sortId(), 0);
                break;

            case POPUP_CMD_PLAY_TRACK_ORDER:
                folder = a.get_Parent();
                playAll(folder, OrderBy.TRACK_NUMBER, 0);
                break;

            case POPUP_CMD_PLAY_ALPHA_ORDER:
                folder = a.get_Parent();
                playAll(folder, OrderBy.ALPHABETICAL, 0);
                break;

            case 2: // Shuffle
                shuffleAll(a.get_Parent());
                break;

            case 3: // Create Mix
                FolderListAdapter f = (FolderListAdapter) getAdapter();
                new CreateMixActivity().Open(this, MixTypes.Folder, f.get_Parent().GetId(), f.get_Parent().GetName());
                break;

            case 4: // Play next
                // The false argument queues as play next; case 9 passes true for play last.
                GetNowPlayingQueue().AddToNowPlaying(this, a.get_Parent(), OrderBy.GetValue(get_sortId()), false, null);
                break;

            case 6: // Download
                // Downloads by the adapter's ID() rather than by the parent item's id.
                DownloadRequest.CreateForFolder(this, new long[]{((FolderListAdapter) getAdapter()).ID()});
                break;

            case 8: // Add to playlist
                FolderItem item = a.get_Parent();
                MultiSelectController.addToPlaylist(this, item);
                break;

            case 9: // Play last
                GetNowPlayingQueue().AddToNowPlaying(this, a.get_Parent(), OrderBy.GetValue(get_sortId()), true, null);
                break;

            default:
                break;
        }
        // Do not hide
        return true;
    }

    /**
     * Does nothing on an empty stack. Otherwise it displays the top adapter, restores any scroll
     * state saved on it, sets the title and forces a layout pass on the root view. If the list
     * view is missing, it returns before setting the title.
     */
    private void ShowTopAdapter() {
        // If we have adapter
        if (AdapterCount() != 0) {
            FolderListAdapter adapter = ((FolderListAdapter) getAdapter());
            SetDisplayAdapter(adapter);
            int total = adapter.getTotalCount();
            if (Logger.D.IsEnabled) {
                Logger.D.Write(this, "", "Found " + total + " items.");
            }
            if (adapter.State != null) {
                AbsListView lv = GetListView();
                if (lv == null)
                    return;
                lv.onRestoreInstanceState(adapter.State);
            }
            setTitle(adapter.get_Title());
            // Takes the root of the content view so the whole window is laid out again for the new
            // adapter.
            ViewGroup list = (ViewGroup) findViewById(android.R.id.content).getRootView();
            list.requestLayout();
            list.forceLayout();
        }
    }

    /**
     * The row last acted on in OnItemClick; its cases and the tasks they start read it.
     */
    private FolderItem _contentMenuItem;

    @Override
    protected void OnBack() {
        InteractionLogging.Action(this, "OnBack", "Click");
        FolderListAdapter a = (FolderListAdapter) getAdapter();
        if (a != null && a.State != null) {
            AbsListView lv = GetListView();
            if (lv != null)
                lv.onRestoreInstanceState(a.State);
        }
    }

    @Override
    protected void OnListViewSetup() {
        AbsListView list = GetListView();
        if (list != null) {
            // ShowTopAdapter runs only once a list view exists, since restoring its state needs
            // one.
            ShowTopAdapter();

            try {
                // A failure here is logged and does not stop setup.
                list.setScrollContainer(false);
            } catch (Exception e) {
                Logger.Error.Write(e);
            }

        }
    }

    @Override
    protected void OnCreateItemDrawerItems(final IListItemHolder holder) {
        FolderItem item = (FolderItem) holder.Item();
        if (item.IsFolder()) {
            holder.AddPopupItem(1,
                    "Play",
                    R.drawable.menu_play,
                    true,
                    0);
            holder.AddPopupItem(POPUP_CMD_PLAY_TRACK_ORDER,
                    "Play in Track Order",
                    R.drawable.menu_play,
                    true,
                    0);
            holder.AddPopupItem(POPUP_CMD_PLAY_ALPHA_ORDER,
                    "Play Alphabetically",
                    R.drawable.menu_play,
                    true,
                    0);
            holder.AddPopupItem(2,
                    "Shuffle",
                    R.drawable.menu_shuffle,
                    true,
                    0);
        } else {
            holder.AddPopupItem(1,
                    "Play",
                    R.drawable.menu_play,
                    true,
                    0);
            holder.AddPopupItem(31,
                    "Play this song",
                    R.drawable.menu_play,
                    true,
                    0);
        }

        if (!WCFClient.IsOffline()) {
            holder.AddPopupItem(3,
                    "Create Mix",
                    R.drawable.menu_createmix,
                    true,
                    0);
        }

        // Separator
        holder.AddPopupItem(99999999, "", 0, false, 0);

        if (GetNowPlayingQueue().CanAddToo()) {
            holder.AddPopupItem(4,
                    getResources().getString(R.string.str_play_next),
                    R.drawable.menu_play_next,
                    true,
                    0);
        }
        if (!WCFClient.IsOffline()) {
            holder.AddPopupItem(8,
                    "Add to Playlist",
                    R.drawable.menu_add_to_playlist,
                    true,
                    0);
        }
        if (GetNowPlayingQueue().CanAddToo()) {
            holder.AddPopupItem(9,
                    getResources().getString(R.string.str_play_last),
                    R.drawable.menu_play_last,
                    true,
                    0);
        }
        // Tag info and the genre, artist and album jumps need a track, so they appear only for
        // songs.
        if (!item.IsFolder()) {
            holder.AddPopupItem(99999999, "", 0, false, 0);
            holder.AddPopupItem(200,
                    "View Tag & Info",
                    R.drawable.menu_info,
                    true,
                    0);
            holder.AddPopupItem(107,
                    "Show Song Genre",
                    R.drawable.menu_genre,
                    true,
                    0);
            holder.AddPopupItem(105,
                    "Show Song Artist",
                    R.drawable.menu_artist,
                    true,
                    0);
            holder.AddPopupItem(106,
                    "Show Song Album",
                    R.drawable.menu_album,
                    true,
                    0);
        }
        // Only show if download is supported
        if (!WCFClient.IsOffline() && SecurityToken.AllowDownload && isDownloadSupported()) {
            holder.AddPopupItem(99999999, "", 0, false, 0);
            if (item.IsFolder()) {
                holder.AddPopupItem(6,
                        "Download Folder Songs",
                        R.drawable.menu_download,
                        true,
                        0);
            } else {
                holder.AddPopupItem(6,
                        "Download Song",
                        R.drawable.menu_download,
                        true,
                        0);
            }
        }
    }

    @Override
    protected void OnItemClick(View view, Object tag, long index) {
        if (tag == null)
            return;
        try {
            _contentMenuItem = (FolderItem) tag;

            InteractionLogging.Action(this,
                    "MenuItem",
                    "Click",
                    "index: " + index,
                    _contentMenuItem);

            FolderListAdapter a = (FolderListAdapter) getAdapter();
            // Saving list state before any action lets OnBack and ShowTopAdapter restore this
            // scroll position later.
            a.State = GetListView().onSaveInstanceState();

            switch ((int) index) {

                case 3: // Create Mix
                    // A song seeds a Random mix from its track id; a folder opens a Folder mix by
                    // id and name.
                    if (!_contentMenuItem.IsFolder()) {
                        new CreateMixActivity().Open(this, MixTypes.Random, _contentMenuItem.GetTrackId(), null);
                    } else
                        new CreateMixActivity().Open(this, MixTypes.Folder, _contentMenuItem.GetId(), _contentMenuItem.GetName());
                    break;

                case 4: // Play next
                    {
                        GetNowPlayingQueue().AddToNowPlaying(this, _contentMenuItem, OrderBy.GetValue(get_sortId()), false, null);
                    }
                    break;

                case 2: // Shuffle
                    // Loads the full folder by the row's id in DoWork, then shuffles it in
                    // Completed.
                    LongTask<Long, Integer, FolderItem> task = new LongTask<Long, Integer, FolderItem>("Getting folder data...") {
                        @Override
                        protected FolderItem DoWork(Long... params) throws Throwable {
                            FolderItem f = FolderService.Get(params[0].longValue());
                            return f;
                        }

                        @Override
                        protected void Completed(FolderItem result) {
                            shuffleAll(result);
                        }
                    };
                    task.Start(_contentMenuItem.GetId());
                    break;
                case 1: // Play, starting from the song when a song was picked
                    LongTask<FolderItem, Integer, FolderItem> folderTask = new LongTask<FolderItem, Integer, FolderItem>("Getting folder data...") {
                        @Override
                        protected FolderItem DoWork(FolderItem... params) throws Throwable {
                            // Reset first, so a folder row plays from its start.
                            _fromTrackId = 0;
                            FolderItem folderOrFile = params[0];
                            long id = folderOrFile.GetId();
                            // For a song row, the parent folder is loaded and its track id kept.
                            // Example: tapping Play on a song in a folder plays that parent folder
                            // beginning at the song.
                            if (!folderOrFile.IsFolder()) {
                                id = folderOrFile.GetParentId();
                                _fromTrackId = folderOrFile.GetTrackId();
                            }
                            FolderItem f = FolderService.Get(id);
                            return f;
                        }

                        @Override
                        protected void Completed(FolderItem result) {
                            playAll(result, get_sortId(), _fromTrackId);
                        }
                    };
                    folderTask.Start(_contentMenuItem);
                    break;

                case 31: // Play this song
                    // Reuses the task variable declared under case 2, which is legal because all
                    // cases share one switch block.
                    task = new LongTask<Long, Integer, FolderItem>("Getting folder data...") {
                        @Override
                        protected FolderItem DoWork(Long... params) throws Throwable {
                            return FolderService.Get(params[0].longValue());
                        }

                        @Override
                        protected void Completed(FolderItem result) {
                            playAll(result, get_sortId(), 0);
                        }
                    };
                    task.Start(_contentMenuItem.GetId());
                    break;

                case POPUP_CMD_PLAY_TRACK_ORDER:
                    task = new LongTask<Long, Integer, FolderItem>("Getting folder data...") {
                        @Override
                        protected FolderItem DoWork(Long... params) throws Throwable {
                            return FolderService.Get(params[0].longValue());
                        }

                        @Override
                        protected void Completed(FolderItem result) {
                            playAll(result, OrderBy.TRACK_NUMBER, 0);
                        }
                    };
                    task.Start(_contentMenuItem.GetId());
                    break;

                case POPUP_CMD_PLAY_ALPHA_ORDER:
                    task = new LongTask<Long, Integer, FolderItem>("Getting folder data...") {
                        @Override
                        protected FolderItem DoWork(Long... params) throws Throwable {
                            return FolderService.Get(params[0].longValue());
                        }

                        @Override
                        protected void Completed(FolderItem result) {
                            playAll(result, OrderBy.ALPHABETICAL, 0);
                        }
                    };
                    task.Start(_contentMenuItem.GetId());
                    break;

                case 9: // Play last
                    GetNowPlayingQueue().AddToNowPlaying(this, _contentMenuItem, OrderBy.GetValue(get_sortId()), true, null);
                    break;

                case 8: // Add to playlist
                    MultiSelectController.addToPlaylist(this, _contentMenuItem);

                    break;

                case 106: // Show song album
                    // The Track is fetched by the row's track id so its album id is available in
                    // Completed.
                    LongTask<Long, Integer, Track> trackTask = new LongTask<Long, Integer, Track>(this, "Loading") {
                        @Override
                        protected void Completed(Track result) {
                            new AlbumDetailsActivity().show(FolderBrowserActivity.this, result.AlbumId());
                        }

                        @Override
                        protected Track DoWork(Long... params) throws Throwable {
                            return Track.Get(params[0]);
                        }
                    };
                    trackTask.Start(_contentMenuItem.GetTrackId());
                    break;

                case 105: // Show song artist
                    trackTask = new LongTask<Long, Integer, Track>(this, "Loading") {
                        @Override
                        protected void Completed(Track result) {
                            new ArtistAlbumsActivity().show(FolderBrowserActivity.this,
                                    result.ArtistId(),
                                    result.ArtistName());

                        }

                        @Override
                        protected Track DoWork(Long... params) throws Throwable {
                            return Track.Get(params[0]);
                        }
                    };
                    trackTask.Start(_contentMenuItem.GetTrackId());
                    break;

                case 107: // Show song genre
                    // Unlike album and artist, the genre screen is opened with the track id
                    // directly, without loading the Track.
                    new GenresActivity().show(
                            this,
                            _contentMenuItem.GetTrackId().longValue());
                    break;

                case 6: // Download
                    DownloadRequest.CreateForFolder(this, new long[]{_contentMenuItem.GetId()});
                    break;

                case 200: // View tag & info
                    ActivityTagInfo.show(this, _contentMenuItem.GetTrackId());
                    break;

                // A folder tap shows the folder's contents through a new child adapter using the
                // current sort. A song tap follows the folder-screen preference: 0 plays the
                // parent folder from this song, 1 adds it at the end of the queue, and 2 opens the
                // row's more menu. Other preference values do nothing.
                case 0: {
                    if (_contentMenuItem.IsFolder()) {
                        // Get items belong to this folder
                        FolderListAdapter adapter = new FolderListAdapter(_contentMenuItem, get_sortId());
                        adapter.set_IsChild();
                        setAdapter(adapter);
                        // Show new ad after load folder content
                        RequestNextAd(false);
                        ShowTopAdapter();
                    }
                    // Tap song default action
                    else {
                        int action = Preferences.Current().TapSongDefaultActionFolderScreen();
                        switch (action) {
                            case 0:
                                // Overwritten in DoWork with the tapped song's track id before
                                // Completed reads it.
                                _fromTrackId = 0;
                                folderTask = new LongTask<FolderItem, Integer, FolderItem>("Getting folder data...") {
                                    @Override
                                    protected FolderItem DoWork(FolderItem... params) throws Throwable {
                                        _fromTrackId = params[0].GetTrackId();
                                        FolderItem f = FolderService.Get(params[0].GetParentId());
                                        return f;
                                    }

                                    @Override
                                    protected void Completed(FolderItem result) {
                                        playAll(result, get_sortId(), _fromTrackId);
                                    }
                                };
                                folderTask.Start(_contentMenuItem);
                                break;

                            case 1:
                                if (GetNowPlayingQueue().CanAddToo()) {
                                    GetNowPlayingQueue().AddToNowPlaying(this, _contentMenuItem, OrderBy.GetValue(get_sortId()), true, null);
                                } else
                                    PopText.show(this, "Cannot add a song to Shuffle All Queue", 0);
                                break;

                            case 2:
                                View lineMoreItem = view.findViewById(R.id._line_item_more);
                                if (lineMoreItem != null) {
                                    // Clicking the row's more view opens the same item menu as
                                    // tapping it by hand; rows without that view do nothing.
                                    lineMoreItem.performClick();
                                }
                                break;
                        }
                    }
                }
                break;
            }
        } catch (Throwable e) {
            Logger.Error.Write(e);
        }
    }

    @Override
    protected int get_sortId() {
        FolderListAdapter a = (FolderListAdapter) getAdapter();

        int sortId;
        if (AdapterCount() > 0 && a.SortId >= 0) {
            sortId = a.SortId;
        } else {
            sortId = OrderBy.GetFolderSortId();
            if (AdapterCount() > 0)
                a.SortId = sortId;
        }
        return sortId;
    }

    @Override
    protected void set_sortId(int sortId) {
        OrderBy.SetFolderSortId(sortId);
        if (AdapterCount() > 0) {
            FolderListAdapter a = (FolderListAdapter) getAdapter();
            a.SortId = sortId;
        }
    }

    @Override
    protected int[] SortIdList() {
        return OrderBy.FOLDER_SORTS;
    }

    @Override
    protected int backImageResourceId() {
        return 0;
    }

    /**
     * Folders larger than MyApp.MAX_LOAD_ALL_COUNT() are queued shuffled and reported as a
     * shuffle; smaller ones play in the chosen order with their song count. Example: with a limit
     * of 500, a 600-song folder is shuffled and a 40-song folder plays all 40 in order.
     * fromTrackId is passed on in both branches.
     */
    protected void playAll(FolderItem folder, int sortId, long fromTrackId) {
        if (folder.GetSongCount() > MyApp.MAX_LOAD_ALL_COUNT()) {
            GetNowPlayingQueue().PlayFolder(this, folder, true, OrderBy.GetValue(sortId), fromTrackId);
            PopText.show(this, String.format("Shuffle songs from '%s' folder.", folder.GetName()), 1).show();
        } else {
            GetNowPlayingQueue().PlayFolder(this, folder, false, OrderBy.GetValue(sortId), fromTrackId);
            PopText.show(this, String.format("Play %d songs from '%s' folder.", folder.GetSongCount(), folder.GetName()), 1).show();
        }
    }

    protected void shuffleAll(FolderItem folder) {
        // Always passes the shuffle flag and starting track 0, keeping the current sort id.
        GetNowPlayingQueue().PlayFolder(this, folder, true, OrderBy.GetValue(get_sortId()), 0);
        PopText.show(this, String.format("Shuffle songs from '%s' folder.", folder.GetName()), 1).show();
    }

    public boolean changeActionForFile() {
        return true;
    }
}
