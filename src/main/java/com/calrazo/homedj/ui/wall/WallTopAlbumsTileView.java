/*
 * Fills the top-albums wall tile. OnInitialize queries albums in most-played order, sized by the
 * number of tile views, and turns each cursor row into a ControlData entry. OnComplete then binds
 * those entries to the tile views by index and tags each view with its album id, which onClick
 * reads back. The loaded list lives in a static field, so every instance of this class shares it,
 * and clearData empties it for all of them. OnComplete binds only what set_Data last stored. A
 * long click opens the full albums screen after storing this tile's order as the album sort id.
 */
package com.calrazo.homedj.ui.wall;

import android.database.Cursor;
import android.view.View;

import com.calrazo.Logger;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.ui.AlbumsActivity;

import java.util.ArrayList;
import java.util.List;

public class WallTopAlbumsTileView
        extends WallTileComboBaseView {
    /**
     * Static, so the rows outlive any single tile view and are shared by all instances; null means
     * nothing is loaded yet or clearData ran.
     */
    private static List<WallTileBaseView.ControlData> _data = null;

    @Override
    protected boolean OnLongClick() {
        // The sort id is stored before the albums screen is shown, so the stored order is already
        // set when that screen opens.
        OrderBy.SetAlbumSortId(this.OrderBy());
        (new AlbumsActivity()).show(this.getActivity());
        return true;
    }

    /**
     * Used both for the query and for the long-click screen; a subclass can override it to rank
     * the same tiles another way.
     */
    protected int OrderBy() {
        return OrderBy.MOST_PLAYED;
    }

    @Override
    protected void OnInitialize() throws ServerDataRequestException, Exception {
        Cursor cur = null;
        try {
            if (Logger.V.IsEnabled)
                Logger.V.Write(this, "", "Started");
            // Without tile views there is no count to size the query by, so loading is skipped and
            // the shared list keeps its previous value.
            if (Items == null) {
                if (Logger.Warn.IsEnabled)
                    Logger.Warn.Write(this, "", "Items is null.");
                return;
            }

            // Passes the tile count and this class's sort order; the other arguments are fixed.
            cur = Album.GetCursor(0, Items.size(), "",
                    this.OrderBy(), 0, 0, 0L);

            // A fresh list is filled and then replaces the shared one; an empty cursor leaves it
            // empty, and OnComplete then binds nothing.
            List<WallTileBaseView.ControlData> rows = new ArrayList<WallTileBaseView.ControlData>();

            if (cur.moveToFirst()) {
                do {
                    Album album = new Album();
                    // The album is filled from the current cursor row. The tile then shows the
                    // name as title, the artist on the first line and the genre on the second.
                    // Artist, album name and hash are used for the artwork.
                    Album.FillFromStandardCursor(album, cur);
                    WallTileBaseView.ControlData data = new WallTileBaseView.ControlData();
                    data.ArtworkArtist = album.Artist();
                    data.ArtworkAlbumName = album.Name();
                    data.ArtworkAlbumHash = album.AlbumHash();
                    // This id later becomes the view tag that onClick reads.
                    data.Id = album.AlbumId();
                    data.Title = album.Name();
                    data.TrackName = "";
                    data.Line1 = album.Artist();
                    data.Line2 = album.Genre();
                    rows.add(data);
                } while (cur.moveToNext());
            }
            set_Data(rows);
        } finally {
            // Runs on every exit: the early return, normal completion and any exception. cur is
            // null only when no cursor was obtained.
            if (cur != null)
                cur.close();
        }
    }

    @Override
    protected boolean OnComplete() {
        // Becomes true only when at least one row is bound; any exception is logged and yields
        // false instead of propagating.
        boolean result = false;
        try {
            if (_title != null)
                _title.setVisibility(View.GONE);
            // Read once, so the checks and the loop all use the same list.
            List<WallTileBaseView.ControlData> rows = this.get_Data();
            if ((rows != null) && (this.Items != null) && (rows.size() != 0)) {
                // Loops over the data size, so fewer rows than tiles leaves the extra tiles
                // unbound; rows beyond the tiles are skipped.
                for (int i = 0; i < rows.size() && i < this.Items.size(); i++) {
                    WallTileBaseView.ControlData track = rows.get(i);
                    WallTileBaseView view = this.Items.get(i);
                    // The album id is boxed as a Long tag; onClick casts it back and forwards it.
                    view.setTag(Long.valueOf(track.Id));
                    view.BindControls(track);
                }
                result = true;
            }
        } catch (Exception e) {
            Logger.Error.Write(e);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Views that OnComplete never tagged return null here, and the click is ignored.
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
        // Resets the static list, so every instance of this tile has no data until the next
        // OnInitialize.
        _data = null;
    }

    @Override
    public TileType Type() {
        return TileType.TopAlbum;
    }
}
