package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.calrazo.IDisposable;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.ShuffleResponse;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiPlaylist;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.wcf.TrackService;

/**
 * Playback queue that starts artist, genre, genre-group and shuffle sessions; each start stops
 * playback, replaces the queue and may start a background loader for later pages.
 */
@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable
{
	/**
	 * Static, so it is shared by every queue instance; only PlayArtist takes it, so the other
	 * start methods are not serialized against it.
	 */
	public static Object _lock = new Object();

	/**
	 * Set to true by PlayArtist and never reset in this file.
	 */
	public boolean IsBusy;
	
	private Thread _backgroundPlaylistLoaderThread;
	
	/**
	 * Reset to 0 only when shuffling all songs.
	 */
	private int _shuffledPosition = 0;
	
	/**
	 * Fetches one page of tracks for an entity, starting at a_offset; the background loader calls
	 * it repeatedly to extend the playlist.
	 */
	public interface OnGetTracks<T>
	{
		public Track[] onGet(T a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException;
	}
	
	/**
	 * Loads the first 50 tracks of the artist, shuffled on the server when shuffle is set and
	 * online, otherwise in sortId order, then keeps loading further pages in the background.
	 */
	public void PlayArtist(final Context a_context, final Artist artistToPlay, final boolean shuffle, final int sortId, final boolean showPlayer)
	{
		LongTask<Artist, String, Playlist> task = new LongTask<Artist, String, Playlist>(a_context, "Loading artist songs to play...")
		{
			@Override
			protected Playlist DoWork(
					Artist... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				GA.sendView("ShuffleArtist"); 
				
				// Holds the shared lock across stop, queue allocation and loader start so two
				// artist starts cannot interleave their queue changes.
				synchronized (_lock)
				{
					EventBus.QueueEvents().loading(true, "Starting artist playback", "Please wait...");
					
					IsBusy = true; 
					
					Track[] tracksToAdd = null;
					Artist artist = params[0];
					
					// stop current playback
					Stop("PlayArtist");
					// Stop, clear and reset run before the new queue is allocated so nothing from
					// the old session plays into the new one.
					ClearNextTrack(); 
					resetPlayingPosition();
	
					// cancel previous background job
					if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
						_backgroundPlaylistLoaderThread.interrupt();
							
					// Offline there is no server shuffle, so the artist's own tracks are used in
					// sort order even when shuffle was requested.
					if (shuffle && !WCFClient.IsOffline())
					{
						// get the first 50 songs
						TrackResponse r = TrackService.ShuffleByArtist(artist.ArtistId(), 0, 50, false);
						tracksToAdd = r.Value();
					}
					else // Play artist
					{
						tracksToAdd = artist.GetTracks(0, 50, sortId, null);
					}
	
					// The loader thread below appends to this same playlist object, so it grows
					// after it is returned.
					Playlist playlist = Playlist.create(10, artist.Name(), artist, 0, 0, false);
					playlist.addTracks(tracksToAdd);
					playlist.IsShuffled(shuffle);
					
					AllocateQueue(playlist);
	
					// Playback starts here and again in Completed, so position 0 is played twice
					// for an artist start.
					PlayFromPosition(0);
	
					// update play count
					playlist.UpdatePlayCount();
					artist.UpdateLastUsed();

					// Replaces the reference to the interrupted loader; the old thread is only
					// interrupted, not joined, so it may still be finishing a page.
					_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Artist>("Load Playlist for Artist: " + params[0].Name(), 
							playlist, artist, new OnGetTracks<Artist>()
							{
								@Override
								public Track[] onGet(Artist a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
								{
									Track[] tracksToAdd = null;
									
									// The same offline check runs on every page, so a session can
									// switch from server shuffle to sorted pages if connectivity
									// drops mid-load.
									if (shuffle && !WCFClient.IsOffline())
									{
										TrackResponse serverResponse = TrackService.ShuffleByArtist(a_entity.ArtistId(),
												a_offset, 50, false);
										tracksToAdd = serverResponse.Value();
									}
									else // Play artist
									{
										tracksToAdd = a_entity.GetTracks(a_offset, 50, sortId, null);
									}
									return tracksToAdd;
								}
							});	
					_backgroundPlaylistLoaderThread.start();  // start filling out the artist playlist
					return playlist;
				}
			}
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				// Runs after DoWork returns the playlist, once the loading event has been cleared.
				PlayFromPosition(0);
				if (showPlayer)
					EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start(artistToPlay);
	}

	/**
	 * Shuffles a genre from the server, 50 tracks per page; throws when the first page is empty so
	 * no empty playlist is queued.
	 */
	public void ShuffleGenre(final Context a_context, final Genre genreToPlay)
	{
		LongTask<Genre, String, Playlist> task = new LongTask<Genre, String, Playlist>(a_context, "Loading genre songs to play...")
		{
			@Override
			protected Playlist DoWork(Genre... params) throws ServerDataRequestException, Exception
			{
				EventBus.QueueEvents().loading(true, "Starting genre playback", "Please wait...");
				GA.sendView("ShuffleGenre"); 
				Genre genre = params[0];
				
				// stop current playback
				Stop("ShuffleGenre");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();

				// Offline, the shuffle table is rebuilt from downloaded tracks of this genre in
				// random order; the server shuffle call below still runs in both cases.
				if (WCFClient.IsOffline())
					DB.Execute("ShuffleGenre", params[0].GenreId(), new OnParameterizedDbExecute<Object, Integer>()
					{
						@Override
						public Object run(SQLiteDatabase db, Integer param)
						{
							db.delete(DB.TABLE_SHUFFLES, null, null);
							// The genre id is an Integer concatenated into the SQL, so only a
							// number can reach the statement.
							String sql = "INSERT INTO " + DB.TABLE_SHUFFLES + " ( offline_track_id ) "
								+ " SELECT track_id FROM " + DB.TABLE_TRACKS
								+ " WHERE genre_id = " + param
								+ " AND downloaded_f = 1" // only those tracks that we have downloaded
								+ " ORDER BY randomblob(16)";
							db.execSQL(sql);
							return null;
						}
					});
				
				// get 50 songs
				TrackResponse r = TrackService.ShuffleByGenre(params[0].GenreId(),  0, 50);
				Track[] tracksToAdd = r.Value();
				// A null or empty first page aborts here, because the playlist is created from the
				// first track's artist and album.
				if ((tracksToAdd == null) || (tracksToAdd.length == 0))
					throw new Exception("Did not find any songs for '" + genre.n + "' genre.");

				Playlist playlist = Playlist.create(10, genre.Name(), genre, false, 0, 0, 
						tracksToAdd[0].ArtistName(), tracksToAdd[0].AlbumName(), tracksToAdd[0].AlbumHash());
				playlist.addTracks(tracksToAdd);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				
				// Only the position is set here; playback starts in Completed.
				setPlayingPosition(0);

				// update play count
				playlist.UpdatePlayCount(); 

				// background load tracks
				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Genre>("Load Playlist for Genre: " + params[0].n, 
						playlist, params[0], new OnGetTracks<Genre>()
				{
					@Override
					public Track[] onGet(
							Genre a_entity, int a_offset)
									throws ServerDataRequestException,
									InvalidOperationInOfflineModeException
					{
						return TrackService.ShuffleByGenre(a_entity.GenreId(), a_offset, 50).Value();
					}
				});
				_backgroundPlaylistLoaderThread.start();
				
				return playlist;
			}	
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				
				PlayFromPosition(0);
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start(genreToPlay);
	}
	
	/**
	 * Same flow as ShuffleGenre for a genre group, without the offline shuffle table.
	 */
	public void ShuffleGenreGroup(final Context a_context, final GenreGroup genreGroupToPlay)
	{
		LongTask<GenreGroup, String, Playlist> task = new LongTask<GenreGroup, String, Playlist>(a_context, "Loading genre songs to play...")
		{
			@Override
			protected Playlist DoWork(GenreGroup... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				EventBus.QueueEvents().loading(true, "Starting genre group playback", "Please wait...");
				GA.sendView("ShuffleGenreGroup"); 
				GenreGroup group = params[0];
				
				// stop current playback
				Stop("ShuffleGenreGroup");
				ClearNextTrack(); 
				resetPlayingPosition();
				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();

				// get the first 50 songs
				TrackResponse r = TrackService.ShuffleByGenreGroup(params[0].Id, 0, 50);
				Track[] tracksToAdd = r.Value();
				if ((tracksToAdd == null) || (tracksToAdd.length == 0))
					throw new Exception("Did not find any songs for '" + group.Name + "' genre group.");

				Playlist playlist = Playlist.create(10, group.Name, group, false, 0, 0,
						tracksToAdd[0].ArtistName(), tracksToAdd[0].AlbumName(), tracksToAdd[0].AlbumHash());
				playlist.addTracks(tracksToAdd);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				setPlayingPosition(0); 
				// update play count
				playlist.UpdatePlayCount(); 
				
				// background load tracks
				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<GenreGroup>("Load Playlist for Genre: " + group.Name, 
						playlist, group, new OnGetTracks<GenreGroup>()
				{
					@Override
					public Track[] onGet(GenreGroup a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return TrackService.ShuffleByGenreGroup(a_entity.Id, a_offset, 50).Value();
					}
				});
				
				_backgroundPlaylistLoaderThread.start();

				return playlist;
			}
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				
				PlayFromPosition(0);
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start(genreGroupToPlay);
	}

	/**
	 * True once any loader has been created, even if it has finished or was interrupted.
	 */
	public boolean IsBackgroundLoadActive()
	{
		return _backgroundPlaylistLoaderThread != null;
	}

	public void ShuffleAll(final Context a_context,final boolean a_favoriteSongs)
	{
		if(a_favoriteSongs)
		{
			ShuffleAllFavoriteSongs(a_context);
		}
		else
		{
			ShuffleAllSongs(a_context);
		}
	}
	
	/**
	 * Shuffles the whole library through the web API, with no background loader; r.Count() is
	 * passed as the playlist's total.
	 */
	private void ShuffleAllSongs(final Context a_context)
	{
		LongTask<String, String, Playlist> task = new LongTask<String, String, Playlist>(a_context, "Shuffling all songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception
			{
				EventBus.QueueEvents().loading(true, "Shuffling all songs", "Please wait...");
				GA.sendView("ShuffleAll"); 
				
				// stop current playback
				Stop("ShuffleAllSongs");
				ClearNextTrack(); 
				resetPlayingPosition();
				_shuffledPosition = 0;

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				String playlistName = "Shuffle All Songs";
				// The suffix marks offline sessions, and the name is also sent to the server call.
				if (WCFClient.IsOffline())
					playlistName += " (offline)";

				ShuffleResponse r = com.calrazo.homedj.api.WebApiTrack.ShuffleAll(playlistName, -1, 50); 
				// An empty result throws NotFoundException before r.Value()[0] is read.
				if (r.Value().length == 0)
					throw new NotFoundException("No songs found to shuffle");

				Playlist playlist = Playlist.createForShuffleAllSongs(playlistName, r.Value()[0], r.Count());
				playlist.addTracks(r.Value());
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 
				return playlist;					
			}
			
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}
	
	private void ShuffleAllFavoriteSongs(final Context a_context)
	{
		
		LongTask<String, String, Playlist>  task = new LongTask<String, String, Playlist>(a_context, "Loading your favorite songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception
			{
				EventBus.QueueEvents().loading(true, "Shuffling favorite songs", "Please wait...");
				GA.sendView("ShuffleAllFavoriteSongs"); 
				
				// stop current playback
				Stop("ShuffleAllFavoriteSongs");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				// Offline, the shuffle table is rebuilt from all downloaded tracks in random order
				// before the favorites request.
				if (WCFClient.IsOffline())
					DB.Execute("ShuffleAll", new OnDbExecute<Object>()
					{
						@Override
						public Object run(SQLiteDatabase db)
						{
							db.delete(DB.TABLE_SHUFFLES, null, null);
							String sql = "INSERT INTO " + DB.TABLE_SHUFFLES + " ( offline_track_id ) "
								+ " SELECT track_id FROM " + DB.TABLE_TRACKS
								+ " WHERE downloaded_f = 1" // only those tracks that we have downloaded
								+ " ORDER BY randomblob(16)";
							db.execSQL(sql);
							return null;
						}
					});
				
				TrackResponse r = TrackService.ShuffleAllFavoriteSongs(0,50);
				String playlistName = "Shuffle Favorite Songs";
				// Reads the first track without an empty check, so an empty response fails here
				// with an index error.
				Playlist playlist = Playlist.createForShuffleAllFavoriteSongs(playlistName, r.Value()[0]);
				playlist.addTracks(r.Value());
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 

				// The loader has no entity, so null is passed and onGet ignores it.
				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Void>("Shuffle Favorite Songs", 
						playlist, null, new OnGetTracks<Void>()
				{
					@Override
					public Track[] onGet(Void a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return TrackService.ShuffleAllFavoriteSongs(a_offset,50).Value();
					}
				});				
				_backgroundPlaylistLoaderThread.start();  // start filling out the playlist
				return playlist;
			}
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}
	
	// Re-shuffles all songs when the shuffle-all list has changed on the server
	private void reshuffleAllIfNeeded(String who)
	{
		if (this.Playlist() != null)
		{
			// Type 20 is the playlist type this method checks for; other playlists never
			// reshuffle.
			if (this.Playlist().Type() == 20)
			{
				// Reshuffles only when the auto-shuffle preference is on and something is playing,
				// so idle sessions keep their order.
				if (Preferences.Current().Auto_ShuffleAll() && this.IsPlaying())
				{
					InteractionLogging.Action(NowPlayingQueue.class, "reshuffleAllIfNeeded", who);
					
					new LongTask<Integer, Integer, Boolean>(GetContext(), "Re-shuffle All. Library changed")
					{
						@Override
						protected Boolean DoWork(Integer... params) throws Throwable
						{
							
							return WebApiPlaylist.IsShuffleAllListChanged();
						}
						
						@Override
						protected void Completed(Boolean result)
						{
							// Starts a fresh shuffle-all session, which stops the current track.
							if (result)
								ShuffleAllSongs(Context);
						}
					}.Start();
				}
			}
		}
	}
	
	/**
	 * Shuffles tracks added within relativeDaysPast days; server only, pages of 50.
	 */
	public void ShuffleJustAdded(final Context a_context,final int relativeDaysPast)
	{
		LongTask<String, String, Playlist>  task = new LongTask<String, String, Playlist>(a_context, "Shuffling recently added songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				EventBus.QueueEvents().loading(true, "Shuffling just added songs", "Please wait...");
				GA.sendView("ShuffleJustAdded"); 
				
				// stop current playback
				Stop("ShuffleJustAdded");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				// This mode has no local source, so offline throws before any request is made.
				if (WCFClient.IsOffline())
					throw new InvalidOperationInOfflineModeException();
				
				// get recently added
				Track[] tracks = WebApiTrack.ShuffleJustAdded(0, 50, relativeDaysPast);
				
				if (tracks == null || tracks.length == 0)
					throw new NotFoundException("No songs found");
				
				String playlistName = "Recently Added Songs";
				// Reuses the favorite-songs playlist factory with a different name.
				Playlist playlist = Playlist.createForShuffleAllFavoriteSongs(playlistName, tracks[0]);
				playlist.addTracks(tracks);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 

				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Void>("Shuffling recently added songs...", 
						playlist, null, new OnGetTracks<Void>()
				{
					@Override
					public Track[] onGet(Void a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return WebApiTrack.ShuffleJustAdded(a_offset,50, relativeDaysPast);
					}
				});
				_backgroundPlaylistLoaderThread.start();  // start filling out the playlist
				return playlist;
			}
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}
	
	/**
	 * Shuffles tracks played within relativeDaysPast days; server only, pages of 50.
	 */
	public void ShuffleJustPlayed(final Context a_context, int relativeDaysPast)
	{
		LongTask<String, String, Playlist>  task = new LongTask<String, String, Playlist>(a_context, "Shuffling recently played songs...")
		{
			@Override
			protected Playlist DoWork(String... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException
			{
				EventBus.QueueEvents().loading(true, "Shuffling just played songs", "Please wait...");
				GA.sendView("ShuffleJustPlayed"); 
				
				// stop current playback
				Stop("ShuffleJustPlayed");
				ClearNextTrack(); 
				resetPlayingPosition();

				// cancel previous background job
				if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
				
				// Recently played lists come only from the server, so offline throws here.
				if (WCFClient.IsOffline())
					throw new InvalidOperationInOfflineModeException();
				
				// get recently played
				Track[] tracks = WebApiTrack.ShuffleJustPlayed(0, 50, relativeDaysPast);
				
				if (tracks == null || tracks.length == 0)
					throw new NotFoundException("No songs found");
				
				String playlistName = "Recently Played Songs";
				Playlist playlist = Playlist.createForShuffleAllFavoriteSongs(playlistName, tracks[0]);
				playlist.addTracks(tracks);
				playlist.IsShuffled(true);

				AllocateQueue(playlist);
				PlayFromPosition(0);
				// update play count
				playlist.UpdatePlayCount(); 

				_backgroundPlaylistLoaderThread = new BackgrounLoadThread<Void>("Shuffling recently played songs...", 
						playlist, null, new OnGetTracks<Void>()
				{
					@Override
					public Track[] onGet(Void a_entity, int a_offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException
					{
						return WebApiTrack.ShuffleJustPlayed(a_offset,50, relativeDaysPast);
					}
				});
				_backgroundPlaylistLoaderThread.start();  // start filling out the playlist
				return playlist;
			}
			@Override
			protected void Completed(Playlist result)
			{
				EventBus.QueueEvents().loading(false, "", "");
				EventBus.UIEvents().showPlayer(); // open player
			}
		};
		task.Start();
	}	

}
