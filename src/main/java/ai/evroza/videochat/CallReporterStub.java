package ai.evroza.videochat;

import android.os.Binder;
import android.os.IBinder;

/**
 * Service side of the "dalveno.events" binder (DebugLogPortal): each CallReporter call is handed
 * to the matching on* hook.
 */
public abstract class CallReporterStub extends Binder implements CallReporter {

    public static CallReporter getReporter(IBinder binder) {
        return CallReporter.asInterface(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public abstract void onLog(int type, String line);

    public abstract void onUpload(String stage);

    public abstract boolean analyzeAndReport(boolean alive, boolean discovery);

    public abstract void onAppStart();

    public abstract void onAppPause();

    public abstract void onUserPage(String name, long enter, long exit);

    public abstract void onUserSession(long start, long end, int count);

    public abstract void onUserPageSession(long start, long end, int count);

    public abstract void onCallSession(long start, long end, long peerId, int currentState, long link, long incoming,
                                       int unread, long age, int type, int lastMinute, String pair);

    public abstract void onMessageCount(int delta);

    public abstract void onRelations(int total, int added, int removed);

    public abstract void onCrashCount(int delta);

    @Override
    public void reportAppStart(int mainContacts, int groups, int evbeNexGroups) {
        onRelations(mainContacts, groups, evbeNexGroups);
    }

    @Override
    public void reportAppStart() {
        onAppStart();
    }

    /** A return to the foreground ends a pause of the app; it is counted as that pause. */
    @Override
    public void reportAppActive() {
        onAppPause();
    }

    @Override
    public void report(String stage) {
        onUpload(stage);
    }

    @Override
    public void uploadEvents(String stage) {
        onUpload(stage);
    }

    @Override
    public boolean analyzeEvents(boolean alive, boolean newDay) {
        return analyzeAndReport(alive, newDay);
    }

    @Override
    public void reportCrashCount(int count) {
        onCrashCount(count);
    }

    @Override
    public void saveMessageLog(int type) {
        onMessageCount(type);
    }

    @Override
    public void reportSession(long endTime, long duration, int pageCount) {
        onUserSession(endTime, duration, pageCount);
    }

    @Override
    public void reportCallSession(long timestamp, long duration, long flags, long peerId, long traffic, long roundTripTime,
                                  long quality, long jitter, long countryCode, long resetCount, String report) {
        onCallSession(timestamp, duration, flags, (int) peerId, traffic, roundTripTime, (int) quality, jitter,
                (int) countryCode, (int) resetCount, report);
    }
}
