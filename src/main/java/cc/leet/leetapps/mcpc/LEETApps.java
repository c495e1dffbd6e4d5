/*
 * Signs a user in, loads the description of one server-backed app from a backend over HTTP, and
 * draws it as a scrollable two-column screen where the user can switch the server on or off, buy
 * credits and change settings. Login runs doLogin, then the account chooser, then a GoogleAuthUtil
 * token, then authLEET, which checks the session token with the backend and stores accountUserID
 * and accountToken. renderApp then fetches the app JSON, and renderAppDraw builds every view from
 * it, setting credits and unlockedValues along the way. Blocking work (HTTP, billing IPC, token
 * fetch) runs on AsyncTask or plain threads, and any work on views is posted back with
 * runOnUiThread. Purchases go through the bound in-app billing service, and most successful
 * changes end in renderApp, so the screen is rebuilt from fresh server state rather than patched.
 */
package cc.leet.leetapps.mcpc;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session state (user ID, token, credits, unlocked values) lives in fields written by the login
 * and render steps and read by the action and purchase methods. Those methods therefore assume
 * authLEET has already succeeded and renderApp has drawn at least once.
 */
public class LEETApps extends AppCompatActivity
{
    /**
     * Sent as a path segment in the news, app-init, start/stop and purchase URLs, so the backend
     * answers for this app. The ActionSetValue URL is keyed by AppValueID instead and does not
     * carry it.
     */
    static final int LEETAppsAppID = 3;

    /**
     * Request codes passed to startActivityForResult or startIntentSenderForResult and matched in
     * onActivityResult. The pick and authorize codes share one branch there, and the Play callback
     * code has its own.
     */
    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    static final int REQUEST_CODE_AUTHORIZE_ACCOUNT = 1001;
    static final int REQUEST_CODE_GOOGLEPLAY_CALLBACK = 1002;

    /**
     * Set in onCreate from the application's tracker. getDefaultTracker creates a new one lazily
     * only when this is still null.
     */
    Tracker mTracker;

    /**
     * Matched against each entry's "AppValueType" in renderAppDraw. They are final with constant
     * initializers, which is what lets them serve as switch case labels. A type number not listed
     * here draws no widgets, only the divider that follows every entry.
     */
    final int AppValueTypeStaticCreation = 1; //The value was created
    final int AppValueTypeDynamicDefaultMultipleChoice = 2; //Value is a option of a multiple choice selection. Default selection or previously selected value.
    final int AppValueTypeDynamicCreationPassword = 3; //Value is a creation with default value that was modified by user
    final int AppValueTypeDynamicDefaultToggle = 4; //Value is a toggle option that defaults to on/off and has the current selection as a value.
    final int AppValueTypeDynamicDefaultText = 5; //Value is a simple text info value that was modified by user
    final int AppValueTypeButton = 6; //Value is a button that can be pressed
    final int AppValueTypeDisplay = 7; //Value is a display value that cannot be changed

    /**
     * Stays 0 until authLEET gets a non-zero UserID from the backend. It and accountToken go into
     * the path of the app-init, action and purchase URLs.
     */
    public int accountUserID;
    public String accountToken;
    /**
     * Overwritten on each renderAppDraw from "Credits" and compared with unlock costs in
     * actionToggle and actionMultipleChoice. It therefore reflects the last rendered state, not a
     * live balance.
     */
    public double credits;
    /**
     * Filled by splitting the server's comma-separated "UnlockedValues" string, and checked
     * against alternative Values and "toggle_<AppValueID>" keys. It starts as an empty array so
     * contains checks work before the first render, and it is replaced only when the server string
     * is non-empty.
     */
    public String[] unlockedValues = new String[0]; //An array with all the unlocked values

    /**
     * Stays null until onServiceConnected runs after the asynchronous bind in onCreate, and is
     * reset to null on disconnect. A billing call made while it is null throws and ends in that
     * method's catch.
     */
    IInAppBillingService mService;
    /**
     * Receives the binder of the billing service and wraps it with Stub.asInterface, so mService
     * can be called as a typed interface.
     */
    ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * A Runnable that showNotification posts to build and show a message dialog on the UI thread.
     * It is also its own OK and dismiss listener, which is how a blocking message keeps coming
     * back until the user presses OK.
     */
    private class NotificationDialog implements Runnable, DialogInterface.OnDismissListener, DialogInterface.OnClickListener
    {
        /**
         * Adds a Cancel button when true. showNotification, the only caller shown, always passes
         * false.
         */
        public boolean cancelButton;
        public String subject;
        public String message;
        /**
         * While this is true, any dismissal (back key, touch outside, Cancel) shows the same
         * subject and message again through showNotification as a fresh dialog.
         */
        public boolean blocking; //Needs to be clicked otherwise re-showed

        public NotificationDialog(String subject, String message, boolean blocking, boolean cancelButton)
        {
            this.blocking = blocking;
            this.subject = subject;
            this.message = message;
            this.cancelButton = cancelButton;
        }

        /**
         * Called after OK is pressed. It does nothing here, so pressing OK only closes the dialog.
         */
        public void doJob()
        {

        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // AlertDialog runs the button listener before it dismisses. After OK, onClick has
            // therefore already cleared blocking and this branch is skipped; other dismissals
            // leave blocking set.
            if(blocking)
            {
                showNotification(subject, message, blocking); //should re-show the notification since it is important
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            blocking = false; //Clicked, so it is not re-showed when dismissed
            doJob();
        }

        public void run()
        {
            AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(LEETApps.this);
            // The message goes through Html.fromHtml, so markup in server text such as News
            // renders as formatted text and links.
            messageDialogBuilder.setMessage(Html.fromHtml(message));
            messageDialogBuilder.setTitle(subject);
            messageDialogBuilder.setPositiveButton("Ok", this);
            if (cancelButton)
            {
                // The Cancel listener does nothing, but the dialog still closes. A blocking dialog
                // then comes back through onDismiss.
                messageDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });
            }
            AlertDialog messageDialog = messageDialogBuilder.create();
            messageDialog.setOnDismissListener(this);
            // The message TextView exists only once show() has built the dialog's content, which
            // is why the link movement method is set after this call. The movement method is what
            // makes links in the HTML clickable.
            messageDialog.show();
            ((TextView)messageDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Starts binding the billing service, picks up the analytics tracker and begins login. The
     * bind is asynchronous, so login and purchase code can run before mService is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package makes the bind intent explicit, which bindService requires on newer
        // Android versions.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // The cast throws ClassCastException at start unless the Application object is an
        // AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        //Run the app
        doLogin();
    }

    /**
     * Runs on every return to the activity, so the screen-view hit and the news request repeat
     * each time, not only at launch.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        mTracker.setScreenName("Image~LEETApps");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Called on each resume with the same conversion ID that the conversion reports below use.
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "YOUR_CONVERSION_ID");

        //Trigger news to show dialog if within this app version a new version is available.
        triggerNews();
    }

    /**
     * Asks the backend for version news on a background task. If the returned VersionMinimum is
     * above 16, the user gets a blocking update notice; otherwise the News text is shown as an
     * ordinary dialog. Example: {"VersionMinimum":17,...} gives the update notice, which comes
     * back until OK is pressed, while 16 or lower shows the news.
     */
    void triggerNews()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    String requestURL = "http://api.example:1234/AppVersionNews/" + String.valueOf(LEETAppsAppID) + "/google/";
                    Log.i("LEET triggerNews", "Requesting: " + requestURL);

                    // On a network failure httpRequest shows its own notice and returns "". The
                    // JSONObject parse below then throws and is only logged.
                    String response = httpRequest(requestURL);
                    Log.i("LEET triggerNews", "Response: " + response);

                    JSONObject server = new JSONObject(response);
                    int versionMinimum = server.getInt("VersionMinimum");
                    // Both keys are read before the check, so a reply missing either one throws
                    // and shows nothing, even when the version alone would decide.
                    String news = server.getString("News");

                    if(16 < versionMinimum)
                    {
                        showNotification("Need to update", "You are using an outdated version of this app. Please go to Google Play Store and update!", true);
                    }
                    else
                    {
                        showNotification("News", news, false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Chooses between a fresh account pick and a direct token check, based on what authLEET saved
     * earlier in the "LEETApps" preferences.
     */
    void doLogin()
    {
        // Mode 0 is MODE_PRIVATE. The same name is used in authLEET, so both read and write one
        // preferences store.
        SharedPreferences settings = getSharedPreferences("LEETApps", 0);
        String accountEmail = settings.getString("accountEmail", null);
        String accountToken = settings.getString("accountToken", null);

        // Only the email decides the branch. A saved email with no token still goes to authLEET,
        // which then sends a null token.
        if(accountEmail == null)
        {
            getToken();
        }
        else
        {
            authLEET(accountEmail, accountToken); //Already setup account. Go straight to auth.
        }
    }

    /**
     * Opens the account chooser limited to the "com.google" account type. The chosen name comes
     * back in onActivityResult under REQUEST_CODE_PICK_ACCOUNT.
     */
    public void getToken()
    {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    /**
     * Turns a chosen account into a backend session. It fetches an OAuth token for the profile
     * scope, trades it with the backend for a session token, and hands off to authLEET. It is
     * called from onActivityResult on the UI thread, which is where the progress dialog is
     * created; the blocking calls run in doInBackground.
     */
    public void getTokenGoogle(final String accountEmail)
    {
        final ProgressDialog loader = new ProgressDialog(this);
        loader.setTitle("Loading app");
        loader.setMessage("Retrieving account details from Google...");
        loader.show();

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    Log.i("LEET getTokenGoogle", "Requesting token");
                    // GoogleAuthUtil.getToken blocks on the network and must not run on the main
                    // thread. It throws UserRecoverableAuthException when the user has not yet
                    // granted the scope.
                    String googleToken = GoogleAuthUtil.getToken(LEETApps.this, accountEmail, "oauth2:https://www.googleapis.com/auth/userinfo.profile");

                    Log.i("LEET getTokenGoogle", "Requesting login from LEET");
                    // The email and the OAuth token travel as URL path segments. The backend
                    // replies with JSON whose "Token" field is empty when it could not verify
                    // them.
                    String response = httpRequest("http://api.example:1234/UserLoginGoogle/" + accountEmail + "/" + googleToken + "/");

                    JSONObject responseJSON = new JSONObject(response);
                    final String accountToken = responseJSON.getString("Token");

                    // An empty token restarts the whole flow at the account chooser instead of
                    // retrying with the same account.
                    if("".equals(accountToken))
                    {
                        Log.i("LEET getTokenGoogle", "Failed to verify token server side");
                        getToken();
                    }
                    else
                    {
                        // Reached on the worker thread. authLEET wraps its dialog work in
                        // runOnUiThread for exactly this caller.
                        authLEET(accountEmail, accountToken);
                    }

                }
                catch (UserRecoverableAuthException e) //Need to get permission from user
                {
                    Log.i("LEET getTokenGoogle", "Need to authorize the account access. Sending Intent.");
                    e.printStackTrace();

                    // The consent screen's result arrives under REQUEST_CODE_AUTHORIZE_ACCOUNT,
                    // which onActivityResult treats like an account pick. Granting access
                    // therefore leads back into getTokenGoogle.
                    startActivityForResult(e.getIntent(), REQUEST_CODE_AUTHORIZE_ACCOUNT);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // Any other failure, including a reply without a "Token" key, shows a blocking
                    // notice and ends this attempt. Nothing retries automatically.
                    showNotification("No internet", "Failed to connect to the internet. Please connect to internet and then restart the app", true);
                }

                // Placed after the try/catch so the loader closes on every path, including the
                // consent and failure ones.
                loader.dismiss();
                return null;
            }
        }.execute();
    }

