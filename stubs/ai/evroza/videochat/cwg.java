// Stand-in for Play services' Task (tasks, shrunk name): a result that completes once, with success and failure listeners.
package ai.evroza.videochat;

import java.util.ArrayList;
import java.util.List;

public class cwg<T> {

    private boolean mComplete;
    private T mResult;
    private Exception mException;
    private final List<cwb<T>> mCompleteListeners = new ArrayList<>();
    private final List<OnSmsSuccessListener<? super T>> mSuccessListeners = new ArrayList<>();
    private final List<FailureListener> mFailureListeners = new ArrayList<>();

    public static <T> cwg<T> forResult(T result) {
        cwg<T> task = new cwg<>();
        task.setResult(result);
        return task;
    }

    public static <T> cwg<T> forException(Exception e) {
        cwg<T> task = new cwg<>();
        task.setException(e);
        return task;
    }

    public synchronized void setResult(T result) {
        if (mComplete) {
            throw new IllegalStateException("Task is already complete");
        }
        mComplete = true;
        mResult = result;
        dispatch();
    }

    public synchronized void setException(Exception e) {
        if (mComplete) {
            throw new IllegalStateException("Task is already complete");
        }
        mComplete = true;
        mException = e;
        dispatch();
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    /** isSuccessful(). */
    public synchronized boolean b() {
        return mComplete && mException == null;
    }

    public synchronized T getResult() {
        if (mException != null) {
            throw new IllegalStateException(mException);
        }
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    /** addOnCompleteListener: called at once when the task is already complete. */
    public cwg<T> a(cwb<T> listener) {
        synchronized (this) {
            if (!mComplete) {
                mCompleteListeners.add(listener);
                return this;
            }
        }
        listener.a(this);
        return this;
    }

    /** addOnSuccessListener. */
    public cwg<T> a(OnSmsSuccessListener<? super T> listener) {
        synchronized (this) {
            if (!mComplete) {
                mSuccessListeners.add(listener);
                return this;
            }
        }
        if (mException == null) {
            listener.a(mResult);
        }
        return this;
    }

    /** addOnFailureListener. */
    public cwg<T> a(FailureListener listener) {
        synchronized (this) {
            if (!mComplete) {
                mFailureListeners.add(listener);
                return this;
            }
        }
        if (mException != null) {
            listener.a(mException);
        }
        return this;
    }

    private void dispatch() {
        for (cwb<T> l : mCompleteListeners) {
            l.a(this);
        }
        if (mException == null) {
            for (OnSmsSuccessListener<? super T> l : mSuccessListeners) {
                l.a(mResult);
            }
        } else {
            for (FailureListener l : mFailureListeners) {
                l.a(mException);
            }
        }
        mCompleteListeners.clear();
        mSuccessListeners.clear();
        mFailureListeners.clear();
    }
}
