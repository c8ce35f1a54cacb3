/*
 * A dialog fragment that shows editable artist and album fields before an artwork search. setup
 * stores the names and a static listener. Search reads the edited text back and dismisses; Cancel
 * clears the listener first. onDismiss calls the listener with the final names only after Search,
 * then clears it.
 */
package com.calrazo.homedj.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calrazo.homedjlib.R;

public class SearchArtworkDialog extends DialogFragment {
    private TextView artistView;
    private TextView albumView;
    public String ArtistName;
    public String AlbumName;
    private boolean _yes;
    /**
     * The listener is static, so it is shared by all instances; a later setup replaces an earlier
     * caller's listener.
     */
    private static OnSearchArtworkDialogDismissListener _onDismissListener;

    public void setup(String artistName, String albumName, OnSearchArtworkDialogDismissListener onDismiss) {
        ArtistName = artistName;
        AlbumName = albumName;
        _onDismissListener = onDismiss;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_search_artwork, null);

        View albumCaptionView = dialogLayout.findViewById(R.id._album_name_caption);

        albumView = (TextView)dialogLayout.findViewById(R.id._album_name);
        artistView = (TextView)dialogLayout.findViewById(R.id._artist_name);

        artistView.setText(ArtistName);
        // With no album name, both the album field and its caption are hidden, making the search
        // artist-only.
        if (TextUtils.isEmpty(AlbumName)){
            albumCaptionView.setVisibility(View.GONE);
            albumView.setVisibility(View.GONE);
        }
        else {
            albumView.setText(AlbumName);
        }

        builder.setView(dialogLayout)
                .setPositiveButton(R.string.str_search, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _yes = true;
                        ArtistName = artistView.getText().toString();
                        // An album left null by setup stays null, so the listener can still tell
                        // an artist-only search.
                        if(AlbumName != null) {
                            AlbumName =  albumView.getText().toString();
                        }
                        SearchArtworkDialog.this.getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _yes = false;
                        // The listener is cleared before cancel, so onDismiss has nothing to
                        // notify.
                        _onDismissListener = null;
                        SearchArtworkDialog.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The _yes flag is set only by Search, so a dismissal by other means does not notify.
        if (_onDismissListener != null && _yes) {
            _onDismissListener.onDismiss(ArtistName, AlbumName);
        }

        // Cleared after each dismissal, so a listener is used at most once per setup.
        _onDismissListener = null;
    }
}
