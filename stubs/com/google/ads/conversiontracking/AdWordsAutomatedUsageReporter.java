// Stand-in for the ad usage reporter: reports nowhere.
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsAutomatedUsageReporter
{
    private AdWordsAutomatedUsageReporter()
    {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId)
    {
    }
}
