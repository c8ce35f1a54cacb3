package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.events.EventBus;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {

	// ======================================================
	// PUBLIC
	// ======================================================

	public TrackPlayer getById(long trackId) {
		TrackPlayer selectedPlayer = null;

		int len = this.Queue().size();

		for(int i=0; i<len; i++) {
			TrackPlayer player = this.Queue().get(i);
			if(player == null || player.get_Item() == null || player.get_Item().Track == null)
				continue;
			if(player.get_Item().Track.id == trackId) {
				selectedPlayer = player;
				break;
			}
		}

		return selectedPlayer;
	}

	public TrackPlayer                      CurrentlyDownloadedTrack;
	public boolean                          Crossfading;
    private TrackPlayer _currentTrack;
    
    private List<TrackPlayer>               _currentQueue;
    private TrackPlayer                     _nextTrackPrepare;
    private int             _nextPosition;
    private boolean			_buttonsBlocked;
    
    private int				_errorCount;
    private CheckConnectionThread _checkConnectionOnError;
    
    private Playlist                       _playList;

	public int SleepInterval = -1; // No Sleep
	private MyHandler _handler = null;
    
    // ---------------------------------------------------------------------------------------------------------------------
    // next and previous index of the track to be played
    private int GetNextIndex() {
        return _getNextIndex(getPlayingPosition());
    }
    private int _getNextIndex(int fromPos) {
        if(Logger.V.IsEnabled)
        	Logger.V.Write(this, "", String.format("Getting next from %d", fromPos));
    	int retValue;

        retValue = fromPos + 1;

        switch(GetRepeatMode()){
            case 1:
                if (retValue >= Queue().size()) retValue = 0;
                
                // REPEAT ALL Mode
                if(Logger.D.IsEnabled)
                	Logger.D.Write(this, "", "Repeating list");                
                break;

            case 2: 
            	if(Logger.D.IsEnabled)
                	Logger.D.Write(this, "", "Repeating track");

            	break; 
            default:
            	break;
        }

        if (retValue >= Queue().size()) retValue = -1; // No more tracks

        if (retValue >= 0)
        {
            TrackPlayer player = Queue().get(retValue);
            // Entries with a negative status are skipped by recursing from that index; in
            // repeat-all mode this recursion wraps around, so a queue in which every entry has a
            // negative status never returns.
            if (player.get_Item().GetStatus() < 0) retValue = _getNextIndex(retValue);
        }

        return retValue;
    }

    private int GetPrevIndex() {
        return _getPrevIndex(getPlayingPosition());
    }
    private int _getPrevIndex(int fromPos) {
    	int retValue;

        retValue = fromPos - 1;

        if (retValue >= 0)
        {
            TrackPlayer player = Queue().get(retValue);
            // Tracks with a negative status are skipped going backwards as well; this reaches -1
            // once index 0 is passed, and -1 means there is no previous track.
            if (player.get_Item().GetStatus() < 0) retValue = _getPrevIndex(retValue);
        }

        return retValue;
    }

    // TODO: make a full _playList interface and move the following logic into the _playList object
    private void set_shuffled(boolean shuffled) {
        try {
            _playList.IsShuffled(shuffled);
            if (shuffled) //Shuffle the list, if it has more than one track
            {
                if (Queue().size() > 1) {
                	List<TrackPlayer> list = new ArrayList<TrackPlayer>();
                	for(int i=0; i<Queue().size(); i++) {
                		list.add(Queue().get(i));
                	}
                    Collections.shuffle(list);

                    if(Logger.D.IsEnabled)
                    	Logger.D.Write(this, "", String.format("Setting _playlist to (list): %d", list == null ? -1 : list.size()));
                    // The queue list is rebuilt from a copy, so the shuffle never changes the
                    // entries held by _playList.
                    Queue().clear();
                    _currentQueue = null;
                    _currentQueue = list;
                    EventBus.QueueEvents().queueChanged();
                }
            } else {
            	// Rebuild the queue from the playlist
            	AllocateQueue(_playList);
            	EventBus.QueueEvents().queueChanged();
            }
        } catch (ServerDataRequestException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public boolean is_shuffled() {
        return _playList != null ? _playList.IsShuffled() : false;
    }

    public void ToggleShuffle()
    {
    	try {
    		PauseImpl(true);

        	TrackPlayer current = this.get_CurrentTrack();
        	// Id 0 stands for no current track.
        	long currentTrackId = 0;
        	if(current != null)
        		currentTrackId = current.get_Item().Track.id;
        	
	        this.Pause(true);    
	        
	        if (!this.is_shuffled()) {
	            if(_playList != null)
	                _playList.IsShuffled(true);
	            this.set_shuffled(true);
	        } else {
	            if(_playList != null)
	                _playList.IsShuffled(false);
	            this.set_shuffled(false);
	        }
	        
	        // Find new position of same track currently in player
	        int len = this.Queue().size();
	        int pos = 0;
	        for(int i=0; i<len; i++) {
	        	TrackPlayer p = this.Queue().get(i);
	        	// When the current track is missing from the new order, pos remains 0 and playback
	        	// starts from the top.
	        	if(p.get_Item().Track.id == currentTrackId) {
	        		pos = i;
	        		break;
	        	}
	        }
	
	        this.PlayFromPosition(pos);
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
	
	void OnFadeoutStarted(final TrackPlayer track) {
		
	}
	
    void OnPlayComplete(final TrackPlayer track, boolean withError) {
    	try {
        	// Event handler for track completion. A set NextPlayer means the next player
        	// is already prepared and takes over as the current track.
        	
        	if(track != null && track.get_Item() != null) {
        		try { InteractionLogging.Action(NowPlayingQueue.class, "TrackPlayer", "OnPlayComplete", track.get_Item().Track); } catch(Throwable th) {}
        	} else {
        		try { InteractionLogging.Action(NowPlayingQueue.class, "TrackPlayer", "OnPlayComplete"); } catch(Throwable th) {}
        	}

	        // -999 is the sleep-timer sentinel, while -1 means no sleep; playback stops at the end
	        // of this track, and both this player and any attached next player are aborted so
	        // neither keeps playing.
	        if (SleepInterval == -999) // sleep mode if the value is -999
	        {
	        	if(track != null && track.NextPlayer != null)
	        		track.NextPlayer.abort("Timer");
	            Pause(true);
	            // track is not null-checked here, unlike the line above, so a null track in sleep
	            // mode ends in the outer catch.
	            track.abort("Timer");
	            ClearNextTrack();
	            return;
	        }
	        
	        if(GetRepeatMode() == 2) {
	        	if(Logger.D.IsEnabled)
	        		Logger.D.Write(this, "", String.format("Track %s starting from the beginning.", track.get_Item().Track.n));
	        	
	        	// The position is captured before the delay, so the replay starts at the index
	        	// that was current when the track ended.
	        	final int pos = this.getPlayingPosition();
	        	_repeatTask = new LongTask<Integer, String, Integer>(String.format("Starting playback from position: %d", pos)) {
					@Override
					protected Integer DoWork(Integer... params) throws Throwable {
						// The one-second wait runs on the task's worker; Completed then restarts
						// the same position and clears _repeatTask.
						Thread.sleep(1000);
						return params[0];
					}

					@Override
					protected void Completed(Integer result) {
			        	try {
							PlayFromPosition(result);
						} catch (Exception e) {
							Logger.Error.Write(e);
						}
			        	_repeatTask = null;
					}
	        	};
	        	
	        	_repeatTask.Start(pos);        	
	        }
	        else {	        	
		        // Only the finished player that is still current, outside a crossfade, advances
		        // the queue; a completion from a replaced or faded-out player is ignored.
		        if (_currentTrack == track && !Crossfading) {
		            TrackPlayer nextTrack = null;
		            if (track.NextPlayer != null) {
		            	// The next player was already attached to the finished track; it takes over
		                nextTrack = track.NextPlayer;
		                // _nextPosition is set together with _nextTrackPrepare, so it holds the
		                // queue index of the attached next player.
		                setPlayingPosition(_nextPosition);
		                this.set_CurrentTrack(nextTrack);
		                track.NextPlayer.IsPlaying("OnPlayComplete", true);
		                track.NextPlayer = null;
		                // -1 marks that no prepared next position is pending.
		                _nextPosition = -1;
		                if(Logger.I.IsEnabled)
		                	Logger.I.Write(this, "", "Next track is set. Expecting it to start playing: " + nextTrack.get_Item().Track.n);
		            }
		            else if(_nextTrackPrepare != null) {
		                // The next track was prepared but never attached to the finished player,
		                // so it is started directly here.
		                _nextTrackPrepare.Play(GetContext(), true);
		                if(Logger.I.IsEnabled)
		                	Logger.I.Write(this, "", "Player Next track not set. Playing own next track: " + _nextTrackPrepare.get_Item().Track.n);
		                nextTrack = _nextTrackPrepare;
		                setPlayingPosition(_nextPosition);
		                this.set_CurrentTrack(nextTrack);
		            }
		
		            if (nextTrack != null) //Move our set up to the next track
		            {
                        if(Logger.D.IsEnabled)
                        	Logger.D.Write(this, "", "nextTrack is set");		            	
		                _nextTrackPrepare = null;		                
		            }
		            else { //We need to start a new round, if there's another track to move to - or if we are top repeat
		                int pos = GetNextIndex();
		                if(Logger.D.IsEnabled)
		                	Logger.D.Write(this, "", String.format("nextTrack was not set. Getting position: %d", pos));		            	
		                
		                nextTrack = null;
		                if (pos >= 0) nextTrack = Queue().get(pos);
		                if (nextTrack != null) {
		                	Logger.D.Write(this, "", "nextTrack found");	                    
		                    setPlayingPosition(pos);
		                    this.set_CurrentTrack(nextTrack);
		                    _currentTrack.Play(GetContext(), true);
		                }
		                else {
		                	// No track to pick, the end of the list is reached
		                	Logger.Warn.Write(this, "", "nextTrack NOT found");
		                	if(Logger.D.IsEnabled)
		                		Logger.D.Write(this, "", "Rasing Queue Changed event");
		                    // State 2 is raised when the end of the queue is reached with nothing
		                    // left to play.
		                    SetState(2, track, "OnPlayComplete");
		                }
		            }
		        }
	        }
    	} catch(Exception ex) {
    		Logger.Error.Write(ex);   		
    	}
    }
    
    void OnError(String message) {
		_handler.obtainMessage(2, 0, 0, message).sendToTarget();
    }
    
    void OnWarning(final String message) {
    	_handler.obtainMessage(20, message).sendToTarget();
    }
	
	private boolean OnError(Track failedTrack, String msg) {
		_errorCount++;
		boolean retVal = false;
		// Up to five failures only report the track and return true; the sixth and later failures
		// stop playback, or pause it when the connection was lost during playback.
		if(_errorCount > 5) {
			_handler.obtainMessage(2, "Too many errors. Playback is stopped.").sendToTarget();
			// Stopping is done when offline mode is on, nothing is playing, or the internet is
			// still reachable, since those failures are not caused by a dropped connection;
			// otherwise a pause plus a connection-watching thread lets playback resume later.
			if(WCFClient.IsOffline() || !IsPlaying() || WCFClient.isInternetAvailable()) {
				Stop("OnError");
			}
			else {
				_handler.obtainMessage(2, "Lost Internet Connection. Playback is paused until connection is restored.").sendToTarget();
				Pause(false);
				_checkConnectionOnError = new CheckConnectionThread();
				_checkConnectionOnError.start();
			}
		}
		else {
			_handler.obtainMessage(2, String.format("Track '%s' failed: %s", failedTrack.n, msg)).sendToTarget();
			retVal = true;
		}
		return retVal;
	}

	private void stopCheckConnectionThread() {
		try {
			if(_checkConnectionOnError != null)
				_checkConnectionOnError.interrupt();
		} catch(Throwable th) {	} 

		// The field is cleared even when interrupt throws, so a later call never interrupts the
		// same thread twice.
		_checkConnectionOnError = null;		
	}

	boolean IsGapless() {
		// Mode 2 (gapless) returns true, mode 1 (crossfade) returns false.
		// In "Auto" mode, mixes and shuffled queues are not gapless.
		boolean result = true;
		// The crossfade preference reads 2 for gapless, 1 for crossfade and any other value for
		// auto.
		if(Preferences.Current().CrossfadeMode() != 2) {
			if(Preferences.Current().CrossfadeMode() == 1) {
				result = false;
			} else { // Menu is "AUTO"
				if(IsMix() || is_shuffled())
					result = false;
			}
		}
		
		return result;
	}
	
    private void OnTrackBusy(TrackPlayer track, boolean busy) {
    	try {
        	if(Logger.Warn.IsEnabled)
        		Logger.Warn.Write(this, "", String.format("----- BUSY? %b -----", busy));
        	if(!busy) {
        		// Only the player matching the prepared next track becomes the next player of the current one
        		if (_nextTrackPrepare != null) {
        			TrackPlayer currentPlayer = this.get_CurrentTrack();
        			// A next player is chained only for gapless hand-off; when crossfade applies,
        			// or there is no current player, the next track is started separately.
        			if(currentPlayer == null || CanCrossfade()) {
        				Logger.I.Write(this, "", "No next Player is set because either not mix or not shuffled");
        				return;
        			}
        			
        			// A busy signal from a player that is not the prepared next track must not be
        			// chained, so the track ids are compared first.
        			if(track.get_Item().Track.id == _nextTrackPrepare.get_Item().Track.id) {
        				currentPlayer.setNextPlayer(track);
					} else {
						Logger.I.Write(this, "", "No next Player is set because id does not match");
					}
        		}
        	}
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }

    void OnDownloadProgress(TrackPlayer track) {
    	if(track.isDownloading) {
    		_handler.obtainMessage(8, track).sendToTarget();
    	}
    }
    
    void OnEndingMonitorTick(TrackPlayer track) {
    	_handler.obtainMessage(10, track).sendToTarget();
    }
    
    void OnDownloadFailed(TrackPlayer player, String msg) throws Exception {
    	try {
    		OnError(msg);
    		if(player != null) {
	    		TrackPlayer cPlayer = this.get_CurrentTrack();
	    		// A failed download for the track now playing skips ahead; a failure on any other
	    		// player discards it, and also unchains it when it was the prepared next track.
	    		if(IsPlaying() && cPlayer!= null && cPlayer.get_Item().Track.id == player.get_Item().Track.id)
	    			PlayNextTrackImpl();
	    		else {
		    		if(cPlayer != null && _nextTrackPrepare != null && _nextTrackPrepare.get_Item().Track.id == player.get_Item().Track.id) {
		    			this.ClearNextTrack();
		    			cPlayer.setNextPlayer(null);
		    			_nextTrackPrepare = null;
		    		}
		    		
		    		player.abort("Failed to Download");
	    		}
    		}
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }
    
    void OnDownloadComplete(final TrackPlayer player) {
    	if(Logger.V.IsEnabled)
    		Logger.V.Write(this, "", "-------------- DOWNLOADED");
    	
    	try {
			_handler.obtainMessage(9, player).sendToTarget();
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }

    void OnPrepareComplete(final TrackPlayer player) {
    	// (1) in gapless playback, assigns the prepared next track as the current player's next player
    	// (2) starts downloading further tracks once the prepared next track is not downloading
    	
    	if(!CanCrossfade() && IsGapless()) {
    		if(this._nextTrackPrepare != null && this._nextTrackPrepare.get_Item() != null && this._nextTrackPrepare.get_Item().Track != null &&
    		  player != null && player.get_Item() != null && player.get_Item().Track != null &&
    		  player.get_Item().Track.id == this._nextTrackPrepare.get_Item().Track.id) {
					TrackPlayer current = get_CurrentTrack();
					if(current != null && current != player)
						try {
							current.setNextPlayer(player);
						} catch (Exception e) {
							e.printStackTrace();
						}
    		}
    	}
    	
    	// ------------------------------------------------------------------------------------------------------------------    	
    	// It's possible this download is the _nextPlayer or a "cached" prior copy of it.
    	if(!player.isDownloading && this._nextTrackPrepare != null && this._nextTrackPrepare == player) {
    		ThreadWithParameter<TrackPlayer> downloadThread = new ThreadWithParameter<TrackPlayer>("DownloadMore", player) {
				@Override
				protected void OnRun(TrackPlayer parameter) {
					downloadMore("OnPrepareComplete", parameter);
				}
    		};
    		
    		downloadThread.start();
    	}
    }
        
    void OnDownloadStarted(TrackPlayer player) {
    	synchronized (_downloadStatusLock) {
	    	// The latest started download replaces the previous one; a restart of the same track
	    	// id keeps the existing player object.
	    	if(CurrentlyDownloadedTrack == null) 
	    		CurrentlyDownloadedTrack = player;
	    	else if(CurrentlyDownloadedTrack.get_Item().Track.id != player.get_Item().Track.id) {
	    		CurrentlyDownloadedTrack = player;
	    	}
    	}
    }
    
    /**
     * The lock is static, so download-status updates are serialized across all queue instances.
     */
    private static Object _downloadStatusLock = new Object();
    void OnDownloadEnded(final TrackPlayer player) {
    	try {
	    	synchronized (_downloadStatusLock) {
				if(CurrentlyDownloadedTrack != null) {
					if(CurrentlyDownloadedTrack.get_Item().Track.id == player.get_Item().Track.id)
						CurrentlyDownloadedTrack = null;
				}
	    	}
    	}
    	finally {
    		// Caching continues from every non-aborted ended download, which chains downloads
    		// ahead through the queue.
    		if(!player.isAborted)
    			(new ThreadWithParameter<TrackPlayer>("OnDownloadEnded", player) {
					@Override
					protected void OnRun(TrackPlayer parameter) {
						downloadMore("OnDownloadEnded", parameter);
					}
    			}).start();
    		else
	    		Logger.Error.Write(this, "", "Cannot start download for next player because this one is aborted: " + player.get_Item().Track.n);
    	}
    }
    
    LongTask<Integer,String,Integer> _repeatTask;

	private void downloadMore(String who, final TrackPlayer player) {
		boolean isWiFi = WCFClient.isWiFiAvailable(GetContext());
		// Streaming players and offline mode never pre-download.
		if(player.IsStreaming() || WCFClient.IsOffline())
			return;
		
		// When paused, caching only continues on Wi-Fi with continuous Wi-Fi caching enabled.
		if(!IsPlaying() && !(isWiFi && Preferences.Current().ContinuousWiFiCache()))
			return;
			
		try {
			// Off Wi-Fi, caching ahead starts only from the fourth queue position onward (index
			// 3).
			if(isWiFi || getPlayingPosition() >= 3) {
				QualityEnum quality = Preferences.Current().GetQuality(isWiFi, false);
				
				// Find the queue position of this player's track
	        	int pos = -1;
	        	int len = this.Queue().size();
	        	long trackId = player.get_Item().Track.id;
	        	for(int i=0; i<len; i++) {
	        		TrackPlayer p = this.Queue().get(i);
	        		if(p.get_Item().Track.id == trackId) {
	        			pos = i;
	        			break;
	        		}
	        	}			        

				if(Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Current Position: " + pos);
				if(Logger.D.IsEnabled)
					Logger.D.Write(this, "", "Playing Position: " + getPlayingPosition());
				
				// When the ended download is the current track and nothing is playing, the next
				// track is prepared instead of more being downloaded.
				if(pos == getPlayingPosition()) {
					if(!this.IsPlaying()) {
						// Not playing but still downloading: prepare the next track for playback
						pos = GetNextIndex();
						if (pos >= 0) {
							final TrackPlayer track = this.Queue().get(pos);
							if(track != null) {
								if(Logger.Warn.IsEnabled)
									Logger.Warn.Write(this, "", "Preparing next track at index: " + pos);
								this._nextTrackPrepare = track;
								_nextPosition = pos;								
								
								int audioSessionId = -1; 
								// In gapless mode the next track shares the current player's audio
								// session; -1 means no shared session.
								if(player != null && IsGapless())
									audioSessionId = player.GetAudioSessionID();
							
								this._nextTrackPrepare.PrepareAt50Pct(GetContext(), audioSessionId);
							}
						}
					}
				} else if(pos < getPlayingPosition() + Preferences.Current().GetCacheBufferSize()) {
					int nextToDownload = _getNextIndex(pos);
					
					// Stops when the chain has wrapped back to the playing track in repeat-all
					// mode, or has reached the end.
					if(nextToDownload == getPlayingPosition() || nextToDownload < 0)
						return;
					
					TrackPlayer trackToDownload = this.Get(nextToDownload);

					trackToDownload.Quality = quality;
					StreamInfo streamInfo = WebApiTrack.GetStreamInfo(trackToDownload.get_Item().Track);
					TrackPlayer.DownloadModeEnum downloadedState = trackToDownload.EnsureDownloaded(false, GetContext(), quality, streamInfo);
					// Only a completed download continues the chain; any other download state
					// leaves the rest of the chain to OnDownloadEnded.
					if(downloadedState == TrackPlayer.DownloadModeEnum.Downloaded){
						(new ThreadWithParameter<TrackPlayer>("DownloadMore", trackToDownload) {
							@Override
							protected void OnRun(TrackPlayer parameter) {
								downloadMore("downloadMore", parameter);
							}
						}).start();
					}
				}
			}
		} catch(Throwable th) {
			Logger.Error.Write(th);
		}
	}
	
	void OnFlipToMp3(TrackPlayer track) {
		_handler.obtainMessage(90, track).sendToTarget();
    }
        
    // Start playback at selected position in _playList
    public void PlayFromPosition(int position)
    {
    	stopCheckConnectionThread();
    	
    	TrackPlayer nTrack = null;

    	try {
	        int pos = position;

	        // The old prepared next player is cleared first, because it was chosen for the old
	        // position and would start the wrong track.
	        this.ClearNextTrack(); // Clear Next Player to establish new next track instance based on which track was selected
	
	        if (pos >= 0 && pos < Queue().size()) nTrack = Queue().get(pos);
	        if (nTrack != null) {
	            TrackPlayer currentTrack = this.get_CurrentTrack();
	            if(currentTrack != null && currentTrack != nTrack) {
	                if(currentTrack.IsPlaying() && Preferences.Current().IsTrackChangeCrossfade()) {
		                currentTrack.Fadeout(MusicPlayer.FadeInSpeed.Fast);
		                // During a crossfade the fading player is no longer the current track, so
		                // its completion will not advance the queue.
		                _currentTrack = null;
	                } else {
		                currentTrack.Pause();
		                currentTrack.abort("PlayFromPos");
	                }
	            }
	            
	            setPlayingPosition(position);
	            this.set_CurrentTrack(nTrack);
	            
	            // Skipping the fade-in is requested only when track-change crossfade is off.
	            nTrack.Play(GetContext(), !Preferences.Current().IsTrackChangeCrossfade()); 
	            SetState(1, nTrack, "PlayFromPos");
	            
	            // A prepared player for the selected track is not aborted, since it may be the one
	            // now playing.
	            if(_nextTrackPrepare != null && _nextTrackPrepare.get_Item().Track.id != nTrack.get_Item().Track.id) 
	            	_nextTrackPrepare.abort("ClearNextTrack");
	            _nextTrackPrepare = null;
	            
	            // If the currently downloaded one is the one we jumped to, then no problem
	            // Otherwise, abort the previously downloaded track
	            if (CurrentlyDownloadedTrack != null && CurrentlyDownloadedTrack.get_Item().Track.id != nTrack.get_Item().Track.id) {
	            	CurrentlyDownloadedTrack.abort("PlayFromPosition");
	            	CurrentlyDownloadedTrack = null;
	            }
	        }
    	} catch(Throwable th) {
    		Logger.Error.Write(th);
    	}
    }
    
    private void NextTrack()
    {
        // Advance unless this is the last track, except in repeat-all mode; not while crossfading

        if(!_buttonsBlocked) {
            // At the last track, only repeat-all mode (1) advances; the button lock and an active
            // crossfade block the skip.
            if(getPlayingPosition() + 1 < size() || GetRepeatMode() == 1) {
                if(!Crossfading) {
                    PlayNextTrackImpl();
                }
            }
        }
    }
}
