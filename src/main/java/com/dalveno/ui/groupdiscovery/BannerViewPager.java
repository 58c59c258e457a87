/*
 * Is a pager whose touch handling can be switched off with setScrollable. When it is off, or when
 * it has no children while on item 0, it neither handles nor intercepts touches, so those events
 * go to other views.
 */
package com.dalveno.ui.groupdiscovery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalveno.cmp.YcViewPager;

public class BannerViewPager extends YcViewPager{

    private boolean scrollable = true;

    public BannerViewPager(Context context) {
        super(context);
    }

    public BannerViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollable) {
            // An empty pager at item 0 has nothing to swipe, so it declines the event.
            if (getCurrentItem() == 0 && getChildCount() == 0) {
                return false;
            }
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable) {
            if (getCurrentItem() == 0 && getChildCount() == 0) {
                return false;
            }
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Takes effect on the next touch event; a gesture already under way is dropped by both
     * handlers.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
