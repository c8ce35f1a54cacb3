/*
 * Lists the library's artists: all of them, or those matching a search text, genre or genre group.
 * Each show overload pushes a matching ArtistListAdapter onto the static stack and then starts the
 * activity, which reaches that adapter through Adapters(). OnCreateItemDrawerItems builds each
 * artist's popup from ids that OnItemClick switches on. The filters on the shown adapter decide
 * whether the screen-wide popup action appears.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.ArtistListAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.Artist;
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
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.Stack;

public class ArtistsActivity extends ListOfAllActivity {

	/**
	 * Static, so the adapter pushed by show on one instance is seen by the instance that
	 * startActivityForResult creates.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();

	private Artist _cmArtist;

	/**
	 * Disposes each stacked adapter, then empties the stack; a throw from dispose is swallowed and
	 * skips the clear.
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
		return ListItem4LinesView.TYPE_NOART_ARTIST;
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
		return Preferences.Current().ArtistListGridSize(isPortrait());
	}

	private static void showActivity(Activity fromActivity) {
		Intent i = new Intent(fromActivity, MyApp.ActivityFactory.getArtistsActivity());
		fromActivity.startActivityForResult(i, 0);
	}

	public void show(Activity fromActivity) {
		// The (Genre) cast picks the constructor overload for a null argument; the sort id is
		// taken at push time.
		Adapters().push(new ArtistListAdapter(get_sortId(), (Genre) null));
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, String searchText) {
		Adapters().push(new ArtistListAdapter(get_sortId(), searchText));
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, Genre genre) {
		Adapters().push(new ArtistListAdapter(get_sortId(), genre));
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, GenreGroup genreGroup) {
		Adapters().push(new ArtistListAdapter(get_sortId(), genreGroup));
		showActivity(fromActivity);
	}

	/**
	 * Shuffle All and Create Mix act on the whole library, so they are offered only on the plain
	 * list.
	 */
	@Override
	protected void SetDisplayAdapter(IEntityListAdapter result) {
		super.SetDisplayAdapter(result);
		// The cast holds for adapters pushed by the show overloads.
		ArtistListAdapter a = (ArtistListAdapter) getAdapter();
		// All four filters must be empty or null; a list opened with search text "blue" or from a
		// genre hides the action.
		if (TextUtils.isEmpty(a.get_SearchText()) && TextUtils.isEmpty(a.get_StartsWith())
				&& a.get_Genre() == null && a.get_GenreGroup() == null)
			showPopupAction();
		else
			hidePopupAction();
	}

	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder holder) {
		Artist artist = (Artist) holder.Item();

		// These ids must match the cases in OnItemClick.
		holder.AddPopupItem(1, "Play", R.drawable.menu_play, true, 0);
		holder.AddPopupItem(2, "Shuffle", R.drawable.menu_shuffle, true, 0);
		if (!WCFClient.IsOffline())
			holder.AddPopupItem(3, "Create Mix", R.drawable.menu_createmix, true, 0);

		// Entries with id 99999999 have no text or icon and sit between the groups; OnItemClick
		// has no case for that id.
		holder.AddPopupItem(99999999, "", 0, false, 0);
		if (GetNowPlayingQueue().CanAddToo())
			holder.AddPopupItem(4, getResources().getString(R.string.str_play_next), R.drawable.menu_play_next, true, 0);
		if (!WCFClient.IsOffline())
			holder.AddPopupItem(8, "Add to Playlist", R.drawable.menu_add_to_playlist, true, 0);
		if (GetNowPlayingQueue().CanAddToo())
			holder.AddPopupItem(9, getResources().getString(R.string.str_play_last), R.drawable.menu_play_last, true, 0);

		holder.AddPopupItem(99999999, "", 0, false, 0);
		holder.AddPopupItem(5, "Artist Songs", R.drawable.menu_show_songs, true, 0);

		holder.AddPopupItem(99999999, "", 0, false, 0);
		// Download needs all three at once: an online client, the security token's permission and
		// isDownloadSupported().
		if (!WCFClient.IsOffline() && SecurityToken.AllowDownload && isDownloadSupported())
			holder.AddPopupItem(6, "Download", R.drawable.menu_download, true, 0);
		if (artist != null && artist.HasCachedSongs())
			holder.AddPopupItem(20, "Delete Cached Files", R.drawable.menu_delete, true, 0);
	}

	@Override
	protected void OnItemClick(View view, Object tag, long id) {
		// A view without an artist tag does nothing and logs nothing.
		if (tag == null)
			return;
		_cmArtist = (Artist) tag;
		InteractionLogging.Action(this, "MenuItem", "Click", "id: " + id, _cmArtist);

		try {
			switch ((int) id) {
			// Id 0 is not among the popup ids; it opens the artist's albums by id and name.
			case 0:
				new ArtistAlbumsActivity().show(this, _cmArtist.ArtistId(), _cmArtist.Name());
				break;
			case 1:
				// Play and Shuffle differ in the third argument and the order: Play passes false
				// with the stored artist-songs sort, Shuffle passes true with ALPHABETICAL.
				GetNowPlayingQueue().PlayArtist(this, _cmArtist, false, OrderBy.GetArtistSongsSortId(), true);
				break;
			case 2:
				GetNowPlayingQueue().PlayArtist(this, _cmArtist, true, OrderBy.ALPHABETICAL, true);
				break;
			case 3:
				new CreateMixActivity().Open(this, MixTypes.Artist, _cmArtist.id, _cmArtist.Name());
				break;
			case 4:
				// Play Next passes false here, and Play Last (case 9) passes true to the same
				// call.
				GetNowPlayingQueue().AddToNowPlaying(this, _cmArtist, false, null);
				break;
			case 8:
				MultiSelectController.addToPlaylist(this, _cmArtist);
				break;
			case 9:
				GetNowPlayingQueue().AddToNowPlaying(this, _cmArtist, true, null);
				break;
			case 5:
				new TracksActivity().showFav(this, _cmArtist);
				break;
			case 6:
				DownloadRequest.CreateForArtist(this, new long[]{_cmArtist.id});
				break;
			case 20:
				// The listener gets the number of deleted songs, so a value of 12 shows "12 cached
				// songs deleted" before the item tags are reset.
				_cmArtist.deleteLocalFiles(this, new OnCompletedListener<Integer>() {
					@Override
					public void Completed(Integer val) {
						PopText.show(ArtistsActivity.this, String.format("%d cached songs deleted", val), Toast.LENGTH_SHORT).show();
						resetItemTags();
					}
				});
				break;
			}
		} catch (Exception e) {
			Logger.Error.Write(e);
		}
	}

	@Override
	protected int[] SortIdList() {
		return OrderBy.ARTIST_SORTS;
	}

	@Override
	protected int get_sortId() {
		// Read from and written to OrderBy, so lists opened later by show start in the order last
		// set here.
		return OrderBy.GetArtistSortId();
	}

	@Override
	protected void set_sortId(int sortId) {
		OrderBy.SetArtistSortId(sortId);
	}

	@Override
	protected int backImageResourceId() {
		return R.drawable.artists;
	}
}
