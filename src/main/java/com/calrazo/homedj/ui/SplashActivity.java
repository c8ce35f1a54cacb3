/*
 * Runs the app's start-up screen. onCreate checks for a stored user name and reads flags from the
 * manifest meta-data, which can send the user to sign-in or to a licence screen. It then records
 * device and display info, probes the equalizer once per process and handles a search query if
 * start-up has already finished. Each onStart starts and binds the player service, and onStop
 * unbinds it. When the binding connects, onServiceStarted either leaves at once for the player or
 * the wall, or attaches a progress listener to the init controller and starts it. That listener's
 * callbacks update the status views through ProcessInitState, show error, warning and login
 * screens, and at state 99 move on to the player or the wall. On a hidden start or with a car
 * connected, warnings are spoken and acted on without dialogs.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ReflectUtils;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.MuzecastApplication;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Resources.Messages;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.AudioFocus;
import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.eq.EqualizerHelper;
import com.calrazo.homedj.eq.IEqualizer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.interfaces.IAdProvider;
import com.calrazo.homedj.ui.intro.ActivitySelectMediaSource;
import com.calrazo.homedj.ui.intro.ActivitySelectSignInMethod;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;
import com.calrazo.ui.ScreenUtility;

/**
 * Subclasses can override onShowWall, canSwitchOffline, getFinalDelay, isEqualizerSupported and
 * GetContentResourceId to change the next screen, the offline button, the start-up delay, the
 * equalizer probe and the layout.
 */
public class SplashActivity extends Activity {

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 165;
    private ProgressBar _progressBar;
    /**
     * Checked by onStart; when true, onStart skips logging, binding and all other start-up work.
     */
    private boolean _exiting;
    private TextView _connection_status_txt;
    private Button _cancel_button;
    private Button _offline_button;
    private TextView _progress_txt;
    private ImageView _connection_status_img;
    /**
     * When true, the bind and unbind steps in onStart and onStop are skipped, and onRestart and
     * onResume do not look up or wire the views.
     */
    private boolean _corrupted;
    /**
     * Set in start() when the launching intent has a "fromWidget" extra; at state 99 it sends the
     * user to the player whether or not music is playing.
     */
    private boolean _fromWidget;
    /**
     * Taken from the boolean "restart" extra; makes onServiceStarted call Start on the init
     * controller even when initialization has already started.
     */
    private boolean _restart;
    /**
     * Static, so the equalizer probe in start() runs once per process rather than once per
     * activity instance.
     */
    private static boolean _eqTested;
    private boolean _denied = false;
    /**
     * Taken from the "hidden" intent extra. When true, no layout is set, the wall is not opened,
     * and warnings are acted on without dialogs.
     */
    private boolean _hidden=false;
    /**
     * Query from the "PlayFromSearchQuery" extra. It is set to null once it has been passed to
     * playFromSearch, and while it is non-empty the splash opens the wall instead of the player.
     */
    private String _searchQuery=null;
    /**
     * Disposed and set to null by destroyWebView when the activity is destroyed.
     */
    IAdProvider _ad;
    private LinearLayout _adArea;


    /**
     * Service instance taken from the binder in onServiceConnected.
     */
    PlayerService _service;

    /**
     * Set true only in onServiceConnected and reset on unbind, so onStop calls unbindService only
     * after a connection was actually made.
     */
    boolean _bound = false;
    private ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the player service, cast the IBinder and get
            // the service instance
            PlayerService.PlayerServiceBinder binder = (PlayerService.PlayerServiceBinder) service;
            // Runs after every successful bind, so onServiceStarted runs again each time the
            // activity returns to the foreground and rebinds.
            _service = binder.getService();
            _bound = true;
            onServiceStarted();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Default next screen. It is called from showWall and from both buttons of the new-version
     * dialog, so overriding it changes every path to the wall.
     */
    protected void onShowWall() {
        TheWallActivity.Open(this, "onShowWall");
    }

