/*
 * Base for a single wall tile. The constructor inflates the layout chosen by the subclass and
 * caches the artwork view and the text views. BindControls writes a ControlData into the texts and
 * requests artwork through ArtworkUtil: it shows an available bitmap at once, otherwise a
 * placeholder, and lets a later callback fill in the image. Clicks on the inner content view are
 * passed to the listener given through setOnClickListener, with the tile as the source. Detaching
 * from the window calls dispose, which drops the view references so a late artwork callback does
 * nothing.
 */
package com.calrazo.homedj.ui.wall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedjlib.R;

public abstract class WallTileBaseView extends RelativeLayout implements View.OnClickListener, IDisposable
{
    private View _content;
    private ArtworkView _artwork;
    private TextView _title;
    private TextView _line1;
    private TextView _line2;
    private OnClickListener _onClick;

    public WallTileBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // LayoutId runs here, before the subclass constructor body and field initialisers, so
        // implementations must return a constant that does not depend on instance state.
        LayoutInflater.from(context).inflate(LayoutId(), this, true);
        
        EnsureControls();
    }

    public void dispose()
    {
        _content = null;
        _artwork = null;
        _title = null;
        _line1 = null;
        _line2 = null;
        _onClick = null;
    }

    protected abstract int LayoutId();

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        dispose();
    }

    private void EnsureControls()
    {
        _content = findViewById(R.id._content);
        _artwork = (ArtworkView) findViewById(R.id._art_image);
        _title = (TextView) findViewById(R.id._tile_title);

        if (_title != null)
        {
            _title.setMaxLines(2);
        }
        _line1 = (TextView) findViewById(R.id._tile_line1);
        _line2 = (TextView) findViewById(R.id._tile_line2);
        // The layout must contain _content. The real listener goes on that child, because this
        // class's setOnClickListener is overridden to store a callback rather than attach one.
        _content.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        // Outside listeners are kept, not attached; a tap reaches the tile through _content and is
        // forwarded from onClick.
        _onClick = l;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        if (Logger.D.IsEnabled)
            Logger.D.Write(this, "", "Clicked");

        // The tile itself is passed rather than v, so the listener sees the view whose tag holds
        // the bound id.
        if (_onClick != null) _onClick.onClick(this);

    }

    public void BindControls(ControlData data)
    {
        try
        {
            if (_artwork == null)
                Logger.Error.Write(this, "", "NO ARTWORK VIEW FOUND");
            else
            {
                if (_title != null)
                {
                    _title.setText(data.Title);
                    _title.setVisibility(VISIBLE);
                }
                // _line1 and _line2 must exist in the layout. If one is missing, the exception is
                // caught and logged below, and the tile is left partly bound.
                _line1.setText(data.Line1);
                // A null Line2 writes a single space, so text from an earlier binding does not
                // remain.
                if (data.Line2 != null)
                    _line2.setText(data.Line2);
                else
                    _line2.setText(" ");

                Track tt = new Track();
                tt.ah = data.ArtworkAlbumHash;
                tt.an = data.ArtworkAlbumName;
                tt.pn = data.ArtworkArtist;
                tt.n = data.TrackName;
                tt.id = data.Id;

                // The request key goes into the artwork view's tag before the fetch. If the tile
                // is rebound to another track before the image arrives, the callback's key no
                // longer matches and the stale image is dropped.
                ArtworkRequest request = new ArtworkRequest("WallTile", tt, _artwork.IsThumb());
                String requestKey = request.toString();
                _artwork.setTag(requestKey);
                byte[] bitmap = new ArtworkUtil().GetBitmap(getContext(), true, request,
                        new OnDrawableReceived()
                        {
                            @Override
                            public void Received(ArtworkRequest key, byte[] bm)
                            {
                                // After dispose, _artwork is null, so a callback that arrives
                                // after detaching is ignored.
                                if (_artwork != null)
                                {
                                    String aKey = (String) _artwork.getTag();
                                    if (key.toString().equals(aKey))
                                    {
                                        _artwork.setImageBytes(bm);
                                    }
                                }
                            }
                        });

                // A non-null return is shown directly; otherwise a placeholder sized for thumb or
                // big is shown.
                if (bitmap != null)
                    _artwork.setImageBytes(bitmap);
                else
                    _artwork.setImageResource(_artwork.IsThumb() ? R.drawable.song_noart_s : R.drawable.song_noart_b);
            }

        }
        catch (Exception ex)
        {
            Logger.Error.Write(ex);
        }

    }

    /**
     * Filled by the group tiles and read by BindControls. Title feeds the caption, TrackName, Id
     * and the Artwork fields build the artwork request, and Line1 and Line2 go into the two text
     * lines.
     */
    public static class ControlData
    {
        public String Line1;
        public String Line2;
        public String Title;
        public String TrackName;
        public long Id;
        public String ArtworkArtist;
        public String ArtworkAlbumName;
        public long ArtworkAlbumHash;
    }
}
