package ai.evroza.videochat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an asynchronous operation (SMS retriever, location, links). Whoever does the
 * work completes it with setResult or setException; listeners run on the main thread, also when
 * they are added after completion.
 */
public class SmsTask<T> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Runnable> pending = new ArrayList<Runnable>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public void setResult(T value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(T value, Exception e) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            result = value;
            exception = e;
            toRun = new ArrayList<Runnable>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) {
            mainHandler.post(r);
        }
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                pending.add(r);
                return;
            }
        }
        mainHandler.post(r);
    }

    public SmsTask<T> addOnCompleteListener(final CompletionListener<T> listener) {
        final SmsTask<T> self = this;
        whenDone(new Runnable() {
            @Override
            public void run() {
                if (self instanceof ConfigResult) {
                    listener.onComplete((ConfigResult<T>) self);
                } else {
                    listener.onComplete(self);
                }
            }
        });
        return this;
    }

    public SmsTask<T> addListener(CompletionListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public SmsTask<T> addOnCompleteListener(Activity activity, CompletionListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public SmsTask<T> addOnSuccessListener(final OnSmsSuccessListener<T> listener) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    public SmsTask<T> addOnSuccessListener(Activity activity, OnSmsSuccessListener<T> listener) {
        return addOnSuccessListener(listener);
    }

    public SmsTask<T> addSuccessListener(Activity activity, OnSmsSuccessListener<T> listener) {
        return addOnSuccessListener(listener);
    }

    public SmsTask<T> addOnFailureListener(final FailureListener listener) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                Exception e = getException();
                if (e != null) {
                    listener.onFailure(e);
                }
            }
        });
        return this;
    }

    /** Short names some callers use for the two listeners. */
    public SmsTask<T> a(OnSmsSuccessListener<T> listener) {
        return addOnSuccessListener(listener);
    }

    public SmsTask<T> a(FailureListener listener) {
        return addOnFailureListener(listener);
    }
}
