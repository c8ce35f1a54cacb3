/*
 * The home "wall" screen of the app. On create it checks start-up, licence and terms gates, then
 * shows release notes, then a security-question reminder, each after the one before. On resume it
 * looks up its views again, binds the wall content and wires the search box: a search button that
 * opens or runs a search, Enter-key search, and an autocomplete dropdown whose picked row is
 * routed to a detail screen by its type label. It also registers a song-count event bus, which
 * onPause removes before disposing the wall content. The tile and button listener methods open
 * browse screens, passing the trimmed search-box text when it is not blank, so that text is the
 * search state shared across the screen.
 */
package com.calrazo.homedj.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ReflectUtils;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.ThreadUtils;
import com.calrazo.homedj.Controllers.Controllers;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.SearchCountsItem;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedj.events.UIEventBus;
import com.calrazo.homedj.interfaces.IArtworkTintColorListener;
import com.calrazo.homedj.ui.fragments.ImportedPlaylistsFragment;
import com.calrazo.homedj.ui.fragments.MixesFragment;
import com.calrazo.homedj.ui.fragments.PlaylistsFragment;
import com.calrazo.homedj.ui.fragments.RecentPlaylistsFragment;
import com.calrazo.homedj.ui.helpers.LibraryStatusHelper;
import com.calrazo.homedj.ui.intro.ActivitySelectSignInMethod;
import com.calrazo.homedj.ui.wall.WallContentView;
import com.calrazo.homedj.ui.wall.WallMainButtonsView;
import com.calrazo.homedj.ui.wall.WallPlaylistButtonsView;
import com.calrazo.homedj.ui.wall.WallTileComboBaseView;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedj.wcf.ServiceCallResult;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.CenterPixelColor;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;

import java.util.Scanner;

/**
 * Serves as listener for the wall's tile, main-button, playlist-button and artwork-tint events.
 * The view fields are looked up again on every resume and nulled on pause or service disconnect,
 * so they can be null between those calls.
 */
