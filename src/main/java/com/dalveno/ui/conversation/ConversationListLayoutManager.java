package com.dalveno.ui.conversation;

import ai.evroza.videochat.Logger;
import ai.evroza.videochat.mx;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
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

    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
    }

    /**
     * A positive scrollDuration wins. Zero or the default -1 gives 600.
     */
    @Override
    protected int b(RecyclerView.s state) {

        if (scrollDuration > 0) {
            return scrollDuration;
        }

        return 600;
    }

    /**
     * An IndexOutOfBoundsException is logged at debug level and not rethrown, so that layout pass
     * ends early instead of crashing.
     */
    @Override
    public void c(RecyclerView.o recycler, RecyclerView.s state) {
        try {
            super.c(recycler, state);
        } catch (IndexOutOfBoundsException ex) {
            Logger.debugWithThrowable("meet a IOOBE in RecyclerView", ex);
        }
    }

    /*
     * Smooth scrolls to the position, snapping according to the vertical scroll direction.
     */
    @Override
    public void a(RecyclerView recyclerView, RecyclerView.s state, final int position) {
        // c passes the target position to super.d.
        mx linearSmoothScroller = new mx(recyclerView.getContext()) {

            @Override
            public PointF c(int targetPosition) {
                return ConversationListLayoutManager.super.d(targetPosition);
            }

            // -1 when scrolling up, 1 otherwise
            @Override
            protected int d() {
                //Direction
                if(c != null && c.y != 0 && !(c.y > 0))
                {
                    return -1;
                }else{
                    // Null c or zero y also gives 1.
                    return 1;
                }
            }
        };
        // The target position is set before the scroller is handed to a.
        linearSmoothScroller.d(position);
        a(linearSmoothScroller);
    }
}
