/*
 * Shows a playlist's tracks in a drag-and-sort list where the user can reorder or remove rows,
 * then writes the resulting order back to the database. Callers go through show(), which stores
 * the playlist and clears the adapter in static fields before starting the activity. onCreate
 * builds a cursor-backed adapter only when none exists, so a recreated activity keeps the edited
 * list. Saving runs in a LongTask that rewrites the playlist's track rows in one transaction. On
 * completion it resets the adapter, and on success starts playlist sync, sets result 1 and queues
 * a change event.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.calrazo.LongTask;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.interfaces.IListActivity;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedjlib.R;

public class PlaylistEditableDetailsActivity extends ServiceBoundFragmentActivity implements IListActivity {
	
	/**
	 * Static so edits survive re-creation of the activity; show() and every completed save set it
	 * to null, which makes the next onCreate reload rows from the database.
	 */
	private static SimpleDragSortCursorAdapter   adapter;
	/**
	 * Set by show() before the activity starts; onCreate, bindView, onResume and the save all read
	 * it, so it must not be null by then.
	 */
	private static Playlist _playlist ;
	
	@Override
	protected boolean supportNavigation() { return false; }
	
	/**
	 * The caller must be a ServiceBoundFragmentActivity or the cast throws. Request code 10 lets
	 * the caller get the result, which is 1 only after a successful save.
	 */
	public static void show(Activity activity, Playlist playlist){
		((ServiceBoundFragmentActivity)activity).dimScreen(true, true);
		adapter = null;
		_playlist = playlist;
		Intent i = new Intent(activity, PlaylistEditableDetailsActivity.class);
		activity.startActivityForResult(i, 10);
	}
	
	@Override protected boolean allowThemeChange() {return false;}

	@Override protected int getContentId() { return R.layout.playlist_details_list;	}
	
	
	/**
	 * Built with empty from/to arrays, so no columns are bound automatically; bindView fills every
	 * row by hand.
	 */
	private class MAdapter extends SimpleDragSortCursorAdapter {
		public MAdapter(Context ctxt, int rmid, Cursor c, String[] from, int[] to, int no) {
			super(ctxt, rmid, c, from, to, no);
		}
		
		@Override
		public View getView( int pos, View inView, ViewGroup parent ) {
			View v = super.getView(pos, inView, parent);
			return v;
		}
	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	PlaylistItem pli = new PlaylistItem ();
	    	// Each row becomes a PlaylistItem tied to the edited playlist's id and is shown with a
	    	// delete icon.
	    	PlaylistItem.FillFromStandardCursor(_playlist.Id(), pli, cursor);
	    	ListItem4LinesView liv = (ListItem4LinesView)view.findViewById(R.id._list_item_view);
	    	liv.Bind( liv, pli, false, android.R.drawable.ic_menu_delete);
	    }

	    @Override
	    public void drop(int from, int to) {
	    	super.drop(from, to);
	    }
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			String [] i1 = new String[0];
			int [] i2 = new int[0];
			
			DragSortListView list = (DragSortListView)findViewById(android.R.id.list);
			
			// Long-press mode drags by the whole item body; otherwise a drag starts at once from
			// the row's image, which acts as the handle.
			if (Preferences.Current().PlaylistEditSortLongPress()) {
		        ((DragSortController)list.getFloatViewManager()).setDragInitMode(DragSortController.ON_LONG_PRESS);
		        ((DragSortController)list.getFloatViewManager()).setDragHandleId(R.id._item_body);
	        }
	        else {
		        ((DragSortController)list.getFloatViewManager()).setDragInitMode(DragSortController.ON_DRAG);
		        ((DragSortController)list.getFloatViewManager()).setDragHandleId(R.id._line_item_image);
	        }
	        
	        // Chooses whether a row is removed by clicking it or by flinging it sideways.
	        if (Preferences.Current().PlaylistEditClickToDelete()) {
		        ((DragSortController)list.getFloatViewManager()).setRemoveMode(DragSortController.CLICK_REMOVE);
	        }
	        else {
		        ((DragSortController)list.getFloatViewManager()).setRemoveMode(DragSortController.FLING_REMOVE);
	        }
			
			// Only a fresh adapter queries the database; a kept adapter is reattached with its
			// unsaved order and removals intact.
			if (adapter == null) {
				adapter = new MAdapter ( PlaylistEditableDetailsActivity.this
						, R.layout.list_item_4_lines_container
						, (Cursor) null
						, i1
						, i2 
						, 0
						);
				
		        list.setAdapter(adapter);

				Cursor c = PlaylistItem.GetCursor(_playlist.Id(), 1, 0, Integer.MAX_VALUE, false);
				adapter.changeCursor(c);
			}
			else {
		        list.setAdapter(adapter);
			}
			
	        setupEditButton();
			
	        list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
				@Override
				public void onScrollStateChanged(AbsListView listView, int scrollState) {
					try {
						// State 0 is idle: artwork is loaded for every visible row. State 2 is
						// fling: cached artwork is cleared instead of being loaded mid-fling.
						if (scrollState == 0) {	
							int nChildren = listView.getChildCount();
							for (int i = 0; i < nChildren; i++) {
								View parentSave = listView.getChildAt(i);
								ListItem4LinesView view = (ListItem4LinesView)parentSave.findViewById(R.id._list_item_view);
								ListItem4LinesView.ShowArtwork("PlaylistEditableDetailsActivity:onScrollStateChanged", view, 0,0, false);
							}
						}
						else {
							if (scrollState == 2) {
								ArtworkUtil.Clear("PlaylistEdit:onScrollStateChanged2");
							}
						}
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}
	        });
		}
		catch (ServerDataRequestException re) {
			re.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the title follows any name change on _playlist.
		TextView pl_name = (TextView)findViewById(R.id._pl_name);
		if (pl_name != null)
			pl_name.setText(_playlist.Name());
	}
	
	private void setupEditButton() {
		Button save = (Button) findViewById(R.id._btn_save);
		if (save != null) {
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InteractionLogging.Action(PlaylistEditableDetailsActivity.this, "Save", "Click");
					savePlaylist();
				}
			});
		}
	}
	
	private void savePlaylist() {
		LongTask<Integer, Integer, Integer> saveTask = new LongTask<Integer, Integer, Integer> (PlaylistEditableDetailsActivity.this, "Saving playlist...") {

			@Override
			protected Integer DoWork(Integer... params) throws Throwable {
				Integer result = DB.Execute("Save Edited Playlist", new OnDbExecute<Integer>() {
					@Override public Integer run(SQLiteDatabase db) {
						// Delete, inserts and the playlist update commit together; if any step
						// throws, endTransaction runs without success and the old rows remain.
						db.beginTransaction();
						try {
						long playlistId = _playlist.Id();
						db.delete(DB.TABLE_PLAYLIST_TRACK, "playlist_id=?", new String[]{""+playlistId});
						ContentValues cv = new ContentValues();
						// Rows follow the adapter's current order, so a removed row is not
						// written. _id is the 1-based position: the third row gets _id 3. Cursor
						// columns 1 and 2 are read as track id and status, so the query must
						// return them in that order.
						for (int i=0; i<adapter.getCount(); i++) {
							SQLiteCursor cur = (SQLiteCursor)adapter.getItem(i);
							cv.clear();
							cv.put("playlist_id", playlistId);
							cv.put("_id", i+1);
							cv.put("track_id", cur.getLong(1));
							cv.put("status_v", cur.getInt(2));
							db.insert(DB.TABLE_PLAYLIST_TRACK, null, cv);
						}
						// Marks the playlist's content as not synced and stamps the change time in
						// milliseconds.
						cv.clear();
						cv.put("is_content_synced_f", 0);
						cv.put("content_changed_d", System.currentTimeMillis());
						db.update(DB.TABLE_PLAYLIST, cv, "_id=?", new String [] {""+playlistId});
						db.setTransactionSuccessful();
						return 0;
						} finally {
							db.endTransaction();
						}
					}});
				return result;
			}

			@Override
			protected void Completed(Integer result) {
				// Cleared whatever the result, so reopening the editor reloads from the database.
				adapter = null;
				// Only result 0 starts sync, sets result 1 and announces the change; the activity
				// finishes in every case.
				if (result.equals(0)) {
					PlaylistSyncService.start(true);
					PlaylistEditableDetailsActivity.this.setResult(1);
					EventBus.QueueEvents().playlistChanged(_playlist.Id());
				}
				PlaylistEditableDetailsActivity.this.finish();
			}
			
		};
		saveTask.Start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the window are consumed; all other touches return false.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			return true;
		}
		return false;
	}

	/**
	 * Most IListActivity members are stubs: no list view, zero columns, and artwork hooks that do
	 * nothing.
	 */
	@Override	public int getListItemResourceId() {return R.layout.playlist_edit_list_item;	}
	@Override	public AbsListView GetListView() {return null;}
	@Override	public int getNumColumns() {return 0;}
	@Override	public boolean BlockRefreshAllArtwork() {return false;}
	@Override	public void BlockRefreshAllArtwork(boolean value) {}

	@Override
	public void refreshVisibleArtworks(AbsListView list, boolean useJustThumbnailForDisplay) {
	}

	@Override	public void updateBackground(int albumId) { }
}
