/*
 * Is a pager that takes over horizontal drags when the current page's fragment has at most one
 * banner image. Once it intercepts, its children stop receiving the gesture. The down position is
 * recorded, and each move is compared with it against the system touch slop.
 */
package com.dalveno.ui.groupdiscovery;

import ai.evroza.videochat.GroupDiscoveryFragment;
import ai.evroza.videochat.GroupDiscoveryPagerAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.dalveno.cmp.YcViewPager;

public class CategoryViewPager extends YcViewPager {

    private boolean dragging = false;
    private float lastY;
    private float lastX;
    private int touchSlop;

    public CategoryViewPager(Context context) {
        super(context);
    }

    public CategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets touchSlop from the system configuration.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The offsets are measured from the down point, not from the previous move. With a
                // slop of 8px, a drag of 20px across and 5px down is intercepted.
                lastY = ev.getY();
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = ev.getY();
                float currentX = ev.getX();

                float offsetX = Math.abs(currentX - lastX);
                float offsetY = Math.abs(currentY - lastY);

                // Take over horizontal drags when the current page has at most one banner
                if (offsetX > touchSlop && offsetX > offsetY && isSingleCategory()) return true;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public boolean isSingleCategory() {
        // Both casts need the adapter to be a GroupDiscoveryPagerAdapter and its current fragment
        // to be a GroupDiscoveryFragment.
        GroupDiscoveryPagerAdapter adapter = (GroupDiscoveryPagerAdapter) getAdapter();
        GroupDiscoveryFragment fragment = (GroupDiscoveryFragment) adapter.getCurrentFragment();
        return fragment.getBannerImageUrls().size() <= 1;
    }
}
