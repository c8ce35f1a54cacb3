/*
 * Lists genre groups and turns each item's popup menu into navigation, playback and edit actions.
 * The adapter stack is static and shared by all instances: show pushes a new GenreGroupListAdapter
 * before starting the activity, the Adapters override returns that stack, and clearAdapters
 * disposes and empties it. Create, edit and delete go through a GenreGroupController built in
 * onCreate. Each completion callback, like a result code of 1 from a started activity, reloads the
 * current adapter. The ids added in OnCreateItemDrawerItems are the ones OnItemClick switches on.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.GenreGroupListAdapter;
import com.calrazo.homedj.Controllers.GenreGroupController;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedjlib.R;

import java.util.Stack;

public class GenreGroupListActivity extends ListActivityBase 
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Built after super.onCreate; OKButtonText is protected, so a subclass can override the
		// label passed here.
		_genreGroupController = new GenreGroupController(GenreGroupListActivity.this, OKButtonText());
	}
	
	protected String OKButtonText() {
		return "OK";
	}
	
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();
	/**
	 * Disposes each adapter and then empties the stack. A throwable from any dispose ends the loop
	 * before clear runs and is swallowed.
	 */
	public static void clearAdapters() {
		try{
			if(_adapters != null){
				for(IEntityListAdapter a:_adapters) a.dispose();
				_adapters.clear();
			}
		}catch(Throwable t){}
	}
	
	@Override
	protected boolean supportArtworkView(){
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected int noArtType() {
		
		return 0;
	}
	
	@Override
	protected int getBlurRadius() {
		return 0;
	}
	
	private static void showActivity(Activity fromActivity)
	{
		Intent myIntent = new Intent(fromActivity, MyApp.ActivityFactory.getGenreGroupListActivity());
		fromActivity.startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Touches only static state: the new adapter is on top of the shared stack by the time the
	 * activity is started.
	 */
	public void show(Activity fromActivity)
	{
		    GenreGroupListAdapter a = new GenreGroupListAdapter();
		    Adapters().push(a);
			showActivity(fromActivity);
	}
	
	@Override
	protected Stack<IEntityListAdapter> Adapters(){return _adapters;}
	
	private GenreGroupController _genreGroupController;
	
	@Override
	protected void onSetupHeader(HeaderView header){
		hidePopupAction();
		header.setButton4Visibility(R.drawable.menu_add, true, "Create Group", "Create Group", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InteractionLogging.Action(GenreGroupListActivity.this, "AddGroup", "Click");
				// When the controller reports completion, the current adapter is reloaded; the
				// cast expects getAdapter to return a GenreGroupListAdapter.
				_genreGroupController.createGroup(new OnCompletionListener() {
					@Override
					public void onCompletion() {
						GenreGroupListAdapter a = (GenreGroupListAdapter)GenreGroupListActivity.this.getAdapter();
						a.reload(GenreGroupListActivity.this);
					}
				});
			}
		}); 
	}
	
	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder holder){
		GenreGroup g = (GenreGroup)holder.Item();
		
		// With no Details the menu has only an add-genres item, Id -1 gets only show-all-genres,
		// and any other group gets the full menu. Details is checked first, so an Id -1 group with
		// empty Details gets the add item.
		if(TextUtils.isEmpty(g.Details)){
			holder.AddPopupItem(POPUP_CMD_ADD_GENRE, "Add Genres to this Group", R.drawable.menu_add, true, 0);
		}else if(g.Id == -1){
			holder.AddPopupItem(POPUP_CMD_SHOW_ALL_GENRES, "Show All Genres", R.drawable.menu_genre, true, 0);
		}else{
			holder.AddPopupItem(2, "Shuffle", R.drawable.menu_shuffle, true, 0);
			// Create Mix is offered only while the client is online.
			if(!WCFClient.IsOffline())
				holder.AddPopupItem(3, "Create Mix", R.drawable.menu_createmix, true, 0);	
			
			// separator
			holder.AddPopupItem(99999999, "", 0, false, 0);
			
			holder.AddPopupItem(5, "Genre Songs", R.drawable.menu_show_songs, true, 0);
			holder.AddPopupItem(105, "Genre Artists", R.drawable.menu_artist, true, 0);
			holder.AddPopupItem(106, "Genre Albums", R.drawable.menu_album, true, 0);
			
			holder.AddPopupItem(99999999, "", 0, false, 0);
			holder.AddPopupItem(POPUP_CMD_EDIT_GENRE_GROUP, 
						getResources().getString(R.string.str_edit_genre_group), R.drawable.menu_edit, true, 0);

			holder.AddPopupItem(99999999, "", 0, false, 0);
			holder.AddPopupItem(POPUP_CMD_DELETE_GENRE_GROUP, 
					getResources().getString(R.string.str_delete_genre_group), R.drawable.menu_delete, true, 0);
		}
	}
	
	private GenreGroup _contentMenuItem;
	@Override
	protected void OnItemClick(View view, Object tag, long id){
		// Kept in a field because editGenres reads it after the switch.
		_contentMenuItem = (GenreGroup)tag;
		InteractionLogging.Action(this, "MenuItem", "Click", "arg2: " + id, _contentMenuItem);
		if(_contentMenuItem != null){
			// Case 0 is the plain item click; the other cases match the ids added to the popup
			// menu, and unknown ids, including the separator id, do nothing.
			switch((int)id){
				case 0:
					// plain click on the group
					if(_contentMenuItem.Id == -1)
						new GenresActivity().show(this);
					else if(TextUtils.isEmpty(_contentMenuItem.Details))
						editGenres();
					else
						new GenresActivity().show(this, _contentMenuItem);
					break;
				case 5:
					new TracksActivity().show(this, (GenreGroup)_contentMenuItem);
					break;
				case 106:
					new AlbumsActivity().show(this, (GenreGroup)_contentMenuItem);
					break;
				case 105:
					new ArtistsActivity().show(this, (GenreGroup)_contentMenuItem);
					break;
				case 2:
					GetNowPlayingQueue().ShuffleGenreGroup(this, _contentMenuItem);
					break;
				case 3:
					new CreateMixActivity().Open(this, MixTypes.GenreGroup, _contentMenuItem.Id, _contentMenuItem.Name);
					break;
				case POPUP_CMD_ADD_GENRE:
					editGenres();
					break;
				// Adding and editing share one path through the controller.
				case POPUP_CMD_EDIT_GENRE_GROUP:
					editGenres();
					break;
				case POPUP_CMD_SHOW_ALL_GENRES:
					new GenresActivity().show(this);
					break;
				case POPUP_CMD_DELETE_GENRE_GROUP:
					_genreGroupController.deleteGroup(
							_contentMenuItem,
							new OnCompletionListener() {
							@Override
							public void onCompletion() {
								GenreGroupListAdapter a = (GenreGroupListAdapter)GenreGroupListActivity.this.getAdapter();
								a.reload(GenreGroupListActivity.this);
							};
						});
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * No sort options: an empty id list, a fixed id of 0 and a setter that ignores its value.
	 */
	@Override
	protected int[] SortIdList() {return new int[]{}; }
	@Override
	protected int get_sortId() {return 0;}
	@Override
	protected void set_sortId(int value) {}
	@Override
	protected int backImageResourceId(){
		return R.drawable.genre;
	}
	
	private void editGenres(){
		_genreGroupController.editGenres(_contentMenuItem, new OnCompletionListener() {
			@Override
			public void onCompletion() {
				GenreGroupListAdapter a = (GenreGroupListAdapter)GenreGroupListActivity.this.getAdapter();
				a.reload(GenreGroupListActivity.this);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 reloads the list; any other result leaves it as it is.
		if(resultCode == 1){
			GenreGroupListAdapter a = (GenreGroupListAdapter)getAdapter();
			a.reload(GenreGroupListActivity.this);
		}
		
	}
	
	/**
	 * These ids sit far above the 2 to 106 ids of the fixed items, so the switch can tell them
	 * apart.
	 */
	private final int POPUP_CMD_ADD_GENRE = 30000;
	private final int POPUP_CMD_SHOW_ALL_GENRES = 30001;
	private final int POPUP_CMD_DELETE_GENRE_GROUP = 30002;
	private final int POPUP_CMD_EDIT_GENRE_GROUP = 30003;
}
