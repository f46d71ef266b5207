/*
 * Lazily creates and caches one Google Analytics tracker per TrackerName, configured from
 * R.xml.ga_tracker with advertising-ID collection switched on.
 */
package com.cyvirix.easydownloader;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class DownloaderApplication extends Application {

    private final static String TAG = DownloaderApplication.class.getCanonicalName();

    public enum TrackerName {
        APP_TRACKER
    }

    private HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    public DownloaderApplication() {
        super();
        Log.d(TAG, "init");
    }

    /**
     * synchronized so that two first calls at the same time create only one tracker for a name.
     * Every later call returns the cached one.
     */
    public synchronized Tracker getTracker(DownloaderApplication.TrackerName name) {
        Log.d(TAG, "getTracker");
        if (!trackers.containsKey(name)) {
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.ga_tracker);
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(name, tracker);
            Log.d(TAG, "initialized app tracker");
        }
        return trackers.get(name);
    }

}
