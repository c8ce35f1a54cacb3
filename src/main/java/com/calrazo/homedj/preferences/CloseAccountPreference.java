/*
 * Closes the user's account after a positive confirmation. A LongTask removes the computer's
 * songs, then unregisters, and reduces the outcome to an integer that Completed handles. A result
 * of 0 or -1 shows a toast. Other values clear the offline-on-start flag and the stored password,
 * broadcast the close action, show a message, and exit the app once that message is dismissed.
 */
package com.calrazo.homedj.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiSecurity;
import com.calrazo.homedj.api.WebApiUtility;
import com.calrazo.homedj.ui.dialogs.AlertDialogPreference;
import com.calrazo.ui.DialogUtility;

public class CloseAccountPreference extends AlertDialogPreference
{

	public CloseAccountPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			LongTask<String, String, Integer> task = new LongTask<String, String, Integer>(
					getContext(), "CLosing your Muzecast account")
			{
				@Override
				protected Integer DoWork(String... params) throws Throwable
				{
					try
					{
						// Unregistering is attempted only when removal returns a positive value.
						// For example, 0 is returned unchanged and shows the active-computer
						// toast.
						int ret = WebApiUtility.RemoveComputerSongs();
						if (ret > 0)
						{
							String msg = WebApiSecurity.Unregsiter();
							// A non-empty message from Unregsiter counts as failure (-1). A null
							// or empty message counts as success (1).
							ret = !TextUtils.isEmpty(msg)
									? -1
									: 1;
						}

						return ret;
					}
					catch (Throwable e)
					{
						Logger.Error.Write(e);
						// Any failure in either call is logged and reported as -1.
						return -1;
					}
				}

				@Override
				protected void Completed(Integer result)
				{
					switch (result)
					{
						case 0:
							Toast.makeText(CloseAccountPreference.this.getContext(),
									"Cannot remove. Active computer detected",
									Toast.LENGTH_SHORT).show();
							break;

						case -1:
							Toast.makeText(CloseAccountPreference.this.getContext(), "Operation failed",
									Toast.LENGTH_SHORT).show();
							break;

						default:

							// A result of 1, from a successful unregister, reaches this branch.
							Preferences.Current().IsOfflineOnStart(false);
							Preferences.Current().Secured().Password("");
							CloseAccountPreference.this.getContext().sendBroadcast(new Intent("com.calrazo.homedj.action.CLOSE"));

							
							DialogUtility.showSimpleMessageWithOK(CloseAccountPreference.this.getContext(),
									"Account is closed", "Your Muzecast account has been closed. " +
											"If you have Muzecast Streaming Server installed on your computer and you are not planning to create another " +
											"Muzecast account, please uninstall Muzecast Streaming Server.",
									
							new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									// The app exits only after the user dismisses the confirmation
									// message.
									MyApp.Exit(CloseAccountPreference.this.getContext(), "Unregsiter", false);
								}
							});
							
							break;
					}

				}
			};
			task.Start(new String[0]);
		}

	}

}
