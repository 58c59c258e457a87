/*
 * Process-wide registry of call-state listeners held through weak references, so registering a
 * listener does not by itself keep it alive. Every method is synchronized and walks the deque from
 * its last index to the first, pruning null or cleared references on the way. Walking backwards
 * means removeAt never shifts an index still to be visited. The most recently added live listener
 * is treated as the top.
 */
package ai.evroza.videochat;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class WeakListManager {

    private static WeakListManager instance = new WeakListManager();

    /**
     * Holds weak references in add order, oldest first; 32 is the capacity passed to
     * CircularDeque.
     */
    private CircularDeque<WeakReference<CallStateListener>> listeners = new CircularDeque<>(32);

    private WeakListManager() {
    }

    public static synchronized WeakListManager getInstance() {
        return instance;
    }

    /**
     * Prunes cleared references before appending. Adding the same listener twice keeps two
     * entries.
     */
    public synchronized void addListener(CallStateListener listener) {
        if (listener == null) return;

        for (int i = listeners.size() - 1; i >= 0; --i) {
            WeakReference<CallStateListener> weakRef = listeners.get(i);
            if (weakRef == null) {
                listeners.removeAt(i);
            } else {
                CallStateListener curListener = weakRef.get();
                if (curListener == null) {
                    listeners.removeAt(i);
                }
            }
        }

        listeners.addLast(new WeakReference<>(listener));
    }

    /**
     * Removes every entry for the listener, compared by identity, along with any cleared
     * references.
     */
    public synchronized void removeListener(CallStateListener listener) {
        if (listener == null) return;

        for (int i = listeners.size() - 1; i >= 0; --i) {
            WeakReference<CallStateListener> weakRef = listeners.get(i);
            if (weakRef == null) {
                listeners.removeAt(i);
            } else {
                CallStateListener curListener = weakRef.get();
                if (curListener == null ) {
                    listeners.removeAt(i);
                } else if (curListener == listener) {
                    listeners.removeAt(i);
                }
            }
        }
    }

    /**
     * Removes and returns the newest live listener, or null if none is live, so repeated calls
     * hand out listeners from newest to oldest. The rest of the walk only prunes cleared
     * references.
     */
    public synchronized CallStateListener getTopListener() {
        if (listeners.size() == 0) {
            return null;
        }
        CallStateListener result = null;
        for (int i = listeners.size() - 1; i >= 0; --i) {
            WeakReference<CallStateListener> weakRef = listeners.get(i);
            if (weakRef == null) {
                listeners.removeAt(i);
            } else {
                CallStateListener curListener = weakRef.get();
                if (curListener == null ) {
                    listeners.removeAt(i);
                } else {
                    if (result == null) {
                        listeners.removeAt(i);
                        result = curListener;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns a new list, newest first, without removing live entries.
     */
    public synchronized List<CallStateListener> getAllListeners() {
        LinkedList<CallStateListener> list = new LinkedList<>();
        for (int i = listeners.size() - 1; i >= 0; --i) {
            WeakReference<CallStateListener> weakRef = listeners.get(i);
            if (weakRef == null) {
                listeners.removeAt(i);
            } else {
                CallStateListener curListener = weakRef.get();
                if (curListener == null ) {
                    listeners.removeAt(i);
                } else {
                    list.add(curListener);
                }
            }
        }
        return list;
    }

    public synchronized void clearListeners() {
        listeners.clear();
    }


}
