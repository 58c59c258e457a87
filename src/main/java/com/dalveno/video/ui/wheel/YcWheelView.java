/*
 * Lays out adapter items side by side in a horizontal LinearLayout and draws that strip shifted so
 * the current item sits at the center, plus scrollOffset while a drag or fling runs. A
 * FlingController feeds pixel deltas to onScrollDelta. onScrollDelta turns the accumulated offset
 * into whole-item steps by changing currentItem and keeps the remainder as the offset. Item views
 * come from the adapter and are reused through a WheelRecycler. updateItems keeps the children
 * matching the window that getItemsRange computes around the current item. WheelScrollListeners
 * hear of item changes, taps, and the start and end of scrolling.
 */
package com.dalveno.video.ui.wheel;

import ai.evroza.videochat.BaseWheelAdapter;
import ai.evroza.videochat.FlingController;
import ai.evroza.videochat.WheelItemFilter;
import ai.evroza.videochat.WheelRecycler;
import ai.evroza.videochat.WheelScrollListener;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

public class YcWheelView extends View {

	private int currentItem = 0;

	private int visibleItems = 5;

	/**
	 * Cached from the first child. It stays 0 until a child has been measured or laid out.
	 */
	private int itemWidth = 0;

	private boolean cyclic = false;

	private WheelRecycler recycle = new WheelRecycler(this);

	private List<WheelScrollListener> listeners = new LinkedList<WheelScrollListener>();

	private FlingController scroller;

	/**
	 * Set at scroll start and cleared at scroll end. While it is true, ACTION_UP is not treated as
	 * a tap.
	 */
	private boolean isScrolling;

	/**
	 * The pixel shift of the strip from its centered position, positive toward earlier items.
	 * onScrollBy keeps it within plus or minus the view width, and scroll end resets it to 0.
	 */
	private int scrollOffset;

	/**
	 * The adapter index of the layout's first child. In cyclic mode it is not wrapped, so it can
	 * be negative. drawItems uses it to locate the current item.
	 */
	private int firstItem;

	private LinearLayout itemsLayout;

	private BaseWheelAdapter adapter;

