/*
 * Handles a click on an editable text value. If the server status captured at construction is
 * false, it only shows an offline notice. Otherwise it logs an action-<Name>-start event, reports
 * a conversion and opens a dialog titled with the change action's Name. TextOkListener receives
 * this listener and uses its AppValueID, VerificationText and Value to decide whether to send the
 * edited text. TextCancelListener receives it as well.
 */
package cc.leet.leetapps.mcpc;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same flow as PasswordValueListener but with the dialog_text layout. The Value fixed here is what
 * the Ok handler compares against until a new listener is built.
 */
class TextValueListener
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
	 * All fields are read eagerly. A missing key, or an AppValueID that cannot be read as an int,
	 * throws JSONException to whoever builds the listener.
	 */
	TextValueListener(LEETApps apps, JSONObject valueJSON, boolean serverStatus) throws JSONException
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
		if (!this.serverStatus) {
			apps.showNotification("Server offline", "Please turn the server online to make any changes to it", false);
			return;
		}
		this.apps.mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("action-" + this.appChangeName + "-start").build());
		com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(this.apps.getApplicationContext(), "CONVERSION_ID_PLACEHOLDER", "CONVERSION_LABEL_PLACEHOLDER", "0.00", true);
		AlertDialog.Builder textDialogBuilder = new AlertDialog.Builder(this.apps);
		LayoutInflater inflater = this.apps.getLayoutInflater();
		// The view is inflated with no parent and handed to the builder by setView. TextOkListener
		// later finds the same R.id.varText field in the shown dialog.
		View textDialogView = inflater.inflate(R.layout.dialog_text, null);
		// The field starts with the current value, so Ok without typing changes nothing.
		((EditText)textDialogView.findViewById(R.id.varText)).setText(this.appValue);
		textDialogBuilder.setView(textDialogView);
		textDialogBuilder.setTitle(this.appChangeName);
		textDialogBuilder.setPositiveButton("Ok", new TextOkListener(this));
		textDialogBuilder.setNegativeButton("Cancel", new TextCancelListener(this));
		AlertDialog textDialog = textDialogBuilder.create();
		textDialog.show();
	}
}
