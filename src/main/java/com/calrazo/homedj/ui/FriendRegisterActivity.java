/*
 * Collects a username, password and email, each with a confirmation field, checks them on the UI
 * thread, and then registers either as an open self-registration or against an invite id before
 * logging the new account in. show stores the invite id in a static field before starting the
 * activity, so onCreate and the background task both read that shared value rather than an intent
 * extra. performRegister copies the trimmed field values into instance fields and starts a
 * RegisterTask only when none is running. The task reads those fields, and onPostExecute or
 * onCancelled clears _task again and restores the form. On success the task launches the main
 * activity with a restart extra and finishes this one.
 */
package com.calrazo.homedj.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

public class FriendRegisterActivity extends ServiceBoundFragmentActivity {

	/**
	 * Shared by all instances; show must set it before the activity is created, because onCreate
	 * calls equals on it and the task sends it to the server.
	 */
	private static String _inviteId;
	public static void show(Activity context, String inviteId){
		FriendRegisterActivity._inviteId = inviteId;
		Intent i =  new Intent(context, FriendRegisterActivity.class);
		// If an instance of this activity is already in the task, the activities above it are
		// cleared instead of a second copy being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivityForResult(i, 0);
	}
	
	@Override
	protected boolean supportNavigation() {
		return false;
	}
	
    @Override
	protected int getContentId() {
		return R.layout.friend_register_activity;
	}
	//
	// UI references.
	//
	private TextView v_username;
	private TextView v_password;
	private TextView v_confirm_password;
	private TextView v_email;
	private TextView v_confirm_email;
	private View v_register_form;
	private View v_status_form;
	
