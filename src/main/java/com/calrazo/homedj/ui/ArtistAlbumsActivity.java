/*
 * Shows one artist's albums with a screen popup menu for artist-wide commands, while rows reuse
 * the album menu and click handling from AlbumsActivity. show() pushes an ArtistAlbumsAdapter onto
 * the static stack before starting the activity, and that adapter later supplies the Artist every
 * popup command needs. Popup items are built and handled by matching numeric ids.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.ArtistAlbumsAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import java.util.List;
import java.util.Stack;

/**
 * One artist's albums. The artist itself is loaded by the adapter on its first page, so the
 * artist commands of the popup menu wait for that load.
 */
public class ArtistAlbumsActivity extends ListActivityBase {

	/**
	 * Kept far above the other popup ids (1 to 9), so the switch cases stay distinct.
	 */
	private static final int POPUP_CMD_CHANGE_ARTWORK = 30001;

	/**
	 * Shared by all instances; show() pushes the adapter here before the activity starts.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();


	/**
	 * Disposes each adapter and then empties the stack; an exception is swallowed and stops the
	 * loop.
	 */
	public static void clearAdapters() {
		try {
			if (_adapters != null) {
				for (IEntityListAdapter a : _adapters) {
					a.dispose();
				}
				_adapters.clear();
			}
		} catch (Throwable t) {
		}
	}

	@Override
	protected boolean supportArtworkView() {
		return true;
	}

	@Override
	protected int noArtType() {
		return ListItem4LinesView.TYPE_NOART_ALBUM;
	}

	@Override
	protected int getBlurRadius() {
		return 0;
	}

	@Override
	protected Stack<IEntityListAdapter> Adapters() {
		return _adapters;
	}

	@Override
	public int getNumColumns() {
		return Preferences.Current().AlbumListGridSize(isPortrait());
	}

	/**
	 * The name only serves as the title until the adapter loads the artist; null or empty leaves
	 * the title to the adapter.
	 */
	public void show(Activity fromActivity, int artistId, String artistName) {
		// The adapter is created with the artist album sort in effect at this moment.
		ArtistAlbumsAdapter a = new ArtistAlbumsAdapter(artistId, get_sortId());
		if (!TextUtils.isEmpty(artistName))
			a.set_Title(artistName);
		// Pushed before the activity starts, so the new screen finds it on the stack.
		Adapters().push(a);

		Intent i = new Intent(fromActivity, MyApp.ActivityFactory.getArtistAlbumsActivity());
		fromActivity.startActivityForResult(i, 0);
	}

	private Artist currentArtist() {
		// Null while there is no adapter or the artist has not loaded yet.
		ArtistAlbumsAdapter a = (ArtistAlbumsAdapter) getAdapter();
		return a != null ? a.get_Artist() : null;
	}

	@Override
	protected void OnPopupMenuItemsCreate(List<PopupMenuView.PopupMenuItem> popupItems) {
		// Before the artist loads the popup stays empty, since every command needs it.
		if (currentArtist() == null)
			return;

		addPopupItem(popupItems, 1, "Play", true, R.drawable.menu_play);
		addPopupItem(popupItems, 2, "Shuffle", true, R.drawable.menu_shuffle);
		if (!WCFClient.IsOffline())
			addPopupItem(popupItems, 3, "Create Mix", true, R.drawable.menu_createmix);

		// Disabled, empty entries with id 99999999 split the popup into groups.
		addPopupItem(popupItems, 99999999, "", false, 0);
		if (GetNowPlayingQueue().CanAddToo())
			addPopupItem(popupItems, 4, getResources().getString(R.string.str_play_next), true, R.drawable.menu_play_next);
		if (!WCFClient.IsOffline())
			addPopupItem(popupItems, 8, "Add to Playlist", true, R.drawable.menu_add_to_playlist);
		if (GetNowPlayingQueue().CanAddToo())
			addPopupItem(popupItems, 9, getResources().getString(R.string.str_play_last), true, R.drawable.menu_play_last);

		addPopupItem(popupItems, 99999999, "", false, 0);
		addPopupItem(popupItems, 5, "Artist Songs", true, R.drawable.menu_show_songs);
		if (!WCFClient.IsOffline())
			addPopupItem(popupItems, POPUP_CMD_CHANGE_ARTWORK, "Change Artwork", true, R.drawable.menu_edit);
		if (!WCFClient.IsOffline() && SecurityToken.AllowDownload && isDownloadSupported())
			addPopupItem(popupItems, 6, "Download Artist Songs", true, R.drawable.menu_download);
	}

	@Override
	protected boolean OnPopupMenuItemClicked(View view, int menuId) {
		InteractionLogging.Action(this, "PopupMenu", "Click", menuId);
		Artist artist = currentArtist();
		// A click before the artist loads is dropped but still reported as handled.
		if (artist == null)
			return true;

		switch (menuId) {
		case 1:
			// Play follows the user's artist-songs sort; Shuffle passes ALPHABETICAL instead.
			GetNowPlayingQueue().PlayArtist(this, artist, false, OrderBy.GetArtistSongsSortId(), true);
			break;
		case 2:
			GetNowPlayingQueue().PlayArtist(this, artist, true, OrderBy.ALPHABETICAL, true);
			break;
		case 3:
			new CreateMixActivity().Open(this, MixTypes.Artist, artist.id, artist.Name());
			break;
		case 4:
			// false for Play Next, true for Play Last, as in the album commands.
			GetNowPlayingQueue().AddToNowPlaying(this, artist, false, null);
			break;
		case 8:
			MultiSelectController.addToPlaylist(this, artist);
			break;
		case 9:
			GetNowPlayingQueue().AddToNowPlaying(this, artist, true, null);
			break;
		case 5:
			new TracksActivity().showFav(this, artist);
			break;
		case POPUP_CMD_CHANGE_ARTWORK:
			// The artwork list is searched by artist name only, with no album name.
			new CreativeListActivity().show(this, artist.Name(), null);
			break;
		case 6:
			// A one-element array holding the artist id.
			DownloadRequest.CreateForArtist(this, new long[]{artist.id});
			break;
		}
		return true;
	}

	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder holder) {
		// Rows behave as in the full album list, sharing its menu and commands.
		AlbumsActivity.addAlbumPopupItems(this, holder);
	}

	@Override
	protected void OnItemClick(View view, Object tag, long id) {
		if (tag == null)
			return;
		AlbumsActivity.onAlbumItemClick(this, (Album) tag, id);
	}

	@Override
	protected boolean isMultiSelectEnabled() {
		return true;
	}

	@Override
	protected String getMultiSelectHeaderStringFormat() {
		return "%d albums selected";
	}

	@Override
	protected void OnBeforeMultiSelectPopupMenuSetup(List<PopupMenuView.PopupMenuItem> items) {
		super.OnBeforeMultiSelectPopupMenuSetup(items);
		PopupMenuView.PopupMenuItem menu = new PopupMenuView.PopupMenuItem();
		menu.Index = 100;
		menu.Enabled = true;
		menu.Text = "Play";
		menu.ImageResourceId = R.drawable.menu_play;
		items.add(menu);
	}

	@Override
	protected int[] SortIdList() {
		// Artist album sorts are stored by OrderBy apart from the plain album list sorts.
		return OrderBy.ARTIST_ALBUM_SORTS;
	}

	@Override
	protected int get_sortId() {
		return OrderBy.GetArtistAlbumSortId();
	}

	@Override
	protected void set_sortId(int sortId) {
		OrderBy.SetArtistAlbumsSortId(sortId);
	}

	@Override
	protected int backImageResourceId() {
		return R.drawable.albums;
	}
}
