/*
 * Base activity that tracks whether it is paused and shares one progress dialog across all
 * instances. The dialog, the activity that owns it and the LongTask that opened it are held in
 * static fields under one lock. showProgressDialog builds and shows the dialog for a task, and
 * cancelling the dialog cancels the task and closes it. closeProgressDialog clears all three
 * fields. When an activity is recreated while a task is still recorded but the dialog has been
 * dropped, onCreate points the task at the new activity and shows a fresh dialog.
 */
package com.calrazo.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.LongTask;

public class AppFragmentActivity extends FragmentActivity {
    /**
     * True from onPause until onResume; a public field with no locking.
     */
    public boolean IsPaused;
    @Override
    protected void onPause() {
        IsPaused = true;
        super.onPause();
    }
    @Override
    protected void onResume() {
        IsPaused = false;
        super.onResume();
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            // When the application reports it is not launched, the activity finishes instead of
            // restoring any progress dialog.
            if (!ApplicationBase.isLaunched()) finish();
            else if (_progressTask != null && _progressDialog == null)
            {
                // Rebinds the surviving task. Example: the old owner is destroyed, so onDestroy
                // nulls the task's Context and the dialog but keeps the task, and this branch then
                // gives the task the new activity and reopens the dialog.
                _progressTask.Context = this;
                showProgressDialog(_progressTask);
            }
        }
        catch (Throwable err)
        {
            // Any failure during creation, including one from super.onCreate, is swallowed; the
            // activity finishes only if the application is not launched.
            if (!ApplicationBase.isLaunched()) finish();
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }
    @Override
    @TargetApi(11)
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public void showProgressDialog(LongTask<?, ?, ?> byTask) {
        synchronized (_progressDialogLock) {
            // Overwrites whatever task and dialog were recorded; a dialog that is already showing
            // is not dismissed here, and only its reference is replaced.
            _progressTask = byTask;
            // The dialog uses the device-default dialog theme from DialogUtility, and this
            // activity becomes the owner that onDestroy checks.
            _progressDialog = DialogUtility.getProgressDialog(this);
            _progressOwner = this;
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setMessage(byTask.Message);
            // Follows the task's flag; when it is false, back and outside taps do not fire the
            // cancel listener below.
            _progressDialog.setCancelable(byTask.IsCancelable);
            _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Inside the listener, this is the anonymous listener, so the log entry names
                    // it rather than the activity.
                    if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Task Canceled");
                    // Each step has its own try, so a failure in cancel or onCancelled still lets
                    // the dialog close. The static field is read at cancel time, so these calls
                    // act on whatever task is recorded then.
                    try {
                        if (_progressTask != null) _progressTask.cancel(true);
                    } catch (Throwable err) { /*Don't care*/ }
                    try {
                        if (_progressTask != null) _progressTask.onCancelled();
                    } catch (Throwable err) { /*Don't care*/ }
                    _progressTask = null;
                    try {
                        closeProgressDialog();
                    } catch (Throwable err) { /*Don't care*/ }
                }
            });
            _progressDialog.show();
        }
    }

    /**
     * Dismisses the dialog only if it is showing, then clears the dialog, owner and task, so a
     * second call has no further effect.
     */
    public void closeProgressDialog() {
        synchronized (_progressDialogLock) {
            if (_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();
            _progressDialog = null;
            _progressOwner = null;
            _progressTask = null;
        }
    }

    /**
     * Changes the text of the current dialog; with no dialog, or if setMessage throws, the message
     * is dropped silently.
     */
    public void showProgressMessage(String message) {
        synchronized (_progressDialogLock) {
            try {
                if (_progressDialog != null) _progressDialog.setMessage(message);
            }
            catch(Throwable e) {}
        }
    }

    @Override
    protected void onDestroy() {
         synchronized (_progressDialogLock) {
            // Clears the Context only if it still points at this activity, so a task already
            // rebound by a newer activity's onCreate keeps its Context.
            if (_progressTask != null && _progressTask.Context == this) {
                // No longer have a valid context, and want to prevent a memory leak
                _progressTask.Context = null;
            }
            // Only the owning activity dismisses the dialog. The task is kept, so the next
            // onCreate can reopen the dialog for it.
            if (_progressOwner == this) {
                try {
                    if (_progressDialog != null) _progressDialog.dismiss();
                }
                catch(Throwable e) {}
                _progressDialog = null;
                _progressOwner = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Static, so the task outlives recreation of the activity; null when no progress dialog is
     * wanted.
     */
    private static LongTask<?, ?, ?> _progressTask;
    private static ProgressDialog _progressDialog;
    /**
     * Activity that created the current dialog; onDestroy compares against it.
     */
    private static AppFragmentActivity _progressOwner;
    /**
     * Guards the fields above; every access here goes through it.
     */
    private static Object _progressDialogLock = new Object();

}
