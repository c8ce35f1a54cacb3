/*
 * Holds one process-wide MediaSessionCompat and turns what it receives into calls on the app's
 * event listeners, play queue and preferences: transport controls, hardware media keys, custom
 * actions, media ids and search queries. getInstance builds the session on first use and attaches
 * the nested callback. release tears it down, so the next getInstance builds a fresh one. Most
 * callback methods forward to EventBus.MediaButtonEvents() only when a listener is registered, and
 * otherwise do nothing. Key timing state for the headset double click and for held fast forward or
 * rewind lives in callback fields, so the single callback instance carries it from one key event
 * to the next.
 */
package com.calrazo.homedj.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.events.EventBus;

import java.util.Date;

public class MyMediaSession {
	/**
	 * Custom action names matched in onCustomAction; anything that publishes these actions on the
	 * session must use the same strings.
	 */
	public static final String ACTION_SHUFFLE = "com.calrazo.muzecast.actions.shuffle";
	public static final String ACTION_THUMB_UP = "com.calrazo.muzecast.actions.thumb_up";
	
	/**
	 * Single session shared by the whole process; it is null until getInstance runs and null again
	 * after release.
	 */
	private static MediaSessionCompat _session;
	
	/**
	 * Builds the session lazily on the first call and returns that same one on later calls, so
	 * their context arguments are ignored. Only the application context is kept, by both the
	 * session and its callback.
	 */
	public static MediaSessionCompat getInstance(Context context)
	{
		if(_session == null){
			_session = new MediaSessionCompat(context.getApplicationContext(), "com.calrazo.muzecast");
			_session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			
			_session.setCallback(new MediaSessionCallback(context.getApplicationContext()));
	        // Activated at once, so media keys and transport controls reach the callback without a
	        // separate activation step.
	        _session.setActive(true);
		}
        
        return _session;
	}
	
	/**
	 * Deactivates and releases the session and swallows any throwable, then always clears the
	 * field so the next getInstance creates a new session and callback.
	 */
	public static void release() {
		try {
			if(_session != null){
				_session.setActive(false);
				_session.release();
			}
		} catch (Throwable e) {
			
		}
		_session = null;
	}
	
