/*
 * Shows a terms page in a WebView; tapping the invite button requests an invite code from the auth
 * service in the background and offers it through the system share chooser. The allow-download
 * checkbox state is passed to the service with the request. Any startup failure is logged and the
 * screen closes.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Locale;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

public class InviteActivity extends ServiceBoundFragmentActivity {
	@Override
	protected int getContentId() {
		return R.layout.create_invite_activity;
	}

	@Override
	protected boolean supportNavigation() {
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			WebView web = (WebView) findViewById(R.id._toc);
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebChromeClient(new GenericWebClient());
			web.loadUrl("http://www.musicapp.example/InviteFriendToc.aspx?h=false");

			ImageView invite = (ImageView) findViewById(R.id._invite);
			invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InteractionLogging.Action(InviteActivity.this, "Invite", "Click");
					CheckBox allowDownload = (CheckBox) findViewById(R.id._allowDownload);
					// The checkbox is read at tap time, so its latest state is what gets sent.
					new taskGenerateInviteLink().Start(allowDownload.isChecked());
				}
			});
		} catch (Throwable t) {
			Logger.Error.Write(t);
			finish();
		}
	}

	public class GenericWebClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The page title serves as the load check: a missing title, or one without INVITE in
			// any letter case, counts as a failure, shows a message and closes the screen.
			if (TextUtils.isEmpty(title) || !title.toUpperCase(Locale.ROOT).contains("INVITE")) {
				PopText.show(view.getContext(), "Failed to load. Try again later", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	private class taskGenerateInviteLink extends LongTask<Boolean, Void, String> {

		public taskGenerateInviteLink() {
			super(InviteActivity.this, "Generating Invitation Code");
		}

		@Override
		protected String DoWork(Boolean... params) throws Throwable {
			// params[0] is the checkbox state; an empty reply or one starting with ERROR becomes a
			// throwable with a user-facing message instead of being returned.
			String result = AuthService.createInvite(params[0]);

			if (TextUtils.isEmpty(result) || result.startsWith("ERROR")) {
				throw new Throwable("Failed to generate invite. Please try again.");
			}

			return result;
		}

		@Override
		protected void Completed(String result) {
			// Shares the code as plain text, with a subject built from the app name.
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please join my " + MyApp.Name + ".");
			i.putExtra(android.content.Intent.EXTRA_TEXT, result);
			startActivity(Intent.createChooser(i, "Invite a friend"));
		}
	}
}
