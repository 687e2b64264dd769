// Stand-in for the Analytics Tracker: keeps every hit it is sent, with the current screen name.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(hit);
        if (mScreenName != null) h.put("&cd", mScreenName);
        mHits.add(h);
    }
}
