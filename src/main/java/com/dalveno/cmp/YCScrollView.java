/*
 * A ScrollView that reports each scroll position change to one optional listener after the base
 * class has handled it. The listener is replaced by each call to setYCOnScrollChangeListener, and
 * passing null stops the reports.
 */
package com.dalveno.cmp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class YCScrollView extends ScrollView {
    private OnScrollChangeListener scrollListener;

    public YCScrollView(Context context) {
        super(context);
    }

    public YCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YCScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public YCScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if(null != this.scrollListener) {
            // l and t are the new horizontal and vertical scroll offsets, oldl and oldt the
            // previous ones, as View.onScrollChanged supplies them.
            this.scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangeListener {
        void onScrollChanged2(View v, int l, int t, int oldl, int oldt);
    }

    public void setYCOnScrollChangeListener(OnScrollChangeListener listener) {
        // Only one listener is held; a new call replaces the previous one.
        this.scrollListener = listener;
    }
}
