/*
 * A callback that receives the artist and album names confirmed in the artwork search dialog.
 */
package com.calrazo.homedj.ui.dialogs;

public interface OnSearchArtworkDialogDismissListener {
    void onDismiss(String artistName, String albumName);
}
