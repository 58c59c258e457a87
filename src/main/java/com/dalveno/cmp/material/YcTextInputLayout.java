/*
 * Text input layout that switches its typeface to the platform sans-serif face as soon as any of
 * its constructors finishes.
 */
package com.dalveno.cmp.material;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

public class YcTextInputLayout extends TextInputLayout {

    public YcTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applySansSerif();
    }

    public YcTextInputLayout(Context context) {
        super(context);
        applySansSerif();
    }

    public YcTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySansSerif();
    }


    /**
     * Called at the end of every constructor, after the superclass setup has run.
     */
    private void applySansSerif() {
        setTypeface(Typeface.SANS_SERIF);
    }
}