    /**
     * Returning false makes setupControls hide the offline button.
     */
    protected boolean canSwitchOffline() {
        return true;
    }
    /**
     * Returns whether the caller should finish the splash. It returns false only when the
     * new-version dialog is shown, so the activity stays alive to host that dialog; the dialog's
     * buttons then open the wall.
     */
    protected boolean showWall() {
        boolean result=true;
        boolean wallshown=false;

        try {
            // With a car connected or on a hidden start no screen is opened, but result stays
            // true, so the caller still finishes the splash.
            if (ApplicationBase.isConnectedToCar() || _hidden) {
                if (Logger.Warn.IsEnabled ) Logger.Warn.Write(this,"","WALL NO SHOW. CONNECTED TO A CAR");
            }
            else {
                // ServerVersion is split on '|' into the installed version, the available version
                // and the release notes. For example, "1.0|2.0|notes" gives p[0]="1.0",
                // p[1]="2.0", p[2]="notes". NewVersionDialogShown is static, so this prompt
                // appears at most once per process.
                if( !NewVersionDialogShown && !TextUtils.isEmpty(SecurityToken.ServerVersion))
                {
                    String [] p = SecurityToken.ServerVersion.split("\\|");
                    // A single field means no available version was announced, so the wall opens
                    // directly.
                    if( p.length > 1)
                    {
                        // The prompt is skipped when the user already chose Got It for this exact
                        // available version; a different version string brings it back.
                        if( !p[1].equals(Settings.Current().DoNotRemindAboutServerVersion())) {
                            showNewVersionDialog(p);
                            return false;
                        }
                    }
                }
                // Set before onShowWall, so the catch block below does not open the wall a second
                // time if onShowWall itself throws.
                wallshown = true;
                onShowWall();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // If parsing the version fails, the wall still opens, unless opening it was already
            // attempted.
            if (!wallshown) {
                onShowWall();
            }
        }

        return result;
    }

    protected boolean isEqualizerSupported() {
        // Returns true on API level 9 (Gingerbread) and above; when it returns false, start()
        // marks EqualizerHelper as not supported instead of probing.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Builds an HTML message from the parsed version fields: p[0] is shown as the installed
     * version, p[1] goes into the title, and p[2] is appended as release notes.
     */
    private void showNewVersionDialog(final String [] p) {
        // Set first, so that later calls to showWall in this process skip the dialog.
        NewVersionDialogShown=true;

        InteractionLogging.OpenDialog("NewVersion");

        String msg =String.format("Your computer has older version <font color=\"yellow\">(<b>%s</b>)</font> of " + MyApp.Name + " Streaming Server.<br/><br/>", p[0]);
        msg += "<font color=\"green\">Upgrade recommended.</font><br/><br/><b><u>Release notes:</u></b><br/>";
        msg += p[2];
        msg += "<br/><a href=\"http://forum.example/m.aspx?g=posts&t=24\">Click here to see more.</a><br/><br/>";
        msg += "If you click [<b>Got It</b>] button you will not be reminded about this upgrade.<br/>";

        TextView msgView = new TextView(this);
        msgView.setPadding(10,10,10,10);
        // LinkMovementMethod makes the anchor in the HTML text open when tapped inside the dialog.
        msgView.setMovementMethod(LinkMovementMethod.getInstance());
        msgView.setLinksClickable(true);
        msgView.setText(Html.fromHtml(msg));
        msgView.setFocusable(false);
        msgView.setClickable(false);
        msgView.setSelectAllOnFocus(false);


        DialogUtility.getDialogBuilder(this).setTitle("Server Version " + p[1] + " is available.")
        .setView(msgView)
                .setCancelable(false)
                .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                    InteractionLogging.Action(SplashActivity.this,"NewVersion","Continue");

                    onShowWall();
            }
        })
        .setNeutralButton("Got It", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                InteractionLogging.Action(SplashActivity.this,"NewVersion","GotIt");
                // Stores the available version that showWall compares against, then saves the
                // settings so the choice persists across launches.
                Settings.Current().DoNotRemindAboutServerVersion(p[1]);
                Settings.Current().Save();

                onShowWall();



            }
        }).create().show();
    }

    /**
     * Disposes the ad provider if one is set, then clears the field either way.
     */
    void destroyWebView() {
        if (_ad != null) {
            _ad.dispose();
        }
        _ad = null;
    }



    /**
     * Called from onDestroy. Exceptions are printed and swallowed so that activity teardown
     * continues.
     */
    private void CloseAds() {
        try {
            destroyWebView();
            if (_adArea != null && _adArea.getChildCount() > 0)
                _adArea.removeAllViews();
            _adArea = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delay passed to the init controller's Start in onServiceStarted; zero here, and subclasses
     * may override it.
     */
    protected int getFinalDelay() {
        return 0;
    }

    /**
     * Static flag set by showNewVersionDialog and checked by showWall.
     */
    private static boolean  NewVersionDialogShown;

    /**
     * With true, detaches the connection, but only if one is bound. With false, starts the player
     * service and then binds to it with BIND_AUTO_CREATE.
     */
    private void bindService(boolean unbind) {
        try {
            if (unbind) {
                if (_bound) {
                    unbindService(_serviceConnection);
                    _bound = false;
                }
            } else {
                if (Logger.D.IsEnabled)
                    Logger.D.Write(this, "bindService", "Starting service...");

                Intent intent = new Intent("com.calrazo.homedj.FOREGROUND");
                intent.setClass(this, PlayerService.class);
                // Starting the service before binding keeps it running after onStop unbinds; a
                // service that was only bound is destroyed when its last client unbinds.
                startService( intent);

                bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);

            }
        } catch (Throwable e) {
            // Failures are logged, not rethrown, so the calling lifecycle method carries on.
            Logger.Warn.Write(e);

        }
    }

    /**
     * Runs from onServiceConnected: it publishes the version and screen metrics to MyApp, then
     * either leaves the splash or sets up and starts initialization.
     */
    @SuppressWarnings("deprecation")
    private void onServiceStarted() {

        try {

            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            getPackageManager().getInstallerPackageName( getPackageName() );

            TextView version = (TextView) findViewById(R.id._splash_version);

            // Records the installed version name in MyApp and shows it on the version label when
            // the layout has one.
            MyApp.Version = pi.versionName;

            if (version != null)
                version.setText("Version: " + pi.versionName);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reads the display metrics each time the service connects, so the values reflect the
        // current orientation.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        MyApp.Density = dm.density;
        MyApp.NativeWidth = dm.widthPixels;

        // MyApp.Width is taken from the height in portrait and from the width in landscape, in
        // density-independent pixels. Example: a 1080x1920 portrait screen at density 3.0 gives
        // 1920 / 3.0 = 640.
        if( getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ) {
            MyApp.Width = dm.heightPixels / dm.density;
        }
        else {
            MyApp.Width = dm.widthPixels / dm.density;
        }

        // Initialization already finished, for example when the splash is opened again while the
        // app runs: there is no progress to show, so it goes straight to the next screen.
        if (NowPlayingQueue.Current() != null && Initializer.IsComplete()) {
            boolean dismiss=true;

            // With music playing and no pending search, the player opens; otherwise showWall
            // decides what comes next.
            if (NowPlayingQueue.Current().IsPlaying() && TextUtils.isEmpty(_searchQuery)) {
                PlayerActivityNew.OpenPlayer(this);
            } else {
                if (Logger.I.IsEnabled)
                    Logger.I.Write(this, "", String.format("Starting Home Activity %d", NowPlayingQueue.Current().GetState()));

                dismiss=showWall();
            }

            // dismiss is false only when showWall left the new-version dialog up, which needs this
            // activity to stay alive.
            if (dismiss) {
                finish();
            }

        } else {
            // The listener is attached only while initialization is not complete. Assigning
            // EventListener replaces any listener an earlier splash instance set, so callbacks
            // reach the current activity.
            if (!Initializer.IsComplete()) {
                NowPlayingQueue.InitController().EventListener = new Initializer.OnInitializationProgress() {
                    @Override
                    public void OnOfflineModeChanged() {
                        try {
                            // Hides the offline button while offline mode is on and shows it
                            // otherwise. Errors are ignored because the view may be gone.
                            View offline_button = findViewById(R.id._splash_offline);
                            if (offline_button != null) {
                                if (WCFClient.IsOffline()) {
                                    offline_button.setVisibility(View.GONE);
                                } else
                                    offline_button.setVisibility(View.VISIBLE);
                            }
                        }
                        catch(Throwable e) {

                        }
                    }

                    @Override
                    public void StateChanged() {
                        // Each state change from the controller is shown on screen, and at state
                        // 99 the splash is left.
                        ProcessInitState();
                    }

                    @Override
                    public void ShowError(String message) {
                        InteractionLogging.Action(SplashActivity.this,"InitEvent","ShowError",message);
                        ShowErrorDialog(message);
                    }

                    @Override
                    public void StartInterview() {
                        try {
                            InteractionLogging.Action(SplashActivity.this,"InitEvent","StartInterview");
                            Intent myIntent = new Intent(SplashActivity.this, RegisterActivity.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SplashActivity.this.startActivity(myIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void SetProgress() {
                        // In state 2 the controller's own message is shown with the count, for
                        // example "Message 3 of 10"; other states show "Step 3 of 10". The bar
                        // uses the same Progress and TotalSteps.
                        if (_progressBar != null)
                        {
                            if (_progress_txt != null) {
                                if (Initializer.State == 2)
                                    _progress_txt.setText(String.format("%s %d of %d",NowPlayingQueue.InitController().Message, NowPlayingQueue.InitController().Progress, NowPlayingQueue.InitController().TotalSteps));
                                else
                                    _progress_txt.setText(String.format("Step %d of %d", NowPlayingQueue.InitController().Progress, NowPlayingQueue.InitController().TotalSteps));
                            }
                            _progressBar.setMax(NowPlayingQueue.InitController().TotalSteps);
                            _progressBar.setProgress(NowPlayingQueue.InitController().Progress);
                        }
                    }

                    @Override
                    public void RequestLogin() {
                        InteractionLogging.Action(SplashActivity.this,"InitEvent","RequestLogin");

                        if (Logger.I.IsEnabled) Logger.I.Write(this,"RequestLogin","showing dialog");

                        // Opens the sign-in method screen without finishing the splash.
                        ActivitySelectSignInMethod.show(SplashActivity.this);
                    }

                    @Override
                    public void TokenCheckFailed() {
                        ShowTokenErrorDialog();
                    }

                    @Override
                    public void DisplayWarning(String message,int nextStep) {
                        try {

                            InteractionLogging.Action(SplashActivity.this,"DisplayWarning","message", nextStep);

                            // With a visible screen and no car connected, the warning becomes a
                            // dialog; otherwise the else branch acts on its own without user
                            // input.
                            if( !_hidden && !ApplicationBase.isConnectedToCar() ) {

                                AlertDialog alert = DialogUtility.getDialogBuilder(SplashActivity.this).create();

                                String title = "Warning";
                                // Continue sits in the negative slot by default; for step 2000 it
                                // moves to the positive slot because Sign Off takes the negative
                                // one.
                                int continueButtonType = DialogInterface.BUTTON_NEGATIVE;

                                if (nextStep == 1000) {
                                    title = "WiFi Only Mode Detected";
                                } else if (nextStep == 1001) {
                                    title = "Failed to connect";
                                }
                                alert.setTitle(title);
                                alert.setMessage(message);

                                // For step 2000 the message that was passed in is replaced with a
                                // fixed text.
                                if (nextStep == 2000) {
                                    alert.setMessage("No Media Server is configured yet. Click Continue to configure.");
                                    continueButtonType = DialogInterface.BUTTON_POSITIVE;
                                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Later", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            InteractionLogging.Action(SplashActivity.this,"Warning","Later");
                                            MyApp.Exit(SplashActivity.this, "Later", false);
                                        }
                                    });

                                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Sign Off",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    InteractionLogging.Action(SplashActivity.this, "SignOut", "Yes");

                                                    // Sign Off clears the offline-on-start flag and the
                                                    // stored password, broadcasts the CLOSE action and
                                                    // then exits the app.
                                                    Preferences.Current().IsOfflineOnStart(false);
                                                    Preferences.Current().Secured().Password("");

                                                    SplashActivity.this.sendBroadcast(new Intent("com.calrazo.homedj.action.CLOSE"));

                                                    MyApp.Exit(SplashActivity.this, "Sign out", false);
                                                }
                                            });
                                } else if (nextStep == 1000 || nextStep == 1001) {

                                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            InteractionLogging.Action(SplashActivity.this,"Warning","Retry");

                                            // On a background task, resets the init state to 0 and
                                            // stops the player service, waiting a second before
                                            // and after the stop. Once done, it relaunches the
                                            // main activity in a new, cleared task and finishes
                                            // this one, so initialization runs from the beginning.
                                            new LongTask<Integer, Integer, Integer>(SplashActivity.this, "Restarting...") {

                                                @Override
                                                protected Integer DoWork(Integer... params) throws Throwable {
                                                    Initializer.State = 0;
                                                    Thread.sleep(1000);
                                                    PlayerService.stop(Context);
                                                    Thread.sleep(1000);
                                                    return 0;
                                                }

                                                @Override
                                                protected void Completed(Integer result) {
                                                    Intent myIntent = MyApp.GetMainActivity(SplashActivity.this, "Slash Retry");
                                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    SplashActivity.this.startActivity(myIntent);
                                                    SplashActivity.this.finish();
                                                }
                                            }.Start();
                                        }
                                    });

                                    if( nextStep == 1000) {
                                        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Allow", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                InteractionLogging.Action(SplashActivity.this, "Warning", "Allow");

                                                // Streaming mode 2 is stored before the same restart
                                                // as Retry, so the next initialization runs with
                                                // that mode.
                                                Preferences.Current().SetStreamingMode(2);

                                                new LongTask<Integer, Integer, Integer>(SplashActivity.this, "Restarting...") {

                                                    @Override
                                                    protected Integer DoWork(Integer... params) throws Throwable {
                                                        Initializer.State = 0;
                                                        Thread.sleep(1000);
                                                        PlayerService.stop(Context);
                                                        Thread.sleep(1000);
                                                        return 0;
                                                    }

                                                    @Override
                                                    protected void Completed(Integer result) {
                                                        Intent myIntent = MyApp.GetMainActivity(SplashActivity.this, "Splash Allow");
                                                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        SplashActivity.this.startActivity(myIntent);
                                                        SplashActivity.this.finish();
                                                    }
                                                }.Start();
                                            }
                                        });
                                    }
                                }
                                alert.setButton(continueButtonType, "Continue", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        InteractionLogging.Action(SplashActivity.this, "Warning", "Continue");

                                        switch (nextStep) {
                                            // Step 10 switches to offline mode and initializes the
                                            // database. Steps 100, 1000 and 1001 switch to offline
                                            // mode and preload the lists. Step 200 opens sign-in,
                                            // and any step not listed does nothing more than close
                                            // the dialog.
                                            case 10:
                                                WCFClient.SetOfflineMode(true);
                                                NowPlayingQueue.InitController().InitDB();
                                                break;
                                            case 100:
                                            case 1000:
                                            case 1001:
                                                WCFClient.SetOfflineMode(true);
                                                NowPlayingQueue.InitController().PreloadAllLists();
                                                break;
                                            case 200:
                                                ActivitySelectSignInMethod.show(SplashActivity.this);
                                                break;
                                            // For step 2000 the splash finishes after opening
                                            // media-source selection, so initialization does not
                                            // go on behind it.
                                            case 2000:
                                                ActivitySelectMediaSource.show(SplashActivity.this);
                                                SplashActivity.this.finish();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });

                                alert.show();

                            }
                            else {
                                // Without a dialog, steps 1000 and 1001 go offline as Continue
                                // would, with a spoken notice when MyApp.TTS is set. Step 10 goes
                                // offline and calls InitDB, and step 2000 is ignored. Any other
                                // step, including 100 and 200, exits the app.
                                if( nextStep == 1000 ) {
                                    if( MyApp.TTS != null ) MyApp.TTS.queueSpeech("WiFi Only Mode Detected. Starting Musecast in offline mode.");
                                    WCFClient.SetOfflineMode(true);
                                    NowPlayingQueue.InitController().PreloadAllLists();
                                }
                                else if( nextStep == 1001 ) {
                                    if( MyApp.TTS != null ) MyApp.TTS.queueSpeech("Musecast failed to connect to your home computer. Starting in offline mode.");
                                    WCFClient.SetOfflineMode(true);
                                    NowPlayingQueue.InitController().PreloadAllLists();
                                }
                                else if (nextStep != 2000) {
                                    if( nextStep == 10) {
                                        if (MyApp.TTS != null)
                                            MyApp.TTS.queueSpeech("Musecast startup error. Starting in offline mode.");

                                        WCFClient.SetOfflineMode(true);
                                        NowPlayingQueue.InitController().InitDB();
                                    }
                                    else {
                                        if( MyApp.TTS != null ) MyApp.TTS.queueSpeech("Musecast failed to start. Please check Musecast screen when you are not driving and it is save to check your phone screen.");

                                        MyApp.Exit(SplashActivity.this, "Hidden start", false);
                                    }
                                }
                            }
                        }
                        catch(Exception e) {
                            // Errors are logged so that a failed warning does not throw out of the
                            // init callback.
                            Logger.Error.Write(e);
                        }
                    }
                };
            }

            // Starts initialization when it has not started yet, or again when the "restart" extra
            // was set. Otherwise the new listener simply receives the remaining events of the run
            // already in progress.
            if (!Initializer.IsStarted() || _restart) {
                NowPlayingQueue.InitController().Start(getFinalDelay());
            }
        }
    }



    @Override
    protected void onStart() {

        super.onStart();

        // Skips everything when denied or exiting. Otherwise it rebinds each time the activity
        // becomes visible, which fires onServiceStarted again.
        if (_denied || _exiting) return;

        InteractionLogging.ActivityStart(this);


        GA.onActivityStart(this);

        if (!_corrupted) {

            if (Logger.I.IsEnabled)
                Logger.I.Write(this, "onStart", "Activity Started.");

            bindService(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only _denied is checked here, so an exiting activity still logs its end and unbinds.
        if (_denied) return;

        InteractionLogging.ActivityEnd(this);

        GA.onActivityStop(this);

        // Unbinds on every stop; the service keeps running because bindService also started it.
        if (!_corrupted) {

            // Detach our existing connection.
            bindService(true);

            if (Logger.I.IsEnabled)
                Logger.I.Write(this, "onStop", "Activity Stopped.");

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        InteractionLogging.ActivityDestroy(this);
        // Ads are released on destroy rather than on stop.
        CloseAds();

        if (Logger.I.IsEnabled)
            Logger.I.Write(this, "onDestroy", "Activity Destroyed.");
    }

    /**
     * Shows Initializer.State on screen. State 0 gives a blue light with "Starting up", 1 a yellow
     * light with the init text, 2 a yellow light with the sync text and the cancel button shown, 3
     * a green light with "Loading Cache", and 4 and 5 a red light with connection texts. State 99
     * leaves the splash, and other values update only the progress bar.
     */
    private void ProcessInitState() {


        // Every view can be null on a hidden start, because no layout is set then.
        if (_progressBar != null) {
            if( NowPlayingQueue.InitController() != null ) {
                _progressBar.setMax(NowPlayingQueue.InitController().TotalSteps);
                _progressBar.setProgress(NowPlayingQueue.InitController().Progress);
            }
        }



        switch (Initializer.State) {

            case 0:

                if (_connection_status_txt != null)
                    _connection_status_txt.setText("Starting up");

                if (_connection_status_img != null) {
                    _connection_status_img.setImageResource(R.drawable.led_blue_img);
                }
                break;

            case 1:

                if (_connection_status_img != null)
                    _connection_status_img.setImageResource(R.drawable.led_yellow_img);

                if (_connection_status_txt != null)
                    _connection_status_txt.setText(R.string.splash_init);
                break;

            case 2:

                // The cancel button is only ever made visible here, in state 2; no branch hides it
                // again.
                if (_cancel_button != null)
                    _cancel_button.setVisibility(View.VISIBLE);

                if (_connection_status_img != null)
                    _connection_status_img.setImageResource(R.drawable.led_yellow_img);

                if (_connection_status_txt != null)
                    _connection_status_txt.setText(R.string.splash_sync);
                break;

            case 3:

                if (_connection_status_img != null)
                    _connection_status_img.setImageResource(R.drawable.led_green_img);

                if (_connection_status_txt != null)
                    _connection_status_txt.setText("Loading Cache");
                break;

            case 4:

                if (_connection_status_txt != null)
                    _connection_status_txt.setText("Checking connection");

                if (_connection_status_img != null)
                    _connection_status_img.setImageResource(R.drawable.led_red_img);

                break;

            case 5:

                if (_connection_status_txt != null)
                    _connection_status_txt.setText("Locating Computer");

                if (_connection_status_img != null)
                    _connection_status_img.setImageResource(R.drawable.led_red_img);

                break;

            // Initialization has finished, so a pending search is handled and the splash hands
            // over to the next screen.
            case 99:

                boolean dismiss=true;

                if (Logger.I.IsEnabled)
                    Logger.I.Write(this, "ProcessInitState", "Opening Home Activity ");

                // A pending search is played now: the queue is paused, the query is passed to the
                // event bus, and the field is cleared so the query is not replayed and the check
                // below can open the player.
                if (NowPlayingQueue.Current() != null && Initializer.IsComplete() && !TextUtils.isEmpty(_searchQuery) && EventBus.QueueEvents()!=null) {
                        NowPlayingQueue.Current().Pause(true);
                        EventBus.QueueEvents().playFromSearch("STATE_LOADED", _searchQuery,false);
                        _searchQuery = null;
                }

                // A widget launch always opens the player. Otherwise the player opens only if
                // music is playing and no search is still pending; for example, a search handled
                // just above leaves _searchQuery null, so a queue that is now playing opens the
                // player.
                if (_fromWidget || (NowPlayingQueue.Current() != null && NowPlayingQueue.Current().IsPlaying() && TextUtils.isEmpty(_searchQuery)))
                {
                    PlayerActivityNew.OpenPlayer(this);
                }
                else {
                    dismiss=showWall();
                }

                // As in onServiceStarted, the splash stays alive only while the new-version dialog
                // is showing.
                if (dismiss) {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * If the app is not started, the activity only finishes. Any exception during setup is logged
     * and the activity finishes, and a failure in finish itself is ignored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            if (!MyApp.IsStarted()) {
                finish();
            } else {

                Intent i = getIntent();
                if (i != null) {
                    // Both extras are read before start(), which forwards them on the licence
                    // redirect and uses them throughout.
                    _hidden = i.getBooleanExtra("hidden", false);
                    _searchQuery = getIntent().getStringExtra("PlayFromSearchQuery");
                }

                MyApp.SetApplicationContext(getApplicationContext());

                // The theme is set before start(), where setContentView inflates the layout.
                setTheme(R.style.Theme_Blue);

                GA.init(((MuzecastApplication)this.getApplication()).getDefaultTracker());

                start();
            }
        }
        catch(Throwable e)
        {
            Logger.Error.Write(e);
            try {
                finish();
            }
            catch(Exception ex)
            {

            }
        }
    }

    /**
     * Two redirects, to sign-in and to the licence screen, each return before any layout is set.
     * After that, device info is recorded, the view is built, the equalizer is probed and a search
     * for an already-running app is handled.
     */
    private void start() {

        // Installs the default activity factory only when none has been set yet.
        if( MyApp.ActivityFactory == null) MyApp.ActivityFactory = new ActivityFactory();

        // With no stored user name, this opens sign-in in a new, cleared task and finishes before
        // the app singletons are set up.
        if( TextUtils.isEmpty(Preferences.Current().Secured().UserName())) {
            Intent intent = new Intent(this,ActivitySelectSignInMethod.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        ScreenUtility.initialize(this);

        AudioFocus.Current().init();

        EventBus.initialize(getApplicationContext());
        NowPlayingQueue.Initialize(this.getApplicationContext());

        // The service is started here as well as in onStart through bindService.
        PlayerService.start(this);

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;

            // Each flag reads false when its key is absent from the manifest meta-data.
            MyApp.IsPro(b.getBoolean("TT033143245", false));
            MyApp.IsAmazon(b.getBoolean("IsAmazon", false));
            MyApp.DisableNotifications = b.getBoolean("DisableNotifications", false);



            // Unlicensed online builds hand over to the licence activity named in the manifest meta-data
            String licenceClass = b.getString("OV52234");

            // The redirect needs all three: a class name in the meta-data, a license type other
            // than Licensed, and WCFClient not offline. The hidden flag and search query are
            // copied into the new intent.
            if ( !TextUtils.isEmpty(licenceClass)
                    && !MyApp.getLicenseType().equals(MyApp.LicenseType.Licensed)
                    && !WCFClient.IsOffline()) {
                // ReflectUtils.getClass resolves the class name stored in the meta-data into the
                // activity class to launch.
                Intent intent = new Intent(this, ReflectUtils.getClass(licenceClass));
                intent.putExtra("hidden", _hidden);
                intent.putExtra("PlayFromSearchQuery", _searchQuery);
                SplashActivity.this.startActivity(intent);
                finish();

                return;
            }
        } catch (PackageManager.NameNotFoundException e1) {

            e1.printStackTrace();
        }

        // Turns off HTTP keep-alive for the whole process through the standard Java networking
        // system property.
        System.setProperty("http.keepAlive", "false");

        Preferences.Current();

        PackageInfo pi = null;


        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Device info is built from the display metrics before MyApp.Started reads its DeviceID;
        // pi may still be null if the package lookup failed.
        SecurityToken.SetDeviceInfo(this,dm);
        MyApp.Started(this, SecurityToken.GetDeviceInfo().DeviceID, pi);

        // On a hidden start no layout is set, so setupControls finds no views and ProcessInitState
        // then runs only from init events.
        if(!_hidden) {
            setContentView(GetContentResourceId());
        }

        _fromWidget = false;
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // Only the presence of the extra is tested, so any "fromWidget" value, even false,
            // marks a widget launch.
            _fromWidget = extras.get("fromWidget") != null;
        }

        if (Logger.I.IsEnabled)
            Logger.I.Write(this, "", String.format("Is From widget? %b", _fromWidget));

        setupControls();

        if (isEqualizerSupported()) {
            if (!_eqTested) {

                IEqualizer eq = null;

                try {
                    // Allocates an equalizer and runs its test once. The finally block marks it
                    // tested and releases it even if the test throws, so the probe is not retried
                    // in this process.
                    eq = EqualizerHelper.allocate();
                    if (eq != null)
                        eq.test();
                }
                catch(Throwable e) {
                    Logger.Error.Write(e);
                }
                finally {
                    _eqTested = true;
                    if (eq != null)
                        eq.release();
                }

            }
        }
        else {
            // Marks the equalizer as unsupported so EqualizerHelper can check this flag.
            EqualizerHelper.NotSupported = true;
        }

        if (extras != null) {
            // getBoolean gives false when the "restart" key is absent.
            _restart = extras.getBoolean("restart");
        }

        // If initialization already finished, a search query is played right here; the same check
        // runs at state 99 for launches that still have to initialize.
        if (NowPlayingQueue.Current() != null && Initializer.IsComplete() && !TextUtils.isEmpty(_searchQuery) && EventBus.QueueEvents()!=null )
        {
                NowPlayingQueue.Current().Pause(true);
                EventBus.QueueEvents().playFromSearch("start", _searchQuery, false);
                _searchQuery=null;
        }

        InteractionLogging.ActivityCreate(this, "**********************************");
    }



    /**
     * Layout inflated by start() on a visible start; subclasses can return another layout that
     * uses the same view ids.
     */
    protected int GetContentResourceId() {
        return R.layout.splash_screen;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Looks up and wires the views again after the activity comes back from being stopped.
        if (!_corrupted) {
            setupControls();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_denied || _corrupted) return;

        Messages.getString("str_checking_user_avail");
        setupControls();

    }

    /**
     * Looks up the splash views again on every call. Only when the progress text exists does it
     * wire the cancel and offline buttons and refresh the status through ProcessInitState. It is
     * called from start, onRestart and onResume.
     */
    private void setupControls() {

        _progressBar = (ProgressBar) findViewById(R.id._splash_progress);
        _connection_status_txt = (TextView) findViewById(R.id._splash_connection_status_txt);
        _connection_status_img = (ImageView) findViewById(R.id._splash_connection_status_img);
        _cancel_button = (Button) findViewById(R.id._splash_cancel);
        _offline_button = (Button) findViewById(R.id._splash_offline);
        _progress_txt = (TextView) findViewById(R.id._splash_progress_txt);

        // The listeners are wired only when the progress text is present, which is not the case on
        // a hidden start; the layout is expected to contain both buttons as well.
        if(_progress_txt !=null) {
            _cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    InteractionLogging.Action(SplashActivity.this,"Cancel","Click");

                    // Cancel exits the whole app, not just this screen.
                    MyApp.Exit(SplashActivity.this, "Splash canceled", false);
                }
            });


            if (!canSwitchOffline()) {
                _offline_button.setVisibility(View.GONE);
            }

            _offline_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    InteractionLogging.Action(SplashActivity.this,"Offline","Click");

                    // Offline mode is switched on and saved as the start-up preference before the
                    // splash finishes. The background task then closes the init controller,
                    // disposes the queue and stops the service, and when it completes opens the
                    // main activity in a new, cleared task so the app starts over offline.
                    PopText.show(MyApp.GetApplicationContext(), "Switching to Offline mode...", Toast.LENGTH_LONG).show();

                    WCFClient.SetOfflineMode(true);
                    // Saves the value read back from IsOffline, so it is stored as true only if
                    // SetOfflineMode took effect.
                    Preferences.Current().IsOfflineOnStart(WCFClient.IsOffline());

                    SplashActivity.this.finish();

                    // Created without the activity argument that the other restart tasks pass,
                    // because finish() has already been called on this activity.
                    new LongTask<Integer, Integer, Integer>("Switching to offline mode") {

                        @Override
                        protected Integer DoWork(Integer... params) throws Throwable {
                            try {
                                // Errors during shutdown are ignored so that Completed still
                                // relaunches the main activity.
                                NowPlayingQueue.InitController().Close();
                                NowPlayingQueue.Current().dispose();
                                PlayerService.stop(Context);
                                Thread.sleep(1000);
                            }
                            catch(Throwable e) {

                            }

                            return 0;
                        }

                        protected void Completed(Integer result) {
                            try {
                                Intent myIntent = MyApp.GetMainActivity(SplashActivity.this, "GoOffline");
                                myIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                SplashActivity.this.startActivity(myIntent);
                            }
                            catch(Throwable e) {
                            }

                        }

                    }.Start();

                }
            });

            ProcessInitState();

        }
    }

    /**
     * Offers only Exit. If building or showing the dialog throws, the app exits directly instead.
     */
    private void ShowErrorDialog(String message) {


        try
        {
            InteractionLogging.Action(this,"Error","Open", message);

            AlertDialog alert = DialogUtility.getDialogBuilder(this).create();
            alert.setTitle("Failed to initialize");
            alert.setMessage(message);

            alert.setButton(DialogInterface.BUTTON_NEGATIVE,"Exit",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        dialogInterface.dismiss();
                    }
                    catch(Throwable e) {
                    }
                    MyApp.Exit(SplashActivity.this, "Show Error Dialog click",false);
                }
            });

            alert.show();
        }
        catch(Throwable e) {
            e.printStackTrace();
            try {
                MyApp.Exit(this, "Failed to show dialog", false);
            }
            catch(Throwable e1)
            {

            }
        }

    }

    /**
     * Continue dismisses the dialog and preloads the lists so start-up carries on with cached
     * data; unlike the warning paths, it does not call SetOfflineMode.
     */
    private void ShowTokenErrorDialog() {

        InteractionLogging.OpenDialog("TokenError");

        String message = "Unable validate user token due to communication error.";
        message += StringUtil.CRLF + StringUtil.CRLF + "You still can use player to play cached files.";
        message += StringUtil.CRLF + StringUtil.CRLF + "Complete offline mode will be implemented soon.";

        AlertDialog alert = DialogUtility.getDialogBuilder(this).create();
        alert.setTitle("Failed to initialize");
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE,"Continue",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                NowPlayingQueue.InitController().PreloadAllLists();
            }
        });
        alert.show();
    }




}
