package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.TrackNotFoundException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.ui.PopText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {
	public static Object _lock = new Object();
	public boolean IsBusy = false;
	
	private List<TrackPlayer> _currentQueue;
    private Playlist _playList;
    private Thread _backgroundPlaylistLoaderThread;
    
	private MyHandler _handler = null;
	
    private class PlayPlaylistArgs{
    	public Playlist playlist;
    	public boolean shuffle;
    	public int startIndex;
    	public boolean showPlayer;
    	public int seekTo;    	
    }
    
   	public interface OnGetTracks<T>{
   		public Track[] onGet(T folder, int offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException;
   	}
    
   	
    public void PlayFolder(final Context context, FolderItem folderToPlay, final boolean shuffle, final OrderBy.OrderByEnum sort, final long startFromTrackId){
    	LongTask<FolderItem, String, Playlist> task = new LongTask<FolderItem, String, Playlist>(context, "Loading folder songs to play...") {
			@Override
			protected Playlist DoWork(FolderItem... params) throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException {
				EventBus.QueueEvents().loading(true, "Starting folder playback", "Please wait...");
				GA.sendView("PlayFolder");
				
	            final FolderItem folder = params[0];
	            // A loader still filling a previous folder's playlist is interrupted first so it
	            // does not keep adding to the old playlist.
	            if (_backgroundPlaylistLoaderThread != null && _backgroundPlaylistLoaderThread.isAlive())
					_backgroundPlaylistLoaderThread.interrupt();
							            
				Stop("PlayFolder");
				ClearNextTrack();
				resetPlayingPosition();
	            	            	            
				TrackResponse r;
				// Only the first 50 tracks are fetched here so playback can start quickly. The
				// rest are loaded by the background thread below.
				if (shuffle)
	            	r = TrackService.ShuffleByFolder(params[0].GetId(), 0, 50, false);
	            else
	            	r = TrackService.GetListByFolder(folder.GetId(), 0, 50, sort);
				
				// get list of tracks
				Track[] tracksToAdd = r.Value(); 
				
				// An empty folder ends the task with an exception before the queue is touched any
				// further.
				if (tracksToAdd == null || tracksToAdd.length == 0)
					throw new Exception("No songs found for folder: " + folder.n);
				
	            // create playlist and add tracks
	        	Playlist playlist = Playlist.create(10, folder.n, folder, 0, 0, false, tracksToAdd[0]);
	        	playlist.addTracks(tracksToAdd);
	        	playlist.IsShuffled(shuffle);
	        	
	        	// allocate queue
	        	AllocateQueue(playlist);
	     
	        	
	        	// specified a starting track
				if (startFromTrackId > 0) {
					int pos = 0;
					boolean found = false;
					for (TrackPlayer player : _currentQueue) {
						if (player.get_Item().Track.id == startFromTrackId) {
							found = true;
							break;
						}
							
						pos++;
					}
					
					if (found)
						PlayFromPosition(pos);
					else
						PlayFromPosition(0);
				}
				else {
					PlayFromPosition(0);
				}
					
				playlist.UpdatePlayCount();
								
			    // load the rest of the folder's songs in the background
			    _backgroundPlaylistLoaderThread = new BackgrounLoadThread<FolderItem>("Loading songs from folder: " + folder.n, playlist, folder, new OnGetTracks<FolderItem>() {
					@Override
					public Track[] onGet(FolderItem folder, int offset) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
						// Pages use the same shuffle or sort choice as the first batch, so the
						// order stays consistent across pages.
						return shuffle ? TrackService.ShuffleByFolder(folder.GetId(), offset, 50, false).Value() : TrackService.GetListByFolder(folder.GetId(), offset, 50, sort).Value();
					}
				});
			    _backgroundPlaylistLoaderThread.start();
	            
	        	return playlist;
			}

			@Override
			protected void Completed(Playlist result) {
				EventBus.QueueEvents().loading(false, "", "");						
				EventBus.UIEvents().showPlayer();
			}	
		};
		task.Start(folderToPlay);		
	}
	
    public boolean CanMoveNext(){
    	// Repeat mode 1 always allows moving next. Otherwise a following queue entry must exist.
    	return (this.GetRepeatMode() == 1) ?  true : (getPlayingPosition() + 1) < this.Queue().size();
    }
    public boolean CanMovePrev(){
    	// a track that has played past position 15 can always move back
    	TrackPlayer player = get_CurrentTrack();
    	if (player != null && player.GetCurrentPosition() > 15)
    		return true;
    	else 
    		return getPlayingPosition() > 0;
    }
    
	public void PlayTrack(final Context context, long trackId) {
    	LongTask<Long, String, Playlist> task = new LongTask<Long, String, Playlist>(context, "Loading song to play...") {
			@Override
			protected Playlist DoWork(Long... params) throws Exception, TrackNotFoundException, ServerDataRequestException {
	        	GA.sendView("PlayTrack");
	            	            				
				Stop("PlayTrack");
				ClearNextTrack();
				resetPlayingPosition();
	        
				// load the track
				Track t = Track.Get(params[0]);
				Track[] tracks = { t };
	                    	
			    // create playlist and add tracks
				Playlist playlist = Playlist.create(10, t.n, t, 0, 0, false);
	        	playlist.addTracks(tracks);
	        	playlist.IsShuffled(false);
 	        	        	
	        	// allocate queue
	        	AllocateQueue(playlist);
	        	
	            // Playback starts only if allocation produced at least one queue entry.
	            if (Queue().size() > 0)
	            	PlayFromPosition(0);		 
	            	            	            
	        	return playlist;
			}
			
			@Override
			protected void Completed(Playlist result) {
	            if (Queue().size() > 0)
	            	EventBus.UIEvents().showPlayer();
			}		
		};
		task.Start(trackId);
	}
	
	public void PlayPlaylist(Context context, final Playlist playlist, final int startIndex, final boolean shuffle, final boolean showPlayer) {
		PlayPlaylistArgs args = new PlayPlaylistArgs();
		args.playlist = playlist;    
		args.startIndex = startIndex;
		args.shuffle = shuffle;
		args.showPlayer = showPlayer;
		
    	LongTask<PlayPlaylistArgs, String, PlayPlaylistArgs> task = new LongTask<NowPlayingQueue.PlayPlaylistArgs, String, PlayPlaylistArgs>(context, "Loading playlist songs to play...") {			
			@Override
			protected PlayPlaylistArgs DoWork(PlayPlaylistArgs... params) throws ServerDataRequestException, Exception {
				EventBus.QueueEvents().loading(true, "Starting playlist playback", "Please wait...");
				
				Stop("PlayPlaylist");
				ClearNextTrack();				
				resetPlayingPosition();
				
				// if we are in offline mode then change the playlist to an offline one
				 Playlist playlist = params[0].playlist;
				 
				 // Offline, any playlist whose Type() is not 2 is replaced with an offline copy.
				 // The copy's name gets the " (offline)" suffix only once.
				 if (WCFClient.IsOffline() && playlist.Type() != 2) {
					String offlinePlaylistName = (params[0].playlist.Name().endsWith("(offline)")) 
							? params[0].playlist.Name() : params[0].playlist.Name() + " (offline)";
					Playlist offlinePlayList = Playlist.create(10, offlinePlaylistName, params[0].playlist, true);
					
					// The queue is cleared before the offline copy becomes the current playlist
					// and is filled.
					clear(); // start afresh
					_playList = offlinePlayList;
					addPlaylistToOfflineQueue(playlist);
					
					params[0].playlist = offlinePlayList;
				 } else {
					 playlist.UpdatePlayCount(); // update play count online or offline 
					 
					 // A playlist of Type() 2 is copied locally first. The queue and play count
					 // then use the copy, and it is passed on to Completed.
					 if (playlist.Type() == 2) {
				        Playlist localPlaylist = Playlist.create(playlist);
				        if (localPlaylist == null)
				        	throw new NullPointerException("Failed to load Server playlist.");
				        
			        	localPlaylist.IsShuffled(params[0].shuffle);
			        	AllocateQueue(localPlaylist);
			        	setPlayingPosition(params[0].startIndex);
			        	localPlaylist.UpdatePlayCount();
			        	
			        	// continue with the local copy of the playlist
			        	params[0].playlist = localPlaylist;			        	
					 } else {
			        	playlist.IsShuffled(params[0].shuffle);
			        	AllocateQueue(params[0].playlist);
			        	setPlayingPosition(params[0].startIndex);
					 }
				 }
				
				return params[0];
			}
			
			@Override
			protected void Completed(PlayPlaylistArgs result) {	
				EventBus.QueueEvents().loading(false, "", "");
				// Playback starts on the UI-side completion, after DoWork has built the queue and
				// set the position.
				PlayFromPosition(result.startIndex);
				if (result.showPlayer)
					EventBus.UIEvents().showPlayer();
			}		
		};
		task.Start(args);
	}

	public void ResumePlaylist(Context context, Playlist playlist, final boolean showPlayer, final boolean autoPlay) {
		PlayPlaylistArgs args = new PlayPlaylistArgs();
		args.playlist = playlist;
		// -100 is the start index when no bookmarked track is matched. Completed here does not use
		// startIndex to start playback.
		args.startIndex = -100;
		args.shuffle = playlist.IsShuffled();
		args.showPlayer = showPlayer;
		args.seekTo = 0;
		
    	LongTask<PlayPlaylistArgs, String, PlayPlaylistArgs> task = new LongTask<NowPlayingQueue.PlayPlaylistArgs, String, PlayPlaylistArgs>(context, "Loading playlist songs to play...") {			
			@Override
			protected PlayPlaylistArgs DoWork(PlayPlaylistArgs... params) throws ServerDataRequestException, Exception {
				EventBus.QueueEvents().loading(true, "Resuming playlist playback", "Please wait...");
				
				Stop("ResumePlaylist");
				ClearNextTrack();
				resetPlayingPosition();
				
				Playlist playlist = params[0].playlist;
				playlist.UpdatePlayCount();
				
	        	AllocateQueue(params[0].playlist);
	        	
	        	// Resuming from the bookmark needs exactly two values, the track id and the
	        	// position. Any other length plays from the start.
	        	long[] bookmark = playlist.getBookmark();
	        	// [0] = trackid, [1] = bookmark location
	        	if (null != bookmark && bookmark.length == 2) {
			        // look for track in current queue with id and set as start position
				    int len = Queue().size();
				    for (int i = 0; i < len; i++) {
				    	TrackPlayer item = _currentQueue.get(i);
				    	if (item.get_Item().Track.id == bookmark[0]) {
				    		params[0].startIndex = i;
				    		params[0].seekTo = (int) bookmark[1];
				    		
				    		setPlayingPosition(params[0].startIndex);
				    		if (autoPlay)
				    			PlayFromPosition(params[0].startIndex);				    		
				    		
						    if (params[0].seekTo > 0) {
								try {
									// found a bookmark position to seek to...wait at most 5 seconds for playback to begin
									for (int wait = 0; wait < 5; wait++) {
										Thread.sleep(1000);
										if (get_CurrentTrack().isAborted)
											break;
										
										Logger.V.Write(this, "", "Waiting for prepare state...");
										if (get_CurrentTrack().isPrepared())
											break;
									}
									
									// If preparation did not finish within the wait, the bookmark
									// position is dropped rather than seeking early.
									if (get_CurrentTrack().isPrepared() && get_CurrentTrack().isSeekable()) {
										Logger.D.Write(this, "", String.format("BOOKMARK: Restoring bookmark to %d", params[0].seekTo));
										EventBus.MediaButtonEvents().seek(params[0].seekTo);
									}
								}
								catch (Throwable e) {
									e.printStackTrace();
								}
						    }
				    		
					        // The loop returns on the first match. If no queued track has the
					        // bookmarked id, nothing sets the position and playback is not
					        // started.
					        return params[0];
				    	}
				    }				        
				} else {
					// no bookmark, so play from start
					setPlayingPosition(0);
					
					if (autoPlay)
						PlayFromPosition(0);					
				}
				
				return params[0];
			}
			
			@Override
			protected void Completed(PlayPlaylistArgs result) {	
				EventBus.QueueEvents().loading(false, "", "");
				if (result.showPlayer)
					EventBus.UIEvents().showPlayer();
			}		
		};
		task.Start(args);
	}

	public void showToastMaxPlaylistSizeReached() {
		_handler.obtainMessage(-1000).sendToTarget();
	}

	public void AddToNowPlaying(Context context, Track track, boolean toEndOfList) {
		List<Track> tracks = new ArrayList<Track>();
		tracks.add(track);
		
		AddToNowPlaying(context, tracks, toEndOfList);
	}

	public void AddToNowPlaying(Context context, List<Track> tracks, boolean toEndOfList) {
		if (EnsureQueue("AddToNowPlaying")) {
			LongTask<List<Track>, Integer, Integer> task = new LongTask<List<Track>, Integer, Integer>(context, "Adding tracks to queue...") {
				@Override
				protected Integer DoWork(List<Track>... params) throws UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception {
					try {
						synchronized(_lock) {
							IsBusy = true;
							
							List<Track> tracks = params[0];
							int totalAdded = 0;
														
							// first trip through to see if any tracks can be added							
							int total = tracks.size();
							for (Track t : tracks) {
								// does track already exist in queue?
								for (TrackPlayer player : Queue()) {
									if (player.get_Item().Track.id == t.id) {
										// A track already in the queue is marked with id -1 and is
										// not counted in total. Later loops skip any id <= 0, so
										// each duplicate is inserted at most zero times.
										t.id = -1;
										total--;
										break;
									}
								}								
							}
							
							if (total > 0) {
								try {
									// add after the current position or at the end
									int pos = getPlayingPosition();
									// With toEndOfList the expand count is 0, otherwise it is the
									// number of new tracks. The returned value seeds the
									// PlaylistItemId of each added item, which is incremented once
									// per inserted track.
									long nextItemId = expand( toEndOfList ? 0 : total); // expand queue to accomodate tracks
									
									// An empty name on the first track means only ids were
									// supplied, so full tracks are fetched by id. Every track,
									// including a skipped duplicate, appends a "." separator. For
									// example, ids 5, -1, 9 give "5..9.".
									if (TextUtils.isEmpty(tracks.get(0).n)) {
										StringBuilder ids = new StringBuilder();
										
										for (Track t : tracks) { 
											if (t.id > 0)
												ids.append(t.id);
											ids.append(".");
										}
										
										// partial set of tracks. retreive full tracks from the server
										Track[] fullTracks = WebApiTrack.GetListById(ids.toString());
										// The fetched list replaces the caller's list. Any id <= 0
										// in the fetched tracks is still skipped below.
										tracks = Arrays.asList(fullTracks);
										
										if (Logger.D.IsEnabled)
											Logger.D.Write(this, "", "Total number of tracks loaded: " + fullTracks.length);
									}
									
									for (Track t : tracks) {										
										// skip tracks found in the queue during the duplicate check
										if (t.id <= 0)
											continue;
				        				
										PlaylistItem newItem = new PlaylistItem();
										newItem.PlaylistId = _playList.Id();
										newItem.Track = t;
										newItem.PlaylistItemId = nextItemId++;
										
										// pos is advanced before insertion, so the first new track
										// lands right after the playing one. For example, playing
										// at 3, new tracks go to 4, 5, 6. A position of -1 appends
										// instead.
										pos++;
										totalAdded++;
										// A false result means the playlist size limit was hit.
										// The count is returned negated so Completed can tell this
										// apart: three added then the limit gives -3.
										if (AddToQueue ( toEndOfList ? -1 : pos,  new TrackPlayer(newItem)) == false)
											return totalAdded *-1; // reached max number of tracks in playlist
									}
								}
								finally {
				            		// Mid-queue inserts change what follows the current track, so
				            		// the prepared next track is cleared. Appending at the end
				            		// leaves it valid.
				            		if (!toEndOfList)
				            			ClearNextTrack(); // since queue may have changed contents around next track, it shoul be cleared						
				            		updatePlaylistFromQueue(); // update playlist from current queue
								}
								
								return totalAdded;
							}
					   }
					}
					finally {
						// IsBusy is reset in this outer finally so it clears on every exit path,
						// including the early negative return and any exception.
						IsBusy = false;
					}
					
					return 0;
				}
	
				@Override
				protected void Completed(Integer result) {
					try {					
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", String.format("Added %d tracks.", result));
						
						// A negative count signals the size limit. The absolute value is still the
						// number of songs added, so both the toast and the count message are
						// shown.
						if (result < 0) {
							result = Math.abs(result);
							showToastMaxPlaylistSizeReached();
						}
						
						if (result > 0)
							if (result == 1)
								PopText.show(Context, "One song added.", Toast.LENGTH_SHORT).show();
							else
								PopText.show(Context, String.format("%d songs added.", result), Toast.LENGTH_SHORT).show();
						else
							PopText.show(Context, "No Tracks Added.", Toast.LENGTH_SHORT).show();					
					}
					catch (Throwable ignored) {}
				}		
			};
			task.Start(tracks);     
		}
	}  

	public void AddFavoriteSongsToNowPlaying(Context context, boolean toEndOfList) {
		if (EnsureQueue("AddFavoriteSongsToNowPlaying")) {
			LongTask<String, String, Integer> task = new LongTask<String, String, Integer>(context, "Adding favorite tracks to queue...") {
				@Override
				protected Integer DoWork(String... params) throws ServerDataRequestException {
					long nextPlaylistItemId = -1;
					int offset = 0;
					int totalAdded = 0;
					final int limit = 50;
		        								
					try {
						synchronized(_lock) {
							IsBusy = true;
							// Favorites are read in pages of limit (50) songs starting at offset.
							// The loop below keeps requesting pages until one comes back null or
							// empty.
							TrackResponse r = TrackService.ShuffleAllFavoriteSongs(offset, limit);
							Track[] tracks = r.Value();
							if (Logger.D.IsEnabled) {
								Logger.D.Write(this, "", "FOUND " + tracks.length + " songs for artist");
							}
							
				        	while (tracks != null && tracks.length > 0) {
							    // Cancellation is checked between pages and tracks. What was added
							    // so far stays in the queue and is reported.
							    if (this.isCancelled()) return totalAdded; // cancelled 
								// check for duplicates								
								int total = tracks.length;
								
								for (Track t : tracks) {
									if (this.isCancelled()) return totalAdded; // cancelled 
									
									// does track already exist in queue?
									for (TrackPlayer player : Queue()) {
										if (player.get_Item().Track.id == t.id) {
											t.id = -1;
											total--;
										}
									}										
								}
								
					            if (Logger.D.IsEnabled) {
									Logger.D.Write(this, "", "ABOUT TO LOAD  " + total + " songs");
								}
					            
					            if (total > 0) {		    	
					        	    // When appending, pos stays -1 for every track. Otherwise it
					        	    // is advanced before each insert, so the tracks follow the
					        	    // current one in order.
					        	    int pos = (toEndOfList) ? -1 : getPlayingPosition();
					        	    
	
					        	    // Only the first page calls the one-argument expand. Later
					        	    // pages pass the running nextPlaylistItemId so item ids
					        	    // continue without restarting.
					        	    if (offset == 0)
					        	    	nextPlaylistItemId = expand(toEndOfList ? 0 : total);
					        	    else
					            	    nextPlaylistItemId = expand(nextPlaylistItemId, toEndOfList ? 0 : total);
					                
					        	    for (Track t : tracks) {
					        	    	// skip any negative id tracks since we found during duplicate check
					        	    	if (t.id <= 0)
					        	    		continue;
					        	    	
					        	    	if (!toEndOfList)
					        	    		pos++;
					        	    	
					        			PlaylistItem newItem = new PlaylistItem();
					        			newItem.PlaylistId = _playList.Id();
					        			newItem.Track = t;
					        			newItem.PlaylistItemId = nextPlaylistItemId++;
					        			
					        			totalAdded++;
					        			if (AddToQueue ( toEndOfList ? -1 : pos,  new TrackPlayer(newItem)) == false)
					        				return totalAdded *-1; // reached max number of tracks in playlist
					        		}
					                
					                publishProgress(String.format("Added %d songs", totalAdded));
					            }
					            
					            // The next track is cleared after the first batch only. Later
					            // pages go after the songs already inserted.
					            if (offset == 0)
					            	ClearNextTrack(); // clear the queued next track after the first batch
					            
					            offset += limit;
					            if (this.isCancelled()) return totalAdded; // cancelled
					            
						        r = TrackService.ShuffleAllFavoriteSongs(offset, limit);
								tracks = r.Value();
								if (Logger.D.IsEnabled) {
									Logger.D.Write(this, "", "FOUND " + tracks.length + " songs for artist");
								}
						        
						        if (this.isCancelled()) return totalAdded; // cancelled						        
				            }
						}
					}				
				    finally {
				    	try {
			            	// offset is still 0 only if no batch finished, so the next track is
			            	// cleared here in that case too.
			            	if (offset == 0)
			            		ClearNextTrack(); // clear the queued next track if no batch was loaded						
		            		updatePlaylistFromQueue(); // update playlist from current queue
						}
						catch (Throwable ignored) {}

						// Errors from the cleanup above are swallowed so IsBusy is always reset.
						IsBusy = false;		
				    }										
					
					return totalAdded;
		        }

				@Override
			    protected void Completed(Integer result) {	
					try {
						if (result < 0) {
							result = Math.abs(result);
							showToastMaxPlaylistSizeReached();
						}						
						
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", String.format("Added %d tracks.", result));
						
						if (result > 0)
							if (result == 1)
								PopText.show(Context, "One song added.", Toast.LENGTH_SHORT).show();
							else
								PopText.show(Context, String.format("%d songs added.", result), Toast.LENGTH_SHORT).show();
						else
							PopText.show(Context, "No Tracks Added.", Toast.LENGTH_SHORT).show();	
					}
					catch (Throwable ignored) {}	        	
		        }		
			};
			task.Start();
		}
	}

}
