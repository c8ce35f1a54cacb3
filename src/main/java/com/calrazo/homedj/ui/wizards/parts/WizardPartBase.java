/*
 * Base screen for one wizard step. On creation it looks up the title, link, next button, status
 * and form views, and fills them from abstract hooks that each step implements. Pressing next
 * first asks onNextClick to validate. Only if that returns true does the form fade out behind the
 * status view while a NextTask runs onNextExecute off the UI thread. When the task finishes, it
 * restores the form and hands the returned string to onNextComplete, or calls onNextCanceled if it
 * was cancelled. Title, link and button are null-checked, but the status and form views are used
 * by showProgress without checks, so the layout must contain them.
 */
package com.calrazo.homedj.ui.wizards.parts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrazo.homedj.ui.ServiceBoundFragmentActivity;
import com.calrazo.homedjlib.R;

public abstract class WizardPartBase extends ServiceBoundFragmentActivity {

    /**
     * Shown while a NextTask runs; faded against _wizard_part_form by showProgress.
     */
    private View _statusView;
    private View _wizard_part_form;
    private TextView _statusText;
    /**
     * Holds the most recent task; each accepted click replaces it with a new instance.
     */
    private NextTask _nextTask = null;
    private TextView _link;
    private TextView _header;
    /**
     * Protected so subclasses can move focus to it, as the single-text step does on an editor
     * action.
     */
    protected Button _nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any id missing from the current content view yields null, which is why the optional
        // views below are checked before use.
        _statusView = findViewById(R.id._wizard_part_status);
        _statusText = (TextView) findViewById(R.id._wizard_part_status_message);
        _wizard_part_form = findViewById(R.id._wizard_part_form);
        _link = (TextView) findViewById(R.id._wizard_part_link);
        _header = (TextView) findViewById(R.id._wizard_part_title);

        if (_header != null)
            _header.setText(onGetTitleText());

        _nextButton = (Button) findViewById(R.id._wizard_part_next);

        if (_link != null) {
            // Only emptiness of the hook's value is checked here: empty hides the link, otherwise
            // clicks are forwarded to onLinkClicked.
            if (TextUtils.isEmpty(onGetLinkText()))
                _link.setVisibility(View.GONE);
            else {
                _link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLinkClicked();
                    }
                });
            }
        }

        if (_nextButton != null) {
            _nextButton.setText(onGetButtonText());
            _nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A false result keeps the form on screen and starts nothing; a new task is
                    // created per click because an AsyncTask instance can only be executed once.
                    if (onNextClick()) {
                        showProgress(true);
                        _nextTask = new NextTask();
                        _nextTask.execute((Void) null);
                    }
                }
            });
        }
    }

    /**
     * Cross-fades the status view and the form over the platform's short animation time; show=true
     * ends with status VISIBLE and form GONE, false the reverse.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy
        // animations. If available, use these APIs to fade-in the progress
        // spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            // Both views are made visible before animating so the fade is seen; the end listeners
            // then set the final visibility.
            _statusView.setVisibility(View.VISIBLE);
            _statusView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            _statusView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });

            _wizard_part_form.setVisibility(View.VISIBLE);
            _wizard_part_form.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            _wizard_part_form.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            _statusView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Older platforms swap visibility at once with no fade.
            _wizard_part_form.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    protected abstract String onGetTitleText();

    protected abstract String onGetLinkText();

    protected abstract void onLinkClicked();

    protected abstract String onGetButtonText();

    protected abstract boolean onNextClick();

    /**
     * Runs on the background thread, so it must not touch views; its return value goes to
     * onNextComplete.
     */
    protected abstract String onNextExecute();

    /**
     * Called on the UI thread after the form is restored, with the string onNextExecute returned.
     */
    protected abstract void onNextComplete(String inviteId);

    protected abstract void onNextCanceled();

    public class NextTask extends AsyncTask<Void, Void, String> {

        private String _inviteId;

        @Override
        protected String doInBackground(Void... params) {
            return onNextExecute();
        }

        @Override
        protected void onPostExecute(final String result) {

            // The form is shown again before the subclass reacts, so a step that stays open is
            // usable.
            showProgress(false);

            onNextComplete(result);
        }

        @Override
        protected void onCancelled() {
            // Cancellation also restores the form, so the step is never left behind the status
            // view.
            showProgress(false);

            onNextCanceled();
        }
    }
}
