/*
 * Drives a device's account registration as a chain of Android managed dialogs: an informational
 * walkthrough opened at start, then username, password and email prompts, then a background server
 * call. Each dialog id maps to a builder in onCreateDialog, and button handlers move on by calling
 * showDialog with the next id or, for negative sentinel ids, by leaving the activity. The entered
 * values and the last error text live in activity fields shared by the prompt handlers, the two
 * AsyncTask subclasses and onPrepareDialog. The username must be found free before the password
 * prompt opens, and registration runs only after the email prompt validates.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.calrazo.Logger;
import com.calrazo.StringUtil;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Resources.Messages;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

/**
 * Each id below is created once by onCreateDialog and then cached by the Activity, so the code in
 * a case runs only on the first showDialog for that id, while onPrepareDialog runs on every show.
 */
public class RegisterActivity extends Activity {

	/**
	 * Ids for the input prompts and their error alerts; each error alert's OK button reopens the
	 * prompt it belongs to.
	 */
	private static final int DLG_USERNAME = 0;
	private static final int DLG_USERNAME_SHORT = 1;
	private static final int DLG_USERNAME_INUSE = 2;
	private static final int DLG_USERNAME_ERROR = 3;
	private static final int DLG_PASSWORD = 4;
	private static final int DLG_PASSWORD_SHORT = 5;
	private static final int DLG_PASSWORD_NOMATCH = 7;

	private static final int DLG_EMAIL = 8;
	private static final int DLG_EMAIL_INVALID = 9;
	private static final int DLG_EMAIL_NOMATCH = 10;

	private static final int DLG_REG_FAILED = 11;
	private static final int DLG_REG_OK = 12;

	/**
	 * Walkthrough pages; each is built with a back target and a next target, and the pages chain
	 * from INFO1 through INFO7 and then branch to INFO9 or INFO10.
	 */
	private static final int DLG_REG_INFO1 = 101;
	private static final int DLG_REG_INFO2 = 102;
	private static final int DLG_REG_INFO3 = 103;
	private static final int DLG_REG_INFO4 = 104;
	private static final int DLG_REG_INFO5 = 105;
	private static final int DLG_REG_INFO6 = 106;
	private static final int DLG_REG_INFO7 = 107;
	private static final int DLG_REG_INFO8 = 108;
	private static final int DLG_REG_INFO9 = 109;
	private static final int DLG_REG_INFO10 = 110;
	private static final int DLG_REG_INFO11 = 111;

	/**
	 * Passed where a dialog id is expected, but handled specially by the click handlers as well as
	 * being a real dialog id.
	 */
	private static final int DLG_REG_INFO_ASK_DEMO = 10000;

	private static final int DLG_REG_INFO_WELCOME = 100;

	/**
	 * Latest trimmed inputs, kept across dialogs so a later step or background task can read them;
	 * they start empty, not null.
	 */
	private String _userName = "";
	private String _password = "";
	private String _confirmedPassword = "";
	private String _email = "";
	private String _confirmedEMail = "";
	/**
	 * Shared error text: each submit clears it, the background tasks set it, and onPrepareDialog
	 * copies it into the two error alerts.
	 */
	private String _errorMsg = "";

	@Override
	protected void onDestroy() {
		// Any Throwable from the platform teardown is swallowed so destruction never propagates an
		// error.
		try {
			super.onDestroy();
		} catch (Throwable th) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure while loading the layout, the background bitmap or the display metrics exits
		// the app through MyApp.Exit instead of leaving a half-built screen.
		try {
			setContentView(R.layout.register);
			ImageView bImage = (ImageView) findViewById(R.id._back_image_blured);
			bImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.loginback));
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Device info is recorded before any dialog opens, so it is in place by the time a
			// registration or name check reaches SecurityToken.
			SecurityToken.SetDeviceInfo(this, displaymetrics);

