package com.dalveno.ui.odm.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view drawn by touch (the offline drawing board): it takes focus on touch so key and touch
 * input go to the board.
 */
public class TouchView extends View {

    public TouchView(Context context) {
        super(context);
        init();
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
