/*
 * A support ViewPager with a switch for its horizontal-scroll report, a way to set the page change
 * animation duration, and guards around measuring and touch handling. setScrollDuration swaps the
 * pager's private Scroller, found by reflection, for a DurationScroller that always uses one fixed
 * duration. Exceptions thrown during measure or touch handling are rethrown with context and
 * trackHost when DebugFlags.DEBUG is set, and otherwise logged through FileLogger so the app keeps
 * running.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class YcViewPager extends ViewPager {
    public YcViewPager(Context context) {
        super(context);
    }

    public YcViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScrollHorizontally(boolean enable) {
        this.scrollEnabled = enable;
    }
    /**
     * When false, canScrollHorizontally reports false in both directions.
     */
    private boolean scrollEnabled = true;

    public void setTrackHost(Object host) {
        this.trackHost = host;
    }
    /**
     * Used only to identify this pager in error messages.
     */
    private Object trackHost = null;

    public void setScrollDuration(int duration) {
        try {
            // ViewPager keeps its Scroller in a private field, so reflection is the only way to
            // replace it.
            Field[] declaredFields = ViewPager.class.getDeclaredFields();

            if(declaredFields == null || declaredFields.length <= 0) { // can't find fields
                return;
            }

            String canonicalName = Scroller.class.getCanonicalName();
            Field mScrollerField = null;

            // find member type
            for(Field f : declaredFields) {
                // The first declared field whose type is exactly Scroller is taken as the pager's
                // scroller.
                if(null != f && canonicalName.equals(f.getType().getCanonicalName())) {
                    mScrollerField = f;
                    break;
                }
            }

            // operate on member
            mScrollerField.setAccessible(true);
            // From then on every page change animation uses the fixed duration.
            mScrollerField.set(this, new DurationScroller(getContext(), duration));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Asking callers, such as parents checking whether this child can scroll, get false while
        // scrolling is disabled.
        return this.scrollEnabled ? super.canScrollHorizontally(direction) : false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Throwable th) {
            // rethrow when debugging, otherwise log and continue
            if(DebugFlags.DEBUG) {
                throw new IllegalStateException("ViewPager measure error [context=" + getContext() + " ,trackHost=" + this.trackHost + "]", th);
            } else {
                // In release builds the error is logged and measuring returns without rethrowing.
                FileLogger.infoWithThrowable("ViewPager measure error [context=" + getContext() + " ,trackHost=" + this.trackHost + "]", th);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (Throwable th) {
            // rethrow when debugging, otherwise log and continue
            if(DebugFlags.DEBUG) {
                throw new IllegalStateException("ViewPager onTouchEvent error [context=" + getContext() + " ,trackHost=" + this.trackHost + "]", th);
            } else {
                FileLogger.infoWithThrowable("ViewPager onTouchEvent error [context=" + getContext() + " ,trackHost=" + this.trackHost + "]", th);
            }

            // Reports the event as consumed after a logged failure.
            return true;
        }
    }

    /**
     * Override the Scroller so we can adjust the animation duration.
     */
    static class DurationScroller extends Scroller {
        private final int duration;

        public DurationScroller(Context context, int duration) {
            super(context, new DecelerateInterpolator());

            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored; every scroll uses the value passed to the
            // constructor.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
