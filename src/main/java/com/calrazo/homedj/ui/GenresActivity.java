/*
 * Lists music genres and routes each genre's popup menu to playback, mix creation, playlist,
 * browsing and genre-group actions. A caller builds a GenreListAdapter for the wanted view (all
 * genres, one group, one track's genres, a search or a single name), pushes it onto a static stack
 * and then starts this activity for a result. Because Adapters() returns that shared stack, the
 * launched instance sees the adapter pushed by whichever instance called show(). Popup items built
 * in OnCreateItemDrawerItems carry the ids that OnItemClick switches on, so the two must stay in
 * step.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.GenreListAdapter;
import com.calrazo.homedj.Controllers.GenreGroupController;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.Stack;

public class GenresActivity extends ListOfAllActivity {
	/**
	 * Ids for the genre-group commands; they sit apart from the ids 2 to 106 used by the other
	 * popup items, and each must stay unique within the switch in OnItemClick.
	 */
	private static final int POPUP_CMD_REMOVE_FROM_GROUP = 30004;
	private static final int POPUP_CMD_ADD_TO_GROUP = 30005;
	private static final int POPUP_CMD_ADD_TO_LAST_GROUP = 30006;

	/**
	 * Static, so it outlives any one instance: show() called on a throwaway instance pushes here
	 * and the started activity reads the same stack.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();

	private GenreGroupController _genreGroupController;
	private Genre _contentMenuItem;

	/**
	 * Disposes every stacked adapter and then empties the stack; any exception is ignored, and if
	 * one is thrown the remaining adapters are neither disposed nor cleared.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The controller receives this activity and the label from OKButtonText(), which
		// subclasses can override.
		_genreGroupController = new GenreGroupController(this, OKButtonText());
	}

	@Override
	protected boolean supportArtworkView() {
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

	protected String OKButtonText() {
		return "OK";
	}

	/**
	 * Opens whatever class the app's factory returns for genres, with request code 0, so the
	 * caller's onActivityResult sees the result codes set in OnItemClick.
	 */
	private static void showActivity(final Activity fromActivity) {
		final Intent myIntent = new Intent(fromActivity, MyApp.ActivityFactory.getGenresActivity());
		fromActivity.startActivityForResult(myIntent, 0);
	}

	/**
	 * Each show overload pushes a new adapter before launching, and all but showByGenreName take
	 * the stored genre sort id.
	 */
	public void show(final Activity fromActivity) {
		GenreListAdapter a = new GenreListAdapter(get_sortId());
		Adapters().push(a);

		showActivity(fromActivity);
	}

	public void show(final Activity fromActivity, final GenreGroup group) {
		GenreListAdapter a = new GenreListAdapter(get_sortId(), group);
		Adapters().push(a);

		showActivity(fromActivity);
	}

	/**
	 * Lists the genres of one track; the id is set on the adapter after construction.
	 */
	public void show(final Activity fromActivity, final long trackId) {
		GenreListAdapter a = new GenreListAdapter(get_sortId());
		a.set_TrackId(trackId);

		Adapters().push(a);

		showActivity(fromActivity);
	}

	public void show(final Activity fromActivity, final String searchText) {
		GenreListAdapter a = new GenreListAdapter(get_sortId(), searchText);
		Adapters().push(a);

		showActivity(fromActivity);
	}

	/**
	 * Filters by genre name and, unlike the other overloads, passes no sort id.
	 */
	public void showByGenreName(final Activity fromActivity, final String genreName) {
		GenreListAdapter a = new GenreListAdapter(genreName);
		Adapters().push(a);

		showActivity(fromActivity);
	}

	@Override
	protected Stack<IEntityListAdapter> Adapters() {
		return _adapters;
	}

	@Override
	protected void SetDisplayAdapter(IEntityListAdapter result) {
		super.SetDisplayAdapter(result);

		GenreListAdapter adapter = (GenreListAdapter) getAdapter();

		// The popup action shows only for the unfiltered list; for example, search text "rock" or
		// a track id of 42 hides it.
		if (TextUtils.isEmpty(adapter.get_SearchText()) && TextUtils.isEmpty(adapter.get_StartsWith())
				&& adapter.get_TrackId() <= 0) {
			showPopupAction();
		} else {
			hidePopupAction();
		}
	}

	@Override
	protected void OnCreateItemDrawerItems(final IListItemHolder holder) {
		// The item may be null, in which case the group items below are skipped.
		Genre genre = (Genre) holder.Item();

		holder.AddPopupItem(2, "Shuffle", R.drawable.menu_shuffle, true, 0);

		if (!WCFClient.IsOffline()) {
			holder.AddPopupItem(3, "Create Mix", R.drawable.menu_createmix, true, 0);
		}

		// Id 99999999, with an empty caption and the disabled flag, acts as a divider; OnItemClick
		// has no case for it, so choosing it does nothing.
		holder.AddPopupItem(99999999, "", 0, false, 0);

		if (GetNowPlayingQueue().CanAddToo()) {
			holder.AddPopupItem(4, this.getResources().getString(R.string.str_play_next),
					R.drawable.menu_play_next, true, 0);
		}

		if (!WCFClient.IsOffline()) {
			holder.AddPopupItem(8, "Add to Playlist", R.drawable.menu_add_to_playlist,
					true, 0);
		}

		if (GetNowPlayingQueue().CanAddToo()) {
			holder.AddPopupItem(9, this.getResources().getString(R.string.str_play_last),
					R.drawable.menu_play_last, true, 0);
		}

		holder.AddPopupItem(99999999, "", 0, false, 0);

		// When offline, Create Mix, Add to Playlist, Genre Songs and all group items are left out,
		// while shuffle, artists and albums remain.
		if (!WCFClient.IsOffline()) {
			holder.AddPopupItem(5, "Genre Songs", R.drawable.menu_show_songs, true, 0);
		}
		holder.AddPopupItem(105, "Genre Artists", R.drawable.menu_artist, true, 0);
		holder.AddPopupItem(106, "Genre Albums", R.drawable.menu_album, true, 0);

		if (genre != null && !TextUtils.isEmpty(genre.Name()) && !WCFClient.IsOffline()) {
			GenreListAdapter a = (GenreListAdapter) getAdapter();

			// In a group view the only group action is removal; otherwise Add to Group is offered,
			// plus an add-to-last item when a group was last modified.
			if (a.Group() != null && Preferences.Current().IsGenreGroupEnabled()) {
				holder.AddPopupItem(99999999, "", 0, false, 0);
				holder.AddPopupItem(POPUP_CMD_REMOVE_FROM_GROUP, "Remove from Group", R.drawable.menu_delete, true, 0);
			} else if (Preferences.Current().IsGenreGroupEnabled()) {
				holder.AddPopupItem(99999999, "", 0, false, 0);

				holder.AddPopupItem(POPUP_CMD_ADD_TO_GROUP, "Add to Group", R.drawable.menu_add, true, 0);
				if (GenreGroupController.LastModifiedGenreGroup != null) {
					holder.AddPopupItem(POPUP_CMD_ADD_TO_LAST_GROUP,
							String.format("Add to %s Group", _genreGroupController.LastModifiedGenreGroup.Name),
							R.drawable.menu_add, true, 0);
				}
			}
		}
	}

	@Override
	protected void OnItemClick(final View view, final Object tag, final long arg2) {
		// The tag is cast to Genre; a null tag skips every action below.
		_contentMenuItem = (Genre) tag;

		InteractionLogging.Action(this, "MenuItem", "Click", "arg2: " + arg2, _contentMenuItem);

		OrderBy.OrderByEnum orderBy = ((GenreListAdapter) getAdapter()).get_OrderBy();

		if (_contentMenuItem != null) {
			// arg2 is switched on as the popup item id; ids without a case are ignored.
			switch ((int) arg2) {
			case 0: {
				// Id 0 opens albums when the list is sorted by most albums, and artists otherwise.
				if (orderBy == OrderBy.OrderByEnum.MOST_ALBUMS) {
					new AlbumsActivity().show(this, _contentMenuItem);
				} else {
					new ArtistsActivity().show(this, _contentMenuItem);
				}

				break;
			}

			case 2: {
				GetNowPlayingQueue().ShuffleGenre(this, _contentMenuItem);
				break;
			}

			case 3: {
				new CreateMixActivity().Open(this, MixTypes.Genre, _contentMenuItem.GenreId(),
						_contentMenuItem.Name());
				break;
			}

			case 4: {
				// Ids 4 and 9 differ only in the fifth argument: false for play next, true for
				// play last.
				GetNowPlayingQueue().AddToNowPlaying(this, _contentMenuItem, OrderBy.ALPHABETICAL, true, false, null);
				break;
			}

			case 8: {
				MultiSelectController.addToPlaylist(this, _contentMenuItem);
				break;
			}

			case 9: {
				GetNowPlayingQueue().AddToNowPlaying(this, _contentMenuItem, OrderBy.ALPHABETICAL, true, true, null);
				break;
			}

			case 5: {
				new TracksActivity().showFav(this, _contentMenuItem);
				break;
			}

			case 105: {
				new ArtistsActivity().show(this, _contentMenuItem);
				break;
			}

			case 106: {
				new AlbumsActivity().show(this, _contentMenuItem);
				break;
			}

			case POPUP_CMD_REMOVE_FROM_GROUP: {
				final GenreListAdapter m = (GenreListAdapter) getAdapter();
				// The callback rereads the adapter, shows which genre left which group, and
				// reloads the list.
				_genreGroupController.removeFromGroup(m.Group(), _contentMenuItem.Name(), new OnCompletionListener() {
					@Override
					public void onCompletion() {
						final GenreListAdapter m = (GenreListAdapter) getAdapter();

						PopText.show(
								GenresActivity.this,
								String.format("Genre %s removed from group %s", _contentMenuItem.Name(),
										m.Group().Name), Toast.LENGTH_SHORT);

						m.reload(GenresActivity.this);
					}
				});

				// Result 1 is set as soon as the request is made, before it completes, so the
				// caller's onActivityResult learns that a group change was requested.
				this.setResult(1);
				break;
			}

			case POPUP_CMD_ADD_TO_GROUP: {
				_genreGroupController.addGenreToGenreGroup(_contentMenuItem.Name());
				this.setResult(1);
				break;
			}

			case POPUP_CMD_ADD_TO_LAST_GROUP: {
				_genreGroupController.addGenreToLastGroup(_contentMenuItem.Name());
				this.setResult(1);
				break;
			}
			}
		}
	}

	@Override
	protected int[] SortIdList() {
		// Sort choices offered by the header's sort button.
		return OrderBy.GENERE_SORTS;
	}

	@Override
	protected int get_sortId() {
		return OrderBy.GetGenreSortId();
	}

	@Override
	protected void set_sortId(int sortId) {
		OrderBy.SetGenreSortId(sortId);
	}

	@Override
	protected int backImageResourceId() {
		return R.drawable.genre;
	}
}
