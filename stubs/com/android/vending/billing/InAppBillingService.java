// Stand-in for the Play Store's billing service, handed in locally as the device would bind it: a small
// catalogue of prices and the purchases owned and not yet consumed. Its purchase screen answers unpaid;
// only a test's own call to payNextPurchase() makes one purchase paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** The catalogue: productId to its localized price. */
    public final Map<String, String> prices = new LinkedHashMap<>();
    /** Purchases owned and not consumed: purchaseToken to INAPP_PURCHASE_DATA. */
    final Map<String, String> owned = new LinkedHashMap<>();
    private final Context context;
    private boolean payNext;

    public InAppBillingService(Context context)
    {
        this.context = context;
        prices.put("credits_100", "€0.99");
        prices.put("credits_500", "€3.99");
    }

    /** Makes the next purchase screen answer paid, as a test's own call. */
    public synchronized void payNextPurchase()
    {
        payNext = true;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (prices.containsKey(sku))
            {
                // Each DETAILS_LIST entry here carries only productId and price, whereas Play's
                // entries also carry type, title and description.
                details.add(json("productId", sku, "price", prices.get(sku)));
            }
        }
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        // apiVersion, type and developerPayload are ignored here, so the purchase made later
        // carries no developerPayload, unlike Play's.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("sku", sku);
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String purchase : owned.values())
        {
            skus.add(field(purchase, "productId"));
            data.add(purchase);
            // These signatures are Base64 SHA-256 digests of the purchase data, not the RSA
            // signatures Play makes with the app's key, so they don't verify against the app's
            // public key.
            signatures.add(sign(purchase));
        }
        Bundle bundle = response(BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    /** The purchase screen that a BUY_INTENT opens: its answer is handed to the caller's onActivityResult. */
    public synchronized Intent purchaseScreen(Intent screen)
    {
        Intent answer = new Intent();
        if (!payNext)
        {
            return answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        payNext = false;
        String token = UUID.randomUUID().toString();
        // The purchase data holds only productId, orderId and purchaseToken, whereas Play's also
        // holds packageName, purchaseTime and purchaseState.
        String purchase = json("productId", screen.getStringExtra("sku"), "orderId", "GPA." + token.substring(0, 8), "purchaseToken", token);
        owned.put(token, purchase);
        return answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
    }

    /** The result code that goes with a purchase screen's answer. */
    public static int resultCode(Intent answer)
    {
        return answer.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED) == BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... pairs)
    {
        try
        {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2)
            {
                object.put(pairs[i], pairs[i + 1]);
            }
            return object.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String purchase, String name)
    {
        try
        {
            return new JSONObject(purchase).getString(name);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String purchase)
    {
        try
        {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(purchase.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
