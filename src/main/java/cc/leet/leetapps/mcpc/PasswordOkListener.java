package cc.leet.leetapps.mcpc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Ok handler for the password dialog from PasswordValueListener. It sends the field only when it
 * differs from the value captured when the outer listener was built.
 */
class PasswordOkListener
implements DialogInterface.OnClickListener
{
	final PasswordValueListener outer;

	PasswordOkListener(PasswordValueListener outer)
	{
		this.outer = outer;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		this.outer.apps.mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("action-" + this.outer.appChangeName + "-positive").build());
		com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(this.outer.apps.getApplicationContext(), "CONVERSION_ID_PLACEHOLDER", "CONVERSION_LABEL_PLACEHOLDER", "0.00", true);
		// The field is in the dialog_password layout, so it is found through the dialog.
		EditText editTextPassword = (EditText)((Dialog)dialog).findViewById(R.id.varPassword);
		String newPassword = editTextPassword.getText().toString();
		// Only send the value to the server when it was actually changed
		if (!newPassword.equals(this.outer.appValue))
		{
			Log.i("tmp", "Changing password");
			this.outer.apps.actionSetValue(this.outer.appValueID, this.outer.verificationText, newPassword);
		}
	}
}
