package com.dalveno.cmp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * List that draws one header view over its top rows. The header is not a child of the list: it is
 * measured, laid out and drawn here. For the first visible position, the adapter decides whether
 * the header is hidden, pinned or pushed up.
 */
public class PinnedHeaderListView extends YCListView {
    /**
     * Adapter interface.  The list adapter must implement this interface.
     *
     * <p>When the header state is 2 (pushed up), the top header is drawn as
     * pushed up by the next header.
     */
    public interface PinnedHeaderAdapter {
    	
    	/**
    	 * Returns the header state for the given position: 0 hides the pinned header,
    	 * 1 pins it at the top, 2 pushes it up by the next header.
    	 */
        int getHeaderState(int position);
        
        /**
         * Configures the pinned headers to match the visible list items.  
         * This is invoked on every layout of the list.
         * 
         * @param header the pinned header view.
         * @param position the position (in terms of the underlying adapter) of
         *     the header in the topmost position on screen.
         * @param alpha the alpha to draw the header at, as a number between
         *     0 and 255 (opaque).  The adapter should implement the fading
         *     effect.
         */
        void configureHeader(View header, int position, int alpha);
    }
    //~ Member variables
    private View pinnedHeaderView;
    private PinnedHeaderAdapter adapter;
    private boolean pinnedHeaderVisible;
    private int pinnedHeaderWidth;
    private int pinnedHeaderHeight;
    
    //~ Constructors
    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeaderView != null) {
            // Re-laid out at the top on every pass, then moved to match the current first visible
            // position.
            pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeaderView != null) {
        	//本质进行测量
            measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
            pinnedHeaderWidth = pinnedHeaderView.getMeasuredWidth();
            pinnedHeaderHeight = pinnedHeaderView.getMeasuredHeight();
        }
    }

    /**
     * Sets the pinned header view.  
     * 
     * @param pinnedHeaderView the header view to pin
     */
    public void setPinnedHeaderView(View pinnedHeaderView) {
        this.pinnedHeaderView = pinnedHeaderView;

        // Disable vertical fading when the pinned header is present 
        if (pinnedHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must implement PinnedHeaderAdapter, or this cast throws ClassCastException.
        // A null adapter leaves the header unconfigured.
        this.adapter = (PinnedHeaderAdapter) adapter;
    }

    /**
     * Configures the pinned header view from the adapter's header state for the given position.
     * 
     * @param pos
     */
    public void configureHeaderView(int pos) {
        if (pinnedHeaderView == null) {
            return;
        }
        if (adapter == null) { // no pushed up job need to be done if no pinned header adapter associated
            return;
        }

        int state = adapter.getHeaderState(pos);
        switch (state) {
        case 0: {
            // header gone
            pinnedHeaderVisible = false;
            break;
        }

        case 1: {
        	// header visible: show only a header, pinned it at the top
            adapter.configureHeader(pinnedHeaderView, pos, 255);
            if (pinnedHeaderView.getTop() != 0) {
                pinnedHeaderView.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
            }
            pinnedHeaderVisible = true;
            break;
        }

        case 2: {
            // header pushed up: shift it above the top by the overlap with the first child and fade it
            View firstView = this.getChildAt(0); 
            int bottom = firstView.getBottom();
            int headerHeight = pinnedHeaderView.getHeight();
            int y; 
            int alpha;
            if (bottom < headerHeight) {
                y = (bottom - headerHeight);
                alpha = 255 * (headerHeight + y) / headerHeight;
            } else {
                y = 0;
                alpha = 255;
            }
            adapter.configureHeader(pinnedHeaderView, pos, alpha);
            // Re-laid out only when the vertical offset has changed.
            if (pinnedHeaderView.getTop() != y) {
                pinnedHeaderView.layout(0, y, pinnedHeaderWidth, pinnedHeaderHeight + y);
            }
            pinnedHeaderVisible = true;
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the list children so the header covers them.
        if (pinnedHeaderVisible && (pinnedHeaderView != null)) {
            try {
                drawChild(canvas, pinnedHeaderView, getDrawingTime());
            } catch (Throwable e) {
            }
        }
    }
}
