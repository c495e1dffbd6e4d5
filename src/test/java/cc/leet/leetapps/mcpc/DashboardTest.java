/*
 * Checks the dashboard that signIn leaves on screen. Device.texts reads it and lists every text
 * view of the grid in order, adding [on] or [off] to switches. One test pins the whole layout, the
 * italic description and the action bar flags. The others tap the status switch and watch for the
 * ActionStart request and the redraw.
 */
package cc.leet.leetapps.mcpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Switch;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: the dashboard, and the server's status switch. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    @Rule
    public final Device device = new Device();

    @Test
    public void dashboardShowsAppAndEveryKindOfValue()
    {
        device.signIn();
        // The order follows the grid: the app header and status, the account lines and buttons,
        // then the settings with their labels, values and hints. The whitelist switch carries its
        // own state instead of a value line.
        assertEquals(Arrays.asList("My game server", "A server for you and your friends, running in the cloud", "Status: [on]",
                "Account balance:", "6.5 credits", "Daily cost:", "1.5 credits / day", "Buy credits", "Settings",
                "Address:", "game.example:25565",
                "Difficulty:", "normal", "Harder levels are unlocked in order",
                "Password:", "secret", "Players need it to join",
                "Whitelist: [off]", "Only invited players can join",
                "Message:", "Welcome", "Shown to players when they join",
                "Restart", "Restarts the server",
                "Players online:", "0", "Updated every minute"), device.texts());
        // Index 1 is the description, and only its first style span is checked.
        Spanned description = (Spanned) device.views().get(1).getText();
        assertEquals(Typeface.ITALIC, description.getSpans(0, description.length(), StyleSpan.class)[0].getStyle());
        // Masking with all three flags shows that logo and home are on while the title flag is
        // off.
        assertEquals(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME, device.app.getSupportActionBar().getDisplayOptions()
                & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
    }

    @Test
    public void statusSwitchStartsServerAndRedraws() throws Exception
    {
        // The server's app record is changed before sign-in, so the switch starts off.
        device.server.app().put("Status", false);
        device.signIn();
        // tapAndRedraw waits for a new dashboard, which shows the switch state after the server
        // changed it.
        device.tapAndRedraw(() -> device.view("Status:").performClick());
        assertEquals(1, device.sent("ActionStart/42"));
        assertTrue(device.server.app().getBoolean("Status"));
        assertTrue(((Switch) device.view("Status:")).isChecked());
    }

    @Test
    public void outOfCreditsKeepsServerOff() throws Exception
    {
        // With 0 credits the start is refused. An Out of credits dialog appears instead.
        device.server.app().put("Status", false).put("Credits", 0);
        device.signIn();
        Switch status = (Switch) device.view("Status:");
        status.performClick();
        device.dialog("Out of credits");
        // settle gives any background request time to reach the server before the count of 0 is
        // taken.
        device.settle();
        assertFalse(status.isChecked());
        assertEquals(0, device.sent("ActionStart"));
    }
}
