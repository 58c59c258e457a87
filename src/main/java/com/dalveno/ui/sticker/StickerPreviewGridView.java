/*
 * Adds a long-press preview gesture to a header grid. Holding a finger still for the long-press
 * timeout reports the cell under it. Dragging then reports each cell the finger moves over, and
 * lifting or cancelling ends the preview. While longPressed is set, events are consumed here
 * instead of reaching the grid's own scrolling and click handling.
 */
package com.dalveno.ui.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class StickerPreviewGridView extends HeaderGridView {

	public interface PreviewListener {
		void onLongPress(View view);

		void onPreviewDrag(View view);

		void onPreviewEnd();
	}

	private LongPressRunnable longPressRunnable = new LongPressRunnable();

	/**
	 * Set by LongPressRunnable and cleared only on the next down event, so the up event that ends
	 * a preview is also consumed.
	 */
	boolean longPressed = false;

	public StickerPreviewGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StickerPreviewGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerPreviewGridView(Context context) {
		super(context);
	}

	private PreviewListener listener;

	public void setOnLongPressPreviewListener(PreviewListener listener) {
		this.listener = listener;
	}

	private void dispatchLongPress(float x, float y) {
		int first = getFirstVisiblePosition();

		int last = pointToPosition((int) x, (int) y);
		if (last == ListView.INVALID_POSITION) {
			return;
		}

		// pointToPosition gives an adapter position, while child indexes count from the first
		// visible position, hence the subtraction.
		View view = getChildAt(last - first);
		if (view != null && listener != null) {
			listener.onPreviewDrag(view);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 按下后触发长按时间
			if (longPressed) {
				longPressed = false;
			}
			longPressRunnable.downX = ev.getX();
			longPressRunnable.downY = ev.getY();
			// Fires after the system long-press timeout unless UP, CANCEL or a move past the touch
			// slop removes it first.
			postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// After a long press, every move reports the cell under the finger, even when it is
			// the same cell as before.
			if (longPressed) {
				dispatchLongPress(ev.getX(), ev.getY());
			} else {
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(ev.getX() - longPressRunnable.downX) > slop
						|| Math.abs(ev.getY() - longPressRunnable.downY) > slop) {
					removeCallbacks(longPressRunnable);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPressRunnable);
			// Sent on every up or cancel, whether or not a long press happened.
			if (listener != null) {
				listener.onPreviewEnd();
			}
			break;
		}

		if (longPressed) {
			return true;
		}

		return super.onTouchEvent(ev);
	}

	class LongPressRunnable implements Runnable {

		float downX;
		float downY;

		@Override
		public void run() {
			// Set before the position check, so a long press over empty space still takes over the
			// gesture.
			longPressed = true;
			int last = pointToPosition((int) downX, (int) downY);
			int first = getFirstVisiblePosition();

			if (last == ListView.INVALID_POSITION) {
				return;
			}

			if (listener != null) {
				View view = getChildAt(last - first);
				if (view != null) {
					listener.onLongPress(view);
				}
			}
		}

	}

}
