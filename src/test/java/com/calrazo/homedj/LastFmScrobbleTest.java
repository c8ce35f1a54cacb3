/*
 * Signs in to the last.fm stub server from the settings screen, first with a wrong password and
 * then with the right one. After each attempt it checks the preference summary, the app's stored
 * scrobbling state and the stub's session map. With the session key it got, it plays an album from
 * the albums screen and waits for the stub's nowPlaying entry for that key to name the current
 * track. It then moves the main looper's clock to just before the song ends and expects exactly
 * one scrobble. signInToLastFm serves both sign-ins and needs the settings screen to be open.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.SettingsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.LastFm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** last.fm: signing in from the settings (EditUserCredentials), then "now playing" and scrobbles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class LastFmScrobbleTest {

    /**
     * Opens the credentials dialog through its preference, fills both fields and presses the
     * positive button, then lets the driver run until the preference's summary differs from what
     * it showed before; the result of runUntil is not checked here, and the test's own assertions
     * read the summary afterwards.
     */
    private static void signInToLastFm(AppDriver d, SettingsActivity s, String user, String password) {
        Preference account = PlaybackHelp.clickPreference(s, "LastFmCredentials");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The summary is captured after the click and before the driver runs, and any change from
        // it ends the wait; for the second sign-in this means waiting until the wrong-password
        // text is replaced.
        CharSequence before = account.getSummary();
        d.runUntil(() -> account.getSummary() != null && !account.getSummary().equals(before), 10000);
    }

    @Test
    public void aLastFmAccountGetsNowPlayingAndScrobbles() throws Exception {
        PlaybackHelp.mediaInfo(120000);
        AppDriver d = PlaybackHelp.signedIn("t13b_lastfm");
        TheWallActivity wall = (TheWallActivity) d.current;
        shadowOf(d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PlaybackHelp.nav(wall, "Settings"));
        SettingsActivity settings = d.runUntilScreen(SettingsActivity.class, 5000);
        assertNotNull(settings);
        // Scrobbling is switched on before any sign-in; the check after the wrong password shows
        // this switch alone does not make isLastFmStrobblingEnabled true, a session from a good
        // sign-in is also needed.
        PlaybackHelp.clickPreference(settings, "EnableLastFmScrobbling");
        assertTrue(Preferences.Current().EnableLastFmScrobbling());

        // a wrong password is refused and no session is kept
        signInToLastFm(d, settings, LastFm.USER, "wrong");
        assertEquals("Invalid User Name or Password.", settings.findPreference("LastFmCredentials").getSummary());
        assertFalse(Preferences.Current().isLastFmStrobblingEnabled());
        // the right one gives the app a session
        signInToLastFm(d, settings, LastFm.USER, LastFm.PASSWORD);
        assertEquals("Logged in as " + LastFm.USER, settings.findPreference("LastFmCredentials").getSummary());
        assertTrue(Preferences.Current().isLastFmStrobblingEnabled());
        // The stub maps each session key it issued to a user name, so this ties the key the app
        // stored to the account that signed in.
        assertEquals(LastFm.USER, d.server.lastFm.sessions.get(Preferences.Current().LastFmSessionKey()));
        // Kept for the playback checks, which look up nowPlaying and scrobbles by this key.
        String key = Preferences.Current().LastFmSessionKey();
        // The settings screen is closed and the driver is pointed back at the wall, so the next
        // button press and screen wait start from there.
        settings.finish();
        d.current = wall;

        // playing a song tells last.fm it plays; once 90% of it has played, it is scrobbled (crossfade off:
        // the library's songs are short, and a crossfade hands over to the next song 6 s before the end)
        Preferences.Current().CrossfadeMode(2);
        // (a song longer than 10 s: the app reads the position in whole seconds, and a 10 s song is never seen
        // past 90% before it ends)
        PlaybackHelp.wallButton(wall, R.id._albums);
        assertNotNull(d.runUntilScreen(AlbumsActivity.class, 20000));
        assertTrue(PlaybackHelp.rowMenu(d, "Harbour", "Play"));
        assertTrue(d.runUntil(() -> PlaybackHelp.playing("Tidewater"), 30000));
        PlaybackHelp.cached(d);
        // The player and its track are taken now, while this song plays, so the later checks
        // compare against this song even if the queue moves on.
        TrackPlayer playing = NowPlayingQueue.Current().get_CurrentTrack();
        Track t = playing.get_Item().Track;
        assertTrue(d.runUntil(() -> d.server.lastFm.nowPlaying.get(key) != null && t.n.equals(d.server.lastFm.nowPlaying.get(key).track), 10000));
        assertEquals(t.ArtistName(), d.server.lastFm.nowPlaying.get(key).artist);
        // (the device's clock also moves while the app runs, so the song may be on by now)
        assertTrue("no scrobble before 90% has played", d.server.lastFm.scrobbles.isEmpty() || playing.GetCurrentPosition(true) > t.Duration() * 900L);
        // Idles the looper to half a second before the song's end: duration * 1000 - 500 -
        // position, never below 0; a 120 s song at 30000 ms idles 120000 - 500 - 30000 = 89500 ms,
        // past the 90% mark while the same song still plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, t.Duration() * 1000L - 500 - playing.GetCurrentPosition(true))));
        assertTrue(d.runUntil(() -> d.server.lastFm.scrobbles.get(key) != null, 10000));
        List<LastFm.Scrobble> scrobbled = d.server.lastFm.scrobbles.get(key);
        // Exactly one entry: the song is scrobbled once, though its position stays past 90% for
        // the rest of the song.
        assertEquals(1, scrobbled.size());
        assertEquals(t.n, scrobbled.get(0).track);
        assertEquals(t.AlbumName(), scrobbled.get(0).album);
    }
}
