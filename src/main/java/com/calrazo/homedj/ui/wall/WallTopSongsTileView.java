/*
 * Builds the top-songs wall tile. OnInitialize reads tracks in most-played order, sized by the
 * tile count. It converts each cursor row into a ControlData entry and stores the list in a static
 * field shared by every instance. OnComplete binds the entries to the tile views by index and tags
 * each view with the track id that onClick forwards. When the query returns no rows, the
 * activity's view pager and title strip are also hidden on the UI thread. A long click stores the
 * sort order and opens the track list.
 */
package com.calrazo.homedj.ui.wall;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import java.util.ArrayList;
import java.util.List;

public class WallTopSongsTileView
        extends WallTileComboBaseView {
    /**
     * Static, so all instances share one list; null until loaded, and again after clearData.
     */
    private static List<WallTileBaseView.ControlData> _data = null;

    @Override
    protected boolean OnLongClick() {
        OrderBy.SetTrackSortId(this.OrderBy());
        (new TracksActivity()).show(this.getActivity(), (String) null);
        return true;
    }

    protected int OrderBy() {
        return OrderBy.MOST_PLAYED;
    }

    @Override
    protected void OnInitialize() throws ServerDataRequestException {
        Cursor cur = null;
        try {
            if (Items == null) {
                return;
            }

            // Passes the tile count and this class's sort order; the remaining arguments are
            // fixed.
            cur = Track.GetCursor(0, Items.size(),
                    0L, null, "", OrderBy(), false, 0);

            // An empty result hides the pager and its titles. The rows below are still processed,
            // so an empty list is stored as well.
            if (cur.getCount() == 0) {
                try {
                    Activity activity = this.getActivity();
                    // Posted with runOnUiThread because Android views may only be changed on the
                    // UI thread. If this already runs on that thread, the runnable runs at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The activity is looked up again inside the runnable. A failure
                                // on either view is printed and ignored.
                                WallTopSongsTileView.this.getActivity().findViewById
                                        (R.id._viewpager)
                                        .setVisibility(View.GONE);
                                WallTopSongsTileView.this.getActivity().findViewById(R.id
                                        ._view_titles)
                                        .setVisibility(View.GONE);
                            } catch (Throwable ee) {
                                ee.printStackTrace();
                            }
                        }
                    });
                } catch (Throwable e) {
                    // A failure to get the activity or to post the runnable is printed and
                    // swallowed, so the rows are still converted below.
                    e.printStackTrace();
                }
            }

            List<WallTileBaseView.ControlData> rows = new ArrayList<WallTileBaseView.ControlData>();

            if (cur.moveToFirst()) {
                do {
                    Track track = new Track();
                    // The title, track name and first line all come from the same track; the genre
                    // goes on the second line.
                    Track.FillFromViewRow(track, cur);
                    WallTileBaseView.ControlData data = new WallTileBaseView.ControlData();
                    data.ArtworkArtist = track.ArtistName();
                    data.ArtworkAlbumName = track.AlbumName();
                    data.ArtworkAlbumHash = track.AlbumHash();
                    // The track id becomes the view tag.
                    data.Id = track.id;
                    data.TrackName = track.n;
                    data.Title = track.n;
                    data.Line1 = track.ArtistName();
                    data.Line2 = track.Genre();
                    rows.add(data);
                } while (cur.moveToNext());
            }
            set_Data(rows);
        } finally {
            // Closed on every path, including the early return and any exception.
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    protected boolean OnComplete() {
        boolean result = false;
        if (_title != null)
            _title.setVisibility(View.GONE);
        if ((this.get_Data() != null) && (this.Items != null) && (this
                .get_Data().size() != 0)) {
            // Row i binds to Items.get(i), so Items must hold at least as many views as there are
            // rows; the query is sized by that count.
            for (int i = 0; i < this.get_Data().size(); i++) {
                WallTileBaseView.ControlData track = this.get_Data()
                        .get(i);
                WallTileBaseView view = this.Items.get(i);
                view.setTag(Long.valueOf(track.Id));
                view.BindControls(track);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Untagged views give null and are ignored.
        Long tag = (Long) v.getTag();
        if (tag != null)
            this.OnClick(tag);
    }

    @Override
    protected List<WallTileBaseView.ControlData> get_Data() {
        return _data;
    }

    @Override
    protected void set_Data(List<WallTileBaseView.ControlData> data) {
        _data = data;
    }

    @Override
    public void clearData() {
        // Clears the list for every instance, since the field is static.
        _data = null;
    }

    @Override
    public TileType Type() {
        return TileType.TopTrack;
    }
}
