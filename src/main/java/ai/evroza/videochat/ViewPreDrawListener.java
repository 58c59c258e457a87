/*
 * attach registers one instance as both a pre-draw listener and an attach-state listener. The
 * first pre-draw pass removes both registrations and then runs the action. If the view is detached
 * from its window first, both are removed without running the action.
 */
package ai.evroza.videochat;

import android.view.View;
import android.view.ViewTreeObserver;

// Runs an action once, on the next pre-draw pass of a view, then unregisters itself.
class ViewPreDrawListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    private final View view;
    /**
     * Not final, because onViewAttachedToWindow replaces it: the observer taken before attachment
     * can stop being alive.
     */
    private ViewTreeObserver observer;
    private final Runnable action;

    private ViewPreDrawListener(View view, Runnable action) {
        this.view = view;
        this.observer = view.getViewTreeObserver();
        this.action = action;
    }

    public static ViewPreDrawListener attach(View view, Runnable action) {
        ViewPreDrawListener l = new ViewPreDrawListener(view, action);
        view.getViewTreeObserver().addOnPreDrawListener(l);
        view.addOnAttachStateChangeListener(l);
        return l;
    }

    @Override
    public boolean onPreDraw() {
        detach();
        action.run();
        // Returning true lets the current draw go ahead.
        return true;
    }

    public void detach() {
        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException, so the view's current observer is used instead.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        observer = v.getViewTreeObserver();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        detach();
    }
}