			// The walkthrough starts here; the username prompt is not opened from the walkthrough
			// pages in this code.
			showDialog(DLG_REG_INFO1);
		} catch (Exception ex) {
			MyApp.Exit(this, "null", false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and exits the app; if the exit throws, the error is logged and the key
		// falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				MyApp.Exit(this, "Back key on register", false);
				return true;
			} catch (Exception e) {
				Logger.Error.Write(e);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// ===========================================================
	// Dialogs
	// ===========================================================

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DLG_USERNAME:
			InteractionLogging.OpenDialog("CreateUserName");
			dialog = CreateUserNameDialog();
			break;
		case DLG_USERNAME_SHORT:
			InteractionLogging.OpenDialog("InvalidUserName");
			dialog = CreateAlert(Messages.getString("str_invalid_user_name"),
					Messages.getString("str_invalid_chars_in_user_name")
					+ Messages.getString("str_user_name_note")
					+ Messages.getString("str_user_name_example"), DLG_USERNAME);
			break;
		case DLG_USERNAME_INUSE:
			InteractionLogging.OpenDialog("UserNameInUse");
			dialog = CreateAlert(Messages.getString("str_invalid_user_name"),
				Messages.getString("str_user_name_not_avail"), DLG_USERNAME);
			break;
		case DLG_USERNAME_ERROR:
			InteractionLogging.OpenDialog("UserNameError");
			// Which text is chosen here matters only until onPrepareDialog replaces the message
			// with _errorMsg on every show.
			dialog = _errorMsg != null && _errorMsg.length() > 0 ?
				CreateAlert(Messages.getString("str_error"),
					Messages.getString("str_failed"), DLG_USERNAME)
			: CreateAlert(Messages.getString("str_error"),
					Messages.getString("str_error_checking_user_name"), DLG_USERNAME);
			break;
		case DLG_PASSWORD:
			InteractionLogging.OpenDialog("Password");
			dialog = CreatePasswordDialog();
			break;
		case DLG_PASSWORD_SHORT:
			InteractionLogging.OpenDialog("InvalidPassword");
			dialog = CreateAlert(Messages.getString("str_invalid_password"),
					Messages.getString("str_invalid_chars_in_password")
					+ Messages.getString("str_password_note")
					+ Messages.getString("str_password_example"), DLG_PASSWORD);
			break;
		case DLG_PASSWORD_NOMATCH:
			InteractionLogging.OpenDialog("PasswordMismatch");
			dialog = CreateAlert(Messages.getString("str_invalid_password"),
					Messages.getString("str_password_donot_match"), DLG_PASSWORD);
			break;
		case DLG_EMAIL:
			InteractionLogging.OpenDialog("email");
			dialog = EMailDialog();
			break;
		case DLG_EMAIL_INVALID:
			InteractionLogging.OpenDialog("emailInvalid");
			dialog = CreateAlert(Messages.getString("str_invalid_email"),
					Messages.getString("str_enter_email"), DLG_EMAIL);
			break;
		case DLG_EMAIL_NOMATCH:
			InteractionLogging.OpenDialog("emailMismatch");
			dialog = CreateAlert(Messages.getString("str_invalid_email"),
					Messages.getString("str_email_donot_match"), DLG_EMAIL);
			break;
		case DLG_REG_OK:
			InteractionLogging.OpenDialog("Registered");
			// Credentials are saved when this dialog is first built, before the user sees it; the
			// password is stored only in the form SecurityToken.EncPassword returns, and clearing
			// the auth token forces a fresh login. Because the dialog is cached, a second show
			// does not save again.
			Preferences.Current().Secured().UserName(_userName);
			Preferences.Current().Secured().Password(SecurityToken.EncPassword(_password));
			Preferences.Current().Secured().setAuthToken(null);

			// The sentinel -10 makes the only button read Exit and makes it call MyApp.Exit and
			// finish the activity.
			dialog = CreateAlert(Messages.getString("str_congrats"),
					Messages.getString("str_success_register")
					+ Messages.getString("str_should_receive_email")
					+ Messages.getString("str_complete_registration_process")
					+ Messages.getString("str_this-email_have_instr")
					+ Messages.getString("str_you_can_visit_website")
					+ Messages.getString("str_please_read_this")
					+ Messages.getString("str_when_server_installed"),
					-10
					);
					
			break;			
		case DLG_REG_FAILED:
			InteractionLogging.OpenDialog("Failed");
			// On OK the flow returns to the email prompt, so the user can change the email and
			// submit again.
			dialog = CreateAlert(Messages
					.getString("str_failed_to_register"), Messages.getString("str_failed"), DLG_EMAIL);
			break;
		case DLG_REG_INFO_WELCOME:
			InteractionLogging.OpenDialog("Welcome");
			// Next goes to the demo question and back takes the -1000 path, which restarts the
			// main activity with a placeholder password.
			dialog = CreateAlert2(Messages.getString("str_welcome"),
					Messages.getString("str_welcome_msg"), 
					DLG_REG_INFO_ASK_DEMO, -1000);
			break;
		case DLG_REG_INFO_ASK_DEMO:
			InteractionLogging.OpenDialog("AskDemo");
			// Yes takes the -10000 path and stores the demo credentials; No goes to the
			// walkthrough start.
			dialog = CreateAlert2(Messages.getString("str_guest_account_title"),
					Messages.getString("str_guest_msg_line1")
					+ Messages.getString("str_guest_msg_line2") 
					, DLG_REG_INFO1, -10000);
			break;
		case DLG_REG_INFO1:
			InteractionLogging.OpenDialog("Info1");
			// Built with back target -10, so the left button is labelled Exit and leaves the app
			// instead of going back.
			dialog = CreateAlert2(Messages.getString("str_registration_interview"),
					Messages.getString("str_registration_interview_line1")
					+ Messages.getString("str_registration_interview_line2")
					+ Messages.getString("str_registration_interview_line3"),
					-10, DLG_REG_INFO2);
			break;
		case DLG_REG_INFO2:
			InteractionLogging.OpenDialog("Info2");
			dialog = CreateAlert2(Messages.getString("str_goto_homedj_web"),
					Messages.getString("str_reg_info_2_msg_line1")
					+ Messages.getString("str_homedj_url")
					+ Messages.getString("str_reg_info_2_msg_line2")
					+ Messages.getString("str_what_to_do_next"), DLG_REG_INFO1, DLG_REG_INFO3);
			break;
		case DLG_REG_INFO3:
			InteractionLogging.OpenDialog("Info3");
			dialog = CreateAlert2(Messages.getString("str_reg_info_3_title"),
					Messages.getString("str_reg_info_3_msg_line1")
					+ Messages.getString("str_reg_info_3_msg_line2")
					+ Messages.getString("str_what_to_do_next"), DLG_REG_INFO2, DLG_REG_INFO4);
			break;
		case DLG_REG_INFO4:
			InteractionLogging.OpenDialog("Info4");
			dialog = CreateAlert2(Messages.getString("str_reg_info_4_title"),
					Messages.getString("str_reg_info_4_msg_line1")
					+ Messages.getString("str_what_to_do_next"), DLG_REG_INFO3, DLG_REG_INFO5);
			break;
		case DLG_REG_INFO5:
			InteractionLogging.OpenDialog("Info5");
			dialog = CreateAlert2(Messages.getString("str_reg_info_5_title"),
					Messages.getString("str_reg_info_5_msg_line1")
					+ Messages.getString("str_reg_info_5_msg_line2")
					+ Messages.getString("str_what_to_do_next"), DLG_REG_INFO4, DLG_REG_INFO6);
			break;
		case DLG_REG_INFO6:
			InteractionLogging.OpenDialog("Info6");
			dialog = CreateAlert2(Messages.getString("str_reg_info_6_title"),
					Messages.getString("str_reg_info_6_msg_line1")
						+ Messages.getString("str_reg_info_6_msg_line2")
						+ Messages.getString("str_reg_info_6_msg_line3")
						+ Messages.getString("str_reg_info_6_msg_line4")
					+ Messages.getString("str_what_to_do_next"), DLG_REG_INFO5, DLG_REG_INFO7);
			break;
		case DLG_REG_INFO7:
			InteractionLogging.OpenDialog("Info7");
			// Next goes to the success page INFO10 and back goes to the help page INFO9, so the
			// two buttons here mean "it worked" and "it did not".
			dialog = CreateAlert2(Messages.getString("str_connection_check_title"),
					Messages.getString("str_reg_info_7_msg_line1")
					+ Messages.getString("str_reg_info_7_msg_line2")
					+ Messages.getString("str_reg_info_7_msg_line3"), DLG_REG_INFO9, DLG_REG_INFO10);
			break;
		case DLG_REG_INFO8:
			InteractionLogging.OpenDialog("Info8");
			dialog = CreateAlert2(Messages.getString("str_connection_check_title"),
					Messages.getString("str_reg_info_8_msg_line1")
					+ Messages.getString("str_reg_info_8_msg_line2"), DLG_REG_INFO7, DLG_REG_INFO9);
			break;
		case DLG_REG_INFO9:
			InteractionLogging.OpenDialog("Info9");
			// Single-button alert; -10 labels it Exit and closes the app after the support text is
			// shown.
			dialog = CreateAlert(Messages.getString("str_connection_check_title"),
						Messages.getString("str_reg_info_9_msg_line1")
						+ Messages.getString("str_support_email")
					, -10);
			break;
		case DLG_REG_INFO10:
			InteractionLogging.OpenDialog("Info10");
			// Back returns to the connection check page and next passes -10, so finishing the
			// walkthrough exits the app.
			dialog = CreateAlert2(Messages.getString("str_congrats"),
					Messages.getString("str_reg_info_msg_line1")
					+ StringUtil.CRLF 
					+ Messages.getString("str_what_to_do_next"), DLG_REG_INFO7, -10);
			break;
		case DLG_REG_INFO11:
			InteractionLogging.OpenDialog("Info11");
			// With -1000 the OK button clears the stored password, resets Initializer.State and
			// opens LoginActivity.
			dialog = CreateAlert(Messages.getString("str_syncronization"),
					Messages.getString("str_reg_info_11_line1")
					+ Messages.getString("str_reg_info_11_line2") 
					+ StringUtil.CRLF
					+ Messages.getString("str_reg_info_11_line3")
					+ Messages.getString("str_reg_info_11_line4") 
					, -1000);
			break;			
		default:
			// An id that matches no case falls through to the platform, which returns null.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DLG_USERNAME_ERROR:
		case DLG_REG_FAILED:
			((AlertDialog) dialog).setMessage(_errorMsg);
			break;
		default:
			break;
		}
	}

	private Dialog CreateUserNameDialog() {
		// The prompt is created with no confirmation box visible, unlike the password and email
		// prompts.
		TextPromptDialog dialog = TextPromptDialog.Create(this, Messages.getString("str_user_name"),
			Messages.getString("str_enter_user_name")
			+ Messages.getString("str_user_name_example" )
			, Messages.getString("str_exit"),
				Messages.getString("str_next_arrows"),
				// on left click
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MyApp.Exit(RegisterActivity.this,
								Messages.getString("str_registration_exit"),
								false);
					}
				},
				// on right click
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The error is cleared before validation so a stale message from an
						// earlier failure cannot reach the error alerts.
						_errorMsg = "";
						dialog.dismiss();
						TextPromptDialog tpDialog = (TextPromptDialog) dialog;
						_userName = tpDialog.GetTextBox().getText().toString()		.trim();
						// Accepts 4 to 20 ASCII letters or digits after trimming; for example
						// "dj7" has three characters and fails, while "dj7home" passes and starts
						// the availability check.
						if (!StringUtil.IsMatch(_userName, "^[a-zA-Z0-9]{4,20}$")) {
							showDialog(DLG_USERNAME_SHORT);
						} else {
							CheckUserAvailability check = new CheckUserAvailability();
							// The task reads _userName itself; the argument passed here is not
							// used by doInBackground.
							check.execute(_userName);
						}
					}
				}, false);
		// Prefills the box with the last entered name, but only when the dialog is first built,
		// since later shows reuse the cached dialog.
		dialog.GetTextBox().setText(_userName);
		return dialog;
	}

	private Dialog CreatePasswordDialog() {
		TextPromptDialog dialog = TextPromptDialog.Create(this, Messages.getString("str_password"),
				Messages.getString("str_enter_password")
				+ Messages.getString("str_password_example"),
				Messages.getString("str_bach_arrows"), Messages.getString("str_next_arrows"),
				// on left click
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDialog(DLG_USERNAME);
					}
				},
				// on right click
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_errorMsg = "";
						dialog.dismiss();
						TextPromptDialog tpDialog = (TextPromptDialog) dialog;
						// Both boxes are trimmed before comparing, so "secret1 " and "secret1"
						// count as a match.
						_password = tpDialog.GetTextBox().getText().toString().trim();
						_confirmedPassword = tpDialog.GetConfirmationTextBox()
								.getText().toString().trim();

						// Format is checked before the match, so a short password reports the
						// format error even when the two boxes differ.
						if (!StringUtil.IsMatch(_password, "^[a-zA-Z0-9]{6,20}$")) {
							showDialog(DLG_PASSWORD_SHORT);
						} else {
							if (!_password.equals(_confirmedPassword)) {
								showDialog(DLG_PASSWORD_NOMATCH);
							} else {
								showDialog(DLG_EMAIL);
							}
						}
					}
				}, true);
		// The confirmation box is made visible so the second entry can be compared.
		dialog.GetConfirmationTextBox().setVisibility(View.VISIBLE);
		return dialog;
	}

	private Dialog EMailDialog() {
		TextPromptDialog dialog = TextPromptDialog
				.Create(this,
				Messages.getString("str_email"),
				Messages.getString("str_enter_email")
				+ Messages.getString("str_confirmation_will_be_sent"),
				Messages.getString("str_back_with_arrows"),
				Messages.getString("str_submit"),
				// on left click
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDialog(DLG_PASSWORD);
					}
				},
				// on right click
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_errorMsg = "";
						dialog.dismiss();
						TextPromptDialog tpDialog = (TextPromptDialog) dialog;

						_email = tpDialog.GetTextBox().getText().toString()
								.trim();
						_confirmedEMail = tpDialog.GetConfirmationTextBox()
								.getText().toString().trim();

						// The only format rule is a length of at least four characters after
						// trimming; no pattern is applied, and then the two entries must match
						// exactly.
						if (_email.length() < 4 ) {
							showDialog(DLG_EMAIL_INVALID);
						} else if (!_email.equals(_confirmedEMail)) {
							showDialog(DLG_EMAIL_NOMATCH);
						} else {
							Register r = new Register();
							// The argument is ignored; the task sends the values already held in
							// _userName, _password and _email.
							r.execute("");
						}
					}
				}, false);

		dialog.GetConfirmationTextBox().setVisibility(View.VISIBLE);
		return dialog;
	}

	/**
	 * The dialogToOpen value chooses what OK does: -10 exits the app, -1000 sends the user to
	 * login with the stored password cleared, and any other value is shown as the next dialog id.
	 */
	private Dialog CreateAlert(String sTitle, String sMsg, final int dialogToOpen) {
		AlertDialog dialog =  DialogUtility.getDialogBuilder(this)
		.setMessage(sMsg)
				.setTitle(sTitle)
				.setPositiveButton(dialogToOpen == -10 ? Messages.getString("str_exit") : Messages.getString("str_ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", String.format("Dialog to open: %d", dialogToOpen));
						dialog.dismiss();
						if (dialogToOpen == -10) {
							MyApp.Exit(RegisterActivity.this,
									"Registration ok", false);
							RegisterActivity.this.finish();
						}
						else if (dialogToOpen == -1000 ) {
							
							try {
								
								if (Logger.D.IsEnabled)
									Logger.D.Write(this, "", "Starting Splash Activity to login");

								// Resetting Initializer.State and blanking the password before
								// LoginActivity.show means the login screen starts without saved
								// credentials.
								Initializer.State = 0;
								Preferences.Current().Secured().Password("");
								RegisterActivity.this.finish();
								LoginActivity.show(RegisterActivity.this, true);
							} catch (Exception e) {
								e.printStackTrace();
							}							
							
						}
						else
							showDialog(dialogToOpen);
					}
				}).create();
		
		return dialog;
	}
	
	/**
	 * Handles the forward button of a two-button dialog. The sentinel -10 exits, -1000 restarts
	 * the main activity with a placeholder password, -10000 restarts it signed in as the demo
	 * user, and any other value is opened as a dialog id.
	 */
	private void OnRightClick(final int dialogToOpen){
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "", String.format("Dialog to open: %d", dialogToOpen));
		if (dialogToOpen == -10) {
			MyApp.Exit(RegisterActivity.this, "Registration ok", false);
			RegisterActivity.this.finish();
		}
		else if (dialogToOpen == -1000 ) {

			try {

				if (Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Starting Splash Activity to login");
				
				Intent myIntent = MyApp.GetMainActivity(RegisterActivity.this,
				"Register");
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above the main one if it is already on
			// the stack, so the restarted main activity is on top.
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Initializer.State = 0;
				//fake a password
				Preferences.Current().Secured().Password("##dummy##");

				// The activity finishes before the intent is started; both calls still happen,
				// because finish only schedules the teardown.
				RegisterActivity.this.finish();
				RegisterActivity.this.startActivity(myIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}							
		}
		else if (dialogToOpen == -10000) {

			try {

				if (Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Starting Splash Activity to login");
				
				Intent myIntent = MyApp.GetMainActivity(RegisterActivity.this,
				"Register 2");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Initializer.State = 0;
				//fake a demo account
				Preferences.Current().Secured().UserName(Settings.GetDemoUser());
				// The demo password is stored in encoded form, matching how a real password is
				// saved after registration.
				Preferences.Current().Secured().Password(SecurityToken.EncPassword(Settings.GetDemoPassword()));

				RegisterActivity.this.finish();
				RegisterActivity.this.startActivity(myIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}							
		}
		else
			showDialog(dialogToOpen);
	}

	/**
	 * Handles the back button of a two-button dialog with the same sentinel values as
	 * OnRightClick; only the log text differs. For example, INFO1 passes -10 here, so its Exit
	 * button closes the app.
	 */
	private void OnLeftClick(final int dialogToBack){
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "", String.format("Dialog to open: %d", dialogToBack));
		if (dialogToBack == -10) {
			MyApp.Exit(RegisterActivity.this, "Registration ok", false);
			RegisterActivity.this.finish();
		}
		else if (dialogToBack == -1000 ) {

			try {

				if (Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Starting Splash Activity to login");
				
				Intent myIntent = MyApp.GetMainActivity(RegisterActivity.this,
				"Register to login");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Initializer.State = 0;
				//fake a password
				Preferences.Current().Secured().Password("##dummy##");

				RegisterActivity.this.finish();
				RegisterActivity.this.startActivity(myIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}							
		}
		else if (dialogToBack == -10000) {

			try {

				if (Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Starting Splash Activity to login");
				
				Intent myIntent = MyApp.GetMainActivity(RegisterActivity.this,
				"Register 3");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Initializer.State = 0;
				//fake a demo account
				Preferences.Current().Secured().UserName(Settings.GetDemoUser());
				Preferences.Current().Secured().Password(SecurityToken.EncPassword(Settings.GetDemoPassword()));

				RegisterActivity.this.finish();
				RegisterActivity.this.startActivity(myIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}							
		}
		else
			showDialog(dialogToBack);
	}
	
	/**
	 * Labels come from the content: a message ending in "?" gets Yes and No, otherwise Next and
	 * Back, and a back target of -10 relabels back as Exit. For example, the demo question ends in
	 * "?" and so shows Yes and No.
	 */
	private Dialog CreateAlert2(String sTitle, String sMsg, final int dialogToBack, final int dialogToOpen) {
		AlertDialog dialog; 
		// older platforms put the buttons in reverse order, so the roles are swapped
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			 dialog = DialogUtility.getDialogBuilder(this)
			.setMessage(sMsg)
					.setTitle(sTitle)
					.setNegativeButton(sMsg.endsWith("?") ? Messages.getString("str_yes") : Messages.getString("str_next"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							OnRightClick(dialogToOpen);
						}
					})
					.setPositiveButton(dialogToBack == -10 ? Messages.getString("str_exit") : sMsg.endsWith("?") ? Messages.getString("str_no") : Messages.getString("str_back"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								OnLeftClick(dialogToBack);
							}
						}
					
							)
					.create();
		else dialog = DialogUtility.getDialogBuilder(this)
				.setMessage(sMsg)
						.setTitle(sTitle)
						.setPositiveButton(sMsg.endsWith("?") ? Messages.getString("str_yes") : Messages.getString("str_next"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								OnRightClick(dialogToOpen);
							}
						})
						.setNegativeButton(dialogToBack == -10 ? Messages.getString("str_exit") : sMsg.endsWith("?") ? Messages.getString("str_no") : Messages.getString("str_back"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									OnLeftClick(dialogToBack);
								}
							}

								)
						.create();
		
		return dialog;
	}

	// ===========================================================
	// Tasks
	// ===========================================================

	private class Register extends AsyncTask<String, String, String> {

		private ProgressDialog _progressDialog;

		/**
		 * The spinner is shown at construction, on the thread that creates the task, and cannot be
		 * cancelled, so the user waits for the server reply.
		 */
		public Register() {
			this._progressDialog = new ProgressDialog(RegisterActivity.this);
			this._progressDialog
			.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this._progressDialog.setMessage(Messages.getString("str_sending_registration_info"));
			this._progressDialog.setCancelable(false);
			this._progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// SecurityToken.Register's return value is treated as error text: onPostExecute
				// counts an empty or null result as success and anything else as a failure
				// message.
				String result = SecurityToken.Register(_userName, _password, _email);
				return result;
			} catch (Throwable e) {
				Logger.Error.Write(e);
				// An exception without a message still yields a non-empty error, so onPostExecute
				// never treats a thrown failure as success.
				_errorMsg = e.getMessage();
				if (_errorMsg == null || _errorMsg.length() == 0)
					_errorMsg = Messages.getString("str_failed");
			}
			return _errorMsg;
			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result becomes _errorMsg so that onPrepareDialog shows it in the failure alert.
			_errorMsg = result;
			if (_errorMsg != null && _errorMsg.length() > 0)
				showDialog(DLG_REG_FAILED);
			else
				showDialog(DLG_REG_OK);
			// The progress spinner is dismissed only after the result dialog has been requested.
			if (_progressDialog != null)
				_progressDialog.dismiss();
		}

	}

	private class CheckUserAvailability extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog _progressDialog;

		public CheckUserAvailability() {
			this._progressDialog = new ProgressDialog(RegisterActivity.this);
			this._progressDialog
			.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this._progressDialog.setMessage(Messages.getString("str_checking_user_avail"));
			// Unlike registration, this check can be cancelled with the back button, which cancels
			// the task.
			this._progressDialog.setCancelable(true);
			this._progressDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			this._progressDialog.show();
		}

		@Override
		protected void onCancelled() {
			showDialog(DLG_USERNAME);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// CheckUserName's result is read by sign: greater than zero means taken, zero
				// means free and less than zero means error.
				Integer result = SecurityToken.CheckUserName(_userName);
				return result;
			} catch (Throwable e) {
				Logger.Error.Write(e);
				_errorMsg = e.getMessage();
			}
			// A thrown error maps to -1, so the error alert opens and onPrepareDialog shows the
			// exception message held in _errorMsg.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only a result of exactly zero moves the flow on to the password prompt.
			if (result > 0)
				showDialog(DLG_USERNAME_INUSE);
			else if (result < 0)
				showDialog(DLG_USERNAME_ERROR);
			else
				showDialog(DLG_PASSWORD);
			if (_progressDialog != null)
				_progressDialog.dismiss();
		}
	}
}
