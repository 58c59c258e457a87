/*
 * Adds long-press preview to a grid of stickers. ACTION_DOWN schedules LongPressRunnable after the
 * system long-press timeout. An up, a cancel or a move beyond the touch slop removes it before it
 * fires. Once it fires, longPressed is set, the listener gets onLongPress for the cell under the
 * finger and then onPreview for the cell under each later move. While longPressed is true, events
 * are consumed instead of reaching GridView's scrolling and item clicks. Attaching and detaching
 * the grid tells a StickerPageAdapter that its page became visible or hidden.
 */
package com.dalveno.ui.giffy;

import ai.evroza.videochat.StickerPagerAdapter.StickerPageAdapter;
import ai.evroza.videochat.StickerPanelFragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

public class StickerGridView extends GridView {

    /**
     * onLongPress comes once when the timeout fires, onPreview on every move after that, and
     * onPressEnd on every up or cancel, even when no long press happened.
     */
    public interface LongPressListener {
        void onLongPress(View view);

        void onPressEnd();

        void onPreview(View view);
    }

    /**
     * Set by the runnable and cleared only by the next ACTION_DOWN, so the ACTION_UP that ends a
     * long press is still consumed and does not become an item click.
     */
    boolean longPressed = false;

    /**
     * Posted on ACTION_DOWN with the down coordinates. It runs only if ACTION_UP, ACTION_CANCEL or
     * a move past the touch slop has not removed it within the long-press timeout.
     */
    class LongPressRunnable implements Runnable {
        /**
         * Written by onTouchEvent just before posting; the runnable reads these rather than the
         * current finger position.
         */
        float downX, downY;

        @Override
        public void run() {
            longPressed = true;
            int pos = pointToPosition((int) downX, (int) downY);
            if (pos != INVALID_POSITION && longPressListener != null) {
                // Child indexes count from the first visible item, for example position 12 with
                // the first visible position 8 is child 4.
                View view = StickerGridView.this.getChildAt(pos - getFirstVisiblePosition());
                if (view != null)
                    longPressListener.onLongPress(view);
            }
        }
    }

    private LongPressRunnable pressRunnable = new LongPressRunnable();

    private LongPressListener longPressListener;

    @TargetApi(23)
    public StickerGridView(Context context, AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public StickerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerGridView(Context context) {
        super(context);
    }

    /**
     * Must be called once the grid has FrameLayout.LayoutParams, because the cast below fails
     * otherwise. Column count, spacing, padding and top margin all come from the page adapter.
     */
    public void setup(StickerPanelFragment stickerPanel, StickerPageAdapter stickerPageAdapter) {
        this.setOnLongPressPreviewListener(stickerPanel);
        this.setOnItemClickListener(stickerPanel);
        this.setNumColumns(stickerPageAdapter.getColumnCount());
        this.setAdapter(stickerPageAdapter);
        this.setVerticalSpacing(stickerPageAdapter.getVerticalSpacing());
        this.setHorizontalSpacing(stickerPageAdapter.getHorizontalSpacing());
        Rect r = new Rect();
        stickerPageAdapter.getPadding(r);
        setPadding(r.left, r.top, r.right, r.bottom);
        FrameLayout.LayoutParams pageParams = (FrameLayout.LayoutParams) this
                .getLayoutParams();
        pageParams.topMargin = stickerPageAdapter.getTopMargin();
        this.setLayoutParams(pageParams);
    }

    public void setOnLongPressPreviewListener(LongPressListener listener) {
        this.longPressListener = listener;
    }

    /**
     * Reports the cell under the current finger position during a long press; points between cells
     * give INVALID_POSITION and are ignored.
     */
    private void dispatchLongPressAt(float posX, float posY) {
        int pos = pointToPosition((int) posX, (int) posY);
        if (pos != INVALID_POSITION && longPressListener != null) {
            View view = getChildAt(pos - getFirstVisiblePosition());
            longPressListener.onPreview(view);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (longPressed) {
                    longPressed = false;
                }
                pressRunnable.downX = evt.getX();
                pressRunnable.downY = evt.getY();
                // A single shared runnable is reused, so removeCallbacks on it cancels every
                // pending copy.
                postDelayed(pressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(pressRunnable);
                if (longPressListener != null)
                    longPressListener.onPressEnd();
                break;
            case MotionEvent.ACTION_MOVE:
                // After the long press, moves drive the preview instead of scrolling.
                if (longPressed) {
                    float curX = evt.getX();
                    float curY = evt.getY();
                    dispatchLongPressAt(curX, curY);
                } else {
                    // Moving more than the slop on either axis before the timeout cancels the long
                    // press, for example a 30 px drag with a 24 px slop.
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(evt.getX() - pressRunnable.downX) > slop
                            || Math.abs(evt.getY() - pressRunnable.downY) > slop) {
                        removeCallbacks(pressRunnable);
                    }
                }
                break;
        }
        // Returning true without calling super keeps GridView from scrolling or clicking during a
        // long press.
        if (longPressed) {
            return true;
        } else {
            return super.onTouchEvent(evt);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ListAdapter lisAdapter = this.getAdapter();
        // Tells the adapter its page is visible; only StickerPageAdapter instances get these
        // calls.
        if (lisAdapter != null
                && lisAdapter instanceof StickerPageAdapter) {
            StickerPageAdapter stickerPageAdapter = (StickerPageAdapter) lisAdapter;
            stickerPageAdapter.onVisible();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ListAdapter lisAdapter = this.getAdapter();
        if (lisAdapter != null
                && lisAdapter instanceof StickerPageAdapter) {
            StickerPageAdapter stickerPageAdapter = (StickerPageAdapter) lisAdapter;
            stickerPageAdapter.onHidden();
        }
    }
}
