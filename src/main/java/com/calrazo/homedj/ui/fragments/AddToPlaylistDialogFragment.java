/*
 * Shows a list of playlists of one kind, chosen by an integer argument, and passes the tapped
 * playlist to MultiSelectController.addToPlaylist. onCreateView stores the argument in _type.
 * OnEnsureControls then starts loading through OnShow and wires the row click handler. OnShow runs
 * a LongTask that maps the dialog kind to a playlist type code, fetches matching playlists and
 * hands them to Adapter, with a progress bar shown around the work. When the add completes, the
 * host activity is finished.
 */
package com.calrazo.homedj.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrazo.LongTask;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedjlib.R;

public class AddToPlaylistDialogFragment extends ServiceBoundFragment<Integer> {

    /**
     * Set from the tapped row's tag just before the add call, so it holds the last playlist
     * tapped.
     */
    private Playlist _selectedPlaylist;
    /**
     * Dialog kind taken from the fragment argument: 0, 1 and 2 select both a title and a playlist
     * type code; null means nothing is loaded and the title is empty.
     */
    private Integer _type;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Reading the argument first makes _type available to OnEnsureControls and get_Title.
        _type = getArgument();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void OnEnsureControls() {
        // Nothing is loaded or wired until the fragment has a view.
        if (getView() != null) {
            if (_type != null)
                OnShow(_type);

            ListView list = (ListView) findViewById(R.id._add_to_playlist_list);
            if (list != null)
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                        // The tag is the Playlist that Adapter.getView stored on this row, so the
                        // target comes from the bound view rather than from the position argument.
                        _selectedPlaylist = (Playlist) view.getTag();
                        // The context is captured now so the completion callback finishes this
                        // same host; the cast below requires it to be an Activity.
                        final Context hostContext = getContext();
                        MultiSelectController.addToPlaylist(hostContext, _selectedPlaylist, true, new LongTask.OnLongTaskComplete<Integer>() {
                            // On completion the host activity is finished, whatever Integer result
                            // is delivered.
                            @Override
                            public void OnCompleted(Integer result) {
                                ((Activity)hostContext).finish();
                            }
                        });
                    }
                });
        }

    }

    @Override
    public void dispose() {
    }

    @Override
    public String get_Title() {
        // Kind 1 gives PLAYLIST, 2 gives MIX and 0 gives RECENT; any other value, or null, falls
        // through to the empty string.
        if (_type != null) {
            switch (_type) {
                case 1:
                    return "PLAYLIST";
                case 2:
                    return "MIX";
                case 0:
                    return "RECENT";
            }
        }
        return "";
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.add_to_playlist_dialog_list;
    }

    /**
     * Shows exactly one of the progress bar and the list; if either view cannot be found, neither
     * is changed.
     */
    private void showProgress(boolean show) {
        View progressBar = (View) findViewById(R.id._add_to_playlist_progress);
        View list = (View) findViewById(R.id._add_to_playlist_list);
        if (progressBar != null && list != null) {
            if (show) {
                progressBar.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void OnShow(Integer value) {
        // The progress bar is shown before DoWork and hidden after it, and on completion the list
        // receives the built Adapter.
        final LongTask<Integer, Integer, Adapter> task = new LongTask<Integer, Integer, Adapter>("Loading... Please wait...") {
            @Override
            protected void OnBeforeExecute() {
                showProgress(true);
            }

            @Override
            protected void OnAfterExecute() {
                showProgress(false);
            }

            @Override
            protected void Completed(Adapter result) {
                // The list is used here without the null check that showProgress applies.
                ListView list = (ListView) findViewById(R.id._add_to_playlist_list);
                list.setAdapter(result);
            }

            @Override
            protected Adapter DoWork(Integer... params)
                    throws ServerDataRequestException, Exception {
                // Maps the dialog kind to a playlist type code: 0 gives 3, 1 gives 0 and 2 gives
                // 1, and any other kind keeps the default 3. For example, kind 2 (MIX) queries
                // type 1.
                int plType = 3;
                switch (params[0]) {
                    case 0:
                        plType = 3;
                        break;
                    case 1:
                        plType = 0;
                        break;
                    case 2:
                        plType = 1;
                        break;
                }
                // Fetches playlists of the single computed type, sorted alphabetically, and wraps
                // the returned array in an Adapter bound to the activity.
                return new Adapter(getActivity(), Playlist.GetList(0, "", new int[]{plType}, 0, 10000000, OrderBy.ALPHABETICAL));
            }
        };
        // The dialog kind is passed to the task and read back as params[0] in DoWork.
        task.Start(value);
    }

    /**
     * Row adapter that tags each row with its Playlist and fills the artwork, either at once or
     * from a later callback that checks the row still shows that playlist.
     */
    private class Adapter extends ArrayAdapter<Playlist> {
        /**
         * Held in a field, but it is overwritten on each getView, so each artwork callback
         * uses the view captured for its own row instead.
         */
        ArtworkView art;

        public Adapter(Context context, Playlist[] objects) {
            super(context, R.layout.add_to_playlist_list_item, objects);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; a new row is inflated only when there is nothing
            // to recycle.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                row = inflator.inflate(R.layout.add_to_playlist_list_item, null);
            }

            Playlist playlist = getItem(position);
            // The tag is set before artwork is requested, so both the click handler and the
            // artwork callback see this row's current playlist.
            row.setTag(playlist);

            art = (ArtworkView) row.findViewById(R.id._line_item_image);
            TextView text = (TextView) row.findViewById(R.id._line_item_title);
            // A playlist with Id -1 gets a fixed icon instead of requested artwork.
            if (playlist.Id() == -1) {
                art.setImageResource(R.drawable.menu_play_last);
            } else {
                if (art != null) {
                    // Copies for the callback, so it targets this row's view even after later
                    // getView calls reassign art.
                    final ArtworkView rowArt = art;
                    final View boundRow = row;
                    final Playlist boundPlaylist = playlist;
                    ArtworkRequest request = new ArtworkRequest("AddToPlaylistItem", playlist, true);
                    // Bytes returned at once are shown immediately; when null comes back, the
                    // no-art placeholder is shown until Received may supply bytes later.
                    byte[] bm = new ArtworkUtil().GetBitmap(row.getContext(), true, request, new OnDrawableReceived() {
                        @Override
                        public void Received(ArtworkRequest key, byte[] bm) {
                            if (rowArt == null) return;
                            if (bm == null) return;
                            // Drops late bytes when the row has since been rebound: for example, a
                            // row requested for playlist A and then rebound to B carries tag B, so
                            // A's artwork is ignored.
                            if (boundRow.getTag() != boundPlaylist) return;
                            rowArt.setImageBytes(bm);
                        }
                    });
                    if (bm != null)
                        art.setImageBytes(bm);
                    else
                        art.setImageResource(R.drawable.song_noart_s);
                }
            }
            // The title is set only when the row layout has a title view.
            if (text != null)
                text.setText(playlist.Name());
            return row;
        }
    }
}
