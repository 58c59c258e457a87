package com.dalveno.ui.conversation;

import ai.evroza.videochat.Logger;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * Linear layout manager with a configurable smooth-scroll duration and snapping that follows the
 * scroll direction.
 */
public class ConversationListLayoutManager extends LinearLayoutManager {

    private int scrollDuration = -1;

    private Context context;

    public ConversationListLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public ConversationListLayoutManager(Context context, int scrollDuration) {
        super(context);
        this.context = context;
        this.scrollDuration = scrollDuration;
    }

    public ConversationListLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context , orientation , reverseLayout);
        this.context = context;
    }

    private boolean pullToLoadEnabled = true;
    private boolean pullToRefreshEnabled = true;

    /** Whether pulling past the oldest loaded message asks for older ones. */
    public void setPullToLoadEnabled(boolean enabled) {
        pullToLoadEnabled = enabled;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
    }

    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
    }

    /**
     * Always gives 600 pixels of extra layout space.
     */
    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {

        return 600;
    }

    /**
     * An IndexOutOfBoundsException is logged at debug level and not rethrown, so that layout pass
     * ends early instead of crashing.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ex) {
            Logger.debugWithThrowable("meet a IOOBE in RecyclerView", ex);
        }
    }

    /*
     * Smooth scrolls to the position, snapping according to the vertical scroll direction.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        // computeScrollVectorForPosition asks the layout manager for the direction.
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return ConversationListLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // A positive scrollDuration wins; otherwise the default timing is used.
            @Override
            protected int calculateTimeForScrolling(int dx) {
                if (scrollDuration > 0) {
                    return scrollDuration;
                }
                return super.calculateTimeForScrolling(dx);
            }

            // -1 when scrolling up, 1 otherwise
            @Override
            protected int getVerticalSnapPreference() {
                //Direction
                if(mTargetVector != null && mTargetVector.y != 0 && !(mTargetVector.y > 0))
                {
                    return -1;
                }else{
                    // A null vector or zero y also gives 1.
                    return 1;
                }
            }
        };
        // The target position is set before the scroller starts.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