	/**
	   * This class implements callbacks from the MediaSession
	   */
	  static class MediaSessionCallback 
	  	extends MediaSessionCompat.Callback
	  {
	    private Context _context;
	    /**
	     * Epoch milliseconds of the last headset hook press that did not end in a skip; used to
	     * detect a double click.
	     */
	    private long _lastHeadsetButtonClick=0;
	    /**
	     * Time of the last double-click skip; further double-click skips are refused for 3000 ms
	     * after it.
	     */
	    private long _lastNextSong=0;
	    /**
	     * Deadline for the next repeat seek while fast forward or rewind is held; both keys share
	     * it, and key up resets it to 0.
	     */
	    private long _nextSeekTime;
	    public MediaSessionCallback(Context context) {
	      _context = context;
	    }
	    
	    /**
	     * Start time of the current rewind or fast forward press. A value of 0 means no press is
	     * in progress, which is how the first ACTION_DOWN is told apart from auto-repeats.
	     */
	    long _rewDownTime;
	    long _ffDownTime;
	    
	    @Override
	    public void onSkipToQueueItem(long id) {
	    	// Translates the session queue id into a player position. A negative result means the
	    	// id is not in the queue, and the request is dropped, as it is when no media button
	    	// listener is registered.
	    	int pos = NowPlayingQueue.Current().getPlayerPosition(id);
	    	if(pos >= 0 && EventBus.MediaButtonEvents() != null){
	    		InteractionLogging.Action(MyMediaSession.class, "MediaSessionCallback", "onSkipToQueueItem", id);
	    		EventBus.MediaButtonEvents().play(pos);
	    	}
	    }
	    
	    @Override
	    public void onPlay() {
	      if (EventBus.MediaButtonEvents() != null) {
	    	InteractionLogging.Action(MyMediaSession.class, "MediaSessionCallback", "onPlay");
	        EventBus.MediaButtonEvents().play();
	      }
	    }
	
	    @Override
	    public void onSkipToNext() {
	      if (EventBus.MediaButtonEvents() != null) {
	    	InteractionLogging.Action(MyMediaSession.class, "MediaSessionCallback", "onSkipToNext");
	        EventBus.MediaButtonEvents().next();
	      }
	    }
	
	    @Override
	    public void onSkipToPrevious() {
	      if (EventBus.MediaButtonEvents() != null) {
	    	InteractionLogging.Action(MyMediaSession.class, "MediaSessionCallback", "onSkipToPrevious");
	        EventBus.MediaButtonEvents().prev();
	      }
	    }
	    
	    @Override
	    public void onCommand(String command, Bundle args, ResultReceiver cb) {
	    }
	
	    @Override
	    public void onPause() {
	      if (EventBus.MediaButtonEvents() != null) {
	    	InteractionLogging.Action(MyMediaSession.class, "MediaSessionCallback", "onPause");
	        EventBus.MediaButtonEvents().pause("MediaSessionOnPause", true);
	      }
	    }
		
	    
	    @Override
	    public void onSeekTo(long pos) {
	    	// The session reports milliseconds but the listener takes whole seconds; integer
	    	// division truncates, so 12750 ms seeks to 12 s.
	    	long posSeconds = pos / 1000;
	    	 if (EventBus.MediaButtonEvents() != null) {
	    		 InteractionLogging.Action(MyMediaSession.class, "MediaSessionCallback", "onSeekTo", posSeconds);
	    		 EventBus.MediaButtonEvents().seek((int) posSeconds);
	    	 }
	    }
	
	    // Handle hardware media buttons; holding FF/REW seeks, a short press skips
	    @Override 
	    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
	    	
	        KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().getParcelable(Intent.EXTRA_KEY_EVENT);
		        // Repeat-seek interval in milliseconds for held fast forward and rewind; it is
		        // also the threshold that tells a hold from a tap on key up.
		        int seek_timeout_amt = 300;
	        	int action = event.getAction();
	            switch(event.getKeyCode()) {
	            case KeyEvent.KEYCODE_HEADSETHOOK:
	         
	            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            		// Window within which a second press counts as a double click: 1000 ms, or
	            		// 500 ms when the short double click preference is on.
	            		int doubleClickTimeout=1000;
	            		if(Preferences.Current().DoubleClickShort()){
	            			//Half a second for double click
	            			doubleClickTimeout=500;
	            		}
	            		// A double click is a press that arrives inside the window after the
	            		// previous one. The first press has already toggled play/pause, so a
	            		// double click toggles and then skips: with a 500 ms window, presses at 0
	            		// and 400 ms give a toggle, then a skip.
	            		if(Preferences.Current().DoubleClickToSkip() && new Date().getTime() - _lastHeadsetButtonClick < doubleClickTimeout){
	            			//Double click
	            			//only change song if it has been more than 3 seconds
	            			if(new Date().getTime() - _lastNextSong > 3000){
		            			_lastNextSong = new Date().getTime();
		            			onSkipToNext();
		            			// Returning here leaves _lastHeadsetButtonClick at the first
		            			// press. A third press still inside the window of that first press
		            			// therefore lands in the double-click branch, is refused by the
		            			// 3000 ms guard, and neither skips nor toggles.
		            			return true;
		            		}
	            		}
	            		else if (EventBus.MediaButtonEvents() != null){
	            			EventBus.MediaButtonEvents().togglePlayPause("KEYCODE_HEADSETHOOK");
	            		}
	            		// Reached for single presses and for double clicks refused by the skip
	            		// guard, never after a skip.
	            		_lastHeadsetButtonClick = new Date().getTime();
	            	}
	            	// Every headset hook event, down or up, is reported as handled.
	            	return true;
	            		                
	            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	            	if (event.getAction() == KeyEvent.ACTION_DOWN && EventBus.MediaButtonEvents() != null) {
	            		EventBus.MediaButtonEvents().togglePlayPause("KEYCODE_MEDIA_PLAY_PAUSE");
	            	}
	            	return true;
	            case KeyEvent.KEYCODE_MEDIA_PLAY:
	            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            		onPlay();
	            	}
	            	// The play and pause keys report the event as handled on both down and up, so
	            	// the platform does not toggle again. The other keys fall through to return false.
	            	return true;
	            case KeyEvent.KEYCODE_MEDIA_PAUSE:
	            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            		onPause();
	            	}
	            	return true;
	            	
	            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	            	
	            		
	            		// The first ACTION_DOWN only records the start time. Each auto-repeated
	            		// ACTION_DOWN that comes after the deadline calls ff() and pushes the
	            		// deadline 300 ms past the current time.
	            		switch (action) {
		                	case KeyEvent.ACTION_DOWN:
		                		if (_ffDownTime == 0) {
			                		_ffDownTime = new Date().getTime();
			                		_nextSeekTime = _ffDownTime + seek_timeout_amt;
			                	}
			                	else {
	            					long t = new Date().getTime();
	            					if (t > _nextSeekTime && EventBus.MediaButtonEvents() != null) {
	            						_nextSeekTime = t + seek_timeout_amt;
		                				EventBus.MediaButtonEvents().ff();
	            					}
			                	}
	           				break;
	           				case KeyEvent.ACTION_UP:
	           				try {
		            			// If any repeat seek happened, the deadline has moved past start +
		            			// 300, so the press was a hold and the seek is finished; otherwise
		            			// it was a tap and skips to the next track. Example: down at 1000
		            			// sets the deadline to 1300, a repeat at 1350 seeks and moves it
		            			// to 1650, and on key up 650 > 300, so seekComplete runs.
		            			if (_nextSeekTime - _ffDownTime > seek_timeout_amt) {
		            				EventBus.MediaButtonEvents().seekComplete();
		            			}
		            			else {
		            				EventBus.MediaButtonEvents().next();
		            			}
	            				}
	            				catch (Throwable ex) { } finally {
	            				// Clearing both timers in finally, even when the listener call
	            				// throws, makes the next press start fresh.
	            				_ffDownTime = 0;
	            				_nextSeekTime = 0;
	            				}
		                	break;
		                }
	            		break;
	            	
	           	case KeyEvent.KEYCODE_MEDIA_REWIND:
	           		// Same tap-or-hold scheme as fast forward, with rew() for repeat seeks and
	           		// prev() for a tap.
	           		switch (action) {
	                	case KeyEvent.ACTION_DOWN:
		                		if (_rewDownTime == 0) {
			                		_rewDownTime = new Date().getTime();
			                		_nextSeekTime = _rewDownTime + seek_timeout_amt;
			                	}
			                	else {
		           					long t = new Date().getTime();
		           					if (t > _nextSeekTime && EventBus.MediaButtonEvents() != null) {
		           						_nextSeekTime = t + seek_timeout_amt;
		               				EventBus.MediaButtonEvents().rew();
		           					}
			                	}
	           				break;
	           			case KeyEvent.ACTION_UP:
	           				try {
		           					if (_nextSeekTime - _rewDownTime > seek_timeout_amt) {
		           						EventBus.MediaButtonEvents().seekComplete();
		           					}
		           					else {
		           						EventBus.MediaButtonEvents().prev();
		           					}
	           				}
	           				catch (Throwable ex) { } finally {
	           					_rewDownTime = 0;
	           					_nextSeekTime = 0;
	           				}
	           				break;
		                }
	           		break;
	            }
	        // Fast forward, rewind and any unlisted key reach here and return false, even after
	        // fast forward or rewind has acted on the event.
	        return false;
	    }
	    
	    @Override
	    public void onCustomAction(String action, Bundle extras) {
	    	// Every custom action is logged, including ones that match neither constant; those are
	    	// otherwise ignored.
	    	InteractionLogging.Action(MyMediaSession.class, "MediaSessionCallback", "onCustomAction", action);
	    	
	      if (ACTION_SHUFFLE.equals(action) ) {
	    	  if (EventBus.MediaButtonEvents() != null)
	    		  EventBus.MediaButtonEvents().toggleShuffle();
	      }
	      else if (ACTION_THUMB_UP.equals(action)) {
	    	  // Gives a thumbs up to the track that is current when the action arrives, passing
	    	  // null as the second argument.
	    	  NowPlayingQueue.Current().thumbUp(NowPlayingQueue.Current().get_CurrentTrack(), null);
	      }
	    }
	
	    @Override
	    public void onPlayFromMediaId(String mediaId, Bundle extras) {
	      // Media ids are either fixed sentinels matched exactly or PREFIX=number forms. The
	      // number is found by removing the prefix text and trimming, then parsed in base 10, so
	      // CREATEMIX=42 creates a mix seeded by track 42.
	      if ("__SHUFFLE_ALL__".equals(mediaId) ) {
	    	  GA.sendView("PlayFromMediaId_ShuffleAll");
	    	  NowPlayingQueue.Current().ShuffleAll(_context, false);
	      }
	      else if (mediaId.startsWith("CREATEMIX=")) {
	    	  GA.sendView("PlayFromMediaId_CreateMix");
	    	  String trackstr = mediaId.replace("CREATEMIX=", "").trim();
	    	  long trackid = Long.parseLong(trackstr, 10);
	    	  NowPlayingQueue.Current().CreateMixByTrack(_context, trackid, Preferences.Current().MixStyle(), true, false, 0, null, 0); 
	      }
	      else if (mediaId.startsWith("PLAYLIST=")) {
	    	  GA.sendView("PlayFromMediaId_Playlist");
	    	  String id = mediaId.replace("PLAYLIST=", "").trim();
	    	  long pid = Long.parseLong(id, 10);
	    	  try {
				// Unlike the server playlist branch below, this load runs directly in the callback
				// instead of in a LongTask, and is passed 3 rather than 2. Any exception is
				// printed and nothing is queued.
				Playlist pl = Playlist.Load(pid, 3, false);
				if(pl != null){
					NowPlayingQueue.Current().ResumePlaylist(_context, pl, false, true);
				}
			} catch (ServerDataRequestException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
	    	
	      }
	      else if (mediaId.startsWith("SERVER_PLAYLIST=")) {
	    	  GA.sendView("PlayFromMediaId_ServerPlaylist");
	    	  // Start hands mediaId to DoWork, which does the load; Completed resumes the playlist
	    	  // only when the result is non-null.
	    	  new LongTask<String,Integer,Playlist>("Loading Playlist") {
	    		  @Override
	    		  protected Playlist DoWork(String... params) throws Throwable {
	    			  String id = params[0].replace("SERVER_PLAYLIST=", "").trim();
	    			  return Playlist.Load(Long.parseLong(id, 10), 2, false);
	    		  }

	    		  @Override
	    		  protected void Completed(Playlist result) {
	    			  if(result != null){
	    				  NowPlayingQueue.Current().ResumePlaylist(_context, result, false, true);
	    			  }
	    		  }
	    	  }.Start(mediaId);
	      }
	      else if (mediaId.equals("__OFFLINE_ONLINE__")) {
	    	  GA.sendView("PlayFromMediaId_OffileOnline");
	    	  // Flips between offline and online mode; see switchOfflineOnlineMode.
	    	  switchOfflineOnlineMode();
	      }
	      else if (mediaId.startsWith("PLAYMOREBYGENRE=")) {
	    	  GA.sendView("PlayFromMediaId_PlayByGenre");
	    	  
	    	  // The genre lookup runs in DoWork. A non-numeric id or a server error is printed and
	    	  // yields null, so Completed starts nothing.
	    	  new LongTask<String,Integer,Genre>("Loading Genre") {
	  			
	  			@Override
	  			protected Genre DoWork(String... params) throws Throwable {
	  				Genre g = null;
	  				String id = params[0].replace("PLAYMOREBYGENRE=", "").trim();
	  				
	  				try {
	  					g =	Genre.get(Integer.parseInt(id, 10));
	  				} catch (NumberFormatException | ServerDataRequestException e) {
	  					g=null;
	  					e.printStackTrace();
	  				} 
	  			
	  				return g;
	  			}
	  			
	  			@Override
	  			protected void Completed(Genre result) {
	  				if(result != null){
	  					NowPlayingQueue.Current().ShuffleGenre(_context, result);
	  				}
	  			}
	  		}.Start(mediaId);
	      }
	      else if (mediaId.startsWith("PLAYMOREBYARTIST=")) {
	    	  GA.sendView("PlayFromMediaId_Artist");
	    	  // Same lookup pattern for an artist, which is played in alphabetical order.
	    	  new LongTask<String,Integer,Artist>("Loading Artist") {
		  			
		  			@Override
		  			protected Artist DoWork(String... params) throws Throwable {
		  				Artist a = null;
		  				String id = params[0].replace("PLAYMOREBYARTIST=", "").trim();
		  				
		  				try {
		  					a =	Artist.Get(Integer.parseInt(id, 10));
		  				} catch (NumberFormatException | ServerDataRequestException e) {
		  					a=null;
		  					e.printStackTrace();
		  				} 
		  			
		  				return a;
		  			}
		  			
		  			@Override
		  			protected void Completed(Artist result) {
		  				if(result != null){
		  					NowPlayingQueue.Current().PlayArtist(_context, result, true, OrderBy.ALPHABETICAL, false);
		  				}
		  			}
		  		}.Start(mediaId);
	      }
	      else if (mediaId.startsWith("PLAYMOREBYALBUM=")) {
	    	  GA.sendView("PlayFromMediaId_Album");
	    	  // Same lookup pattern for an album, which is played through PlayAlbum.
	    	  new LongTask<String,Integer,Album>("Loading Album") {
		  			
		  			@Override
		  			protected Album DoWork(String... params) throws Throwable {
		  				Album a = null;
		  				String id = params[0].replace("PLAYMOREBYALBUM=", "").trim();
		  				
		  				try {
		  					a =	Album.Get(Integer.parseInt(id, 10));
		  				} catch (NumberFormatException | ServerDataRequestException e) {
		  					a=null;
		  					e.printStackTrace();
		  				} 
		  			
		  				return a;
		  			}
		  			
		  			@Override
		  			protected void Completed(Album result) {
		  				if(result != null){
		  					NowPlayingQueue.Current().PlayAlbum(_context, result, 0, false, 0);
		  				}
		  			}
		  		}.Start(mediaId);
	      }
	      else if (mediaId.startsWith("PLAYMOREBYSIMILAR=")) {
	    	  GA.sendView("PlayFromMediaId_Similar");
	  		
	  		// Looks up the artist by id and plays it with the same call the artist branch uses.
	  		new LongTask<String,Integer,Artist>("Loading Artist") {
	  			
	  			@Override
	  			protected Artist DoWork(String... params) throws Throwable {
	  				Artist a = null;
	  				String id = params[0].replace("PLAYMOREBYSIMILAR=", "").trim();
	  				
	  				try {
	  					a =	Artist.Get(Integer.parseInt(id, 10));
	  				} catch (NumberFormatException | ServerDataRequestException e) {
	  					a=null;
	  					e.printStackTrace();
	  				} 
	  			
	  				return a;
	  			}
	  			
	  			@Override
	  			protected void Completed(Artist result) {
	  				if(result != null){
	  					NowPlayingQueue.Current().PlayArtist(_context, result, true, OrderBy.ALPHABETICAL, false);
	  				}
	  			}
	  		}.Start(mediaId);
	      }
	      else if(mediaId.startsWith("PLAYMOREBYSONG=")){
	    	  GA.sendView("PlayFromMediaId_CreateMixBySong");
	    	  // Builds a mix seeded by the song id with the preferred mix style, exactly as the
	    	  // CREATEMIX= branch does.
	    	  String idstr = mediaId.replace("PLAYMOREBYSONG=", "").trim();
	    	  long id = Long.parseLong(idstr, 10);
	    	  NowPlayingQueue.Current().CreateMixByTrack(_context, id, Preferences.Current().MixStyle(), true, false, 0, null, 0); 
	      }
	      else if(mediaId.startsWith("PLAYMOREBYSONG=")){
	    	  GA.sendView("PlayFromMediaId_CreateMixBySong");
	    	  String idstr = mediaId.replace("PLAYMOREBYSONG=", "").trim();
	    	  long id = Long.parseLong(idstr, 10);
	    	  NowPlayingQueue.Current().CreateMixByTrack(_context, id, Preferences.Current().MixStyle(), true, false, 0, null, 0); 
	      }
	      else if("__SHUFFLE_RECENTLY_ADDED__".equals(mediaId)){
	    	  GA.sendView("PlayFromMediaId_RecentlyAdded");
	    	  // The cutoff in days comes from preferences and is passed unchanged.
	    	  NowPlayingQueue.Current().ShuffleJustAdded(_context, Preferences.Current().RecentlyAddedCutoffDays());
	      }
	      else if("__SHUFFLE_RECENTLY_PLAYED__".equals(mediaId)){
	    	  GA.sendView("PlayFromMediaId_RecentlyPlayed");
	    	  NowPlayingQueue.Current().ShuffleJustPlayed(_context, Preferences.Current().RecentlyPlayedCutoffDays());
	      }
	      else if("__SHUFFLE_FAVORITE__".equals(mediaId)){
	    	  GA.sendView("PlayFromMediaId_PlayFavorites");
	    	  // Favourites reuse ShuffleAll, passing true where the shuffle-all id passes false.
	    	  NowPlayingQueue.Current().ShuffleAll(_context, true);
	      }
	    }
	    
	    @Override
	    public void onPlayFromSearch(String query, Bundle extras) {
	        try {
	        	//Shortcut- if UI is not running, just pass along to main activity
	        	if (EventBus.QueueEvents() == null) {
	        		MyApp.OpenMainActivity("PlayFromSearch", _context, true, query);
	        	}
	        	else{
	        		// With a queue listener registered, the query is handed to it; any throwable
	        		// from either path is printed and swallowed.
	        		EventBus.QueueEvents().playFromSearch("onPlayFromSearch", query, false);
	        	}
			} catch (Throwable e) {
				e.printStackTrace();
			} 
	      
	    }
	    private void switchOfflineOnlineMode(){
	    	try {
	    		// The message is built before the mode flips, so it names the target mode: while
	    		// offline it reads Switching to Online mode.
	    		final String msg = "Switching to " + (WCFClient.IsOffline() ? "Online" : "Offline") + " mode.";
	    		if(EventBus.MediaButtonEvents() != null){
	    			// Playback stops, a loading indicator shows and the message is spoken before
	    			// the work starts, each step only when its listener or speech engine exists.
	    			EventBus.MediaButtonEvents().stop();
	    		}
	    		
		    	if(EventBus.QueueEvents() != null){
		    		EventBus.QueueEvents().loading(true, msg, "Please wait...");
		    	}
		    	if(MyApp.TTS != null){
		    		MyApp.TTS.queueSpeech(msg + " Please wait");
		    	}
		    	
		    	new LongTask<Integer,Integer,Integer>(_context, "Changing mode..."){
					@Override
		    		protected Integer DoWork(Integer... params) throws Throwable {
		    			try {
							// The queue is cleared under the old mode, then the flag is flipped,
							// the new mode is saved as the start-up mode, and the queue is loaded
							// again under the new mode. Any throwable makes the result -1.
							NowPlayingQueue.Current().clear();
							
							WCFClient.SetOfflineMode(!WCFClient.IsOffline());
							Preferences.Current().IsOfflineOnStart(WCFClient.IsOffline());
							NowPlayingQueue.Current().Load();
						} catch (Throwable e) {
							e.printStackTrace();
							return -1;
						} 
		    			return 0;
		    			
		    		}
					
					@Override
		    		protected void Completed(Integer result) {
						
			    		if(EventBus.QueueEvents() != null){
			    			EventBus.QueueEvents().loading(false, "", "");
			    		}
						// Only a result of 0 announces the new mode and resumes playback; on -1
						// the loading indicator is still hidden, but playback stays stopped.
						if (result == 0) {
							//Let the user know we are all done
							if(MyApp.TTS != null){
		    					MyApp.TTS.queueSpeech("Musecast is" + (WCFClient.IsOffline() ? " offline" : " online"));
		    				}
							if(EventBus.MediaButtonEvents() != null){
								EventBus.MediaButtonEvents().play();
							}
						}
		    		}
				}.Start();
		    	
			} catch (Throwable e) {
				e.printStackTrace();
			}
	    }
	  }
}
