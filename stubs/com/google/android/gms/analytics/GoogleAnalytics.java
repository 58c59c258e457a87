// Stand-in for Google Analytics' GoogleAnalytics (shrunk names; the analytics service is not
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

    /** The instance of the application (getInstance). */
    public static synchronized GoogleAnalytics a(Application application) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** setLocalDispatchPeriod */
    public void a(int seconds) {
        dispatchPeriodSeconds = seconds;
    }

    /** The debug switch (the app's debug mode). */
    public void a(boolean debug) {
        this.debug = debug;
    }

    /** setDryRun: true sends no hit out; this stand-in sends none anyway and keeps them in memory. */
    public void b(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** getLogger */
    public Logger f() {
        return logger;
    }

    /** newTracker */
    public synchronized Tracker a(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public static class Logger {
        private int logLevel = 3;

        /** setLogLevel */
        public void a(int level) {
            logLevel = level;
        }

        boolean verbose() {
            return logLevel == 0;
        }
    }
}
