// Stand-in for Google Analytics, which is not served here and whose service is not rebuilt:
// hands out trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * configResId names the tracker's XML configuration; this stand-in keeps it only.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

}
