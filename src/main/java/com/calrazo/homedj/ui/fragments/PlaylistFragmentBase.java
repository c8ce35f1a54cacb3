/*
 * Shows a list or grid of playlists and gives each one a popup menu of play, queue, edit, save,
 * download and local-file actions. Subclasses choose which playlist types are loaded through
 * GetPlaylistTypes and can turn menu entries off through the isXSupported hooks. OnShow loads the
 * list on a background LongTask into a private Adapter and then displays it. A local broadcast
 * receiver redraws that adapter when sync events arrive. OnCreateItemDrawerItems builds each
 * item's menu, and OnItemClick runs the chosen entry, some of them through confirmation dialogs
 * and further background tasks.
 */
package com.calrazo.homedj.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrazo.ArrayUtility;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.PlaylistListAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.DuplicateItemException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedj.ui.ListItem;
import com.calrazo.homedj.ui.PlaylistDetailsActivity;
import com.calrazo.homedj.ui.PlaylistEditableDetailsActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;
import com.calrazo.ui.ScreenUtility;

import java.io.File;

@SuppressLint("InflateParams")
public abstract class PlaylistFragmentBase extends ListFragmentBase {

    /**
     * Popup entry ids, passed to AddPopupItem and handed back as the id argument of OnItemClick.
     * Id 0 is kept for a plain tap on an item, which opens the playlist details.
     */
    protected final static int POPUP_PLAY = 1;
    protected final static int POPUP_SHUFFLE = 2;
    protected final static int POPUP_PLAY_NEXT = 3;
    protected final static int POPUP_RENAME = 4;
    protected final static int POPUP_DELETE = 5;
    protected final static int POPUP_DOWNLOAD_SONGS = 6;
    protected final static int POPUP_EDIT_PLAYLIST = 7;
    protected final static int POPUP_SAVE_PLAYLIST = 8;
    protected final static int POPUP_ADD_TO_PLAYLIST = 9;
    protected final static int POPUP_RESUME = 10;

    protected final static int POPUP_DELETE_LOCAL_FILES = 20;
    protected final static int POPUP_PLAY_LAST = 30;

    
    /**
     * Hooks that subclasses can override to return false. The edit, save and download flags, and
     * the local-file flag below, are checked in OnCreateItemDrawerItems before their entries are
     * added.
     */
    protected boolean isRenameSupported() { return true; }
    protected boolean isDeleteSupported() { return true; }
    protected boolean isEditSupported() { return true; }
    protected boolean isDownloadSupported() { return true; }
    protected boolean isSaveSupported() { return true; }

    protected boolean isDeleteLocalFilesSupported()
    {
        return true;
    }
 
    
    @Override
    protected int getBlurRadius() {
    	return 5;
    }
    
    @Override
    public int getNumColumns() {
        // The column count comes from user preferences and depends on orientation. A value of 1
        // makes getGridItemResourceId pick the list row layout instead of the grid tile.
        int c = Preferences.Current().PlaylistListGridSize(ScreenUtility.Current().isPortrait());
        return c;
    }
    

    private LocalBroadcastManager _localBroadcastManager;
    /**
     * Registered in OnShow for the sync started and ended actions. Any of them makes the current
     * adapter redraw and be set on the view again, so rows pick up synced changes.
     */
    private BroadcastReceiver _syncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // A null action is ignored. Every registered action leads to the same refresh, so the
	        // action is not otherwise inspected.
	        if (action == null) return;

