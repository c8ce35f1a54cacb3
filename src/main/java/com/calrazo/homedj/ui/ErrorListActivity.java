/*
 * Lists stored error log entries through an ErrorListAdapter kept in a static field, created in
 * onCreate and disposed in onDestroy. Popup item 9999 and options menu item 1 each delete every
 * row of the errors table in a LongTask and then finish the activity. The activity is launched for
 * a result with request code 0, and Adapters() returns null.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Adapters.ErrorListAdapter;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import java.util.List;
import java.util.Stack;

public class ErrorListActivity extends ListActivityBase
{
	/**
	 * Static, so it is shared across instances and is cleared by whichever instance is destroyed.
	 */
	private static ErrorListAdapter adapter;
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    
	    if (adapter != null)
	    	adapter.dispose();
		adapter = null;
	}
	
	@Override
	protected boolean supportArtworkView()
	{
		return false;
	}
	
	@Override
	protected int getBlurRadius()
	{
		return 0;
	}
	
	@Override
	protected int noArtType()
	{
		return 0;
	}
	
	@Override
	protected Stack<IEntityListAdapter> Adapters()
	{
		return null;
	}
	
	/**
	 * Returns the static field, so the result is null before onCreate builds it, after onDestroy,
	 * or if its construction failed.
	 */
	protected IEntityListAdapter getAdapter()
	{
		return adapter;
	}
	
	@Override
	protected boolean SupportFavoriteList()
	{
		return false;
	}
	
	/**
	 * Starts the activity with startActivityForResult.
	 */
	public static void show(Activity fromActivity)
	{
		Intent myIntent = new Intent(fromActivity, ErrorListActivity.class);
		fromActivity.startActivityForResult(myIntent, 0);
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
		
		PopupMenuView.PopupMenuItem item = new PopupMenuView.PopupMenuItem();
		item.Index = 9999;
		item.Text = "Clear Error Log";
		item.ImageResourceId = R.drawable.menu_delete;

		popupItems.add(item);
	}
	
	@Override
	protected boolean OnPopupMenuItemClicked(View view, int id)
	{
		InteractionLogging.Action(this, "PopupMenu", "Click", id);
		// Only id 9999 is reported as handled. Any other id returns false without calling the base
		// handler.
		boolean handled = false;
		switch(id){
			case 9999:
				LongTask<String, String, String> task = new LongTask<String, String, String>(this, "Deleting all error messages...")
				{
					@Override
					protected String DoWork(String... params) throws Throwable
					{
						return DB.Execute("ErrorListActivity:clear", new OnDbExecute<String>(){

							@Override
							public String run(SQLiteDatabase db)
							{
								// A null where clause removes every row of the errors table.
								db.delete(DB.TABLE_ERRORS, null, null);
								return "";
							}
						});
					}

					@Override
					protected void Completed(String result)
					{
						// Any Throwable from finish() is ignored.
						try{ ErrorListActivity.this.finish(); }catch(Throwable e){}
					}
				};
				task.Start();
				
				handled = true;
				break;
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Added with group 1, id 1 and order 1. onOptionsItemSelected reacts only to id 1.
		MenuItem item = menu.add(1, 1, 1, "Clear Error List");
		item.setIcon(R.drawable.menu_delete);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		InteractionLogging.Action(this, "OptionItem", "Selected", item.getItemId());
		switch(item.getItemId())
		{
			case 1:
				LongTask<String, String, String> task = new LongTask<String, String, String>(this, "Deleting all error messages...")
				{
					@Override
					protected String DoWork(String... params) throws Throwable
					{
						return DB.Execute("ErrorListAct: delete", new OnDbExecute<String>(){
							@Override
							public String run(SQLiteDatabase db)
							{
								db.delete(DB.TABLE_ERRORS, null, null);
								return "";
							}
						});
					}

					@Override
					protected void Completed(String result)
					{
						ErrorListActivity.this.finish();
					}
				};
				task.Start();
				break;
			default:
				break;
		}
		
		// Returns true for every item, including ids that were not handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    try
	    {
		    // If construction throws, the error is logged, onLoadComplete is skipped and the
		    // adapter stays null.
		    adapter = new ErrorListAdapter();
		    onLoadComplete();
			}
			catch (Exception ex)
			{
				Logger.Error.Write(ex);
			}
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
	protected int backImageResourceId()
	{
		return 0;
	}
}
