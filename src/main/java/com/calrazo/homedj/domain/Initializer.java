/*
 * Runs the app's startup as a chain of steps, each wrapped in a RetryableRunnable whose OnSuccess
 * starts the next step: make folders, open the database, load settings, check the internet, sign
 * in, reach the home computer, then preload the queue and caches. In offline mode the connection
 * check skips straight to preloading. Progress, the step message and the state are reported to one
 * OnInitializationProgress listener. The state lives in a static field, so every Initializer
 * instance shares it, while each instance has its own closed flag that stops it from changing that
 * state after Close().
 */
package com.calrazo.homedj.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.StringUtil;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.DeactivatedException;
import com.calrazo.homedj.Exceptions.NoMediaServersConfiguredException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.FileDownloadInfo;
import com.calrazo.homedj.Model.AuthToken;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.RetryableRunnable;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.settings.AppSettings;
import com.calrazo.homedj.wcf.GenreService;
import com.calrazo.homedj.wcf.Service;
import com.calrazo.ui.PopText;

import java.net.UnknownHostException;

/**
 * Holds the progress counters and listener for one startup sequence; Start() begins the chain and
 * each step hands off to the next only on success, or on the failures that let startup go on.
 */
public class Initializer
{
	/**
	 * Step codes for the shared State. IsStarted() treats values 1 through 5 as running, and 0 and
	 * 99 as not running.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_INIT = 1;
	public static final int STATE_SYNC = 2;
	public static final int STATE_CACHING = 3;
    public static final int STATE_CHECK_CONN = 4;
    public static final int STATE_LOCATING_PC = 5;
	public static final int STATE_LOADED = 99;
	/**
	 * Static and shared by all instances, so Close() on any Initializer resets what IsStarted()
	 * reports for every running sequence.
	 */
	public static int State = STATE_IDLE;

	/**
	 * Levels passed to DisplayWarning so the listener can tell which button the warning offers;
	 * CheckUserName also passes the bare value 200 for a SecurityException.
	 */
	public static final int WARNING_CONTINUE_TO_OFFLINE_NO_SIGNIN = 100;
    public static final int WARNING_CONTINUE_TO_OFFLINE = 1001;
    public static final int WARNING_CONTINUE_TO_ALLOW_MOBILE_DATA = 1000;
    public static final int WARNING_CONTINUE_TO_CONFIGURE_MEDIA_SOURCE = 2000;

	/**
	 * Progress goes up by one on each step message, and a caching step's OnProgress can set it
	 * outright; TotalSteps is the count the listener compares it against.
	 */
	public int TotalSteps = 0;
	public int Progress = 0;
	public String Message = "";

	/**
	 * May be null at any time, as Close() clears it, so every callback site checks it before use.
	 */
	public OnInitializationProgress EventListener;

	/** Set by Close() and cleared by Start(): a closed sequence no longer sets State. */
	private volatile boolean _closed = false;

	SQLiteStatement stmt_Count = null;
	
	/**
	 * True only while a step from STATE_INIT to STATE_LOCATING_PC is current; it is false before
	 * Start() and after loading completes.
	 */
	public static boolean IsStarted() {
		return State != STATE_IDLE && State != STATE_LOADED;
	}

	/**
	 * Becomes true only after the caching runnable succeeds, because that is the one place State
	 * is set to STATE_LOADED.
	 */
	public static boolean IsComplete() {
		return State == STATE_LOADED;
	}

	/**
	 * Detaches the listener and resets the shared State. Any retry loop that checks IsStarted()
	 * can then stop, as LoadSettings does, and the closed sequence stops before its caching step.
	 */
	public void Close() {
		EventListener = null;
		_closed = true;

		State = STATE_IDLE;
	}
	
	/**
	 * Receives all UI feedback from the chain; StateChanged and SetProgress fire after the
	 * matching field has been updated, so the listener can read State, Progress and Message.
	 */
	public interface OnInitializationProgress {
		void SetProgress();
		void StateChanged();

		void ShowError(String errorMessage);
		void StartInterview();
		void RequestLogin();
		void TokenCheckFailed();
		void OnOfflineModeChanged();
        void DisplayWarning(String warningMessage, int level);
    }

    public Initializer() {
	}

