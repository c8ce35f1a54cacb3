/*
 * Shows one album's tracks in a list or grid under a header inflated in OnListViewSetup and filled
 * by SetupHeader, which runs again after each adapter load and when the artwork list returns
 * RESULT_OK. Row taps and row-menu commands both go through OnItemClick, keyed by the same numeric
 * ids that OnCreateItemDrawerItems assigns. The adapter reaches this screen through the static
 * stack that show() pushes onto before starting it.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.AlbumDetailsAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.DownloadRequest;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.List;
import java.util.Stack;

/**
 * One album's songs under a header with the album artwork and play, shuffle and mix buttons. The
 * album is loaded by the adapter, so the header is filled again once the first load completes.
 */
@SuppressLint("InflateParams")
public class AlbumDetailsActivity extends ListActivityBase {

	/**
	 * Shared by every instance: show() pushes the new adapter here before starting the activity,
	 * and Adapters() hands this same stack to the base class.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();

	/**
	 * Track of the last row command, set by OnItemClick before any case runs and read by
	 * playFromThisSong.
	 */
	private Track _cmTrack;
	/**
	 * Kept so the same header can be filled again after a load or an artwork change.
	 */
	private View _headerView;
	/**
	 * Looked up again on every SetupHeader; the artwork reply reads this field, so a late reply
	 * draws into the current view.
	 */
	private ArtworkView _artwork;

	/**
	 * Disposes each stacked adapter and then empties the stack; any exception ends the loop and is
	 * swallowed, so the stack is then left as it was.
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
		this.hidePopupAction();
	}

	@Override
	protected boolean supportArtworkView() {
		return false;
	}

	@Override
	protected int noArtType() {
		return ListItem4LinesView.TYPE_NOART_SONG;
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
	public int getListItemResourceId() {
		return R.layout.screen_album_track_list_item;
	}

	@Override
	protected int getSelectedCountLimit() {
		return 100;
	}

	/**
	 * Can run on an instance that is never shown, as AlbumsActivity does with new
	 * AlbumDetailsActivity().show(...), because the sort id comes from OrderBy and not from this
	 * object; the album itself is loaded later by the adapter.
	 */
	public void show(Activity fromActivity, int albumId) {
		Adapters().push(new AlbumDetailsAdapter(albumId, get_sortId()));

		Intent i = new Intent(fromActivity, MyApp.ActivityFactory.getAlbumDetalsActivity());
		fromActivity.startActivityForResult(i, 0);
	}

	/**
	 * Null while there is no adapter or before the album has loaded; getAdapter() must return an
	 * AlbumDetailsAdapter, or the cast throws.
	 */
	private Album currentAlbum() {
		AlbumDetailsAdapter a = (AlbumDetailsAdapter) getAdapter();
		return a != null ? a.get_Album() : null;
	}

	private int currentDisk() {
		AlbumDetailsAdapter a = (AlbumDetailsAdapter) getAdapter();
		// Disk 0 when there is no adapter, the same value AlbumsActivity passes to PlayAlbum.
		return a != null ? a.get_DiskNumber() : 0;
	}

	/**
	 * The artwork can be changed only through the online artwork list.
	 */
	@Override
	protected boolean IsArtworkEditable() {
		// Reads the online state at call time, so SetupHeader and the artwork click both see the
		// current value.
		return !WCFClient.IsOffline();
	}

