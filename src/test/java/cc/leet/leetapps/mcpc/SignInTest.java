/*
 * Covers the launch path: the account chooser, the email and token saved in the LEETApps
 * preferences, the UserLoginGoogle and UserLoginToken requests, and the News, Need to update and
 * No internet dialogs. The API server's data decides which of these dialogs appear. Tests read the
 * preferences and request counts only after Device has finished waiting.
 */
package cc.leet.leetapps.mcpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: first and saved sign-in, news and the forced update, and the ways back to the chooser. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Rule
    public final Device device = new Device();

    @Test
    public void firstSignInSavesAccountAndDrawsDashboard()
    {
        device.signIn();
        // Mode 0 opens the preferences in private mode. They hold the chosen email and the token
        // the app received.
        SharedPreferences settings = device.app.getSharedPreferences("LEETApps", 0);
        assertEquals(Device.USER, settings.getString("accountEmail", null));
        assertNotNull(settings.getString("accountToken", null));
        // A first sign-in makes one Google login and then one token login that carries the saved
        // token.
        assertEquals(1, device.sent("UserLoginGoogle/" + Device.USER));
        assertEquals(1, device.sent("UserLoginToken/" + Device.USER + "/" + settings.getString("accountToken", null)));
        assertEquals("My game server", device.texts().get(0));
    }

    @Test
    public void savedSignInSkipsChooser()
    {
        // The second launch reuses the saved token: no chooser opens, the Google login count stays
        // at 1, and the token login count rises to 2.
        device.signIn();
        device.launch();
        device.waitUntil(() -> device.dashboard() != null);
        assertFalse(device.chooserOpen());
        assertEquals(1, device.sent("UserLoginGoogle"));
        assertEquals(2, device.sent("UserLoginToken"));
    }

    @Test
    public void cancelledChooserUnknownAccountAndRefusedTokenLeadBackToChooser()
    {
        device.launch();
        // Cancelling the chooser shows a toast and opens the chooser again. An account the server
        // does not know also leads back to it, before any token login is made.
        device.pickAccount(null);
        assertEquals("You need to choose an account and give the necessary permissions", ShadowToast.getTextOfLatestToast());
        device.pickAccount("nobody@example.com");
        device.waitUntil(device::chooserOpen);
        assertEquals(0, device.sent("UserLoginToken"));

        // A saved token the server refuses produces exactly one token login and ends at the
        // chooser, with no dashboard.
        device.app.getSharedPreferences("LEETApps", 0).edit().putString("accountEmail", Device.USER).putString("accountToken", "refused").commit();
        device.launch();
        device.waitUntil(device::chooserOpen);
        assertEquals(1, device.sent("UserLoginToken/" + Device.USER + "/refused"));
        assertNull(device.dashboard());
    }

    @Test
    public void newsShowsOnResume() throws Exception
    {
        device.launch();
        AlertDialog news = device.dialog("News");
        // News appears on launch without any sign-in, and its message is the data's own News
        // string.
        assertEquals(device.server.data.getString("News"), ((ShadowAlertDialog) shadowOf(news)).getMessage().toString());
    }

    @Test
    public void outdatedVersionGetsBlockingUpdateNotice() throws Exception
    {
        // With VersionMinimum at 17, the notice comes back as a new dialog when it is cancelled,
        // so cancelling cannot get past it.
        device.server.data.put("VersionMinimum", 17);
        device.launch();
        AlertDialog update = device.dialog("Need to update");
        update.cancel();
        AlertDialog again = device.dialog("Need to update");
        assertNotSame(update, again);
        // Pressing Ok closes the notice, and no News dialog follows.
        Device.click(again, AlertDialog.BUTTON_POSITIVE);
        device.settle();
        assertNull(device.showing("Need to update"));
        assertNull(device.showing("News"));

        // At 16 the launch goes on to News.
        device.server.data.put("VersionMinimum", 16);
        device.launch();
        device.dialog("News");
    }

    @Test
    public void unreachableServerGetsBlockingNoInternet()
    {
        // With the server stopped, the No internet dialog also comes back as a new dialog after it
        // is cancelled.
        device.server.stop();
        device.launch();
        AlertDialog noInternet = device.dialog("No internet");
        noInternet.cancel();
        assertNotSame(noInternet, device.dialog("No internet"));
    }
}
