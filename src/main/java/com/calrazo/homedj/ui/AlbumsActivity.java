/*
 * Lists all albums, or albums narrowed by search text, genre or genre group, in a grid sized from
 * preferences. Each show() overload pushes an AlbumListAdapter onto the static stack and then
 * starts the activity. The row menu and row click handling are static helpers that
 * ArtistAlbumsActivity also calls, so their menu ids and switch cases must stay in step.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.AlbumListAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.OnCompletedListener;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.List;
import java.util.Stack;

public class AlbumsActivity extends ListOfAllActivity {

	/**
	 * Shared by all instances; each show() pushes here before the activity starts.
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
		// The column count comes from preferences and differs by orientation.
		return Preferences.Current().AlbumListGridSize(isPortrait());
	}

	private static void showActivity(Activity fromActivity) {
		Intent i = new Intent(fromActivity, MyApp.ActivityFactory.getAlbumsActivity());
		// Request code 0, the same for every overload.
		fromActivity.startActivityForResult(i, 0);
	}

	/**
	 * The unfiltered list; the other overloads differ only in the filter given to the adapter.
	 */
	public void show(Activity fromActivity) {
		Adapters().push(new AlbumListAdapter(get_sortId(), 0, null));
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, String searchText) {
		Adapters().push(new AlbumListAdapter(get_sortId(), searchText));
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, Genre genre) {
		Adapters().push(new AlbumListAdapter(get_sortId(), 0, genre));
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, GenreGroup group) {
		Adapters().push(new AlbumListAdapter(get_sortId(), group));
		showActivity(fromActivity);
	}

	/**
	 * Shuffle All and Create Mix act on the whole library, so they are offered only on the plain
	 * list.
	 */
	@Override
	protected void SetDisplayAdapter(IEntityListAdapter result) {
		super.SetDisplayAdapter(result);
		// Assumes the displayed adapter is an AlbumListAdapter; e.g. a list opened with search
		// text "live" hides the action, while the plain list shows it.
		AlbumListAdapter a = (AlbumListAdapter) getAdapter();
		if (TextUtils.isEmpty(a.get_SearchText()) && TextUtils.isEmpty(a.get_StartsWith())
				&& a.get_Genre() == null && a.get_genreGroup() == null)
			showPopupAction();
		else
			hidePopupAction();
	}

	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder holder) {
		addAlbumPopupItems(this, holder);
	}

	/** The album row menu, shared by the album lists (all albums, an artist's albums). */
	static void addAlbumPopupItems(ListActivityBase a, IListItemHolder holder) {
		// Menu ids must match the cases of onAlbumItemClick; it takes a ListActivityBase rather
		// than this class so ArtistAlbumsActivity can share it.
		Album album = (Album) holder.Item();

		holder.AddPopupItem(1, "Play", R.drawable.menu_play, true, 0);
		holder.AddPopupItem(2, "Shuffle", R.drawable.menu_shuffle, true, 0);
		if (!WCFClient.IsOffline())
			holder.AddPopupItem(3, "Create Mix", R.drawable.menu_createmix, true, 0);

		holder.AddPopupItem(99999999, "", 0, false, 0);
		// Play Next and Play Last only when CanAddToo() allows additions to the queue.
		if (a.GetNowPlayingQueue().CanAddToo())
			holder.AddPopupItem(4, a.getResources().getString(R.string.str_play_next), R.drawable.menu_play_next, true, 0);
		if (!WCFClient.IsOffline())
			holder.AddPopupItem(8, "Add to Playlist", R.drawable.menu_add_to_playlist, true, 0);
		if (a.GetNowPlayingQueue().CanAddToo())
			holder.AddPopupItem(9, a.getResources().getString(R.string.str_play_last), R.drawable.menu_play_last, true, 0);

		holder.AddPopupItem(99999999, "", 0, false, 0);
		if (!WCFClient.IsOffline() && SecurityToken.AllowDownload && a.isDownloadSupported())
			holder.AddPopupItem(6, "Download", R.drawable.menu_download, true, 0);
		// Delete Cached Files only when the album has cached songs, so a row without an album gets
		// no delete entry.
		if (album != null && album.HasCachedSongs())
			holder.AddPopupItem(20, "Delete Cached Files", R.drawable.menu_delete, true, 0);
	}

	@Override
	protected void OnItemClick(View view, Object tag, long id) {
		if (tag == null)
			return;
		onAlbumItemClick(this, (Album) tag, id);
	}

	/** Runs an album row's command (0 is a tap on the row). */
	static void onAlbumItemClick(final ListActivityBase a, Album album, long id) {
		// Called by both album screens; a is the calling screen and supplies the queue and the
		// context.
		InteractionLogging.Action(a, "MenuItem", "Click", "id: " + id, album);

		try {
			switch ((int) id) {
			case 0:
				// A tap opens the album details through a throwaway AlbumDetailsActivity, whose
				// show() pushes the adapter and starts the real screen.
				new AlbumDetailsActivity().show(a, album.AlbumId());
				break;
			case 1:
				// Play and Shuffle both start at 0 with disk 0; only the shuffle flag differs.
				a.GetNowPlayingQueue().PlayAlbum(a, album, 0, false, 0);
				break;
			case 2:
				a.GetNowPlayingQueue().PlayAlbum(a, album, 0, true, 0);
				break;
			case 3:
				new CreateMixActivity().Open(a, MixTypes.Album, album.id, album.Name());
				break;
			case 4:
				// The final argument is false for Play Next (4) and true for Play Last (9).
				a.GetNowPlayingQueue().AddToNowPlaying(a, album, false, 0, false);
				break;
			case 8:
				MultiSelectController.addToPlaylist(a, album);
				break;
			case 9:
				a.GetNowPlayingQueue().AddToNowPlaying(a, album, false, 0, true);
				break;
			case 6:
				DownloadRequest.CreateForAlbum(a, new long[]{album.id});
				break;
			case 20:
				// The listener gets the count, e.g. 5 shows "5 cached songs deleted", then item
				// tags are reset so rows redraw.
				album.deleteLocalFiles(a, new OnCompletedListener<Integer>() {
					@Override
					public void Completed(Integer val) {
						PopText.show(a, String.format("%d cached songs deleted", val), Toast.LENGTH_SHORT).show();
						a.resetItemTags();
					}
				});
				break;
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown back to the click handler.
			Logger.Error.Write(e);
		}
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
		// Play is added at index 100 after the base multi-select items.
		menu.Index = 100;
		menu.Enabled = true;
		menu.Text = "Play";
		menu.ImageResourceId = R.drawable.menu_play;
		items.add(menu);
	}

	@Override
	protected int[] SortIdList() {
		// The album list sort is stored by OrderBy apart from the album details and artist album
		// sorts.
		return OrderBy.ALBUM_SORTS;
	}

	@Override
	protected int get_sortId() {
		return OrderBy.GetAlbumSortId();
	}

	@Override
	protected void set_sortId(int sortId) {
		OrderBy.SetAlbumSortId(sortId);
	}

	@Override
	protected int backImageResourceId() {
		return R.drawable.albums;
	}
}
