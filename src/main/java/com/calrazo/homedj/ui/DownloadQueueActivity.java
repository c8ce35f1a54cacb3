/*
 * Shows the download queue as a list bound to a database cursor. The cursor is loaded through a
 * LongTask in onCreate and requeried after each change. The title reports whether the queue is
 * paused, empty or running, and the empty flag it sets decides which popup menu items appear.
 * While the activity is started, a receiver registered in onStart and removed in onStop fills the
 * status panel from progress broadcasts and refreshes the list when a status broadcast arrives.
 * The Stop button cancels the track id that progress broadcasts store in its tag, and tapping a
 * row asks for confirmation before deleting it from the queue table.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.StringUtil;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.domain.DownloadService;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

import java.util.List;
import java.util.Stack;

public class DownloadQueueActivity extends ListActivityBase 
{
	@Override
	protected boolean supportArtworkView()
	{
		return false;
	}
	
	@Override
	protected int noArtType()
	{
		return 0;
	}
	
	@Override
	protected int getBlurRadius()
	{
		return 0;
	}
	
	/**
	 * Instance method, not static, so a DownloadQueueActivity object is needed to launch a new one
	 * from the given activity.
	 */
	public void Open(Activity fromActivity)
	{
		Intent myIntent = new Intent(fromActivity, DownloadQueueActivity.class);
		fromActivity.startActivity(myIntent);		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// The cast assumes the base class only ever holds a DownloadQueueAdapter here; any other
		// adapter type would throw ClassCastException.
		DownloadQueueAdapter result = (DownloadQueueAdapter)getAdapter();
		
		// On a return to the activity, the existing adapter is rebound and the title recomputed.
		// On first creation the adapter is still null, and the load started in onCreate does both
		// when it completes.
		if (result != null)
		{
			SetDisplayAdapter(getAdapter());
			updateTitle(null);
		}
	}
	
	/**
	 * Static, so one stack is shared by every instance of this activity and outlives any single
	 * activity object.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();
	protected Stack<IEntityListAdapter> Adapters() { return _adapters; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
		DownloadQueueAdapter result = (DownloadQueueAdapter)getAdapter();

		// The cursor is fetched only when no adapter exists yet. DoWork returns the queue cursor,
		// and Completed wraps it in the adapter. An exception while building the adapter is only
		// printed, which leaves the list unset.
		if (result == null){
			LongTask<String, Integer, Cursor> tt = new LongTask<String, Integer, Cursor>(this, "Loading... Please wait...")
			{
				@Override
				protected void Completed(Cursor result)
				{
					
					clearAdapterStack("onCreate");
					
					try{
						setAdapter(new DownloadQueueAdapter(DownloadQueueActivity.this, result));
						onLoadComplete();
						updateTitle(null);
					}catch(Exception e){ e.printStackTrace(); }
				}
				@Override
				protected Cursor DoWork(String... params) throws ServerDataRequestException, Exception
				{
					return TrackService.dbGetDownloadListCursor();
				}
			};

			tt.Start();
		}
		
		// Initialize Stop button
		
		Button stop = (Button)findViewById(R.id._download_cancel);
		
		// The button may be missing from the layout, so the listener is attached only when
		// findViewById finds it.
		if (stop != null)
		{
			stop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					try
					{
						// The tag is set only by progress broadcasts. Before one arrives getTag()
						// is null, unboxing throws NullPointerException, and the catch below
						// swallows it, so the click does nothing.
						long trackid = (Long)v.getTag();
						InteractionLogging.Action(DownloadQueueActivity.this, "Stop", "Click", trackid);
						
						Button b = (Button)v;
						// The label stays "Cancelling" until the next progress broadcast sets it
						// back to "STOP".
						b.setText("Cancelling");
						DownloadQueueActivity.this.broadcastCancel(trackid);
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * The long received as position is bound as the track_id value in the delete below. The row is
	 * removed only after the user confirms.
	 */
	@Override
	protected void OnItemClick(View view, Object entity, final long position)
	{
		InteractionLogging.OpenDialog("DeleteQueueAlert");
		AlertDialog dlg = DialogUtility.getDialogBuilder(this).create();
		dlg.setTitle("Delete From Download Queue?");
		dlg.setMessage("Are you sure you want to delete this song from download queue?");
		
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					InteractionLogging.Action(DownloadQueueActivity.this, "DeleteQueueAlert_Yes", "Click");
					dialog.dismiss();
					
					DB.Execute("DownloadQueueActivity:deleteFromQueue", position, new OnParameterizedDbExecute<Integer, Long>(){
						@Override
						public Integer run(SQLiteDatabase db, Long param)
						{
							try
							{
								// A failed delete is logged. refresh() runs in finally, so the
								// list and title are redone either way. The returned 0 is not used
								// by this code.
								db.delete(DB.TABLE_DOWNLOAD_QUEUE, "track_id=?", new String[]{"" + param});
							}
							catch(Exception e){ Logger.Error.Write(e); }
							finally
							{								
								refresh();
							}
							return 0;
						}
					});
					
				}catch(Exception e){
					Logger.Error.Write(e);
				}
			}
		});
		
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					InteractionLogging.Action(DownloadQueueActivity.this, "DeleteQueueAlert_No", "Click");
					dialog.dismiss();
				}catch(Exception e){
					Logger.Error.Write(e);
				}
			}
		});

		dlg.show();
	}
	
	/**
	 * requery() re-runs the adapter cursor's query so the list shows current rows. Without an
	 * adapter, only the title is recomputed. Any exception is printed and ignored.
	 */
	private void refresh(){
		try{			
			this.dimScreen(false, false);
			DownloadQueueAdapter a = (DownloadQueueAdapter)getAdapter();
			if (a != null)
			{
				a.getCursor().requery();
			}
			this.updateTitle(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True only when the last recomputed title was the empty message. OnPopupMenuItemsCreate reads
	 * it to hide the bulk actions.
	 */
	private boolean _isEmpty;
	/**
	 * A non-null title is set directly. A null title computes a message from the row count and
	 * download service state, then recurses once with that text. For example, a stopped service
	 * with 3 rows gives "DOWNLOAD QUEUE IS PAUSED. 3 items". A running service with 0 rows gives
	 * "DOWNLOAD QUEUE 0 items" and leaves _isEmpty false.
	 */
	private void updateTitle(String title)
	{
		if (title != null)
		{
			setTitle(title);
		}
		else
		{
			_isEmpty = false;

			int count = 0;
			DownloadQueueAdapter a = (DownloadQueueAdapter)getAdapter();
			if (a != null){
				count = a.getCount();
			}
			
			if (!DownloadRequest.isDownloadServiceRunning())
			{
				if (a != null)
				{
					if (count > 0)
					{
						updateTitle("DOWNLOAD QUEUE IS PAUSED. " + count + " items");
					}
					else
					{
						_isEmpty = true;
						updateTitle("DOWNLOAD QUEUE IS EMPTY");						
					}
				}
				else
				{
					_isEmpty = true;
					updateTitle("DOWNLOAD QUEUE IS EMPTY");
				}
			}
			else
			{
				updateTitle(String.format("DOWNLOAD QUEUE %d items", count));
			}
		}
	}
	
	/**
	 * Non-static inner class, so onReceive can call the activity's refresh and findViewById
	 * directly.
	 */
	public class ResponseReceiver extends BroadcastReceiver
	{
		public static final String BROADCAST_DOWNLOAD_STATUS = "com.calrazo.homedj.TRACK_DOWNLOADED";
		public static final String BROADCAST_DOWNLOAD_PROGRESS = "com.calrazo.homedj.TRACK_DOWNLOAD_PROGRESS";

		@Override
		public void onReceive(Context context, Intent intent)
		{			
			// A status broadcast refreshes the list. Its "status" extra then sets the panel: 0 and
			// 1 make it visible, 2 hides it, and any other value leaves it as is. A missing extra
			// reads as 0.
			if (intent.getAction().equals(BROADCAST_DOWNLOAD_STATUS))
			{
				refresh();
				RequestNextAd(true);
				
				Bundle b = intent.getExtras();
				if (b != null)
				{
					View statusView = findViewById(R.id._download_status);
					int status = b.getInt("status");
					switch(status)
					{
						case 0:
							if (statusView != null)
								if (statusView.getVisibility() == View.GONE)
									statusView.setVisibility(View.VISIBLE);							
							break;
						case 1:
							if (statusView != null)
								if (statusView.getVisibility() == View.GONE)
									statusView.setVisibility(View.VISIBLE);
							break;
						case 2:
							if (statusView != null)
								statusView.setVisibility(View.GONE);
							break;
					}
				}
			}
			else if (intent.getAction().equals(BROADCAST_DOWNLOAD_PROGRESS))
			{
				Bundle b = intent.getExtras();
				if(b!=null){				
					View v = findViewById(R.id._download_status);
					if( v!= null ){
						if(v.getVisibility() == View.GONE)
							v.setVisibility(View.VISIBLE);
					}

					TextView title = (TextView)DownloadQueueActivity.this.findViewById(R.id._download_title);
					TextView line2 = (TextView)DownloadQueueActivity.this.findViewById(R.id._download_line2);
					ProgressBar progress = (ProgressBar)DownloadQueueActivity.this.findViewById(R.id._download_progress);
					TextView status = (TextView)DownloadQueueActivity.this.findViewById(R.id._download_kb);
					
					Button stop = (Button)DownloadQueueActivity.this.findViewById(R.id._download_cancel);
					
					if (stop != null)
					{
						// Stores the track id from this broadcast so the Stop button's click
						// handler knows which download to cancel. The label is reset because a
						// click may have changed it to "Cancelling".
						stop.setTag(b.getLong("trackid"));
						
						if(!stop.getText().equals("STOP"))
							stop.setText("STOP");
					}
					
					
					if (title != null)
					{
						title.setText(b.getString("song"));
					}

					if (line2 != null)
					{
						line2.setText(String.format("%s - %s", b.getString("artist"), b.getString("album")));
					}
					
					// Byte counts are divided by 1000 with integer truncation. For example,
					// current 2,500,000 and total 4,000,000 show "2500kb of 4000kb" and set
					// progress 2500 of max 4000. Missing extras read as 0.
					long current = b.getLong("current") / 1000;
					long total = b.getLong("total") / 1000;

					if (status != null)
					{
						status.setText("" + current + "kb" + " of " + total + "kb");
					}

					if (progress != null)
					{
						progress.setMax((int)total);
						progress.setProgress((int)current);
					}
				}				
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// A new receiver is registered on each start for both actions and removed in onStop, so
		// broadcasts reach this screen only between those two calls.
		IntentFilter filter = new IntentFilter(ResponseReceiver.BROADCAST_DOWNLOAD_STATUS);
		filter.addAction(ResponseReceiver.BROADCAST_DOWNLOAD_PROGRESS);			
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		receiver = new ResponseReceiver();
		registerReceiver(receiver, filter);		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The null check and reset keep the same receiver from being unregistered twice.
		if (receiver != null){
			unregisterReceiver(receiver);		
			receiver = null;
		}
	}

	private ResponseReceiver receiver;

	@Override
	protected int backImageResourceId()
	{
		return 0;
	}
	
	/**
	 * The track id goes in the "trackid" long extra, the same key the progress broadcast uses. The
	 * intent has no explicit target, so delivery depends on whichever receivers match this action.
	 */
	private void broadcastCancel(long trackId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calrazo.homedj.TRACK_DOWNLOAD_CANCEL");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("trackid", trackId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected int get_sortId()
	{
		return 0;
	}

	@Override
	protected void set_sortId(int sortId)
	{
	}

	@Override
	protected int[] SortIdList()
	{
		return new int[]{};
	} 

	@Override
	protected void OnPopupMenuItemsCreate(List<PopupMenuView.PopupMenuItem> popupItems)
	{
		super.OnPopupMenuItemsCreate(popupItems);
		
		// Bulk actions are offered only when the last title recompute found rows or a running
		// service. Index 1000 is Cancel All. Index 1001 is Pause All, which becomes 1002 Resume
		// All when the service is not running but rows remain.
		if (!_isEmpty)
		{
			PopupMenuView.PopupMenuItem item = new PopupMenuView.PopupMenuItem();
			item.Index = 1000;
			item.Text = "Cancel All Downloads"; 
			item.ImageResourceId = R.drawable.menu_cancel;
			popupItems.add(item);
			
			PopupMenuView.PopupMenuItem item1 = new PopupMenuView.PopupMenuItem();
			item1.Index = 1001;
			item1.Text = "Pause All Downloads"; // pause
			item1.ImageResourceId = R.drawable.menu_pause;
			
			if (!DownloadRequest.isDownloadServiceRunning())
			{
				DownloadQueueAdapter a = (DownloadQueueAdapter)getAdapter();
				if (a != null && a.getCount() > 0){
					item1.Index = 1002;
					item1.ImageResourceId = R.drawable.menu_download;
					item1.Text = "Resume All Downloads"; // Resume
				}
			}
			popupItems.add(item1);
		}
	}

	/**
	 * Each id falls through to the base handler, and its result is returned. 1000 asks for
	 * confirmation, resets download state with true in a LongTask, then refreshes. 1001 stops
	 * DownloadService and resets state with false on the calling thread. 1002 starts downloading
	 * and recomputes the title.
	 */
	@Override
	protected boolean OnPopupMenuItemClicked(View view, int id)
	{
		InteractionLogging.Action(this, "PopupMenu", "Click", "id: " + id);
		switch(id){
			case 1000:
				InteractionLogging.OpenDialog("CancelDownloadAlert");
				AlertDialog dlg = DialogUtility.getDialogBuilder(this).create();
				dlg.setTitle("Cancel Download?");
				dlg.setMessage("By canceling all downloads you will clear download queue." + StringUtil.CRLF2 + "Are you sure you want to cancel all downloads?");
				
				dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try{
							InteractionLogging.Action(DownloadQueueActivity.this, "CancelDownloadAlert_Yes", "Click");
							dialog.dismiss();
							
							LongTask<String, Integer, Integer> tt = new LongTask<String, Integer, Integer>(DownloadQueueActivity.this, "Canceling... Please wait...")
							{
								@Override
								protected void Completed(Integer result)
								{
									DownloadQueueActivity.this.refresh();
								}
								@Override
								protected Integer DoWork(String... params) throws ServerDataRequestException, Exception
								{
									TrackService.dbResetDownloadState(true);
									return 0;
								}
							};
							tt.Start();
						}catch(Exception e){
							Logger.Error.Write(e);
						}
					}
				});
				
				dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try{
							InteractionLogging.Action(DownloadQueueActivity.this, "CancelDownloadAlert_No", "Click");
							dialog.dismiss();
						}catch(Exception e){
							Logger.Error.Write(e);
						}
					}
				});

				dlg.show();
				
				break;
			case 1001:
				try
				{
					Intent i = new Intent(this, DownloadService.class);					
					stopService(i);
					
					TrackService.dbResetDownloadState(false);
					
					this.refresh();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;
			case 1002:
				DownloadRequest.startDownload();
				this.updateTitle(null);
				break;
		}
		return super.OnPopupMenuItemClicked(view, id);
	}

	@Override
	protected boolean LimitAdRefresh()
	{
		return true;
	}

	@Override
	protected void OnServiceConnected()
	{
		// The paused or running wording depends on the download service state, so the title is
		// recomputed when the base class reports a service connection.
		this.updateTitle(null);
	}

	@Override
	protected int getContentId()
	{
		return R.layout.download_list;
	}
}
