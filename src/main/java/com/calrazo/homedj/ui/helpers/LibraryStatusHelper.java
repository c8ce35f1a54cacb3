/*
 * Polls the server's library scan status on a background thread and writes the messages into the
 * activity's _library_status view. resume starts one polling thread, and pause stops it by
 * clearing _running and interrupting it. destroy also drops the activity, so nothing is shown
 * afterwards.
 */
package com.calrazo.homedj.ui.helpers;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calrazo.BackgroundThread;
import com.calrazo.homedj.api.WebApiUtility;
import com.calrazo.homedj.api.models.ScanStatus;
import com.calrazo.homedj.api.models.ScanStatusItem;
import com.calrazo.homedjlib.R;

/**
 * Shows the home computer's library scan status on the wall. While resumed, a background thread
 * asks the server every POLL_INTERVAL_MS; the status line is shown only while the server reports
 * status messages.
 */
public class LibraryStatusHelper {
    private static final int POLL_INTERVAL_MS = 10000;

    private Activity _activity;
    /**
     * Volatile because the polling thread and the UI thread both read it while resume and pause
     * write it.
     */
    private volatile boolean _running;
    private BackgroundThread _thread;

    public LibraryStatusHelper(Activity activity) {
        _activity = activity;
    }

    public void resume() {
        // Keeps a second thread from starting while one is running, and does nothing after
        // destroy.
        if (_running || _activity == null)
            return;
        _running = true;
        _thread = new BackgroundThread("Library Status") {
            @Override
            protected void OnRun() {
                while (_running) {
                    // GetScanStatus returns null when offline or on any error.
                    final ScanStatus status = WebApiUtility.GetScanStatus();
                    // Copied to a local because destroy can null the field between the check and
                    // the post.
                    final Activity activity = _activity;
                    if (!_running || activity == null)
                        break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, so a status fetched just before
                            // pause is not shown.
                            if (_running)
                                show(status);
                        }
                    });
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        _thread.start();
    }

    public void pause() {
        _running = false;
        if (_thread != null) {
            _thread.interrupt();
            _thread = null;
        }
    }

    public void destroy() {
        pause();
        _activity = null;
    }

    private void show(ScanStatus status) {
        if (_activity == null)
            return;
        TextView view = (TextView) _activity.findViewById(R.id._library_status);
        if (view == null)
            return;

        // Joins the non-empty messages with newlines; messages "Scanning", null and "Idle" give
        // two lines, Scanning and Idle.
        StringBuilder text = new StringBuilder();
        if (status != null && status.Statuses != null) {
            for (ScanStatusItem item : status.Statuses) {
                if (item == null || TextUtils.isEmpty(item.Message))
                    continue;
                if (text.length() > 0)
                    text.append('\n');
                text.append(item.Message);
            }
        }

        // No messages, including a null status, hide the line.
        if (text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text.toString());
            view.setVisibility(View.VISIBLE);
        }
    }
}
