// Stand-in for Google Analytics' GoogleAnalytics (the analytics service is not
// rebuilt): hands out trackers that keep their hits in memory instead of sending them.
package com.google.android.gms.analytics;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;


public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<>();
    private final Logger logger = new Logger();
    private int dispatchPeriodSeconds = 1800;
    private boolean debug;
    private boolean dryRun;

    /** The instance of the application. */
    public static synchronized GoogleAnalytics getInstance(Application application) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Reports each activity's start and stop; none are sent here. */
    public void enableAutoActivityReports(Application application) {
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
    }

    /** The debug switch (the app's debug mode). */
    public void a(boolean debug) {
        this.debug = debug;
    }

    /** true sends no hit out; this stand-in sends none anyway and keeps them in memory. */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public static class Logger {
        private int logLevel = 3;

        public void setLogLevel(int level) {
            logLevel = level;
        }

        boolean verbose() {
            return logLevel == 0;
        }
    }
}
