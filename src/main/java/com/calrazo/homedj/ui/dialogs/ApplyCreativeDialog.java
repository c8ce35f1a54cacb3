/*
 * A dialog fragment that previews a creative image and asks whether to apply it to an artist or,
 * when an album name is given, to an album. setup must run before the dialog is built, because
 * onCreateDialog reads the values it stores in static fields. On Yes, a LongTask clears the
 * artwork cache and saves through WebApiCreative; the dialog closes only if the save succeeds.
 * onDismiss calls the caller's listener only after a confirmed save. In demo mode only a refusal
 * button is shown and nothing is saved.
 */
package com.calrazo.homedj.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.WebApiCreative;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedj.wcf.Service;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ApplyCreativeDialog extends DialogFragment {
    /**
     * These are static, so they outlive a fragment instance but are shared by every instance: a
     * second setup overwrites the first caller's values and listener.
     */
    private static String _artistName;
    private static String _albumName;
    private static String _creativeId;
    private static DialogInterface.OnDismissListener _onDismissListener;
    private static final String GET_CREATIVE_URL = "http://api.media-service.example/images/creative/%s/%s?size=250&quality=75";

    private ArtworkView _image;
    /**
     * Becomes true only on Yes and is reset on a failed save or on No. onDismiss uses it to decide
     * whether to notify.
     */
    private boolean _yes = false;
    private boolean _applyToAllSongs;
    private CheckBox _applyToAllSongsCheckbox;

    public void setup(String creativeId, String artistName, String albumName, DialogInterface.OnDismissListener onDismiss) {
        _artistName = artistName;
        _albumName = albumName;
        _creativeId = creativeId;
        _onDismissListener = onDismiss;
        // Cleared so a reused instance cannot report an earlier confirmation.
        _yes = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.dialog_apply_artist_creative, null);

        _image = (ArtworkView) dialogLayout.findViewById(R.id._creative);

        _applyToAllSongsCheckbox = (CheckBox) dialogLayout.findViewById(R.id._creative_apply_to_all_songs);
        // Applying to all songs only makes sense for an album, so the box is hidden when no album
        // name is set.
        _applyToAllSongsCheckbox.setVisibility(TextUtils.isEmpty(_albumName) ? View.GONE : View.VISIBLE);
        final TextView titleView = (TextView) dialogLayout.findViewById(R.id._dialog_title);
        final TextView applyToText = (TextView) dialogLayout.findViewById(R.id._creative_apply_to);

        if (applyToText != null)
        {
            if (TextUtils.isEmpty(_albumName))
            {
                applyToText.setText(_artistName);
            }
            else
            {
                // Example: album "Blue" by artist "Ann" reads "Blue by Ann".
                applyToText.setText(_albumName + " by " + _artistName);
            }
        }

        if (titleView != null)
        {
            if (TextUtils.isEmpty(_albumName))
            {
                titleView.setText("APPLY ARTWORK FOR ARTIST");
            }
            else
            {
                titleView.setText("APPLY ARTWORK FOR ALBUM");
            }
        }

        if (_image != null)
        {
            // LoadCreative also sets the image directly on a cache hit, so it is only called once
            // the view is known to exist.
            LoadCreative();
        }

        // The demo path offers just a negative button, which clears the listener and cancels, so
        // no save or notification happens.
        if(Settings.IsDemo) {
            builder.setView(dialogLayout)
                    .setNegativeButton("DEMO user cannot change artwork", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            _yes = false;
                            _onDismissListener = null;
                            ApplyCreativeDialog.this.getDialog().cancel();
                        }
                    });
        } else {
            // Kept in a variable so the show listener below can call it directly instead of
            // through the builder.
            final DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            _yes = true;

                            // The checkbox state is read on the UI thread before the background
                            // work starts.
                            if (_applyToAllSongsCheckbox != null)
                            {
                                _applyToAllSongs = _applyToAllSongsCheckbox.isChecked();
                            }

                            new LongTask<String, String, Boolean>(getContext(), "Saving artwork...") {
                                @Override
                                protected Boolean DoWork(String... params) throws Throwable {
                                    // Force refresh each time
                                    Service.clearArtworkCache(true);

                                    // An empty album name means an artist-level assignment;
                                    // otherwise the album call also carries the apply-to-all-songs
                                    // choice.
                                    if (TextUtils.isEmpty(_albumName))
                                    {
                                        return WebApiCreative.setForArtist(_creativeId, _artistName);
                                    }
                                    else
                                    {
                                        return WebApiCreative.setForAlbum(_creativeId, _artistName, _albumName, _applyToAllSongs);
                                    }
                                }

                                @Override
                                protected void Completed(Boolean result) {
                                    // On failure _yes is reset, so a later dismiss does not
                                    // notify, and the dialog stays open so the user can retry.
                                    if (!result)
                                    {
                                        _yes = false;
                                        PopText.show(Context, "Saving creative failed. Check error log.", 1);
                                    }
                                    else
                                    {
                                        // NOTE: dismiss only if successful.
                                        ApplyCreativeDialog.this.getDialog().dismiss();
                                    }
                                }
                            }.Start();
                        }
                    };
            builder.setView(dialogLayout)
                    .setPositiveButton(R.string.str_yes, null)
                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            _yes = false;
                            // The listener is cleared before cancel so that onDismiss has nothing
                            // to call.
                            _onDismissListener = null;
                            ApplyCreativeDialog.this.getDialog().cancel();
                        }
                    });
            // A builder's button closes the dialog when clicked, so Yes gets its own click handler.
            final AlertDialog dialog = builder.create();
            // getButton returns the button only once the dialog is shown, so the click handler is
            // replaced inside OnShowListener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface d) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            yes.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            });
            return dialog;
        }

        // Reached only in demo mode.
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notifies only after a confirmed, successful save. It passes this fragment's dialog, not
        // the argument.
        if (_onDismissListener != null && _yes) {
            _onDismissListener.onDismiss(this.getDialog());
        }

        // Cleared every time, so one setup yields at most one notification.
        _onDismissListener = null;
    }

    Drawable drawable_from_url(String url, String src_name) throws MalformedURLException, IOException {
        return Drawable.createFromStream(((InputStream)new URL(url).getContent()), src_name);
    }

    private void LoadCreative()
    {
        // Requests the creative by its id at size 250 and quality 50 under the fixed name
        // "_CREATIVE_".
        ArtworkRequest creative = new ArtworkRequest();
        creative.Name = "_CREATIVE_";
        creative.AlbumKey = _creativeId;
        creative.Size = 250;
        creative.Quality = 50;

        // The image arrives either as the return value, treated as a cache hit, or later through
        // Received. Both paths call setImageBytes.
        byte[] bm = new ArtworkUtil().GetBitmap(getActivity(), true, creative, new OnDrawableReceived() {
            @Override
            public void Received(ArtworkRequest key, byte[] bm) {
                if(_image != null && bm != null) {
                    // Show the newly downloaded image.
                    _image.setImageBytes(bm);
                }
                else {
                    Logger.Error.Write("ShowArtwork", "Either image or bitmap are null");
                }
            }
        });

        if (bm != null) {
            // Found in cache.
            _image.setImageBytes(bm);
        }
    }
}