    /**
     * Any exception from PopText is swallowed, so a toast that cannot be shown never breaks a
     * retry callback.
     */
    public void ShowToast(String msg)
    {
    	try {
			PopText.show(MyApp.GetApplicationContext(), msg, 0);
		} catch (Exception e) { }
   }

    public void WriteLine(String msg) {}

    /**
     * Routes the message to the listener, if one is attached; when none is attached the error is
     * dropped and the chain simply stops at that step.
     */
    private void ShowError(String message) {
        if (EventListener != null) {
            EventListener.ShowError(message);
        }
    }

    /**
     * Logs the current Message, then moves Progress up by one; for example, on the online path
     * Start, InitDB, LoadSettings, CheckInternetConnection, CheckUserName and
     * CheckMuzecastConnection bring it to 6 and the caching step brings it to 7.
     */
    private void RaiseProgressEvent() {
        Logger.Error.Write(this, "Initializer", Message);

        Progress++;

        RaiseProgressEvent(Progress);
    }

	/**
	 * Sets Progress to an absolute value instead of adding to it; the caching runnable's
	 * OnProgress uses this form with its own count.
	 */
	private void RaiseProgressEvent(int p) {
		Progress = p;

        if (EventListener != null) {
            EventListener.SetProgress();
        }
	}

	/**
	 * Once Close() has run, state changes and StateChanged events are dropped for this instance,
	 * so a sequence still running in its retries cannot overwrite the state of a newer one.
	 */
	private void SetState(int value) {
		if (_closed) return;

		State = value;
		
		if (EventListener != null) {
			EventListener.StateChanged();
		}
	}
	
	/**
	 * Starts the chain from its first step; finalDelayInSeconds is not read here.
	 */
	public void Start(int finalDelayInSeconds)
	{
		// Must be cleared before SetState, or a reused instance that was closed earlier would
		// ignore STATE_INIT and every later state change.
		_closed = false;
		SetState(STATE_INIT);
		
		// Counts the steps of the online path; PreloadAllLists later lowers it to 7.
		TotalSteps = 8;
		
		Progress = 0;
		
		Logger.Error.Write(this, "Start", ">>>>>>>>>>>>>>>>>>>> INITIALIZATION STARTED");

		Message = "Checking Home Folder";
        RaiseProgressEvent();

		// Folder creation is the first link; both success and failure lead on to InitDB.
		new RetryableRunnable(Message, true) {
			@Override
			protected boolean OnRun() throws Throwable {
				Storage.EnsureFolders(MyApp.GetApplicationContext());
				
				return true;
			}

			@Override
			protected void OnSuccess(boolean onRunReturnValue) {
                InitDB();
			}

			@Override
			protected void OnFailed(Throwable e, String message) {
				Logger.Error.Write(e);

                // Without the storage folders, caching is turned off and startup carries on, so a
                // folder problem does not block the player.
                MyApp.disableCache();

                // do not show this error, do not halt initialization
                InitDB();
			}

			@Override
			protected void OnMessage(String message) {
				WriteLine(message);
			}

			@Override
			protected void OnRetry(String message, int currentRetry, int totalRetries)
			{
				ShowToast(message);
			}
		}.Start();
	}
	
	/**
	 * Opens the database; on success it moves on to LoadSettings. On failure it shows an error and
	 * the chain ends with State left at STATE_INIT.
	 */
	public void InitDB()
	{
        Message = "Checking Database";

        RaiseProgressEvent();

        new RetryableRunnable(Message, true) {
            @Override
            protected boolean OnRun() throws Throwable {
                DB.Init(MyApp.GetApplicationContext());

                return true;
            }

            @Override
            protected void OnSuccess(boolean onRunReturnValue) {
                LoadSettings();
            }

            // No step follows a database failure; the user has to restart, as the message says.
            @Override
            protected void OnFailed(Throwable e, String message) {
				Logger.Error.Write(e);
				
                ShowError("Unable to initialize database on this device. Please try to start Muzecast again.");
            }

            @Override
            protected void OnMessage(String message) {
                WriteLine(message);
            }

            @Override
            protected void OnRetry(String message, int currentRetry, int totalRetries) {
                ShowToast(message);
            }
        }.Start();
	}

