/*
 * Extends ListView so that several scroll listeners can observe one list, and keeps the adapter
 * given to setAdapter for callers such as YCFastScroller that need it unwrapped. A single
 * dispatcher is registered with the superclass on the first setOnScrollListener call, and it
 * passes each event to the collected listeners in the order they were added.
 */
package com.dalveno.cmp;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class YCListView extends ListView {

    private List<OnScrollListener> scrollListeners;
    private OnScrollListener scrollDispatcher = null;

    private ListAdapter sourceAdapter;

    public YCListView(Context context) {
        super(context);
    }

    public YCListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YCListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public YCListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Overridden only to widen access from protected to public, so YCFastScroller can read the
     * scroll offset and range.
     */
    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    // supports multiple listeners
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Each call appends; no listener is ever replaced or removed, and a null entry is kept but
        // skipped during dispatch.
        installDispatcher();
        // container
        if(this.scrollListeners == null) {
            this.scrollListeners = new ArrayList<OnScrollListener>();
        }
        this.scrollListeners.add(l);
    }

    // records source adapter for item section title
    @Override
    public void setAdapter(ListAdapter adapter) {
        // ListView wraps the adapter in a HeaderViewListAdapter when headers or footers are
        // present, so getAdapter() may return a different object; this field keeps the one passed
        // in.
        this.sourceAdapter = adapter;
        super.setAdapter(adapter);
    }

    public ListAdapter getSourceAdapter() {
        return this.sourceAdapter;
    }

    // install scroll dispatcher
    private void installDispatcher() {
        // Created once, so the superclass only ever holds this dispatcher, and the listeners from
        // the override above are never passed up.
        if(this.scrollDispatcher == null) {
            this.scrollDispatcher = new OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    if(YCListView.this.scrollListeners != null && YCListView.this.scrollListeners.size() > 0) {
                        for (OnScrollListener ll : YCListView.this.scrollListeners) {
                            if (ll == null) continue;
                            ll.onScrollStateChanged(absListView, i);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    if(YCListView.this.scrollListeners != null && YCListView.this.scrollListeners.size() > 0) {
                        for (OnScrollListener ll : YCListView.this.scrollListeners) {
                            if (ll == null) continue;
                            ll.onScroll(absListView, i, i1, i2);
                        }
                    }
                }
            };
            // install dispatcher to set proxy
            super.setOnScrollListener(this.scrollDispatcher);
        }
    }
}
