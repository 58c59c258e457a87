/*
 * Keeps at most one message shown and one waiting, addressing each by a weakly held Callback. show
 * makes a record pending and asks the current one to dismiss. remove then promotes the pending
 * record and calls its onShown. Timeouts run on a main-looper Handler whose messages carry the
 * record as token, so they can be cancelled per record. All state changes happen under lock.
 */
package ai.evroza.videochat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ToastQueue {
    private static ToastQueue instance;
    private final Object lock = new Object();

    private ToastQueue() {
    }

    public static ToastQueue getInstance() {
        if (instance == null) {
            instance = new ToastQueue();
        }
        return instance;
    }

    private Record current;
    private Record pending;

    /**
     * A callback already current only gets a new duration and a restarted timeout. Otherwise it
     * takes the single pending slot, replacing any other record there. If the current callback is
     * still alive, it is dismissed with code 4 and the new one waits for remove; if not, the new
     * one shows at once.
     */
    public void show(int duration, Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                current.duration = duration;
                handler.removeCallbacksAndMessages(current);
                scheduleTimeout(current);
                return;
            } else if (isPending(callback)) {
                pending.duration = duration;
            } else {
                pending = new Record(duration, callback);
            }
            if (current != null && dismissRecord(current, 4)) {
                return;
            }
            current = null;
            showNext();
        }
    }

    /**
     * Only notifies the callback; neither slot is cleared here.
     */
    public void dismiss(Callback callback, int bye) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                dismissRecord(current, bye);
            } else if (isPending(callback)) {
                dismissRecord(pending, bye);
            }
        }
    }

    /**
     * Has an effect only for the current callback, and promotes the pending record if there is
     * one.
     */
    public void remove(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                current = null;
                if (pending != null) {
                    showNext();
                }
            }
        }
    }

    public void resumeTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                scheduleTimeout(current);
            }
        }
    }

    public void pauseTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                handler.removeCallbacksAndMessages(current);
            }
        }
    }

    public void restartTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrent(callback)) {
                scheduleTimeout(current);
            }
        }
    }

    public boolean isShowing(Callback callback) {
        synchronized (lock) {
            return isCurrent(callback) || isPending(callback);
        }
    }

    /**
     * Calls onShown and schedules no timeout; that waits for resumeTimeout or restartTimeout. A
     * collected callback leaves nothing current.
     */
    private void showNext() {
        if (pending != null) {
            current = pending;
            pending = null;
            Callback cb = current.callbackRef.get();
            if (cb != null) {
                cb.onShown();
            } else {
                current = null;
            }
        }
    }

    /**
     * Returns false, without cancelling timeouts, when the callback has been collected.
     */
    private boolean dismissRecord(Record r, int bye) {
        Callback cb = r.callbackRef.get();
        if (cb != null) {
            handler.removeCallbacksAndMessages(r);
            cb.onDismissed(bye);
            return true;
        }
        return false;
    }

    private boolean isCurrent(Callback cb) {
        return current != null && current.matches(cb);
    }

    private boolean isPending(Callback cb) {
        return pending != null && pending.matches(cb);
    }

    /**
     * -2 never times out, -1 waits 1500 ms, 0 and other negatives wait 2750 ms, and positive
     * values are milliseconds. Any earlier timeout for the record is cancelled first.
     */
    private void scheduleTimeout(Record r) {
        if (r.duration == -2) {
            return;
        }
        int delay;
        if (r.duration > 0) {
            delay = r.duration;
        } else if (r.duration == -1) {
            delay = 1500;
        } else {
            delay = 2750;
        }
        handler.removeCallbacksAndMessages(r);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, r), delay);
    }

    private final Handler.Callback handlerCb = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    onTimeout((Record) msg.obj);
                    return true;
            }
            return false;
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper(), handlerCb);

    /**
     * Ignores a record that is no longer current or pending; otherwise dismisses it with code 2.
     */
    private void onTimeout(Record r) {
        synchronized (lock) {
            if (current == r || pending == r) {
                dismissRecord(r, 2);
            }
        }
    }

    private static final int MSG_TIMEOUT = 0;

    public interface Callback {
        void onShown();

        void onDismissed(int bye);
    }

    static class Record {
        Record(int duration, Callback callback) {
            this.callbackRef = new WeakReference<>(callback);
            this.duration = duration;
        }

        /**
         * Compares by identity and never matches null or a collected callback.
         */
        boolean matches(Callback cb) {
            return (cb != null && callbackRef.get() == cb);
        }

        private final WeakReference<Callback> callbackRef;
        private int duration;
    }
}
