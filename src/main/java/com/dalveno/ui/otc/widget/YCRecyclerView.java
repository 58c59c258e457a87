/*
 * RecyclerView that asks a listener for more items when scrolling stops at the end of the list. A
 * flag blocks further requests until the caller calls resetLoadingState, so each load must end
 * with that call or no later request fires.
 */
package com.dalveno.ui.otc.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class YCRecyclerView extends RecyclerView{

    /**
     * Off by default; while false the scroll listener does nothing.
     */
    private boolean loadMoreEnabled;
    private boolean isLoading = false;

    private OnLoadingMoreListener loadingMoreListener;

    public YCRecyclerView(Context context) {
        this(context, null);
    }

    public YCRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public YCRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initScrollListener();
    }

    private void initScrollListener() {
        this.addOnScrollListener(new ScrollListener());
    }

    public void setEnableLoadMore(boolean enable) {
        this.loadMoreEnabled = enable;
    }

    /**
     * Call once a requested load has finished so the next idle stop at the end can fire again.
     */
    public void resetLoadingState() {
        this.isLoading = false;
    }

    class ScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Kept across calls and only updated when the layout manager is a LinearLayoutManager.
         */
        private int lastVisiblePosition;

        private ScrollListener() {}

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (!loadMoreEnabled) return;

                LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    this.lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }

                // Fires when the last adapter item is visible, the list cannot scroll further down
                // and it holds more than 5 items. With 20 items, the last visible position must be
                // 19. isLoading is set before the callback so a repeated idle event doesn't
                // request twice.
                if (!isLoading && this.lastVisiblePosition + 1 == layoutManager.getItemCount()
                        && !recyclerView.canScrollVertically(1)
                        && layoutManager.getItemCount() > 5
                        && YCRecyclerView.this.loadingMoreListener != null) {
                            isLoading = true;
                            YCRecyclerView.this.loadingMoreListener.onLoadingMore();
                        }
                }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    public void setOnLoadingMoreListener(OnLoadingMoreListener listener) {
        this.loadingMoreListener = listener;
    }

    public interface OnLoadingMoreListener {

        void onLoadingMore();
    }
}
