/*
 * Exposes the music library as a browsable media tree for media-browsing clients such as car head
 * units, backed by the shared media session. onCreate publishes the session token and registers a
 * receiver for car media-status broadcasts; that receiver marks the car connected or disconnected,
 * then stops the service or opens the main activity. onGetRoot checks the caller and returns the
 * root id. onLoadChildren maps each parent id to a builder that fills a list of MenuItem records,
 * then converts them into MediaItems. Builders read the offline flag and the current now-playing
 * track, and the data-fetching builders turn a caught failure into one browsable "Operation
 * failed" item.
 */
package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MuzecastApplication;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiArtist;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.wcf.AuthService;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MusicBrowsingService extends MediaBrowserServiceCompat {
	public static final String AUTHORITY = "com.calrazo.muzecast";
	/**
	 * Content URI for the authority; BROWSE_URI appends the browse path to it.
	 */
	public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
	public static final String BROWSE_ROOT_BASE_PATH = "browse";
	public static final Uri BROWSE_URI = Uri.withAppendedPath(BASE_URI, BROWSE_ROOT_BASE_PATH);
	/**
	 * Returned by onGetRoot as the tree root and matched in onLoadChildren to build the top-level
	 * menu.
	 */
	public static final String MEDIA_ID_ROOT = "__ROOT__";

	/**
	 * Playable ids mark items the client plays, and browsable ids are parent ids that
	 * onLoadChildren expands; items that carry data use a prefix plus an id instead, such as
	 * "PLAYLIST=".
	 */
	public static final String MEDIA_ID_MUSICS_SUFFLE_ALL = "__SHUFFLE_ALL__";
	public static final String MEDIA_ID_MUSICS_ONLINE_OFFLINE = "__OFFLINE_ONLINE__";
	public static final String MEDIA_ID_MUSICS_CREATE_MIX = "__CREATE_MIX__";
	public static final String MEDIA_ID_MUSICS_BY_SEARCH = "__BY_SEARCH__";
	public static final String MEDIA_ID_MUSICS_PLAYLISTS = "__PLAYLISTS__";
	public static final String MEDIA_ID_MUSICS_RECENT_LISTS = "__RECENT_LISTS__";
	public static final String MEDIA_ID_MUSICS_LOCAL_LISTS = "__LOCAL_LISTS__";
	public static final String MEDIA_ID_MUSICS_MIXED_LISTS = "__MIXED_LISTS__";
	public static final String MEDIA_ID_MUSICS_IMPORTED_LISTS = "__IMPORTED_LISTS__";
	public static final String MEDIA_ID_MUSICS_SHUFFLE_FAVORITE = "__SHUFFLE_FAVORITE__";
	public static final String MEDIA_ID_MUSICS_SHUFFLE_RECENTLY_PLAYED = "__SHUFFLE_RECENTLY_PLAYED__";
	public static final String MEDIA_ID_MUSICS_SHUFFLE_RECENTLY_ADDED = "__SHUFFLE_RECENTLY_ADDED__";
	public static final String MEDIA_ID_MUSICS_PLAY_MORE_BY = "__PLAY_MORE_BY__";
	public static final String MEDIA_ID_MUSICS_PLAY_MORE_BY_SIMILAR = "__PLAY_MORE_BY_SIMILAR__";

	public static final String MEDIA_ID_MUSICS_NOW_PLAYING = "__NOW_PLAYING__";
	public static final String MEDIA_ID_MUSICS_NOW_PLAYING_ALBUM = "__NOW_PLAYING__ALBUM__";
	public static final String MEDIA_ID_MUSICS_NOW_PLAYING_ARTIST = "__NOW_PLAYING__ARTIST__";
	public static final String MEDIA_ID_MUSICS_ADD_MORE_BY = "__ADD_MORE_BY__";

	/**
	 * Created once and reused; nulled in onDestroy after unregistering.
	 */
	private BroadcastReceiver _autoReceiver;
	private MediaSessionCompat _mediaSession;
	private Bundle mSessionExtras;
	private PackageValidator mPackageValidator;
	private NowPlayingQueueEventBus _nowPlayingEvents;
	private int _lastFrom = -1;
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Log.e("MuzecastBService", "Started");

			// The session token must be set before clients can connect through this browser
			// service.
			_mediaSession = MyMediaSession.getInstance(this);

			setSessionToken(_mediaSession.getSessionToken());

			mPackageValidator = new PackageValidator(this);

			// Specify any extras that should be added to the current
			// session's meta data.
			mSessionExtras = new Bundle();

			CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);

			// Throwables during setup are only printed, so the service keeps running even if a
			// step fails.
			registerAutoConnectionReceiver();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Marks the car as disconnected whenever the service goes away, whatever caused it.
		ApplicationBase.carDisconnected("Music Browser Service onDestroy");

		if (_nowPlayingEvents != null)
			_nowPlayingEvents.dispose();

		_nowPlayingEvents = null;

		// Unregistering, then nulling, keeps the receiver from being unregistered twice and lets a
		// later registration create a fresh one.
		if (_autoReceiver != null)
			unregisterReceiver(_autoReceiver);

		_autoReceiver = null;
	}

	private void registerAutoConnectionReceiver() {
		// Listens for the car media status broadcast; the status value arrives in the
		// "media_connection_status" extra.
		IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");

		// An existing receiver is reused, but registerReceiver still runs on every call.
		if (_autoReceiver == null) {
			_autoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						String status = intent.getStringExtra("media_connection_status");
						Logger.Error.Write(this, "", "=============== > Auto Connection: " + status);

						InteractionLogging.Action(MusicBrowsingService.class, "Auto", status);

						// Only the exact "media_connected" value counts as connected; any other
						// value, including a missing extra (null), marks the car disconnected.
						if ("media_connected".equals(status)) {
							ApplicationBase.carConnected("registerAutoConnectionReceiver: " + status);
						} else {
							ApplicationBase.carDisconnected("registerAutoConnectionReceiver: " + status);
						}
						// After updating the flag, the service stops if no car is connected;
						// otherwise the main activity opens when the app is not started or has no
						// now-playing queue.
						if (!ApplicationBase.isConnectedToCar()) {
							stopSelf();
						}
						else if (!MyApp.IsStarted() || NowPlayingQueue.Current() == null)
							MyApp.OpenMainActivity("Car", MusicBrowsingService.this, true,
									"com.calrazo.muzecast.start_reason.auto");

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			};
		}

		// register our receiver
		registerReceiver(_autoReceiver, filter);
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		Log.e("MuzecastBrowsing", clientPackageName + " - OnRoot called. Is app started? " + MyApp.IsStarted());


		// To ensure you are not allowing any arbitrary app to browse your app's
		// contents, you need to check the origin:
		if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
			// If the request comes from an untrusted package, return null. No
			// further calls will be made to other media browsing methods.
			Logger.Error.Write(this, "", "OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
			return null;
		}

		// Search-box clients only trigger launching the app when it is not started. Other clients
		// launch it when it is not started; if it is already started, they mark the car as
		// connected.
		if (clientPackageName != null && clientPackageName.contains("googlequicksearchbox")) {
			if (!MyApp.IsStarted())
				MyApp.OpenMainActivity("GetRoot", this, true, "com.calrazo.muzecast.start_reason.browse_root");
		} else {
			if (!MyApp.IsStarted()) {
				MyApp.OpenMainActivity("GetRoot", this, true, "com.calrazo.muzecast.start_reason.auto");
			} else
				MuzecastApplication.carConnected("onGetRoot");
		}

		// Every accepted client gets the same root id and no extras.
		return new BrowserRoot(MEDIA_ID_ROOT, null);
	}

	/**
	 * Plain record that builders fill and onLoadChildren converts; Type holds a MediaItem flag
	 * (FLAG_PLAYABLE or FLAG_BROWSABLE), and ImageResource is a drawable id, with 0 meaning none.
	 */
	class MenuItem {
		public String Title;
		public String SubTitle;
		public String MediaId;
		public String Url;
		public long ImageResource;
		public int Type;

	}

	@Override
	public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {

		// DoWork builds the menu for the parent id passed to Start, and Completed turns it into
		// MediaItems and sends them.
		new LongTask<String, Integer, ArrayList<MenuItem>>("") {

			@Override
			protected ArrayList<MenuItem> DoWork(String... params) throws Throwable {
				ArrayList<MenuItem> menu = new ArrayList<MenuItem>();

				String mediaId = params[0];
				// An unknown parent id matches no branch and yields an empty list, so the client
				// receives no children.
				if (MEDIA_ID_ROOT.equals(mediaId)) {
					buildRootMenu(menu);
					GA.sendView("Browse_Root");
				} else if (MEDIA_ID_MUSICS_CREATE_MIX.equals(mediaId)) {
					buildCreateMixList(menu);
					GA.sendView("Browse_buildCreateMixList");
				} else if (MEDIA_ID_MUSICS_PLAYLISTS.equals(mediaId)) {
					buildPlaylistsMenu(menu);
					GA.sendView("Browse_buildPlaylistsMenu");
				} else if (MEDIA_ID_MUSICS_PLAY_MORE_BY.equals(mediaId)) {
					buildPlayMoreByList(menu);
					GA.sendView("Browse_buildPlayMoreByList");
				} else if (MEDIA_ID_MUSICS_PLAY_MORE_BY_SIMILAR.equals(mediaId)) {
					buildPlayMoreBySimilarArtistList(menu);
					GA.sendView("Browse_buildPlayMoreBySimilarArtistList");
				} else if (MEDIA_ID_MUSICS_RECENT_LISTS.equals(mediaId)) {
					// The second argument selects the playlist query: 10 means recent, 0 local, 1
					// mixes and 2 imported.
					buildRecentlyPlaylistList(menu, 10);
					GA.sendView("Browse_buildPlaylistList_Recent");
				} else if (MEDIA_ID_MUSICS_LOCAL_LISTS.equals(mediaId)) {
					buildRecentlyPlaylistList(menu, 0);
					GA.sendView("Browse_buildPlaylistList_Local");
				} else if (MEDIA_ID_MUSICS_MIXED_LISTS.equals(mediaId)) {
					buildRecentlyPlaylistList(menu, 1);
					GA.sendView("Browse_buildPlaylistList_Mix");
				} else if (MEDIA_ID_MUSICS_IMPORTED_LISTS.equals(mediaId)) {
					buildRecentlyPlaylistList(menu, 2);
					GA.sendView("Browse_buildPlaylistList_Imported");
				}

				return menu;
			}

			@Override
			protected void Completed(ArrayList<MenuItem> menu) {
				ArrayList<MediaBrowserCompat.MediaItem> children = new ArrayList<MediaBrowserCompat.MediaItem>();
				for (MenuItem item : menu) {
					MediaDescriptionCompat.Builder bob = new MediaDescriptionCompat.Builder();
					bob.setTitle(item.Title);
					bob.setSubtitle(item.SubTitle);
					bob.setMediaId(item.MediaId);

					// A resource image takes precedence over a URL. Items with neither get no
					// icon.
					if (item.ImageResource != 0)
						bob.setIconBitmap(BitmapFactory.decodeResource(getResources(), (int) item.ImageResource));
					else if (!TextUtils.isEmpty(item.Url))
						bob.setIconUri(Uri.parse(item.Url));

					children.add(new MediaBrowserCompat.MediaItem(bob.build(), item.Type));
				}
				result.sendResult(children);
			}

		}.Start(parentId);

		// detach must be called before this method returns so the result can be sent later from
		// Completed; without it the library sends a result immediately.
		result.detach();
	}

	private MenuItem menu_getRootShuffleAllItem() {

		MenuItem item = new MenuItem();
		item.Title = "Shuffle All";
		item.SubTitle = "Shuffle all songs";
		item.MediaId = MEDIA_ID_MUSICS_SUFFLE_ALL;
		// Playable, so a client asks the session to play this id rather than browse into it.
		item.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
		return item;
	}

	private MenuItem menu_getRootCreateMixItem() {
		MenuItem item = new MenuItem();
		item.Title = "Create Mix";
		item.SubTitle = "Shows up to 50 seeds for Mix";
		item.MediaId = MEDIA_ID_MUSICS_CREATE_MIX;
		item.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
		return item;
	}

	private MenuItem menu_getRootPlaylists() {

		MenuItem item = new MenuItem();
		item.Title = "Playlists";
		item.SubTitle = "Local, Server, Mixes, Smart";
		item.MediaId = MEDIA_ID_MUSICS_PLAYLISTS;
		item.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
		return item;
	}

	private MenuItem menu_getRootPlayMoreBy() {

		MenuItem item = new MenuItem();
		item.Title = "Play more from";
		// Offline mode leaves out "Similar Artist" from the subtitle, matching
		// buildPlayMoreByList, which adds the similar item only when online.
		if(WCFClient.IsOffline())
			item.SubTitle = "Genre, Artist, or Album";
		else
			item.SubTitle = "Genre, Artist, Album, or Similar Artist";
		item.MediaId = MEDIA_ID_MUSICS_PLAY_MORE_BY;
		item.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
		return item;
	}

	private MenuItem menu_getRootOfflineOnlineItem() {

		MenuItem item = new MenuItem();
		// The label offers the opposite of the current mode, for example "Go Online" while
		// offline.
		item.Title = WCFClient.IsOffline() ? "Go Online" : "Go Offline";
		item.SubTitle = "Switch Muzecast to " + (WCFClient.IsOffline() ? "online" : "offline") + " mode";
		item.MediaId = MEDIA_ID_MUSICS_ONLINE_OFFLINE;
		item.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
		return item;
	}

	private void buildRootMenu(ArrayList<MenuItem> menu) {

		MenuItem item_shuffle_all = menu_getRootShuffleAllItem();
		MenuItem item_playlists = menu_getRootPlaylists();
		MenuItem item_offline_online = menu_getRootOfflineOnlineItem();

		// "Play more from" appears first, and only when a track is playing. Example: offline with
		// no track gives Shuffle All, Playlists, and the online/offline item, 3 in all; online
		// with a track gives 5.
		if (NowPlayingQueue.Current() != null && NowPlayingQueue.Current().get_CurrentTrack() != null) {
			MenuItem item_play_more_by = menu_getRootPlayMoreBy();
			menu.add(item_play_more_by);
		}

		menu.add(item_shuffle_all);
		menu.add(item_playlists);

		if (!WCFClient.IsOffline()) {
			MenuItem item_create_mix = menu_getRootCreateMixItem();
			menu.add(item_create_mix);
		}
		menu.add(item_offline_online);
	}

	/**
	 * Recent, Local and Mixes are always listed. Online mode adds Imported plus three playable
	 * shuffle items, for 7 entries instead of 3.
	 */
	private void buildPlaylistsMenu(ArrayList<MenuItem> menu) {

		MenuItem item_recent = new MenuItem();
		item_recent.Title = "Recent";
		item_recent.SubTitle = "Browse recently played playlists";
		item_recent.MediaId = MEDIA_ID_MUSICS_RECENT_LISTS;
		item_recent.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
		menu.add(item_recent);

		MenuItem item_local = new MenuItem();
		item_local.Title = "Local";
		item_local.SubTitle = "Browse local playlists";
		item_local.MediaId = MEDIA_ID_MUSICS_LOCAL_LISTS;
		item_local.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
		menu.add(item_local);

		MenuItem item_mixed = new MenuItem();
		item_mixed.Title = "Mixes";
		item_mixed.SubTitle = "Browse mixes";
		item_mixed.MediaId = MEDIA_ID_MUSICS_MIXED_LISTS;
		item_mixed.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
		menu.add(item_mixed);

		if (!WCFClient.IsOffline()) {

			MenuItem item_imported = new MenuItem();
			item_imported.Title = "Imported";
			item_imported.SubTitle = "Browse imported playlists";
			item_imported.MediaId = MEDIA_ID_MUSICS_IMPORTED_LISTS;
			item_imported.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
			menu.add(item_imported);

			MenuItem item_favorite = new MenuItem();
			item_favorite.Title = "Favorite Songs";
			item_favorite.SubTitle = "Shuffle all favorite songs";
			item_favorite.MediaId = MEDIA_ID_MUSICS_SHUFFLE_FAVORITE;
			item_favorite.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
			menu.add(item_favorite);

			MenuItem item_recent_songs = new MenuItem();
			item_recent_songs.Title = "Recently Played Songs";
			item_recent_songs.SubTitle = "Shuffle recently played songs";
			item_recent_songs.MediaId = MEDIA_ID_MUSICS_SHUFFLE_RECENTLY_PLAYED;
			item_recent_songs.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
			menu.add(item_recent_songs);

			MenuItem item_recently_added = new MenuItem();
			item_recently_added.Title = "Recently Added Songs";
			item_recently_added.SubTitle = "Shuffle recently added songs";
			item_recently_added.MediaId = MEDIA_ID_MUSICS_SHUFFLE_RECENTLY_ADDED;
			item_recently_added.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
			menu.add(item_recently_added);
		}
	}

	private void buildCreateMixList(ArrayList<MenuItem> menu) {
		RandomTrackInfo[] randomTracks = null;

		String errorType = "";
		try {
			// Asks the service for 50 random songs; any caught exception leaves randomTracks null
			// and records its class name for the error item.
			randomTracks = AuthService.GetRandomSongs(50);
		} catch (LoginException e) {
			Logger.Error.Write(e);
			errorType = e.getClass().getName();
		} catch (Exception e) {
			Logger.Error.Write(e);
			errorType = e.getClass().getName();
		} catch (WCFException e) {
			Logger.Error.Write(e);
			errorType = e.getClass().getName();
		} catch (InvalidOperationInOfflineModeException e) {
			Logger.Error.Write(e);
			errorType = e.getClass().getName();
		}

		if (randomTracks != null) {
			if (Logger.V.IsEnabled)
				Logger.V.Write(this, "", String.format("Got %d random tracks", randomTracks.length));
			for (RandomTrackInfo track : randomTracks) {
				MenuItem item = new MenuItem();
				item.Title = track.Title;
				// The subtitle is "Genre - Artist", or just the artist name when the genre is
				// empty.
				if (!TextUtils.isEmpty(track.Genre))
					item.SubTitle = String.format("%s - %s", track.Genre, track.ArtistName);
				else
					item.SubTitle = track.ArtistName;

				// The media id carries the track id after the prefix, for example "CREATEMIX=42"
				// for track 42.
				item.MediaId = "CREATEMIX=" + track.TrackId;

				ArtworkRequest request = new ArtworkRequest();
				request.AlbumKey = track.AlbumName;
				request.Artist = track.ArtistName;
				request.Id = track.TrackId;
				request.Name = track.Title;
				// Artwork URL for a 64-pixel image at quality 75; the URL is stored only when
				// non-empty.
				request.Quality = 75;
				request.Size = 64;
				String image = request.getUrl();
				if (!TextUtils.isEmpty(image))
					item.Url = image;

				item.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
				menu.add(item);
			}
		} else {
			MenuItem item_error = new MenuItem();
			item_error.Title = "Operation failed";
			item_error.SubTitle = errorType;
			// The error item reuses the Create Mix id and is browsable, so opening it runs this
			// builder again.
			item_error.MediaId = MEDIA_ID_MUSICS_CREATE_MIX;
			item_error.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
			menu.add(item_error);
		}
	}

	private void buildPlayMoreByList(ArrayList<MenuItem> menu) {
		try {

			// A missing queue or item raises an exception here, which the catch turns into the
			// error item.
			TrackPlayer tp = NowPlayingQueue.Current().get_CurrentTrack();
			if (tp != null) {
				Track track = tp.get_Item().Track;

				MenuItem item_moreby_genre = new MenuItem();
				// The genre entry is added only when the track has a genre. Artist, album and
				// Create Mix are always added, and Similar Artist only when online: 5 items online
				// with a genre, 3 offline without one.
				if (!TextUtils.isEmpty(track.Genre())) {
					item_moreby_genre.Title = track.Genre();
					item_moreby_genre.SubTitle = "Genre";
					item_moreby_genre.MediaId = "PLAYMOREBYGENRE=" + track.GenreId();
					item_moreby_genre.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
					menu.add(item_moreby_genre);
				}

				MenuItem item_moreby_artist = new MenuItem();
				item_moreby_artist.Title = track.ArtistName();
				item_moreby_artist.SubTitle = "Artist";
				item_moreby_artist.MediaId = "PLAYMOREBYARTIST=" + track.ArtistId();
				item_moreby_artist.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
				menu.add(item_moreby_artist);

				MenuItem item_moreby_album = new MenuItem();
				item_moreby_album.Title = track.AlbumName();
				item_moreby_album.SubTitle = "Album";
				item_moreby_album.MediaId = "PLAYMOREBYALBUM=" + track.AlbumId();
				item_moreby_album.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
				menu.add(item_moreby_album);

				if (!WCFClient.IsOffline()) {
					MenuItem item_moreby_similar = new MenuItem();
					item_moreby_similar.Title = "Similar Artist";
					item_moreby_similar.SubTitle = "Display similar artists";
					item_moreby_similar.MediaId = MEDIA_ID_MUSICS_PLAY_MORE_BY_SIMILAR;
					item_moreby_similar.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
					menu.add(item_moreby_similar);
				}

				MenuItem item_moreby_create = new MenuItem();
				item_moreby_create.Title = "Create Mix";
				item_moreby_create.SubTitle = "Create mix by playing song";
				item_moreby_create.MediaId = "PLAYMOREBYSONG=" + track.id;
				item_moreby_create.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
				menu.add(item_moreby_create);
			}
		} catch (Throwable e) {
			MenuItem item_error = new MenuItem();
			item_error.Title = "Operation failed";
			item_error.SubTitle = e.getClass().getName();
			item_error.MediaId = MEDIA_ID_MUSICS_PLAY_MORE_BY;
			item_error.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
			menu.add(item_error);
		}
	}

	private void buildPlayMoreBySimilarArtistList(ArrayList<MenuItem> menu) {
		try {

			TrackPlayer tp = NowPlayingQueue.Current().get_CurrentTrack();
			if (tp != null) {
				Track track = tp.get_Item().Track;

				MenuItem item_moreby_genre = new MenuItem();
				int limit = 10;
				// Lists artists similar to the current track's artist, each as a playable
				// "PLAYMOREBYSIMILAR=" id.
				for (Artist sa : WebApiArtist.GetSimilar(track.ArtistName())) {

					MenuItem item_moreby_similar = new MenuItem();
					item_moreby_similar.Title = sa.Name();
					
					item_moreby_similar.SubTitle = sa.SongCount() * -1 + "% similarity";
					item_moreby_similar.MediaId = "PLAYMOREBYSIMILAR=" + sa.id;
					item_moreby_similar.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

					ArtworkRequest request = new ArtworkRequest();
					// The album key joins the album hash and album name around a fixed separator.
					request.AlbumKey = sa.AlbumHash() + "#oleg#" + sa.AlbumName();
					request.Artist = sa.Name();
					request.Quality = 75;
					request.Size = 64;
					request.Name = "";

					String image = request.getUrl();
					if (!TextUtils.isEmpty(image))
						item_moreby_similar.Url = image;

					menu.add(item_moreby_similar);

					// The check runs after each add and limit starts at 10, so the loop stops
					// after the 11th artist at most.
					if (limit-- <= 0)
						break;
				}
			}
		} catch (Throwable e) {
			MenuItem item_error = new MenuItem();
			item_error.Title = "Operation failed";
			item_error.SubTitle = e.getClass().getName();
			item_error.MediaId = MEDIA_ID_MUSICS_PLAY_MORE_BY_SIMILAR;
			item_error.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
			menu.add(item_error);
		}
	}

	private void buildRecentlyPlaylistList(ArrayList<MenuItem> menu, int source) {
		Playlist[] playlists = null;
		try {
			// The source selects the int array and ordering passed to Playlist.GetList: sources 0,
			// 1 and 2 pass {0}, {1} and {2} sorted alphabetically, and 10 passes {3} sorted by
			// recent play. Any other source leaves playlists null, so the loop throws and the
			// catch adds the error item.
			switch (source) {
			case 0:
				playlists = Playlist.GetList(0, null, new int[] { 0 }, 0, 100, OrderBy.ALPHABETICAL);
				break;
			case 1:
				playlists = Playlist.GetList(0, null, new int[] { 1 }, 0, 100, OrderBy.ALPHABETICAL);
				break;
			case 2:
				playlists = Playlist.GetList(0, null, new int[] { 2 }, 0, 100, OrderBy.ALPHABETICAL);
				break;
			case 10:
				playlists = Playlist.GetList(0, null, new int[] { 3 }, 0, 100, OrderBy.RECENTLY_PLAYED);
				break;
			}

			for (Playlist pl : playlists) {
				MenuItem item = new MenuItem();
				item.Title = pl.Name();
				if (!TextUtils.isEmpty(pl.Genre()))
					item.SubTitle = String.format("%s - %s", pl.Genre(), pl.ArtistName());
				else
					item.SubTitle = pl.ArtistName();

				// Imported playlists (source 2) get a "SERVER_PLAYLIST=" prefix, and all other
				// sources use "PLAYLIST=".
				if (source != 2)
					item.MediaId = "PLAYLIST=" + pl.Id();
				else
					item.MediaId = "SERVER_PLAYLIST=" + pl.Id();

				ArtworkRequest request = new ArtworkRequest();
				request.AlbumKey = pl.AlbumName();
				request.Artist = pl.ArtistName();
				request.Quality = 75;
				request.Size = 64;
				request.Name = "";

				String image = request.getUrl();
				if (!TextUtils.isEmpty(image))
					item.Url = image;

				item.Type = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
				menu.add(item);
			}
		} catch (Throwable e) {
			MenuItem item_error = new MenuItem();
			item_error.Title = "Operation failed";
			item_error.SubTitle = e.getClass().getName();
			// The error item points at the recent list whatever the source was.
			item_error.MediaId = MEDIA_ID_MUSICS_RECENT_LISTS;
			item_error.Type = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
			menu.add(item_error);
		}
	}
}
