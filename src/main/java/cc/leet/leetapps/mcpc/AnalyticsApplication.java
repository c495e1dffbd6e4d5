/*
 * Keeps one analytics tracker for the whole process, built on the first request from the
 * global_tracker configuration and returned to every later caller.
 */
package cc.leet.leetapps.mcpc;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application
{
    private Tracker mTracker;

    /**
     * Synchronized so that two first calls made at the same time cannot each build a tracker.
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
}
