/*
 * Shows a dialog holding a full-size WebView that loads a help page chosen by the calling screen's
 * class name, with an OK button that dismisses it.
 */
package com.calrazo.homedj.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calrazo.ui.DialogUtility;

public class HelpDialog {

    /**
     * Shows a dialog with the help page for the screen of the given context.
     */
    public static void show(Context ctx, String title) {
            WebView w = new WebView(ctx);
            // JavaScript is enabled for the loaded help page.
            w.getSettings().setJavaScriptEnabled(true);
            w.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setLayoutParams(lp);
            // Appends the context's simple class name, so each activity class gets its own page. A
            // context that is not an activity yields that wrapper's class name instead.
            w.loadUrl("http://help.media-service.example/mobilescreen/index/" + ctx.getClass().getSimpleName());
            DialogUtility.getDialogBuilder(ctx).setView(w).setTitle(title).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();


    }
}
