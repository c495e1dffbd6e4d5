// Stand-in for the ad conversion reporter: reports nowhere.
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsConversionReporter
{
    private AdWordsConversionReporter()
    {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable)
    {
    }
}
