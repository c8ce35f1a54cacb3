/*
 * Keeps a static selection of library items (type code and id) built from the UI, then applies one
 * action to the whole selection: play, download, remove from favorites, queue for now-playing, add
 * to an existing playlist, or create a new playlist. Most actions read the first item's type and
 * handle every item, or only that first item, according to it, so a selection is expected to hold
 * one kind of item. The selection is filled by start plus selected, or by the single-item entry
 * points, and it is cleared by close after play, deleteFav and the playlist tasks. Server work
 * runs inside LongTask subclasses. Their DoWork pages through results with helper methods, and
 * their Completed shows a toast, clears the selection, notifies Listener and finishes the
 * Activity. createPlaylist(Context, ISelectable) fetches a default name, prompts for the name with
 * askForPlaylistName, and then calls createPlaylist(Context, String).
 */
package com.calrazo.homedj.Controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.ui.AddToPlaylistActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MultiSelectController {
    /**
     * Type codes stored in Item.Type. The playlist-like codes are turned into the numbers passed
     * to Playlist.Load, Playlist.t and DownloadRequest.CreateForPlaylist: PLAYLIST becomes 0, MIX
     * 1, SERVERLIST 2, TEMP_PLAYLIST 10 and TEMP_MIX 11.
     */
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_ARTIST = 1;
    public static final int TYPE_SONG = 3;
    public static final int TYPE_FOLDER = 4;
    public static final int TYPE_TEMP_PLAYLIST = 10;
    public static final int TYPE_PLAYLIST = 5;
    public static final int TYPE_MIX = 6;
    public static final int TYPE_SERVERLIST = 7;
    public static final int TYPE_GENRE = 8;
    public static final int TYPE_TEMP_MIX = 11;
    public static final int TYPE_FAVORITE_SONGS = 12;
    /**
     * Static callback set by callers. It is invoked after the background add-to-playlist and
     * create-playlist tasks complete, and any exception it throws is swallowed so the Activity
     * still finishes.
     */
    public static OnMultiSelectControllerListener Listener;

    /**
     * Shared selection. It is changed by start, add, selected and close, and it is read by every
     * action, including inside background DoWork methods. Index 0 decides how the whole selection
     * is handled.
     */
    private static List<Item> _items = new ArrayList<>();

    /**
     * Clears the selection so a new one can be built from scratch.
     */
    public static void start() {
        _items.clear();
    }

    /**
     * Replaces the selection with this single item before opening AddToPlaylistActivity. That way
     * getName and the add methods work on just this item rather than on an older selection.
     */
    public static void addToPlaylist(Activity context, ISelectable item) {
        start();
        add(item);
        AddToPlaylistActivity.Open(context, 0L, item);
    }

    /**
     * When item is null the existing selection is kept and used. The default name is looked up
     * inside a LongTask because getName may load the album, artist, track or playlist behind the
     * first item.
     */
    public static void createPlaylist(Context context, ISelectable item) {
        // item may be null; the current selection is used then.
        if (item != null) {
            start();
            add(item);
        }

        // ask user for the name and then create the playlist.
        LongTask<Integer, Integer, String> task = new LongTask<Integer, Integer, String>(context, "Getting playlist name...") {

            @Override
            protected String DoWork(Integer... params) throws Throwable {
                return getName();
            }

            @Override
            protected void Completed(String result) {
               // Context here is the field inherited from LongTask, not the method parameter. The
               // dialog opens once the name lookup has finished, with the looked-up name (or an
               // empty string) as its initial text.
               askForPlaylistName(Context, result);
            }
        };
        task.Start();
    }

    /**
     * Copies only type and id. There is no duplicate check, so adding the same item twice stores
     * two entries.
     */
    private static void add(ISelectable item) {
        Item itemToAdd = new Item();
        itemToAdd.Type = item.getType();
        itemToAdd.Id = item.getId();

        _items.add(itemToAdd);
    }

    public static void selected(ISelectable selectable){
        GA.sendView("Multiselect");

        // The item's own selected flag tells which way to toggle. When it is cleared, the first
        // entry with the same Id is removed; Type is not compared, and nothing changes if no entry
        // matches. When it is set, a new entry is appended.
        if (!selectable.get_isSelected()) {
            for(int i = 0; i < _items.size(); i++) {
                if (_items.get(i).Id == selectable.getId()) {
                    _items.remove(i);
                    return;
                }
            }
        } else {
            Item item = new Item();
            item.Type = selectable.getType();
            item.Id = selectable.getId();
            _items.add(item);
        }
    }

    /**
     * Same effect as start. It is called after an action has consumed the selection.
     */
    private static void close() {
     _items.clear();
    }

    /**
     * Builds a default playlist name from the first selected item by loading it and returning its
     * name. Favorites return fixed text. An empty selection, an unmatched type, or any exception
     * (which is logged) gives an empty string.
     */
    public static String getName() {
        try {
            if (_items.size() == 0)
                return "";

            Item item = _items.get(0);
            switch (item.Type) {
                case TYPE_ALBUM:
                    Album album = Album.Get((int)item.Id);
                    return album.Name();
                case TYPE_ARTIST:
                    Artist artist = Artist.Get((int)item.Id);
                    return artist.Name();
                case TYPE_SONG:
                    Track track = Track.Get(item.Id);
                    return track.n;
                case TYPE_FOLDER:
                    FolderItem folder = FolderItem.Get(item.Id);
                    return folder.n;
                case TYPE_PLAYLIST:
                    // The second argument to Playlist.Load follows the same type mapping used
                    // throughout this class, here 0 for TYPE_PLAYLIST.
                    Playlist playlist = Playlist.Load(item.Id, 0);
                    return playlist.Name();
                case TYPE_MIX:
                        playlist = Playlist.Load(item.Id, 1);
                        return playlist.Name();
                case TYPE_TEMP_MIX:
                    playlist = Playlist.Load(item.Id, 11);
                    return playlist.Name();
                case TYPE_TEMP_PLAYLIST:
                    playlist = Playlist.Load(item.Id, 10);
                    return playlist.Name();
                case TYPE_SERVERLIST:
                    playlist = Playlist.Load(item.Id, 2);
                    return playlist.Name();
                case TYPE_FAVORITE_SONGS:
                    return "Favorite Songs";
                case TYPE_GENRE:
                    Genre genre = Genre.get((int)item.Id);
                    return genre.Name();
            }
        }
        catch (Throwable ex) {
            Logger.Error.Write(ex);
        }
        return "";
   }

    /**
     * Removes every selected track from favorites with one ThumbCancel call. An empty selection
     * does nothing.
     */
    public static void deleteFav(Context context) {
        if (_items.size() == 0)
            return;

        LongTask<Integer, Integer, Integer> delete = new LongTask<Integer, Integer, Integer>(context, String.format("Deleting %d songs from favorite list...", _items.size())) {
            @Override
            protected Integer DoWork(Integer... params) throws Throwable {
                // Ids are joined with a trailing comma. For example, ids 5 and 9 give "5,9,".
                String ids = "";
                for (Item item : _items) {
                    ids += item.Id + ",";
                }

                TrackService.ThumbCancel(ids);
                return 0;
            }

            @Override
            protected void Completed(Integer result) {
                // _items is read before close(), so the toast reports how many items were
                // selected, not how many the server confirmed removed.
                PopText.show(Context, String.format("%d songs were removed from favorite list.", _items.size()), Toast.LENGTH_SHORT);
                MultiSelectController.close();
                TheWallActivity.Open(Context, "deleteFav");
            }
        };

        delete.Start();
    }

	/**
	 * Only album and song selections are played. Any other type just clears the selection. Album
	 * ids are cast to int for PlayAlbums.
	 */
	public static void play(Context context) {
    	if (_items.size() == 0)
	    	return;
	    
	    Item item = _items.get(0);
	    switch(item.Type)
	    {
	    case TYPE_ALBUM:
	    	List<Integer> albums = new ArrayList<Integer>();
	    	for (Item aitem : _items)
	    		albums.add((int)aitem.Id);
	    	
	    	NowPlayingQueue.Current().PlayAlbums(context, albums);
	        break;
	    case TYPE_SONG:
            // playSongs queues every selected track id in one PlayTracks call.
            playSongs();
	        break;
	    }

	    close();
	}

	/**
	 * Adds the selection either to the now-playing queue or to a saved playlist. An empty
	 * selection returns without calling onComplete.
	 */
	public static void addToPlaylist(final Context context, Playlist playlist, final boolean endOfList, final LongTask.OnLongTaskComplete<Integer> onComplete) {
        if (_items.size() == 0)
            return;

		// A playlist id of -1 routes the selection to the now-playing queue. This branch runs
		// immediately and never clears the selection or calls Listener. onComplete is passed on
		// only for the artist, genre, folder and playlist-like cases.
		if(playlist.id == -1)
	    {
	    	Item item = _items.get(0);

            if (Logger.Warn.IsEnabled)
                Logger.Warn.Write("addToPlaylist", String.format("Adding item type %d into queue.", item.Type));

	        switch(item.Type)
	        {
	        case TYPE_ALBUM:
	        	// Each selected album becomes a bare Album that has only its id set. All of them
	        	// go to the queue in one call, together with the MyApp.FavOnly flag.
	        	List<Album> albums = new ArrayList<>();
	        	for (Item i : _items) {
	        		Album a = new Album(); a.id = (int)i.Id;
	        		albums.add(a);
	        	}
	        	NowPlayingQueue.Current().AddToNowPlaying(context, albums, MyApp.FavOnly, 0, endOfList);
	            break;
	        case TYPE_ARTIST:
	            // Artist, genre, folder and playlist-like cases use only the first selected item;
	            // any other selected items are ignored.
	            Artist artist = new Artist();
	            artist.id = (int)item.Id;
	            NowPlayingQueue.Current().AddToNowPlaying(context, artist, endOfList, onComplete);
	            break;
	        case TYPE_SONG:
                List<Track> tracks = new ArrayList<>();
                for (Item i : _items) {
                    Track a = new Track(); a.id = i.Id;
                    tracks.add(a);
                }
                NowPlayingQueue.Current().AddToNowPlaying(context, tracks, endOfList);
	            break;

            case TYPE_GENRE:
                Genre genre = new Genre();
                genre.id = (int)item.Id;
                NowPlayingQueue.Current().AddToNowPlaying(context, genre, OrderBy.ALPHABETICAL, false, endOfList, onComplete);
                break;

            case TYPE_FAVORITE_SONGS:
                NowPlayingQueue.Current().AddFavoriteSongsToNowPlaying(context, endOfList);
                break;

	        case TYPE_FOLDER:
	            FolderItem folder = new FolderItem();
                folder.id = new long[]{item.Id};
	            NowPlayingQueue.Current().AddToNowPlaying(context, folder, OrderBy.OrderByEnum.ALPHABETICAL, endOfList, onComplete);
	            break;

	        case TYPE_PLAYLIST:
                Playlist pl = new Playlist();
                pl.id = item.Id; pl.t = 0;
	            NowPlayingQueue.Current().AddToNowPlaying(context, pl, endOfList, onComplete);
	            break;

            case TYPE_TEMP_PLAYLIST:
                pl = new Playlist();
                pl.id = item.Id; pl.t = 10;
                NowPlayingQueue.Current().AddToNowPlaying(context, pl, endOfList, onComplete);
                break;

	        case TYPE_MIX:
                pl = new Playlist();
                pl.id = item.Id; pl.t = 1;
	            NowPlayingQueue.Current().AddToNowPlaying(context, pl, endOfList, onComplete);
	            break;

            case TYPE_TEMP_MIX:
                pl = new Playlist();
                pl.id = item.Id; pl.t = 11;
                NowPlayingQueue.Current().AddToNowPlaying(context, pl, endOfList, onComplete);
                break;

	        case TYPE_SERVERLIST:
                pl = new Playlist();
                pl.id = item.Id; pl.t = 2;
	            NowPlayingQueue.Current().AddToNowPlaying(context, pl, endOfList, onComplete);
	            break;
	        }
	    }
	    else
        {
			// Any other playlist id adds to that saved playlist in a background task. Album and
			// song selections add every item, while the other types add only the first item. The
			// task passes itself to the helpers so they can post progress messages.
			LongTask<Playlist, String, Integer> task = new LongTask<Playlist, String, Integer>(context, String.format("Adding to Playlist [%s]...", playlist.Name())) {

                @Override
                protected Integer DoWork(Playlist... params) throws Throwable {


                    Item item = _items.get(0);
                    Playlist playlist = params[0];
                    int addedSongs = 0;

                    switch(item.Type)
                    {
                        case TYPE_ALBUM:
                            addedSongs = addAlbums(0, params[0]);
                            break;
                        case TYPE_ARTIST:
                            addedSongs = addArtists(item, playlist, this);
                            break;
                        case TYPE_SONG:
                            addedSongs = addSongs(0, params[0]);
                            break;

                        case TYPE_FAVORITE_SONGS:
                            addedSongs = addFavSongs(params[0]);
                            break;

                        case TYPE_FOLDER:
                            addedSongs = addFiles(item, playlist, this);
                            break;

                        case TYPE_MIX:
                            Playlist pl = new Playlist();
                            pl.id = item.Id; pl.t = 1;
                            addedSongs = addPlaylist(pl, playlist, this);
                            break;

                        case TYPE_TEMP_MIX:
                            pl = new Playlist();
                            pl.id = item.Id; pl.t = 11;
                            addedSongs = addPlaylist(pl, playlist, this);
                            break;

                        case TYPE_PLAYLIST:
                            pl = new Playlist();
                            pl.id = item.Id; pl.t = 0;
                            addedSongs = addPlaylist(pl, playlist, this);
                            break;

                        case TYPE_TEMP_PLAYLIST:
                            pl = new Playlist();
                            pl.id = item.Id; pl.t = 10;
                            addedSongs = addPlaylist(pl, playlist, this);
                            break;

                        case TYPE_SERVERLIST:
                            pl = new Playlist();
                            pl.id = item.Id; pl.t = 2;
                            addedSongs = addPlaylist(pl, playlist, this);
                            break;

                        case TYPE_GENRE:
                            addedSongs = addGenre(item, playlist, this);
                            break;
                    }

                    // A result of -1 (playlist full) is also non-zero, so the content-changed date
                    // is updated on a partial add that hit the limit as well.
                    if (addedSongs != 0)
                        params[0].UpdateContentChangedDate();

                    // Any negative result becomes -1. Completed reads -1 as "full", 0 as
                    // "Duplicate song", and a positive value as a count. addFavSongs returns 1 on
                    // success, so a favorites add shows "Added 1 items".
                    return addedSongs < 0 ? -1 : addedSongs;
                }

                @Override
                protected void Completed(Integer addedSongs) {

                    if (addedSongs < 0)
                        PopText.show(Context, "Playlist is FULL.", Toast.LENGTH_SHORT);
                    else if (addedSongs == 0)
                        PopText.show(Context, "Duplicate song.", Toast.LENGTH_SHORT);
                    else {
                        PopText.show(Context, "Added " + addedSongs + " items to Playlist", Toast.LENGTH_LONG);
                    }

                    MultiSelectController.close();

                    // The sync service starts only when something was added. This path passes
                    // false, while createPlaylist passes true.
                    if (addedSongs > 0)
                        PlaylistSyncService.start(false);

                    // A failing listener is ignored so that the cast-and-finish call after it
                    // still runs. That call requires Context to be an Activity.
                    try {
                        if (Listener != null)
                        Listener.OnComplete();
                    }
                    catch (Throwable tr) {
                        // do nothing
                    }

                    ((Activity)Context).finish();
                }
            };

            task.Start(playlist);
        }
	}

    /**
     * Creates a new playlist named name from the selection and then fills it. An empty selection
     * does nothing. Album, artist and song playlists are seeded from the first item, which is
     * loaded in full.
     */
    public static void createPlaylist(final Context context, final String name) {
        if (_items.size() == 0)
            return;

        LongTask<String, String, Integer> task = new LongTask<String, String, Integer>(context, String.format("Adding to Playlist [%s]...", name)) {

            @Override
            protected Integer DoWork(String... params) throws Throwable {

                Item item = _items.get(0);
                Playlist playlist = null;
                int addedSongs = 0;

                switch(item.Type)
                {
                    case TYPE_ALBUM:
                        Album album = Album.Get((int) _items.get(0).Id);
                        playlist  = Playlist.create(0, name, album, 0, 0, false);
                        addedSongs = addAlbums(0, playlist);
                        break;
                    case TYPE_ARTIST:
                        Artist artist = Artist.Get((int)_items.get(0).Id);
                        playlist = Playlist.create(0, name, artist, 0, 0, false);
                        addedSongs = addArtists(item, playlist, this);
                        break;
                    case TYPE_SONG:
                        Track track = Track.Get(_items.get(0).Id);
                        playlist = Playlist.create(0, name, track, 0, 0, false);
                        addedSongs = addSongs(0, playlist);
                        break;

                    case TYPE_FOLDER:
                        FolderItem folder = FolderItem.Get(item.Id);
                        // Fetches just one track (offset 0, count 1) so its data can seed the new
                        // playlist. For an empty folder the playlist is never created and the
                        // result stays 0, which shows "Duplicate song".
                        TrackResponse response = TrackService.GetListByFolder(item.Id, 0, 1, OrderBy.OrderByEnum.ALPHABETICAL);
                        if (response.Value() != null && response.Value().length > 0) {
                            playlist = Playlist.create(0, name, folder, 0, 0, false, response.Value()[0]);
                            addedSongs = addFiles(item, playlist, this);
                        }
                        break;

                    case TYPE_MIX:
                        Playlist pl = Playlist.Load(item.Id, 1);
                        // Both mix types create a type 1 copy, while the playlist, temp-playlist
                        // and server-list types create a type 0 copy. The copy is made inside the
                        // addPlaylist overload that takes a name.
                        addedSongs = addPlaylist(pl, 1, name, this);
                        break;
                    case TYPE_TEMP_MIX:
                        pl = Playlist.Load(item.Id, 11);
                        addedSongs = addPlaylist(pl, 1, name, this);
                        break;

                    case TYPE_PLAYLIST:
                        pl = Playlist.Load(item.Id, 0);
                        addedSongs = addPlaylist(pl, 0, name, this);
                        break;

                    case TYPE_TEMP_PLAYLIST:
                        pl = Playlist.Load(item.Id, 10);
                        addedSongs = addPlaylist(pl, 0, name, this);
                        break;

                    case TYPE_SERVERLIST:
                        pl = Playlist.Load(item.Id, 2);
                        addedSongs = addPlaylist(pl, 0, name, this);
                        break;

                    case TYPE_GENRE:
                        Genre genre = Genre.get((int)item.Id);
                        TrackResponse r = TrackService.GetListByGenre(genre.id, 0, 1, OrderBy.OrderByEnum.ALPHABETICAL);
                        // Like the folder case, the genre's first track provides the artist name,
                        // album name and album hash that seed the playlist. If the genre has no
                        // tracks, no playlist is created.
                        if (r.Value() != null && r.Value().length > 0) {
                            playlist = Playlist.create(0, name,
                                    genre, false, 0, 0, r.Value()[0].ArtistName(), r.Value()[0].AlbumName(), r.Value()[0].AlbumHash());
                            addedSongs = addGenre(item, playlist, this);
                        }
                        break;
                }

                // playlist stays null in the playlist-like branches, because addPlaylist creates
                // its own target, so the content-changed date is not updated for those branches
                // here.
                if (playlist != null && addedSongs != 0)
                    playlist.UpdateContentChangedDate();

                return addedSongs < 0 ? -1 : addedSongs;
            }

            @Override
            protected void Completed(Integer addedSongs) {
                // Unlike the add-to-playlist task, the selection is cleared before the result is
                // shown.
                MultiSelectController.close();

                if (addedSongs < 0)
                    PopText.show(Context, "Playlist is FULL.", Toast.LENGTH_SHORT);
                else if (addedSongs == 0)
                    PopText.show(Context, "Duplicate song.", Toast.LENGTH_SHORT);
                else {
                    PopText.show(Context, "Added " + addedSongs + " items to Playlist", Toast.LENGTH_LONG);
                    // The sync service starts with true, and only after a successful add.
                    PlaylistSyncService.start(true);
                }

                try {
                    if (Listener != null)
                        Listener.OnComplete();
                }
                catch (Throwable tr) {
                    // do nothing
                }

                ((Activity)Context).finish();
            }
        };

        task.Start(new String[] {name});
    }

    /**
     * Queues a download request for every selected id. The first item's type picks the request
     * kind, and the playlist-like types add their Playlist type number. Genre and favorite
     * selections create no request, and the selection is not cleared here.
     */
    public static void download(Context context){
        if (_items.size() == 0)
            return;

        Item item = _items.get(0);
        long[] ids = new long[_items.size()];
        for (int i = 0; i < _items.size(); i++) {
            ids[i] = _items.get(i).Id;
        }

        switch (item.Type) {
            case TYPE_ALBUM:
                DownloadRequest.CreateForAlbum(context, ids);
                break;
            case TYPE_SONG:
                DownloadRequest.CreateForTrack(context, ids);
                break;
            case TYPE_FOLDER:
                DownloadRequest.CreateForFolder(context, ids);
                break;
            case TYPE_ARTIST:
                DownloadRequest.CreateForArtist(context, ids);
                break;
            case TYPE_PLAYLIST:
                DownloadRequest.CreateForPlaylist(context, 0, ids);
                break;
            case TYPE_MIX:
                DownloadRequest.CreateForPlaylist(context, 1, ids);
                break;
            case TYPE_TEMP_PLAYLIST:
                DownloadRequest.CreateForPlaylist(context, 10, ids);
                break;
            case TYPE_TEMP_MIX:
                DownloadRequest.CreateForPlaylist(context, 11, ids);
                break;
            case TYPE_SERVERLIST:
                DownloadRequest.CreateForPlaylist(context, 2, ids);
                break;
        }
    }

    /**
     * Pages through the artist's tracks 100 at a time, from offset 0, then 100, then 200, until a
     * page comes back empty. For example, pages of 100, 100 and 37 that all get added report
     * "Added 100", "Added 200" and "Added 237" songs and return 237. If addTracks reports full,
     * the method returns -1 and the earlier count is dropped.
     */
    private static int addArtists(Item item, Playlist playlist, LongTask<?, ?, ?> task) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
        int offset = 0, limit = 100;
        int total = 0;
        TrackResponse response = TrackService.ShuffleByArtist((int)item.Id, offset, limit, false);
        while (response.Value() != null && response.Value().length > 0) {
            int added = playlist.addTracks(response.Value());

            if (added < 0) {
                total = -1; break;
            }

            total += added;
            task.showProgressMessage(String.format("Added %d songs", total));
            offset += limit;

            response = TrackService.ShuffleByArtist((int) item.Id, offset, limit, false);
        }
        return total;
    }

    /**
     * Copies the source playlist into an existing target, using the same 100-item paging and
     * -1-on-full rule as addArtists.
     */
    private static int addPlaylist(Playlist fromPlaylist, Playlist toPlaylist, LongTask<?, ?, ?> task) throws ServerDataRequestException {
        int offset = 0, limit = 100;
        int total = 0;
        PlaylistItem[] items = PlaylistItem.GetItems(fromPlaylist.Id(), fromPlaylist.Type(), offset, limit);
        while (items != null && items.length > 0) {
            int added = toPlaylist.add(items);

            if (added < 0) {
                total = -1; break;
            }

            total += added;
            task.showProgressMessage(String.format("Added %d songs", total));

            offset += limit;

            items = PlaylistItem.GetItems(fromPlaylist.Id(), fromPlaylist.Type(), offset, limit);
        }

        return total;
    }

    /**
     * Creates the target playlist first, so it exists even when the source is empty and 0 is
     * returned. It then copies the source items in pages of 100.
     */
    private static int addPlaylist(Playlist fromPlaylist, int type, String name, LongTask<?, ?, ?> task) throws ServerDataRequestException, Exception {
        Playlist toPlaylist = Playlist.create(type, name, fromPlaylist);

        int offset = 0, limit = 100;
        int total = 0;
        PlaylistItem[] items = PlaylistItem.GetItems(fromPlaylist.Id(), fromPlaylist.Type(), offset, limit);
        while (items != null && items.length > 0) {
            int added = toPlaylist.add(items);

            if (added < 0) {
                total = -1; break;
            }

            total += added;
            task.showProgressMessage(String.format("Added %d songs", total));
            offset += limit;

            items = PlaylistItem.GetItems(fromPlaylist.Id(), fromPlaylist.Type(), offset, limit);
        }

        return total;
    }

    /**
     * Pages the genre's tracks 100 at a time into the playlist. It returns the total added, or -1
     * once the playlist is full.
     */
    private static int addGenre(Item item, Playlist playlist, LongTask<?, ?, ?> task) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
        int offset = 0, limit = 100;
        int total = 0;
        TrackResponse response = TrackService.ShuffleByGenre((int)item.Id, offset, limit);
        while (response.Value() != null && response.Value().length > 0) {
            int added = playlist.addTracks(response.Value());

            if (added < 0) {
                total = -1; break;
            }

            total += added;
            task.showProgressMessage(String.format("Added %d songs", total));

            offset += limit;

            response = TrackService.ShuffleByGenre((int) item.Id, offset, limit);
        }

        return total;
    }

    /**
     * Pages the folder's tracks 100 at a time into the playlist. It returns the total added, or -1
     * once the playlist is full.
     */
    private static int addFiles(Item item, Playlist playlist, LongTask<?, ?, ?> task) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
        int offset = 0, limit = 100;
        int total = 0;
        TrackResponse response = TrackService.ShuffleByFolder(item.Id, offset, limit, false);
        while (response.Value() != null && response.Value().length > 0)
        {
            int added = playlist.addTracks(response.Value());

            if (added < 0) {
                total = -1;
                break;
            }

            total += added;
            task.showProgressMessage(String.format("Added %d songs", total));
            offset += limit;

            response = TrackService.ShuffleByFolder(item.Id, offset, limit, false);
        }

        return total;
    }

	/**
	 * Adds each selected album from startItem onward, one addAlbum call per album. It stops at the
	 * first album that reports full and returns -1, so later albums are not tried.
	 */
	private static int addAlbums(int startItem, Playlist playlist) {
    	int totalAdded = 0;
	    for (int i = startItem; i < _items.size(); i++) {
            Item item = _items.get(i);
	    	int added = playlist.addAlbum((int)item.Id, false, 0);
	    	
            if (Logger.Warn.IsEnabled)
                Logger.Warn.Write("addAlbums", String.format("Added %d songs from album %d", added, item.Id));

	    	if (added < 0) {
	    		totalAdded = -1;
	    		return totalAdded;
	    	}
	    	
	    	totalAdded += added;
	    }
	    
        if (Logger.Warn.IsEnabled)
	        Logger.Warn.Write("addAlbums", String.format("Total added %d songs to playlist %d", totalAdded, playlist.Id()));

    	return totalAdded;
	}

    /**
     * Uses the application context rather than a caller's context.
     */
    private static void playSongs() {
        long[] trackIds = new long[_items.size()];
        for (int i = 0; i < _items.size(); i++)
            trackIds[i] = _items.get(i).Id;

        NowPlayingQueue.Current().PlayTracks(MyApp.GetApplicationContext(), trackIds, false);
    }

	/**
	 * The id array is sized to the whole selection. With a startItem above 0, the earlier slots
	 * stay 0, and callers here pass 0.
	 */
	private static int addSongs(int startItem, Playlist playlist) throws UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception {
	    	int totalAdded = 0;

            long[] trackIds = new long[_items.size()];
            for (int i = startItem; i < _items.size(); i++)
                trackIds[i] = _items.get(i).Id;

            // Ids are joined with dots, so tracks 3 and 8 become "3.8". They are fetched in a
            // single request and added in a single addTracks call.
            String ids = StringUtil.join(".", trackIds);
		    Track[] tracks = WebApiTrack.GetListById(ids);
		    int added = playlist.addTracks(tracks);
	    	if (added < 0) {
	    		totalAdded = -1;
	    	}
	    	else {
	    		totalAdded += added;
	    	}
        
	    return totalAdded;
	}
	
	/**
	 * Holds NowPlayingQueue._lock and marks the queue busy for the whole paging loop, which
	 * fetches 50 favorites at a time. It returns 1 on success rather than a count, and -1 once the
	 * playlist is full.
	 */
	private static int addFavSongs(Playlist playlist) throws UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception, ServerDataRequestException {

        // mark the queue busy while favorite songs are being added.
        synchronized (NowPlayingQueue._lock) {
            NowPlayingQueue.Current().IsBusy = true;
            try{
                int offset = 0, max = 50;
                TrackResponse tr = TrackService.ShuffleAllFavoriteSongs(offset, max);
                // A missing response or missing value is turned into an exception with a message,
                // so the task's failure path handles it.
                if (tr == null || tr.Value() == null)
                    throw new NullPointerException("Failed to get list of favorite songs");

                Track[] tracks = tr.Value();
                while(tracks.length > 0) {
                    int addedSongs = playlist.addTracks(tracks, null);
                    if (addedSongs < 0) {
                // Playlist is FULL;
                        return -1;
                    }

                    offset += max;
                    tr = TrackService.ShuffleAllFavoriteSongs(offset, max);
                    if (tr == null || tr.Value() == null)
                        throw new NullPointerException("Failed to get list of favorite songs");

                    tracks = tr.Value();
                }

                return 1;
            }
            finally {
                // Runs on normal return, on the early -1 return and on exceptions, so the busy
                // flag is always cleared before the lock is released.
                NowPlayingQueue.Current().IsBusy = false;
            }
        }
	}

    /**
     * Implemented by screens that need to refresh after a playlist task finishes.
     */
    public interface OnMultiSelectControllerListener {
        void OnComplete();
    }


    /**
     * One selected entry. Type holds one of the TYPE_ codes, and Id is cast to int for albums,
     * artists and genres.
     */
    static class Item {
        public int Type;
        public long Id;
    }
     
    /**
     * Shows a name prompt prefilled with initName. Save trims the text and ignores an empty name.
     * A name that already exists opens an "Already Exists" dialog whose OK button reopens this
     * prompt with the rejected name. A new name goes to createPlaylist(context, name).
     */
    @SuppressLint("InflateParams")
    private static void askForPlaylistName(final Context context, String initName) {

        _newPlaylistName = initName;

        //
        // ask user for new PlayList name
        //
        AlertDialog.Builder alert = DialogUtility.getDialogBuilder(context);

        alert.setTitle("Add to Playlist");

        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.alert_prompt_box, null);
        EditText input = (EditText)textEntryView.findViewById(R.id._alert_prompt_text);
        input.setText(_newPlaylistName);
        input.setHint("Playlist Name");
        alert.setMessage("Enter Playlist name");
        alert.setView(textEntryView);
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText input = (EditText)textEntryView.findViewById(R.id._alert_prompt_text);
                _newPlaylistName = input.getText().toString().trim();
               if (!TextUtils.isEmpty(_newPlaylistName)) {
                   if (Playlist.exists(_newPlaylistName)) {
                       AlertDialog dlg = DialogUtility.getDialogBuilder(((AlertDialog) dialog).getContext()).create();
                       dlg.setTitle("Already Exists");
                       dlg.setMessage(String.format("Playlist [%s] already exists. Please use different name",_newPlaylistName));
                       dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                               // Reopens the prompt with the name just entered so the user can
                               // edit it instead of retyping it.
                               askForPlaylistName(context, _newPlaylistName);
                           }
                       });
                       dlg.show();
                   }
                   else if (!TextUtils.isEmpty(_newPlaylistName))
                        createPlaylist(context, _newPlaylistName);
                }
           }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Holds the last entered name between the prompt and the reopened prompt, because the nested
     * listeners cannot reassign a local variable.
     */
    private static String _newPlaylistName;
}
