/*
 * A FrameLayout that holds a floating child and a bottom bar, found by id, with drag rules given
 * to a ViewDragHelper. The helper and its callback are created in onAttachedToWindow, so they
 * exist only after attachment. The callback clamps vertical positions between a 62dp line and the
 * top of the bar. On release it snaps the child to the nearer side and to the top or bottom. The
 * result is written into the child's layout margins on the main thread, and the chosen end is
 * recorded in peerLocation.
 */
package com.dalveno.ui.call.paint;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.ThreadHelper;
import android.support.v4.widget.ViewDragHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DragFrameLayout extends FrameLayout {
    /**
     * When true, snapping reserves 56dp plus the bar height; when false, only 3dp.
     */
    private boolean showBottomBar = true;

    private ViewDragHelper viewDragHelper;
    private ViewDragHelper.Callback dragCallback;
    private TouchListener touchListener;

    public enum PeerLocation {
        LOCATION_TOP,
        LOCATION_BOTTOM,
        LOCATION_NONE
    }

    /**
     * Starts at LOCATION_BOTTOM and is changed only by computeTopPosition; nothing here assigns
     * LOCATION_NONE.
     */
    private PeerLocation peerLocation = PeerLocation.LOCATION_BOTTOM;

    public DragFrameLayout(Context context) {
        super(context);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new callback and helper are built on each attach, replacing any earlier pair.
        dragCallback = new DragCallback(this);
        viewDragHelper = ViewDragHelper.create(this, dragCallback);
    }

    public void setShowBottomBar(boolean value) {
        this.showBottomBar = value;
    }

    public PeerLocation getPeerLocation() {
        return peerLocation;
    }

    public interface TouchListener {

    }

    class DragCallback extends ViewDragHelper.Callback {
        private View parentView = null;
        private View bottomBarView = null;

        public DragCallback(View parentView) {
            this.parentView = parentView;

            // If no view has this id, the field stays null, and every later read of the bar's
            // height throws.
            this.bottomBarView = this.parentView.findViewById(R.id.dr);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Returns false for every child, so ViewDragHelper captures no view and starts no drag
            // through this callback.
            return false;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Top is held between 62dp and the bar's top minus the child height: with parent 1000,
            // bar 100 and child 200, a top of 750 becomes 700.
            if (top <= ScreenUtils.dpToPx(62))  {
                top = ScreenUtils.dpToPx(62);
            } else if (top > parentView.getMeasuredHeight() - bottomBarView.getMeasuredHeight() - child.getMeasuredHeight()) {
                top = parentView.getMeasuredHeight() - bottomBarView.getMeasuredHeight() - child.getMeasuredHeight();
            }

            return top;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the child fully inside horizontally: with parent 1000 and child 200, left
            // stays between 0 and 800.
            if (left < 0) {
                left = 0;
            } else if (left > parentView.getMeasuredWidth() - child.getMeasuredWidth()) {
                left = parentView.getMeasuredWidth() - child.getMeasuredWidth();
            }

            return left;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return parentView.getMeasuredHeight() - child.getMeasuredHeight();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            // Both positions come from the child's current bounds and are applied later in a
            // posted task that changes only the margins.
            final int top = computeTopPosition(releasedChild);
            final int left = computeLeftPosition(releasedChild);

            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    LayoutParams layoutParams = (LayoutParams) releasedChild.getLayoutParams();
                    // The computed top is stored as the bottom margin, so where it places the
                    // child depends on the child's gravity in this layout.
                    layoutParams.bottomMargin = top;
                    layoutParams.leftMargin = left;

                    releasedChild.setLayoutParams(layoutParams);
                }
            });

            invalidate();
        }

        /**
         * used to judge the left/right of parent
         */
        private int computeLeftPosition(View child) {
            int parentWidth = parentView.getMeasuredWidth();
            // Compares the child's centre with half the parent width. With parent 1000 and child
            // 200, a centre of 450 is below 500, so the child snaps to 0; otherwise it snaps to
            // 800.
            if ((child.getLeft() + child.getRight()) / 2 <
                parentWidth / 2) {
                return 0;
            }

            return parentWidth - child.getMeasuredWidth();
        }

        /**
         * used to judge the top/bottom of parent
         */
        private int computeTopPosition(View child) {
            // The limit is the parent height minus the reserved area: 56dp plus the bar height
            // when showBottomBar is set, otherwise 3dp.
            int limitHeight = parentView.getMeasuredHeight() -
                    (showBottomBar ? ScreenUtils.dpToPx(56) + bottomBarView.getMeasuredHeight() : ScreenUtils.dpToPx(3));

            int newTop = 0;
            // Compares the child's top edge with half the limit. With parent 1000, bar 100 and
            // 56dp equal to 56px, the limit is 844 and the threshold 422. A top of 300 chooses
            // LOCATION_TOP, with a result of 1000 - 56 - child height.
            if ((child.getTop() + child.getTop()) / 2 <= limitHeight / 2) {
                newTop = parentView.getMeasuredHeight() -
                        (showBottomBar ? ScreenUtils.dpToPx(56) : ScreenUtils.dpToPx(3)) -
                        child.getMeasuredHeight();

                peerLocation = PeerLocation.LOCATION_TOP;
            } else {
                // Otherwise the result is just the reserve, 56dp or 3dp.
                newTop = showBottomBar ? ScreenUtils.dpToPx(56) : ScreenUtils.dpToPx(3);

                peerLocation = PeerLocation.LOCATION_BOTTOM;
            }

            return newTop;
        }
    }
}
