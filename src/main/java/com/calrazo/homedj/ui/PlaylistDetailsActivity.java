/*
 * Shows one playlist's tracks in a list, with a header of playlist details and artwork, play and
 * shuffle buttons, and a per-track popup menu. Open stores the playlist and a fresh adapter in
 * static fields and then starts the details activity, which reads that shared state during list
 * setup. The popup ids added in OnCreateItemDrawerItems are the ids dispatched by OnItemClick, and
 * id 0 is a plain tap. Request code 10 with result 1 rebuilds the adapter for the current
 * playlist. SetupHeader dereferences the static playlist, so Open must have run before the list is
 * set up.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.PlaylistItemCursorAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.Stack;

/**
 * The header layout is inflated with a null parent in OnListViewSetup, which is why the
 * InflateParams lint warning is suppressed for the whole class.
 */
@SuppressLint("InflateParams")
public class PlaylistDetailsActivity extends ListActivityBase {
    /**
     * Static, so the instance that calls Open and the activity it launches share it; it is written
     * by both Open overloads and by the reload in onActivityResult.
     */
    private static Playlist _playlist;
    /**
     * Static stack returned by Adapters(), so an adapter pushed by the launching instance is
     * visible to the newly started activity.
     */
    private static Stack<IEntityListAdapter> _adapters = new Stack<>();
    /**
     * Track row most recently clicked or chosen from the popup; OnItemClick sets it before any
     * action reads it.
     */
    private PlaylistItem _cmItem = null;
    private ArtworkView _artwork;
    private ImageView _play;
    private ImageView _shuffle;

