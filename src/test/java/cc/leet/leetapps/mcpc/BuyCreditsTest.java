/*
 * Drives the buy-credits list through the Device rule. Each test signs in, opens the list, picks a
 * row and answers the purchase screen with what the billing service returns. It then counts
 * PurchaseGoogle requests at the API server and asks billing which purchases are still owned.
 * Whether the next purchase is paid, and which prices exist, is set on the billing service before
 * the tap.
 */
package cc.leet.leetapps.mcpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: buying credits through Play billing. */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditsTest
{
    @Rule
    public final Device device = new Device();

    /**
     * Taps the dashboard's Buy credits entry and waits for the list dialog with the same title.
     */
    private ShadowAlertDialog buyList()
    {
        device.view("Buy credits").performClick();
        return (ShadowAlertDialog) shadowOf(device.dialog("Buy credits"));
    }

    /**
     * Asks billing, through in-app API version 3, for the purchases still owned. A count of 0
     * after a sale means the app consumed it.
     */
    private int owned()
    {
        return device.billing.getPurchases(3, device.app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void pricesListedAndUnpaidPurchaseFails()
    {
        device.billing.prices.remove("credits_500");
        device.signIn();
        ShadowAlertDialog list = buyList();
        // With credits_500 taken out of the price table, its row falls back to NA while the other
        // row keeps its price.
        assertArrayEquals(new CharSequence[] {"100 credits: €0.99", "500 credits: NA"}, list.getItems());
        list.clickOnItem(0);
        device.answerPurchase();
        // An unpaid purchase ends in the ERROR 4 dialog and no request to the server.
        device.dialog("ERROR 4");
        assertEquals(0, device.sent("PurchaseGoogle"));
    }

    @Test
    public void paidPurchaseIsConsumedVerifiedAndSentOnce()
    {
        device.signIn();
        device.billing.payNextPurchase();
        buyList().clickOnItem(1);
        Intent[] answer = new Intent[1];
        device.tapAndRedraw(() -> answer[0] = device.answerPurchase());
        assertEquals(1, device.sent("PurchaseGoogle/42/" + device.app.accountToken + "/3/credits_500"));
        assertEquals(0, owned());

        // Replaying the same purchase answer must not send it again, so the count stays at 1.
        shadowOf(device.app).callOnActivityResult(LEETApps.REQUEST_CODE_GOOGLEPLAY_CALLBACK, Activity.RESULT_OK, answer[0]);
        device.settle();
        assertEquals(1, device.sent("PurchaseGoogle"));
    }

    @Test
    public void purchaseLeftUnconsumedIsSentAtSignIn()
    {
        device.billing.payNextPurchase();
        // A paid purchase is made before any launch, so it is still owned when the app first signs
        // in.
        device.billing.purchaseScreen(new Intent().putExtra("sku", "credits_100"));
        device.signIn();
        assertEquals(1, device.sent("PurchaseGoogle/42/" + device.app.accountToken + "/3/credits_100"));
        assertEquals(0, owned());
    }

    @Test
    public void unboundBillingGivesError2()
    {
        // With no service bound for the billing intent, the list cannot open and ERROR 2 is shown
        // instead.
        device.billingBound = false;
        device.signIn();
        device.view("Buy credits").performClick();
        device.dialog("ERROR 2");
    }
}
