/*
 * Turns horizontal touch drags and flings into integer scroll deltas for an OnScrollListener.
 * Drags are reported straight from ACTION_MOVE. Flings and startScroll run a Scroller that a
 * Handler steps by reposting itself until it finishes. The listener gets onScrollStart once per
 * scroll, onScrollBy for each delta, and onFlingEnd when the movement settles. onScrollEnd follows
 * on a separate finish pass.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Fling controller help to scroll the wheel view by the velocity and interpolator.
 */

public class FlingController {

    private Context context;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * onScroll does nothing because drag movement is already reported from onTouchEvent.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastScrollX = 0;
            // The velocity is negated and the handler reports lastScrollX minus currX, so a
            // fling's deltas carry the same sign as a drag. For example, a rightward velocity of
            // 1000 flings toward -1000; currX reaching -30 gives a delta of 0 - (-30) = 30. The
            // ±0x7FFFFFFF bounds leave the fling effectively unbounded.
            scroller.fling(0, 0, (int)-velocityX, 0, -0x7FFFFFFF,
                    0x7FFFFFFF, 0, 0);
            sendMessage(MSG_FLING);
            return true;
        }
    };

    /**
     * The last scroller position already reported. It is reset to 0 before each fling or
     * startScroll, because the scroller always starts at 0.
     */
    private int lastScrollX;
    private float lastTouchX;

    private final int MSG_FLING = 0;
    private final int MSG_FINISH = 1;

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so this
     * controller must be created on such a thread, normally the main one.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            scroller.computeScrollOffset();
            int currX = scroller.getCurrX();
            // For startScroll(100), currX runs from 0 to 100, so the deltas reported add up to
            // -100, the opposite sign of scrollX.
            int delta = (lastScrollX - currX);
            lastScrollX = currX;
            if (delta != 0) {
                listener.onScrollBy(delta);
            }

            // Being within one pixel of the final position counts as done, so no extra step is
            // taken for a sub-pixel remainder.
            if (Math.abs(currX - scroller.getFinalX()) < 1) {
                scroller.forceFinished(true);
            }

            // The same message kind keeps reposting while the scroller runs. A finished fling pass
            // calls finishScrolling, which posts one finish pass. That pass finds the scroller
            // done, reports no delta and ends the scroll.
            if (!scroller.isFinished()) {
                handler.sendEmptyMessage(msg.what);
            } else if (msg.what == MSG_FLING) {
                finishScrolling();
            } else {
                endScroll();
            }
        }
    };

    public interface OnScrollListener {
        void onScrollStart();
        void onScrollBy(int scrollX);
        void onScrollEnd();
        void onFlingEnd();
    }

    private OnScrollListener listener;
    private boolean isScrolling;

    public FlingController(Context context, OnScrollListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    /**
     * Sets the ratio of the velocity of scrolling.
     *
     * @param interpolator a Interpolator object.
     */
    public void setInterpolator(Interpolator interpolator) {
        // Any running scroll is dropped with the old scroller, so set the interpolator before
        // scrolling.
        scroller.forceFinished(true);
        scroller = new Scroller(context, interpolator);
    }

    public void startScroll(int scrollX, int duration) {
        scroller.forceFinished(true);
        lastScrollX = 0;
        // A duration of 0 falls back to 250 ms.
        scroller.startScroll(0, 0, scrollX, 0, duration != 0 ? duration : 250);
        sendMessage(MSG_FLING);
        beginScroll();
    }

    public void stopScroll()
    {
        // Only stops the scroller. A pending step still runs once, sees it finished, and goes on
        // to onFlingEnd and then onScrollEnd.
        scroller.forceFinished(true);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                // Touching down halts a fling and drops its pending steps, so the interrupted
                // fling reports no end until this touch ends.
                scroller.forceFinished(true);
                removeMessages();
                break;
            case MotionEvent.ACTION_MOVE:
                // The cast drops fractions, and lastTouchX only advances when a whole pixel moved,
                // so sub-pixel motion builds up instead of being lost.
                int scroll = (int) (event.getX() - lastTouchX);
                if (scroll != 0) {
                    beginScroll();
                    listener.onScrollBy(scroll);
                    lastTouchX = event.getX();
                }
                break;
            default:break;
        }
        // When the detector recognises a fling on release, onFling takes over. A plain release
        // runs finishScrolling directly. Every event is consumed.
        if (!gestureDetector.onTouchEvent(event)
                && event.getAction() == MotionEvent.ACTION_UP) {
            finishScrolling();
        }
        return true;
    }

    private void sendMessage(int msg) {
        // Clearing pending messages first keeps only one stepping loop alive.
        removeMessages();
        handler.sendEmptyMessage(msg);
    }

    private void removeMessages() {
        handler.removeMessages(MSG_FLING);
        handler.removeMessages(MSG_FINISH);
    }

    private void finishScrolling() {
        listener.onFlingEnd();
        sendMessage(MSG_FINISH);
    }

    private void beginScroll() {
        if (!isScrolling) {
            isScrolling = true;
            listener.onScrollStart();
        }
    }

    void endScroll() {
        if (isScrolling) {
            listener.onScrollEnd();
            isScrolling = false;
        }
    }
}
