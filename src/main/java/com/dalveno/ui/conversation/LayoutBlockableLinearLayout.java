/*
 * A LinearLayout whose layout passes can be switched off for a short time: while disabled, and
 * whenever its height is zero or less, onLayout leaves the children where they are.
 * setDisableLayout(true) schedules enableLayoutRunnable on the main handler, which turns layout
 * back on and requests a new pass.
 */
package com.dalveno.ui.conversation;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ThreadDispatcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LayoutBlockableLinearLayout extends LinearLayout {
    boolean disableLayout = false;

    public LayoutBlockableLinearLayout(Context context) {
        super(context);
    }

    public LayoutBlockableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutBlockableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public LayoutBlockableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The skipped pass is not queued, so the requestLayout made on re-enabling is what catches
        // the children up.
        if (disableLayout) {
            return;
        }

        int height = b - t;
        if (height > 0) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * 是否禁用布局
     */
    public boolean isDisableLayout() {
        return disableLayout;
    }

    /**
     * 设置禁用布局
     * @param temp true/false
     */
    public void setDisableLayout(boolean temp) {
        disableLayout = temp;

        // The same main handler queues and cancels the re-enable, so the runnable runs on the main
        // thread.
        Handler mainHandler = ThreadDispatcher.getMainHandler();
        mainHandler.removeCallbacks(enableLayoutRunnable);
        // Each call removes the pending re-enable first, so repeated disables push the deadline
        // out: disabling at 0 ms and again at 300 ms re-enables at 800 ms.
        if (disableLayout) {
            mainHandler.postDelayed(enableLayoutRunnable, 500);
        } else {

            // 重新布局
            try {
                requestLayout();
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed to request layout", e);
            }
        }
    }

    /**
     * 重新启用布局功能，setDisableLayout(false)
     */
    Runnable enableLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            setDisableLayout(false);
        }
    };
}