	/**
	 * Loads settings and applies the offline-on-start preference before any network step runs, so
	 * the connection checks that follow see offline mode already set.
	 */
	private void LoadSettings() {
		Message = "Loading Settings";
		RaiseProgressEvent();

		new RetryableRunnable(Message, true) {
			@Override
			protected boolean OnRun() throws Throwable {
				// Force current to be loaded
				Settings.Current();

				// Offline mode is only switched on here, never off, and the listener is told only
				// when the mode actually changed.
				if (Preferences.Current().IsOfflineOnStart()) {
					if (!WCFClient.IsOffline()) {
						// force offline
						WCFClient.SetOfflineMode(true);						

						if (EventListener != null) {
							EventListener.OnOfflineModeChanged();
						}
					}
				}

				return true;
			}

			@Override
			protected void OnSuccess(boolean onRunReturnValue) {
				try
				{
					// Stores the upper-cased user name, encrypted, in AppSettings; any failure is
					// only printed so that CheckInternetConnection still runs.
					String userName = Preferences.Current().Secured().UserName();
					if (!TextUtils.isEmpty(userName)) {
						AppSettings.EncUserName = Enc.light().encryptAsBase64(userName.toUpperCase());
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				
				CheckInternetConnection();
			}

			@Override
			protected void OnFailed(Throwable e, String message) {
				ShowError("Unable to load settings.");
			}

			@Override
			protected void OnMessage(String message) {
				WriteLine(message);
			}

			@Override
			protected void OnRetry(String message, int currentRetry, int totalRetries) {
				// A Close() during retries resets State to idle, so the retries cancel themselves
				// instead of going on for a sequence nobody is watching.
				if (!IsStarted()) {
					Cancel();
				}

				ShowToast(message);					
			}
		}.Start();
	}
	
	/**
	 * Signs in with the stored credentials when online and checks that the account reaches a media
	 * source; a missing password sends the user to login instead.
	 */
	private void CheckUserName()
	{
		Message = "Checking User Name";
        RaiseProgressEvent();

		if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Started");

		new RetryableRunnable(Message) {
			@Override
			protected boolean OnRun() throws Throwable {
				boolean result = true;
			    String userName = Preferences.Current().Secured().UserName();
				String password = Preferences.Current().Secured().Password();

                if (Logger.D.IsEnabled) Logger.D.Write(this, "", userName + " -- ****");

				// This reduces to an empty password: both an empty password with a name set and
				// both empty give false, while an empty name with a password set still goes on to
				// sign in.
				if ((!TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)) || (TextUtils.isEmpty(userName) && TextUtils.isEmpty(password))) {
					result = false;
				}
				else {
					try {
                        // In offline mode no sign-in is tried and result stays true, so the chain
                        // goes on to CheckMuzecastConnection, which then goes straight to
                        // preloading.
                        if (!WCFClient.IsOffline()) {
                            AuthToken token =  SecurityToken.SecuredLogin("CheckUserName", userName, password);

                            // A positive server port with neither cloud access nor a connected
                            // home server means a server is registered but cannot be reached.
                            if (!token.CloudAccess && !token.HomeServerConnected  && token.ServerTcpPort > 0) {
                                throw new UnableToLocateHomeComputerConnectionException("Checking User");
                            }

                            // A port of 0 with neither access path means no media server is set up
                            // at all, which is reported as a separate case.
                            if (token.ServerTcpPort == 0 && !token.CloudAccess && !token.HomeServerConnected) {
                                throw new NoMediaServersConfiguredException();
                            }
                        }
					} catch (NoMediaServersConfiguredException e) {
                        // These three exception types call StopRetry before rethrowing so they go
                        // straight to OnFailed; other failures, such as a LoginException, are not
                        // passed to StopRetry here.
                        StopRetry();
                        throw e;
                    } catch (SecurityException e) {
                        StopRetry();

                        throw e;
                    } catch (WiFiOnlyModeException e) {
                        StopRetry();

                        throw e;
                    }
                }

				return result;
			}

			@Override
			protected void OnSuccess(boolean onRunReturnValue)
			{
				// A false result comes only from the password check, so the state drops back to
				// idle and the listener is asked for credentials; the chain waits for a new
				// Start().
				if (!onRunReturnValue) {
                    if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "CheckUserName:Success", "User Name is not yet set.");

                    SetState(STATE_IDLE);
					if (EventListener != null) {
                        EventListener.RequestLogin();
					}
				}
				else {
					CheckMuzecastConnection();
				}
			}

			@Override
			protected void OnFailed(Throwable e, String message)
			{
                // Each failure type gets its own response: login prompt, security warning,
                // deactivation error, a WiFi-only choice, or a warning code that tells the
                // listener which button to offer.
                if (e instanceof LoginException) {
			        if (EventListener != null) {
                        if (Logger.I.IsEnabled) Logger.I.Write(this, "", "Raising event to login.");
                        EventListener.RequestLogin();
                    }
				}
                else if (e instanceof SecurityException) {
                    if (EventListener != null) {
                        EventListener.DisplayWarning(e.getMessage(), 200);
                    }
                } else if (e instanceof DeactivatedException) {
                    ShowError(e.getMessage());
                } else if (e instanceof WiFiOnlyModeException) {
                    if (EventListener != null) {
                        EventListener.DisplayWarning(
                                "WiFi only streaming mode is turned on and no WiFi connection is detected."
                                + StringUtil.CRLF2 + "Either connect to WiFi and click [Retry] button"
                                + StringUtil.CRLF + "or" + StringUtil.CRLF
                                + "Click [Continue] button to use " + MyApp.Name + " Player in Offline mode"
                                + StringUtil.CRLF + "or" + StringUtil.CRLF + "Click [Allow] to allow connection using Mobile data.",
                                WARNING_CONTINUE_TO_ALLOW_MOBILE_DATA);
                    }
                }
                else if (e instanceof UnknownHostException) {
                    // An unknown host means the sign-in server could not be resolved, so the
                    // client is switched to offline before warning the user.
                    WCFClient.SetOfflineMode(true);
                    if (EventListener != null) {
                        EventListener.DisplayWarning(
                                "Unable to sign in."
                                + StringUtil.CRLF + StringUtil.CRLF + "Switching to OFFLINE mode."
                                + StringUtil.CRLF + StringUtil.CRLF + MyApp.Name + " will play only local files.",
                                WARNING_CONTINUE_TO_OFFLINE_NO_SIGNIN);
                    }
                }
                else if (e instanceof UnableToLocateHomeComputerConnectionException) {
                    if (EventListener != null) {
                        EventListener.DisplayWarning(e.getMessage(), WARNING_CONTINUE_TO_OFFLINE);
                    }
                } else if (e instanceof NoMediaServersConfiguredException) {
                    if (EventListener != null) {
                        EventListener.DisplayWarning(e.getMessage(), WARNING_CONTINUE_TO_CONFIGURE_MEDIA_SOURCE);
                    }
                } else {
                    // Any other failure is handled like an unknown host: offline mode is forced
                    // and the no-sign-in warning is shown.
                    WCFClient.SetOfflineMode(true);
                    if (EventListener != null) {
                        EventListener.DisplayWarning(
                                "Unable to sign in."
                                + StringUtil.CRLF + StringUtil.CRLF + "Switching to OFFLINE mode."
                                + StringUtil.CRLF + StringUtil.CRLF + MyApp.Name + " will play only local files.",
                                WARNING_CONTINUE_TO_OFFLINE_NO_SIGNIN);
                    }
                }
			}

            @Override
			protected void OnMessage(String message) {
				WriteLine(message);
			}

			@Override
			protected void OnRetry(String message, int currentRetry, int totalRetries) {
				ShowToast(message);
			}
		}.Start();

        if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Ended");
    }

