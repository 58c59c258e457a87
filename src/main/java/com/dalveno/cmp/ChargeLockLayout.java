/*
 * Horizontal pager that lays its children side by side, each a full view width, and starts
 * scrolled to the second child. Dragging moves the content directly. On release, either a fling or
 * the nearest-screen rule picks a screen, and the Scroller animates there through computeScroll.
 * Reaching screen 0 by fling or snap reports 0 to the listener, while setToScreen reports whatever
 * screen it jumps to. onInterceptTouchEvent takes the gesture from the children once a horizontal
 * drag passes the touch slop, and the two touch handlers share lastX, lastY and scrollState.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ChargeLockLayout extends ViewGroup {

    private Scroller scroller;
    /**
     * Index 1 is the screen shown after construction, and the one restored whenever measuring runs
     * while no drag is in progress.
     */
    private int defaultScreen = 1;

    private int currentScreen;

    private OnLockOpenListener lockOpenListener;

    private final static int TOUCH_STATE_REST = 0;

    private final static int TOUCH_STATE_SCROLLING = 1;

    private int scrollState = TOUCH_STATE_REST;

    private float lastX, lastY;

    private int touchSlop;

    /**
     * When false, touches pass through unhandled and scrollToScreen jumps without animating.
     */
    private boolean scrollable = true;

    public void setIsScroll(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public ChargeLockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        currentScreen = defaultScreen;
        // The scaled system distance a finger must travel sideways before the drag is taken from
        // the children.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right at their measured widths, with GONE ones skipped.
        // Since each child is measured with the parent's exact specs, screen i starts at x = i *
        // width.
        int childLeft = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                int childWidth = childView.getMeasuredWidth();
                childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Both dimensions must be EXACTLY, because screen offsets are computed from the view's own
        // width; any other mode throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only canmCurScreen run at EXACTLY mode!");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child gets the parent's exact specs, so every child is as large as the layout.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Realigns to the current screen after measuring, but not during a drag, so a relayout
        // does not pull the content out from under the finger.
        if (scrollState != TOUCH_STATE_SCROLLING) {
            scrollTo(currentScreen * width, 0);
        }

    }

    public void snapToNearestScreen() {
        int screenWidth = getWidth();
        // With width 1080, (scrollX + 360) / 1080 picks screen 0 only when scrollX is below 720.
        // Dragging from screen 1 (scrollX 1080) by more than a third of the width snaps to 0,
        // while moving on to screen 2 needs more than two thirds.
        int whichScreen = (getScrollX() + (screenWidth / 3)) / screenWidth;
        scrollToScreen(whichScreen);
        if (whichScreen == 0 && lockOpenListener != null) {
            lockOpenListener.onScreenChanged(0);
        }

    }

    public void scrollToScreen(int whichScreen) {
        if (!scrollable) {
            setToScreen(whichScreen);
            return;
        }
        smoothScrollToScreen(whichScreen);
    }

    public void smoothScrollToScreen(int whichScreen) {
        // Out-of-range requests are clamped to the first or last child.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (getScrollX() != (whichScreen * getWidth())) {
            final int delta = whichScreen * getWidth() - getScrollX();
            // The animation runs one millisecond per pixel, so a full 1080 px screen change takes
            // 1080 ms. currentScreen changes when the animation starts; when the view is already
            // there, nothing happens and currentScreen keeps its value.
            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 1);
            currentScreen = whichScreen;
            invalidate();
        }
    }

    public void setToScreen(int whichScreen) {

        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        currentScreen = whichScreen;
        // Jumps with no animation and always notifies the listener, even when the screen does not
        // change.
        scrollTo(currentScreen * getWidth(), 0);
        if (lockOpenListener != null) {
            lockOpenListener.onScreenChanged(currentScreen);
        }
    }

    public int getCurScreen() {
        return currentScreen;
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's current offset and asks for another frame until the
        // animation finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    private VelocityTracker velocityTracker;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!scrollable) {
            return false;
        }

        if (velocityTracker == null) {
            // The tracker lasts from the first event of a gesture until ACTION_UP recycles it.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touching during an animation stops it on the spot, so the finger catches the
                // content mid-flight.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                // A positive deltaX means the finger moved left, which scrolls toward higher
                // screens.
                int deltaX = (int) (lastX - x);
                int scrollX = getScrollX();
                int width = ScreenUtils.getScreenWidth();
                // These bounds use the screen width rather than the view width and keep scrollX
                // between 0 and one screen width. Drags past the second child are refused, and the
                // event is reported as unhandled.
                if ((scrollX <= 0 && deltaX < 0) || (scrollX >= width && deltaX > 0) || (scrollX + deltaX > width)) {
                    return false;
                }

                int deltaY = (int) (lastY - y);
                // A mostly vertical move (under 200 px across, over 10 px up or down) is skipped
                // without updating lastX or lastY, so the next horizontal delta is measured from
                // the older point.
                if (Math.abs(deltaX) < 200 && Math.abs(deltaY) > 10) {
                    break;
                }

                lastY = y;
                lastX = x;
                scrollBy(deltaX, 0);
                break;

            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Velocity is in pixels per second; a positive X velocity means the finger moved
                // right, toward screen 0.
                velocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) velocityTracker.getXVelocity();

                // Opening to screen 0 needs a rightward fling faster than 600 px/s plus a drag of
                // more than a third of the screen width away from screen 1's offset. The listener
                // is told directly here, because the animated scroll does not notify it.
                if (velocityX > 600 && currentScreen > 0 && Math.abs((getScrollX() - ScreenUtils.getScreenWidth())) > (ScreenUtils.getScreenWidth() / 3)) {
                    // Fling enough to move left
                    scrollToScreen(0);
                    if (lockOpenListener != null) {
                        lockOpenListener.onScreenChanged(0);
                    }
                } else if (velocityX < -600 && currentScreen < getChildCount() - 1) {
                    // Fling enough to move right
                    scrollToScreen(currentScreen + 1);
                } else {
                    // Slower releases fall back to the one-third rounding rule.
                    snapToNearestScreen();
                }

                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel only resets the touch state; the content stays where the drag left it
                // until the next gesture or measure pass.
                scrollState = TOUCH_STATE_REST;
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();

        // Once a drag is under way, later moves come straight to this view without being checked
        // again.
        if ((action == MotionEvent.ACTION_MOVE) && (scrollState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                // The down point is recorded here so onTouchEvent has a starting point for its
                // deltas, since after interception it may never have seen the down event.
                lastX = x;
                lastY = y;

                // A down arriving while an animation runs is intercepted at once, so the gesture
                // can catch the moving content.
                scrollState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;

            case MotionEvent.ACTION_MOVE:

                final int xDiff = (int) Math.abs(lastX - x);
                // Only horizontal distance counts toward the slop, so vertical drags stay with the
                // children.
                if (xDiff > touchSlop) {
                    scrollState = TOUCH_STATE_SCROLLING;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                scrollState = TOUCH_STATE_REST;
                break;

        }

        // Returning true takes the rest of the gesture away from the child.
        return scrollState != TOUCH_STATE_REST;
    }


    public static interface OnLockOpenListener {

        public void onScreenChanged(int screen);

    }

    public void setOnLockOpenListener(OnLockOpenListener listener) {
        this.lockOpenListener = listener;
    }

}
