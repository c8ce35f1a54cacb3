/*
 * Shuts the app down from a single screen. After showing the exit layout, a LongTask broadcasts
 * the close action, closes the database, closes the now-playing controller if one exists, stops
 * the player, playlist sync and download services, then waits one second. Completed finishes the
 * activity and ends the process with System.exit(0).
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.domain.DownloadService;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedjlib.R;

public class ExitActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.exit_activity);
	    
	    new LongTask<Integer, Integer, Integer>("Exiting...")
		{
			@Override
			protected Integer DoWork(Integer... params) throws Throwable
			{
				try
				{
					ExitActivity.this.sendBroadcast(new Intent("com.calrazo.homedj.action.CLOSE"));
		            
					try
					{
						// A database close failure is logged by its own catch, so the controller
						// and services are still shut down.
						DB.Close();
					}
					catch(Exception e)
					{
						Logger.Error.Write("Exit",
								"Error closing database.");
					}
					
					// InitController() is called once for the null check and again to get the
					// controller to close.
					if (NowPlayingQueue.InitController() != null)
					{
						NowPlayingQueue.InitController().Close();
					}	            	
	
					PlayerService.stop(ExitActivity.this);
					PlaylistSyncService.stop(ExitActivity.this);
					DownloadService.stop(ExitActivity.this);
	
					// block this thread for 1 second before finishing
					Thread.sleep(1000);
					
				}
				catch (Exception e)
				{					
					// An exception in any step skips the remaining steps, but it is logged and
					// DoWork still returns 0.
					Logger.Error.Write(e);
				}

				return 0;
			}

			@Override
			protected void Completed(Integer result)
			{
				ExitActivity.this.finish();
				
				// Ends the whole process right after the activity finishes. Any Throwable from the
				// call is ignored.
				try{ System.exit(0); }catch(Throwable e){}
			}
		}.Start();
	}
}
