package com.dalveno.imagePreview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame around a previewed image.
 */
public class PreviewDragContainer extends FrameLayout {

    public PreviewDragContainer(Context context) {
        super(context);
    }

    public PreviewDragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewDragContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
