package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.ui.PopText;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {

	private Playlist _playList;
	public static Object _lock = new Object();

	public boolean IsBusy = false;

	public void AddToNowPlaying(final Context context, final Genre genre,
			final int sortId, final boolean shuffle,
			final boolean toEndOfList, LongTask.OnLongTaskComplete<Integer> complete) {
		// Without a queue nothing is started and complete is never invoked.
		if (!EnsureQueue("AddToNowPlaying"))return;

		LongTask<Genre, String, Integer> task = new LongTask<Genre, String, Integer>(
				context, "Adding tracks to queue...") {

			@Override
			protected Integer DoWork(Genre... p) throws ServerDataRequestException {
				int added = 0;
				int pageSize = 50;
				int pageIdx = 0;
				Genre genre = p[0];

				try {
					// All loaders share this static lock, so two add operations never interleave
					// their dedup checks and inserts on the queue.
					synchronized (NowPlayingQueue._lock) {
						IsBusy = true;
						Track[] songs = null;
						TrackResponse res = null;
						if (shuffle)
							res = TrackService.ShuffleByGenre(genre.id, pageIdx,
									pageSize);
						else
							res = TrackService.GetListByGenre(genre.id,
									pageIdx, pageSize, OrderBy
											.GetValue(sortId));
						
						// A null response stops loading. The finally block still saves whatever
						// earlier pages added.
						if(res == null || res.Value() == null)
							throw new NullPointerException("Failed to load genre songs");
						
						songs = res.Value();

						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "",
									"FOUND " + songs.length + " songs for artist");

						while (songs != null && songs.length > 0) {
							// Cancellation is checked before each page, inside the dedup scan, and
							// around each fetch, so a cancelled task returns the positive count of
							// tracks already inserted.
							if (isCancelled()) {
								return added;
							}
							// check for dups. If we find some set them to -1
							// so we can skip them.
							int cnt = songs.length;
							for (Track s : songs) {
								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
								for (TrackPlayer pp : NowPlayingQueue.this
										.Queue()) {
									if (pp.get_Item().Track.id == s.id) {
										// Marking a fetched track with -1 is how it gets skipped
										// below, since only ids greater than 0 are inserted.
										// Tracks repeated within one page are not compared against
										// each other, only against what is already queued.
										s.id = -1;
										cnt--;
									}
								}

							}
							if (Logger.D.IsEnabled)
								Logger.D
										.Write(this, "",
												"ABOUT TO LOAD  " + cnt
														+ " songs");
							if (cnt > 0) {
								// Starting from the playing position and adding one before each
								// insert places the new tracks right after the current track, in
								// page order. For example, playing at 4 with three tracks gives
								// slots 5, 6 and 7. A value of -1 is passed through unchanged when
								// appending.
								int nowPos = -1;
								if (toEndOfList == false)
									nowPos = getPlayingPosition();// advanced by one per track in the loop below
								
								// When toEndOfList is false, room is made for exactly cnt tracks
								// after the playing position. The returned value is the first
								// PlaylistItemId for this page, and each inserted item takes the
								// next id.
								long id = expand(toEndOfList ? 0 : cnt);
								for (Track s : songs) {
									if (s.id > 0) {
										if (toEndOfList == false)
											nowPos++;
										PlaylistItem newitem = new PlaylistItem();
										newitem.PlaylistId = NowPlayingQueue.this._playList
												.Id();
										com.calrazo.homedj.Model.Track = s;
										newitem.PlaylistItemId = id++;
										added++;

										if (!AddToQueue(nowPos, new TrackPlayer(
												newitem))) {
											// The third track counts as added even though
											// AddToQueue refused it, so three accepted tracks and
											// a refusal on the fourth return -4. Completed turns
											// the sign back with Math.abs and shows the max-size
											// toast.
											return added * -1;
										}

									}

								}
								this.publishProgress(String.format(
										"Added %d songs", added));
							}

							// The next-track hint is cleared only once, after the first page, so
							// the player re-reads what follows the current track once new items
							// may sit there.
							if (pageIdx == 0)
								NowPlayingQueue.this.ClearNextTrack();

							// pageIdx is an item offset, not a page number, so requests go to 0,
							// 50, 100 and so on until a page comes back empty.
							pageIdx += pageSize;

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
							
							if (shuffle)
								res = TrackService.ShuffleByGenre(genre.id, pageIdx,
										pageSize);
							else
								res = TrackService.GetListByGenre(genre.id,
										pageIdx, pageSize, OrderBy
												.GetValue(sortId));

							if(res == null || res.Value() == null)
								throw new NullPointerException("Failed to load genre songs");
							
							songs = res.Value();

							if (Logger.D.IsEnabled)
								Logger.D.Write(this, "",
										"FOUND " + songs.length
												+ " songs for artist");

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
						}
					}
					return added;
				} finally {
					try {
						// When pageIdx is still 0, the loop never finished its first page.
						// Clearing here covers an empty result, an early cancel and an exception
						// on the first page.
						if (pageIdx == 0)
							NowPlayingQueue.this.ClearNextTrack();

						// This runs on every exit, including a cancel or a max-size stop, so the
						// stored playlist matches whatever was queued so far. Failures here are
						// swallowed so that IsBusy is still reset.
						NowPlayingQueue.this.updatePlaylistFromQueue();
					} catch (Throwable e) {

					}

					IsBusy = false;
				}

			}

			@Override
			protected void Completed(Integer result) {
				try {
					// a negative result means the queue reached its maximum size
					if (result < 0) {
						result = Math.abs(result);
							NowPlayingQueue.this
									.showToastMaxPlaylistSizeReached();
					}

					if (Logger.D.IsEnabled)
						Logger.D.Write(this, "",
								String.format("Added %d tracks.", result));

					// Zero, meaning everything was a duplicate or nothing was found, gets its own
					// message.
					if (result > 0) {
						if (result == 1) {
							PopText.show(Context, "One song added.",
									Toast.LENGTH_SHORT).show();
						} else {
							PopText.show(
									Context,
									String.format("%d songs added.", result),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						PopText.show(Context, "No Tracks Added.",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable e) {
				}
			}

		};

		// The listener is set before Start so it cannot miss completion.
		task.setOnCompleteListener(complete);
		task.Start(genre);

	}

	/**
	 * This is a blocking variant with no task and no cancel checks. It always appends (position
	 * -1) and numbers items from 1 instead of using expand. Like the task versions, it returns a
	 * negative count when the queue refuses a track.
	 */
	private int addPlaylistToOfflineQueue(Playlist playlist) throws ServerDataRequestException{
		int added = 0;
		int pageSize = 50;
		int pageIdx = 0;

		try {
			synchronized (NowPlayingQueue._lock) {
				IsBusy = true;
				PlaylistItem[] playlistItems = PlaylistItem.GetItems(playlist.Id(),
						playlist.Type(), pageIdx, pageSize);

				while (playlistItems != null && playlistItems.length > 0) {
					// check for dups. If we find some set them to -1 so we
					// can skip them.
					int cnt = playlistItems.length;
					
					for (PlaylistItem plItem : playlistItems) {
						
						for (TrackPlayer pp : NowPlayingQueue.this
								.Queue()) {
							if (pp.get_Item().Track.id == plItem.Track.id) {
								plItem.Track.id = -1;
								cnt--;
							}
						}

					}
					if (Logger.D.IsEnabled)
						Logger.D
								.Write(this, "",
										"ABOUT TO LOAD  " + cnt
												+ " songs");
					if (cnt > 0) {
						
						int nowPos = -1;

						// Ids restart at 1 for every page, so items on later pages reuse the same
						// PlaylistItemId values.
						long id = 1;
						
						for (PlaylistItem plItem : playlistItems) {
							if (plItem.Track.id > 0) {
								
								PlaylistItem newitem = new PlaylistItem();
								newitem.PlaylistId = NowPlayingQueue.this._playList
										.Id();
								com.calrazo.homedj.Model.Track = plItem.Track;
								newitem.PlaylistItemId = id++;
								
								added++;

								if (!AddToQueue(nowPos, new TrackPlayer(
										newitem))) {
									return added * -1;
								}
	
							}

						}
					}
						
					if (pageIdx == 0)
						NowPlayingQueue.this.ClearNextTrack();

					pageIdx += pageSize;

					playlistItems = PlaylistItem.GetItems(playlist.Id(),
							playlist.Type(), pageIdx, pageSize);
				}
			}
			return added;
		} finally {
			try {

				// The playlist is saved even after an exception, but ClearNextTrack is not
				// repeated here when the first page failed.
				NowPlayingQueue.this.updatePlaylistFromQueue();
			} catch (Throwable e) {

			}

			IsBusy = false;
		}
	}
	
	public void AddToNowPlaying(final Context context,
			final Playlist playlist, final boolean toEndOfList,
			LongTask.OnLongTaskComplete<Integer> complete) {

		// Nothing happens, and complete is never called, when the queue is unavailable.
		if (EnsureQueue("AddToNowPlaying")) {
			LongTask<Playlist, String, Integer> task = new LongTask<Playlist, String, Integer>(
					context, "Adding tracks to queue...") {

				@Override
				protected Integer DoWork(Playlist... p) throws ServerDataRequestException  {
					int added = 0;
					int pageSize = 50;
					int pageIdx = 0;
					Playlist playlist = p[0];

					try {
						synchronized (NowPlayingQueue._lock) {
							IsBusy = true;
							PlaylistItem[] playlistItems = PlaylistItem.GetItems(playlist.Id(),
									playlist.Type(), pageIdx, pageSize);
							
							while (playlistItems != null && playlistItems.length > 0) {
								if (isCancelled()) {
									return added;
								}
								
								// check for dups. If we find some set them to -1 so we
								// can skip them.
								int cnt = playlistItems.length;
								
								for (PlaylistItem plItem : playlistItems) {
									// don't let this go on forever
									if (isCancelled()) {
										return added;
									}
									for (TrackPlayer pp : NowPlayingQueue.this
											.Queue()) {
										if (pp.get_Item().Track.id == plItem.Track.id) {
											plItem.Track.id = -1;
											cnt--;
										}
									}

								}
								if (Logger.D.IsEnabled)
									Logger.D
											.Write(this, "",
													"ABOUT TO LOAD  " + cnt
															+ " songs");
								if (cnt > 0) {
									int nowPos = -1;
									if (toEndOfList == false)
										nowPos = getPlayingPosition();// advanced by one per track in the loop below
									
									// Same insert scheme as the genre loader: reserve cnt slots
									// after the playing track unless appending.
									long id = expand(toEndOfList ? 0 : cnt);
									for (PlaylistItem plItem : playlistItems) {
										if (plItem.Track.id > 0) {
											if (toEndOfList == false)
												nowPos++;
											PlaylistItem newitem = new PlaylistItem();
											newitem.PlaylistId = NowPlayingQueue.this._playList
													.Id();
											com.calrazo.homedj.Model.Track = plItem.Track;
											newitem.PlaylistItemId = id++;
											
											added++;

											if (!AddToQueue(nowPos, new TrackPlayer(
													newitem))) {
												return added * -1;
											}

										}

									}
									this.publishProgress(String.format(
											"Added %d songs", added));

								}

								if (pageIdx == 0)
									NowPlayingQueue.this.ClearNextTrack();

								pageIdx += pageSize;

								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
								
								// Returning null or an empty array ends the loop. Both count as
								// the end of the playlist.
								playlistItems = PlaylistItem.GetItems(playlist.Id(),
										playlist.Type(), pageIdx, pageSize);

								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
							}
						}
						return added;
					} finally {
						try {
							if (pageIdx == 0)
								NowPlayingQueue.this.ClearNextTrack();

							NowPlayingQueue.this.updatePlaylistFromQueue();
						} catch (Throwable e) {

						}

						IsBusy = false;
					}

				}

				@Override
				protected void Completed(Integer result) {
					try {
						// a negative result means the queue reached its
						// maximum size
						if (result < 0) {
							result = Math.abs(result);
								NowPlayingQueue.this
										.showToastMaxPlaylistSizeReached();
						
						}

						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "",
									String.format("Added %d tracks.", result));

						if (result > 0) {
							if (result == 1) {
								PopText.show(Context, "One song added.",
										Toast.LENGTH_SHORT).show();
							} else {
								PopText.show(
										Context,
										String.format("%d songs added.", result),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							PopText.show(Context, "No Tracks Added.",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Throwable e) {
					}
				}
			};

			task.setOnCompleteListener(complete);
			task.Start(playlist);
		}
	}

	public void AddToNowPlaying(final Context context, final Artist artist,
			final boolean toEndOfList, LongTask.OnLongTaskComplete<Integer> complete) {
		
		if (!EnsureQueue("AddToNowPlaying"))return;

		LongTask<Artist, String, Integer> task = new LongTask<Artist, String, Integer>(
				context, "Adding tracks to queue...") {

			@Override
			protected Integer DoWork(Artist... p) throws ServerDataRequestException {
				int added = 0;
				int pageSize = 50;
				int pageIdx = 0;
				try {

					synchronized (NowPlayingQueue._lock) {
						IsBusy = true;
						// Artist tracks are always paged in YEAR_RELEASED order. Unlike the genre
						// loader, there is no null check before songs.length is logged.
						Track[] songs = p[0].GetTracks(pageIdx, pageSize,
								OrderBy.YEAR_RELEASED, "");
						
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "",
									"FOUND " + songs.length + " songs for artist");

						while (songs != null && songs.length > 0) {
							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}

							// check for dups. If we find some set them to -1 so
							// we can skip them.
							int cnt = songs.length;
							for (Track s : songs) {
								// don't let this go on forever
								if (isCancelled()) {
									return added;
								}
								for (TrackPlayer pp : NowPlayingQueue.this
										.Queue()) {
									if (pp.get_Item().Track.id == s.id) {
										s.id = -1;
										cnt--;
									}
								}

							}
							if (Logger.D.IsEnabled)
								Logger.D
										.Write(this, "",
												"ABOUT TO LOAD  " + cnt
														+ " songs");
							if (cnt > 0) {
								int nowPos = -1;

								if (toEndOfList == false)
									nowPos = getPlayingPosition();// advanced by one per track in the loop below
								
								// This reserves cnt slots after the playing track unless
								// appending. The returned id seeds this page's PlaylistItemIds.
								long id = expand(toEndOfList ? 0 : cnt);
								for (Track s : songs) {
									if (s.id > 0) {
										if (toEndOfList == false)
											nowPos += 1;
										PlaylistItem newitem = new PlaylistItem();
										newitem.PlaylistId = NowPlayingQueue.this._playList
												.Id();
										com.calrazo.homedj.Model.Track = s;
										newitem.PlaylistItemId = id++;
										added++;

										if (!AddToQueue(nowPos, new TrackPlayer(
												newitem))) {
											return added * -1;
										}

									}

								}
								this.publishProgress(String.format(
										"Added %d songs", added));
							}

							if (pageIdx == 0)
								NowPlayingQueue.this.ClearNextTrack();

							pageIdx += pageSize;

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
							songs = p[0].GetTracks(pageIdx, pageSize,
									OrderBy.YEAR_RELEASED, "");
							if (Logger.D.IsEnabled)
								Logger.D.Write(this, "",
										"FOUND " + songs.length
												+ " songs for artist");

							// don't let this go on forever
							if (isCancelled()) {
								return added;
							}
						}
					}
					return added;
				} finally {
					try {
						if (pageIdx == 0)
							NowPlayingQueue.this.ClearNextTrack();

						NowPlayingQueue.this.updatePlaylistFromQueue();
					} catch (Throwable e) {

					}

					IsBusy = false;
				}
			}

			@Override
			protected void Completed(Integer result) {
				try {

					// a negative result means the queue reached its maximum size
					if (result < 0) {
						result = Math.abs(result);
							NowPlayingQueue.this
									.showToastMaxPlaylistSizeReached();
					}

					if (Logger.D.IsEnabled)
						Logger.D.Write(this, "",
								String.format("Added %d tracks.", result));

					if (result > 0) {
						if (result == 1) {
							PopText.show(Context, "One song added.",
									Toast.LENGTH_SHORT).show();
						} else {
							PopText.show(Context,
									String.format("%d songs added.", result),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						PopText.show(Context, "No Tracks Added.",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable e) {

				}
			}

		};

		task.setOnCompleteListener(complete);
		task.Start(artist);

	}

}
