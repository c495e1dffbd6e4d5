/*
 * Cancel handler for the password dialog that PasswordValueListener opens. It records an
 * action-<Name>-negative analytics event and reports a conversion, and leaves the stored value
 * unchanged.
 */
package cc.leet.leetapps.mcpc;

import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;

class PasswordCancelListener
implements DialogInterface.OnClickListener
{
	final PasswordValueListener outer;

	PasswordCancelListener(PasswordValueListener outer)
	{
		this.outer = outer;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		this.outer.apps.mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("action-" + this.outer.appChangeName + "-negative").build());
		com.google.ads.conversiontracking.AdWordsConversionReporter.reportWithConversionId(this.outer.apps.getApplicationContext(), "CONVERSION_ID_PLACEHOLDER", "CONVERSION_LABEL_PLACEHOLDER", "0.00", true);
	}
}
