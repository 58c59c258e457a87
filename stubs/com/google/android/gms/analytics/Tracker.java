// Stand-in for Google Analytics' Tracker (shrunk names): keeps the last hits in memory, with the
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

    /** enableExceptionReporting */
    public void d(boolean enable) {
        fields.put("exceptionReporting", String.valueOf(enable));
    }

    /** enableAutoActivityTracking */
    public void b(boolean enable) {
        fields.put("autoActivityTracking", String.valueOf(enable));
    }

    /** enableAdvertisingIdCollection */
    public void a(boolean enable) {
        fields.put("&adid", String.valueOf(enable));
    }

    /** setAnonymizeIp */
    public void c(boolean anonymize) {
        fields.put("&aip", anonymize ? "1" : "0");
    }

    /** setAppName */
    public void b(String appName) {
        fields.put("&an", appName);
    }

    /** setSampleRate, in percent */
    public void a(double percent) {
        sampleRate = percent;
    }

    /** setScreenName */
    public void a(String screenName) {
        fields.put("&cd", screenName);
    }

    /** send: the hit joins the tracker's fields and is kept. */
    public synchronized void a(Map<String, String> hit) {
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
