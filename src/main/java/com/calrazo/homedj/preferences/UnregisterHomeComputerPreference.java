/*
 * Removes the home computer's songs after a positive confirmation, running the server call in a
 * LongTask. Completed maps the result to a toast: 0 for an active computer, 2 for already removed,
 * 1 for removal in progress, and -1 for failure. Any exception becomes -1.
 */
package com.calrazo.homedj.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.api.WebApiUtility;
import com.calrazo.homedj.ui.dialogs.AlertDialogPreference;

public class UnregisterHomeComputerPreference extends AlertDialogPreference
{

	public UnregisterHomeComputerPreference(Context context, AttributeSet attrs)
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
					getContext(), "Updating your library")
			{

				@Override
				protected Integer DoWork(String... params) throws Throwable
				{
					try
					{
						// The server's code is returned unchanged, so Completed maps it directly.
						return WebApiUtility.RemoveComputerSongs();
					}
					catch (Throwable e)
					{
						Logger.Error.Write(e);
						return -1;
					}
				}

				@Override
				protected void Completed(Integer result)
				{
					// Codes other than 0, 1, 2 and -1 match no case and show nothing.
					switch (result)
					{
						case 0:
							Toast.makeText(UnregisterHomeComputerPreference.this.getContext(),
									"Cannot remove. Active computer detected",
									Toast.LENGTH_SHORT).show();
							break;
						case 2:
							Toast.makeText(UnregisterHomeComputerPreference.this.getContext(), "Already removed",
									Toast.LENGTH_SHORT).show();
							break;

						case 1:
							Toast.makeText(UnregisterHomeComputerPreference.this.getContext(),
									"Songs will be removed in a few moments",
									Toast.LENGTH_SHORT).show();
							break;

						case -1:
							Toast.makeText(UnregisterHomeComputerPreference.this.getContext(), "Operation failed",
									Toast.LENGTH_SHORT).show();
							break;
					}

				}

			};
			task.Start(new String[0]);
		}

	}

}
