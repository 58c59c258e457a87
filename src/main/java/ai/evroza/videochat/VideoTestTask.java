package ai.evroza.videochat;

/**
 * Debug task of the video test page: logs how long the worker pool took to start it and which
 * thread runs it.
 */
public class VideoTestTask implements Runnable {

    private final long createdAt = System.currentTimeMillis();

    @Override
    public void run() {
        Logger.info("video test task on " + Thread.currentThread().getName()
                + " after " + (System.currentTimeMillis() - createdAt) + " ms");
    }
}
