package ai.evroza.videochat;

/**
 * The call notification as the pages see it: while a page of the app is in front no background
 * check runs; when it stops, CallStateTracker checks whether a call needs its notification.
 */
public class CallNotifier extends CallStateTracker {

    public static void start() {
        cancelBackgroundCheck();
    }

    public static void stop() {
        scheduleBackgroundCheck();
    }
}
