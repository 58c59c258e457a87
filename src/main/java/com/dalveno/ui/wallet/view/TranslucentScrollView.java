package com.dalveno.ui.wallet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view that fades a bar in over its content as it scrolls: the alpha (0 at the top, 255
 * once scrolled by the fade distance) is applied to the bar's background and reported to the
 * listener whenever it changes.
 */
public class TranslucentScrollView extends ScrollView {

    public interface OnTranslucentChangedListener {
        void onTranslucentChanged(int translucentAlpha);
    }

    private static final int DEFAULT_FADE_DISTANCE_DP = 160;

    private View transView;
    private OnTranslucentChangedListener listener;
    private int lastAlpha = -1;

    public TranslucentScrollView(Context context) {
        super(context);
    }

    public TranslucentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslucentScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTransView(View view) {
        transView = view;
        applyAlpha(getScrollY());
    }

    public void setTranslucentChangedListener(OnTranslucentChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        applyAlpha(t);
    }

    private void applyAlpha(int scrollY) {
        int distance = (int) (DEFAULT_FADE_DISTANCE_DP * getResources().getDisplayMetrics().density);
        int alpha = (int) (Math.min(1f, Math.max(0, scrollY) / (float) distance) * 255);
        if (alpha == lastAlpha) {
            return;
        }
        lastAlpha = alpha;
        if (transView != null) {
            Drawable background = transView.getBackground();
            if (background != null) {
                background.mutate().setAlpha(alpha);
            }
        }
        if (listener != null) {
            listener.onTranslucentChanged(alpha);
        }
    }
}
