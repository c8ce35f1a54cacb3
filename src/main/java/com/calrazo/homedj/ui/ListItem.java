/*
 * Holds the child views of one list or grid row and fills them from an album, artist, playlist or
 * creative item. GetListItem builds the holder once per row view and keeps it in the row's plain
 * tag, so a recycled row reuses views it has already looked up. Each Bind overload then sets the
 * text lines, artwork, status icons and several keyed row tags. The artwork view's own tag records
 * which image it currently shows, so a matching request skips the reload, and "NoArt" marks a
 * placeholder. The action button opens a popup built from entries added through AddPopupItem or
 * AddPopupItemAt, and a pick in that popup is replayed as an item click on the enclosing list.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.CreativeInfo;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.interfaces.IMultiSelectActivity;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.BlurImageView;
import com.calrazo.ui.ScreenUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Row view holder that is stored in the row's tag and rebound whenever the row is reused for
 * another item.
 */
public class ListItem implements Serializable, IListItemHolder {

    private static final long serialVersionUID = -1690640399146192944L;

    public BlurImageView ArtworkBlured;
    public TextView Title;
    public TextView Line2;
    public TextView Line3;
    public TextView Line4;
    public TextView Line5;
    public View NowPlayingProgress;
    public View NowPlaying;
    public ArtworkView Artwork;
    public View SavedIcon;
    public ImageView GreenLed;
    public View Action;
    /**
     * The model object last bound, which is an Album, Artist, Playlist or CreativeInfo depending
     * on which Bind ran; the album overload compares against it to skip rebinding.
     */
    public Object Item;
    /**
     * Check mark overlay that shows an album's selection state; it may be null when the row layout
     * has no such view.
     */
    private View Selected;

    public long Id;
    public boolean IsScaled;
    /**
     * Popup menu entries holding only the visible items; the list is replaced whenever an entry
     * with index 0 or 1 is added.
     */
    private List<PopupMenuView.PopupMenuItem> _popupItems;

    public ListItem() {
    }

