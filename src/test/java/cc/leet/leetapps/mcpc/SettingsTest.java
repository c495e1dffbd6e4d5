/*
 * Exercises each kind of setting on the dashboard: the difficulty list with locked choices, the
 * password and text dialogs, the whitelist toggle and the restart button. Each test taps a view
 * and answers the dialog through Device. It then checks the ActionSetValue requests the API server
 * counted, and the value the server now stores for that value ID, which the value helper reads.
 * Tests that expect nothing to be sent call settle before counting.
 */
package cc.leet.leetapps.mcpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 to 11: the settings of each kind, unlocking and verification. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    @Rule
    public final Device device = new Device();

    private ShadowAlertDialog difficultyList()
    {
        // Index 12 of the view list is the difficulty value, which shows "normal" at sign-in. The
        // count starts from the app name at index 0, as in the dashboard layout.
        device.views().get(12).performClick();
        return (ShadowAlertDialog) shadowOf(device.dialog("Change difficulty"));
    }

    private String value(int appValueID) throws Exception
    {
        // Reads the stored value from the API server rather than from the screen, so the check
        // shows what actually reached the server.
        return device.server.value(appValueID).getString("Value");
    }

    /** Types into the dialog's field and presses its button. */
    private void answer(String title, int field, String text, int button)
    {
        // Waits for the dialog first, because the tap that opens it may still be queued on the
        // main looper.
        AlertDialog dialog = device.dialog(title);
        ((EditText) dialog.findViewById(field)).setText(text);
        Device.click(dialog, button);
    }

    @Test
    public void multipleChoiceListsRunningUnlockCost() throws Exception
    {
        device.signIn();
        // Hardcore lists 7.0 here but 5.0 once the previous-choices rule is off. The running cost
        // therefore adds Hard's 2.0 to Hardcore's own 5.0.
        assertArrayEquals(new CharSequence[] {"Easy - 0.0 credits", "Normal - 0.0 credits", "Hard - 2.0 credits", "Hardcore - 7.0 credits"},
                difficultyList().getItems());
        Device.click(device.dialog("Change difficulty"), AlertDialog.BUTTON_NEGATIVE);

        // The flag is changed in the server's data. The app is then launched again and the
        // dashboard awaited, so the list is built from the changed data.
        device.server.value(12).getJSONObject("ChangeAction").put("MultipleChoiceRequirePreviousChoicesUnlocked", false);
        device.launch();
        device.waitUntil(() -> device.dashboard() != null);
        assertArrayEquals(new CharSequence[] {"Easy - 0.0 credits", "Normal - 0.0 credits", "Hard - 2.0 credits", "Hardcore - 5.0 credits"},
                difficultyList().getItems());
    }

    @Test
    public void multipleChoiceSendsNewFreeChoiceOnly() throws Exception
    {
        device.signIn();
        // Normal is the current value, so picking it sends nothing, which settle and the count of
        // 0 confirm.
        difficultyList().clickOnItem(1);
        device.settle();
        assertEquals(0, device.sent("ActionSetValue"));

        // Easy costs 0.0, so no unlock dialog appears. The choice is sent, and both the server and
        // the redrawn view show "easy".
        device.tapAndRedraw(() -> difficultyList().clickOnItem(0));
        assertNull(device.showing("Unlock needed"));
        assertEquals("easy", value(12));
        assertEquals("easy", device.views().get(12).getText().toString());
    }

    @Test
    public void lockedChoiceIsUnlockedOnlyWithEnoughCredits() throws Exception
    {
        device.signIn();
        difficultyList().clickOnItem(2);
        AlertDialog unlock = device.dialog("Unlock needed");
        // The message carries Hard's cost of 2.0 as listed.
        assertEquals("This feature is locked. It costs 2.0 credits to permanently unlock it. Do you want to do this?",
                ((ShadowAlertDialog) shadowOf(unlock)).getMessage().toString());
        device.tapAndRedraw(() -> Device.click(unlock, AlertDialog.BUTTON_POSITIVE));
        assertEquals("hard", value(12));

        // Hardcore's unlock is refused with a Not enough credits dialog, so the count stays at the
        // single request from Hard.
        difficultyList().clickOnItem(3);
        Device.click(device.dialog("Unlock needed"), AlertDialog.BUTTON_POSITIVE);
        device.dialog("Not enough credits");
        device.settle();
        assertEquals(1, device.sent("ActionSetValue"));
    }

    @Test
    public void passwordDialogSendsChangedPassword() throws Exception
    {
        device.signIn();
        device.view("secret").performClick();
        // The typed value, question marks included, is sent for value ID 13 after the account
        // token. The server then stores exactly what was typed.
        device.tapAndRedraw(() -> answer("Change password", R.id.varPassword, "pass??word", AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, device.sent("ActionSetValue/42/" + device.app.accountToken + "/13/cGFzcz8-d29yZA=="));
        assertEquals("pass??word", value(13));
    }

    @Test
    public void textDialogSendsChangedText() throws Exception
    {
        device.signIn();
        device.view("Welcome").performClick();
        // An empty answer differs from "Welcome", so it counts as a change, and the server stores
        // an empty value for ID 15.
        device.tapAndRedraw(() -> answer("Change message", R.id.varText, "", AlertDialog.BUTTON_POSITIVE));
        assertEquals("", value(15));
    }

    @Test
    public void passwordAndTextSendNothingUnchangedOrCancelled()
    {
        // None of these five answers may send anything: typed values equal to the current ones, Ok
        // on the untouched prefilled fields, and Cancel after typing.
        device.signIn();
        device.view("secret").performClick();
        answer("Change password", R.id.varPassword, "secret", AlertDialog.BUTTON_POSITIVE);
        device.view("Welcome").performClick();
        answer("Change message", R.id.varText, "Welcome", AlertDialog.BUTTON_POSITIVE);
        device.view("secret").performClick();
        Device.click(device.dialog("Change password"), AlertDialog.BUTTON_POSITIVE);
        device.view("Welcome").performClick();
        Device.click(device.dialog("Change message"), AlertDialog.BUTTON_POSITIVE);
        device.view("Welcome").performClick();
        answer("Change message", R.id.varText, "Changed", AlertDialog.BUTTON_NEGATIVE);
        device.settle();
        assertEquals(0, device.sent("ActionSetValue"));
    }

    @Test
    public void offlineServerBlocksSettingDialogs() throws Exception
    {
        device.server.app().put("Status", false);
        device.signIn();
        for (String value : new String[] {"normal", "secret", "Welcome"})
        {
            // Each of the three value views gets its own offline notice, and each notice is
            // dismissed before the next tap.
            device.view(value).performClick();
            Device.click(device.dialog("Server offline"), AlertDialog.BUTTON_POSITIVE);
        }
        // The shown-dialog list also keeps dismissed dialogs, so counting by title finds all three
        // notices.
        int offline = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            offline += "Server offline".equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle())) ? 1 : 0;
        }
        assertEquals(3, offline);
        assertNull(device.showing("Change password"));
    }

    @Test
    public void lockedToggleIsUnlockedThenSent() throws Exception
    {
        device.signIn();
        // The whitelist switch starts locked, so the tap first asks to unlock. Confirming unlocks
        // it and sends "true" for ID 14.
        device.view("Whitelist:").performClick();
        device.tapAndRedraw(() -> Device.click(device.dialog("Unlock needed"), AlertDialog.BUTTON_POSITIVE));
        assertEquals("true", value(14));
    }

    @Test
    public void unlockedToggleIsSentAtOnce() throws Exception
    {
        // Listing toggle_14 among the unlocked values, with the value already "true", makes the
        // tap send the flipped value at once, with no unlock dialog.
        device.server.app().put("UnlockedValues", "easy,normal,toggle_14");
        device.server.value(14).put("Value", "true");
        device.signIn();
        device.tapAndRedraw(() -> device.view("Whitelist:").performClick());
        assertNull(device.showing("Unlock needed"));
        assertEquals("false", value(14));
    }

    @Test
    public void buttonSendsNAAfterVerification() throws Exception
    {
        device.signIn();
        // The restart button first shows its verification text. Confirming stores the literal NA
        // for ID 16.
        device.view("Restart").performClick();
        AlertDialog verify = device.dialog("Verify command");
        assertEquals("Players online will be disconnected. Restart now?", ((ShadowAlertDialog) shadowOf(verify)).getMessage().toString());
        device.tapAndRedraw(() -> Device.click(verify, AlertDialog.BUTTON_POSITIVE));
        assertEquals("NA", value(16));
    }

    @Test
    public void cancelledVerificationSendsNothingAndRedraws()
    {
        device.signIn();
        device.view("Restart").performClick();
        // Cancelling still redraws the dashboard, which tapAndRedraw waits for, yet settle finds
        // no request.
        device.tapAndRedraw(() -> Device.click(device.dialog("Verify command"), AlertDialog.BUTTON_NEGATIVE));
        device.settle();
        assertEquals(0, device.sent("ActionSetValue"));
    }
}
