/*
 * Stops this ViewPager from taking touch gestures while a long preview is on. When the flag set
 * through setLongPreview is true, interception is refused, so the child under the finger keeps the
 * whole gesture; otherwise the pager handles swipes as usual.
 */
package com.dalveno.ui.conversation.panels;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ConversationStickerViewPager extends ViewPager {
    private boolean longPreview = false;

    public ConversationStickerViewPager(Context context) {
        super(context);
    }

    public ConversationStickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(longPreview) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    public void setLongPreview(boolean longPreview) {
        this.longPreview = longPreview;
    }
}
