/*
 * Wraps AppsFlyer conversion registration and a lazily built Google Analytics tracker. Each public
 * call catches and drops every exception, so tracking problems do not reach the caller.
 */
package com.tallerex.mobile.data;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tallerex.mobile.R;

public class AnaliticsManager {

    private Context mContext;

    public AnaliticsManager(Context context) {
        this.mContext = context;
    }

    /**
     * Created on first use by getTracker; all access goes through that method.
     */
    private Tracker tracker;

    public void initAppsFlyerCampaignListener(AppsFlyerConversionListener conversionDataListener) {
        try {
            AppsFlyerLib.getInstance().registerConversionListener(mContext, conversionDataListener);
        } catch (Exception ex) {

        }
    }

    /**
     * Synchronized so that concurrent first calls build just one tracker from
     * R.xml.global_tracker, which is then reused.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);

            Tracker t = analytics.newTracker(R.xml.global_tracker);
            tracker = t;
        }
        return tracker;
    }

    public void trackEvent(String category, String action, String label) {
        try {
            Tracker t = getTracker();

            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        } catch (Exception ex) {

        }
    }

    /**
     * Sends a screen view named by event. The screen name stays set on the shared tracker for
     * later hits.
     */
    public void trackEvent(String event) {
        try {
            Tracker t = getTracker();
            t.setScreenName(event);
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception ex) {

        }
    }
}
