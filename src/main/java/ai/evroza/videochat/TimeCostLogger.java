/*
 * Logs the time elapsed since the shared start mark; markStart must run first, or the cost counts
 * from epoch zero.
 */
package ai.evroza.videochat;

public class TimeCostLogger {

    private static long startTime;

    public static void markStart() {
        startTime = System.currentTimeMillis();
    }

    public static void logElapsed(String msg) {
        long cost = System.currentTimeMillis() - startTime;
        FileLogger.info(msg + " cost " + cost + "ms");

    }
}
