package cc.leet.leetapps.mcpc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Ok handler for the text dialog from TextValueListener. Empty input counts as a change unless the
 * stored value is also empty.
 */
class TextOkListener
implements DialogInterface.OnClickListener
{
	final TextValueListener outer;

	TextOkListener(TextValueListener outer)
	{
		this.outer = outer;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		this.outer.apps.mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("action-" + this.outer.appChangeName + "-positive").build());
		com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(this.outer.apps.getApplicationContext(), "CONVERSION_ID_PLACEHOLDER", "CONVERSION_LABEL_PLACEHOLDER", "0.00", true);
		// varText is in the dialog_text layout, so it is looked up through the dialog.
		EditText editTextText = (EditText)((Dialog)dialog).findViewById(R.id.varText);
		String newText = editTextText.getText().toString();
		// Only send the value to the server when it was actually changed
		if (!newText.equals(this.outer.appValue))
		{
			Log.i("tmp", "Changing text: " + newText);
			this.outer.apps.actionSetValue(this.outer.appValueID, this.outer.verificationText, newText);
		}
	}
}
