// Stand-in for Google Analytics' Tracker: keeps the last hits in memory, with the
// screen name and app name set on it, instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class Tracker {
    private static final int MAX_HITS = 200;

    private final GoogleAnalytics owner;
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();
    private double sampleRate = 100.0;

    Tracker(GoogleAnalytics owner, String trackingId) {
        this.owner = owner;
        fields.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        fields.put("exceptionReporting", String.valueOf(enable));
    }

    public void enableAutoActivityTracking(boolean enable) {
        fields.put("autoActivityTracking", String.valueOf(enable));
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        fields.put("&adid", String.valueOf(enable));
    }

    public void setAnonymizeIp(boolean anonymize) {
        fields.put("&aip", anonymize ? "1" : "0");
    }

    public void setAppName(String appName) {
        fields.put("&an", appName);
    }

    /** In percent. */
    public void setSampleRate(double percent) {
        sampleRate = percent;
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /** The hit joins the tracker's fields and is kept. */
    public synchronized void send(Map<String, String> hit) {
        if (sampleRate <= 0) {
            return;
        }
        Map<String, String> full = new HashMap<>(fields);
        full.putAll(hit);
        hits.add(full);
        if (hits.size() > MAX_HITS) {
            hits.remove(0);
        }
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