	@Override
	protected void OnListViewSetup() {
		// Landscape, or a grid instead of a ListView, takes the header through createGridHeader; a
		// portrait ListView gets it as a list header only while it has none, so repeated setup
		// adds no second header.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AbsListView listView = GetListView();
		if (listView != null) {
			_headerView = inflater.inflate(R.layout.grid_drilldown_header, null);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					|| !(listView instanceof ListView)) {
				createGridHeader(_headerView);
			} else if (((ListView) listView).getHeaderViewsCount() == 0) {
				((ListView) listView).addHeaderView(_headerView);
			}
			// Filled now with whatever the adapter holds; before the first load that is no album,
			// so only the placeholder artwork is set.
			SetupHeader(_headerView);
		}
	}

	@Override
	protected void OnLoadAdapterCompleted(BaseAdapter adapter, int page, Throwable loadingException) {
		super.OnLoadAdapterCompleted(adapter, page, loadingException);
		// The album arrives with the first load, so the header is filled again here; page and
		// error handling are left to the base class.
		if (_headerView != null)
			SetupHeader(_headerView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The artwork list returns RESULT_OK after a new artwork was applied.
		if (resultCode == RESULT_OK && _headerView != null)
			SetupHeader(_headerView);
	}

	/**
	 * Each call replaces all click listeners; they look up the album when clicked, not when
	 * attached, so they work once the album has loaded.
	 */
	private void SetupHeader(View header) {
		TextView txtName = (TextView) header.findViewById(R.id._grid_drilldown_header_title);
		TextView txtArtist = (TextView) header.findViewById(R.id._grid_drilldown_header_line1);
		TextView txtTrackCount = (TextView) header.findViewById(R.id._grid_drilldown_header_line2);
		_artwork = (ArtworkView) header.findViewById(R.id._grid_drilldown_header_artwork);
		ImageView play = (ImageView) header.findViewById(R.id._grid_drilldown_header_play);
		ImageView shuffle = (ImageView) header.findViewById(R.id._grid_drilldown_header_shuffle);
		ImageView mix = (ImageView) header.findViewById(R.id._grid_drilldown_header_mix);
		View artworkEdit = header.findViewById(R.id._grid_drilldown_artwork_edit);

		if (artworkEdit != null)
			artworkEdit.setVisibility(IsArtworkEditable() ? View.VISIBLE : View.GONE);
		// Hidden while offline, matching the row menu, which offers Create Mix only online.
		mix.setVisibility(WCFClient.IsOffline() ? View.GONE : View.VISIBLE);

		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InteractionLogging.Action(AlbumDetailsActivity.this, "Play", "Click");
				Album album = currentAlbum();
				// Starts at 0 without shuffle; the shuffle button differs only in the true flag,
				// and both pass the adapter's disk number.
				if (album != null)
					GetNowPlayingQueue().PlayAlbum(AlbumDetailsActivity.this, album, 0, false, currentDisk());
			}
		});
		shuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InteractionLogging.Action(AlbumDetailsActivity.this, "Shuffle", "Click");
				Album album = currentAlbum();
				if (album != null)
					GetNowPlayingQueue().PlayAlbum(AlbumDetailsActivity.this, album, 0, true, currentDisk());
			}
		});
		mix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InteractionLogging.Action(AlbumDetailsActivity.this, "Mix", "Click");
				Album album = currentAlbum();
				if (album != null)
					new CreateMixActivity().Open(AlbumDetailsActivity.this, MixTypes.Album, album.id, album.Name());
			}
		});
		_artwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Album album = currentAlbum();
				// Editability is checked again at click time because the online state can change
				// after the header was set up.
				if (album != null && IsArtworkEditable()) {
					InteractionLogging.Action(AlbumDetailsActivity.this, "Artwork", "Click");
					new CreativeListActivity().show(AlbumDetailsActivity.this, album.Artist(), album.Name());
				}
			}
		});

		final Album album = currentAlbum();
		// Without an album only the placeholder is set; the text views keep whatever they showed
		// before.
		if (album == null) {
			_artwork.setImageResource(R.drawable.album_noart_s);
			return;
		}

		txtName.setText(album.Name());
		txtArtist.setText(album.Artist());
		// E.g. 12 songs from 1999 give "12 SONGS, 1999"; a year of 0 or below gives just "12
		// SONGS".
		txtTrackCount.setText(album.Year() > 0
				? String.format("%d SONGS, %d", album.SongCount(), album.Year())
				: String.format("%d SONGS", album.SongCount()));

		final ArtworkRequest request = new ArtworkRequest("Album-Details", album, _artwork.IsThumb());
		// GetBitmap returns the bytes when it has them at once, else null, and can deliver them
		// later through Received; a reply is used only when its request prints the same as this
		// one.
		byte[] bm = new ArtworkUtil().GetBitmap(AlbumDetailsActivity.this, true, request, new OnDrawableReceived() {
			@Override
			public void Received(ArtworkRequest forID, byte[] bm) {
				if (request.toString().equals(forID.toString())) {
					if (_artwork != null && bm != null)
						_artwork.setImageBytes(bm);
				}
			}
		});
		// The placeholder stays until a later reply replaces it.
		if (bm != null) {
			_artwork.setImageBytes(bm);
		} else {
			_artwork.setImageResource(R.drawable.album_noart_s);
		}
	}

	/**
	 * The ids here are the cases of OnItemClick; disabled, empty entries with id 99999999 split
	 * the menu into groups, and entries are left out offline or when the queue refuses additions.
	 */
	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder itemHolder) {
		Track item = (Track) itemHolder.Item();

		itemHolder.AddPopupItem(1, "Play Album From This Song", R.drawable.menu_play, true, 0);
		itemHolder.AddPopupItem(31, "Play This Song", R.drawable.menu_play, true, 0);
		if (!WCFClient.IsOffline())
			itemHolder.AddPopupItem(3, "Create Mix", R.drawable.menu_createmix, true, 0);

		itemHolder.AddPopupItem(99999999, "", 0, false, 0);
		// Play Next and Play Last appear only when CanAddToo() is true; the tap action in
		// OnItemClick shows a message in the same case.
		if (GetNowPlayingQueue().CanAddToo())
			itemHolder.AddPopupItem(4, getResources().getString(R.string.str_play_next), R.drawable.menu_play_next, true, 0);
		if (!WCFClient.IsOffline())
			itemHolder.AddPopupItem(8, "Add to Playlist", R.drawable.menu_add_to_playlist, true, 0);
		if (GetNowPlayingQueue().CanAddToo())
			itemHolder.AddPopupItem(9, getResources().getString(R.string.str_play_last), R.drawable.menu_play_last, true, 0);

		itemHolder.AddPopupItem(99999999, "", 0, false, 0);
		if (!WCFClient.IsOffline())
			itemHolder.AddPopupItem(108, "Folder", R.drawable.menu_folder, true, 0);
		itemHolder.AddPopupItem(107, "Genre", R.drawable.menu_genre, true, 0);
		itemHolder.AddPopupItem(105, "Artist", R.drawable.menu_artist, true, 0);

		itemHolder.AddPopupItem(99999999, "", 0, false, 0);
		if (!WCFClient.IsOffline() && isSharingSongSupported())
			itemHolder.AddPopupItem(11, "Share", R.drawable.menu_share, true, 0);
		if (!Settings.IsDemo)
			itemHolder.AddPopupItem(200, "Tags & Info", R.drawable.menu_info, true, 0);

		itemHolder.AddPopupItem(99999999, "", 0, false, 0);
		if (!WCFClient.IsOffline() && SecurityToken.AllowDownload && isDownloadSupported())
			itemHolder.AddPopupItem(6, "Download", R.drawable.menu_download, true, 0);
		// Offline, Delete Cached File is always offered; online, only for a track marked
		// downloaded.
		if (WCFClient.IsOffline() || (item != null && item.get_IsDownloaded()))
			itemHolder.AddPopupItem(20, "Delete Cached File", R.drawable.menu_delete, true, 0);
	}

	/**
	 * Depends on _cmTrack, so it must run only after OnItemClick has set it; the track id is where
	 * playback starts.
	 */
	private void playFromThisSong() {
		Album album = currentAlbum();
		if (album != null)
			GetNowPlayingQueue().PlayAlbum(this, album, _cmTrack.id, false, currentDisk(), true);
	}

	@Override
	protected void OnItemClick(View view, Object tag, long id) {
		// Rows without a tag are ignored.
		if (tag == null)
			return;
		_cmTrack = (Track) tag;
		InteractionLogging.Action(this, "MenuItem", "Click", Long.valueOf(id), _cmTrack);

		try {
			// Id 0 is a plain tap on the row; the other ids come from the row menu built in
			// OnCreateItemDrawerItems.
			switch ((int) id) {
			case 0:
				// 0 plays the album from this song, 1 queues the song last, 2 opens the row menu.
				switch (Preferences.Current().TapSongDefaultActionInAlbumDetailsScreen()) {
				case 0:
					playFromThisSong();
					break;
				case 1:
					// Same CanAddToo() rule as the menu; when it is false the user is told
					// instead.
					if (GetNowPlayingQueue().CanAddToo())
						GetNowPlayingQueue().AddToNowPlaying(this, _cmTrack, true);
					else
						PopText.show(this, "Cannot add a song to Shuffle All Queue", Toast.LENGTH_SHORT);
					break;
				case 2:
					// Clicking the row's more button opens the same menu the user would get from
					// it.
					View more = view.findViewById(R.id._line_item_more);
					if (more != null)
						more.performClick();
					break;
				}
				break;
			case 1:
				playFromThisSong();
				break;
			case 31:
				GetNowPlayingQueue().PlayTrack(this, _cmTrack.id);
				break;
			case 3:
				new CreateMixActivity().Open(this, MixTypes.Random, _cmTrack.id, null);
				break;
			case 4:
				GetNowPlayingQueue().AddToNowPlaying(this, _cmTrack, false);
				break;
			case 8:
				MultiSelectController.addToPlaylist(this, _cmTrack);
				break;
			case 9:
				GetNowPlayingQueue().AddToNowPlaying(this, _cmTrack, true);
				break;
			case 108:
				new FolderBrowserActivity().show(this, _cmTrack);
				break;
			case 107:
				new GenresActivity().show(this, _cmTrack.id);
				break;
			case 105:
				new ArtistAlbumsActivity().show(this, _cmTrack.ArtistId(), _cmTrack.ArtistName());
				break;
			case 11:
				share(_cmTrack);
				break;
			case 200:
				ActivityTagInfo.show(this, _cmTrack.id);
				break;
			case 6:
				// Passed as a one-element array, as the album list does for albums.
				DownloadRequest.CreateForTrack(this, new long[]{_cmTrack.id});
				break;
			case 20:
				try {
					// After deleting, item tags are reset and the adapter notified so rows redraw
					// their download state; a failure here is logged without ending the outer
					// handler.
					_cmTrack.DeleteLocalFile("By User Popup Action", QualityEnum.Unknown, true);
					AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getAdapter();
					if (adapter != null) {
						resetItemTags();
						adapter.notifyDataSetChanged();
					}
				} catch (Throwable t) {
					Logger.Error.Write(t);
				}
				break;
			}
		} catch (Exception e) {
			// Any failure in a command is logged, so one bad action does not reach the click
			// handler.
			Logger.Error.Write(e);
		}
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
		// Adds Play as index 100 to the multi-select menu after the base items.
		PopupMenuView.PopupMenuItem menu = new PopupMenuView.PopupMenuItem();
		menu.Index = 100;
		menu.Enabled = true;
		menu.Text = "Play";
		menu.ImageResourceId = R.drawable.menu_play;
		items.add(menu);
	}

	@Override
	protected int[] SortIdList() {
		// The sort for this screen is kept by OrderBy, so a sort chosen here also applies to the
		// next album opened.
		return OrderBy.ALBUM_TRACK_SORTS;
	}

	@Override
	protected int get_sortId() {
		return OrderBy.GetAlbumDetailsSortId();
	}

	@Override
	protected void set_sortId(int sortId) {
		OrderBy.SetAlbumDetailsSortId(sortId);
	}

	@Override
	protected int backImageResourceId() {
		return R.drawable.albums;
	}
}
