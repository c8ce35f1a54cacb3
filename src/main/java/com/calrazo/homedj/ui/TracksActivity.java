/*
 * Shows a list of songs for one source: a search, favorites, a genre, genre group, artist or
 * album, or a recently added or recently played window. Each show method builds a
 * TrackListAdapter, pushes it on a static stack that Adapters() hands to the base list activity,
 * and only then starts the screen. Screen-level and per-row popup menus add numeric item ids, and
 * the click handlers map those same ids to actions on the now-playing queue, playlists, mixes and
 * related screens. When the adapter has a positive cutoff-day window, the sort controls become a
 * cutoff-days chooser.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.TrackListAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.List;
import java.util.Stack;

public class TracksActivity extends ListOfAllActivity {

	/**
	 * Track the last row action targets; OnItemClick assigns it before dispatching, so each case
	 * reads the row that was just clicked.
	 */
	private Track _cmTrack;
	/**
	 * Static, so it is shared by every instance; the show methods push onto it before calling
	 * startActivityForResult, so the adapter is already on the stack when the new screen is
	 * created.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();
	private static final String TITLE = "Songs";

	@Override
	protected boolean supportArtworkView() {
		return true;
	}
	@Override
	protected int noArtType() { return 0; }
	@Override
	protected int getBlurRadius() { return 0; }

	@Override
	protected Stack<IEntityListAdapter> Adapters() { return _adapters; }
	/**
	 * Limit on selected rows reported to the base multi-select logic.
	 */
	@Override
	protected int getSelectedCountLimit() { return 100; }
	
	/**
	 * Disposes each adapter, then empties the stack. Any Throwable is swallowed; if a dispose
	 * throws, the loop stops and clear() is skipped, so the remaining adapters stay on the stack.
	 */
	public static void clearAdapters() {
		try {
			if (_adapters != null) {
				for (IEntityListAdapter item : _adapters) {
					item.dispose();
				}
				_adapters.clear();
			}
		}catch(Throwable ets){}
	}

	/**
	 * Request code 0 for every entry point; the target class comes from the activity factory, not
	 * from this class directly.
	 */
	private static void showActivity(Activity fromActivity) {
		Intent i = new Intent(fromActivity, MyApp.ActivityFactory.getTracksActivity());
		fromActivity.startActivityForResult(i, 0);
	}

	/**
	 * Search results are ordered by the stored track sort id from get_sortId().
	 */
	public void show(Activity fromActivity, String searchText) {
		TrackListAdapter adapter = new TrackListAdapter(get_sortId(), searchText);	
		Adapters().push(adapter);
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, boolean favOnly) {
		TrackListAdapter adapter = new TrackListAdapter(get_sortId(), favOnly);
		Adapters().push(adapter);
		showActivity(fromActivity);
	}
	
	public void showRecentlyAdded(Activity fromActivity) {
		// Unlike the other entry points, the order is fixed and a cutoff in days comes from
		// preferences; the branches that test get_CutoffDays() > 0 exist for these two windowed
		// views.
		TrackListAdapter adapter = new TrackListAdapter(OrderBy.RECENTLY_ADDED, Preferences.Current().RecentlyAddedCutoffDays());
		Adapters().push(adapter);
		showActivity(fromActivity);
	}

	
	
	public void showRecentlyPlayed(Activity fromActivity) {
		TrackListAdapter adapter = new TrackListAdapter(OrderBy.RECENTLY_PLAYED, Preferences.Current().RecentlyPlayedCutoffDays());
		Adapters().push(adapter);
		showActivity(fromActivity);
	}

	/**
	 * Same pattern as the other entry points: the current track sort order with a genre filter.
	 */
	public void showFav(Activity fromActivity, Genre genre) {
		TrackListAdapter adapter = new TrackListAdapter(get_sortId(), genre);
		Adapters().push(adapter);
		showActivity(fromActivity);
	}

	public void show(Activity fromActivity, GenreGroup genreGroup) {
		TrackListAdapter adapter = new TrackListAdapter(get_sortId(), genreGroup);
		Adapters().push(adapter);
		showActivity(fromActivity);
	}

	public void showFav(Activity fromActivity, Artist artist) {
		TrackListAdapter adapter = new TrackListAdapter(get_sortId(), artist);
		Adapters().push(adapter);
		showActivity(fromActivity);
	}

	public void showFav(Activity fromActivity, Album album) {
		TrackListAdapter adapter = new TrackListAdapter(get_sortId(), album);
		Adapters().push(adapter);
		showActivity(fromActivity);
	}

	@Override
	protected void SetDisplayAdapter(IEntityListAdapter result) {
		super.SetDisplayAdapter(result);
		TrackListAdapter adapter = (TrackListAdapter)getAdapter();
		// The popup action is shown only for unfiltered views: no search text, no genre group and
		// no starts-with prefix. A search for any text therefore hides it.
		if (TextUtils.isEmpty(adapter.get_SearchText()) && adapter.get_GenreGroup()==null && TextUtils.isEmpty(adapter.get_StartsWith()))
			showPopupAction();
		else
			hidePopupAction();
		// Reapplied after super, so the title stays fixed whatever the base class sets.
		setTitle(TITLE);
	}

	@Override
	protected void OnPopupMenuItemsCreate(List<PopupMenuView.PopupMenuItem> popupItems) {
		// getAdapter() may be null here, in which case only the base items are built.
		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		if (adapter == null) {
			super.OnPopupMenuItemsCreate(popupItems);
			return;
		}

		// Windowed views get a single Shuffle item and return early; an order id other than these
		// two adds nothing at all.
		if (adapter.get_CutoffDays() > 0) {
			if (adapter.get_OrderById() == OrderBy.RECENTLY_ADDED) {
				addPopupItem(popupItems, 2, "Shuffle recently added", true, R.drawable.menu_shuffle);
			} else if (adapter.get_OrderById() == OrderBy.RECENTLY_PLAYED) {
				addPopupItem(popupItems, 2, "Shuffle recently played", true, R.drawable.menu_shuffle);
			}
			return;
		}


		// Views scoped to one entity or to favorites get their own full menu; every other view
		// uses the base items.
		if (adapter.get_Genre() != null || adapter.get_Album() != null || adapter.get_Artist() != null || adapter.isFavOnly()) {

			addPopupItem(popupItems, 2, "Shuffle", true, R.drawable.menu_shuffle);
			// Create Mix needs the server and is not offered for favorites, so case 3 below has no
			// favorites branch.
			if (!WCFClient.IsOffline() && !adapter.isFavOnly())
				addPopupItem(popupItems, 3, "Create Mix", true, R.drawable.menu_createmix);

			// Disabled item with id 99999999 and no text, the same separator marker the row menus
			// use.
			addPopupItem(popupItems, 99999999, "", false, 0);
			// Play next and Play last are offered only when the queue reports it can accept
			// additions.
			if (GetNowPlayingQueue().CanAddToo())
				addPopupItem(popupItems,
						4,
						getResources().getString(R.string.str_play_next), true,
						R.drawable.menu_play_next);
			if (!WCFClient.IsOffline())
				addPopupItem(popupItems, 8,
						"Add to Playlist", true,
						R.drawable.menu_add_to_playlist);

			if (GetNowPlayingQueue().CanAddToo())
				addPopupItem(popupItems,
						9,
						getResources().getString(R.string.str_play_last), true,
						R.drawable.menu_play_last);
		} else
			super.OnPopupMenuItemsCreate(popupItems);
	}

	@Override
	protected boolean OnPopupMenuItemClicked(View menuContainer, int menuItemId) {
		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		boolean result = true;
		// Same test as OnPopupMenuItemsCreate plus the cutoff window, so every id added there is
		// handled here and all other views fall through to the base class.
		if (adapter.get_Genre() != null || adapter.get_Album() != null || adapter.get_Artist() != null || adapter.isFavOnly() || adapter.get_CutoffDays() > 0) {
			switch (menuItemId) {
				case 2: // Shuffle
					// Checks run in a fixed priority: cutoff window, genre, artist, favorites,
					// album. An adapter carrying both a genre and an artist shuffles the genre.
					if (adapter.get_CutoffDays() > 0 ) {
						if (adapter.get_OrderById() == OrderBy.RECENTLY_ADDED) {
							GetNowPlayingQueue().ShuffleJustAdded(this , adapter.get_CutoffDays());
						}
						else if (adapter.get_OrderById() == OrderBy.RECENTLY_PLAYED) {
							GetNowPlayingQueue().ShuffleJustPlayed(this , adapter.get_CutoffDays());
						}
					}
					else if (adapter.get_Genre() != null) {
						GetNowPlayingQueue().ShuffleGenre(this , adapter.get_Genre());
					} else if (adapter.get_Artist() != null) {
						// Artists are shuffled through PlayArtist in alphabetical order with the
						// shuffle flag set, not through a dedicated shuffle call.
						GetNowPlayingQueue().PlayArtist(this, adapter.get_Artist(), true,
								OrderBy.ALPHABETICAL, true);
					} else if (adapter.isFavOnly()) {
						GetNowPlayingQueue().ShuffleAll(this , true);
					} else if (adapter.get_Album() != null) {
						GetNowPlayingQueue().PlayAlbum(this , adapter.get_Album(), 0, true, 0);
					}
					break;
				// Play next and Play last (case 9) call the same overloads and differ only in one
				// boolean, false here and true there. Windowed views never add this item, so
				// nothing matches for them.
				case 4: // Play next
					if (adapter.get_Genre() != null) {
						GetNowPlayingQueue().AddToNowPlaying(this , adapter
								.get_Genre(), get_sortId(), false ,false, null);
					} else if (adapter.get_Artist() != null) {
						GetNowPlayingQueue().AddToNowPlaying(this , adapter
								.get_Artist(), false, null);
					} else if (adapter.get_Album() != null) {
						GetNowPlayingQueue().AddToNowPlaying(this , adapter
								.get_Album(), false, 0, false);
					} else if (adapter.isFavOnly()) {
						GetNowPlayingQueue().AddFavoriteSongsToNowPlaying(this , false);
					}
					break;
				case 3: // Create Mix
					if (adapter.get_Genre() != null)
						new CreateMixActivity().Open(this, MixTypes.Genre, adapter
								.get_Genre().id, adapter.get_Genre().Name());
					else if (adapter.get_Artist() != null)
						new CreateMixActivity().Open(this, MixTypes.Artist, adapter
								.get_Artist().id, adapter.get_Artist().Name());
					else if (adapter.get_Album() != null)
						new CreateMixActivity().Open(this, MixTypes.Album, adapter
								.get_Album().id, adapter.get_Album().Name());
					break;

				case 8: // Add to Playlist
					if (adapter.get_Album() != null)
						MultiSelectController.addToPlaylist(this, adapter.get_Album());
					else if (adapter.get_Artist() != null)
						MultiSelectController.addToPlaylist(this, adapter.get_Artist());
					else if (adapter.get_Genre() != null)
						MultiSelectController.addToPlaylist(this, adapter.get_Genre());
					else if (adapter.isFavOnly()) {
						// Favorites have no entity object, so a FavoriteItem with type 12 and id
						// -1 is passed to addToPlaylist.
						ISelectable item = new FavoriteItem();
						MultiSelectController.addToPlaylist(this, item);
					}
					break;
				case 9: // Play last
					if (adapter.get_Genre() != null) {
						GetNowPlayingQueue().AddToNowPlaying(this , adapter
								.get_Genre(), get_sortId(), false ,true, null);
					} else if (adapter.get_Artist() != null) {
						GetNowPlayingQueue().AddToNowPlaying(this , adapter
								.get_Artist(), true, null);
					} else if (adapter.get_Album() != null) {
						GetNowPlayingQueue().AddToNowPlaying(this , adapter
								.get_Album(), false, 0, true);
					} else if (adapter.isFavOnly()) {
						GetNowPlayingQueue().AddFavoriteSongsToNowPlaying(this , true);
					}
					break;
				default:
					break;
			}
		} else
			result = super.OnPopupMenuItemClicked(menuContainer, menuItemId);

		return result;
	}

	/**
	 * Minimal ISelectable: only the selection flag is stored; the type and id are fixed.
	 */
	protected class FavoriteItem
	implements ISelectable
	{
		private boolean isSelected;

		public FavoriteItem() {}

		@Override
		public boolean get_isSelected() { return isSelected; }

		@Override
		public void set_isSelected(boolean selected) { isSelected = selected; }

		@Override
		public int getType() { return 12; }
		@Override
		public long getId() { return -1; }
	}
	
	/**
	 * Row menu ids here match the cases in OnItemClick. Server-dependent items such as Create Mix,
	 * Add To Playlist, Folder, Share and Download are hidden offline.
	 */
	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder itemHolder) {
		Track item = (Track) itemHolder.Item();

		itemHolder.AddPopupItem(1, "Play", R.drawable.menu_play, true, 0);
		
		if (!WCFClient.IsOffline())
			itemHolder.AddPopupItem(3, "Create Mix", R.drawable.menu_createmix, true, 0);

		itemHolder.AddPopupItem(99999999, "", 0, false, 0);
		if (GetNowPlayingQueue().CanAddToo())
			itemHolder.AddPopupItem(4, getResources().getString(R.string.str_play_next), R.drawable.menu_play_next, true, 0);

		if (!WCFClient.IsOffline())
			itemHolder.AddPopupItem(8, "Add To Playlist", R.drawable.menu_add_to_playlist, true, 0);

		if (GetNowPlayingQueue().CanAddToo())
			itemHolder.AddPopupItem(9, getResources().getString(R.string.str_play_last), R.drawable.menu_play_last, true, 0);

		itemHolder.AddPopupItem(99999999, "", 0, false, 0); //SEPARATOR

		if (!WCFClient.IsOffline())
			itemHolder.AddPopupItem(108, "Folder", R.drawable.menu_folder, true, 0);

		itemHolder.AddPopupItem(107, "Genre", R.drawable.menu_genre, true, 0);
		itemHolder.AddPopupItem(105, "Artist", R.drawable.menu_artist, true, 0);
		itemHolder.AddPopupItem(106, "Album", R.drawable.menu_album, true, 0);

		itemHolder.AddPopupItem(99999999, "", 0, false, 0); //SEPARATOR

		if (!WCFClient.IsOffline() && isSharingSongSupported())
			itemHolder.AddPopupItem(11, "Share", R.drawable.menu_share, true, 0);
		if (!Settings.IsDemo)
			itemHolder.AddPopupItem(200, "Tags & Info", R.drawable.menu_info, true, 0);

		
		itemHolder.AddPopupItem(99999999, "", 0, false, 0); //SEPARATOR
		
		if (!WCFClient.IsOffline() && SecurityToken.AllowDownload && isDownloadSupported())
			itemHolder.AddPopupItem(6, "Download", R.drawable.menu_download, true, 0);

		// Offered when offline, where any listed track is assumed playable from cache, or when
		// this track reports a downloaded file.
		if (WCFClient.IsOffline() || item.get_IsDownloaded())
			itemHolder.AddPopupItem(20, "Delete Cached File", R.drawable.menu_delete, true, 0);

		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		// Only in the favorites view and only online.
		if (adapter != null && adapter.isFavOnly() && !WCFClient.IsOffline()) {
			itemHolder.AddPopupItem(21, "Delete from favorite", R.drawable.menu_thumb_down, true, 0);
		}
	}

	@Override
	protected void OnItemClick(View view, Object item, long actionId) {
		// Null items are ignored before the cast to Track.
		if (item == null)
			return;

		_cmTrack = (Track) item;

		// Holds each caught exception only long enough to log it; no case rethrows, so a failing
		// action is logged and the menu simply closes.
		Exception ex;
		switch ((int) actionId) {
		// Action id 0 is a plain tap. The preference chooses the result: 0 plays the track, 1
		// appends it to the queue, and 2 opens the row's more menu by clicking its button.
		case 0:
			try {
				switch (Preferences.Current()
						.TapSongDefaultActionInSongsScreen()) { // Default tap action
					case 0:
						//Play directly
						GetNowPlayingQueue().PlayTrack(this, _cmTrack.id);
						break;
					case 1:
						//Add to the now playing queue
						if (GetNowPlayingQueue().CanAddToo())
							GetNowPlayingQueue().AddToNowPlaying(this, _cmTrack, true);
						else
							PopText.show(this, "Cannot add a song to Shuffle All Queue", Toast.LENGTH_SHORT);
						break;
					case 2:
						//Opens popup prompting user for desired action
						View button = view.findViewById(R.id._line_item_more);
						// Rows without the more button ignore the tap.
						if (button != null)
							button.performClick();
						break;
				}
			} catch (Exception e) {
				ex = e;
				Logger.Error.Write(ex);
			}
			break;

		case 1: // menu_play:
			try {
				GetNowPlayingQueue().PlayTrack(this, _cmTrack.id);
			} catch (Exception e) {
				ex = e;
				Logger.Error.Write(ex);
			}
			break;
		case 4: // Play next
			try {
				GetNowPlayingQueue().AddToNowPlaying(this, _cmTrack, false);
			} catch (Exception e) {
				ex = e;
				Logger.Error.Write(ex);
			}
			break;
		case 8:
			try {
				// Uses the row view's context instead of this; the cast assumes that context is an
				// Activity.
				MultiSelectController.addToPlaylist((Activity)view.getContext(), _cmTrack);
			} catch (Exception e) {
				ex = e;
				Logger.Error.Write(ex);
			}
			break;
		case 9: // Play last
			try {
				GetNowPlayingQueue().AddToNowPlaying(this, _cmTrack, true);
			} catch (Exception e) {
				ex = e;
				Logger.Error.Write(ex);
			}
			break;
		case 3: // Create Mix
			try {
				// A single-track mix uses the Random mix type and no name, unlike the entity mixes
				// from the screen menu.
				new CreateMixActivity().Open(this, MixTypes.Random, _cmTrack.id, null);
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
		case 11: // Share
			try {
				share(_cmTrack);
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
		case 6:
			try {
				// Download
				DownloadRequest.CreateForTrack(this, new long[]{_cmTrack.id});
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
		case 20: // Delete file
			try {
				try {
					_cmTrack.DeleteLocalFile("By User popup Action",
							QualityEnum.Unknown, true);
					TrackListAdapter adapter = (TrackListAdapter) getAdapter();
					if (adapter != null) {
						// Offline the row is removed from the adapter. Online it stays, and only
						// the item tags are reset before the refresh.
						if (WCFClient.IsOffline())
							adapter.delete(_cmTrack.id);
						resetItemTags();
						adapter.notifyDataSetChanged();
					}
				} catch (Throwable ex3) {
					Logger.Error.Write(ex3);
				}
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
		case 21:// Delete item from the favorite list
			try {
				TrackListAdapter adapter = (TrackListAdapter) getAdapter();
				if (adapter != null) {
					// The row is removed from the adapter before the rating is deleted; if
					// deleteRating throws, the row is already gone and the toast is skipped.
					adapter.delete(_cmTrack.id);
					adapter.notifyDataSetChanged();
				}
				
				_cmTrack.deleteRating();
				PopText.show(this, "Song removed from favorite list",
						Toast.LENGTH_SHORT).show();
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
		case 107: // Genres
			try {
				new GenresActivity().show(this, _cmTrack.id);
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
		case 105: // Artist
			try {
				new ArtistAlbumsActivity().show(this, _cmTrack.ArtistId(), _cmTrack.ArtistName());
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
		case 106: // Album
			try {
				new AlbumDetailsActivity().show(this, _cmTrack.AlbumId());
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
			
		case 108: // folder
			try {
				new FolderBrowserActivity().show(this, _cmTrack);
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
			
		case 200: // tag info
			try {
				ActivityTagInfo.show(this, _cmTrack.id);
			} catch (Exception ex2) {
				ex = ex2;
				Logger.Error.Write(ex);
			}
			break;
			
		}
	}

	@Override
	protected int[] SortIdList() {
		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		// Windowed views replace the track sort list with six cutoff-day menu ids.
		if (adapter.get_CutoffDays() == 0)
			return OrderBy.TRACK_SORTS;
		else
			return new int[] { R.id._cutoff_1_day,
				R.id._cutoff_3_day,
				R.id._cutoff_7_day,
				R.id._cutoff_10_day,
				R.id._cutoff_14_day,
				R.id._cutoff_30_day
		};
	}

	@Override
	protected int SortIconResourceId() {
		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		if (adapter.get_CutoffDays() == 0)
			return super.SortIconResourceId();
		else
			return R.drawable.menu_recent;
	}

	@Override
	protected String SortIconCaption() {
		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		if (adapter.get_CutoffDays() == 0)
			return super.SortIconCaption();
		else
			return "Days";
	}

	@Override
	protected void onBuildSortPopup(MenuInflater inflater, ContextMenu menu1) {
		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		if (adapter.get_CutoffDays() == 0)
			super.onBuildSortPopup(inflater, menu1);
		else {
			menu1.setHeaderTitle("Cutoff days");
			inflater.inflate(R.menu.cutoffdays, menu1);
		}
	}

	@Override
	protected int onSetSortSelectedPopupItem() { //Defines which item should be flagged as "current"
		TrackListAdapter adapter = (TrackListAdapter) getAdapter();
		if (adapter.get_CutoffDays() == 0)
			return  super.onSetSortSelectedPopupItem();
		else {
			// Maps the stored cutoff to its menu id. Values outside 1, 3, 7, 10, 14 and 30, such
			// as 5, mark the 7-day item.
			switch (adapter.get_CutoffDays()) {
			case 1:
				return R.id._cutoff_1_day;
			case 3:
				return R.id._cutoff_3_day;
			case 7:
				return R.id._cutoff_7_day;
			case 10:
				return R.id._cutoff_10_day;
			case 14:
				return R.id._cutoff_14_day;
			case 30:
				return R.id._cutoff_30_day;
			default:
				return  R.id._cutoff_7_day;
			}
		}
	}
	
	@Override
	protected int get_sortId() {
		// If the stored sort id cannot be read, alphabetical order is used.
		try {
			return OrderBy.GetTrackSortId();
		} catch (Throwable ex) {
			return OrderBy.ALPHABETICAL;
		}
	}

	@Override
	protected void set_sortId(int value) {
		// Stored through OrderBy, the same source get_sortId() reads, so the new order applies to
		// the next adapter any show method builds.
		OrderBy.SetTrackSortId(value);
	}
	
	@Override
	protected int backImageResourceId() {
		return R.drawable.songs;
	}

	@Override
	protected boolean isMultiSelectEnabled() {
		return true;
	}
	
	@Override
	protected String getMultiSelectHeaderStringFormat() {
		return "%d songs selected";
	}

	@Override
	protected void OnBeforeMultiSelectPopupMenuSetup(List<PopupMenuView.PopupMenuItem> items) {
		super.OnBeforeMultiSelectPopupMenuSetup(items);
		// Multi-select Play uses index 100, added after the base items are set up.
		PopupMenuView.PopupMenuItem menu = new PopupMenuView.PopupMenuItem();
		menu.Index = 100;
		menu.Enabled = true;
		menu.Text = "Play";
		menu.ImageResourceId = R.drawable.menu_play;
		items.add(menu);
	}
	
	@Override
	protected void OnAfterMultiSelectPopupMenuSetup(List<PopupMenuView.PopupMenuItem> items) {
		super.OnAfterMultiSelectPopupMenuSetup(items);
		// Depends on the global MyApp.FavOnly flag, not on this adapter's isFavOnly().
		if (MyApp.FavOnly) {
			PopupMenuView.PopupMenuItem menu = new PopupMenuView.PopupMenuItem();
			menu.Index = 121;
			menu.Enabled = true;
			menu.Text = "Delete from favorite list";
			menu.ImageResourceId = R.drawable.menu_thumb_down;
			items.add(menu);
		}
	}

	@SuppressLint("InflateParams")
	public View onBindRowImpl(LayoutInflater li, View view,
			Track item, int pos) {
		ListItem4LinesView listItem = null;
		// The container is inflated with no parent, so any recycled view that lacks the list item
		// view is also replaced with a fresh inflation.
		if (view == null) {
			view = li.inflate(R.layout.list_item_4_lines_container, null);
		}
		listItem = (ListItem4LinesView) view.findViewById(R.id._list_item_view);

		if (listItem == null) { // recycled row without the item view: inflate a fresh one
			view = li.inflate(R.layout.list_item_4_lines_container, null);
			listItem = (ListItem4LinesView) view
					.findViewById(R.id._list_item_view);
		}

		// Binding always happens on the view that is returned, whether it was recycled or newly
		// inflated.
		listItem.Bind(view, item, true, pos);

		return view;
	}

	@Override
	protected void OnLoadAdapterCompleted(BaseAdapter adapter, int count, Throwable ex) {
		super.OnLoadAdapterCompleted(adapter, count, ex);
		// Reapplied after the load completes, so the title stays fixed after the base class
		// handles the result.
		setTitle(TITLE);
	}
}
