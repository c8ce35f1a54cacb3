/*
 * Two tests reach ExitActivity: one through the drawer's exit item while music plays, one by
 * declining the terms. @Before gives each test a new AppDriver on a fresh install.
 * AccountUi.keepProcessAlive stops the exit screen's last step, and the kept flag records that a
 * test did so. When a test fails earlier while the exit screen is showing, @After does it instead.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.ui.ExitActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.UserAgreementActivity;
import com.calrazo.homedjlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Closing the app: the exit screen clears the queue and stops the services (its last step, System.exit, is kept from running). */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    private AppDriver d;

    @Before
    public void newProcess() throws Exception {
        d = new AppDriver();
        AccountUi.freshInstall(d);
    }

    /** Should a test fail before it did, keeps the exit screen's last step from ending the JVM under the next test. */
    @After
    public void keepProcessAlive() {
        // Acts only when the exit screen is still current and the test did not already stop its
        // last step.
        if (d.current instanceof ExitActivity && !kept) AccountUi.keepProcessAlive(5000);
    }

    /**
     * Set by the assignments inside the tests' assertions; it starts false for each test.
     */
    private boolean kept;

    /**
     * Drains the stopped-service queue, so a second call returns only services stopped since the
     * first.
     */
    private List<String> stoppedServices() {
        List<String> out = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(d.app).getNextStoppedService()) != null) out.add(i.getComponent().getClassName());
        return out;
    }

    @Test
    public void exitFromTheDrawerClearsTheQueueAndStopsTheServices() {
        AccountUi.pastFirstRunPrompts();
        // Every media source reports a 60 s length, so playback can start and be checked.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TheWallActivity wall = d.startSignedIn("t11exit", "exitpw1");
        assertNotNull(wall);
        wall.findViewById(R.id._create_random_mix).findViewById(R.id._main).performClick();
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().IsPlaying(), 30000));
        assertTrue(NowPlayingQueue.Current().size() > 0);

        d.current.findViewById(R.id._nav_exit).performClick();
        AlertDialog ask = AccountUi.dialog(d, "Close " + MyApp.Name + "?", 10000);
        assertNotNull(ask);
        AccountUi.click(ask, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(d.runUntilScreen(ExitActivity.class, 10000));
        // The assignment inside the assertion records the outcome for keepProcessAlive in @After.
        assertTrue("the exit screen's work is done", kept = AccountUi.keepProcessAlive(10000));
        d.step();

        assertEquals(0, NowPlayingQueue.Current().size());
        assertFalse(NowPlayingQueue.Current().IsPlaying());
        assertEquals(Initializer.STATE_IDLE, Initializer.State);
        assertTrue(stoppedServices().contains(PlayerService.class.getName()));
    }

    @Test
    public void decliningTheTermsExits() {
        // pastFirstRunPrompts is not called here, so the terms screen comes up after sign-in.
        d.startSignedIn("t11decline", "declpw1");
        UserAgreementActivity terms = d.runUntilScreen(UserAgreementActivity.class, 20000);
        assertNotNull(terms);
        terms.findViewById(R.id._decline).performClick();
        assertNotNull(d.runUntilScreen(ExitActivity.class, 10000));
        assertTrue(kept = AccountUi.keepProcessAlive(10000));
        // Declining leaves the terms unaccepted in the stored settings.
        assertFalse(Preferences.Current().IsTermsAccepted());
    }
}
