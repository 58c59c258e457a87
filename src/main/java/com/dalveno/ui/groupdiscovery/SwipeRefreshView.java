package com.dalveno.ui.groupdiscovery;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull-to-refresh around a list that also asks for the next page when the list is scrolled to its
 * last row, as long as fewer rows are shown than the total the server reported and no page is
 * being loaded.
 */
public class SwipeRefreshView extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener loadMoreListener;
    private ListView listView;
    private int itemCount = -1;
    private boolean loading = false;

    public SwipeRefreshView(Context context) {
        super(context);
    }

    public SwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * The total number of rows the server has; -1 when unknown, which stops load-more.
     */
    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (listView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ListView) {
                    listView = (ListView) child;
                    listView.setOnScrollListener(this);
                    break;
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loadMoreListener == null || loading || isRefreshing() || totalItemCount == 0) {
            return;
        }
        boolean atBottom = firstVisibleItem + visibleItemCount >= totalItemCount;
        int rows = totalItemCount - ((ListView) view).getHeaderViewsCount() - ((ListView) view).getFooterViewsCount();
        if (atBottom && itemCount > 0 && rows < itemCount) {
            loading = true;
            loadMoreListener.onLoadMore();
        }
    }
}
