/*
 * Builds the top-artists wall tile. OnInitialize reads artists in most-played order with a request
 * sized by the tile count. It converts each cursor row into a ControlData entry and stores the
 * list in a static field shared by every instance. OnComplete binds the entries to the tile views
 * by index and tags each view with the artist id that onClick forwards. A long click stores this
 * order as the artist sort id and opens the full artists list.
 */
package com.calrazo.homedj.ui.wall;

import android.database.Cursor;
import android.view.View;

import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.ui.ArtistsActivity;

import java.util.ArrayList;
import java.util.List;

public class WallTopArtistsTileView
        extends WallTileComboBaseView {
    /**
     * Static, so all instances share one loaded list; null until set_Data runs, and again after
     * clearData.
     */
    private static List<WallTileBaseView.ControlData> _data = null;

    @Override
    protected boolean OnLongClick() {
        OrderBy.SetArtistSortId(this.OrderBy());
        (new ArtistsActivity()).show(this.getActivity());
        return true;
    }

    protected int OrderBy() {
        return OrderBy.MOST_PLAYED;
    }

    @Override
    protected void OnInitialize() throws ServerDataRequestException, Exception {
        Cursor cur = null;
        try {
            // Without tile views there is nothing to size the query by, so the shared data stays
            // unchanged.
            if ((this.Items == null))
                return;

            // The argument order differs from the album query: here the tile count comes last,
            // after the sort order.
            cur = Artist.GetCursor("", 0, 0L, this
                    .OrderBy(), 0, this.Items.size());

            List<WallTileBaseView.ControlData> rows = new ArrayList<WallTileBaseView.ControlData>();

            if (cur.moveToFirst()) {
                do {
                    // Columns 0 to 8 are read by position into the Artist fields, so any change to
                    // the column order of this cursor breaks the mapping. Column 8 is read as a
                    // long; the rest are read as int or string.
                    Artist artist = new Artist();
                    artist.id = cur.getInt(0);
                    artist.n = cur.getString(1);
                    artist.ac = cur.getInt(2);
                    artist.sc = cur.getInt(3);
                    artist.g = cur.getString(4);
                    artist.d = cur.getInt(5);
                    artist.aid = cur
                            .getInt(6);
                    artist.an = cur
                            .getString(7);
                    artist.ah = cur
                            .getLong(8);
                    WallTileBaseView.ControlData data = new WallTileBaseView.ControlData();
                    // The artwork key combines the artist name with the album name and hash that
                    // the artist record carries.
                    data.ArtworkArtist = artist.Name();
                    data.ArtworkAlbumName = artist.AlbumName();
                    data.ArtworkAlbumHash = artist.AlbumHash();
                    data.Id = artist.ArtistId();
                    data.Title = artist.Name();
                    data.TrackName = "";
                    data.Line1 = artist.Genres();
                    // With Line2 left null, only the genres appear under the title.
                    data.Line2 = null;
                    rows.add(data);
                } while (cur.moveToNext());
            }
            set_Data(rows);



            // The return still runs the finally block, so the cursor is closed.
            return;
        } catch (InvalidOperationInOfflineModeException e) {
            // An offline-mode exception is printed and swallowed, leaving the shared data as it
            // was. Any other exception reaches the caller after the cursor is closed.
            e.printStackTrace();
        } finally {
            // Closed on every path, including the early return.
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    protected boolean OnComplete() {
        // Unlike the album tile, nothing is caught here, so a failure while binding reaches the
        // caller.
        boolean result = false;
        if (_title != null)
            _title.setVisibility(View.GONE);
        if ((this.get_Data() != null) && (this.Items != null) && (this
                .get_Data().size() != 0)) {
            // Row i binds to Items.get(i), so Items must hold at least as many views as there are
            // rows. The query is sized by that same count.
            for (int i = 0; i < this.get_Data().size(); i++) {
                WallTileBaseView.ControlData track = this.get_Data()
                        .get(i);
                WallTileBaseView view = this.Items.get(i);
                // The tag carries the artist id for onClick.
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
        return TileType.TopArtist;
    }
}
