package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.TrackNotFoundException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.lastfm.WebApiLastFmService;
import com.calrazo.homedj.wcf.Service;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.ui.PopText;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {

	private Context _context;
	
	public static Object _lock= new Object();
	private Playlist _playList;
	private int _nextPosition;
	private int _shuffledPosition= 0;
	private int _playingPosition;
	
	private Timer _positionCheckTimer;
	private Track _addedFileTrack;

	public boolean Crossfading;

	public boolean IsBusy;
	private TrackPlayer _currentTrack;
	private TrackPlayer _nextTrackPrepare;
	public int LeftToPlay;
	private boolean _buttonsBlocked;
	public int SleepInterval= -1;
	private boolean _playingPositionChangedRev= true;
	
	public int size() {
		if (Playlist()!=null && Playlist().Type()==20) {
			return Playlist().MixStyle();
		}

		return Queue().size();
	}
	
    public void AddToNowPlaying(final Context context, final FolderItem folder, final OrderBy.OrderByEnum sortOrder, final boolean endOfList, LongTask.OnLongTaskComplete<Integer> onComplete){
        if(EnsureQueue("AddToNowPlaying")){
            LongTask<FolderItem, String, Integer> task = new LongTask<FolderItem, String, Integer>(context, "Adding tracks to queue..."){
                @Override
                protected Integer DoWork(FolderItem... params) throws ServerDataRequestException, InvalidOperationInOfflineModeException, TrackNotFoundException{

                    try{
                        int totalAdded = 0;

                        IsBusy = true;

                        if(params[0].id.length == 1){
                            params[0] = FolderItem.Get(params[0].GetId());
                        }
                        if(!params[0].IsFolder()){
                            // A single file: remember it and add it as a track when done (-100 at end, -101 next).
                            _addedFileTrack = Track.Get(params[0].GetTrackId());
                            if (endOfList) {
                                return -100;
                            }
                            else { 
                            	return -101;
                            }
                        }

                        long folderId = params[0].GetId();
                        int offset = 0;
                        int count = 50;
                        synchronized (_lock)
                        {
                        	OrderBy.OrderByEnum o;
                        	if (IsGapless()) {
                        		o = OrderBy.OrderByEnum.TRACK_NUMBER;
                        	}
                        	else {
                        		o = sortOrder;
                        	}
		                    TrackResponse r = TrackService.GetListByFolder(folderId, offset, count, o);
		                    while (r!=null) {
			                	if(isCancelled()){
			                        return totalAdded;
			                    }
		                        Track[] tracks = r.Value();
		
		                        if(tracks ==null || tracks.length == 0){
		                        	return totalAdded;
		                        }
		
		                        int trackCount= tracks.length;
		                        for(Track track : tracks){
		                            if(isCancelled())
		                                return totalAdded;
		
		                            // Remove any already added tracks from this list.
		                            for(TrackPlayer p : Queue()){
		                                if(p.get_Item().Track.id == track.id){
		                                    track.id = -1;
		                                    trackCount--;
		                                }
		                            }
		                        }
		
		                        if(trackCount > 0){
		                            int playingPosition= -1;
		                            if (!endOfList) {
		                            	playingPosition= getPlayingPosition();
		                            }
									long nextId;
									if (endOfList) {
		                            	nextId= expand(0);
		                            }
		                            else {
		                            	nextId= expand(trackCount);
		                            }

		                            for(Track track : tracks){
		                                if(track.id > 0){
		                                	if (!endOfList) {
		                                		playingPosition++;
		                                	}
		                                    PlaylistItem item = new PlaylistItem();
		                                    item.PlaylistId = _playList.Id();
		                                    com.calrazo.homedj.Model.Track = track;
		                                    item.PlaylistItemId = nextId++;
		                                    totalAdded++;
		
		                                    if(!AddToQueue(endOfList?-1:playingPosition, new TrackPlayer(item)))
		                                        return totalAdded * -1;
		                                }
		                            }
		
		                            publishProgress(String.format("Added %d songs", totalAdded));
		                        }
		
		                        // Reset the prepared next track after the first batch.
		                        if (offset == 0) {
		                        	ClearNextTrack();
		                        }
		                        offset += count;
		
		                        if(isCancelled())
		                            return totalAdded;
		
		                        r= TrackService.GetListByFolder(folderId, offset, count, o);
		                        if(isCancelled())
		                            return totalAdded;
		                    }
		
		                    return totalAdded;
                        }
                    }finally{
	                    try {
	                    	ClearNextTrack();
	                    	updatePlaylistFromQueue();
	                    }catch(Throwable e){}
	                    
	                    IsBusy = false;
                    }
                }

                @Override
                protected void Completed(Integer result) {
                    try{
                    	if (result!=-100 && result!=-101) {
                    		int addedCount= result;
	                        if (addedCount < 0) {
	                            addedCount = Math.abs(addedCount);
	                            showToastMaxPlaylistSizeReached();
	                        }

	                        if(Logger.D.IsEnabled)
	                            Logger.D.Write(this, "", String.format("Added %d tracks.", addedCount));

	                        if(addedCount > 0){
	                            if(addedCount == 1){
	                                PopText.show(context, "One song added.", Toast.LENGTH_SHORT).show();
	                            }else{
	                                PopText.show(context, String.format("%d songs added.", addedCount), Toast.LENGTH_SHORT).show();
	                            }
	                        }else{
	                            PopText.show(context, "No Tracks Added.", Toast.LENGTH_SHORT).show();
	                        }
                    	}
                    	else {
                    		// A single file was picked: add it as a track.
                    		NowPlayingQueue.this.AddToNowPlaying(Context, _addedFileTrack, result==-100);
                    	}
                    }catch(Throwable e){}
                }

            };
            task.setOnCompleteListener(onComplete);
            task.Start(folder);
        }
    }	

    public void AddToNowPlaying(Context context, Album album, boolean favOnly, int diskNum, boolean toEndOfList){
        List<Album> albums= new ArrayList<>();
        albums.add(album);
        AddToNowPlaying(context, albums, favOnly, diskNum, toEndOfList);
    }

    public void AddToNowPlaying(final Context context, final List<Album> albums, final boolean favOnly, final int diskNum, final boolean toEndOfList){
        if(EnsureQueue("AddToNowPlaying")){
            LongTask<List<Album>, String, Integer> task = new LongTask<List<Album>, String, Integer>(context, "Adding tracks to queue..."){
                @Override
                protected Integer DoWork(List<Album>... params) throws ServerDataRequestException{
                    IsBusy = true;
                    try{
                        List<Album> albumList = params[0];
                        int totalAdded = 0;
                        boolean isFirst = true;
                        synchronized (_lock)
                        {
                        	IsBusy = true;
                        	try{
	                            for(Album album : albumList){
	                                Track[] tracks = Track.GetList(album.id, OrderBy.TRACK_NUMBER, favOnly, diskNum);
	                                int trackCount= tracks.length;
	                                for(Track track : tracks){
	                                    // Remove any already added tracks from this list.
	                                    for(TrackPlayer p : Queue()){
	                                        if(p.get_Item().Track.id == track.id){
	                                            track.id = -1;
	                                            trackCount--;
	                                        }
	                                    }
	                                }

	                                if(trackCount > 0){
	                                    int playingPosition= getPlayingPosition();
	                                    long nextId;
	                                    if (toEndOfList) {
	                                        nextId= expand(0);
	                                    }
	                                    else {
	                                        nextId= expand(trackCount);
	                                    }

	                                    for(Track track : tracks){
	                                        if(track.id > 0){
	                                            playingPosition++;
	                                            PlaylistItem item = new PlaylistItem();
	                                            item.PlaylistId = _playList.Id();
	                                            com.calrazo.homedj.Model.Track = track;
	                                            item.PlaylistItemId = nextId++;
	                                            totalAdded++;

	                                            if(!AddToQueue(toEndOfList?-1:playingPosition, new TrackPlayer(item)))
	                                                return totalAdded * -1;
	                                        }
	                                    }

	                                    if (!toEndOfList && isFirst) {
	                                        ClearNextTrack();
	                                    }
	                                    isFirst= false;
	                                    publishProgress(String.format("Added %d songs", totalAdded));
	                                }
	                            }
                        	}finally{
                        		try {
                        			if (!toEndOfList && isFirst) {
                        				ClearNextTrack();
                        			}
                        			updatePlaylistFromQueue();
                        		}catch(Throwable e){}
                        		IsBusy = false;
                        	}
                        }
                        return totalAdded;
                    }finally{
                        IsBusy = false;
                    }
                }

                @Override
                protected void Completed(Integer result) {
                    try{
                        if(Logger.D.IsEnabled)
                            Logger.D.Write(this, "", String.format("Added %d tracks.", result));

                        if (result < 0) {
                            result = Math.abs(result);
                            showToastMaxPlaylistSizeReached();
                        }

                        if(result > 0){
                            if(result == 1){
                                PopText.show(Context, "One song added.", Toast.LENGTH_SHORT).show();
                            }else{
                                PopText.show(Context, String.format("%d songs added.", result), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            PopText.show(Context, "No songs Added.", Toast.LENGTH_SHORT).show();
                        }
                    }catch(Throwable e){}
                }

            };
            task.Start(new List[]{albums});
        }
    }

	public TrackPlayer get_CurrentTrack() {
		return _currentTrack;
	}
	
	public TrackPlayer GetNextPlayer() {
		return _nextTrackPrepare;
	}

	public void set_CurrentTrack(TrackPlayer value) {
		boolean changed;
		if (_currentTrack==null || _currentTrack!=value) {
			if (_currentTrack!=null && _currentTrack.get_Item()!=null && _currentTrack.get_Item().Track!=null && 
				value!=null && value.get_Item()!=null && value.get_Item().Track!=null && 
				_currentTrack.get_Item().Track.id==value.get_Item().Track.id) {
				changed= false;
			}
			else {
				changed= true;
			}
			if (changed) {
				this._currentTrack = value;
				Current().Crossfading= false;
				new ThreadWithParameter<Long>("SetLastPlayedTrackId: " + value.get_Item().Track.id, value.get_Item().Track.id){
		            @Override
		            protected void OnRun(Long parameter){
		                try{
		        			EventBus.QueueEvents().trackChanged(_currentTrack);	        			
		                	Settings.Current().SetLastPlayedTrackId(parameter);
		                	if (_playList!=null && _playList.Type()==20) {
			                	_shuffledPosition= (int)_currentTrack.get_Item().PlaylistItemId;
			                	if (Queue().size()-_playingPosition<=20) {
			                		addMoreToShuffleAll_End();
			                	}
			                	else if (_playingPositionChangedRev && _playingPosition<20) {
			                		addMoreToShuffleAll_Begin();
			                	}
			                }
		                	else {
		                		_shuffledPosition= 0;
		                	}
		                	reshuffleAllIfNeeded("set_CurrentTrack");
		                }
		             catch(Throwable e){
		            	Logger.Error.Write(e);
		            }

		        }
				}.start();
			}
			else {
				Logger.Warn.Write(this, "", ">Track did not change<");
			}
		}
	}

	private void StopTimer(String who) {
		try{
			// Stops the position timer.
			if(_positionCheckTimer != null){
				if(Logger.D.IsEnabled)
					Logger.D.Write(this, "",who+" is trying to stop position timer...");
				_positionCheckTimer.cancel();
				_positionCheckTimer.purge();
				_positionCheckTimer = null;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

	}

	public int GetCrossfadeMode() {
		return Preferences.Current().CrossfadeMode();
	}

	public void SetCrossfadeMode(int value) {
		Preferences.Current().CrossfadeMode(value);
	}
	
	public boolean CanCrossfade() {
		boolean b= false;
		try{
			if (!CastManager.Current().isActive() && SleepInterval!= -999) {
				if (GetCrossfadeMode()!=2) {
					if (GetCrossfadeMode()==1) {
						b= true;
					}
					else if (_playList.Type()==1 || _playList.Type()==11 || _playList.IsShuffled()) {
						b= true;
					}
				}
			}
		}
		catch (Throwable t) {
		}
		return b;
	}

	private void StartTimer() {
		if (_positionCheckTimer!=null) {
			_positionCheckTimer.cancel();
			_positionCheckTimer.purge();
			_positionCheckTimer= null;
		}
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "","Starting position timer...");
		int s= Preferences.Current().SleepInterval();
		if (s==-999 || s==-1) {
			SleepInterval= s;
		}
		else {
			SleepInterval= (int)(s*60);
		}
		_positionCheckTimer= new Timer("PositionCheck");
		_positionCheckTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (Logger.V.IsEnabled)
					Logger.V.Write(this, "","Position Check Timer Check");
				try {
					if (SleepInterval!=-999 && SleepInterval>0) {
						SleepInterval--;
						if (SleepInterval<=0) {
							_buttonsBlocked= false;
							Pause(true);
							ClearNextTrack();
							return ;
						}
					}
				
					TrackPlayer track= get_CurrentTrack();
					if (track!=null) {
						if (track.isPrepared() && track.IsPlaying()) {
							int len= track.GetDuration();
							long pos= track.GetCurrentPosition();
							if (len>0) {
								LeftToPlay= (int)(len-pos);
							}
							else {
								LeftToPlay= 0;
							}
		
							if (len>0 && !track.isScrobbled) {
								Double Pct= ((double)pos/(double)len)*100d;
								if (Pct>90) {
									WebApiLastFmService.Scrobble(track);
								}
							}
							if (pos==15) {
								// Count a play 15 seconds into the track.
								track.UpdatePlayCount();
								WebApiLastFmService.NowPlaying(track);
							}
							if (IsMix()) {
								if (len>0) {
									if (len-pos==30) {
										// If this is a mix list, add some new songs.
										MixMore(track.get_Item());
									}
								}
								else {
									if (pos==60) {
										// No known duration: add more after a minute.
										MixMore(track.get_Item());
									}
								}
							}
							// crossfade is not done on partially downloaded tracks.
							if (!track.isDownloading && pos>0)
							{
								if (len>0 && _nextTrackPrepare!=null && len-pos<=6) {
									if (_nextTrackPrepare.isPrepared()) {
										if (GetRepeatMode()!=2 && CanCrossfade()) {
											if (!track.isFadingOut()) {
												Crossfading= true;
												track.Fadeout(MusicPlayer.FadeInSpeed.Cross);
				
												OnPlayComplete(track,false);
												
												Timer fadeTimer= new Timer();
												fadeTimer.schedule(new TimerTask() {
													
													@Override
													public void run() {
														if (Logger.V.IsEnabled)
															Logger.V.Write(this, "","Fade Timer");
														try {
															if (_nextTrackPrepare!=null && SleepInterval!=-999) {
																setPlayingPosition(_nextPosition); 
												    			set_CurrentTrack(_nextTrackPrepare);
												    			_nextTrackPrepare.Fadein(0f);
												    			
												    			SetState(1, _nextTrackPrepare,"Crossfade");
												    			
												    			_nextTrackPrepare= null;
												    			_nextPosition= -1;
															}
														}
														catch(Throwable t) {
							            					Logger.Error.Write(t);
							            				}										
													}
												}, 1500);
												
											}
										}
									}
								}
		
								if (pos>15 && !Crossfading) {
									if (_nextTrackPrepare==null) {
										int nextPos= GetNextIndex();
										if (nextPos>=0) {
							    			TrackPlayer next= Queue().get(nextPos);
							    			if (next!=null) {
							    				_nextTrackPrepare= next;
							    				_nextPosition= nextPos;

							    				// Gapless playback prepares the next track on the current audio session.
							    				int audioSessionId = -1;
							    				if (track!=null && IsGapless()) { 
							    					audioSessionId = track.GetAudioSessionID();
							    				}
							    				_nextTrackPrepare.PrepareAt50Pct(GetContext(), audioSessionId);
							    			}
										}
									}
								}
							}
							if (ScreenReceiver.IsScreenOn) {
								EventBus.QueueEvents().positionChanged(track, (int)pos, track.GetDuration());
							}
		
							// After the first 10 seconds, every 45 seconds tick listeners and report the playing song.
							if (pos-10>0 && (pos % 45)==0) {
			    				if (ScreenReceiver.IsScreenOn) {
				    				EventBus.QueueEvents().oneMinuteTick();
			    				}
			    				try {
			    					String dim= String.format("%s", Service.getServiceType());
				    				if (CastManager.Current().isPlaying() || CastManager.Current().isActive()) {
					    				GA.sendView(String.format("Chromecast_%s_%s", dim, track.Quality));
				    				}
			    					
			    					if (track.IsStreaming()) {
			    						GA.sendView(String.format("StreamingSong_%s_%s", dim, track.Quality));
			    					}
			    					else {
			    						GA.sendView(String.format("PlayingSong_%s_%s", dim, track.Quality));
			    					}
			    				}
			    				catch (Throwable t) {
			    					t.printStackTrace();
			    				}
							}
						}
						else {
							if (Logger.I.IsEnabled)
								Logger.I.Write(this, "", String.format("Waiting for track to get prepared or for playback to start. IsPrepared? %b, IsPlaying? %b", track.isPrepared(), track.IsPlaying()));
						}
					}
					else {
						StopImpl();
					}
				}
				catch(Exception e) {
					Logger.Error.Write(e);
				}
			}
		}, 1000, 1000);						
	}

	Context GetContext() {
		return _context;
	}

	public TrackPlayer Get(int position) {
		if (position>=Queue().size() || position<0) {
			throw new IndexOutOfBoundsException(String.format("Trying to get queue position %d, while queue size is %d", position, Queue().size()));
		}
		return Queue().get(position);
	}
	
}
