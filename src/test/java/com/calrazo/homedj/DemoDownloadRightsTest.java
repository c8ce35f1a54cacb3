/*
 * Signs in with the demo account and checks the navigation drawer and the row menus of the library
 * screens: playing is offered everywhere and downloading nowhere. DownloadUi supplies the screen
 * and row pairs in MENU_ROWS and reads menus and drawer texts from the current activity.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The demo account downloads nothing: no Download in the library's menus, no download queue (its own class: the app keeps the demo session). */
@RunWith(RobolectricTestRunner.class)
public class DemoDownloadRightsTest {

    @Test
    public void theDemoAccountIsOfferedNoDownload() throws Throwable {
        AppDriver d = new AppDriver();
        assertNotNull(d.startSignedIn(Settings.GetDemoUser(), Settings.GetDemoPassword()));
        // Lets the sign-in finish before Settings.IsDemo and the drawer are read.
        d.settle(2000, 20000);
        assertTrue(Settings.IsDemo);
        List<String> drawer = DownloadUi.navTexts(d.current);
        assertTrue(drawer.toString(), drawer.contains("Songs"));
        assertFalse(drawer.toString(), drawer.contains("Download Queue"));
        // the demo's playlists are not synced: the library's other lists
        for (String[] screen : DownloadUi.MENU_ROWS) {
            if (screen[0].equals("Playlists")) continue;
            List<String> menu = DownloadUi.rowMenuOn(d, screen[0], screen[1]);
            assertTrue(screen[0] + " " + menu, menu.contains("Play"));
            // Matching on the joined menu text catches any item containing Download, such as
            // Download Folder Songs, not only an exact Download entry.
            assertFalse(screen[0] + " " + menu, menu.toString().contains("Download"));
        }
    }
}
