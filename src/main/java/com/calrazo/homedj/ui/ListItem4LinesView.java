/*
 * Binds a four-line list row to either a Track or a PlaylistItem and loads the row's artwork. Each
 * row keeps a RowItem holder in its tag, made once and reused when the row is recycled. Bind
 * rewrites the text and image views only when the holder's id differs from the incoming item's;
 * the Track overload also refreshes action-area and selection state on every call. Both Bind
 * overloads store artist, album, album hash, title and id under keyed row tags, which the static
 * ShowArtwork later reads to build an artwork request without the model object. The holder also
 * collects popup menu entries and, when its action area is clicked, shows them and sends the
 * chosen one to the enclosing list as an item click.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.interfaces.IListActivity;
import com.calrazo.homedj.interfaces.IMultiSelectActivity;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.BlurImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListItem4LinesView extends LinearLayout
{
    /**
     * Holder from the latest Bind(Track); the PlaylistItem overloads use a local holder and leave
     * this field as it was.
     */
    private RowItem _rowItem;

    /**
     * Returns the holder cached in the row's tag, or creates and stores one on first use; hasClick
     * and imageResId only act at creation, so later calls with other values do not change an
     * existing holder's action area.
     */
    private RowItem GetRowItem(View row, boolean hasClick, int imageResId)
    {
        RowItem r = (RowItem) row.getTag();
        if (r == null)
        {
            r = new RowItem(row, hasClick, imageResId);
            row.setTag(r);
        }
        return r;
    }

    /**
     * Default holder: clickable action area and the layout's own action icon.
     */
    private RowItem GetRowItem(View row)
    {
        return GetRowItem(row, true, 0);
    }

    /**
     * Non-static inner class, so the findViewById calls in its constructor search the enclosing
     * ListItem4LinesView, not the row argument; row is kept only for forwarding clicks to the
     * list.
     */
    class RowItem implements Serializable, IListItemHolder
    {
        private static final long serialVersionUID = -1690640399146192944L;
        /**
         * Starts at -1 so the first Bind sees a different id and fills the views.
         */
        public long Id = -1;
        public Object Item;
        public TextView Title;
        public TextView Line2;
        public TextView Line3;
        public TextView Line4;
        public TextView Line5;
        public View NowPlayingProgress;
        public View NowPlaying;
        public ArtworkView Artwork;
        public ImageView GreenLed;
        private View Action;
        private View Selected;

        public RowItem()
        {
        }

        /**
         * Anchors the popup on the action area's first child, so Action must be a ViewGroup with
         * at least one child; a chosen entry is replayed on the list as performItemClick with the
         * popup position, so the list's item-click handler tells menu choices apart by position.
         */
        @Override
        public void showPopup(final View row)
        {
            InteractionLogging.Action((Activity) row.getContext(),"POPUP", "Show");
            PopupMenuView.show(((ViewGroup) Action).getChildAt(0), _popupItems, new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Exceptions from finding the list or from its click handler are printed and
                    // not rethrown.
                    try
                    {
                        InteractionLogging.Action((Activity) row.getContext(),"POPUP", "Click", position);
                        AbsListView list = GetListView();
                        list.performItemClick(row, position, 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The list is expected two levels above this view, otherwise three; a non-list ancestor at
         * that level makes the cast throw.
         */
        private AbsListView GetListView()
        {
            AbsListView list = null;
            ViewParent o = getParent().getParent();
            if (o instanceof AbsListView)
                list = (AbsListView) o;
            else
                // otherwise the list sits one level higher
                list = (AbsListView) getParent().getParent().getParent();
            return list;
        }

        /**
         * Views absent from the inflated layout stay null, which is why every Bind checks them
         * before use.
         */
        public RowItem(final View row, boolean hasClick, int imageResId)
        {
            Title = (TextView) findViewById(R.id._line_item_title);
            Line2 = (TextView) findViewById(R.id._line_item_2);
            Line3 = (TextView) findViewById(R.id._line_item_3);
            Line4 = (TextView) findViewById(R.id._line_item_4);
            Line5 = (TextView) findViewById(R.id._line_item_5);
            NowPlayingProgress = findViewById(R.id._line_item_now_playing_progress);
            NowPlaying = findViewById(R.id._line_item_now_playing_area);
            Artwork = (ArtworkView) findViewById(R.id._line_item_image);
            GreenLed = (ImageView) findViewById(R.id._line_item_led);
            Action = findViewById(R.id._line_item_more);
            Selected = findViewById(R.id._check);

            // 0 keeps the icon defined in the layout.
            if (imageResId != 0)
            {
                ImageView imgAction = (ImageView) findViewById(R.id._line_item_more_icon);
                if (imgAction != null)
                    imgAction.setImageResource(imageResId);
            }

            // With hasClick false the action area is made non-clickable and gets no listener.
            if (!hasClick && Action != null)
                Action.setClickable(false);

            if (hasClick && Action != null)
                Action.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        InteractionLogging.Action((Activity) view.getContext(), "Action", "Click");
                        // With no popup entries the click goes to the list as an item click at
                        // position -1; showPopup still runs afterwards with the empty list.
                        if (_popupItems == null || _popupItems.size() == 0)
                        {
                            AbsListView list = GetListView();
                            list.performItemClick(row, -1, 0);
                        }
                        RowItem.this.showPopup(row);
                    }
                });
        }

        @Override
        public View getActionView()
        {
            return Action;
        }

        @Override
        public Object Item()
        {
            return Item;
        }

        /**
         * Filled by AddPopupItem and AddPopupItemAt and set to null by Bind(Track) when the row
         * switches to another track.
         */
        private List<PopupMenuView.PopupMenuItem> _popupItems;

        @Override
        public void AddPopupItem(int index, String text, int imageResId,
                boolean enabled, int visibility)
        {
            // An index of 1 or less starts a fresh list, so callers add the first entry with index
            // 1 and later ones above 1; indexes 1, 2, 3 give three entries, while a second call
            // with 1 drops the earlier ones. Entries whose visibility is not VISIBLE are built but
            // never added.
            if (!(index > 1) || (_popupItems == null))
                _popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();

            PopupMenuView.PopupMenuItem c = new PopupMenuView.PopupMenuItem();
            c.Index = index;
            c.Text = text;
            c.ImageResourceId = imageResId;
            c.Enabled = enabled;
            if (visibility == View.VISIBLE)
                _popupItems.add(c);
        }
        
        @Override
        public void AddPopupItemAt(int index, int longTapIndex, String text, int imageResId,
                boolean enabled, int visibility)
        {
            // Same reset rule, keyed on longTapIndex, which becomes the entry's Index; index is
            // only the insertion position and must lie within 0..size or add throws
            // IndexOutOfBoundsException.
            if (!(longTapIndex > 1) || (_popupItems == null))
                _popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();

            PopupMenuView.PopupMenuItem c = new PopupMenuView.PopupMenuItem();
            c.Index = longTapIndex;
            c.Text = text;
            c.ImageResourceId = imageResId;
            c.Enabled = enabled;
            if (visibility == View.VISIBLE)
                _popupItems.add(index, c);
        }
    }

    public ListItem4LinesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The hosting activity picks the row layout; inflating with attachToRoot true makes it
        // this LinearLayout's children, which the RowItem lookups search.
        int layoutResId = R.layout.list_item_4_lines;
        IListActivity activity = (IListActivity) context;
        if (activity != null)
            layoutResId = activity.getListItemResourceId();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layoutResId, this, true);
    }

    /**
     * Placeholder kinds for ShowArtwork; any other value, such as the -100 used for _CREATIVE_
     * rows, clears the image instead.
     */
    public static final int TYPE_NOART_SONG = 0;
    public static final int TYPE_NOART_ALBUM = 1;
    public static final int TYPE_NOART_ARTIST = 2;

    /**
     * ensureVisibleLocation above 0 sets the first that many characters of the title in bold
     * underline and must not exceed the title length, since substring would throw and the catch
     * would skip the rest of this bind.
     */
    public void Bind(final View row, Track track, boolean showActionArea,
            int ensureVisibleLocation)
    {
        if (track == null)
            return;

        boolean multiSelect = false;

        try
        {
            // Multi-select mode hides the action area further down.
            if ((getContext() instanceof IMultiSelectActivity))
            {
                IMultiSelectActivity activity = (IMultiSelectActivity) getContext();
                multiSelect = activity.isMultiSelectMode();
            }

            _rowItem = GetRowItem(row);

            // The same id as last time means the views already show this track, so only the action
            // and selection state below are refreshed.
            if (_rowItem.Id != track.id)
            {
                if(Logger.V.IsEnabled)
                    Logger.V.Write(this, "", "Binding track: " + track.id);
                _rowItem.Id = track.id;
                // Popup entries belonged to the previous item and must be added again by the
                // caller.
                _rowItem._popupItems = null;
                row.setTag(_rowItem);

                Track t = (Track) _rowItem.Item;
                if (t == null || t.id != track.id)
                {
                    _rowItem.Item = track;
                    // The string resource ids serve only as unique tag keys; ShowArtwork reads
                    // these values back.
                    row.setTag(R.string.foreground_service_started, track.ArtistName());
                    row.setTag(R.string.str_create_random_mix_button_text, track.AlbumName());
                    row.setTag(R.string.str_empty_playlist, track.AlbumHash());
                    row.setTag(R.string.sound_quality_description, track.n);
                    row.setTag(R.string.ITEM_ID, track.id);

                    if (_rowItem.Artwork != null)
                    {
                        // The thumbnail is requested, and the image is replaced only when the
                        // request's key differs from the key stored on the view, so the same art
                        // is not set again.
                        ArtworkRequest req = new ArtworkRequest(
                                "List4Item-Track", track, true);
                        byte[] bm = new ArtworkUtil().GetBitmap(row.getContext(),
                                true, req, null);
                        String aKey = (String) _rowItem.Artwork.getTag();
                        String key = req.toString();
                        if (!key.equals(aKey))
                        {
                            if (bm != null)
                            {
                                _rowItem.Artwork.setImageBytes(bm);
                                _rowItem.Artwork.setTag(key);
                            }
                            else
                            {
                                // NoArt marks a placeholder, so no real request key ever matches
                                // it.
                                _rowItem.Artwork.setTag("NoArt");
                                _rowItem.Artwork.setImageResource(R.drawable.song_noart_s);
                            }
                        }
                    }

                    String title = track.n;

                    if (_rowItem.GreenLed != null)
                        _rowItem.GreenLed.setVisibility(track.get_IsDownloaded() ? View.VISIBLE
                                : View.GONE);

                    if (ensureVisibleLocation > 0)
                    {
                        // For example, the title "Yesterday" with 3 becomes
                        // <b><u>Yes</u></b>terday.
                        _rowItem.Title.setText(Html.fromHtml("<b><u>"
                                + title.substring(0, ensureVisibleLocation)
                                + "</u></b>"
                                + title.substring(ensureVisibleLocation,
                                        title.length())));
                    }
                    else
                        _rowItem.Title.setText(title);

                    if (_rowItem.Line3 != null)
                    {
                        // For example, year 1999 and album "Album" give "1999 - Album"; a year of
                        // 0 or less shows the album alone.
                        if (track.Year() > 0)
                            _rowItem.Line3.setText(String.format("%d - %s",
                                    track.Year(), track.AlbumName()));
                        else
                            _rowItem.Line3.setText(track.AlbumName());
                    }

                    if (_rowItem.Line2 != null)
                        _rowItem.Line2.setText(track.ArtistName());
                    if (_rowItem.Line4 != null)
                        _rowItem.Line4.setText(track.Genre());
                    if (_rowItem.Line5 != null)
                        _rowItem.Line5.setText(StringUtil.SecondsToTime(track.Duration()));
                }
            }

            // INVISIBLE rather than GONE keeps the action area's space, so the text lines keep
            // their width when multi-select toggles.
            if (_rowItem.Action != null)
            {
                if (showActionArea && !multiSelect)
                    _rowItem.Action.setVisibility(View.VISIBLE);
                else
                    _rowItem.Action.setVisibility(View.INVISIBLE);
            }

            // Applied on every call, because a recycled row would otherwise keep the previous
            // track's highlight.
            if (_rowItem.Selected != null)
            {
                if (track.get_isSelected())
                {
                    row.setBackgroundResource(R.drawable.list_selector_background_selected);
                    _rowItem.Selected.setVisibility(View.VISIBLE);
                }
                else
                {
                    row.setBackgroundResource(R.drawable.list_item_back);
                    _rowItem.Selected.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and leaves the row partly bound.
            e.printStackTrace();
        }
    }

    /**
     * Clickable action area with the layout's default icon.
     */
    public void Bind(final View row, final PlaylistItem playlistItem)
    {
        Bind(row, playlistItem, true, 0);
    }

    /**
     * The id compared is PlaylistItemId, so the same track at two playlist positions binds each
     * row on its own; popup entries, action visibility and selection are left as they were.
     */
    public void Bind(final View row, final PlaylistItem playlistItem,
            boolean hasClick, int imageResId)
    {
        if (playlistItem == null)
            return;

        try
        {
            final RowItem r = GetRowItem(row, hasClick, imageResId);

            if (r.Id != playlistItem.PlaylistItemId)
            {
                r.Id = playlistItem.PlaylistItemId;
                row.setTag(r);
                if(Logger.V.IsEnabled)
                    Logger.V.Write(this, "", "Binding playlist item: " + playlistItem.PlaylistItemId);
                r.Item = playlistItem;

                if (r.GreenLed != null)
                    r.GreenLed.setVisibility(playlistItem.Track.get_IsDownloaded() ? View.VISIBLE
                            : View.GONE);

                if (r.Artwork != null)
                    r.Artwork.setImageDrawable(null);

                // Same keyed tags as the Track overload, taken from the entry's track, so
                // ShowArtwork works on either kind of row.
                row.setTag(R.string.foreground_service_started, playlistItem.Track.ArtistName());
                row.setTag(R.string.str_create_random_mix_button_text, playlistItem.Track.AlbumName());
                row.setTag(R.string.str_empty_playlist, playlistItem.Track.AlbumHash());
                row.setTag(R.string.sound_quality_description, playlistItem.Track.n);
                row.setTag(R.string.ITEM_ID, playlistItem.Track.id);

                if (r.Artwork != null)
                {
                    // The thumb size follows the view itself, and the image is set without
                    // comparing against the current key.
                    ArtworkRequest req = new ArtworkRequest(
                            "List4Item-PlaylistItem", playlistItem.Track,
                            r.Artwork.IsThumb());

                    byte[] bm = new ArtworkUtil().GetBitmap(row.getContext(), true, req, null);
                    if (bm != null)
                    {
                        r.Artwork.setImageBytes(bm);
                        r.Artwork.setTag(req.toString());
                    }
                    else
                    {
                        r.Artwork.setTag("NoArt");
                        r.Artwork.setImageResource(R.drawable.song_noart_s);
                    }
                }

                if (r.Title != null)
                {
                    // For example, track number 3 gives "3. Title"; 0 or less shows the bare
                    // title.
                    if (playlistItem.Track.TrackNumber() > 0)
                        r.Title.setText(playlistItem.Track.TrackNumber()
                                + ". "
                                + playlistItem.Track.n);
                    else
                        r.Title.setText(playlistItem.Track.n);
                }

                if (r.Line2 != null)
                    r.Line2.setText(playlistItem.Track.ArtistName());

                if (r.Line3 != null)
                {
                    if (playlistItem.Track.Year() > 0)
                        r.Line3.setText(String.format("%d - %s",
                                playlistItem.Track.Year(),
                                playlistItem.Track.AlbumName()));
                    else
                        r.Line3.setText(playlistItem.Track.AlbumName());
                }

                if (r.Line4 != null)
                {
                    // Duration in parentheses, followed by the downloaded size only when more than
                    // 0 bytes are downloaded.
                    String line4  = "(" + StringUtil.SecondsToShortString(playlistItem.Track.Duration()) + ") ";
                    if(playlistItem.Track.get_DownloadedBytes() > 0)
                        line4 += StringUtil.ToMBText((int)playlistItem.Track.get_DownloadedBytes()).trim();
                    r.Line4.setText(line4);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads artwork for a row already bound by either Bind, using only its keyed tags; a missing
     * artist tag means the row was never bound. blurRadius acts only as a switch here: above 0,
     * the same bitmap also goes to the blurred image view. forceLoad requests the art even when
     * the image already carries this request's key.
     */
    public static void ShowArtwork(String from, final View row,
            int noArtImageType, int blurRadius, boolean forceLoad)
    {
        String artist = (String) row.getTag(R.string.foreground_service_started);
        if (artist == null)
            return;
        String album = (String) row.getTag(R.string.str_create_random_mix_button_text);
        Long albumHash = (Long) row.getTag(R.string.str_empty_playlist);
        String title = (String) row.getTag(R.string.sound_quality_description);
        long itemId = 0;
        // The id tag may be a boxed Long or Integer; any other type leaves 0.
        if ((row.getTag(R.string.ITEM_ID) instanceof Long))
            itemId = (Long) row.getTag(R.string.ITEM_ID);
        else if ((row.getTag(R.string.ITEM_ID) instanceof Integer))
            itemId = (Integer) row.getTag(R.string.ITEM_ID);

        // Missing tags fall back to empty values before they fill the temporary Track below.
        if (title == null)
            title = "";
        if (album == null)
            album = "";
        if (albumHash == null)
            albumHash = 0L;

        // Its tag holds the key of the image now shown, or NoArt.
        final ArtworkView image = (ArtworkView) row.findViewById(R.id._line_item_image);
        boolean isThumb = image.IsThumb();
        final String imageTag = (String) image.getTag();
        // Values at request time, compared in the callback with the row's tags when the bytes
        // arrive.
        final Object boundId = row.getTag(R.string.ITEM_ID);
        final Object boundAlbum = row.getTag(R.string.str_create_random_mix_button_text);
        final ArtworkRequest req;
        {
            // Throwaway Track rebuilt from the tags, used only to describe the request.
            final Track track = new Track();
            track.id = itemId;
            track.n = title;
            track.pn = artist;
            track.ah = albumHash;
            track.an = album;
            if(artist.equals("_CREATIVE_"))
            {
                req = new ArtworkRequest();
            }
            else
            {
                req = new ArtworkRequest(from + "List4Item-Show", track, isThumb);
            }
        }
        // _CREATIVE_ rows ask for a fixed size of 150 and quality of 50, keyed by the album tag;
        // -100 makes a miss clear the image through the switch default.
        if(artist.equals("_CREATIVE_"))
        {
            req.Name = "_CREATIVE_";
            req.AlbumKey = album;
            req.Size = 150;
            req.Quality = 50;
            noArtImageType = -100;
        }
        // Skipped when the view already shows this request's key, unless forced; for example, a
        // row rebound to the same track makes no new request.
        if (forceLoad || !req.toString().equals(imageTag))
        {
            // Bytes returned here are shown at once below; bytes delivered later go through
            // Received.
            byte[] bs = new ArtworkUtil().GetBitmap(row.getContext(), true, req, new OnDrawableReceived()
            {
                @Override
                public void Received(ArtworkRequest requested, byte[] bs)
                {
                    // The callback may arrive after the row was recycled for another item;
                    // comparing the row's current tags with those used for the request drops
                    // stale results.
                    if (req.toString().equals(requested.toString())
                            && artist.equals(row.getTag(R.string.foreground_service_started))
                            && sameTag(boundAlbum, row.getTag(R.string.str_create_random_mix_button_text))
                            && sameTag(boundId, row.getTag(R.string.ITEM_ID)))
                    {
                        ArtworkView image = (ArtworkView) row.findViewById(R.id._line_item_image);
                        // Dropped with a log entry when the row has no artwork view or no bytes
                        // came back.
                        if (image == null || bs == null)
                        {
                            Logger.Error.Write("ShowArtwork", "Either image or bitmap are null");
                            return;
                        }
                        // The Bitmap returned by setImageBytes is reused for the blurred view.
                        Bitmap bb = image.setImageBytes(bs);
                        image.setTag(req.toString());
                        if(blurRadius > 0)
                        {
                            BlurImageView blurImage = (BlurImageView)row.findViewById(R.id._line_item_image_blured);
                            if(blurImage != null)
                                blurImage.setImageBitmap(bb);
                        }
                    }
                }
            });

            if (bs != null)
            {
                Bitmap bb2 = image.setImageBytes(bs);
                image.setTag(req.toString());
                if(blurRadius > 0)
                {
                    BlurImageView blurImage = (BlurImageView)row.findViewById(R.id._line_item_image_blured);
                    if(blurImage != null)
                        blurImage.setImageBitmap( bb2);
                }
            }
            else
            {
                // No bytes now: show the placeholder for the requested kind in thumb or large
                // size, and tag it NoArt so the next call with the same request loads again.
                switch (noArtImageType)
                {
                case TYPE_NOART_SONG:
                    if (image.IsThumb())
                        image.setImageResource(R.drawable.song_noart_s);
                    else
                        image.setImageResource(R.drawable.song_noart_b);
                    break;
                case TYPE_NOART_ALBUM:
                    if (image.IsThumb())
                        image.setImageResource(R.drawable.album_noart_s);
                    else
                        image.setImageResource(R.drawable.album_noart_b);
                    break;
                case TYPE_NOART_ARTIST:
                    if (image.IsThumb())
                        image.setImageResource(R.drawable.artist_noart_s);
                    else
                        image.setImageResource(R.drawable.artist_noart_b);
                    break;
                default:
                    image.setImageDrawable(null);
                    break;
                }
                image.setTag("NoArt");
            }
        }
    }

    /**
     * Null-safe equality for tag values; two nulls count as equal.
     */
    private static boolean sameTag(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

}
