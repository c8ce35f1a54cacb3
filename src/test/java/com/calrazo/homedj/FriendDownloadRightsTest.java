/*
 * Checks that a friend account whose host turned downloads off signs in with
 * SecurityToken.AllowDownload false and is then offered Play but nothing containing "Download" in
 * the row menu of every screen listed in DownloadUi.MENU_ROWS. The account is set up on the stub
 * server before DownloadUi.start signs it in, so the sign-in sees the flag.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.stubs.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A friend whose host did not allow downloads is offered no Download in the library's menus (its own class: the app keeps the session). */
@RunWith(RobolectricTestRunner.class)
public class FriendDownloadRightsTest {

    @Test
    public void aFriendWithoutDownloadRightsIsOfferedNoDownload() throws Throwable {
        AppDriver d = new AppDriver();
        DownloadUi.seedPlaylist(d, "j15_friend");
        // friendOf and allowDownload are set on the stub account before sign-in, because the
        // rights come back from the server at that point.
        Accounts.Account friend = d.server.accounts.add("j15_friend", "pw", "j15_friend@example.com");
        friend.friendOf = "j15_host";
        friend.allowDownload = false;
        assertNotNull(DownloadUi.start(d, "j15_friend", true));
        assertFalse(SecurityToken.AllowDownload);

        // The first string of each entry also labels the failure message, together with the menu
        // that was found.
        for (String[] screen : DownloadUi.MENU_ROWS) {
            java.util.List<String> menu = DownloadUi.rowMenuOn(d, screen[0], screen[1]);
            assertTrue(screen[0] + " " + menu, menu.contains("Play"));
            // The check runs on the joined text of the menu, so any entry whose text holds
            // "Download" fails the test, not only an exact "Download".
            assertFalse(screen[0] + " " + menu, menu.toString().contains("Download"));
        }
    }
}