	private String _username;
	private String _password;
	private String _cPassword;
	private String _email;
	private String _cEMail;
	private RegisterTask _task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any throwable during setup, including one from a null _inviteId, is logged and the
		// activity closes instead of showing a half-wired form.
		try{
			// Set up the register form.
			v_username = (TextView) findViewById(R.id._username);
			v_password = (TextView) findViewById(R.id._password);
			v_confirm_password = (TextView) findViewById(R.id._confirm_password);
			v_email = (TextView) findViewById(R.id._email);
			v_confirm_email = (TextView) findViewById(R.id._confirm_email);
	
			v_status_form = findViewById(R.id._status_form);
			v_register_form = findViewById(R.id._register_form);
			
			// Only the literal "NEW" swaps in the new-user title; any invite id keeps the layout's
			// default title.
			if(FriendRegisterActivity._inviteId.equals("NEW")){
				TextView tv = (TextView) findViewById(R.id._register_title);
				tv.setText(R.string.str_new_user_register_title);
			}
	
			ImageView bImage = (ImageView)findViewById(R.id._back_image_blured);
			bImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loginback));
			
			// Each field's listener moves focus on the IME Next action, on IME_NULL (hardware
			// Enter), or when the action id equals the next view's id. Returning true consumes the
			// event, and any other action falls through to default handling. The chain runs
			// username, password, confirm password, email, then confirm email.
			v_username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int id,
						KeyEvent keyEvent) {
					boolean res=false;
					if (id == EditorInfo.IME_ACTION_NEXT || id == R.id._password || id == EditorInfo.IME_NULL) {
						v_password.requestFocus();
						res=true;
					}
					return res;
				}
			});
	
			v_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int id,
						KeyEvent keyEvent) {
					boolean res=false;
					if (id == EditorInfo.IME_ACTION_NEXT || id == R.id._confirm_password || id == EditorInfo.IME_NULL) {
						v_confirm_password.requestFocus();
						res=true;
					}
					return res;
				}
			});
	
			v_confirm_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int id,
						KeyEvent keyEvent) {
					boolean res=false;
					if (id == EditorInfo.IME_ACTION_NEXT || id == R.id._email || id == EditorInfo.IME_NULL) {
						v_email.requestFocus();
						res=true;
					}
					return res;
				}
			});
	
			v_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int id,
						KeyEvent keyEvent) {
					boolean res=false;
					if (id == EditorInfo.IME_ACTION_NEXT || id == R.id._confirm_email || id == EditorInfo.IME_NULL) {
						v_confirm_email.requestFocus();
						res=true;
					}
					return res;
				}
			});
	
			// The last field submits instead of moving focus, through the same performRegister
			// guard as the button but without the interaction log.
			v_confirm_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int id,
						KeyEvent keyEvent) {
					boolean res=false;
					if (id == EditorInfo.IME_ACTION_NEXT || id == R.id._register || id == EditorInfo.IME_NULL) {
						performRegister();
						res=true;
					}
					return res;
				}
			});
	
			findViewById(R.id._register).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InteractionLogging.Action(FriendRegisterActivity.this, "Register", "Click");
					performRegister();
				}
			});
		}catch(Throwable ex){
			Logger.Error.Write(ex);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(false) lets a running request finish but makes onCancelled run instead of
		// onPostExecute, so the finished task never starts the main activity from a destroyed
		// screen.
		if(_task != null)
			_task.cancel(false);
		super.onDestroy();
	}

	/**
	 * Does nothing while a task is pending, so repeated taps or Enter presses cannot start a
	 * second registration.
	 */
	public void performRegister() {
		if(_task == null){
			// Reset errors.
			v_username.setError(null);
			v_password.setError(null);
			v_confirm_password.setError(null);
			v_email.setError(null);
			v_confirm_email.setError(null);

			// Store values at the time of the login attempt.
			_username = v_username.getText().toString().trim();
			_password = v_password.getText().toString().trim();
			_cPassword = v_confirm_password.getText().toString().trim();
			_email = v_email.getText().toString().trim();
			_cEMail = v_confirm_email.getText().toString().trim();

			// The checks form one else-if chain, so only the first failing field gets an error and
			// focus. For example, a 3-character username with an empty email reports only the
			// short username.
			boolean cancel = false;
			View focusView = null;

			// Check for a valid username.
			if (TextUtils.isEmpty(_username)) {
				v_username.setError(getString(R.string.error_field_required));
				focusView = v_username;
				cancel = true;
			} else if (_username.length() < 4) {
				v_username.setError(getString(R.string.error_username_tooshort));
				focusView = v_username;
				cancel = true;
			}else if (TextUtils.isEmpty(_password)) {
				v_password.setError(getString(R.string.error_field_required));
				focusView = v_password;
				cancel = true;
			} else if (_password.length() < 6) {
				v_password.setError(getString(R.string.error_invalid_password));
				focusView = v_password;
				cancel = true;
			} else if (!_password.equals(_cPassword)){
				v_password.setError(getString(R.string.error_password_mismatch));
				focusView = v_password;
				cancel = true;
			} else if (TextUtils.isEmpty(_email)) {
				v_email.setError(getString(R.string.error_field_required));
				focusView = v_email;
				cancel = true;
			} else if (!_email.contains("@")) {
				v_email.setError(getString(R.string.error_invalid_email));
				focusView = v_email;
				cancel = true;
			} else if (!_cEMail.contains("@")) {
				v_confirm_email.setError(getString(R.string.error_invalid_email));
				focusView = v_confirm_email;
				cancel = true;
			} else if (TextUtils.isEmpty(_cEMail)) {
				v_confirm_email.setError(getString(R.string.error_field_required));
				focusView = v_confirm_email;
				cancel = true;
			} else if (!_email.equals(_cEMail)){
				v_confirm_email.setError(getString(R.string.error_email_mismatch));
				focusView = v_confirm_email;
				cancel = true;
			} 
			if (cancel) {
				// There was an error; don't attempt login and focus the first
				// form field with an error.
				focusView.requestFocus();
			} else {
				// Show a progress spinner, and kick off a background task to
				// perform the user login attempt.
				showProgress(true);
				_task = new RegisterTask();
				// doInBackground runs off the UI thread; the null argument only fills the Void
				// varargs and is never read.
				_task.execute((Void) null);
			}
		}
	}

	/**
	 * Cross-fades the status and form views. Both are made visible first so the fade can be seen,
	 * and each end listener then sets the final visibility. A second call during an animation
	 * replaces the listeners, so the last call decides the end state.
	 */
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			v_status_form.setVisibility(View.VISIBLE);
			v_status_form.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							v_status_form.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			v_register_form.setVisibility(View.VISIBLE);
			v_register_form.animate()
					.setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							v_register_form.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			v_status_form.setVisibility(show ? View.VISIBLE : View.GONE);
			v_register_form.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous login/registration task used to authenticate
	 * the user.
	 */
	public class RegisterTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String ret = null;
			// Stays "DENIED" when a SecurityException is caught, which onPostExecute shows as an
			// incorrect-password error on the username field.
			String s = "DENIED";
			try {
				// "NEW" means open self-registration; any other value is treated as an invite id. A
				// non-empty reply from either call is taken as a server error message.
				if("NEW".equals(_inviteId))
					ret = SecurityToken.Register(_username, _password, _email);
				else
					ret = com.calrazo.homedj.wcf.AuthService.registerInvite(_inviteId,_username, SecurityToken.EncPassword(_password), _email); 
					
				// After a successful registration the account is logged in at once with the
				// encoded password. A thrown reply text becomes the message shown in the error
				// dialog.
				if(TextUtils.isEmpty(ret))
					SecurityToken.SecuredLogin("RegisterTask", _username, SecurityToken.EncPassword(_password));
				else
					throw(new Exception(ret));
				
				// Clears any queue left from an earlier session so the new account starts empty;
				// it is skipped when no queue exists.
				if(NowPlayingQueue.Current() != null) NowPlayingQueue.Current().clear();
				// The empty string is the success signal that onPostExecute checks for.
				s = "";
			} catch (SecurityException e) {
			} catch (Throwable e) {
				Logger.Error.Write(e);
				// getMessage() can be null or empty, so the exception's string form is used then,
				// which onPostExecute never reads as success.
				s = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString();
			}
			return s;
		}

		@Override
		protected void onPostExecute(final String success) {
			// Cleared first so performRegister can start a new attempt after any outcome.
			_task = null;
			boolean failed = true;
			// Three outcomes: empty means success, "DENIED" marks the username field, and any
			// other text is shown as it is in a dialog.
			if (TextUtils.isEmpty(success)) {
				try {
					Intent intent = MyApp.GetMainActivity(FriendRegisterActivity.this, "Friend Register");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("restart", true);
					if(Logger.I.IsEnabled) {
						Logger.I.Write(this, "Handler", "Starting splansh screen.");
					}
					FriendRegisterActivity.this.startActivity(intent);
					// Set only after startActivity returns, so a throw while building or starting
					// the intent still brings the form back.
					failed = false;
					finish();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else if(success.equals("DENIED")){
				v_username.setError(getString(R.string.error_incorrect_password));
				v_username.requestFocus();
			}else{
				DialogUtility.getDialogBuilder(FriendRegisterActivity.this)
					.setTitle("Error")
					.setMessage(success)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();;
			}
			// Restores the form on every failure path, including a throw while starting the main
			// activity.
			if(failed)
				showProgress(false);
		}

		@Override
		protected void onCancelled() {
			// Reached after onDestroy cancels the task; it resets state the same way a failure
			// does.
			_task = null;
			showProgress(false);
		}
	}
}