	public YcWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initScroller(context);
	}

	FlingController.OnScrollListener scrollListener = new FlingController.OnScrollListener() {
		@Override
		public void onScrollStart() {
			isScrolling = true;
			notifyScrollingStarted();
		}

		@Override
		public void onScrollBy(int delta) {
			onScrollDelta(delta);

			int width = YcWheelView.this.getWidth();
			// Clamping to one view width bounds the offset that getItemsRange and drawItems must
			// handle, and the scroller is stopped at that point.
			if (scrollOffset > width) {
				scrollOffset = width;
				scroller.stopScroll();
			} else if (scrollOffset < -width) {
				scrollOffset = -width;
				scroller.stopScroll();
			}
		}

		@Override
		public void onScrollEnd() {
			// Only a scroll whose start was reported gets a finished notice.
			if (isScrolling) {
				notifyScrollingFinished();
				isScrolling = false;
			}
			scrollOffset = 0;
			invalidate();
		}

		@Override
		public void onFlingEnd() {
			// A leftover offset of more than one pixel starts another scroll of that many pixels
			// rather than leaving the strip between items.
			if (Math.abs(scrollOffset) > 1) {
				scroller.startScroll(scrollOffset, 0);
			}
		}
	};

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A content change keeps the recycled views, while invalidation drops them.
			invalidateItems(false);
		}

		@Override
		public void onInvalidated() {
			invalidateItems(true);
		}
	};

	private void initScroller(Context context) {
		scroller = new FlingController(getContext(), scrollListener);
	}

	public void setInterpolator(Interpolator interpolator) {
		scroller.setInterpolator(interpolator);
	}

	public int getVisibleItems() {
		return visibleItems;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
	}

	public BaseWheelAdapter getViewAdapter() {
		return adapter;
	}

	public void setViewAdapter(BaseWheelAdapter adapter) {
		// Unregistering the old adapter stops its change notices from reaching this view.
		if (this.adapter != null) {
			this.adapter.unregisterObserver(dataObserver);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerObserver(dataObserver);
		}

		invalidateItems(true);
	}

	protected void notifyScrolled(int oldValue, int newValue) {
		List<WheelScrollListener> scrollingListeners = listeners;
		for (WheelScrollListener listener : scrollingListeners) {
			listener.onItemChanged(this, oldValue, newValue);
		}
	}

	protected void notifyScrollingStarted() {
		List<WheelScrollListener> scrollingListeners = listeners;
		for (WheelScrollListener listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	protected void notifyScrollingFinished() {
		List<WheelScrollListener> scrollingListeners = listeners;
		for (WheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}

	protected void notifyChanged(int index) {
		List<WheelScrollListener> scrollingListeners = listeners;
		for (WheelScrollListener listener : scrollingListeners) {
			listener.onItemSelected(this, index);
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void scrollToItem(int item, boolean animated) {
		if (adapter == null || adapter.getItemCount() == 0) {
			return;
		}
		int itemCount = adapter.getItemCount();
		// Out-of-range indexes wrap in cyclic mode and are ignored otherwise. With 10 items, -3
		// becomes 7 and 12 becomes 2.
		if (item < 0 || item >= itemCount) {
			if (cyclic) {
				while (item < 0) {
					item += itemCount;
				}
				item %= itemCount;
			} else {
				return;
			}
		}
		if (item != currentItem) {
			if (animated) {
				int itemsToScroll = item - currentItem;
				if (cyclic) {
					// In cyclic mode the shorter way round is taken. With 10 items, current 1 and
					// target 9, the direct distance is 8 but scroll=10+1-9=2, so the wheel moves
					// -2 items.
					int scroll = itemCount + Math.min(item, currentItem) - Math.max(item, currentItem);
					if (scroll < Math.abs(itemsToScroll)) {
						itemsToScroll = itemsToScroll < 0 ? scroll : -scroll;
					}
				}
				// currentItem is not set here. It changes as the scroller's deltas reach
				// onScrollDelta.
				smoothScrollTo(itemsToScroll, 0);
			} else {
				scrollOffset = 0;

				int old = currentItem;
				currentItem = item;

				notifyScrolled(old, currentItem);

				invalidate();
			}
		}
	}

	public void setCurrentItem(int index) {
		scrollToItem(index, false);
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;

		invalidateItems(false);
	}

	/**
	 * With clearCache, recycled views, all children and the offset are dropped. Otherwise the
	 * recycler is asked to remove views using a default WheelItemFilter.
	 */
	public void invalidateItems(boolean clearCache) {
		if (clearCache) {
			recycle.clearViews();

			if (itemsLayout != null) {
				itemsLayout.removeAllViews();
			}
			scrollOffset = 0;
		} else {
			if (itemsLayout != null) {
				recycle.removeInvisibleViews(itemsLayout, firstItem, new WheelItemFilter());
			}
		}

		invalidate();
	}

	private int computeWidth(LinearLayout items) {
		if (items != null) {
			View v = items.getChildAt(0);
			if (v != null) {
				itemWidth = v.getMeasuredWidth();
			}
		}

		// The visible item count times the item width, less one fiftieth of an item: 60 px items
		// with 5 visible give 300-1=299.
		int width = itemWidth * visibleItems - itemWidth / 50;
		return Math.max(width, getSuggestedMinimumWidth());
	}

	/**
	 * Once nonzero, the cached width is returned. Before any child exists, this falls back to an
	 * even share of the view width.
	 */
	private int getItemWidth() {
		if (itemWidth != 0) {
			return itemWidth;
		}

		if (itemsLayout != null) {
			View child = itemsLayout.getChildAt(0);
			if (child != null) {
				itemWidth = child.getWidth();
				return itemWidth;
			}
		}

		return getWidth() / visibleItems;
	}

	/**
	 * The first argument is the available height. The layout is first measured freely. Then
	 * EXACTLY keeps the given size, AT_MOST keeps it only when it is below the layout's desired
	 * height, and any other mode takes the desired height.
	 */
	private int measureHeight(int width, int mode) {
		itemsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int h = itemsLayout.getMeasuredHeight();

		int result = width;

		if (mode != MeasureSpec.EXACTLY) {
			int desired = Math.max(h, getSuggestedMinimumHeight());

			if (mode == MeasureSpec.AT_MOST && width < desired) {
				result = width;
			} else {
				result = desired;
			}
		}

		// Re-measures the layout at exactly the chosen height so its measured height matches the
		// result.
		itemsLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(result, MeasureSpec.EXACTLY));

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Items are added before measuring so that the layout and computeWidth have a child to
		// size.
		prepareItems();

		int resultWidth = width;
		int resultHeight = height;

		resultHeight = measureHeight(resultHeight, heightMode);

		if (widthMode != MeasureSpec.EXACTLY) {
			int desired = computeWidth(itemsLayout);

			// AT_MOST takes the smaller of the desired and available widths, while UNSPECIFIED
			// takes the desired width.
			if (widthMode == MeasureSpec.AT_MOST) {
				resultWidth = Math.min(desired, resultWidth);
			} else {
				resultWidth = desired;
			}
		}

		setMeasuredDimension(resultWidth, resultHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems(r - l, b - t);
	}

	private void layoutItems(int width, int height) {
		itemsLayout.layout(0, 0, width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

		super.onDraw(canvas);

		int count = adapter == null ? 0 : adapter.getItemCount();
		if (count > 0) {
			buildItems();
			drawItems(canvas);
		}
	}

	private void drawItems(Canvas canvas) {
		canvas.save();

		int w = getItemWidth();
		// The current item's left edge is (currentItem-firstItem)*w, and adding (w-getWidth())/2
		// centers it. With w 60, width 300, current 5 and first 3, left is 120-120=0, which puts
		// item 5 at 120 to 180, around the center at 150.
		int left = (currentItem - firstItem) * w + (w - getWidth()) / 2;
		canvas.translate(-left + scrollOffset, 0);

		itemsLayout.draw(canvas);

		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getViewAdapter() == null) {
			return false;
		} else {
			float x = event.getX();
			// Touches that start in the horizontal padding are not consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN && (x < getPaddingLeft() || x > getWidth() - getPaddingRight())) {
				return false;
			}
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// A tap with no scroll running picks the item under the finger: the distance from
				// the center is rounded away from zero to whole items. With 60 px items in a 300
				// px view, x=250 gives (100+30)/60=2 steps, and x=170 gives 0, which does nothing.
				if (!isScrolling) {
					int delta = (int) event.getX() - getWidth() / 2;
					if (delta > 0) {
						delta += getItemWidth() / 2;
					} else {
						delta -= getItemWidth() / 2;
					}
					delta /= getItemWidth();

					int item = currentItem + delta;
					if (delta != 0 && isItemValid(item)) {
						scrollToItem(item, true);
						// Listeners get the selected index right away, before the animated scroll
						// finishes.
						notifyChanged(item);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (getParent() != null) {
					// Keeps a parent from taking over the gesture once the finger moves.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
		}

		// Every event, taps included, is also passed to the scroller, and the scroller's result is
		// returned.
		return scroller.onTouchEvent(event);
	}

	/**
	 * Turns the accumulated offset into item steps. Whole items give count, and a remainder beyond
	 * half an item adds one more step in the scroll direction. The non-cyclic case clamps to the
	 * first or last item.
	 */
	private void onScrollDelta(int delta) {
		scrollOffset += delta;

		int itemWidth = getItemWidth();
		int count = scrollOffset / itemWidth;

		// A positive offset shows earlier items, hence the subtraction.
		int pos = currentItem - count;
		int itemCount = adapter.getItemCount();

		int fixPos = scrollOffset % itemWidth;
		if (Math.abs(fixPos) <= itemWidth / 2) {
			fixPos = 0;
		}
		if (cyclic && itemCount > 0) {
			if (fixPos > 0) {
				pos--;
				count++;
			} else if (fixPos < 0) {
				pos++;
				count--;
			}

			while (pos < 0) {
				pos += itemCount;
			}
			pos %= itemCount;
		} else {
			// Without wrapping, the target is pinned to 0 or itemCount-1, and count is set to the
			// steps actually taken.
			if (pos < 0) {
				count = currentItem;
				pos = 0;
			} else if (pos >= itemCount) {
				count = currentItem - itemCount + 1;
				pos = itemCount - 1;
			} else if (pos > 0 && fixPos > 0) {
				pos--;
				count++;
			} else if (pos < itemCount - 1 && fixPos < 0) {
				pos++;
				count--;
			}
		}

		// scrollToItem resets scrollOffset, so the value is saved first. For example, with 60 px
		// items, offset 100 and current 5 of 10 without cycling, count is 1 and the remainder of
		// 40 exceeds 30, so pos becomes 3 and count becomes 2. After the jump, the offset is
		// 100-120=-20.
		int offset = scrollOffset;
		if (pos != currentItem) {
			scrollToItem(pos, false);
		} else {
			invalidate();
		}

		scrollOffset = offset - count * itemWidth;
		int width = getWidth();
		if (scrollOffset > width) {
			scrollOffset = scrollOffset % width + width;
		}
	}

	/**
	 * oldValue is an item count. The distance is that many item widths less the current offset, so
	 * -2 items of 60 px from offset 0 gives -120. newValue goes to the scroller unchanged.
	 */
	public void smoothScrollTo(int oldValue, int newValue) {
		int scroll = (oldValue * getItemWidth() - scrollOffset);
		scroller.startScroll(scroll, newValue);
	}

	/**
	 * Grows a window around currentItem two items at a time until it covers the view: 60 px items
	 * in 300 px give count 5, starting at currentItem-2. A nonzero offset adds one more item, on
	 * the left when the offset is positive. Returns null while the item width is 0.
	 */
	private WheelItemFilter getItemsRange() {
		int itemWidth = getItemWidth();
		int width = getWidth();
		if (itemWidth == 0) {
			return null;
		}

		int first = currentItem;
		int count = 1;

		while (count * itemWidth < width) {
			first--;
			count += 2; // items on both sides
		}

		if (scrollOffset != 0) {
			if (scrollOffset > 0) {
				first--;
			}
			count++;

			int offset = scrollOffset / width;
			first -= offset;
			count += Math.asin(offset);
		}
		return new WheelItemFilter(first, count);
	}

	/**
	 * Trims the layout to the range and then fills it. If firstItem lies inside the range, items
	 * are prepended down to the range start; otherwise firstItem jumps to the range start. Items
	 * are then appended until the child count reaches the range count. The result tells buildItems
	 * whether to re-measure and lay out.
	 */
	private boolean updateItems() {
		boolean mark = true;
		WheelItemFilter range = getItemsRange();

		if (itemsLayout != null) {
			int first = recycle.removeInvisibleViews(itemsLayout, firstItem, range);
			mark = firstItem != first;
			firstItem = first;
		} else {
			ensureLayout();
			mark = true;
		}

		if (!mark) {
			// rebuild as well when the layout no longer matches the range
			mark = (firstItem != range.getFirst()) || (itemsLayout.getChildCount() != range.getCount());
		}

		if (firstItem > range.getFirst() && firstItem <= range.getLast()) {
			for (int i = firstItem - 1; i >= range.getFirst(); i--) {
				if (addItemView(i, true)) {
					firstItem = i;
				} else {
					break;
				}
			}
		} else {
			firstItem = range.getFirst();
		}

		int first = firstItem;
		for (int childCount = itemsLayout.getChildCount(); childCount < range.getCount(); childCount++) {
			// Failed adds while the layout is still empty mean the leading indexes are invalid, so
			// the recorded first item moves past them.
			if (!addItemView(firstItem + childCount, false) && itemsLayout.getChildCount() == 0) {
				first++;
			}
		}
		firstItem = first;

		return mark;
	}

	private void buildItems() {
		if (updateItems()) {
			measureHeight(getHeight(), MeasureSpec.EXACTLY);
			layoutItems(getWidth(), getHeight());
		}
	}

	private void ensureLayout() {
		if (itemsLayout == null) {
			itemsLayout = new LinearLayout(getContext());
			itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
	}

	/**
	 * Inserts each item at position 0, from currentItem+visibleItems/2 down to
	 * currentItem-visibleItems/2, so the children end up in ascending order and firstItem is the
	 * lowest index added. With 5 visible at item 0 without cycling, it adds 2, 1 and 0 and skips
	 * -1 and -2.
	 */
	private void prepareItems() {
		if (itemsLayout != null) {
			recycle.removeInvisibleViews(itemsLayout, firstItem, new WheelItemFilter());
		} else {
			ensureLayout();
		}

		int num = visibleItems / 2;
		for (int i = currentItem + num; i >= currentItem - num; i--) {
			if (addItemView(i, true)) {
				firstItem = i;
			}
		}
	}

	private boolean addItemView(int index, boolean first) {
		View view = getItemView(index);
		if (view != null) {
			if (first) {
				itemsLayout.addView(view, 0);
			} else {
				itemsLayout.addView(view);
			}

			return true;
		}

		return false;
	}

	/**
	 * In cyclic mode any index is valid once the adapter has items, because getItemView wraps it.
	 */
	private boolean isItemValid(int index) {
		int count = adapter == null ? 0 : adapter.getItemCount();
		return count > 0 && (cyclic || index >= 0 && index < count);
	}

	private View getItemView(int index) {
		int count = adapter == null ? 0 : adapter.getItemCount();
		if (count == 0) {
			return null;
		} else if (!isItemValid(index)) {
			return null;
		} else {
			// Wraps into range: with 10 items, -3 becomes 7 and 13 becomes 3.
			while (index < 0) {
				index += count;
			}
		}
		index %= count;
		// Hands the recycler's view to the adapter for reuse.
		return adapter.getItemView(index, recycle.getRecycledView(), itemsLayout);
	}
}
