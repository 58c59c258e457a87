package ai.evroza.videochat;

/**
 * Stand-in for the native watchdog process that restarted the push service when it was killed:
 * no such process is started here; the calls only record whether it should be running.
 */
public class DaemonManager {
    static volatile boolean running;
    static volatile boolean restartOnStart;

    public static void start() {
        start(false);
    }

    public static void start(boolean restart) {
        restartOnStart = restart;
        running = true;
    }

    public static void stop() {
        running = false;
    }
}