    @Override
    public void showPopup(View row) {
        InteractionLogging.Action((Activity) row.getContext(), "POPUP", "Show");
        PopupMenuView.show(((ViewGroup) Action).getChildAt(0), this._popupItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, final int position, long id) {

                // The chosen menu position is passed as the position argument of performItemClick,
                // so the list's click handler receives the menu index rather than the row's own
                // index, together with the row view.
                try {
                    InteractionLogging.Action((Activity) row.getContext(), "POPUP", "Click", position);
                    AbsListView lv = GetListView(row);
                    lv.performItemClick(row, position, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    // Walks up the view hierarchy to the list that hosts the row.
    private AbsListView GetListView(View view) {
        // Row views can sit inside nested layouts, so the loop keeps climbing parents until it
        // finds the hosting list.
        ViewParent parent = view.getParent();
        while (!(parent instanceof AbsListView)) {
            parent = parent.getParent();
        }
        return (AbsListView) parent;
    }

    /**
     * Looks up every child view by id; a layout without some of these ids leaves the matching
     * field null, which is why most Bind steps check for null first.
     */
    public ListItem(View rowView) {

        this.Title = (TextView) rowView.findViewById(R.id._line_item_title);
        this.Line2 = (TextView) rowView.findViewById(R.id._line_item_2);
        this.Line3 = (TextView) rowView.findViewById(R.id._line_item_3);
        this.Line4 = (TextView) rowView.findViewById(R.id._line_item_4);
        this.Line5 = (TextView) rowView.findViewById(R.id._line_item_5);
        this.NowPlayingProgress = rowView.findViewById(R.id._line_item_now_playing_progress);
        this.NowPlaying = rowView.findViewById(R.id._line_item_now_playing_area);
        this.Artwork = (ArtworkView) rowView.findViewById(R.id._line_item_image);
        this.SavedIcon = rowView.findViewById(R.id._line_item_saved);
        this.GreenLed = (ImageView) rowView.findViewById(R.id._line_item_led);
        this.Action = rowView.findViewById(R.id._line_item_more);
        this.Selected = rowView.findViewById(R.id._check);

        // Only layouts with a "more" button get the click handler that opens the popup.
        if (this.Action != null) {
            this.Action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    InteractionLogging.Action((Activity) rowView.getContext(), "Action", "Click");
                    // With no menu entries, the tap is forwarded to the list as an item click with
                    // position -1, so the list's handler can treat it as a plain action tap;
                    // showPopup still runs afterwards.
                    if (_popupItems == null || _popupItems.size() == 0) {

                        AbsListView lv = GetListView(rowView);
                        lv.performItemClick(rowView, -1, 0);
                    }
                    showPopup(rowView);
                }
            });

        }
    }


    @Override
    public View getActionView() {
        return this.Action;
    }

    @Override
    public Object Item() {
        return this.Item;
    }

    /**
     * Width reserved for the alphabet strip beside the list, in pixels: 36dp on small and normal
     * screens, 42dp on large and 64dp on extra-large, and 0 when no size class matches; at density
     * 3 a normal screen gives floor(36*3)=108.
     */
    private static int getLettersAreaWidth() {
        if (ScreenUtility.Current().isNormal()) {
            return (int) Math.floor(36 * ScreenUtility.Current().Metrics.density);
        } else if (ScreenUtility.Current().isSmall()) {
            return (int) Math.floor(36 * ScreenUtility.Current().Metrics.density);
        } else if (ScreenUtility.Current().isLarge()) {
            return (int) Math.floor(42 * ScreenUtility.Current().Metrics.density);
        } else if (ScreenUtility.Current().isXLarge()) {
            return (int) Math.floor(64 * ScreenUtility.Current().Metrics.density);
        }
        return 0;
    }

    /**
     * The width of the list in pixels for the current orientation, minus the letters strip when
     * lettersShown is true.
     */
    private static int getListWidth(boolean lettersShown) {
        int width = 0;
        // Portrait takes the shorter side of the metrics and landscape the longer, so the result
        // is right even if the metrics lag a rotation; a 1080x1920 display gives 1080 in portrait
        // and 1920 in landscape.
        if (ScreenUtility.Current().isPortrait()) {
            if (ScreenUtility.Current().Metrics.heightPixels > ScreenUtility.Current().Metrics.widthPixels) {
                width = ScreenUtility.Current().Metrics.widthPixels;
            } else {
                width = ScreenUtility.Current().Metrics.heightPixels;
            }
        } else {
            if (ScreenUtility.Current().Metrics.heightPixels > ScreenUtility.Current().Metrics.widthPixels) {
                width = ScreenUtility.Current().Metrics.heightPixels;
            } else {
                width = ScreenUtility.Current().Metrics.widthPixels;
            }
        }
        // With letters shown on a normal screen at density 3, a 1080-pixel portrait width becomes
        // 1080-108=972.
        if (lettersShown) {
            int rightLettersWidth = getLettersAreaWidth();
            return width - rightLettersWidth;
        } else {
            return width;
        }
    }

    @Override
    public void AddPopupItem(int index, String text, int imageResourceId, boolean letLine1, int visibility) {
        // An index of 0 or 1 starts a fresh menu, so a row rebound for a new item drops the
        // entries from its previous item; later indices append to the current list.
        if (index <= 1 || this._popupItems == null) {
            this._popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();
        }
        PopupMenuView.PopupMenuItem pi = new PopupMenuView.PopupMenuItem();
        pi.Index = index;
        pi.Text = text;
        pi.ImageResourceId = imageResourceId;
        // The flag passed as letLine1 becomes the entry's Enabled state.
        pi.Enabled = letLine1;
        // Entries that are not VISIBLE are built but not kept, although an index of 0 or 1 still
        // clears the old menu first.
        if (visibility == View.VISIBLE) {
            this._popupItems.add(pi);
        }
    }

    @Override
    public void AddPopupItemAt(int pos, int index, String text, int imageResourceId, boolean letLine1, int visibility) {
        if (index <= 1 || this._popupItems == null) {
            this._popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();
        }
        PopupMenuView.PopupMenuItem pi = new PopupMenuView.PopupMenuItem();
        pi.Index = index;
        pi.Text = text;
        pi.ImageResourceId = imageResourceId;
        pi.Enabled = letLine1;
        if (visibility == View.VISIBLE) {
            this._popupItems.add(pos, pi);
        }
    }


    /**
     * The first call for a row view builds its holder and stores it as the tag; later calls return
     * that same holder. The plain tag must be either null or a ListItem.
     */
    public static ListItem GetListItem(View view) {

        Object tag = view.getTag();
        if (tag == null) {
            tag = new ListItem(view);
            view.setTag(tag);
        }
        return (ListItem) tag;
    }

    /**
     * Binds a creative row; its artwork request uses the creative Id as the album key at size 150
     * and quality 50.
     */
    public void Bind(final View row, CreativeInfo creativeInfo) {
        try {

            // The keyed tags let the row carry these values alongside the holder kept in its plain
            // tag; keyed setTag calls need resource ids as keys.
            row.setTag(R.string.foreground_service_started, "_CREATIVE_");
            row.setTag(R.string.str_create_random_mix_button_text, creativeInfo.Id);
            this.Item = creativeInfo;

            if (this.Artwork != null) {
                String aKey = (String) this.Artwork.getTag();
                final ArtworkRequest request = new ArtworkRequest();
                request.AlbumKey = creativeInfo.Id;
                request.Name = "_CREATIVE_";
                request.Size = 150;
                request.Quality = 50;
                // Loading only starts when the artwork tag differs from this creative's key.
                if (!request.AlbumKey.equals(aKey)) {
                    // Clearing the image first stops a recycled row from briefly showing the
                    // previous item's art while the load is in flight.
                    this.Artwork.setImageDrawable(null);
                    // The tag marks the load in flight until the image is set, so a failed load
                    // is tried again on the next bind.
                    final String pending = "loading:" + request.AlbumKey;
                    this.Artwork.setTag(pending);
                    // GetBitmap may return bytes at once or deliver them later through Received,
                    // so both paths apply the image in the same way.
                    byte[] imgBytes = new ArtworkUtil().GetBitmap(row.getContext(), false, request, new OnDrawableReceived() {
                        @Override
                        public void Received(ArtworkRequest key, byte[] imageBytes) {
                            try {
                                String aKey = (String) ListItem.this.Artwork.getTag();
                                // A reply is used only while the tag still holds this request's
                                // pending marker; if the row was rebound in the meantime, the late
                                // image is dropped.
                                if (pending.equals(aKey)) {
                                    if (imageBytes != null) {
                                        ListItem.this.Artwork.setImageBytes(imageBytes);
                                        ListItem.this.Artwork.setTag(request.toString());
                                    } else {
                                        // A null reply shows the blank drawable and tags the view
                                        // "NoArt".
                                        ListItem.this.Artwork.setTag("NoArt");
                                        ListItem.this.Artwork.setImageResource(R.drawable.blank);
                                    }
                                }
                            } catch (Throwable ex) {

                            }
                        }
                    });

                    // Applies bytes returned at once, under the same pending-marker check as the
                    // callback.
                    if (imgBytes != null) {
                        try {
                            aKey = (String) this.Artwork.getTag();
                            if (pending.equals(aKey)) {
                                if (imgBytes != null) {
                                    this.Artwork.setImageBytes(imgBytes);
                                    this.Artwork.setTag(request.toString());
                                } else {
                                    this.Artwork.setTag("NoArt");
                                    this.Artwork.setImageResource(R.drawable.blank);
                                }
                            }
                        } catch (Throwable ex) {

                        }
                    }
                }
            } else {
                Logger.Error.Write("Bind", "No artwork control found.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Binds an album row. startWithLength underlines that many leading title characters, noArtist
     * hides the artist, and letLine1 together with the multi-select state decides whether the
     * action button shows.
     */
    public void Bind(View row, int backgroundResId, Album album, boolean letLine1, int startWithLength, boolean noArtist, boolean forLetters) {
        if (album == null) {
            return;
        }

        try {

            Album existingAlbum = (Album) this.Item;

            boolean multiSelect = false;
            // Multi-select mode comes from the hosting activity when it implements
            // IMultiSelectActivity; otherwise it stays false.
            if (row.getContext() instanceof IMultiSelectActivity) {
                IMultiSelectActivity msa = (IMultiSelectActivity) row.getContext();
                multiSelect = msa.isMultiSelectMode();
            }

            // Text, tags and artwork are rebuilt only when the holder's current album has a
            // different id; the action button and check mark below are refreshed on every call.
            if (existingAlbum == null || existingAlbum.id != album.id) {
                row.setTag(R.string.foreground_service_started, album.Artist());
                row.setTag(R.string.str_create_random_mix_button_text, album.n);
                row.setTag(R.string.str_empty_playlist, album.AlbumHash());
                row.setTag(R.string.ITEM_ID, album.id);

                boolean thumb = this.Artwork.IsThumb();
                String aKey = (String) this.Artwork.getTag();
                ArtworkRequest request = new ArtworkRequest("ListItem-Album", album, thumb);
                // The artwork tag holds the request string of the image being shown, so a matching
                // request skips the fetch entirely.
                if (!request.toString().equals(aKey)) {
                    ArtworkUtil au = new ArtworkUtil();
                    byte[] artwork = au.GetBitmap(row.getContext(), true, request, null);
                    try {
                        if (row.findViewById(R.id._title_area) != null) {
                            row.findViewById(R.id._title_area).setVisibility(View.VISIBLE);
                        }
                        String k = (String) this.Artwork.getTag();
                        String k2 = request.toString();
                        // The tag is checked again after the fetch so that an image set in the
                        // meantime for the same request is not applied twice.
                        if (!k2.equals(k)) {
                            if (artwork != null) {
                                this.Artwork.setImageBytes(artwork);
                                this.Artwork.setTag(request.toString());
                            } else {
                                this.Artwork.setTag("NoArt");
                                // The placeholder size follows the artwork view: a small no-art
                                // image for thumbnails and a big one otherwise.
                                if (thumb) {
                                    this.Artwork.setImageResource(R.drawable.album_noart_s);
                                } else {
                                    this.Artwork.setImageResource(R.drawable.album_noart_b);
                                }
                            }
                        }
                    } catch (Throwable ex) {

                    }
                }


                String albumTitle = album.n;

                // The cached-songs LED is only updated while online; offline, it keeps whatever
                // visibility it had before.
                if (!WCFClient.IsOffline() && this.GreenLed != null) {
                    boolean show = album.HasCachedSongs();
                    this.GreenLed.setVisibility(show ? View.VISIBLE : View.GONE);
                }

                // With startWithLength 3, "Abbey Road" becomes "<b><u>Abb</u></b>ey Road", marking
                // the typed prefix in bold and underline; startWithLength must not exceed the
                // title length.
                if (startWithLength > 0) {
                    this.Title.setText(Html.fromHtml("<b><u>" + albumTitle.substring(0, startWithLength) + "</u></b>" + albumTitle.substring(startWithLength, albumTitle.length())));
                } else {
                    this.Title.setText(album.n);
                }

                if (this.Line4 != null) {
                    this.Line4.setText(album.Genre());
                }

                // Line5 shows the artist only when the artist is wanted and the layout has no
                // Line2; otherwise it shows the year, or an empty string when the year is 0 or
                // less.
                if (this.Line5 != null) {
                    if (!noArtist && this.Line2 == null) {
                        this.Line5.setText(album.Artist());
                    } else {
                        if (album.Year() > 0) {
                            this.Line5.setText("" + album.Year());
                        } else {
                            this.Line5.setText("");
                        }
                    }
                }

                if (this.Line2 != null) {
                    if (noArtist) {
                        this.Line2.setVisibility(View.GONE);
                    } else {
                        this.Line2.setText(album.Artist());
                    }
                }

                // Line3 takes the artist when there is no Line5 and the artist is wanted;
                // otherwise it shows the song count, hidden while MyApp.FavOnly is set.
                if (this.Line3 != null) {
                    if (this.Line5 == null && !noArtist) {
                        this.Line3.setText(album.Artist());
                    } else {
                        if (MyApp.FavOnly) {
                            this.Line3.setVisibility(View.GONE);
                        } else {
                            this.Line3.setVisibility(View.VISIBLE);
                            // Only counts above 1 take the plural, so 0 shows as "0 song".
                            if (album.SongCount() > 1) {
                                this.Line3.setText(String.format("%d songs", album.SongCount()));
                            } else {
                                this.Line3.setText(String.format("%d song", album.SongCount()));
                            }
                        }
                    }
                }


                // Item is stored last, so if an exception occurs above, the next bind of the same
                // album retries the full update.
                this.Item = album;
            }

            if (letLine1 && !multiSelect) {
                this.Action.setVisibility(View.VISIBLE);
            } else {
                this.Action.setVisibility(View.INVISIBLE);
            }

            // The check mark follows the album's selection flag; a missing selector view only logs
            // a warning.
            if (album.get_isSelected()) {
                if (this.Selected != null) {
                    this.Selected.setVisibility(View.VISIBLE);
                } else {
                    Logger.Warn.Write(this, "", "SELECTOR VIEW NOT FOUND");
                }
            } else {
                if (this.Selected != null) {
                    this.Selected.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Binds an artist row. noArt makes it also fill the blurred background image with the same
     * artwork.
     */
    public void Bind(View row, Artist artist, boolean letLine1, int startWithLength, boolean noArt) {
        if (artist == null) {
            return;
        }
        try {

            // The blurred view is looked up only when noArt is set; otherwise ArtworkBlured keeps
            // whatever an earlier bind assigned.
            if (noArt) {
                this.ArtworkBlured = (BlurImageView) row.findViewById(R.id._line_item_image_blured);
            }


            row.setTag(R.string.foreground_service_started, artist.n);
            row.setTag(R.string.ITEM_ID, artist.id);
            row.setTag(R.string.str_create_random_mix_button_text, "");
            // An empty string and 0L fill the name and hash tags that album rows set, so the row
            // carries no stale album values.
            row.setTag(R.string.str_empty_playlist, 0L);
            ArtworkRequest request = new ArtworkRequest("ListItem-Artist", artist, this.Artwork.IsThumb());
            ArtworkUtil au = new ArtworkUtil();
            byte[] artwork = au.GetBitmap(row.getContext(), true, request, null);

            String aKey = (String) this.Artwork.getTag();
            if (artwork != null) {
                String k = request.toString();
                if (!k.equals(aKey)) {
                    // setImageBytes returns the decoded bitmap, which is reused for the blurred
                    // background instead of decoding the bytes a second time.
                    Bitmap bigBitmap = this.Artwork.setImageBytes(artwork);
                    this.Artwork.setTag(k);

                    if (artwork != null) {
                        if (this.ArtworkBlured != null) {
                            // The blurred view has its own key tag, so it is only redrawn when its
                            // image changes.
                            if (!k.equals(this.ArtworkBlured.getTag())) {
                                this.ArtworkBlured.setImageBitmap(bigBitmap);
                                this.ArtworkBlured.setTag(k);
                            }
                        }
                    }
                }
            } else {
                // With no artwork, the small artist placeholder is shown and the blurred
                // background is cleared.
                this.Artwork.setTag("NoArt");
                this.Artwork.setImageResource(R.drawable.artist_noart_s);

                if (this.ArtworkBlured != null) {
                    this.ArtworkBlured.setImageBitmap(null);
                }
            }

            this.Item = artist;

            if (!WCFClient.IsOffline() && this.GreenLed != null) {
                boolean show = artist.HasCachedSongs();
                this.GreenLed.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            int albums = artist.AlbumCount();
            // Exactly 1 gives "1 album"; every other count, including 0, takes the plural.
            if (albums == 1) {
                this.Line2.setText(String.format("%d album", albums));
            } else {
                this.Line2.setText(String.format("%d albums", albums));
            }

            if (this.Line3 != null) {
                // A negative song count is shown as a similarity percentage, so -85 displays "85%
                // similarity"; zero or positive counts hide Line3.
                if (artist.SongCount() < 0) {
                    this.Line3.setVisibility(View.VISIBLE);
                    this.Line3.setText((artist.SongCount() * -1) + "% similarity");
                } else {
                    this.Line3.setVisibility(View.GONE);
                }
            }

            String artistName = artist.n;

            if (startWithLength > 0) {
                // For names starting with "The ", the underline skips that word: "The Beatles"
                // with startWithLength 2 gives ind 4 and renders "The <b><u>Be</u></b>atles".
                if (artistName.toLowerCase().startsWith("the ")) {
                    int ind = artistName.indexOf(" ") + 1;
                    this.Title.setText(Html.fromHtml(artistName.substring(0, ind) + "<b><u>" + artistName.substring(ind, startWithLength + ind) + "</u></b>" + artistName.substring(ind + startWithLength, artistName.length())));
                } else {
                    this.Title.setText(Html.fromHtml("<b><u>" + artistName.substring(0, startWithLength) + "</u></b>" + artistName.substring(startWithLength, artistName.length())));
                }
            } else {
                this.Title.setText(artistName);
            }
            this.Line4.setText(artist.Genres());

            boolean multiSelect = false;
            if (row.getContext() instanceof IMultiSelectActivity) {
                IMultiSelectActivity msa = (IMultiSelectActivity) row.getContext();
                multiSelect = msa.isMultiSelectMode();
            }
            // The action button shows only when letLine1 is set and the activity is not in
            // multi-select mode.
            if (this.Action != null) {
                if (letLine1 && !multiSelect) {
                    this.Action.setVisibility(View.VISIBLE);
                } else {
                    this.Action.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Binds a playlist cell. In grid mode, backgroundResId acts as the number of columns used to
     * size square artwork.
     */
    public void Bind(View row, int backgroundResId, Playlist playlist, boolean letLine1, boolean isGrid) {
        if (playlist == null) {
            return;
        }

        try {

            if (Logger.V.IsEnabled) {
                Logger.V.Write(this, "", "Binding playlist: " + playlist.Id());
            }

            this.Item = playlist;
            // The grid cell view is only used in the grid sizing step below, so it must exist
            // whenever that step runs.
            View cell = row.findViewById(R.id._grid_cell);
            row.setTag(R.string.foreground_service_started, playlist.ArtistName());
            row.setTag(R.string.str_create_random_mix_button_text, playlist.AlbumName());
            row.setTag(R.string.str_empty_playlist, playlist.AlbumHash());
            row.setTag(R.string.ITEM_ID, (long) playlist.SeedId());

            // Each column loses 8dp of spacing before the width is split: at 1080 pixels, 3
            // columns and density 3, 1080-8*3*3=1008 and 1008/3=336 pixels per cell.
            if (isGrid && backgroundResId > 1) {
                int artWidth = getListWidth(false);
                artWidth -= (int) (8 * backgroundResId * ScreenUtility.Current().Metrics.density);
                artWidth /= backgroundResId;
                this.Artwork.setMaxHeight(artWidth);

                ViewGroup.LayoutParams cellParams = cell.getLayoutParams();
                ViewGroup.LayoutParams artCellParams = this.Artwork.getLayoutParams();

                // Cell and artwork heights are set equal to the column width so the artwork stays
                // square.
                cellParams.height = artWidth;
                artCellParams.height = artWidth;

                this.Artwork.setLayoutParams(artCellParams);
            }

            ArtworkRequest request = new ArtworkRequest("ListItem-Playlist", playlist, this.Artwork.IsThumb());
            ArtworkUtil au = new ArtworkUtil();
            byte[] artwork = au.GetBitmap(row.getContext(), true, request, null);

            String k = request.toString();
            String aKey = (String) this.Artwork.getTag();
            // Same tag rule as the other rows: a matching request string means the image on screen
            // is current.
            if (!k.equals(aKey)) {
                if (artwork != null) {
                    this.Artwork.setImageBytes(artwork);
                    this.Artwork.setTag(k);
                } else {
                    this.Artwork.setTag("NoArt");
                    try {
                        this.Artwork.setImageResource(R.drawable.song_noart_b);
                    } catch (Throwable ex) {

                    }
                }
            }

            // Playlists never show the now-playing area or the check mark, so both are hidden in
            // case a recycled row left them on.
            if (this.NowPlaying != null) {
                this.NowPlaying.setVisibility(View.GONE);
            }

            if (this.Action != null) {
                this.Action.setVisibility(View.VISIBLE);
            }

            if (this.Selected != null) {
                this.Selected.setVisibility(View.GONE);
            }


            this.Title.setText(playlist.n);

            if (this.Line2 != null) {
                // Line2 shows "Artist - Album", or just the artist when the album name is empty or
                // null.
                if (TextUtils.isEmpty(playlist.AlbumName())) {
                    this.Line2.setText(playlist.ArtistName());
                } else {
                    this.Line2.setText(playlist.ArtistName() + " - " + playlist.AlbumName());
                }
            }

            if (this.Line3 != null) {
                if (MyApp.FavOnly) {
                    this.Line3.setVisibility(View.GONE);
                } else {
                    this.Line3.setVisibility(View.VISIBLE);
                    // Shows the total duration formatted by SecondsToLongString, followed by the
                    // song count and " Songs".
                    this.Line3.setText(StringUtil.SecondsToLongString(playlist.Seconds()) + " " + playlist.SongCount() + " Songs");
                }
            }

            if (this.Line4 != null) {
                this.Line4.setText(playlist.Genre());
            }


            boolean multiSelect = false;
            if (row.getContext() instanceof IMultiSelectActivity) {
                IMultiSelectActivity msa = (IMultiSelectActivity) row.getContext();
                multiSelect = msa.isMultiSelectMode();
            }

            // Sets the action button's final state from letLine1 and multi-select mode, after the
            // unconditional VISIBLE above.
            if (letLine1 && !multiSelect) {
                this.Action.setVisibility(View.VISIBLE);
            } else {
                this.Action.setVisibility(View.INVISIBLE);
            }


            if (this.SavedIcon != null && playlist != null) {
                // The saved icon shows only for playlist types 0 and 1; every other type hides it.
                if (playlist.Type() == 0 ||
                        playlist.Type() == 1) {
                    this.SavedIcon.setVisibility(View.VISIBLE);
                } else {
                    this.SavedIcon.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
