/*
 * Boot auto-play is checked end to end: a saved sign-in is put in place, then a boot broadcast is
 * sent twice. The first time the AutoPlayBoot setting is off; the second time it is on. The driver
 * records the screen the app starts in d.current, so the test can check both that nothing opens
 * and that playback begins from a start screen that draws nothing.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Auto-play when the phone boots (BootReceiver), from a cold start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class BootAutoPlayTest {

    @Test
    public void bootStartsTheAppUnseenAndPlaysWhenTheSettingIsOn() throws Exception {
        PlaybackHelp.mediaInfo(60000);
        AppDriver d = new AppDriver();
        // The shadow receiver is given this driver so that whatever the boot broadcast starts runs
        // under the same clock and screen tracking the test checks.
        ShadowPeekingReceiver.driver = d;
        // a user who signed in on this phone before
        d.server.accounts.add("t13b_boot", "pw-boot", "t13b_boot@example.com");
        // The credentials and accepted terms are written straight into preferences, so the boot
        // path has a saved user to sign in with and no terms prompt to stop at.
        Preferences.Current().Secured().UserName("t13b_boot");
        Preferences.Current().Secured().Password(SecurityToken.EncPassword("pw-boot"));
        Preferences.Current().TermsAccepted();

        // the setting is off: booting starts nothing
        d.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        d.step();
        // With the setting off, one step after the broadcast no screen has been started at all.
        assertNull(d.current);

        PlaybackHelp.setting("AutoPlayBoot", true);
        d.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(d.runUntil(PlaybackHelp::playing, 60000));
        // it plays in the background: only the hidden start screen ran, and the notification shows the song
        assertTrue(d.current instanceof SplashActivity);
        // Zero children under the content view means the start screen never set a layout, so it
        // ran without showing anything.
        assertEquals(0, ((ViewGroup) d.current.findViewById(android.R.id.content)).getChildCount());
        String song = NowPlayingQueue.Current().get_CurrentTrack().get_Item().Track.n;
        assertTrue(d.runUntil(() -> PlaybackHelp.notificationTexts(d.app).contains(song), 5000));
    }
}
