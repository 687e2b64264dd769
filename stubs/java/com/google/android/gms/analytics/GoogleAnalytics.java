// Stand-in for Google Analytics: hands out trackers that record their hits locally.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Map<Integer, Tracker> mTrackers = new HashMap<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    /** One tracker per configuration resource. */
    public synchronized Tracker newTracker(int configResId) {
        Tracker t = mTrackers.get(configResId);
        if (t == null) {
            t = new Tracker();
            mTrackers.put(configResId, t);
        }
        return t;
    }
}
