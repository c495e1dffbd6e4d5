/*
 * Opens a dialog to edit one password value described by a JSON object. The constructor reads the
 * change action's Name and VerificationText, the current Value and the AppValueID once. onClick
 * first checks the server status and logs an action-<Name>-start event. It then shows a dialog
 * whose field starts with that Value. Its Ok and Cancel handlers read these fields back through
 * their outer reference.
 */
package cc.leet.leetapps.mcpc;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;

class PasswordValueListener
implements View.OnClickListener
{
	final LEETApps apps;
	final JSONObject valueJSON;
	final boolean serverStatus;
	final String appChangeName;
	final String verificationText;
	final String appValue;
	final int appValueID;

	/**
	 * Reads every key up front, so a missing ChangeAction, Name, VerificationText, Value or
	 * AppValueID throws JSONException when the listener is built, not when it is clicked.
	 */
	PasswordValueListener(LEETApps apps, JSONObject valueJSON, boolean serverStatus) throws JSONException
	{
		this.apps = apps;
		this.valueJSON = valueJSON;
		this.serverStatus = serverStatus;
		this.appChangeName = this.valueJSON.getJSONObject("ChangeAction").getString("Name");
		this.verificationText = this.valueJSON.getJSONObject("ChangeAction").getString("VerificationText");
		this.appValue = this.valueJSON.getString("Value");
		this.appValueID = this.valueJSON.getInt("AppValueID");
	}
	public void onClick(View v)
	{
		// serverStatus is fixed at construction, so a listener built while the server was offline
		// keeps refusing clicks until a new listener replaces it.
		if (!this.serverStatus) {
			apps.showNotification("Server offline", "Please turn the server online to make any changes to it", false);
			return;
		}
		this.apps.mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("action-" + this.appChangeName + "-start").build());
		com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(this.apps.getApplicationContext(), "CONVERSION_ID_PLACEHOLDER", "CONVERSION_LABEL_PLACEHOLDER", "0.00", true);
		
		AlertDialog.Builder passwordDialogBuilder = new AlertDialog.Builder(this.apps);
		LayoutInflater pwdInflater = this.apps.getLayoutInflater();
		View pwdView = pwdInflater.inflate(R.layout.dialog_password, null);
		// The field starts with the current value, so Ok without typing changes nothing.
		((EditText)pwdView.findViewById(R.id.varPassword)).setText(this.appValue);
		passwordDialogBuilder.setView(pwdView);
		passwordDialogBuilder.setTitle(this.appChangeName);
		passwordDialogBuilder.setPositiveButton("Ok", new PasswordOkListener(this));
		passwordDialogBuilder.setNegativeButton("Cancel", new PasswordCancelListener(this));
		AlertDialog passwordDialog = passwordDialogBuilder.create();
		passwordDialog.show();
	}
}
