/*
 * Shows a bar of text inside a CoordinatorLayout or a content FrameLayout found above a given
 * view, with its timing and order set by the shared ToastQueue. make picks the parent, inflates
 * the bar and stores text and duration, and show only hands managerCallback to the queue. The
 * queue's onShown and onDismissed calls become messages on a main-looper handler, which run
 * showView or dispatchDismiss. showView attaches the view, adds swipe-to-dismiss and reports it
 * shown (after an animation when accessibility is off), which resumes the queue timeout. Dismissal
 * ends in onViewHidden, which removes the entry from the queue, notifies Callback and detaches the
 * view.
 */
package com.dalveno.utils.toast;

import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ToastQueue;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TopSnackBar {
    /**
     * Optional hooks: onShown runs after the bar is attached and any in-animation has finished;
     * onDismissed gets the event code that reached onViewHidden, which is 0 after a swipe, 3 after
     * dismiss() or a detach, or whatever code ToastQueue passes.
     */
    public static abstract class Callback {

        public void onShown(TopSnackBar sb) {}

        public void onDismissed(TopSnackBar transientBottomBar, int event) {}
    }

    /**
     * Root view of the bar. It caps its own width, stacks the message and action vertically or
     * side by side depending on line count, and forwards layout and attach events to the single
     * listener of each kind that TopSnackBar sets.
     */
    public static class SnackbarLayout extends LinearLayout {
        private TextView messageView;
        private Button actionView;

        private int maxWidth;
        private int maxInlineActionWidth;

        private LayoutChangeListener layoutChangeListener;
        private AttachStateListener attachStateListener;

        public SnackbarLayout(Context context) {
            this(context, null);
        }

        public SnackbarLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Styled attributes are read by index: index 0 becomes the max width, index 2 the max
            // inline action width, and index 1 the elevation if present; the default -1 means no
            // cap, which is why onMeasure tests for values above 0.
            TypedArray array = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.SnackbarLayout);
            maxWidth = array.getDimensionPixelSize(0, -1);
            maxInlineActionWidth = array.getDimensionPixelSize(2, -1);
            if (array.hasValue(1)) {
                ViewCompat.setElevation(this, (float) array.getDimensionPixelSize(1, 0));
            }
            array.recycle();

            setClickable(true);
            // Children are inflated here in the constructor, so by the time onFinishInflate runs
            // the message and action views exist for the lookups there.
            LayoutInflater.from(context).inflate(R.layout.kk, this);

            // A polite live region lets accessibility services announce the message when it
            // appears or changes.
            ViewCompat.setAccessibilityLiveRegion(this, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
            ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();

            messageView = (TextView) findViewById(R.id.aj0);
            actionView = (Button) findViewById(R.id.aiy);
        }

        TextView getMessageView() {
            return messageView;
        }

        Button getActionView() {
            return actionView;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A first pass measures freely; only if the result is wider than a positive maxWidth
            // is it measured again at exactly maxWidth. The line count below depends on the text
            // layout this pass builds.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (maxWidth > 0 && getMeasuredWidth() > maxWidth) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            final int multiLineVPadding = getResources().getDimensionPixelSize(R.dimen.es);
            final int singleLineVPadding = getResources().getDimensionPixelSize(R.dimen.er);
            final boolean isMultiLine = messageView.getLayout().getLineCount() > 1;

            boolean remeasure = false;
            // Vertical stacking is chosen only for a multi-line message whose action is wider than
            // a positive maxInlineActionWidth; every other case stays horizontal.
            if (isMultiLine && maxInlineActionWidth > 0 && actionView.getMeasuredWidth() > maxInlineActionWidth) {
                // With paddings of 24 and 14 pixels, stacking gives the message 24 on top and 10
                // below, because the action button beneath brings its own spacing.
                if (updateLayout(LinearLayout.VERTICAL, multiLineVPadding, multiLineVPadding - singleLineVPadding)) {
                    remeasure = true;
                }
            } else {
                final int messagePadding = isMultiLine ? multiLineVPadding : singleLineVPadding;
                if (updateLayout(LinearLayout.HORIZONTAL, messagePadding, messagePadding)) {
                    remeasure = true;
                }
            }

            // A third measure happens only when updateLayout actually changed orientation or
            // padding, so a stable layout is measured at most twice.
            if (remeasure) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Fires only when the bounds changed; showView relies on this to learn of the bar's
            // first layout.
            if (changed && layoutChangeListener != null) {
                layoutChangeListener.onLayoutChange(this, l, t, r, b);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (attachStateListener != null) {
                attachStateListener.onViewAttachedToWindow(this);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (attachStateListener != null) {
                attachStateListener.onViewDetachedFromWindow(this);
            }
        }

        void setOnLayoutChangeListener(LayoutChangeListener listener) {
            layoutChangeListener = listener;
        }

        void setOnAttachStateChangeListener(AttachStateListener listener) {
            attachStateListener = listener;
        }

        /**
         * Returns true if either the orientation or the message view's top or bottom padding had
         * to change. The comparison avoids touching the view, and so avoids an extra measure, when
         * the layout is already correct.
         */
        private boolean updateLayout(int orientation, int messagePadTop, int messagePadBottom) {
            boolean changed = false;
            if (orientation != getOrientation()) {
                setOrientation(orientation);
                changed = true;
            }
            if (messageView.getPaddingTop() != messagePadTop || messageView.getPaddingBottom() != messagePadBottom) {
                applyPadding(messageView, messagePadTop, messagePadBottom);
                changed = true;
            }
            return changed;
        }

        private static void applyPadding(View view, int top, int bottom) {
            // Only the vertical padding is replaced; start and end padding are kept for relative
            // padding, left and right otherwise.
            if (ViewCompat.isPaddingRelative(view)) {
                ViewCompat.setPaddingRelative(view, ViewCompat.getPaddingStart(view), top, ViewCompat.getPaddingEnd(view), bottom);
            } else {
                view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottom);
            }
        }

        interface LayoutChangeListener {
            void onLayoutChange(View view, int left, int top, int right, int bottom);
        }

        interface AttachStateListener {
            void onViewAttachedToWindow(View view);
            void onViewDetachedFromWindow(View view);
        }
    }

    /**
     * An inner class so it can pass this bar's managerCallback to ToastQueue. canSwipeDismissView
     * limits swiping to the snackbar layout itself.
     */
    final class SnackbarSwipeBehavior extends SwipeDismissBehavior<TopSnackBar.SnackbarLayout> {

        @Override
        public boolean canSwipeDismissView(View child) {
            return child instanceof TopSnackBar.SnackbarLayout;
        }

        // Pauses the timeout while the bar is touched and restarts it on release
        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, TopSnackBar.SnackbarLayout child, MotionEvent event) {
            if (parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ToastQueue.getInstance().pauseTimeout(managerCallback);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ToastQueue.getInstance().restartTimeout(managerCallback);
                        break;
                }
            }
            // The superclass result is returned unchanged, so swipe detection still works; this
            // override only watches the events.
            return super.onInterceptTouchEvent(parent, child, event);
        }
    }

    /**
     * Shared by the in and out animations of every bar.
     */
    static final Interpolator interpolator = new FastOutSlowInInterpolator();

    private static final Handler handler;
    private static final int MSG_SHOW = 0;
    private static final int MSG_DISMISS = 1;

    static {
        // Handler bound to the main looper, so showView and dispatchDismiss run on the main thread
        // whichever thread ToastQueue calls from. The bar rides in obj and, for dismissal, the
        // event code in arg1.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MSG_SHOW:
                        ((TopSnackBar) message.obj).showView();
                        return true;
                    case MSG_DISMISS:
                        ((TopSnackBar) message.obj).dispatchDismiss(message.arg1);
                        return true;
                }
                // Any other message code is left unhandled by returning false.
                return false;
            }
        });
    }

    private final ViewGroup parentView;
    private final Context context;
    private final SnackbarLayout snackbarView;

    private int duration;
    private Callback callback;

    private final AccessibilityManager accessibilityManager;

    /**
     * The handle by which ToastQueue knows this bar: every queue call (show, dismiss, pause,
     * restart, resume, remove, isShowing) passes this object, so it must stay the same for the
     * bar's life.
     */
    private final ToastQueue.Callback managerCallback = new ToastQueue.Callback() {
        @Override
        public void onShown() {
            handler.sendMessage(handler.obtainMessage(MSG_SHOW, TopSnackBar.this));
        }

        @Override
        public void onDismissed(int event) {
            handler.sendMessage(handler.obtainMessage(MSG_DISMISS, event, 0, TopSnackBar.this));
        }
    };

    /**
     * Inflated with attachToRoot false, so the view gets layout params of the parent's type, such
     * as CoordinatorLayout.LayoutParams, but is added only later in showView.
     */
    private TopSnackBar(ViewGroup parent) {
        this.parentView = parent;
        this.context = parent.getContext();

        snackbarView = (SnackbarLayout) LayoutInflater.from(context).inflate(R.layout.kj, parentView, false);
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Nothing appears until show(). The view must have a CoordinatorLayout or FrameLayout among
     * itself and its ancestors, otherwise the parent is null and the constructor cannot read its
     * context.
     */
    public static TopSnackBar make(View view, CharSequence text, int duration) {
        TopSnackBar snackbar = new TopSnackBar(findSuitableParent(view));
        snackbar.setText3(text);
        snackbar.setDuration(duration);
        return snackbar;
    }

    /**
     * Walks from the view to the root. A CoordinatorLayout or the FrameLayout with id
     * android.R.id.content ends the search at once; every other FrameLayout overwrites the
     * fallback. For a Button in a FrameLayout under the content view, the content view is
     * returned.
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                // The walk stops where the parent is not a View, which is the case above the root
                // view.
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }

    public TopSnackBar setBackgroundColor(int color) {
        snackbarView.setBackgroundColor(color);
        return this;
    }

    public TopSnackBar setText3(CharSequence text) {
        TextView messageView = snackbarView.getMessageView();
        messageView.setText(text);
        return this;
    }

    /**
     * Stored and passed unchanged to ToastQueue.show.
     */
    public TopSnackBar setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Only enqueues; the view appears when the queue calls managerCallback.onShown.
     */
    public void show() {
        ToastQueue.getInstance().show(duration, managerCallback);
    }

    public void dismiss() {
        // manual dismissal
        dismissWithReason(3);
    }

    private void dismissWithReason(int event) {
        ToastQueue.getInstance().dismiss(managerCallback, event);
    }
    
    /**
     * Reads ToastQueue.isShowing for this bar; the detach listener uses it to decide whether
     * hiding still has to finish.
     */
    public boolean isShownOrQueued() {
        return ToastQueue.getInstance().isShowing(managerCallback);
    }

    /**
     * Runs on the main thread via MSG_SHOW. The parent check means the view and its swipe
     * behaviour are added once, and the behaviour is only installed when the parent gave
     * CoordinatorLayout params.
     */
    final void showView() {
        if (snackbarView.getParent() == null) {
            final ViewGroup.LayoutParams lp = snackbarView.getLayoutParams();
            if (lp instanceof CoordinatorLayout.LayoutParams) {
                final SnackbarSwipeBehavior behavior = new SnackbarSwipeBehavior();
                // The fade starts after a swipe of 10% of the view's width and is complete at 60%.
                behavior.setStartAlphaSwipeDistance(0.1f);
                behavior.setEndAlphaSwipeDistance(0.6f);
                behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
                behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
                    @Override
                    public void onDismiss(View view) {
                        // Hiding the view first makes dispatchDismiss skip the out-animation,
                        // since that only runs for a VISIBLE view.
                        view.setVisibility(View.GONE);
                        // dismissed by swipe
                        dismissWithReason(0);
                    }
                    @Override
                    public void onDragStateChanged(int state) {
                        // The timeout is held while the bar is dragged or settling and restarted
                        // once it is idle again.
                        switch (state) {
                            case SwipeDismissBehavior.STATE_SETTLING:
                            case SwipeDismissBehavior.STATE_DRAGGING:
                                ToastQueue.getInstance().pauseTimeout(managerCallback);
                                break;
                            case SwipeDismissBehavior.STATE_IDLE:
                                ToastQueue.getInstance().restartTimeout(managerCallback);
                                break;
                        }
                    }
                });

                ((CoordinatorLayout.LayoutParams) lp).setBehavior(behavior);
                ((CoordinatorLayout.LayoutParams) lp).setMargins(0, 0, 0, 0);
            }

            parentView.addView(snackbarView);
        }

        // Set on each show, replacing the previous listener.
        snackbarView.setOnAttachStateChangeListener(new TopSnackBar.SnackbarLayout.AttachStateListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (isShownOrQueued()) {
                    // Detached while still shown or queued: finish hiding right away.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onViewHidden(3);
                        }
                    });
                }
            }
        });

        // Chooses between starting now and waiting for the first layout. Either way, onShown is
        // reached only once the bar has a size.
        if (ViewCompat.isLaidOut(snackbarView)) {
            // If the Snackbar layout is already laid out, lets update the state immediately
            if (isAccessibilityDisabled()) {
                // Accessibility is off, so animate in; otherwise report shown at once
                animateIn();
            } else {
                onShown();
            }
        } else {
            // Otherwise, we'll wait until it's laid out
            snackbarView.setOnLayoutChangeListener(new TopSnackBar.SnackbarLayout.LayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom) {
                    // Unregisters itself so that only the first layout starts the bar.
                    snackbarView.setOnLayoutChangeListener(null);
                    if (isAccessibilityDisabled()) {
                        // Accessibility is off, so animate in; otherwise report shown at once
                        animateIn();
                    } else {
                        onShown();
                    }
                }
            });
        }
    }

    /**
     * A 250 ms in-animation; onShown, and so the queue timeout, waits until it ends.
     */
    private void animateIn() {
        Animation anim = loadInAnimation();
        anim.setInterpolator(interpolator);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                onShown();
            }
        });
        snackbarView.startAnimation(anim);
    }

    private void animateOut(final int event) {
        Animation anim = loadOutAnimation();
        anim.setInterpolator(interpolator);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                onViewHidden(event);
            }
        });
        snackbarView.startAnimation(anim);
    }

    private Animation loadInAnimation() {
        return AnimationUtils.loadAnimation(snackbarView.getContext(), R.anim.a4);
    }

    private Animation loadOutAnimation() {
        return AnimationUtils.loadAnimation(snackbarView.getContext(), R.anim.a3);
    }

    /**
     * Runs on the main thread via MSG_DISMISS. It animates out only when accessibility is off and
     * the view is visible; after a swipe the view is GONE, so it hides at once.
     */
    final void dispatchDismiss(int event) {
        if (isAccessibilityDisabled() && snackbarView.getVisibility() == View.VISIBLE) {
            animateOut(event);
        } else {
            onViewHidden(event);
        }
    }

    private void onShown() {
        // The timeout is resumed before the client callback, so timing starts even if the callback
        // throws.
        ToastQueue.getInstance().resumeTimeout(managerCallback);
        if (callback != null) {
            callback.onShown(this);
        }
    }

    /**
     * The queue entry is removed before the view is detached, because detaching fires the detach
     * listener, which checks isShownOrQueued before posting another onViewHidden.
     */
    private void onViewHidden(int event) {
        ToastQueue.getInstance().remove(managerCallback);
        if (callback != null) {
            callback.onDismissed(this, event);
        }
        final ViewParent parent = snackbarView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(snackbarView);
        }
    }

    /**
     * Animations run only when the accessibility manager reports disabled; otherwise the bar
     * appears and disappears without them.
     */
    private boolean isAccessibilityDisabled() {
        return !accessibilityManager.isEnabled();
    }
}
