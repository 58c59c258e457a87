/*
 * Children always get first claim on touches because interception never happens. The scroll view
 * scrolls only from events that reach its own onTouchEvent, which then claims the rest of the
 * gesture.
 */
package com.dalveno.cmp.material;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that never intercepts touch events of its children; down and
 * cancel events are still passed to its own touch handling.
 */
public class YcVerticalScrollview extends ScrollView {

    public YcVerticalScrollview(Context context) {
        super(context);
    }

    public YcVerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YcVerticalScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Passes the gesture start to ScrollView's own touch handling, bypassing the
                // override below, while the event still goes on to the children.
                super.onTouchEvent(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                return false;
            }
            case MotionEvent.ACTION_UP: {
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(ev);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returns true even when the superclass does not consume the event, so later events of the
        // gesture keep arriving here.
        return true;
    }
}
