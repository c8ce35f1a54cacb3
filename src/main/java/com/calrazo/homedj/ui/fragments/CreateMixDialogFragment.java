/*
 * Shows one Track's album, artist, title, genre and artwork in a dialog fragment. OnEnsureControls
 * gathers the views into a FragmentView holder and, when a Track argument is present, fills them
 * through OnShow. Artwork bytes returned at once are shown immediately; otherwise a small or large
 * placeholder, chosen by IsThumb, is shown, and a later callback can replace it.
 */
package com.calrazo.homedj.ui.fragments;

import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedjlib.R;

import java.io.Serializable;

public class CreateMixDialogFragment extends ServiceBoundFragment<Track> {

    /**
     * Rebuilt on every OnEnsureControls with a view; OnShow reads all its fields, so it must be
     * set first.
     */
    private FragmentView _view;

    @Override
    protected void OnEnsureControls() {
        if(getView() != null) {
            _view = new FragmentView();
            _view.SongTitle = (TextView)findViewById(R.id._mix_song);
            _view.Artwork = (ArtworkView)findViewById(R.id._mix_artwork);
            _view.ArtistName = (TextView)findViewById(R.id._mix_artist);
            _view.AlbumName = (TextView)findViewById(R.id._mix_album);
            _view.GenreName = (TextView)findViewById(R.id._mix_genre);
            if(getArgument() != null)
                OnShow(getArgument());
        }

    }

    /**
     * Accessor for the holder, null until OnEnsureControls has run with a view.
     */
    private FragmentView View() {
        return _view;
    }

    @Override
    public void dispose() {

    }

    @Override
    public String get_Title() {
        return "";
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.mix_dialog_content_fragment;
    }

    @Override
    protected void OnShow(Track value) {
        if (Logger.V.IsEnabled)
            Logger.V.Write(this, "", "Started");
        View().AlbumName.setText(value.AlbumName());
        View().ArtistName.setText(value.ArtistName());
        View().SongTitle.setText(value.n);
        View().GenreName.setText(value.Genre());
        // The request string doubles as the key that the callback compares against.
        final ArtworkRequest r = new ArtworkRequest("CreateMix", value, View().Artwork.IsThumb());
        byte[] bm = new ArtworkUtil().GetBitmap(getActivity(), true, r, new OnDrawableReceived() {
            @Override
            public void Received(ArtworkRequest key, byte[] bm) {
                // Bytes are applied only when the callback's key has the same string as this
                // request, so artwork delivered for any other request is ignored.
                if (r.toString().equals(key.toString()) && View().Artwork != null) View().Artwork.setImageBytes(bm);
            }
        });
        // Any Throwable from setting the artwork is caught and ignored, and the text fields
        // already set stay as they are.
        try {
            if (bm != null)
                View().Artwork.setImageBytes(bm);
            else
                View().Artwork.setImageResource(View().Artwork.IsThumb() ? R.drawable.song_noart_s : R.drawable.song_noart_b);
        } catch (Throwable e) {

        }
    }

    /**
     * Holds the fragment's view references so OnShow and the artwork callback can reach them
     * without repeated lookups.
     */
    private class FragmentView implements Serializable {
        private static final long serialVersionUID = -7765128667988858078L;
        public TextView AlbumName;
        public TextView SongTitle;
        public TextView ArtistName;
        public TextView GenreName;
        public ArtworkView Artwork;
    }
}
