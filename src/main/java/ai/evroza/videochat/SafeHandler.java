/*
 * Posts Runnables to a Handler on the creating thread's looper through WeakRunnable wrappers. Each
 * pending one is kept in a doubly linked list, so it can be found and cancelled by the original
 * Runnable. wrapRunnable inserts a node right after the sentinel head. The wrapper unlinks its
 * node when it runs, and removeCallback unlinks it on cancel. One ReentrantLock, shared by the
 * head and every node, guards all list changes.
 */
package ai.evroza.videochat;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一个安全的handler,当持有Runnable的对象回收后，runnable会自动回收
 */
public class SafeHandler {

    private Lock lock = new ReentrantLock();

    /**
     * Sentinel head with a null runnable; the newest posts sit right after it.
     */
    final CallbackNode callbacks = new CallbackNode(lock, null);

    private final Handler.Callback callback = null;

    /**
     * Handler's no-argument constructor binds to the current thread's Looper, so a SafeHandler
     * must be built on a thread that has one, or construction throws.
     */
    private final WeakCallbackHandler handler = new WeakCallbackHandler();

    public final boolean post(Runnable r) {
        return handler.post(wrapRunnable(r));
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(wrapRunnable(r), delayMillis);
    }

    public final void removeCallback(Runnable r) {
        // Matches by identity; if the same Runnable was posted twice, the newest posting is
        // removed and the older one still runs.
        final WeakRunnable runnable = callbacks.findWrapper(r);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public final void removeAllCallbacks(Object tag) {
        handler.removeCallbacksAndMessages(tag);
        // Only a null tag clears the tracked list; the head is cut from the first node, and the
        // other nodes stay linked to each other but can no longer be reached from callbacks.
        if (tag == null) {
            lock.lock();
            try {
                if (callbacks.next != null) {
                    callbacks.next.prev = null;
                }
                callbacks.next = null;
            } finally {
                lock.unlock();
            }
        }
    }

    private WeakRunnable wrapRunnable(Runnable r) {
        if (r == null) {
            throw new NullPointerException("Runnable can't be null");
        }

        final CallbackNode callback = new CallbackNode(lock, r);
        callbacks.insertAfter(callback);

        return callback.wrapper;
    }

    static class CallbackNode {
        CallbackNode next;
        CallbackNode prev;
        final Runnable runnable;
        final WeakRunnable wrapper;

        Lock lock;


        /**
         * The wrapper holds this node and the runnable only weakly; the node itself holds the
         * runnable strongly.
         */
        public CallbackNode(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            this.wrapper = new WeakRunnable(new WeakReference<>(runnable),
                    new WeakReference<>(this));
        }

        /**
         * A second call changes nothing, since both links are already null after the first.
         */
        public WeakRunnable unlink() {
            lock.lock();
            try {
                if (prev != null) {
                    prev.next = next;
                }
                if (next != null) {
                    next.prev = prev;
                }
                prev = null;
                next = null;

            } finally {
                lock.unlock();
            }
            return wrapper;
        }

        public void insertAfter(CallbackNode candidate) {
            lock.lock();
            try {
                if (this.next != null) {
                    this.next.prev = candidate;
                }
                candidate.next = this.next;
                this.next = candidate;
                candidate.prev = this;

            } finally {
                lock.unlock();
            }
        }

        public WeakRunnable findWrapper(Runnable r) {
            lock.lock();
            try {
                for (CallbackNode curr = this.next; curr != null; curr = curr.next) {
                    if (curr.runnable == r) {
                        // unlink takes the same lock again, which a ReentrantLock allows for the
                        // thread that already holds it.
                        return curr.unlink();
                    }
                }
                return null;

            } finally {
                lock.unlock();
            }
        }
    }

    static class WeakRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<CallbackNode> nodeRef;

        WeakRunnable(WeakReference<Runnable> runnableRef,
                     WeakReference<CallbackNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            final Runnable runnable = runnableRef.get();
            final CallbackNode node = nodeRef.get();
            // The node is unlinked before the runnable runs, so the list stops tracking a callback
            // that has fired; if the runnable was collected, nothing runs.
            if (node != null) {
                node.unlink();
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    static class WeakCallbackHandler extends Handler {

        private final WeakReference<Handler.Callback> callbackRef = null;

        /**
         * Posted Runnables never reach this method, because Handler runs a message's callback
         * itself.
         */
        @Override
        public void handleMessage(Message msg) {
            if (callbackRef == null) {
                return;
            }

            final Handler.Callback callback = callbackRef.get();
            if (callback == null) {
                return;
            }

            callback.handleMessage(msg);
        }
    }
}
