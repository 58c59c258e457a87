/*
 * Runs posted Runnables one at a time, in posting order, on a single lazily created background
 * thread used for HyperText dispatch.
 */
package ai.evroza.videochat;

import android.os.Handler;
import android.os.HandlerThread;

public class HyperTextExecutor implements PushExecutor {

    private static HyperTextExecutor instance;

    /**
     * Synchronized so that concurrent first calls create only one instance and one thread.
     */
    public static synchronized HyperTextExecutor getInstance() {
        if (instance == null) {
            instance = new HyperTextExecutor();
        }
        return instance;
    }

    // use handler to post runnable
    private HandlerThread thread = null;
    private Handler handler = null;

    private HyperTextExecutor() {
        thread = new HandlerThread("push_hypertext_dispatcher");
        // Java thread priority 4, one step below normal.
        thread.setPriority(4);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void post(Runnable run) {
        handler.post(run);
    }

}
