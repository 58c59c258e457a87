/*
 * Provides the single background thread on which BaseDispatcher parses and delivers push packets
 * by default; posted work runs serially in posting order.
 */
package ai.evroza.videochat;

import android.os.Handler;
import android.os.HandlerThread;

public class PushThreadExecutor implements PushExecutor {

    private static PushThreadExecutor instance;

    /**
     * Synchronized so that concurrent first calls start only one dispatch thread.
     */
    public static synchronized PushThreadExecutor getInstance() {
        if (instance == null) {
            instance = new PushThreadExecutor();
        }
        return instance;
    }

    // use handler to post runnable
    private HandlerThread thread = null;
    private Handler handler = null;

    private PushThreadExecutor() {
        thread = new HandlerThread("push_dispatcher");
        thread.setPriority(4);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void post(Runnable run) {
        handler.post(run);
    }

    /**
     * Runs the Runnable ahead of everything already queued, still on the same thread.
     */
    public void postToFront(Runnable run){
        handler.postAtFrontOfQueue(run);
    }

}