public class TheWallActivity extends ServiceBoundFragmentActivity
        implements  WallTileComboBaseView.OnTileEventListener,
                    WallMainButtonsView.OnMainButtonEventListener,
                    WallPlaylistButtonsView.OnPlaylistButtonsEventListener,
                    IArtworkTintColorListener
{

    /**
     * Set in onResume and OnServiceConnected. Disposed and nulled in onPause, and nulled in
     * OnServiceDisconnected.
     */
    private WallContentView _wallContent;
    private ImageView _searchButton;
    private TextView _wallTitle;
    /**
     * Its text is the search state that every Show*Click handler and the song-count handler read.
     * GONE means search mode is closed and the wall title is shown instead.
     */
    private AutoCompleteTextView _searchBox;

    /**
     * Created only in OnServiceConnected, and only when a now-playing queue exists. Resumed,
     * paused and destroyed along with the activity.
     */
    private LibraryStatusHelper _libStatus;

    /**
     * The NEW_TASK flag lets a non-activity context start the home activity. CLEAR_TOP brings an
     * existing instance forward and closes any activities above it. Failures are printed and
     * swallowed.
     */
    public static void Open(final Context context, String who) {
        try {
            Intent myIntent = new Intent(context, MyApp.ActivityFactory.getHomeActivity());
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(myIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentId() {
        // Layout resource id that this activity reports to its base class as its content.
        return R.layout.new_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the app has not been started, the activity closes at once and none of the dialogs
        // below run.
        if (!MyApp.IsStarted()) { finish(); return; }

        // In the pro package, an unlicensed user who is online is sent to the licence-check
        // activity, which is loaded by class name through reflection, and this activity closes.
        // When offline, this branch is skipped.
        if (getPackageName().toLowerCase().equals("com.calrazo.homedj.pro") && !MyApp.getLicenseType().equals(MyApp.LicenseType.Licensed) && !WCFClient.IsOffline()) {
            Intent intent = new Intent(this, ReflectUtils.getClass("com.calrazo.homedj.pro.LicenseCheck"));
            startActivity(intent);
            finish();
        }
        else {
            try {
                // Only one path runs: terms, release notes, or the reminder. The reminder is
                // started from the notes dialog's OK button, so the two dialogs appear one after
                // the other. The terms path does not start the reminder here.
                if (!Settings.IsDemo && !Preferences.Current().IsTermsAccepted()) {
                    UserAgreementActivity.show(this);
                } else if (!Settings.IsDemo && Preferences.Current().ShowWhatIsNew()) {
                    InteractionLogging.OpenDialog("ReleaseNotes");
                    // The raw resource is parsed as HTML and then flattened with toString, so the
                    // dialog shows the text without its markup.
                    String rstr = readRawString(this.getResources(), R.raw.releasenotes);
                    DialogUtility.getDialogBuilder(this)
                            .setTitle("New & Fixed in this version")
                            .setMessage(Html.fromHtml(rstr).toString())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InteractionLogging.CloseDialog("ReleaseNotes");
                                    // Called before the reminder, and acts on the same preference
                                    // that ShowWhatIsNew reads above.
                                    Preferences.Current().UpdateShowWhatIsNew();
                                    dialog.dismiss();
                                    notifySecurityQuestionSetup();
                                }
                            })
                            .create()
                            .show();
                } else
                    notifySecurityQuestionSetup();
            }
            catch (Throwable e) {
                // A failure while showing these dialogs is only logged, and the activity stays
                // open.
                Logger.Error.Write(e);
            }
        }
    }

    /**
     * Reads the resource line by line and appends CRLF after each line, including the last, so
     * lines "a" and "b" become a+CRLF+b+CRLF. Closing the Scanner in finally also closes the
     * resource stream it wraps.
     */
    private static String readRawString(Resources res, int resourceId) {
        StringBuilder sb = new StringBuilder();
        Scanner s = null;
        try {
            s = new Scanner(res.openRawResource(resourceId));
            while (s.hasNextLine()) {
                sb.append(s.nextLine() + StringUtil.CRLF);
            }
        } finally {
            if (s != null) s.close();
        }
        return sb.toString();
    }

    private void notifySecurityQuestionSetup() {

        // The check runs only when online, not in demo mode, and only while the preference flag is
        // still set.
        if (!WCFClient.IsOffline() && !Settings.IsDemo && Preferences.Current().ShouldNotifyAboutSecurityQuestion()) {

            LongTask<String,String,String> task = new LongTask<String,String,String>("") {

                @Override
                protected String DoWork(String... params) throws Throwable {
                    AuthService svc = null;
                    try {
                        svc = new AuthService(15000);
                        boolean hasQ = svc.HasQuestion(Preferences.Current().Secured().UserName());
                        // The result is sent to Completed as one of three strings: "exists",
                        // "not", or "failed" when any exception occurs.
                        return (hasQ ? "exists" : "not");
                    }
                    catch (Throwable e) {
                        Logger.Error.Write(e); return "failed";
                    }
                    finally {
                        // The service is disposed on every path, including the failure path.
                        if (svc!=null) svc.dispose();
                    }
                }

                @Override
                protected void Completed(String result) {
                    // Only "not" shows the reminder. "exists" and "failed" show nothing.
                    if (result.equals("not")) {
                        InteractionLogging.OpenDialog("SecurityQSetup");
                        DialogUtility.getDialogBuilder(TheWallActivity.this)
                                .setTitle("Security Question reminder")
                                .setMessage("To recover your password in the future, you have to setup Security Question and Answer. You can set it up later from Settings->Security.")
                                .setPositiveButton("Setup Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        InteractionLogging.CloseDialog("SecurityQSetup");
                                        ActivitySecurityQuestionSetup.show(TheWallActivity.this, 0);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        InteractionLogging.CancelDialog("SecurityQSetup");
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                    // The flag is cleared whatever the result, including "failed", so a failed
                    // lookup is not retried from this method.
                    Preferences.Current().ShouldNotifyAboutSecurityQuestion(false);
                }
            };
            task.Start();
        }
    }

    /**
     * Null or empty input gives "". Any other input is trimmed, so "  abc " becomes "abc". Every
     * search count and every search-mode screen receives text in this form.
     */
    protected String GetSqlSearchText(String searchText) {
        return (TextUtils.isEmpty(searchText)? "": searchText).trim();
    }

    /**
     * Sends a demo user to the sign-in method chooser and logs the click.
     */
    public void onDemoTileClick(View v) {
        InteractionLogging.Action(this, "DemoTile", "Click");
        ActivitySelectSignInMethod.show(this);
    }

    @Override
    protected boolean isLongBackSupported() { return false; }

    @Override
    protected boolean onBackClick() {
        boolean z = true;
        if (this.isNavDrawerOpened()) {
            InteractionLogging.Action(this, "NavDrowser", "Close");
            z = super.onBackClick();
        }
        else if (_searchBox != null && _searchBox.getText().toString().trim().length() > 0) {
            // The box is still visible, so performClick takes the search branch with empty text.
            // That resets the counts to unfiltered and hides the keyboard.
            _searchBox.setText("");
            _searchButton.performClick();
            InteractionLogging.Action(this, "SearchButton", "Click", "EmptySearchBox");
        }
        else if (_searchBox != null && _searchBox.getVisibility() == View.VISIBLE) {
            if (_wallTitle!= null)
                _wallTitle.setVisibility(View.VISIBLE);
            _searchBox.setVisibility(View.GONE);
            _searchBox.setText("");

            // Counts are reset to unfiltered because the search box is being hidden.
            _wallContent.SearchCounts("");
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_wallContent.getWindowToken(), 0);
        } else {
            InteractionLogging.Action(this, "Back", "Click");
            z = super.onBackClick();
        }
        return z;
    }

    @Override
    protected void onResume() {
        // Controllers are cleared before super.onResume runs.
        Controllers.ClearControllers();
        super.onResume();
        try {
            _libStatus.resume();

            // These views are looked up again because onPause and OnServiceDisconnected null them.
            _wallContent = this.<WallContentView>findViewById(R.id._wall_content);
            _searchButton = this.<ImageView>findViewById(R.id._search_button);
            _wallTitle = this.<TextView>findViewById(R.id._wall_title);
            _searchBox = this.<AutoCompleteTextView>findViewById(R.id._search_text);

            if (_wallContent != null)
                _wallContent.bind();

            if (_wallTitle != null) {
                if (WCFClient.IsOffline())
                    _wallTitle.setText("MUZECAST (offline)");
                else
                    _wallTitle.setText("MUZECAST");
            }

            // Playlist sync is started only when online.
            if (!WCFClient.IsOffline())
                PlaylistSyncService.start(false);

            // Reapplies any text left in the box, for example after returning from a detail
            // screen, so the counts match it.
            if (_searchBox != null)
                _wallContent.SearchCounts(GetSqlSearchText(_searchBox.getText().toString()));

            // The search button toggles. If the box is visible, it runs a search with the box text
            // and hides the keyboard. If the box is hidden, it hides the title, shows and focuses
            // the box, and opens the keyboard.
            _searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String searchText = "";
                        // Also true when the box is null. In that case searchText stays "" and
                        // only the keyboard hide and the log run.
                        if (_searchBox == null || _searchBox.getVisibility() != View.GONE) {
                            if (_searchBox != null) {
                                searchText = _searchBox.getText().toString();
                                _wallContent.SearchCounts(GetSqlSearchText(searchText));
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            InteractionLogging.Action(TheWallActivity.this, "SearchButton", "Click", searchText);
                        } else {

                            if (_wallTitle != null)
                                _wallTitle.setVisibility(View.GONE);
                            if (_searchBox != null) {
                                _searchBox.setVisibility(View.VISIBLE);
                                _searchBox.requestFocus();
                            }
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(_searchBox, 0);
                        }

                    }
                    catch(Exception e) {
                        Logger.Error.Write(e);
                    }
                }
            });

            if (_searchBox != null) {
                // Enter runs the search, hides the keyboard, closes the dropdown and consumes the
                // key. Other keys, or a failure, return false so the box handles the key normally.
                _searchBox.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            try {
                                String searchText = _searchBox.getText().toString();
                                _wallContent.SearchCounts(GetSqlSearchText(searchText));
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                                InteractionLogging.Action(TheWallActivity.this, "SearchBox", "EnterKey", searchText);
                                _searchBox.dismissDropDown();
                                return true;
                            }
                            catch(Exception e) {
                                Logger.Error.Write(e);
                            }
                        }
                        return false;
                    }
                });
                _searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Gaining focus opens the keyboard. Losing focus does nothing here.
                        if (hasFocus) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(_searchBox, 0);
                            InteractionLogging.Action(TheWallActivity.this, "SearchBox", "FocusChange");
                        }
                    }
                });
                // An autocomplete pick hides the keyboard, runs a search through the button, then
                // opens a screen chosen by the picked row's type label.
                _searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(_searchBox.getWindowToken(), 0);

                            // The box is visible at this point, so this takes the search branch
                            // and refreshes the counts with the box text.
                            _searchButton.performClick();

                            String type = (String) ((TextView)view.findViewById(R.id._search_dd_type_txt)).getText();
                            String txt = (String) ((TextView)view.findViewById(R.id._search_dd_info_l2)).getText();
                            // The row tag is the Long id that bindView stored from cursor column
                            // 0.
                            long key = (long)view.getTag();

                            InteractionLogging.Action(TheWallActivity.this, "SearchBox", "Click", "Type: " + type, "Txt: " + txt, "Key: " + key);

                            if (Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("AUTO-COMPLETE PICKED KEY: %d, for type: %s", key, type));

                            // ALBUM, ARTIST and GENRE narrow the key to int. PLAYLIST, MIXES and
                            // "PLAYLIST." open playlist details with modes 0, 1 and 2. SONG and
                            // FILE open tracks with the upper-cased text plus "%", so "Hello"
                            // becomes "HELLO%". FOLDER opens the folder browser at the key.
                            if (type.equals("ALBUM"))
                                new AlbumDetailsActivity().show(TheWallActivity.this, (int) key);
                            else if (type.equals("ARTIST"))
                                new ArtistAlbumsActivity().show(TheWallActivity.this, (int) key, null);
                            else if (type.equals("GENRE")) {
                                // Builds a Genre from the picked key and its display text, so the
                                // artists screen can be filtered by it.
                                Genre genre = new Genre();
                                genre.id = (int) key;
                                genre.n = txt;
                                new ArtistsActivity().show(TheWallActivity.this, genre);
                            }
                            else if (type.equals("PLAYLIST"))
                                new PlaylistDetailsActivity().Open(TheWallActivity.this, 0, key);
                            else if (type.equals("MIXES"))
                                new PlaylistDetailsActivity().Open(TheWallActivity.this, 1, key);
                            else if (type.equals("PLAYLIST."))
                                new PlaylistDetailsActivity().Open(TheWallActivity.this, 2, key);
                            else if (type.equals("SONG"))
                                new TracksActivity().show(TheWallActivity.this, txt.toUpperCase() + "%");
                            else if (type.equals("FOLDER"))
                                new FolderBrowserActivity().show(TheWallActivity.this, key);
                            else if (type.equals("FILE"))
                                new TracksActivity().show(TheWallActivity.this, txt.toUpperCase() + "%");

                        } catch (Exception ex) {
                            Logger.Error.Write(ex);
                        }
                    }
                });
            }

            // The adapter is created only while none is set, and its first cursor comes from the
            // current box text.
            if (_searchBox != null && _searchBox.getAdapter() == null)
                new LongTask<String,Integer,Cursor>("Loading Search Box...") {
                    @Override
                    protected Cursor DoWork(String... params) throws Throwable {
                        return SearchCountsItem.Search(params[0]);
                    }
                    @Override
                    protected void Completed(Cursor result) {
                        if (_searchBox != null)
                            _searchBox.setAdapter(new AutoCompleteAdapter(TheWallActivity.this, result));
                    }
                }.Start(_searchBox.getText().toString());

            // Registered on every resume and removed in onPause.
            setupUIEventHandler(false);

            // Also run from OnServiceConnected, so the adapters are cleared on both entry paths.
            clearAllAdapters();
        }
        catch (Throwable e) {
            // Any failure during resume closes the activity. A failure in finish itself is
            // ignored.
            try {finish();} catch (Throwable t2) {}
        }
    }

    @Override
    protected void OnServiceDisconnected() {
        // Only these three views are dropped. The search box and its listeners are kept.
        _wallContent = null;
        _searchButton = null;
        _wallTitle = null;
    }

    @Override
    protected void OnServiceConnected() {
        super.OnServiceConnected();

        // When no queue exists, _libStatus is left as it was and the wall content is not looked up
        // here.
        if (GetNowPlayingQueue() != null) {
            if (_wallContent==null)
                _wallContent = this.<WallContentView>findViewById(R.id._wall_content);
            _libStatus = new LibraryStatusHelper(this);
        }

        clearAllAdapters();
    }

    @Override
    protected void onPause() {
        // Events are unregistered and library status is paused first. The wall content is then
        // disposed and nulled, so the next onResume binds a fresh lookup.
        super.onPause();
        try {
            setupUIEventHandler(true);
            if (_libStatus != null)
                _libStatus.pause();
        } catch (Throwable e) {

        }
        if (_wallContent != null)
            _wallContent.dispose();
        _wallContent = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (_libStatus != null)
                _libStatus.destroy();
        } catch (Throwable e) {}
        // Nulled even if destroy threw, so it is not used again.
        _libStatus = null;
    }

    /**
     * Clears the static adapters of every browse screen and playlist fragment through a
     * BackgroundThread. Errors are ignored.
     */
    private void clearAllAdapters() {
        new BackgroundThread("Clear Adapters") {
            @Override
            protected void OnRun() {
                try {
                    TracksActivity.clearAdapters();
                    ArtistsActivity.clearAdapters();
                    AlbumsActivity.clearAdapters();
                    AlbumDetailsActivity.clearAdapters();
                    ArtistAlbumsActivity.clearAdapters();
                    GenresActivity.clearAdapters();
                    PlaylistDetailsActivity.clearAdapters();
                    RecentPlaylistsFragment.clearAdapters();
                    ImportedPlaylistsFragment.clearAdapters();
                    MixesFragment.clearAdapters();
                    PlaylistsFragment.clearAdapters();
                } catch (Throwable e) {}
            }
        } .start();
    }


    /**
     * Polls the connection while the status is 0, for up to 5 attempts with 2000 ms sleeps between
     * them. The fifth failed attempt brings retries to 0 and breaks before sleeping, so there are
     * at most 5 calls and 4 sleeps. Any non-zero status ends the loop at once.
     */
    private void CheckHomePCConnection() {

        if (!WCFClient.IsOffline()) {

            LongTask<Integer, Integer, Integer> task = new LongTask<Integer, Integer, Integer>("Checking...") {

                @Override
                protected Integer DoWork(Integer... params) throws Throwable {
                    int status = 0;
                    int retries = 5;
                    while (status == 0) {
                        try {
                            ServiceCallResult result = AuthService.CheckConnection();
                            // The result Value is cast to Integer. An exception here is logged and
                            // counts as one failed attempt.
                            status = (Integer) result.Value;
                            if (Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("((((((((((((((((((( Connection Status: %d )))))))))))))))))))))", status));
                            if (status!=0) break;
                        }
                        catch(Exception ex) {
                            Logger.Error.Write(this, "", String.format("((((((((((((((((((( Error getting connection type: %s ))))))))))))))))))))", ex.getMessage()));
                        }
                        retries--;
                        if (retries<=0) break;
                        Thread.sleep(2000);
                    }
                    return status;
                }

                @Override
                protected void Completed(Integer result) {
                    // Statuses -1, 1, 2 and 10 end silently. Any other value, including 0 after
                    // all retries fail, shows the error, but only if a queue exists and the app is
                    // still online.
                    switch (result) {
                        case -1:
                        case 1:
                        case 2:
                        case 10:
                            return;
                        default:
                            // Any other status, including 0 when no status could be read
                            if (GetNowPlayingQueue() != null && !WCFClient.IsOffline()) {
                                ShowConnectionError();
                            }
                    }
                }
            };
            task.Start();
        }
    }

    /**
     * "No" only dismisses the dialog. "Yes" disposes the queue, resets Initializer.State, switches
     * to offline mode and relaunches the main activity.
     */
    private void ShowConnectionError() {
        try {
            final String msg = new StringBuilder()
                    .append(MyApp.Name + " has lost connection to your Home PC...")
                    .append(StringUtil.CRLF2)
                    .append("You can try to connect later while you can still use " + MyApp.Name + " OFFLINE.")
                    .append(StringUtil.CRLF2)
                    .append("Do you want to switch " + MyApp.Name + " to OFFLINE mode?")
                    .toString();

            final AlertDialog alert = DialogUtility.getDialogBuilder(this).create();

            alert.setTitle("Home PC Connection is lost.");
            alert.setMessage(msg);
            alert.setIcon(R.drawable.indicator_input_error);
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();

                        GetNowPlayingQueue().dispose();

                        Initializer.State = 0;

                        // Offline mode is set for the current session and also stored for the next
                        // start.
                        WCFClient.SetOfflineMode(true);
                        Preferences.Current().IsOfflineOnStart(true);

                        Intent myIntent = MyApp.GetMainActivity(TheWallActivity.this, "Wall Connection");
                        // CLEAR_TOP closes the activities above the main one, so the user restarts
                        // from it in offline mode.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region WallTileComboBaseView.OnTileEventListener
    public void FragmentLoaded() {
    }

    @Override
    public void FragmentClick(WallTileComboBaseView sender, Object entity) {
        // The tile type comes from the sender. For every handled type, entity is expected to be a
        // Long id.
        WallTileComboBaseView.TileType t = sender.Type();
        InteractionLogging.Action(this, "Fragment", "Click", "Type: " + t);
        switch (t) {
            case RandomPicks:
                // A random-picks tile creates a random mix from its id.
                new CreateMixActivity().Open(this, MixTypes.Random, (Long)entity, null);
                break;

            case LatestAlbum:
            case TopAlbum:
            case RecentAlbum:
                // The album, artist and track tile groups each share one target. Album and artist
                // ids are narrowed to int.
                new AlbumDetailsActivity().show(this, ((Long)entity).intValue());
                break;

            case LatestArtist:
            case TopArtist:
            case RecentArtist:
                new ArtistAlbumsActivity().show(this, ((Long)entity).intValue(), null);
                break;

            case LatestTrack:
            case TopTrack:
            case RecentTrack:
                // Track tiles play directly through the now-playing queue rather than opening a
                // screen.
                GetNowPlayingQueue().PlayTrack(this, (Long)entity);
                break;
        }
    }
    //endregion

    //region WallMainButtonsView.OnMainButtonEventListener
    @Override
    public void ShowAlbumsClick() {
        // Non-blank box text opens albums in search mode with the trimmed text. Blank or
        // whitespace-only text opens the unfiltered list.
        if (_searchBox!=null && _searchBox.getText().toString().trim().length()>0) {
            InteractionLogging.Action(this, "ShowAlbums", "Click", _searchBox.getText().toString());
            new AlbumsActivity().show(this, GetSqlSearchText(_searchBox.getText().toString()));
        }
        else {
            InteractionLogging.Action(this, "ShowAlbums", "Click");
            new AlbumsActivity().show(this);
        }
    }

    /**
     * Returns the trimmed text, or null when the box is absent or blank. GetSqlSearchText returns
     * "" in that case instead.
     */
    protected String getSearchText() {
        return (_searchBox!=null && _searchBox.getText().toString().trim().length()>0 ? _searchBox.getText().toString().trim() : null);
    }

    @Override
    public void ShowArtistsClick() {
        if (_searchBox!=null && _searchBox.getText().toString().trim().length()>0) {
            InteractionLogging.Action(this, "ShowArtists", "Click", _searchBox.getText().toString());
            new ArtistsActivity().show(this, GetSqlSearchText(_searchBox.getText().toString()));
        }
        else {
            InteractionLogging.Action(this, "ShowArtists", "Click");
            new ArtistsActivity().show(this);
        }
    }

    @Override
    public void ShowSongsClick() {
        if (_searchBox!=null && _searchBox.getText().toString().trim().length()>0) {
            InteractionLogging.Action(this, "ShowSongs", "Click", _searchBox.getText().toString());
            new TracksActivity().show(this, GetSqlSearchText(_searchBox.getText().toString()));
        }
        else {
            InteractionLogging.Action(this, "ShowSongs", "Click");
            new TracksActivity().show(this, (String)null);
        }
    }

    @Override
    public void ShowGenresClick() {
        // Search text wins. Without it, the genre group list opens when online and groups are
        // enabled, and plain genres open otherwise.
        if (_searchBox!=null && _searchBox.getText().toString().trim().length()>0) {
            InteractionLogging.Action(this, "ShowGenres", "Click", _searchBox.getText().toString());
            new GenresActivity().show(this, GetSqlSearchText(_searchBox.getText().toString()));
        }
        else if (!WCFClient.IsOffline() && Preferences.Current().IsGenreGroupEnabled()) {
            InteractionLogging.Action(this, "ShowGenreGroups", "Click");
            new GenreGroupListActivity().show(this);
        }
        else {
            InteractionLogging.Action(this, "ShowGenres", "Click");
            new GenresActivity().show(this);
        }
    }
    //endregion

    //region WallPlaylistButtonsView.OnPlaylistButtonsEventListener
    @Override
    public void ShowPlaylistsClick() {
        if (_searchBox!=null && _searchBox.getText().toString().trim().length()>0) {
            InteractionLogging.Action(this, "ShowPlaylists", "Click", _searchBox.getText().toString());
            // Reopens the playlist fragment that was last displayed, passing the search text or
            // "".
            PlaylistFragmentsActivity.Open(this, Settings.Current().GetLastDisplayedPlaylistFragment(), GetSqlSearchText(_searchBox.getText().toString()));
        }
        else {
            InteractionLogging.Action(this, "ShowPlaylists", "Click");
            PlaylistFragmentsActivity.Open(this, Settings.Current().GetLastDisplayedPlaylistFragment(), "");
        }
    }

    @Override
    public void ShowMixesClick() {
        if (_searchBox!=null && _searchBox.getText().toString().trim().length()>0) {
            // This handler logs ShowFolders and opens the folder browser, searching folders when
            // the box has text.
            InteractionLogging.Action(this, "ShowFolders", "Click", _searchBox.getText().toString());
            new FolderBrowserActivity().searchFolders(this, GetSqlSearchText(_searchBox.getText().toString()));
        }
        else {
            InteractionLogging.Action(this, "ShowFolders", "Click");
            new FolderBrowserActivity().show(this);
        }
    }

    @Override
    public void CreateMixClick() {
        InteractionLogging.Action(this, "ShuffleAll", "Click");

        // Shuffle runs only when a queue exists, but the toast is shown either way.
        if (this.GetNowPlayingQueue()!=null)
            this.GetNowPlayingQueue().ShuffleAll(this, false);
        PopText.show(this, "Shuffle All", Toast.LENGTH_LONG).show();
    }
    //endregion

    @Override
    protected boolean IsCheckConnectionEnabled() { return true; }

    /**
     * Turns search cursor rows into dropdown items. Column 0 is the id, column 1 the type code,
     * and columns 2 to 4 the text lines. Each constraint typed into the box runs a new search
     * query.
     */
    private class AutoCompleteAdapter extends CursorAdapter {

        private String _searchStr = "";

        public AutoCompleteAdapter(Context context, Cursor cur) {
            // Passes false, so the adapter does not requery automatically.
            super(context, cur, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates the dropdown row layout and fills it from the current cursor row.
            View view = inflater.inflate(R.layout.search_dd_item, parent, false);
            bindView(view, context, cursor);
            return view;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            try {
                TextView l1 = (TextView) row.findViewById(R.id._search_dd_info_l1);
                TextView l2 = (TextView) row.findViewById(R.id._search_dd_info_l2);
                TextView l3 = (TextView) row.findViewById(R.id._search_dd_info_l3);
                ImageView ico = (ImageView) row.findViewById(R.id._search_dd_type_ico);
                TextView typeTxt = (TextView) row.findViewById(R.id._search_dd_type_txt);

                long itemId = cursor.getLong(0);
                int type = cursor.getInt(1);

                String item1 = cursor.getString(2);
                String item2 = cursor.getString(3);
                String item3 = cursor.getString(4);

                l2.setText(item1);
                l1.setText(item2);
                l3.setText(item3);

                // The row id is kept in the tag so the pick handler can read it back without the
                // cursor.
                row.setTag(itemId);

                // Type codes map to labels: 1 ARTIST, 2 ALBUM, 3 GENRE, 4 SONG, 5 PLAYLIST, 9
                // "PLAYLIST.", 6 MIXES, 7 FOLDER, 8 FILE. Any other code leaves the icon and label
                // unchanged.
                switch (type) {
                    case 1:
                        ico.setImageResource(R.drawable.artists);
                        typeTxt.setText("ARTIST");
                        break;
                    case 2:
                        ico.setImageResource(R.drawable.albums);
                        typeTxt.setText("ALBUM");
                        break;
                    case 3:
                        ico.setImageResource(R.drawable.genre);
                        typeTxt.setText("GENRE");
                        break;
                    case 9:
                    case 5:
                        ico.setImageResource(R.drawable.playlists);
                        // Codes 5 and 9 share an icon. The trailing dot on 9's label is what makes
                        // the pick handler open playlist mode 2 instead of 0.
                        typeTxt.setText(type == 5 ? "PLAYLIST" : "PLAYLIST.");
                        break;
                    case 6:
                        ico.setImageResource(R.drawable.logo);
                        typeTxt.setText("MIXES");
                        break;
                    case 4:
                        ico.setImageResource(R.drawable.songs);
                        typeTxt.setText("SONG");
                        break;

                    case 7:
                        ico.setImageResource(R.drawable.music_folder);
                        typeTxt.setText("FOLDER");
                        break;
                    case 8:
                        ico.setImageResource(R.drawable.music_file);
                        typeTxt.setText("FILE");
                        break;
                }
            }
            catch (Throwable e) {
            }
        }

        /**
         * Returns the last query string rather than row text. Picking a row therefore writes the
         * typed query back into the box, which keeps it as the search text for the performClick
         * that follows.
         */
        @Override
        public String convertToString(Cursor cursor) {
            return _searchStr;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            String tn = "SearchActivity:runQueryOnBackgroundThread";
            try {
                ThreadUtils.IncThreadCount(tn);
                _searchStr = (String) constraint;
                return SearchCountsItem.Search(_searchStr);
            } finally {
                ThreadUtils.DecThreadCount(tn);
            }
        }
    }

    @Override
    public void postButtonsTint(CenterPixelColor ccolor) {
        if (ccolor != null) {
            try {
                int color = ccolor.Value;

                ImageView imgView = this.<ImageView>findViewById(R.id._play_button);
                if (imgView != null)
                    imgView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                imgView = this.<ImageView>findViewById(R.id._prev_button);
                if (imgView != null)
                    imgView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                imgView = this.<ImageView>findViewById(R.id._next_button);
                if (imgView != null)
                    imgView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                setTitlebarColor(color);
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    protected String onGetStatusbarColor() {
        // Fixed colour string that this activity reports to the base class for the status bar.
        return "#4463b4fb";
    }

    /**
     * Non-null only between setupUIEventHandler(false) in onResume and its removal in onPause.
     */
    private UIEventBus _uiEvents;

    /**
     * true disposes and drops the bus. false creates a new bus subscribed to the
     * song_count_changed action.
     */
    private void setupUIEventHandler(boolean remove) {
        if (remove) {
            try {
                if (_uiEvents!=null)
                    _uiEvents.dispose();
                _uiEvents = null;
            }
            catch (Throwable t) {
                // NOP
            }
        } else {
            _uiEvents = new UIEventBus(this, new String[] { "com.calrazo.homedj.events.ui.song_count_changed" }) {
                @Override
                protected void OnSongCountChanged() {
                    try {
                        String searchText = _searchBox.getText().toString();
                        if (TextUtils.isEmpty(searchText))
                            _wallContent.SearchCounts("");
                        else
                            _wallContent.SearchCounts(GetSqlSearchText(searchText));
                    }
                    catch(Throwable t) {
                        // NOP
                    }
                }
            };
        }
    }
}
