/*
 * Home wall screen. When bound, it wires the search, browse, title and refresh controls, and
 * forwards search and browse clicks to an optional OnWallEventListener. It binds the wall content
 * and starts a background connection check to the home PC. A failed check can offer to switch the
 * player to offline mode and restart the UI. Unbinding drops all view references, so they are
 * found again on the next bind.
 */
package com.calrazo.homedj.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedj.ui.wall.WallContentView;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedj.wcf.ServiceCallResult;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

public class TheWallFragment extends ServicedFragment {

	private WallContentView _wallContent;
	private ImageView _refreshButton;
	private ImageView _searchButton;
	private ImageView _browseButton;
	private TextView _wallTitle;
	private OnWallEventListener _eventListener;

	public void setWallEventListener(OnWallEventListener listener)
	{
		_eventListener = listener;
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.new_home;
	}

	@Override
	protected void OnEnsureControls(View view) {
		_wallContent = (WallContentView) view.findViewById(R.id._wall_content);
		_refreshButton = (ImageView) view.findViewById(R.id._refresh_button);
		_searchButton = (ImageView) view.findViewById(R.id._search_button);
		_browseButton = (ImageView) view.findViewById(R.id._browse_button);
		_wallTitle = (TextView) view.findViewById(R.id._wall_title);

		_searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_eventListener != null)
					_eventListener.SearchClick();
			}
		});
		// Browse is hidden in offline mode but keeps its layout space, since INVISIBLE is used
		// rather than GONE.
		_browseButton.setVisibility(WCFClient.IsOffline() ? View.INVISIBLE : View.VISIBLE);
		_browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_eventListener != null)
					_eventListener.BrowseClick();
			}
		});
		_wallTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title does the same as refresh: it clears the wall and binds it
				// again.
				_wallContent.Clear();
				_wallContent.bind();
			}
		});
		_refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_wallContent.Clear();
				_wallContent.bind();
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    @Override
	protected void OnServiceDisconnected() {

		// Dropping these references means a later OnServiceConnected must look up the wall view
		// again.
		Logger.Warn.Write(this, "", "Started");
		_wallContent = null;
		_refreshButton = null;
		_searchButton = null;
		_browseButton = null;
		_wallTitle = null;
	}

	private void CheckHomePCConnection()
    {
        // In offline mode no check runs and no dialog can appear.
        if (WCFClient.IsOffline())
            return;
        LongTask<Integer, Integer, Integer> task = new LongTask<Integer, Integer, Integer>("Checking...")
        {
            @Override
            protected Integer DoWork(Integer... params) throws Throwable
            {
                // A status of 0 means no answer yet and keeps the loop going. An exception also
                // leaves it at 0 and uses up a retry. When every try returns 0, retries hits 0
                // after the fifth attempt, after four 2-second sleeps (about 8 s), and 0 is
                // returned.
                int status = 0;
                int retries = 5;
                // up to 5 attempts, 2 seconds apart
                while (status == 0)
                {
                    try
                    {
                        ServiceCallResult ret = AuthService.CheckConnection();
                        // ret.Value is assumed to be an Integer; any other type throws here and is
                        // handled as a failed attempt.
                        status = (Integer) ret.Value;
                        if (Logger.V.IsEnabled)
                            Logger.V.Write(this, "", String.format("((((((((((((((((((( Connection Status: %d )))))))))))))))))))))", status));
                        if (status != 0)
                            break;
                    }
                    catch(Exception ex)
                    {
                        Logger.Error.Write(this, "", String.format("((((((((((((((((((( Error getting connection type: %s ))))))))))))))))))))", ex.getMessage()));
                    }
                    if (--retries <= 0)
                        break;
                    Thread.sleep(2000L);
                }
                return status;
            }

            @Override
            protected void Completed(Integer conStatus)
            {
                switch(conStatus)
                {
                    // Statuses -1, 1 and 2 are treated as acceptable. Any other value shows the
                    // offline prompt, including 0 after all attempts fail.
                    case -1:
                    case 1:
                    case 2:
                        break;
                    default:

                        // Without a now-playing queue the prompt is skipped, because the Yes
                        // handler disposes that queue.
                        if (GetNowPlayingQueue() == null) break;
                        try
                        {
                            final String text = MyApp.Name + " has lost connection to your Home PC." + StringUtil.CRLF2
                                    + "You can try to connect later while you can still use " + MyApp.Name + " Player OFFLINE." + StringUtil.CRLF2
                                    + "Do you want to switch " + MyApp.Name + " player to OFFLINE mode?";
                             final AlertDialog alert = DialogUtility.getDialogBuilder(getActivity()).create();
                            alert.setTitle("Home PC Connection is lost.");
                            alert.setMessage(text);
                            alert.setIcon(R.drawable.indicator_input_error);
                            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    // Order matters: the queue is disposed and Initializer.State
                                    // reset before offline mode is set, and only then is the UI
                                    // restart requested.
                                    GetNowPlayingQueue().dispose();
                                    Initializer.State = 0;
                                    WCFClient.SetOfflineMode(true);
                                    if (_eventListener != null)
                                        _eventListener.RestartUI();
                                }
                            });
                            alert.show();
                        }
                        catch(Exception ex)
                        {
                            // Failures while building or showing the dialog, such as getActivity()
                            // returning null after detach, are only logged.
                            Logger.Warn.Write(this, "", ex.getMessage());
                        }
                        break;
                }

            }
        };
        task.Start();

    }

	@Override
	protected void OnServiceConnected() {
		super.OnServiceConnected();
        // The check runs in the background, so the wall binds at once without waiting for its
        // result.
        CheckHomePCConnection();

		// The wall view is found again here if its reference is null, as after
		// OnServiceDisconnected.
		if (_wallContent == null)
        	_wallContent = (WallContentView) getView().findViewById(R.id._wall_content);

		_wallContent.bind();
	}

}