    /**
     * Saves the email and session token, then asks the backend which user the token belongs to. On
     * success it fills accountUserID and accountToken, replays unconsumed purchases and renders
     * the app. It is called from the UI thread by doLogin and from a worker thread by
     * getTokenGoogle, which is why the dialog work is wrapped in runOnUiThread.
     */
    public void authLEET(final String accountEmail, final String accountToken)
    {
        Log.i("LEET appInit", "accountEmail: " + accountEmail);

        SharedPreferences settings = getSharedPreferences("LEETApps", 0);
        SharedPreferences.Editor editor = settings.edit();
        // The credentials are stored before they are verified, so the next launch passes them
        // straight to this method. If this check fails, the user is sent to the account chooser.
        editor.putString("accountEmail", accountEmail);
        editor.putString("accountToken", accountToken);
        // apply makes the values visible to readers at once and writes them to disk in the
        // background.
        editor.apply();

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                final ProgressDialog loader = new ProgressDialog(LEETApps.this);
                loader.setTitle("Loading app");
                loader.setMessage("Verifying account details with Google...");
                loader.show();

                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        String requestURL = "http://api.example:1234/UserLoginToken/" + accountEmail + "/" + accountToken + "/";

                        // Runs on the AsyncTask worker thread. On failure httpRequest returns "",
                        // and the parse below then throws.
                        String response = httpRequest(requestURL);
                        Log.i("LEET authLEET", "Response: " + response);

                        try
                        {
                            JSONObject responseJSON = new JSONObject(response);
                            int userID = responseJSON.getInt("UserID");

                            // A UserID of 0 means the token was rejected, which reopens the
                            // chooser. A reply without "UserID" throws instead and is only logged,
                            // with no further step.
                            if (userID == 0)
                            {
                                Log.i("LEET authLEET", "Failed to authenticate using token");
                                getToken();
                            }
                            else
                            {
                                Log.i("LEET authLEET", "UserID: " + String.valueOf(userID));

                                // Both fields must be set before buyProcessNonConsumed and
                                // renderApp run, because both build URLs from them.
                                accountUserID = userID;
                                LEETApps.this.accountToken = accountToken;
                                // Runs here on the worker thread, which is needed because
                                // consumePurchase and the purchase HTTP call block.
                                buyProcessNonConsumed(); //Also process non-consumed items any time we login.

                                // renderApp posts its own work to the UI thread, so calling it
                                // from this worker thread is fine.
                                renderApp(); //Only render the app after successful auth
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Reached after both branches and after a parse failure, so the loader
                        // closes once the request has returned.
                        loader.dismiss();
                        
                        return null;
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unbinds only when the service had connected and has not disconnected since.
        if (mService != null)
        {
            unbindService(mServiceConn);
        }
    }

    /**
     * Entry point of the buy button. It reports the click, then on a new thread first settles any
     * purchases left unconsumed and then loads prices and shows the package list. The thread is
     * needed because both steps make blocking billing calls, and buyProcess also makes HTTP
     * requests.
     */
    public void buyClick(final JSONArray iapsJSON)
    {
        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("buy")
                        .setAction("buy-buyClick")
                        .build()
        );

        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_BUY_CLICK", "0.00", true);

        new Thread(new Runnable()
        {
            public void run()
            {
                // Runs first so credits from an earlier purchase that was paid but not consumed
                // reach the backend before the user is offered another purchase.
                buyProcessNonConsumed();
                buyGetPrices(iapsJSON);
            }
        }).start();
    }

    /**
     * Lists the items the billing service still reports as owned and sends each through
     * buyProcess, which consumes it and reports it to the backend. A consumable item stays owned
     * until it is consumed, so this picks up purchases whose processing did not finish earlier. It
     * runs at login and before each buy.
     */
    public void buyProcessNonConsumed()
    {
        try
        {
            Log.i("LEET buyProcessNonCon", "Processing non-consumed IAPs");

            // Uses billing API version 3 and item type "inapp", with a null continuation token, so
            // the first page of owned items is requested.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // RESPONSE_CODE 0 is the billing API's success value. Any other code skips processing
            // without a message.
            if (response == 0)
            {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The three lists are parallel, so index i refers to the same purchase in each.
                // The loop walks purchaseDataList and reads the other two lists at the same index.
                for (int i = 0; i < purchaseDataList.size(); ++i)
                {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    // productId, orderId and purchaseToken are keys of the billing service's
                    // purchase JSON. The purchaseToken is what consumePurchase needs.
                    JSONObject dataJSON = new JSONObject(purchaseData);
                    String productID = dataJSON.getString("productId");
                    String orderID = dataJSON.getString("orderId");
                    String token = dataJSON.getString("purchaseToken");

                    Log.i("LEET buyProcessNonCon", "purchaseData: " + purchaseData);
                    Log.i("LEET buyProcessNonCon", "signature: " + signature);
                    Log.i("LEET buyProcessNonCon", "sku: " + sku);
                    Log.i("LEET buyProcessNonCon", "productID: " + productID);
                    Log.i("LEET buyProcessNonCon", "orderID: " + orderID);
                    Log.i("LEET buyProcessNonCon", "token: " + token);

                    // purchaseData and signature are joined with "||" so the backend receives both
                    // in one value. onActivityResult uses the same format for a fresh purchase.
                    buyProcess(productID, orderID, token, purchaseData + "||" + signature);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the Name and GoogleID of each package from the app JSON, asks the billing service for
     * their localized details, and passes the raw detail list to buyPrompt. It runs on buyClick's
     * worker thread because getSkuDetails blocks.
     */
    public void buyGetPrices(final JSONArray iapsJSON)
    {
        Log.i("LEET buyGetPrices", "Getting prices");

        //Compile the names of the items and productIDs of the items
        ArrayList<String> itemNamesArray = new ArrayList<>();
        ArrayList<String> itemProductIDsArray = new ArrayList<>();
        for(int j = 0; j < iapsJSON.length(); ++j)
        {
            // A package missing either key is logged and skipped. If only GoogleID is missing, its
            // name has already been added, so the two lists can end up with different lengths.
            try
            {
                itemNamesArray.add(iapsJSON.getJSONObject(j).getString("Name"));
                itemProductIDsArray.add(iapsJSON.getJSONObject(j).getString("GoogleID"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        //Tell Google Play to provide prices of packages
        Log.i("LEET buyGetPrices", "Requesting IAP prices: " + itemProductIDsArray.toString());
        try
        {
            Bundle querySkus = new Bundle();
            // "ITEM_ID_LIST" carries the product IDs for getSkuDetails. Each returned detail is a
            // JSON string that holds productId and a localized price.
            querySkus.putStringArrayList("ITEM_ID_LIST", itemProductIDsArray);
            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");

            Log.i("LEET buyGetPrices", "Response code: " + String.valueOf(response));

            if (response == 0)
            {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST"); //name = localized name and price = localized price with currency

                buyPrompt(iapsJSON, responseList);
            }
            else
            {
                // Both failure paths show a blocking notice, so the message comes back until OK is
                // pressed.
                showNotification("ERROR 1", "Failed to load purchases from Google Play. Are you connected to the internet? Please restart the app and try again.", true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            showNotification("ERROR 2", "Failed to load purchases from Google Play. Are you connected to the internet? Please restart the app and try again.", true);
        }
    }

    /**
     * Pairs each package with its price by matching GoogleID against productId in the detail list,
     * then shows the labels in a list dialog. Picking a row starts the purchase screen for that
     * package. The dialog is built on the caller's worker thread, and only create and show are
     * posted to the UI thread.
     */
    private void buyPrompt(final JSONArray iapsJSON, ArrayList<String> priceList)
    {
        //Merge the prices to the names of the packages
        ArrayList<String> products = new ArrayList<>();
        for(int j = 0; j < iapsJSON.length(); ++j)
        {
            try
            {
                String name = iapsJSON.getJSONObject(j).getString("Name");
                String id = iapsJSON.getJSONObject(j).getString("GoogleID");

                // An empty price means no detail matched. If several details share the productId,
                // the last one wins because the loop does not stop at the first match.
                String price = "";
                for (String priceJSON : priceList)
                {
                    // Every detail string is parsed again for each package. A detail without
                    // "productId" throws and drops the current package from the list.
                    JSONObject object = new JSONObject(priceJSON);
                    String priceID = object.getString("productId");

                    //Find the price that corresponds to this name
                    if(priceID.equals(id))
                    {
                        Log.i("LEET buyPrompt", "Found price for: " + priceID);
                        price = object.getString("price");

                    }
                }

                //If the price exist: Add the price to the name then add to prompt
                if(price.equals(""))
                {
                    // Example: GoogleID "p1" with the detail {"productId":"p1","price":"1.00 €"}
                    // gives the label "Small: 1.00 €" for a package named Small. Without a
                    // matching detail it reads "Small: NA".
                    name += ": NA";
                }
                else
                {
                    name += ": " + price;
                }
                // A package that threw above is left out of products. The click handler below
                // indexes iapsJSON with the row position, so labels and packages line up only
                // while every package produced a label.
                products.add(name);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Log.i("LEET buyPrompt", "Products: " + products.toString());


        //Prompt
        final AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(LEETApps.this);
        messageDialogBuilder.setTitle("Buy credits");

        try
        {
            messageDialogBuilder.setItems(products.toArray(new CharSequence[products.size()]), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("buy")
                                    .setAction("buy-buyPromptOnClick-positive")
                                    .build()
                    );

                    AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_BUY_PROMPT_POSITIVE", "0.00", true);

                    try
                    {
                        // which is the tapped row's index and selects the package's GoogleID. The
                        // ID is read only for the log line.
                        String productID = iapsJSON.getJSONObject(which).getString("GoogleID");
                        int iapID = iapsJSON.getJSONObject(which).getInt("ID");

                        Log.i("LEET buyPrompt", "User clicked on package " + productID + " for iapID " + String.valueOf(iapID));
                        // Called from the dialog click, so it runs on the UI thread.
                        buyCallPlayStore(productID);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Cancel only records analytics; nothing else changes.
        messageDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("buy")
                                .setAction("buy-buyPromptOnClick-negative")
                                .build()
                );

                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_BUY_PROMPT_NEGATIVE", "0.00", true);
            }
        });

        // Dialogs must be created and shown on the UI thread, and this method runs on buyClick's
        // worker thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog messageDialog = messageDialogBuilder.create();
                messageDialog.show();
            }
        });
    }

    /**
     * Gets a buy intent for one product and launches the purchase screen. The outcome arrives in
     * onActivityResult under REQUEST_CODE_GOOGLEPLAY_CALLBACK. A failure before the screen opens
     * shows a blocking notice.
     */
    public void buyCallPlayStore(String productID)
    {
        Log.i("LEET buyCallPlayStore", "Initiating purchase with PlayStore for: " + productID);

        try
        {
            // Sends an empty developer payload. The BUY_INTENT parcelable is a PendingIntent,
            // whose IntentSender is started with zero flag mask, zero flag values and zero extra
            // flags.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productID, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_GOOGLEPLAY_CALLBACK, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure here, including mService being null, ends in this notice before any
            // charge can happen.
            showNotification("ERROR 3", "Failed to call Google Play. The purchase have failed and you have not been charged. Please restart the app and try again.", true);
        }
    }

    /**
     * Consumes a purchase with the billing service, reports it to the backend, and re-renders when
     * the backend verifies it. It blocks on both IPC and HTTP, so each caller shown runs it off
     * the UI thread.
     */
    public void buyProcess(final String productID, final String orderID, final String token, final String data)
    {
        //Process the purchase with LEET
        try
        {
            Log.i("LEET buyProcess", "Processing purchase");
            Log.i("LEET buyProcess", "productID: " + productID);
            Log.i("LEET buyProcess", "orderID: " + orderID);
            Log.i("LEET buyProcess", "token: " + token);

            Log.i("LEET buyProcess", "Consuming the token");
            Log.i("LEET buyProcess", "token: " + token);

            // Consuming comes first. If consumption fails, the method returns before the backend
            // hears of the purchase; the item then stays owned, and buyProcessNonConsumed finds it
            // again on the next login or buy click.
            int responseConsume = mService.consumePurchase(3, getPackageName(), token);
            Log.i("LEET buyProcess", "Consume response: " + String.valueOf(responseConsume));

            if(responseConsume != 0)
            {
                Log.i("LEET buyProcess", "Failed to consume purchase");
                return;
            }

            //Transmit to server
            String url = "http://api.example:1234/PurchaseGoogle/" + String.valueOf(accountUserID) + "/" + accountToken + "/" + String.valueOf(LEETAppsAppID) + "/" + productID + "/" + orderID + "/" + token +  "/" + Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP) + "/";

            //Wait for response from server
            String response = httpRequest(url);
            Log.i("LEET buyCallPlayStore", "response: " + response);

            // The backend replies with JSON whose "Verified" flag decides the branch. A missing
            // flag or an unreadable reply throws and is only logged, after the purchase has
            // already been consumed.
            JSONObject responseJSON = new JSONObject(response);
            boolean verified = responseJSON.getBoolean("Verified");
            if(verified)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("buy")
                                .setAction("buy-verification-success")
                                .build()
                );

                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_BUY_VERIFIED", "0.70", true);

                Log.i("LEET buyCallPlayStore", "Successfully completed purchase");

                // Re-rendering fetches the new balance from the backend, which is how bought
                // credits appear on screen.
                renderApp();
            }
            else
            {
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("buy")
                                .setAction("buy-verification-failure")
                                .build()
                );

                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_BUY_FAILED", "0.00", true);

                Log.i("LEET buyCallPlayStore", "Purchase failed");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Shows a loader, fetches the app description for the current user and token, and posts
     * renderAppDraw to the UI thread with the parsed JSON. Any thread may call it, because its
     * first step is runOnUiThread.
     */
    void renderApp()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                final ProgressDialog loader = new ProgressDialog(LEETApps.this);
                loader.setTitle("Loading your server information, this can take several minutes");
                loader.setMessage("Please wait...");
                loader.show();

                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // The URL carries accountUserID and accountToken, so a render before a
                        // successful authLEET sends 0 and whatever token is set.
                        String requestURL = "http://api.example:1234/AppInit/" + String.valueOf(accountUserID) + "/" + accountToken + "/" + String.valueOf(LEETAppsAppID) + "/";

                        String response = httpRequest(requestURL);
                        Log.i("LEET appInit", "Response: " + response);

                        try
                        {
                            // An unreadable reply, including the "" that httpRequest returns on
                            // failure, is logged and leaves the current screen as it was.
                            final JSONObject server = new JSONObject(response);

                            LEETApps.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posted back to the UI thread because doInBackground runs on
                                    // a worker thread.
                                    renderAppDraw(server); //Views can only be built on the UI thread
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Runs on every path, after the draw has been posted but not necessarily
                        // after it has run.
                        loader.dismiss();

                        return null;
                    }
                }.execute();
            }
        });
    }

    //grid parameters need to be in final due to anonymous functions
    void renderAppDraw(final JSONObject app)
    {
        // Builds the whole screen from the app JSON: headline, description, status switch,
        // balance, daily cost and buy button, then one block per entry in "Values", each followed
        // by a divider. setContentView swaps in a new ScrollView, so each call starts from an
        // empty layout. A JSON error at any point stops the build and is logged, and rows added up
        // to that point stay on screen.
        try
        {
            //Load dynamic data
            credits = app.getDouble("Credits");

            // An empty string leaves unlockedValues as it was. "a,b" becomes {"a","b"} with no
            // trimming, so spaces next to commas become part of the values.
            if(app.getString("UnlockedValues").length() > 0)
            {
                unlockedValues = app.getString("UnlockedValues").split(",");

                for (int i = 0; i < unlockedValues.length; ++i)
                {
                    Log.i("LEET renderAppDraw", "unlocked values: " + unlockedValues[i]);
                }
            }

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            Log.i("tmp", "Width: " + String.valueOf(size.x));
            // One unit is a thousandth of the shorter screen side, so sizes scale with the device.
            // Example: a 1080×1920 screen gives unit 1.08, c1Width 486, c2Width 594, side margins
            // of 32 and a headlineSize of 71 pixels.
            double unit = (double)Math.min(size.x, size.y) / 1000;
            Log.i("tmp", "Unit: " + String.valueOf(unit));

            //Scale of elements
            final int c1Width = (int)(size.x * 0.45);
            // The columns split the full width 45/55. Full-width rows use c1Width + c2Width minus
            // both side margins, which is 1016 pixels in the 1080-wide example.
            final int c2Width = (int)(size.x * 0.55);
            final int headlineSideMargin = (int)(unit * 30);
            final int headlineTopMargin = (int)(unit * 60);
            final int headlineBottomMargin = (int)(unit * 5);
            final int headlineSize = (int)(unit * 66);
            final double fontSizeMultiplier = 1.2;
            final int textSideMargin = (int)(unit * 30);
            final int textTopMargin = (int)(unit * 25);
            // textSmallSize uses the same formula as textSize, so labels and values share one
            // size. With unit 1.08 both are 54 pixels.
            final int textSize = (int)(42 * fontSizeMultiplier * unit);
            final int textSmallSize = (int)(42 * fontSizeMultiplier * unit);
            final int textColor = Color.parseColor("#D4D4D4");
            final int editableColor = Color.parseColor("#BC3E4D");
            final int buttonColor = Color.parseColor("#202020");
            final int divColor = Color.GRAY;
            //Size that is used for info text
            final int infoSize = (int)(27 * fontSizeMultiplier * unit);
            // Sizes for description text and its tighter top margin. With unit 1.08, infoSize is
            // 34 pixels and infoTopMargin is 7.
            final int infoTopMargin = (int)(6 * fontSizeMultiplier * unit);



            // Captured as finals for the click listeners built below. They hold this render's
            // values, and the next render builds new listeners with new values.
            final boolean serverStatus = app.getBoolean("Status");
            final double serverCredits = app.getDouble("Credits");

            //Debugging
            final boolean debug = false;




            // Row counter for the grid. Full-width rows use currentRow++ once. Two-column rows
            // place the left cell at currentRow and the right cell at currentRow++, so both land
            // in the same row before the counter moves on.
            int currentRow = 0;


            /*Set up the app*/
            //Application pane
            ActionBar mActionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar, and the call
            // below would then stop the build before any content is set.
            mActionBar.setLogo(R.drawable.resized);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setBackgroundDrawable(new ColorDrawable(buttonColor));

            //Scrolling layout
            final ScrollView scrollLayout = new ScrollView(this);
            scrollLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background2));
            // Setting a new ScrollView as content discards the previous screen, so repeated
            // renders do not stack views.
            setContentView(scrollLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            //Grid layout
            final GridLayout mainLayout = new GridLayout(this);
            GridLayout.LayoutParams mainLayoutParams = new GridLayout.LayoutParams();
            mainLayoutParams.columnSpec = GridLayout.spec(0, 2);
            mainLayoutParams.rowSpec = GridLayout.spec(0, 10);
            mainLayoutParams.width = GridLayout.LayoutParams.MATCH_PARENT;
            mainLayoutParams.height = GridLayout.LayoutParams.MATCH_PARENT;
            scrollLayout.addView(mainLayout, mainLayoutParams);

            //Overview headline
            final TextView overviewHeadline = new TextView(LEETApps.this);
            // The app's name from the server is the top headline. Its margins use the headline
            // values rather than the text values.
            overviewHeadline.setText(app.getString("Name"));
            overviewHeadline.setTextColor(textColor);
            overviewHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, headlineSize);
            if(debug)
            {
                overviewHeadline.setBackgroundColor(Color.LTGRAY);
            }
            GridLayout.LayoutParams overviewHeadlineParam = new GridLayout.LayoutParams();
            overviewHeadlineParam.rowSpec = GridLayout.spec(currentRow++, 1);
            overviewHeadlineParam.columnSpec = GridLayout.spec(0, 2);
            // Headline rows subtract headlineSideMargin on both sides instead of textSideMargin.
            overviewHeadlineParam.width = c1Width + c2Width - headlineSideMargin * 2;
            overviewHeadlineParam.setMargins(headlineSideMargin, headlineTopMargin, headlineSideMargin, headlineBottomMargin);
            mainLayout.addView(overviewHeadline, overviewHeadlineParam);

            //Description
            final TextView description = new TextView(LEETApps.this);
            SpannableString descriptionSpan = new SpannableString(app.getString("Description"));
            descriptionSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, descriptionSpan.length(), 0);
            description.setText(descriptionSpan);
            description.setTextColor(textColor);
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
            if(debug)
            {
                description.setBackgroundColor(Color.GRAY);
            }
            GridLayout.LayoutParams descriptionParam = new GridLayout.LayoutParams();
            descriptionParam.rowSpec = GridLayout.spec(currentRow++, 1);
            descriptionParam.columnSpec = GridLayout.spec(0, 2);
            descriptionParam.width = c1Width + c2Width - textSideMargin * 2;
            descriptionParam.setMargins(textSideMargin, infoTopMargin, textSideMargin, 0);
            mainLayout.addView(description, descriptionParam);

            //Status
            final Switch status = new Switch(LEETApps.this);
            // The text sits on the left of the switch, which takes the full-width row.
            status.setText("Status:");
            // The switch track gets a third of the right column's usable width: (594 − 64) / 3 =
            // 176 pixels in the 1080-wide example.
            status.setSwitchMinWidth((c2Width - textSideMargin * 2) / 3); //Swtich takes 33% of the width
            status.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            status.setTextColor(textColor);
            if(debug)
            {
                status.setBackgroundColor(buttonColor);
            }
            // Thumb and track are tinted with MULTIPLY: the editable color when the server reports
            // running, and the button color when it reports stopped.
            if(app.getBoolean("Status"))
            {
                status.getThumbDrawable().setColorFilter(editableColor, PorterDuff.Mode.MULTIPLY);
                status.getTrackDrawable().setColorFilter(editableColor, PorterDuff.Mode.MULTIPLY);
                status.setChecked(true);
            }
            else
            {
                status.getThumbDrawable().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
                status.getTrackDrawable().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
                status.setChecked(false);
            }
            status.setWidth(c1Width + c2Width);
            //If user has run out of credits, do not allow turning status on
            if(serverCredits <= 0)
            {
                //User cannot turn on server because already run out of credits
                status.setOnClickListener(new View.OnClickListener()
                {
                    // With credits at or below zero, any tap is refused. A notice appears and the
                    // switch is forced back off without a backend call, even when it was on.
                    @Override
                    public void onClick(View v)
                    {
                        showNotification("Out of credits", "You have run out of credits. Purchase more credits to continue running your server", false);
                        status.setChecked(false);
                    }
                });
            }
            else
            {
                //User is able to turn on the server, enable status change actions
                status.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("action")
                                        .setAction("action-serverStatusClick")
                                        .build()
                        );

                        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_ACTION", "0.00", true);

                        // CompoundButton toggles its checked state before it calls the click
                        // listener, so isChecked is the state the user asked for.
                        boolean isChecked = ((Switch) v).isChecked();
                        // actionStatus re-renders afterwards, which replaces this switch with one
                        // drawn from the server's reported status.
                        actionStatus(isChecked);
                    }
                });
            }
            GridLayout.LayoutParams statusParam = new GridLayout.LayoutParams();
            statusParam.rowSpec = GridLayout.spec(currentRow++, 1);
            statusParam.columnSpec = GridLayout.spec(0, 2);
            statusParam.width = c1Width + c2Width - textSideMargin * 2;
            statusParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
            mainLayout.addView(status, statusParam);

            //Div seperator
            final View div = new View(LEETApps.this);
            div.setBackgroundColor(divColor);
            GridLayout.LayoutParams divParam = new GridLayout.LayoutParams();
            divParam.rowSpec = GridLayout.spec(currentRow++, 1);
            divParam.columnSpec = GridLayout.spec(0, 2);
            divParam.width = c1Width + c2Width - textSideMargin * 2;
            divParam.height = 1;
            divParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0); //Needs to be same as others to align with other content
            mainLayout.addView(div, divParam);

            //Credits
            final TextView balance = new TextView(LEETApps.this);
            balance.setText("Account balance:");
            balance.setTextColor(textColor);
            balance.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if(debug)
            {
                balance.setBackgroundColor(Color.GRAY);
            }
            GridLayout.LayoutParams balanceParam = new GridLayout.LayoutParams();
            // The label takes the left cell of this row without advancing currentRow. balanceValue
            // then fills the right cell and advances it.
            balanceParam.rowSpec = GridLayout.spec(currentRow, 1);
            balanceParam.columnSpec = GridLayout.spec(0, 1);
            balanceParam.width = c1Width - textSideMargin;
            balanceParam.setMargins(textSideMargin, textTopMargin, 0, 0);
            mainLayout.addView(balance, balanceParam);

            final TextView balanceValue = new TextView(LEETApps.this);
            // String.format without a locale follows the device locale, so a balance of 12.5 shows
            // as "12.5 credits" or "12,5 credits" depending on the decimal separator.
            balanceValue.setText(String.format("%.1f", app.getDouble("Credits")) + " credits");
            balanceValue.setTextColor(textColor);
            balanceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
            balanceValue.setGravity(Gravity.RIGHT);
            if(debug)
            {
                balanceValue.setBackgroundColor(Color.LTGRAY);
            }
            GridLayout.LayoutParams balanceValueParam = new GridLayout.LayoutParams();
            balanceValueParam.rowSpec = GridLayout.spec(currentRow++, 1);
            balanceValueParam.columnSpec = GridLayout.spec(1, 1);
            balanceValueParam.width = c2Width - textSideMargin * 2;
            balanceValueParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
            mainLayout.addView(balanceValue, balanceValueParam);

            //Div seperator
            final View div2 = new View(LEETApps.this);
            div2.setBackgroundColor(divColor);
            GridLayout.LayoutParams div2Param = new GridLayout.LayoutParams();
            div2Param.rowSpec = GridLayout.spec(currentRow++, 1);
            div2Param.columnSpec = GridLayout.spec(0, 2);
            div2Param.width = c1Width + c2Width - textSideMargin * 2;
            div2Param.height = 1;
            div2Param.setMargins(textSideMargin, textTopMargin, textSideMargin, 0); //Needs to be same as others to align with other content
            mainLayout.addView(div2, div2Param);

            //Cost
            final TextView cost = new TextView(LEETApps.this);
            cost.setText("Daily cost:");
            cost.setTextColor(textColor);
            cost.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if(debug)
            {
                cost.setBackgroundColor(Color.LTGRAY);
            }
            GridLayout.LayoutParams costParam = new GridLayout.LayoutParams();
            costParam.rowSpec = GridLayout.spec(currentRow, 1);
            costParam.columnSpec = GridLayout.spec(0, 1);
            costParam.width = c1Width - textSideMargin;
            costParam.setMargins(textSideMargin, textTopMargin, 0, 0);
            mainLayout.addView(cost, costParam);

            final TextView costValue = new TextView(LEETApps.this);
            // Same format as the balance, using the server's "CostDaily" figure.
            costValue.setText(String.format("%.1f", app.getDouble("CostDaily")) + " credits / day");
            costValue.setTextColor(textColor);
            costValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
            costValue.setGravity(Gravity.RIGHT);
            if(debug)
            {
                costValue.setBackgroundColor(Color.GRAY);
            }
            GridLayout.LayoutParams costValueParam = new GridLayout.LayoutParams();
            costValueParam.rowSpec = GridLayout.spec(currentRow++, 1);
            costValueParam.columnSpec = GridLayout.spec(1, 1);
            costValueParam.width = c2Width - textSideMargin * 2;
            costValueParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
            mainLayout.addView(costValue, costValueParam);

            //Buy credits
            final Button buy = new Button(LEETApps.this);
            buy.setText("Buy credits");
            buy.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
            buy.setBackgroundColor(buttonColor);
            buy.setTextColor(textColor);
            buy.setOnClickListener(new View.OnClickListener()
            {
                // Resolved when the listener is constructed during this render, so a missing
                // "AppIAP" key throws here and stops the build.
                final JSONArray iaps = app.getJSONArray("AppIAP");

                @Override
                public void onClick(View v)
                {
                    buyClick(iaps);
                }
            });
            GridLayout.LayoutParams buyParam = new GridLayout.LayoutParams();
            buyParam.rowSpec = GridLayout.spec(currentRow++, 1);
            buyParam.columnSpec = GridLayout.spec(0, 2);
            buyParam.width = c1Width + c2Width - textSideMargin * 2;
            buyParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
            mainLayout.addView(buy, buyParam);

            //Settings headline
            final TextView settingsHeadline = new TextView(LEETApps.this);
            settingsHeadline.setText("Settings");
            settingsHeadline.setTextColor(textColor);
            settingsHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, headlineSize);
            if(debug)
            {
                settingsHeadline.setBackgroundColor(Color.LTGRAY);
            }
            GridLayout.LayoutParams settingsHeadlineParam = new GridLayout.LayoutParams();
            settingsHeadlineParam.rowSpec = GridLayout.spec(currentRow++, 1);
            settingsHeadlineParam.columnSpec = GridLayout.spec(0, 2);
            settingsHeadlineParam.width = c1Width + c2Width - headlineSideMargin * 2;
            settingsHeadlineParam.setMargins(headlineSideMargin, headlineTopMargin, headlineSideMargin, headlineBottomMargin);
            mainLayout.addView(settingsHeadline, settingsHeadlineParam);

            //Dynamic settings
            JSONArray values = app.getJSONArray("Values");
            // Each entry adds its own rows according to AppValueType, then a one-pixel divider
            // row.
            for(int i = 0; i < values.length(); ++i)
            {
                final JSONObject valueJSON = values.getJSONObject(i);

                switch(valueJSON.getInt("AppValueType"))
                {
                    case AppValueTypeStaticCreation:
                    {
                        // Read-only name/value pair. No click handling is attached.
                        final TextView key = new TextView(LEETApps.this);
                        key.setText(valueJSON.getString("Name") + ":");
                        key.setTextColor(textColor);
                        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if(debug)
                        {
                            key.setBackgroundColor(Color.GRAY);
                        }
                        GridLayout.LayoutParams keyParam = new GridLayout.LayoutParams();
                        keyParam.rowSpec = GridLayout.spec(currentRow, 1);
                        keyParam.columnSpec = GridLayout.spec(0, 1);
                        keyParam.width = c1Width - textSideMargin;
                        keyParam.setMargins(textSideMargin, textTopMargin, 0, 0);
                        mainLayout.addView(key, keyParam);

                        final TextView value = new TextView(LEETApps.this);
                        value.setText(valueJSON.getString("Value"));
                        value.setTextColor(textColor);
                        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
                        value.setGravity(Gravity.RIGHT);
                        if(debug)
                        {
                            value.setBackgroundColor(Color.DKGRAY);
                        }
                        GridLayout.LayoutParams valueParam = new GridLayout.LayoutParams();
                        valueParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        valueParam.columnSpec = GridLayout.spec(1, 1);
                        valueParam.width = c2Width - textSideMargin * 2;
                        valueParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
                        mainLayout.addView(value, valueParam);
                        break;
                    }
                    case AppValueTypeDynamicDefaultMultipleChoice:
                    {
                        // Multiple-choice entry. The current value is underlined in the editable
                        // color, and tapping it opens the alternatives with their unlock costs.
                        final TextView spinnerKey = new TextView(LEETApps.this);
                        spinnerKey.setText(valueJSON.getString("Name") + ":");
                        spinnerKey.setTextColor(textColor);
                        spinnerKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if(debug)
                        {
                            spinnerKey.setBackgroundColor(Color.LTGRAY);
                        }
                        GridLayout.LayoutParams spinnerKeyParam = new GridLayout.LayoutParams();
                        spinnerKeyParam.rowSpec = GridLayout.spec(currentRow, 1, GridLayout.LEFT);
                        spinnerKeyParam.columnSpec = GridLayout.spec(0, 1, GridLayout.CENTER);
                        spinnerKeyParam.width = c1Width - textSideMargin;
                        spinnerKeyParam.setMargins(textSideMargin, textTopMargin, 0, 0);
                        mainLayout.addView(spinnerKey, spinnerKeyParam);

                        final TextView spinnerValue = new TextView(LEETApps.this);
                        SpannableString spinnerSpan = new SpannableString(valueJSON.getString("Value"));
                        spinnerSpan.setSpan(new UnderlineSpan(), 0, spinnerSpan.length(), 0);
                        spinnerSpan.setSpan(new ForegroundColorSpan(editableColor), 0, spinnerSpan.length(), 0);
                        spinnerValue.setText(spinnerSpan);
                        spinnerValue.setTextColor(textColor);
                        spinnerValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
                        if(debug)
                        {
                            spinnerValue.setBackgroundColor(Color.LTGRAY);
                        }
                        spinnerValue.setGravity(Gravity.RIGHT);
                        spinnerValue.setOnClickListener(new View.OnClickListener()
                        {
                            // These field initializers run when the listener is built during
                            // render, so a missing "ChangeAction" or "MultipleChoiceAlternatives"
                            // key throws then and stops the build.
                            final JSONObject changeAction = valueJSON.getJSONObject("ChangeAction");
                            final String appChangeName = changeAction.getString("Name");

                            final String appValue = valueJSON.getString("Value");
                            final int appValueID = valueJSON.getInt("AppValueID");

                            final JSONArray changeAlts = valueJSON.getJSONObject("ChangeAction").getJSONArray("MultipleChoiceAlternatives");

                            @Override
                            public void onClick(View v)
                            {
                                // serverStatus is the status from this render. Changes are refused
                                // while the server is reported offline.
                                if(!serverStatus)
                                {
                                    showNotification("Server offline", "Please turn the server online to make any changes to it", false);
                                }
                                else
                                {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("action")
                                                    .setAction("action-" + appChangeName + "-start")
                                                    .build()
                                    );

                                    AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_ACTION", "0.00", true);

                                    //Create credit cost info
                                    final ArrayList<String> itemsArray = new ArrayList<>();
                                    // Parallel to itemsArray below. It keeps the cost shown on
                                    // each row so the click handler can pass the same figure on.
                                    final ArrayList<Double> costUnlockActual = new ArrayList<>();
                                    double costPreviousChoices = 0; //The cost to unlock every choice up to and including the current choice
                                    for(int j = 0; j < changeAlts.length(); ++j)
                                    {
                                        try
                                        {
                                            final double costUnlock = changeAlts.getJSONObject(j).getDouble("CostUnlock"); //Cost of unlocking this choice, exclusing previous

                                            //Add the cost of this choice to the running sum if it is still locked
                                            if(!Arrays.asList(unlockedValues).contains(changeAlts.getJSONObject(j).getString("Value")))
                                            {
                                                costPreviousChoices += costUnlock;
                                            }

                                            //Create name text for this item
                                            String itemName = changeAlts.getJSONObject(j).getString("Name");

                                            //Add cost if any will incur cost
                                            double costUnlockActualValue = 0;
                                            // Example with alternatives A (CostUnlock 0,
                                            // unlocked), B (5, locked) and C (10, locked): when
                                            // previous choices must be unlocked, the rows show
                                            // 0.0, 5.0 and 15.0 credits because each carries the
                                            // running sum of locked costs. Otherwise they show
                                            // 0.0, 5.0 and 10.0, and an unlocked alternative shows
                                            // 0.0.
                                            if(changeAction.getBoolean("MultipleChoiceRequirePreviousChoicesUnlocked"))
                                            {
                                                //This cost is inflated because will need to unlock all previous
                                                costUnlockActualValue = costPreviousChoices;
                                            }
                                            else if(!Arrays.asList(unlockedValues).contains(changeAlts.getJSONObject(j).getString("Value")))
                                            {
                                                costUnlockActualValue = costUnlock;
                                            }
                                            // String.valueOf on a double prints at least one
                                            // decimal, so a cost of 5 shows as "5.0 credits".
                                            itemName += " - " + String.valueOf(costUnlockActualValue) + " credits";
                                            // costUnlockActual and itemsArray grow together, so
                                            // the tapped index selects the cost shown on that row.
                                            // An alternative that threw is missing from both
                                            // lists, while which still indexes appChangeArray,
                                            // which shifts the rows after it.
                                            costUnlockActual.add(costUnlockActualValue);

                                            //Add to array
                                            itemsArray.add(itemName);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }



                                    final AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(LEETApps.this);
                                    // The ChangeAction's Name serves as the dialog title and as
                                    // part of the analytics action names.
                                    messageDialogBuilder.setTitle(appChangeName);

                                    try
                                    {
                                        messageDialogBuilder.setItems(itemsArray.toArray(new CharSequence[itemsArray.size()]), new DialogInterface.OnClickListener()
                                        {
                                            // Read again from valueJSON when this listener is
                                            // built. appValueID feeds only the log line.
                                            final int appValueID = valueJSON.getInt("AppValueID");
                                            final String appValue = valueJSON.getString("Value");
                                            final JSONArray appChangeArray = valueJSON.getJSONObject("ChangeAction").getJSONArray("MultipleChoiceAlternatives");

                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                                .setCategory("action")
                                                                .setAction("action-" + appChangeName + "-positive")
                                                                .build()
                                                );

                                                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_ACTION", "0.00", true);

                                                //Get the selected value
                                                try
                                                {
                                                    // which indexes the alternatives array directly,
                                                    // matching the row order of itemsArray while no
                                                    // alternative was skipped.
                                                    final String selectedValue = appChangeArray.getJSONObject(which).getString("Value");

                                                    //Check to make sure the selected value do not match the previously selected value
                                                    if (!appValue.equals(selectedValue))
                                                    {
                                                        //Send selection to the server
                                                        Log.i("LEET Spinner", "User changed value of AppValueID " + String.valueOf(appValueID) + " to value " + selectedValue);
                                                        // Passes the cost shown on the tapped row, so any
                                                        // unlock prompt quotes the same figure the list
                                                        // displayed. Picking the value already in effect
                                                        // skips this call: nothing is sent and nothing is
                                                        // re-rendered.
                                                        actionMultipleChoice(costUnlockActual.get(which), appChangeArray.getJSONObject(which), valueJSON);
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    messageDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                            .setCategory("action")
                                                            .setAction("action-" + appChangeName + "-negative")
                                                            .build()
                                            );

                                            AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_ACTION", "0.00", true);
                                        }
                                    });
                                    AlertDialog messageDialog = messageDialogBuilder.create();
                                    // Shown directly because click listeners already run on the UI
                                    // thread.
                                    messageDialog.show();
                                }
                            }
                        });
                        GridLayout.LayoutParams spinnerValueParam = new GridLayout.LayoutParams();
                        spinnerValueParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        spinnerValueParam.columnSpec = GridLayout.spec(1, 1);
                        spinnerValueParam.width = c2Width - textSideMargin * 2;
                        spinnerValueParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
                        mainLayout.addView(spinnerValue, spinnerValueParam);

                        final TextView spinnerDescription = new TextView(LEETApps.this);
                        // Uses the ChangeAction's Description, unlike the button and display
                        // entries, which use the entry's own "Description".
                        SpannableString spinnerDescriptionSpan = new SpannableString(valueJSON.getJSONObject("ChangeAction").getString("Description"));
                        spinnerDescriptionSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, spinnerDescriptionSpan.length(), 0);
                        spinnerDescription.setText(spinnerDescriptionSpan);
                        spinnerDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                        spinnerDescription.setTextColor(textColor);
                        if(debug)
                        {
                            spinnerDescription.setBackgroundColor(Color.LTGRAY);
                        }
                        spinnerDescription.setGravity(Gravity.LEFT);
                        GridLayout.LayoutParams spinnerDescriptionParam = new GridLayout.LayoutParams();
                        spinnerDescriptionParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        spinnerDescriptionParam.columnSpec = GridLayout.spec(0, 2);
                        spinnerDescriptionParam.width = c1Width + c2Width - textSideMargin * 2;
                        spinnerDescriptionParam.setMargins(textSideMargin, infoTopMargin, textSideMargin, 0);
                        mainLayout.addView(spinnerDescription, spinnerDescriptionParam);
                        break;
                    }
                    case AppValueTypeDynamicCreationPassword:
                    {
                        // Value row whose click handling lives in PasswordValueListener. That
                        // listener receives the activity, this entry and this render's server
                        // status.
                        final TextView passwordKey = new TextView(LEETApps.this);
                        passwordKey.setText(valueJSON.getString("Name") + ":");
                        passwordKey.setTextColor(textColor);
                        passwordKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if(debug)
                        {
                            passwordKey.setBackgroundColor(Color.GRAY);
                        }
                        GridLayout.LayoutParams passwordKeyParam = new GridLayout.LayoutParams();
                        passwordKeyParam.rowSpec = GridLayout.spec(currentRow, 1);
                        passwordKeyParam.columnSpec = GridLayout.spec(0, 1);
                        passwordKeyParam.width = c1Width - textSideMargin;
                        passwordKeyParam.setMargins(textSideMargin, textTopMargin, 0, 0);
                        mainLayout.addView(passwordKey, passwordKeyParam);

                        final TextView password = new TextView(LEETApps.this);
                        SpannableString passwordContent = new SpannableString(valueJSON.getString("Value"));
                        passwordContent.setSpan(new UnderlineSpan(), 0, passwordContent.length(), 0);
                        passwordContent.setSpan(new ForegroundColorSpan(editableColor), 0, passwordContent.length(), 0);
                        password.setText(passwordContent);
                        password.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
                        if(debug)
                        {
                            password.setBackgroundColor(Color.LTGRAY);
                        }
                        password.setGravity(Gravity.RIGHT);
                        password.setOnClickListener(new PasswordValueListener(LEETApps.this, valueJSON, serverStatus));

                        GridLayout.LayoutParams passwordParam = new GridLayout.LayoutParams();
                        passwordParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        passwordParam.columnSpec = GridLayout.spec(1, 1);
                        passwordParam.width = c2Width - textSideMargin * 2;
                        passwordParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
                        mainLayout.addView(password, passwordParam);

                        final TextView passwordDescription = new TextView(LEETApps.this);
                        SpannableString passwordDescriptionSpan = new SpannableString(valueJSON.getJSONObject("ChangeAction").getString("Description"));
                        passwordDescriptionSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, passwordDescriptionSpan.length(), 0);
                        passwordDescription.setText(passwordDescriptionSpan);
                        passwordDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                        passwordDescription.setTextColor(textColor);
                        if(debug)
                        {
                            passwordDescription.setBackgroundColor(Color.LTGRAY);
                        }
                        passwordDescription.setGravity(Gravity.LEFT);
                        GridLayout.LayoutParams passwordDescriptionParam = new GridLayout.LayoutParams();
                        passwordDescriptionParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        passwordDescriptionParam.columnSpec = GridLayout.spec(0, 2);
                        passwordDescriptionParam.width = c1Width + c2Width - textSideMargin * 2;
                        passwordDescriptionParam.setMargins(textSideMargin, infoTopMargin, textSideMargin, 0);
                        mainLayout.addView(passwordDescription, passwordDescriptionParam);
                        break;
                    }
                    case AppValueTypeDynamicDefaultToggle:
                    {
                        final Switch toggle = new Switch(LEETApps.this);
                        // Only the exact string "true" turns the switch on. Any other Value, such
                        // as "True" or "1", shows it off.
                        final boolean toggleStatus = valueJSON.getString("Value").equals("true");
                        final String toggleName = valueJSON.getString("Name");
                        toggle.setText(toggleName + ":");
                        Log.i("LEET Toggle", toggleName + " Value: " + valueJSON.getString("Value"));
                        // Same sizing as the status switch: a third of the right column's usable
                        // width.
                        toggle.setSwitchMinWidth((c2Width - textSideMargin * 2) / 3); //Swtich takes 33% of the width
                        toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        toggle.setTextColor(textColor);
                        if(debug)
                        {
                            toggle.setBackgroundColor(buttonColor);
                        }
                        if(toggleStatus)
                        {
                            toggle.getThumbDrawable().setColorFilter(editableColor, PorterDuff.Mode.MULTIPLY);
                            toggle.getTrackDrawable().setColorFilter(editableColor, PorterDuff.Mode.MULTIPLY);
                            toggle.setChecked(true);
                        }
                        else
                        {
                            toggle.getThumbDrawable().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
                            toggle.getTrackDrawable().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
                            toggle.setChecked(false);
                        }
                        toggle.setWidth(c1Width + c2Width);

                        //When clicked perform some actions
                        valueJSON.getInt("AppValueID");
                        // The getInt("AppValueID") just above keeps no result; a missing key
                        // throws there and stops the build. The listener passes the switch's new
                        // state and the whole entry to actionToggle.
                        toggle.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                boolean isChecked = ((Switch) v).isChecked();
                                actionToggle(isChecked, valueJSON);
                            }
                        });
                        GridLayout.LayoutParams toggleParam = new GridLayout.LayoutParams();
                        toggleParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        toggleParam.columnSpec = GridLayout.spec(0, 2);
                        toggleParam.width = c1Width + c2Width - textSideMargin * 2;
                        toggleParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
                        mainLayout.addView(toggle, toggleParam);

                        final TextView toggleDescription = new TextView(LEETApps.this);
                        SpannableString toggleDescriptionSpan = new SpannableString(valueJSON.getJSONObject("ChangeAction").getString("Description"));
                        toggleDescriptionSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, toggleDescriptionSpan.length(), 0);
                        toggleDescription.setText(toggleDescriptionSpan);
                        toggleDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                        toggleDescription.setTextColor(textColor);
                        if(debug)
                        {
                            toggleDescription.setBackgroundColor(Color.LTGRAY);
                        }
                        toggleDescription.setGravity(Gravity.LEFT);
                        GridLayout.LayoutParams toggleDescriptionParam = new GridLayout.LayoutParams();
                        toggleDescriptionParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        toggleDescriptionParam.columnSpec = GridLayout.spec(0, 2);
                        toggleDescriptionParam.width = c1Width + c2Width - textSideMargin * 2;
                        toggleDescriptionParam.setMargins(textSideMargin, infoTopMargin, textSideMargin, 0);
                        mainLayout.addView(toggleDescription, toggleDescriptionParam);
                        break;
                    }
                    case AppValueTypeDynamicDefaultText:
                    {
                        // Text entry laid out like the password entry. Its clicks go to
                        // TextValueListener with the same three arguments.
                        final TextView textKey = new TextView(LEETApps.this);
                        textKey.setText(valueJSON.getString("Name") + ":");
                        textKey.setTextColor(textColor);
                        textKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if(debug)
                        {
                            textKey.setBackgroundColor(Color.GRAY);
                        }
                        GridLayout.LayoutParams textKeyParam = new GridLayout.LayoutParams();
                        textKeyParam.rowSpec = GridLayout.spec(currentRow, 1);
                        textKeyParam.columnSpec = GridLayout.spec(0, 1);
                        textKeyParam.width = c1Width - textSideMargin;
                        textKeyParam.setMargins(textSideMargin, textTopMargin, 0, 0);
                        mainLayout.addView(textKey, textKeyParam);

                        final TextView text = new TextView(LEETApps.this);
                        SpannableString textContent = new SpannableString(valueJSON.getString("Value"));
                        textContent.setSpan(new UnderlineSpan(), 0, textContent.length(), 0);
                        textContent.setSpan(new ForegroundColorSpan(editableColor), 0, textContent.length(), 0);
                        text.setText(textContent);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
                        if(debug)
                        {
                            text.setBackgroundColor(Color.LTGRAY);
                        }
                        text.setGravity(Gravity.RIGHT);
                        text.setOnClickListener(new TextValueListener(LEETApps.this, valueJSON, serverStatus));

                        GridLayout.LayoutParams textParam = new GridLayout.LayoutParams();
                        textParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        textParam.columnSpec = GridLayout.spec(1, 1);
                        textParam.width = c2Width - textSideMargin * 2;
                        textParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
                        mainLayout.addView(text, textParam);

                        final TextView textDescription = new TextView(LEETApps.this);
                        SpannableString textDescriptionSpan = new SpannableString(valueJSON.getJSONObject("ChangeAction").getString("Description"));
                        textDescriptionSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, textDescriptionSpan.length(), 0);
                        textDescription.setText(textDescriptionSpan);
                        textDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                        textDescription.setTextColor(textColor);
                        if(debug)
                        {
                            textDescription.setBackgroundColor(Color.LTGRAY);
                        }
                        textDescription.setGravity(Gravity.LEFT);
                        GridLayout.LayoutParams textDescriptionParam = new GridLayout.LayoutParams();
                        textDescriptionParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        textDescriptionParam.columnSpec = GridLayout.spec(0, 2);
                        textDescriptionParam.width = c1Width + c2Width - textSideMargin * 2;
                        textDescriptionParam.setMargins(textSideMargin, infoTopMargin, textSideMargin, 0);
                        mainLayout.addView(textDescription, textDescriptionParam);
                        break;
                    }
                    case AppValueTypeButton:
                    {
                        // Button entry. A tap sends the fixed value "NA" through actionSetValue,
                        // which first asks for confirmation when VerificationText is non-empty.
                        final Button button = new Button(LEETApps.this);
                        button.setText(valueJSON.getString("Name"));
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                        button.setBackgroundColor(buttonColor);
                        button.setTextColor(textColor);
                        final int appValueIDButton = valueJSON.getInt("AppValueID");
                        // Read at render time. An empty VerificationText sends the click straight
                        // to the backend with no dialog.
                        final String verificationText = valueJSON.getJSONObject("ChangeAction").getString("VerificationText");
                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                actionSetValue(appValueIDButton, verificationText, "NA");
                            }
                        });
                        GridLayout.LayoutParams buttonParam = new GridLayout.LayoutParams();
                        buttonParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        buttonParam.columnSpec = GridLayout.spec(0, 2);
                        buttonParam.width = c1Width + c2Width - textSideMargin * 2;
                        buttonParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
                        mainLayout.addView(button, buttonParam);

                        final TextView buttonDescription = new TextView(LEETApps.this);
                        // Uses the entry's own "Description", not the ChangeAction's.
                        SpannableString buttonDescriptionSpan = new SpannableString(valueJSON.getString("Description"));
                        buttonDescriptionSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, buttonDescriptionSpan.length(), 0);
                        buttonDescription.setText(buttonDescriptionSpan);
                        buttonDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                        buttonDescription.setTextColor(textColor);
                        if(debug)
                        {
                            buttonDescription.setBackgroundColor(Color.LTGRAY);
                        }
                        buttonDescription.setGravity(Gravity.LEFT);
                        GridLayout.LayoutParams buttonDescriptionParam = new GridLayout.LayoutParams();
                        buttonDescriptionParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        buttonDescriptionParam.columnSpec = GridLayout.spec(0, 2);
                        buttonDescriptionParam.width = c1Width + c2Width - textSideMargin * 2;
                        buttonDescriptionParam.setMargins(textSideMargin, infoTopMargin, textSideMargin, 0);
                        mainLayout.addView(buttonDescription, buttonDescriptionParam);
                        break;
                    }
                    case AppValueTypeDisplay:
                    {
                        // Read-only display entry with a name, a value and a description. No
                        // listener is attached.
                        final TextView display = new TextView(LEETApps.this);
                        display.setText(valueJSON.getString("Name") + ":");
                        display.setTextColor(textColor);
                        display.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if(debug)
                        {
                            display.setBackgroundColor(Color.GRAY);
                        }
                        GridLayout.LayoutParams displayParam = new GridLayout.LayoutParams();
                        displayParam.rowSpec = GridLayout.spec(currentRow, 1);
                        displayParam.columnSpec = GridLayout.spec(0, 1);
                        displayParam.width = c1Width - textSideMargin;
                        displayParam.setMargins(textSideMargin, textTopMargin, 0, 0);
                        mainLayout.addView(display, displayParam);

                        final TextView displayValue = new TextView(LEETApps.this);
                        displayValue.setText(valueJSON.getString("Value"));
                        displayValue.setTextColor(textColor);
                        displayValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize);
                        displayValue.setGravity(Gravity.RIGHT);
                        if(debug)
                        {
                            displayValue.setBackgroundColor(Color.DKGRAY);
                        }
                        GridLayout.LayoutParams displayValueParam = new GridLayout.LayoutParams();
                        displayValueParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        displayValueParam.columnSpec = GridLayout.spec(1, 1);
                        displayValueParam.width = c2Width - textSideMargin * 2;
                        displayValueParam.setMargins(textSideMargin, textTopMargin, textSideMargin, 0);
                        mainLayout.addView(displayValue, displayValueParam);

                        final TextView displayDescription = new TextView(LEETApps.this);
                        SpannableString displayDescriptionSpan = new SpannableString(valueJSON.getString("Description"));
                        displayDescriptionSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, displayDescriptionSpan.length(), 0);
                        displayDescription.setText(displayDescriptionSpan);
                        displayDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
                        displayDescription.setTextColor(textColor);
                        if(debug)
                        {
                            displayDescription.setBackgroundColor(Color.LTGRAY);
                        }
                        displayDescription.setGravity(Gravity.LEFT);
                        GridLayout.LayoutParams displayDescriptionParam = new GridLayout.LayoutParams();
                        displayDescriptionParam.rowSpec = GridLayout.spec(currentRow++, 1);
                        displayDescriptionParam.columnSpec = GridLayout.spec(0, 2);
                        displayDescriptionParam.width = c1Width + c2Width - textSideMargin * 2;
                        displayDescriptionParam.setMargins(textSideMargin, infoTopMargin, textSideMargin, 0);
                        mainLayout.addView(displayDescription, displayDescriptionParam);
                        break;
                    }
                }
                //New div between each value to seperate them
                final View div3 = new View(LEETApps.this);
                div3.setBackgroundColor(divColor);
                GridLayout.LayoutParams div3Param = new GridLayout.LayoutParams();
                // Every entry, including one with an unknown AppValueType, is followed by this
                // divider.
                div3Param.rowSpec = GridLayout.spec(currentRow++, 1);
                div3Param.columnSpec = GridLayout.spec(0, 2);
                div3Param.width = c1Width + c2Width - textSideMargin * 2;
                div3Param.height = 1;
                div3Param.setMargins(textSideMargin, textTopMargin, textSideMargin, 0); //Needs to be same as others to align with other content
                mainLayout.addView(div3, div3Param);
            }
        }
        catch (Exception e)
        {
            // Any JSON or view error in the build ends here with only a log.
            e.printStackTrace();
        }
    }

    /**
     * Starts or stops the server through the ActionStart or ActionStop endpoint, then re-renders
     * so the switch, balance and settings match what the backend reports. The reply is only
     * logged, so a failed request re-renders too.
     */
    public void actionStatus(final boolean status)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                final ProgressDialog loader = new ProgressDialog(LEETApps.this);
                loader.setTitle("Modifying your server, this can take several minutes");
                loader.setMessage("Please wait...");
                loader.show();

                final String action = status ? "ActionStart" : "ActionStop";
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // The action name is the first path segment, followed by the user ID,
                        // token and app ID.
                        String requestURL = "http://api.example:1234/" + action + "/" + String.valueOf(accountUserID) + "/" + accountToken + "/" + String.valueOf(LEETAppsAppID) + "/";

                        String response = httpRequest(requestURL);
                        Log.i("LEET actionServer", "Response: " + response);

                        // Dismissed before renderApp, which shows its own loader for the reload.
                        loader.dismiss();

                        //The app has been modified, need to re-apply all changes.
                        renderApp();

                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * Sends a value change, after a confirmation dialog when verificationText is non-empty. Cancel
     * re-renders, which puts switches and values back to the backend's state, since a tap may
     * already have changed a switch on screen.
     */
    public void actionSetValue(final int appValueID, final String verificationText, final String value)
    {
        if (verificationText.equals(""))
        {
            actionSetValueRun(appValueID, value); //This action does not need verification. Immediately run it.
        }
        else
        {
            // The builder is created on the caller's thread, and only create and show are posted
            // to the UI thread below.
            AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(LEETApps.this);
            messageDialogBuilder.setTitle("Verify command");
            messageDialogBuilder.setMessage(verificationText);
            messageDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.i("LEET verify", "User verified actionSetVAlue");
                    actionSetValueRun(appValueID, value);
                }
            });
            messageDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    renderApp();
                }
            });
            // Posting here lets any thread call this method; the click listeners shown call it
            // from the UI thread.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlertDialog messageDialog = messageDialogBuilder.create();
                    messageDialog.show();
                }
            });
        }
    }

    /**
     * Sends one value change to the backend and re-renders. The reply is only logged.
     */
    public void actionSetValueRun(final int appValueID, final String value)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                final ProgressDialog loader = new ProgressDialog(LEETApps.this);
                loader.setTitle("Modifying your server, this can take several minutes");
                loader.setMessage("Please wait...");
                loader.show();

                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            // Base64 with NO_WRAP keeps the value on one line, and replacing '/'
                            // with '-' stops it from adding path segments to the URL. Example:
                            // "true" encodes to "dHJ1ZQ==", which contains no '/', so it is sent
                            // unchanged.
                            String valueEncoded = Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP).replace("/", "-");
                            // The value is keyed by appValueID alone; the app ID is not part of
                            // this URL.
                            String requestURL = "http://api.example:1234/ActionSetValue/" + String.valueOf(accountUserID) + "/" + accountToken + "/" + String.valueOf(appValueID) + "/" + valueEncoded + "/";

                            String response = httpRequest(requestURL);
                            Log.i("LEET actionSetValue", "Response: " + response);

                            // Dismissed before renderApp shows its own loader for the reload.
                            loader.dismiss();

                            //The app has been modified, need to re-apply all changes.
                            renderApp();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * Decides whether a chosen alternative must be paid for first. When costUnlock is positive and
     * the value is not in unlockedValues, a dialog quotes the cost; Unlock checks the last
     * rendered balance and then sends the value, while Cancel or too few credits re-render.
     * Otherwise the value goes straight to actionSetValue.
     */
    public void actionMultipleChoice(final double costUnlock, final JSONObject alternative, final JSONObject valueJSON)
    {
        Log.i("LEET multipleChoice", "alternative: " + alternative.toString());
        Log.i("LEET multipleChoice", "valueJSON: " + valueJSON.toString());
        Log.i("LEET multipleChoice", "costUnlock: " + String.valueOf(costUnlock));

        try
        {
            // The AppValueID sent with the change comes from ChangeAction, not from the entry
            // itself.
            final int appValueID = valueJSON.getJSONObject("ChangeAction").getInt("AppValueID");
            final String value = alternative.getString("Value");
            final String verificationText = valueJSON.getJSONObject("ChangeAction").getString("VerificationText");

            // unlockedValues is checked again here, so a value unlocked after the list was built
            // skips the prompt even if its row showed a cost.
            if(costUnlock > 0 && !Arrays.asList(unlockedValues).contains(value))
            {
                Log.i("LEET multipleChoice", "Need to unlock before using toggle");

                //Need to unlock this specific item
                final AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(LEETApps.this);
                messageDialogBuilder.setTitle("Unlock needed");
                messageDialogBuilder.setMessage("This feature is locked. It costs " + String.valueOf(costUnlock) + " credits to permanently unlock it. Do you want to do this?");
                messageDialogBuilder.setPositiveButton("Unlock", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Log.i("LEET multipleChoice", "Checking if enough credits for unlock");

                        // Only a cost strictly above the balance is refused. Example: costUnlock
                        // 15 with credits 15 goes ahead, while credits 14.9 gets the "Not enough
                        // credits" notice and a re-render.
                        if(costUnlock > credits)
                        {
                            showNotification("Not enough credits", "You do not have enough credits to unlock this feature", false);
                            renderApp();
                        }
                        else
                        {
                            Log.i("LEET multipleChoice", "Doing unlock");

                            // No separate unlock request is made; the same ActionSetValue call
                            // used for unlocked values is sent. actionSetValue may add its
                            // VerificationText confirmation on top of this dialog.
                            actionSetValue(appValueID, verificationText, value);
                        }
                    }
                });
                messageDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Re-rendering after Cancel drops any local change the tap made.
                        renderApp();
                    }
                });

                // The dialog is posted to the UI thread, so this method works from any caller's
                // thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog messageDialog = messageDialogBuilder.create();
                        messageDialog.show();
                    }
                });
            }
            else
            {
                Log.i("LEET multipleChoice", "No need to unlock this toggle (or already unlocked)");

                //No need to unlock, do it immediately
                actionSetValue(appValueID, verificationText, value);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The same unlock flow as actionMultipleChoice, but for a switch. The unlock key is "toggle_"
     * plus the ChangeAction's AppValueID, and the value sent is "true" or "false" from the
     * switch's new state.
     */
    public void actionToggle(final boolean newStatus, final JSONObject valueJSON)
    {
        Log.i("LEET actionToggle", "toggle to status " + String.valueOf(newStatus));
        Log.i("LEET actionToggle", "valueJSON: " + valueJSON.toString());


        try
        {
            final JSONObject changeAction = valueJSON.getJSONObject("ChangeAction");
            final String verificationText = valueJSON.getJSONObject("ChangeAction").getString("VerificationText");
            Log.i("LEET actionToggle", "changeAction: " + changeAction.toString());

            // "ToggleCostUnlock" comes from ChangeAction. A missing key throws and is logged, so
            // the tap sends nothing while the switch stays flipped on screen until the next
            // render.
            final double costUnlock = changeAction.getDouble("ToggleCostUnlock");
            final int appValueID = changeAction.getInt("AppValueID");
            // Example: AppValueID 42 gives "toggle_42". That string must appear in the server's
            // UnlockedValues for the toggle to skip the unlock dialog.
            final String unlockValue = "toggle_" + String.valueOf(appValueID);

            Log.i("LEET actionToggle", "Unlock cost " + String.valueOf(costUnlock));

            if(costUnlock > 0 && !Arrays.asList(unlockedValues).contains(unlockValue))
            {
                Log.i("LEET actionToggle", "Need to unlock before using toggle");

                //Need to unlock this specific item
                final AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(LEETApps.this);
                messageDialogBuilder.setTitle("Unlock needed");
                messageDialogBuilder.setMessage("This feature is locked. It costs " + String.valueOf(costUnlock) + " credits to permanently unlock it. Do you want to do this?");
                messageDialogBuilder.setPositiveButton("Unlock", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Log.i("LEET actionToggle", "Checking if enough credits for unlock");

                        // The same comparison as in actionMultipleChoice, so a cost equal to the
                        // balance is allowed.
                        if(costUnlock > credits)
                        {
                            showNotification("Not enough credits", "You do not have enough credits to unlock this feature", false);
                            renderApp();
                        }
                        else
                        {
                            Log.i("LEET actionToggle", "Doing unlock");

                            // The new state is sent as the literal strings "true" or "false", the
                            // same form renderAppDraw reads back to set the switch.
                            actionSetValue(appValueID, verificationText, newStatus ? "true" : "false");
                        }
                    }
                });
                messageDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Cancel re-renders so the switch, which the tap already flipped on
                        // screen, shows the server's state again.
                        renderApp();
                    }
                });

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        AlertDialog messageDialog = messageDialogBuilder.create();
                        messageDialog.show();
                    }
                });
            }
            else
            {
                Log.i("LEET actionToggle", "No need to unlock this toggle (or already unlocked)");

                //No need to unlock, do it immediately
                actionSetValue(appValueID, verificationText, newStatus ? "true" : "false");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Performs a blocking GET and returns the body with line breaks removed. On any failure it
     * shows a blocking "No internet" notice and returns what was read so far, usually "", which
     * makes the callers' JSON parsing throw. Callers run it on worker threads because Android
     * forbids network access on the main thread.
     */
    public String httpRequest(String requestURL)
    {
        String response = "";

        try
        {
            URL oracle = new URL(requestURL);
            // InputStreamReader without a charset decodes with the platform default, which is
            // UTF-8 on Android.
            BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null)
            {
                // readLine drops line terminators and lines are joined with no separator, so a
                // body "a\nb" comes back as "ab".
                response += inputLine;
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Blocking, so the notice comes back until OK is pressed, even when several requests
            // fail at once and each shows its own copy.
            showNotification("No internet", "Failed to connect to the internet. Please connect to internet and then restart the app", true);
        }

        return response;
    }

    /**
     * Can be called from any thread. The dialog is built on the UI thread and never gets a Cancel
     * button through this path.
     */
    public void showNotification(String subject, String message, boolean blocking)
    {
        runOnUiThread(new NotificationDialog(subject, message, blocking, false));
    }

    /**
     * Creates the tracker lazily from the global_tracker XML configuration. It is synchronized so
     * two threads cannot both create one. onCreate normally sets mTracker first, so the creation
     * branch runs only if it is still null.
     */
    public synchronized Tracker getDefaultTracker()
    {
        if (mTracker == null)
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Routes results from the account chooser, the account consent screen and the purchase screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("LEET onActivityResult", "RequestCode: " + String.valueOf(requestCode));

        // Both codes continue login the same way, so consent and account choice share one path.
        if(requestCode == REQUEST_CODE_PICK_ACCOUNT || requestCode == REQUEST_CODE_AUTHORIZE_ACCOUNT)
        {
            Log.i("LEET onActivityResult", "resultCode: " + String.valueOf(resultCode));
            Log.i("LEET tmp", "tmp" + String.valueOf(RESULT_CANCELED));
            Log.i("LEET tmp", "tmp" + String.valueOf(RESULT_OK));
            Log.i("LEET tmp", "tmp" + String.valueOf(REQUEST_CODE_AUTHORIZE_ACCOUNT));
            Log.i("LEET tmp", "tmp" + String.valueOf(REQUEST_CODE_PICK_ACCOUNT));


            // On success the account name is read from KEY_ACCOUNT_NAME and the flow resumes at
            // getTokenGoogle.
            if (resultCode == RESULT_OK)
            {
                Log.i("LEET tmp", "tmp ok");

                //Get user account
                String accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Log.i("LEET onActivityResult", "accountEmail: " + accountEmail);

                //Get the Google token
                getTokenGoogle(accountEmail);
            }
            else //If the user cancels the account picking, call the user again to pick
            {
                Log.i("LEET onActivityResult", "User canceled the account selection");

                Toast.makeText(LEETApps.this, "You need to choose an account and give the necessary permissions", Toast.LENGTH_SHORT).show();

                // With no saved email this reopens the chooser, so the user is asked again until
                // an account is chosen. With a saved email it retries authLEET instead.
                doLogin(); //Essentially: Let them choose again
            }
        }
        else if(requestCode == REQUEST_CODE_GOOGLEPLAY_CALLBACK) //When user is redirected back from Google Play purchase
        {
            Log.i("LEET onActivityResult", "Call-back from Google Play");

            // The response code defaults to 0 and is only logged; resultCode decides the branch.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("buy")
                                .setAction("buy-playstorecallback-success")
                                .build()
                );

                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_PLAYSTORE_SUCCESS", "0.00", true);

                //User purchased the item
                Log.i("LEET onActivityResult", "Purchase completed");
                Log.i("LEET onActivityResult", "responseCode: " + String.valueOf(responseCode));
                Log.i("LEET onActivityResult", "purchaseData: " + purchaseData);
                Log.i("LEET onActivityResult", "dataSignature: " + dataSignature);

                //Extract info
                try
                {
                    // A null purchaseData or a missing key throws here and is only logged, so no
                    // processing starts. An item left owned is found again by
                    // buyProcessNonConsumed on a later login or buy click.
                    JSONObject dataJSON = new JSONObject(purchaseData);
                    final String productID = dataJSON.getString("productId");
                    final String orderID = dataJSON.getString("orderId");
                    final String token = dataJSON.getString("purchaseToken");


                    // buyProcess blocks on billing IPC and HTTP, so it runs on a new thread
                    // instead of the UI thread that delivers this result.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            buyProcess(productID, orderID, token, purchaseData + "||" + dataSignature);
                        }

                    }).start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else //User canceled the purchase
            {
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("buy")
                                .setAction("buy-playstorecallback-canceled")
                                .build()
                );

                AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "CONVERSION_LABEL_PLAYSTORE_CANCELED", "0.00", true);

                Log.i("LEET onActivityResult", "Purchase canceled / failed");
                // Non-blocking, so it closes like an ordinary dialog.
                showNotification("ERROR 4", "Purchase failed and you have not been charged.", false);
            }

        }
    }
}
