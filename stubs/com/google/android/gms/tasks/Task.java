// Stand-in for Play services' Task (tasks): a result that completes once, with success and failure listeners.
package com.google.android.gms.tasks;

import ai.evroza.videochat.FailureListener;
import ai.evroza.videochat.OnSmsSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private boolean mComplete;
    private T mResult;
    private Exception mException;
    private final List<OnCompleteListener<T>> mCompleteListeners = new ArrayList<>();
    private final List<OnSmsSuccessListener<? super T>> mSuccessListeners = new ArrayList<>();
    private final List<FailureListener> mFailureListeners = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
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
    public synchronized boolean isSuccessful() {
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
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!mComplete) {
                mCompleteListeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    /** addOnSuccessListener. */
    public Task<T> addOnSuccessListener(OnSmsSuccessListener<? super T> listener) {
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
    public Task<T> addOnFailureListener(FailureListener listener) {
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
        for (OnCompleteListener<T> l : mCompleteListeners) {
            l.onComplete(this);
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
