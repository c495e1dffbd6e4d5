package cc.leet.leetapps.mcpc;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import api.ApiServer;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs LEETApps under Robolectric as a device does: the API server and Play billing stand-ins of stubs/
 * handed in before the activity is built, the person's choices and taps, and bounded waits. A rule: the
 * server runs for one test.
 */
class Device extends ExternalResource
{
    static final String USER = "player@example.com";

    ApiServer server;
    InAppBillingService billing;
    boolean billingBound = true;
    LEETApps app;

    @Override
    protected void before() throws Exception
    {
        server = ApiServer.start();
        billing = new InAppBillingService(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after()
    {
        server.stop();
    }

    /** Builds LEETApps, with billing handed in first as the device would bind it; a chooser left open is closed. */
    void launch()
    {
        while (app != null && shadowOf(app).getNextStartedActivityForResult() != null)
        {
        }
        if (billingBound)
        {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
        }
        app = Robolectric.buildActivity(LEETApps.class).setup().get();
    }

    /** Launches with no saved account, picks the data file's user and waits for the dashboard. */
    void signIn()
    {
        launch();
        pickAccount(USER);
        waitUntil(() -> dashboard() != null);
    }

    /** Waits for the account chooser and answers it with the account, or cancels it when account is null. */
    void pickAccount(String account)
    {
        waitUntil(this::chooserOpen);
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        Intent answer = account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        shadowOf(app).receiveResult(chooser.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    boolean chooserOpen()
    {
        ShadowActivity.IntentForResult next = shadowOf(app).peekNextStartedActivityForResult();
        return next != null && next.requestCode == LEETApps.REQUEST_CODE_PICK_ACCOUNT;
    }

    /** Answers the Play purchase that the app opened with what billing's purchase screen says, and returns that. */
    Intent answerPurchase()
    {
        waitUntil(() -> shadowOf(app).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(app).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Intent answer = billing.purchaseScreen(screen);
        shadowOf(app).callOnActivityResult(request.requestCode, InAppBillingService.resultCode(answer), answer);
        return answer;
    }

    void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting\n" + String.join("\n", screen()));
            }
            sleep(10);
        }
    }

    /** Lets background work that a tap may have started finish, for asserting that nothing was sent. */
    void settle()
    {
        for (int i = 0; i < 30; ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** How many requests of that call the server received. */
    int sent(String call)
    {
        int count = 0;
        for (String path : server.received.toArray(new String[0]))
        {
            count += path.startsWith("/" + call + "/") ? 1 : 0;
        }
        return count;
    }

    /** Taps and waits until the dashboard is drawn anew. */
    void tapAndRedraw(Runnable tap)
    {
        ScrollView before = dashboard();
        tap.run();
        waitUntil(() -> dashboard() != null && dashboard() != before);
    }

    ScrollView dashboard()
    {
        ViewGroup content = app.findViewById(android.R.id.content);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof ScrollView ? (ScrollView) content.getChildAt(0) : null;
    }

    /** The dashboard's view whose text is the given one. */
    TextView view(String text)
    {
        for (TextView view : views())
        {
            if (view.getText().toString().equals(text))
            {
                return view;
            }
        }
        throw new AssertionError("no view " + text + " in " + texts());
    }

    List<TextView> views()
    {
        List<TextView> views = new ArrayList<>();
        ViewGroup grid = (ViewGroup) dashboard().getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); ++i)
        {
            if (grid.getChildAt(i) instanceof TextView)
            {
                views.add((TextView) grid.getChildAt(i));
            }
        }
        return views;
    }

    List<String> texts()
    {
        List<String> texts = new ArrayList<>();
        for (TextView view : views())
        {
            texts.add(view.getText() + (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : ""));
        }
        return texts;
    }

    /** Waits for a showing dialog with that title. */
    AlertDialog dialog(String title)
    {
        waitUntil(() -> showing(title) != null);
        return showing(title);
    }

    AlertDialog showing(String title)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && title.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle())))
            {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
    }

    /** What the screen shows: the chooser, the dashboard's texts, then each showing dialog. */
    List<String> screen()
    {
        List<String> lines = new ArrayList<>();
        if (chooserOpen())
        {
            lines.add("[account chooser (AccountPicker) open]");
        }
        if (dashboard() != null)
        {
            lines.addAll(texts());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog.isShowing() && dialog instanceof AlertDialog)
            {
                ShadowAlertDialog shadow = (ShadowAlertDialog) shadowOf(dialog);
                lines.add("[dialog] " + shadow.getTitle() + (shadow.getMessage() == null ? "" : ": " + shadow.getMessage()));
                for (CharSequence item : ((AlertDialog) dialog).getListView() == null ? new CharSequence[0] : shadow.getItems())
                {
                    lines.add("  - " + item);
                }
            }
        }
        return lines;
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
