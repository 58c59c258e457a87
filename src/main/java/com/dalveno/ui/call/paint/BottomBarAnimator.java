package com.dalveno.ui.call.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * The bottom bar of the video call windows: it shows one of its children at a time and animates
 * between them.
 */
public class BottomBarAnimator extends ViewAnimator {

    public BottomBarAnimator(Context context) {
        super(context);
    }

    public BottomBarAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