    /**
     * Checks for an internet connection before sign-in; in offline mode it skips both sign-in and
     * the computer check and goes straight to preloading.
     */
    public void CheckInternetConnection()
    {
        if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Started");

        SetState(STATE_CHECK_CONN);

        Message = "Checking Connection";
        RaiseProgressEvent();

        if (WCFClient.IsOffline()) {
            if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "OFFLINE MODE - No reason to cehck connection");

            PreloadAllLists();
        } else {
            new RetryableRunnable(Message) {
                @Override
                protected boolean OnRun() throws Throwable {
                    boolean isAvailable = true;

                    // The offline check is repeated because the mode can change while retries are
                    // running; once offline, a missing network is no longer treated as a failure.
                    if (!WCFClient.isInternetAvailable() && !WCFClient.IsOffline()) {
                        throw new InvalidOperationInOfflineModeException();
                    }

                    return isAvailable;
                }

                @Override
                protected void OnSuccess(boolean onRunReturnValue) {
                    if (onRunReturnValue) {
                        CheckUserName();
                    }
                }

                // The warning is worded by checking the network again at failure time: no network
                // means the device has no connection, otherwise the streaming server is blamed.
                @Override
                protected void OnFailed(Throwable e, String message) {
                    if (EventListener != null) {
                        String msg = "";

                        if (!WCFClient.isInternetAvailable()) {
                            msg += "Internet connection is not detected. Please connect to WiFi or Mobile network and click [Retry]"
                                    + StringUtil.CRLF2;
                        } else {
                            msg += "Cannot connect to Muzecast Streaming Server. Please check if Muzecast Streaming Server is running on your computer and click [Retry]"
                                    + StringUtil.CRLF2;
                        }

                        msg += "or" + StringUtil.CRLF2 + "Click [Continue] to use " + MyApp.Name + " Player in Offline mode.";

                        EventListener.DisplayWarning(msg, WARNING_CONTINUE_TO_OFFLINE);
                    }
                }

                @Override
                protected void OnMessage(String message) {
                    WriteLine(message);
                }

                @Override
                protected void OnRetry(String message, int currentRetry, int totalRetries) {
                    ShowToast(message);
                }
            }.Start();

            if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Ended");
        }
    }

	/**
	 * Confirms that the home computer's server accepts the current token, or that cloud access is
	 * enough, before preloading; offline mode skips the check.
	 */
	public void CheckMuzecastConnection() {
		if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Started");

        SetState(STATE_LOCATING_PC);

		Message = "Checking Computer Connection";
		RaiseProgressEvent();

		if (WCFClient.IsOffline()) {
			if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "OFFLINE MODE - No reason to cehck connection");

	    	PreloadAllLists();
		}
		else {
	    	new RetryableRunnable(Message, true) {
	    		@Override
	    		protected boolean OnRun() throws Throwable {
	    			// With no server port, cloud access alone decides the result: true leads on to
	    			// preloading, false leads to the "check your computer" warning.
	    			boolean result = SecurityToken.Current().AuthToken().CloudAccess;

	    			// With a positive port the home server's token check replaces the cloud-access
	    			// result, so a rejected token gives false even when cloud access is on.
	    			if (SecurityToken.Current().AuthToken().ServerTcpPort > 0) {
	    				Service srv = null;

	    				try {
	    					srv = new Service();
	    					result = srv.ValidateToken();
					    } catch (Throwable e) {
							// Any failure to reach or query the service becomes this exception,
							// which OnFailed turns into the firewall and Configurator advice.
							throw new UnableToLocateHomeComputerConnectionException("Check Muzecast Connection");
					    } finally {
							// The service is disposed on every path, including when ValidateToken
							// throws.
							if (srv != null) {
								srv.dispose();
							}
						}
	    			}

					return result;
	    		}

	    		@Override
	    		protected void OnSuccess(boolean onRunReturnValue) {
	    			// Offline continuation is left to the listener: a false result only shows the
	    			// Retry/Continue warning and does not move the chain forward.
	    			if (onRunReturnValue) {
	    				PreloadAllLists();
	    			}
	    			else {
	    				if (EventListener != null) {
	    					EventListener.DisplayWarning(
	    							"Check your computer to see if " + MyApp.Name + " Streaming Server is running, then click [Retry]"
	    									+ StringUtil.CRLF + StringUtil.CRLF + "or"
	    									+ StringUtil.CRLF2 + "Click [Continue] to use " + MyApp.Name + " Player in Offline mode.",
	    									WARNING_CONTINUE_TO_OFFLINE);

	    				}
	    			}
	    		}

                @Override
	    		protected void OnFailed(Throwable e, String message) {
                    Logger.Error.Write(e, message);

	    			if (EventListener != null) {
	    				String msg = "";

	    				// The exception type is checked first and internet availability second, so
	    				// a home computer that cannot be located is never reported as a
	    				// central-server or network problem.
	    				if (e instanceof UnableToLocateHomeComputerConnectionException) {
	    					msg += "Check if Muzecast Streaming Server is running on your computer and light in Configurator is GREEN. If you still cannot connect, open Muzecast Configurator Network tab and check ON checkbox: [Disable Firewall], then click [Retry]"
	    							+ StringUtil.CRLF2;
	    				}
	    				else if (WCFClient.isInternetAvailable()) {
	    					msg += "Internet connection is detected, but " + MyApp.Name + " failed to connect to " + MyApp.Name + " Central Server."
	    					+ StringUtil.CRLF2;

	    					msg += MyApp.Name + " Central Server might be under short maintenance and you can [Retry] to connect." 
	    							+ StringUtil.CRLF2;
	    				}
	    				else {
	    					msg += "Internet connection is not detected. Please connect to WiFi or Mobile network and click [Retry]"
	    							+ StringUtil.CRLF2;
	    				}

	    				msg += "or" + StringUtil.CRLF2 + "Click [Continue] to use " + MyApp.Name + " Player in Offline mode.";

	    				EventListener.DisplayWarning(msg, WARNING_CONTINUE_TO_OFFLINE);
                    }
	    		}

	    		@Override
	    		protected void OnMessage(String message) {
	    			WriteLine(message);
	    		}

	    		@Override
	    		protected void OnRetry(String message, int currentRetry, int totalRetries) {
	    			ShowToast(message);
	    		}
	    	}.Start();

	    	if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Ended");
		}
	}

    /**
     * Last step: starts playlist sync and background cleanup, loads the now-playing queue, starts
     * downloads and the genre fix, then marks loading complete.
     */
    public void PreloadAllLists()
    {
		// A sequence closed while its earlier steps ran stops here, before it changes state or
		// touches shared services.
		if (_closed) return;

		Message = "";

		SetState(STATE_CACHING);

		// The preload phase uses a count of 7 instead of the 8 set by Start.
		TotalSteps = 7;
		
		if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Preload all lists started.");

		Message = "Load cached data";
        RaiseProgressEvent();
		
	   	if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Loading queue.");

	   	// start playlist sync
	   	PlaylistSyncService.start(true);
	   	
       	// The caching runnable sets State to STATE_LOADED on success; its OnProgress sets absolute
       	// progress values.
       	new RetryableRunnable("Caching") {
    		@Override
    		protected boolean OnRun() throws Throwable {
    			// Removes music rows whose info is missing, old downloaded files and empty folders
    			// on a separate thread; failures are only printed, and the queue load below does
    			// not wait for it.
    			BackgroundThread t = new BackgroundThread("Load thumbs and cleanup...") {
					@Override
					protected void OnRun() {
						try {
							Logger.Error.Write(this, "", "Reconcile music folders...");
							DB.DeleteAllMusicFilesIfInfoIsMissing();
							
							Logger.Error.Write(this, "", "Delete old files...");
							FileDownloadInfo.DeleteOldFiles(0L, 0L);
							
							Logger.Error.Write(this, "", "Cleanup empty folders...");
							FileDownloadInfo.cleanEmptyFolders();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
    			};
    			
    			t.start();
    			
                if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Loading Now Playing Queue...");
                // A sequence closed meanwhile stops here: its closer disposed the queue, and the
                // next start makes it again on the main thread.
                if (_closed) return false;

                // The queue is created only when none exists, so the same instance is reused when
                // startup runs again.
                if (NowPlayingQueue.Current() == null) {
                	Logger.Error.Write(this, "", "Initializing Queue...");
                	NowPlayingQueue.Initialize(MyApp.GetApplicationContext());
                }

            	Logger.Error.Write(this, "", "Loading Queue...");
                NowPlayingQueue.Current().Load();

            	Logger.Error.Write(this, "", "Start download if needed...");
                DownloadRequest.startDownload();

                startGenreFix();

                // Autoplay needs both the preference and media button events; if either is
                // missing, playback is left alone.
                if (Preferences.Current().AutoPlayOnStart() && EventBus.MediaButtonEvents() != null) {
                	Logger.Error.Write(this, "", "Autoplay on start");
                	EventBus.MediaButtonEvents().play();
                }

				if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Preload all lists complete.");
				
    			return true;
    		}

    		// The return value is not checked; a false from a closed sequence has no effect,
    		// because SetState ignores changes after Close().
    		@Override
    		protected void OnSuccess(boolean onRunReturnValue) {
    			SetState(STATE_LOADED);
    		}

    		@Override
    		protected void OnFailed(Throwable e, String message) {
                Logger.Error.Write(e);

                ShowError("Unable to cache data.");
    		}

    		@Override
    		protected void OnMessage(String message) {
    			WriteLine(message);
    		}

    		@Override
    		protected void OnRetry(String message, int currentRetry, int totalRetries) {
    			ShowToast(message);
    		}

    		@Override
    		protected void OnProgress(String message, int progress, int totalToDownload) {
    			RaiseProgressEvent(progress);
    		}
    	}.Start();
    }

    /**
     * On its own thread, gives tracks stored with genre id 0 the id the service reports for a
     * genre of the same name; errors are only logged.
     */
    private static void startGenreFix() {
    	// fix genre id
    	new BackgroundThread("GenreFix") {
			@Override
			protected void OnRun() {
				try {
					boolean exists = DB.Execute("startGenreFix", new OnDbExecute<Boolean>() {
						@Override
						public Boolean run(SQLiteDatabase db) {
							boolean result = false, hasZeroGenre;
							Cursor cur = null;
							
							try {
								if (Logger.Warn.IsEnabled) Logger.Warn.Write("GenreFix", "Check is there are any genres with id 0...");
								
								// EXISTS gives a single row holding 1 or 0, so the check stops at
								// the first matching track instead of counting them all.
								cur = db.rawQuery("SELECT EXISTS(SELECT 1 FROM " + DB.TABLE_TRACKS + " WHERE genre_id = 0)", null);
								
								if (cur.moveToFirst()) {
									hasZeroGenre = cur.getInt(0) == 1;
									
									if (Logger.Warn.IsEnabled) Logger.Warn.Write("GenreFix", String.format("There are any genres with id 0? %b", hasZeroGenre));
									
									// If the cursor has no first row, result stays false and the
									// update pass is skipped.
									result = cur.getInt(0) == 1;
								}
							}
							finally {
								if (cur != null) {
									cur.close();
								}
							}
							
							return result;
						}
					});
					
					if (exists) {
						String errorMessage = DB.Execute("startGenreFix - exists", new OnDbExecute<String>() {

							@Override
							public String run(SQLiteDatabase db) {
								String result = "";
								
								if (Logger.Warn.IsEnabled) Logger.Warn.Write("GenreFix", "Getting all Genres...");
								
								try
								{
									// The full genre list is fetched only when at least one
									// zero-id track exists.
									GenreResponse response = GenreService.GetList(OrderBy.OrderByEnum.ALPHABETICAL);
									
									// A service error message is passed back as the result; an
									// empty or null list leaves result empty, which counts as
									// success.
									if (response != null && !TextUtils.isEmpty(response.ErrorMessage())) {
										result = response.ErrorMessage();
									}
									else {
										if (response != null && response.Value() != null && response.Value().length > 0) {
											for (Genre g : response.Value()) {
												ContentValues values = new ContentValues();
												
												values.put("genre_id", g.GenreId());
												
												if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", String.format("Updating genre '%s' id to %d", g.Name(), g.GenreId()));
		
												// Only rows still at id 0 whose name matches exactly
												// are changed; for example, a "Jazz" track with id 0
												// takes Jazz's id from the service, and names the
												// service does not return keep 0.
												db.update(DB.TABLE_TRACKS, values, "genre_id = 0 AND genre_name=?", new String[] { g.Name() });
											}
										}
										result = "";
									}
								}
								catch(Throwable e) {
									// Failures inside the callback come back as text instead of
									// exceptions, and the empty-check below turns them back into
									// an Exception to log.
									result = e.getMessage();
								}
								
								return result;
							}
						});
						
						// A non-empty message is rethrown so that the outer catch logs it in the
						// same way as any other failure.
						if (!TextUtils.isEmpty(errorMessage)) {
							throw new Exception(errorMessage);
						}
					}
				} catch (Exception e) {
					Logger.Error.Write(e);
				}
			}
    	}.start();
    }
}