    /**
     * Disposes every adapter and then empties the stack. Any Throwable is swallowed, so a dispose
     * that throws leaves the later adapters undisposed and the stack uncleared.
     */
    public static void clearAdapters() {
        try {
            if (_adapters != null) {
                for (IEntityListAdapter va : _adapters) {
                    va.dispose();
                }
                _adapters.clear();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    protected int noArtType() {
        return 0;
    }

    @Override
    protected boolean supportArtworkView() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hidePopupAction();
    }

    @Override
    protected int backImageResourceId() {
        return R.drawable.songs;
    }

    @Override
    protected int getContentId() {
        return R.layout.list;
    }

    @Override
    protected int getBlurRadius() {
        return 0;
    }

    /**
     * Gives the base class the shared static stack rather than a per-instance one.
     */
    @Override
    protected Stack<IEntityListAdapter> Adapters() {
        return _adapters;
    }

    @Override
    protected int getSelectedCountLimit() {
        return 100;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with result code 1 is handled; every other request or result is
        // left to the base class call above.
        switch (requestCode) {
            case 10: {
                if (resultCode == 1) {
                    LongTask<Playlist, Integer, PlaylistItemCursorAdapter> adapterTask = new LongTask<Playlist, Integer, PlaylistItemCursorAdapter>(this, getResources().getString(R.string.str_loading_please_wait)) {

                        @Override
                        protected void Completed(PlaylistItemCursorAdapter va) {
                            PlaylistDetailsActivity.this.SetDisplayAdapter(va);
                        }

                        @Override
                        protected PlaylistItemCursorAdapter DoWork(Playlist... voids)
                                throws ServerDataRequestException, Exception {
                            // The argument is the same static playlist passed to Start below, so
                            // this reassignment keeps the value and only makes the dependency
                            // explicit.
                            _playlist = voids[0];
                            PlaylistItemCursorAdapter va = new PlaylistItemCursorAdapter(
                                    _playlist.Id(), _playlist.Name(), _playlist.Type(), _playlist.IsTemp()
                            );
                            // The stack is cleared before the new adapter is set, so the rebuilt
                            // adapter is not left on top of the stale one.
                            PlaylistDetailsActivity.this.clearAdapterStack("onActivityResult");
                            PlaylistDetailsActivity.this.setAdapter(va);
                            return va;
                        }
                    };
                    adapterTask.Start(_playlist);
                }
                break;
            }
        }
    }

    protected Playlist currentPlaylist() {
        return _playlist;
    }

    /**
     * Order matters: the playlist and its adapter are stored before startActivity, because the
     * started activity builds its header and list from this static state. The title extra carries
     * the playlist name.
     */
    public void Open(Activity fromActivity, Playlist Playlist) {
        _playlist = Playlist;
        clearAdapters();
        PlaylistItemCursorAdapter va = new PlaylistItemCursorAdapter(_playlist.Id(), _playlist.Name(), _playlist.Type(), _playlist.IsTemp());
        setAdapter(va);
        Intent myIntent = new Intent(fromActivity, MyApp.ActivityFactory.getPlaylistDetailsActivity());
        myIntent.putExtra("title", _playlist.Name());
        fromActivity.startActivity(myIntent);
    }

    /**
     * Loads the playlist by id and type inside the task, then hands the result to the other Open
     * overload in Completed. Failures from that Open are printed and not rethrown, so no details
     * screen appears.
     */
    public void Open(final Activity fromActivity, final int type, long id) {
        LongTask<Long, Integer, Playlist> adapterTask = new LongTask<Long, Integer, Playlist>(fromActivity, fromActivity.getResources().getString(R.string.str_loading_please_wait)) {

            @Override
            protected void Completed(Playlist o) {
                try {
                    PlaylistDetailsActivity.this.Open(fromActivity, o);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected Playlist DoWork(Long... longs) throws ServerDataRequestException, Exception {
                // Sets the static playlist as soon as it is loaded, before Completed runs.
                _playlist = Playlist.Load(longs[0].longValue(), type);
                return _playlist;
            }
        };
        adapterTask.Start(id);
    }

    @Override
    protected void OnListViewSetup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AbsListView listView = GetListView();
        View headerView = null;
        // With no list view, no header is built or filled.
        if (listView != null) {
            headerView = inflater.inflate(R.layout.grid_drilldown_header, null);
            // Landscape, or a list that is not a ListView (such as a grid), gets the header
            // through createGridHeader. A portrait ListView adds it only when it has no header
            // yet, so repeated setup does not stack duplicate headers. Either way the header is
            // then filled by SetupHeader.
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE || !(listView instanceof ListView)) {
                createGridHeader(headerView);
            } else if (((ListView) listView).getHeaderViewsCount() == 0) {
                ((ListView) listView).addHeaderView(headerView);
            }
            SetupHeader(headerView);
        }
    }

    /**
     * The numeric ids here match the cases in OnItemClick. Entries with id 99999999, empty text,
     * no icon and false in the fourth argument are placed between groups. When offline, Create
     * Mix, Add to Playlist, Folder, Share and Download are left out and only then is Delete Cached
     * File offered. Play Next and Play Last need the queue to accept additions.
     */
    @Override
    protected void OnCreateItemDrawerItems(IListItemHolder itemHolder) {
        itemHolder.AddPopupItem(1, "Play List From This Song", R.drawable.menu_play, true, 0);
        itemHolder.AddPopupItem(31, "Play This Song", R.drawable.menu_play, true, 0);
        if (!WCFClient.IsOffline())
            itemHolder.AddPopupItem(3, "Create Mix", R.drawable.menu_createmix, true, 0);
        itemHolder.AddPopupItem(99999999, "", 0, false, 0);
        if (GetNowPlayingQueue().CanAddToo())
            itemHolder.AddPopupItem(4, getResources().getString(R.string.str_play_next), R.drawable.menu_play_next, true, 0);
        if (!WCFClient.IsOffline())
            itemHolder.AddPopupItem(8, "Add to Playlist", R.drawable.menu_add_to_playlist, true, 0);
        if (GetNowPlayingQueue().CanAddToo())
            itemHolder.AddPopupItem(9, getResources().getString(R.string.str_play_last), R.drawable.menu_play_last, true, 0);
        itemHolder.AddPopupItem(99999999, "", 0, false, 0);
        if (!WCFClient.IsOffline())
            itemHolder.AddPopupItem(108, "Folder", R.drawable.menu_folder, true, 0);
        itemHolder.AddPopupItem(107, "Genre", R.drawable.menu_genre, true, 0);
        itemHolder.AddPopupItem(105, "Artist", R.drawable.menu_artist, true, 0);
        itemHolder.AddPopupItem(106, "Album", R.drawable.menu_album, true, 0);
        if (!WCFClient.IsOffline() && isSharingSongSupported()) {
            itemHolder.AddPopupItem(99999999, "", 0, false, 0);
            itemHolder.AddPopupItem(11, "Share", R.drawable.menu_share, true, 0);
        }
        itemHolder.AddPopupItem(99999999, "", 0, false, 0);
        if (!WCFClient.IsOffline() && SecurityToken.AllowDownload && isDownloadSupported())
            itemHolder.AddPopupItem(6, "Download", R.drawable.menu_download, true, 0);
        if (WCFClient.IsOffline())
            itemHolder.AddPopupItem(20, "Delete Cached File", R.drawable.menu_delete, true, 0);
    }

    /**
     * Finds the clicked track's absolute position by paging through the playlist 50 rows at a time
     * and counting rows. For example, a match at the fourth row of the second page gives offset 50
     * and idx 53. Matching is by track id, so a track that appears twice resolves to its first
     * occurrence.
     */
    private void playFromThisSong(Object t) {
        new LongTask<Object, Integer, Integer>(PlaylistDetailsActivity.this, "Loading...") {
            @Override
            protected Integer DoWork(Object... params) throws Throwable {
                int offset = 0;
                int count = 50;
                int idx = 0;
                PlaylistItem plItem = (PlaylistItem) params[0];
                Cursor cur = PlaylistItem.GetCursor(_playlist.Id(), _playlist.Type(), offset, count, false);
                // The loop stops when a page comes back empty, and the method then returns -1.
                while (cur.getCount() > 0) {
                    try {
                        if (cur.moveToFirst()) {
                            do {
                                PlaylistItem item = new PlaylistItem();
                                PlaylistItem.FillFromStandardCursor(_playlist.id, item, cur);
                                if (item.Track.id == plItem.Track.id) {
                                    return idx;
                                }
                                idx++;
                            } while (cur.moveToNext());
                        }
                    } finally {
                        // Runs on every page, including the early return on a match, so no cursor
                        // is left open.
                        cur.close();
                    }
                    offset += count;
                    cur = PlaylistItem.GetCursor(_playlist.Id(), _playlist.Type(), offset, count, false);
                }
                return -1;
            }

            @Override
            protected void Completed(Integer result) {
                // A result of -1 (track not found) plays nothing; otherwise the playlist starts at
                // the found index without shuffle.
                if (result >= 0)
                    GetNowPlayingQueue().PlayPlaylist(PlaylistDetailsActivity.this, _playlist, result, false, true);
            }
        }.Start(t);
    }

    /**
     * A null item is ignored. Id 0 is a plain tap and follows a preference: 0 plays the playlist
     * from this song, 1 appends the track to the queue or shows a toast when the queue refuses
     * additions, and 2 clicks the row's more button to open its popup. Other ids come from the
     * popup, and ids with no case do nothing.
     */
    @Override
    protected void OnItemClick(View v, Object t, long id) {
        if (t != null) {
            _cmItem = (PlaylistItem) t;
            InteractionLogging.Action(this, "MenuItem", "Click", Long.valueOf(id), _cmItem);

            // The long id is narrowed to int to switch on it; every id used in the menu fits in an
            // int.
            switch ((int) id) {
                case 0:
                    switch (Preferences.Current().TapSongDefaultActionInPlaylistDetailsScreen()) {
                        case 0:
                            playFromThisSong(t);
                            break;
                        case 1:
                            if (GetNowPlayingQueue().CanAddToo())
                                GetNowPlayingQueue().AddToNowPlaying(this, _cmItem.Track, true);
                            else
                                PopText.show(this, "Cannot add a song to Shuffle All Queue", Toast.LENGTH_SHORT);
                            break;
                        case 2:
                            View act = v.findViewById(R.id._line_item_more);
                            if (act != null)
                                act.performClick();
                            break;
                    }
                    break;
                case 1:
                    playFromThisSong(t);
                    break;
                case 3:
                    new CreateMixActivity().Open(this, MixTypes.Random, _cmItem.Track.id, null);
                    break;
                case 4:
                    GetNowPlayingQueue().AddToNowPlaying(this, _cmItem.Track, false);
                    break;
                case 105:
                    new ArtistAlbumsActivity().show(PlaylistDetailsActivity.this, _cmItem.Track.ArtistId(), "");
                    break;
                case 106:
                    new AlbumDetailsActivity().show(PlaylistDetailsActivity.this, _cmItem.Track.AlbumId());
                    break;
                case 107:
                    new GenresActivity().show(PlaylistDetailsActivity.this, _cmItem.Track.id);
                    break;
                case 108:
                    new FolderBrowserActivity().show(PlaylistDetailsActivity.this, _cmItem.Track);
                    break;
                case 31:
                    GetNowPlayingQueue().PlayTrack(this, _cmItem.Track.id);
                    break;
                case 6:
                    DownloadRequest.CreateForTrack(this, new long[]{_cmItem.Track.id});
                    break;
                case 8:
                    MultiSelectController.addToPlaylist(PlaylistDetailsActivity.this, _cmItem.Track);
                    break;
                case 9:
                    GetNowPlayingQueue().AddToNowPlaying(this, _cmItem.Track, true);
                    break;
                case 11:
                    share(_cmItem.Track);
                    break;
                // Deletes the cached file, then removes the row by its playlist-item id from the
                // current adapter and refreshes the list. Any failure is logged and the list is
                // left unchanged.
                case 20:
                    try {
                        _cmItem.Track.DeleteLocalFile("By User Popup Action", QualityEnum.Unknown, true);
                        PlaylistItemCursorAdapter currentAdapter = (PlaylistItemCursorAdapter) getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.delete(_cmItem.PlaylistItemId);
                            currentAdapter.notifyDataSetChanged();
                        }
                    } catch (Throwable t1) {
                        Logger.Error.Write(t1);
                    }
                    break;
            }
        }
    }

    /**
     * No sorting is offered for playlists: the sort id is always 0, setting it does nothing and
     * the list of sort ids is empty.
     */
    @Override
    protected int get_sortId() {
        return 0;
    }

    @Override
    protected void set_sortId(int _sortId) {
    }

    @Override
    protected int[] SortIdList() {
        return new int[0];
    }

    /**
     * Binds the header: the title gets the playlist name, the first line its genre and the second
     * line its artist name. The mix button is always hidden.
     */
    private void SetupHeader(View header) {
        TextView txtName = (TextView) header
                .findViewById(R.id._grid_drilldown_header_title);
        TextView txtArtist = (TextView) header
                .findViewById(R.id._grid_drilldown_header_line1);
        TextView txtTrackCount = (TextView) header
                .findViewById(R.id._grid_drilldown_header_line2);

        _artwork = (ArtworkView) header.findViewById(R.id._grid_drilldown_header_artwork);

        txtArtist.setText(_playlist.Genre());
        _play = (ImageView) header.findViewById(R.id._grid_drilldown_header_play);
        _shuffle = (ImageView) header.findViewById(R.id._grid_drilldown_header_shuffle);
        ImageView _mix = (ImageView) header.findViewById(R.id._grid_drilldown_header_mix);
        _mix.setVisibility(View.GONE);
        // The edit button is looked up in the activity's own views rather than in the header; when
        // it is absent, the null check skips it.
        ImageView _edit = (ImageView) findViewById(R.id._grid_drilldown_header_edit);
        if (!WCFClient.IsOffline() && _edit != null) {
            // Editing is offered only online and only for playlist types 0 and 10.
            if (_playlist.Type() == 0 || _playlist.Type() == 10) {
                _edit.setVisibility(View.VISIBLE);
                _edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InteractionLogging.Action(PlaylistDetailsActivity.this, "Edit", "Click");
                        PlaylistEditableDetailsActivity.show(PlaylistDetailsActivity.this, _playlist);
                    }
                });
            }
        }
        _play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InteractionLogging.Action(PlaylistDetailsActivity.this, "Play", "Click");
                    // Play starts at index 0 with shuffle off; the shuffle button below differs
                    // only by passing true.
                    GetNowPlayingQueue().PlayPlaylist(PlaylistDetailsActivity.this, _playlist, 0, false, true);
                } catch (Exception ex) {
                    Logger.Error.Write(ex);
                }
            }
        });
        _shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InteractionLogging.Action(PlaylistDetailsActivity.this, "Shuffle", "Click");
                    GetNowPlayingQueue().PlayPlaylist(PlaylistDetailsActivity.this, _playlist, 0, true, true);
                } catch (Exception ex) {
                    Logger.Error.Write(ex);
                }
            }
        });
        // GetBitmap may return bytes right away or deliver them later through the callback. The
        // callback compares request strings so that artwork for a different request is not applied
        // to this header.
        final ArtworkRequest request = new ArtworkRequest("Playlist-Details", _playlist, _artwork.IsThumb());
        byte[] bm = new ArtworkUtil().GetBitmap(PlaylistDetailsActivity.this, true, request, new OnDrawableReceived() {
            @Override
            public void Received(ArtworkRequest forID, byte[] bm) {
                if (request.toString().equals(forID.toString())) {
                    if (_artwork != null && bm != null)
                        _artwork.setImageBytes(bm);
                }
            }
        });
        // With no immediate bytes, a no-art placeholder is shown until the callback supplies the
        // image.
        if (bm != null) {
            _artwork.setImageBytes(bm);
        } else {
            _artwork.setImageResource(R.drawable.song_noart_s);
        }
        txtName.setText(_playlist.Name());
        txtTrackCount.setText(_playlist.ArtistName());
    }
}
