// Stand-in for Google Analytics v4's Tracker (Google Play services analytics): completes each hit
// with the tracking id and current screen name and keeps it in a list instead of sending it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (trackingId != null)
            hit.put("&tid", trackingId);
        if (screenName != null)
            hit.put("&cd", screenName);
        hits.add(hit);
    }
}