	        try {
	            // The adapter is null until the first load task completes. A broadcast that
	            // arrives earlier does nothing.
	            if (currentAdapter() != null) {
	                currentAdapter().notifyDataSetChanged();
	                SetDisplayAdapter(currentAdapter());
	            }
	        } catch (Throwable tr) { Logger.Error.Write(tr);}
		}    	
    };	

    @Override
    public void onDestroy() {
        super.onDestroy();
    	// Unregistering is skipped when OnShow never registered the receiver, for example for
    	// imported playlists. Any exception from the manager is swallowed so teardown still
    	// finishes.
    	try
    	{
	        if (_localBroadcastManager != null && _syncBroadcastReceiver != null)
	        	_localBroadcastManager.unregisterReceiver(_syncBroadcastReceiver);
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Playlist type codes this fragment lists. The first element decides the title in get_Title,
     * so the array must not be empty. A 2 in the array stops the sync receiver from being
     * registered.
     */
    protected abstract int[] GetPlaylistTypes();
    
    
    
    @Override
    protected void OnShow(String value) {
    	// Once an adapter holds items and the list view already shows one, nothing is reloaded and
    	// the receiver is not registered again.
    	if (getAdapter() != null  && getAdapter().getCount() > 0) {
    		if (GetListView() != null && GetListView().getAdapter() != null)
    		{
            	if (GetListView().getAdapter() == null) SetDisplayAdapter(getAdapter());
    	        return; 
    		}
    	} 
        
        // imported playlists (type 2) are not synced, so no sync broadcasts are listened for
		if (!ArrayUtility.contains(GetPlaylistTypes(), 2)) {
            _localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            IntentFilter mFilter = new IntentFilter("com.calrazo.homedj.PLAYLIST_SYNC_ENDED");
            mFilter.addAction("com.calrazo.homedj.PL_SYNC_ENDED");	            
            mFilter.addAction("com.calrazo.homedj.PLAYLIST_SYNC_STARTED");
            _localBroadcastManager.registerReceiver(_syncBroadcastReceiver, mFilter);	                
	    }	        
        
        // The adapter is built in DoWork off the UI thread. Completed then installs it and shows
        // it, and the progress indicator is shown and hidden around the work.
        LongTask<String, Integer, Adapter> task = new LongTask<String, Integer, Adapter>("Loading... Please wait...") 
        {
            @Override
            protected void OnBeforeExecute()
            {
            	showLoadProgress("Loading...");
            }
            
            @Override
            protected void OnAfterExecute()
            {
                 hideLoadProgress();
            }
    
            @Override
            protected void Completed(Adapter result)
            {
                // The adapter stack is cleared before the new adapter is set, so the fresh load
                // becomes the only adapter.
                clearAdapterStack();
                setAdapter(result);
                SetDisplayAdapter(getAdapter());
            }
            @Override
            protected Adapter DoWork(String... arg0) throws ServerDataRequestException, Exception
            {
            	// A non-empty search text from the fragment argument selects the search
            	// constructor. An empty or null argument loads the full list for the current sort.
            	if (!TextUtils.isEmpty(get_searchText())) {
            		Adapter a = new Adapter(GetPlaylistTypes(), get_sortId(), get_searchText());
            		return a;
            	}
            	else {
            		Adapter a = new Adapter(GetPlaylistTypes(), get_sortId());
            		return a;
            	}
            }
        };
        task.Start();
    }

    @Override
    public IEntityListAdapter OnRefreshAdapter(IEntityListAdapter adapter) throws ServerDataRequestException, Exception {
        // Reuses the same adapter instance rather than building a new one. It only resets the
        // count to 0 and the starts-with filter to an empty string.
        Adapter a = (Adapter)adapter;
        a.set_Count(0);
        a.set_StartsWith("");
        return a;
    }    
 
    private Adapter currentAdapter()
    {
        return (Adapter)getAdapter();
    }
    
    @Override
    protected void OnCreateItemDrawerItems(IListItemHolder h) {
    	// currentPL is the playlist loaded in the now-playing queue, if there is one. It decides
    	// whether the queue-related entries are offered.
    	Playlist pl = (Playlist)h.Item();
    	
        Playlist currentPL = null;
        if (GetNowPlayingQueue() != null) currentPL = GetNowPlayingQueue().Playlist();
    	
    	h.AddPopupItem(POPUP_PLAY, "Play", R.drawable.menu_play, true, 0);
    	h.AddPopupItem(POPUP_SHUFFLE, "Shuffle", R.drawable.menu_shuffle, true, 0);
        if (pl.hasBookmark())
        {
        	h.AddPopupItem(POPUP_RESUME, "Resume", R.drawable.menu_resume, true, 0);
        }
    	
        // Play next, add to playlist and play last are offered only when another playlist is
        // playing. When the queue holds this same playlist, or the queue is empty, that whole
        // group is left out.
        if (currentPL != null && currentPL.Id() != pl.id)
        {
            // An entry with id 99999999, empty text and no icon is placed between menu groups,
            // here and again after the group.
            h.AddPopupItem(99999999, "", 0, false, 0);

            if (GetNowPlayingQueue().CanAddToo())
                h.AddPopupItem(POPUP_PLAY_NEXT, getResources().getString(R.string.str_play_next), R.drawable.menu_play_next, true, 0);
            
            if (!WCFClient.IsOffline())
                h.AddPopupItem(POPUP_ADD_TO_PLAYLIST, "Add to Playlist", R.drawable.menu_add_to_playlist, true, 0);
        
            if (GetNowPlayingQueue().CanAddToo())
            	h.AddPopupItem(POPUP_PLAY_LAST, getResources().getString(R.string.str_play_last), R.drawable.menu_play_last, true, 0);
            
        }
        
        h.AddPopupItem(99999999, "", 0, false, 0);

        // Edit is limited to types 0 and 10 and Save to types 10 and 11. Both also need the
        // service to be online.
        if (isEditSupported() && !WCFClient.IsOffline() && (pl.Type() == 0 || pl.Type() == 10))
            h.AddPopupItem(POPUP_EDIT_PLAYLIST, "Edit", R.drawable.menu_edit, true, 0);

        if (isSaveSupported() && !WCFClient.IsOffline() && (pl.Type() == 10 || pl.Type() == 11))
            h.AddPopupItem(POPUP_SAVE_PLAYLIST, "Save as Playlist", R.drawable.menu_save, true, 0);

        if (isDownloadSupported() && !WCFClient.IsOffline() && SecurityToken.AllowDownload)
            h.AddPopupItem(POPUP_DOWNLOAD_SONGS, "Download Playlist Songs", R.drawable.menu_download, true, 0);
        
        // Deleting local files is offered only offline, the opposite of the download entry, which
        // needs the service online and download permission in the security token.
        if ( isDeleteLocalFilesSupported() && WCFClient.IsOffline()) {
        	h.AddPopupItem(POPUP_DELETE_LOCAL_FILES, "Delete Playlist Local Files", R.drawable.menu_delete, true, 0);
        }
   	}

    
    @Override
    protected void OnItemClick(View view, Object item, int id) {
    	Playlist pl = (Playlist)item;
        // The id is either one of the POPUP constants or 0 for a plain tap on the item.
        switch(id) {
        
        case POPUP_PLAY:
            try {
            	clearCurrentPlayFlag();
                GetNowPlayingQueue().PlayPlaylist(getActivity(), pl, 0, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;	
            
        case POPUP_RESUME:
            try {
            	clearCurrentPlayFlag();
                GetNowPlayingQueue().ResumePlaylist(getActivity(), pl, true, true);
            } catch (Exception e) {
                Logger.Error.Write(e);
            }
            break;	
            
        case POPUP_SHUFFLE:
            try {
            	clearCurrentPlayFlag();
                GetNowPlayingQueue().PlayPlaylist(getActivity(), pl, 0, true, true);
            } catch (Exception e) {
                Logger.Error.Write(e);
            }
            break;
        case 0:
        	new PlaylistDetailsActivity().Open(getActivity(), (Playlist)item);
        	break;		

        case POPUP_EDIT_PLAYLIST:
        	PlaylistEditableDetailsActivity.show(getActivity(), (Playlist)item);
			break;
        	
        case POPUP_DELETE:
            try {
                // The playlist is stored in _playlistToRename just before the dialog is shown, and
                // the Yes handler reads that field when clicked. The deletion therefore targets
                // the playlist of the most recently opened delete dialog.
                AlertDialog.Builder alert = DialogUtility.getDialogBuilder(getActivity());
                alert.setTitle("Delete Playlist");
                alert.setMessage(String.format("You are about to delete '%s' playlist. Are you sure?", pl.Name()));
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // DoWork deletes the playlist by id and type and returns the id. Completed
                        // uses that id to remove the row from the current adapter and redraw it.
                        new LongTask<Playlist, Integer, Long>("Deleting playlist. Please wait...") 
                        {
                            @Override 
                            protected void Completed(Long result) {   
                                if (currentAdapter() != null) {
                                    currentAdapter().delete(result);
                                    currentAdapter().notifyDataSetChanged();	
                                }
                            }
                            @Override
                            protected Long DoWork(Playlist... arg0) throws ServerDataRequestException, Exception {
                             Playlist.Delete(arg0[0].id, arg0[0].Type());	
                             return arg0[0].id;
                            }
                        }.Start(_playlistToRename);
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                _playlistToRename = pl;
                alert.show();	            	
                
            }
            catch (Exception e) {
                Logger.Error.Write(e);
            }
        	break;
        	
        case POPUP_DOWNLOAD_SONGS:
        	// A download request is created for this single playlist id, together with its type.
        	DownloadRequest.CreateForPlaylist(getActivity(), pl.Type(), new long[] { pl.Id() });
        	break;
            
        case POPUP_RENAME:
            SavePlaylistConfirmationPopup(null, pl, true);
            break;
            
        case POPUP_PLAY_NEXT:
        case POPUP_PLAY_LAST:
        	// One call serves both entries. The boolean is true only for Play Last, so Play Next
        	// passes false.
        	GetNowPlayingQueue().AddToNowPlaying(getActivity(), pl, id == POPUP_PLAY_LAST, null);
        	break;
        	
        case POPUP_SAVE_PLAYLIST:
            try {
                SavePlaylistConfirmationPopup(null, pl, false);	           

            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case POPUP_ADD_TO_PLAYLIST:
        	MultiSelectController.addToPlaylist(getActivity(), pl);
        	break;
        case POPUP_DELETE_LOCAL_FILES: {
        	try {

                // The playlist id reaches the callback as value. The callback returns true only if
                // both the file deletions and the table update finish without an exception.
                boolean success = DB.Execute("PlaylistFragment:PopupDelete", pl.Id(), new OnParameterizedDbExecute<Boolean, Long>() {
                	@Override
                	public Boolean run(SQLiteDatabase db, Long value) {
                    	Cursor cur = null;
                		try {
                    		// Selects the stored local path of every track that belongs to this
                    		// playlist through the playlist-track table.
                    		String sql = "SELECT local_path_s FROM " + DB.TABLE_TRACKS + " WHERE track_id IN (SELECT track_id FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE playlist_id = " + value + ")";
                    		cur = db.rawQuery(sql, null);                    		
                    		if (cur.moveToFirst()) {
                    			do {
                    				// Inside a do-while, continue jumps to the moveToNext
                    				// condition, so rows with a null path are skipped without
                    				// ending the loop.
                    				if (cur.isNull(0)) continue;
                    				String path = cur.getString(0);
                    				if (!TextUtils.isEmpty(path)) {
                    					// Stored paths are resolved to files through Storage.
                    					// Files that no longer exist are skipped, and the result
                    					// of delete is not checked.
                    					File f = Storage.resolveFilePath(path);
                    					if (f.exists()) {
                    						f.delete();
                    					}
                    				}
                    				
                    			} while (cur.moveToNext());
                    		}
                    		
                    		// After the files are removed, the same tracks are marked as not
                    		// pinned and not downloaded. Their path is cleared, length is set to
                    		// 0, quality to -200 and the change time to now. Files are deleted
                    		// before this update runs, so an exception here still returns false
                    		// with files already removed.
                    		sql = "UPDATE " + DB.TABLE_TRACKS + " SET is_pinned=0, local_path_s = NULL, downloaded_f = 0, downloaded_v = 0, length_v = 0, quality_v = -200, changed_d = " + System.currentTimeMillis() + " WHERE track_id IN (SELECT track_id FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE playlist_id = " + value + ")";
                    		db.execSQL(sql);
                    		return true;
                    		
                    	} catch (Exception e) {
                    		return false;
                    	} finally {
                    		// The cursor is closed on every path, including after an early return.
                    		if (cur != null) cur.close();
                    	}
                		
                	}
                });	 
                
                // On success the playlist row is removed from the adapter. On failure the list is
                // left as it is, and any throwable from the database call is only logged.
                if (success) {
                	Adapter a = (Adapter)getAdapter();
                	if (a != null) {
                		a.delete(pl.Id());
                		a.notifyDataSetChanged();
                	}
                }
        		
        	} catch (Throwable e) {
        		Logger.Error.Write(e);
        	}
        	
        	
        	break;
        }
        		
        }
    }
  
    
    /**
     * Serves both renaming and saving the queue as a playlist, with the rename flag choosing the
     * texts and the call. lastValue refills the box with the rejected name when the popup reopens
     * after a duplicate.
     */
    private void SavePlaylistConfirmationPopup(String lastValue, final Playlist pl, final boolean rename) {
        AlertDialog.Builder alert = DialogUtility.getDialogBuilder(getActivity());
        
        if (rename) {
            alert.setTitle("Rename Playlist");	        	
        }
        else {
            alert.setTitle("Save Playing Queue as Playlist");	        	
        }

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.alert_prompt_box, null);

        EditText input = (EditText)textEntryView.findViewById(R.id._alert_prompt_text);

        // The playlist's own name is the default. A non-empty lastValue takes its place.
        String name = pl.Name();
        if (!TextUtils.isEmpty(lastValue)) name = lastValue;
        
        input.setText(name);

        if (rename) {
            alert.setMessage("Enter New Playlist name");	        	
        }
        else {
            alert.setMessage("Enter Playlist name");	        	
        }

        alert.setView(textEntryView);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {	            	

                try {
                    EditText input = (EditText)textEntryView.findViewById(R.id._alert_prompt_text);
                    String newName = input.getText().toString();
                    // The name is trimmed before saving. A name made only of spaces becomes empty
                    // and is rejected inside DoWork.
                    newName = newName.trim();
                    LongTask<String, Integer, String> task = new LongTask<String, Integer, String>(getActivity(), "Saving playlist. Please wait...") 
                    {
                        @Override
                        protected String DoWork(String... arg0) {
                            // The outcome comes back as one string. A successful save gives "###"
                            // plus the name, a duplicate gives "#DUPLICATE#" plus the name, and
                            // any other failure gives the exception message. For example, an empty
                            // name throws "Name is blank.", and Completed shows "Failed to save.
                            // Error: 'Name is blank.'".
                            String s;
                            try {
                                if (arg0[0].length() > 0) {
                                    if (rename) {
                                        pl.Rename(arg0[0]);
                                    }
                                    else {
                                        pl.Save(arg0[0]);
                                    }
                                    
                                    s = "###" + arg0[0];
                                }
                                else {
                                    throw new Exception("Name is blank.");
                                }
                            } catch (DuplicateItemException e) {
                                s = "#DUPLICATE#" + arg0[0];
                            } catch (Throwable ex) {
                                s = ex.getMessage();
                            }
                            return s;
                        }
                        
                        @Override
                        protected void Completed(String result) 
                        {	
                            try {
                                // The "###" prefix is tested first. "#DUPLICATE#" cannot match it
                                // because its second character is D, so the two success and
                                // duplicate cases never overlap.
                                if (result.startsWith("###")) {
                                    String s = result.replace("###", "");
                                    
                                    if (rename) {
                                        PopText.show(getActivity(), String.format("Playlist renamed to '%s'.", s), Toast.LENGTH_LONG);	                                    
                                    }
                                    else {
                                        PopText.show(getActivity(), String.format("Playlist '%s' is saved.", s), Toast.LENGTH_LONG);	                                        
                                    }
                                    
                                    if (rename && currentAdapter() != null) {
                                        // On a successful rename, if the now-playing queue holds
                                        // this same playlist, its name field is updated too so it
                                        // matches the renamed row.
                                        if (GetNowPlayingQueue().Playlist() != null && GetNowPlayingQueue().Playlist().Id() == pl.Id()) GetNowPlayingQueue().Playlist().n = s;
                                        currentAdapter().notifyDataSetChanged();
                                        SetDisplayAdapter(currentAdapter());
                                    }
                                }
                                else if (result.startsWith("#DUPLICATE#")) {
                                    // After the duplicate message is dismissed, the popup reopens
                                    // with the rejected name filled in so the user can change it.
                                    final String badName = result.replace("#DUPLICATE#", "");
                                    DialogUtility.showSimpleMessageWithOK(Context, "Duplicate Playlist", "Playlist '" + badName + "' already exists. Please use another name.", new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) 
                                        {
                                            SavePlaylistConfirmationPopup(badName, pl, rename);                                            
                                        }
                                    }) ;
                                }
                                else {
                                    // Any result without either prefix is an error message. It is
                                    // rethrown so the catch below shows it to the user and logs
                                    // it.
                                    throw new Exception(result);
                                }
                            }
                            catch (Exception e) {
                                PopText.show(getActivity(), String.format("Failed to save. Error: '%s'.", e.getMessage()), Toast.LENGTH_LONG);
                                Logger.Error.Write(e);
                            }
                        }
                    };
                    // The save task is marked not cancelable before it starts.
                    task.IsCancelable = false;
                    task.Start(newName);
                } catch (Exception e) {
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                	
                try {
                    PopText.show(getActivity(), "Playlist Save Is Canceled", Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            }
        });
        alert.show();
    }


    private void clearCurrentPlayFlag() 
    {
	}


	private Playlist _playlistToRename;


    @Override
    protected IEntityListAdapter OnSearch(String searchText, IEntityListAdapter priorAdapter) throws ServerDataRequestException, Exception {
        return null;
    }

    @Override
    public int[] SortIdList() {
        return OrderBy.PLAYLIST_SORTS;
    }


    private class Adapter extends PlaylistListAdapter {


        /**
         * Loads the playlists of the given types in the given sort order. The second constructor
         * also prepares the adapter to filter by the search text.
         */
        public Adapter(int[] types, int defaultSortId) {            
            super(types, defaultSortId);
            set_Title("Playlists");
        }
        public Adapter(int[] types, int defaultSortId, String searchText) {            
            super(types, defaultSortId);
            set_Title("Playlists");
            prepareForSearch(searchText);
        }    	
        
        @Override
        public IAlphabetizedAdapter getNext(String startWith) {
            return null;
        }

        @Override
        public String get_Title2() {
            // The subtitle shows the adapter's total count formatted as "N SONGS".
            return String.format("%d SONGS", getTotalCount());	        
        }

        /**
         * Looks in the loaded items for the given id. When found, it sets the name field, saves
         * under the new name and returns 1. It returns 0 when no item has the id and -1 on a
         * duplicate name. Completed redraws only on 1, shows a duplicate message on -1 and does
         * nothing on 0.
         */
        void rename(final long id, final String newName) {
            new LongTask<Integer, Integer, Integer>("Renaming...") 
            {
                @Override
                protected Integer DoWork(Integer... arg0) throws Throwable {	        	            
                    try {
                        int c = getCount();
                        for (int i = 0; i < c; i++) {
                            Playlist list = (Playlist)getItem(i);
                            if (list.Id() == id) {
                                list.n = newName;
                                list.Save(newName);
                                return 1;
                            }
                        }
                        return 0;
                    }
                    catch (DuplicateItemException e) {
                        return -1;
                    }
                }        
                
                @Override
                protected void Completed(Integer result) {	        		
                    if (result > 0) {
                        notifyDataSetChanged();                	    
                    }
                    else if (result < 0) {
                        DialogUtility.showSimpleMessageWithOK(Context, "Duplicate Playlist", "Playlist '" + newName + "' already exists. Please use another name.");
                    }
                }
            }.Start();
        }

        @Override
        protected View OnBindRow(LayoutInflater inflater, View row, Playlist pl) {
            int columns = getNumColumns();
            // New rows are inflated into a fresh wrapper when one is supplied. With attachToRoot
            // true, inflate returns the wrapper itself, so the row is the wrapper holding the
            // layout.
            if (row == null) 
            {
                ViewGroup wrapper = getGridItemWrapper(inflater);
                if (wrapper != null) {
                    row = inflater.inflate(getGridItemResourceId(), wrapper, true);                        
                } else {
                    row = inflater.inflate(getGridItemResourceId(), null, false);
                }
            }
            
          	ListItem item = ListItem.GetListItem(row);
          	// A recycled row is bound again only when it last showed a different playlist id. A
          	// row already showing this playlist is returned as it is.
          	if (item.Id != pl.id) {
          		item.Id = pl.id;
          		row.setTag(item);
          		item.Bind(row, columns, pl, true, doMeasureGridItem());
          	}
            return row;
        } 

    }

	@Override
	public int backImageResourceId() {
		return 0;
	}

	@Override
	public String get_Title() {
        String title = null;
        
        // The title follows the first playlist type only. Types 10 and 11 share "JUST PLAYED", and
        // any type without a case gives a null title.
        switch (GetPlaylistTypes()[0]) {
        case 0:
        	title = "PLAYLISTS";
            break;
        case 1:
        	title = "MIXES";
            break;
        case 10:
        case 11:
        	title = "JUST PLAYED";
            break;
            
        case 2:
        	title = "IMPORTED";
        	break;
        }
        
	    return title;
	}	
	
    public String get_searchText()
    {
    	// Falls back to an empty string when reading the argument throws. A null argument is
    	// passed through, and callers check it with TextUtils.isEmpty.
    	String s = "";
        try
        {
            s = getArgument();
        }
        catch (Exception e) {}
        return s;
    }
    
    
    protected ViewGroup getGridItemWrapper(LayoutInflater inflater)
    {
    	// Each grid item is wrapped in a vertical LinearLayout that carries the list item
    	// background. Subclasses can return null here to inflate the item without a wrapper.
    	LinearLayout wrapper = new LinearLayout(inflater.getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setBackgroundResource(R.drawable.list_item_back);
        
        return wrapper;
    }
    
    protected int getGridItemResourceId()
    {
    	// A single column uses the four-line list layout, and more columns use the playlist grid
    	// tile.
    	return (getNumColumns() == 1 ? R.layout.list_item_4_lines : R.layout.grid_item_playlist);
    }
    
    protected boolean doMeasureGridItem()
    {
    	// Passed to ListItem.Bind when a row is bound. Subclasses can override it to change that
    	// argument.
    	return true;	
    }
}
