/*
 * Draws a fast-scroll strip with a draggable handle and a title bubble, linked to one RecyclerView
 * or one YCListView at a time. Scroll callbacks from the linked list move the handle to match the
 * scroll offset, show it while scrolling, and start a 500 ms timer that fades it out once
 * scrolling stops. Dragging the handle works the other way: the finger's y becomes a proportion of
 * the item count, the list jumps there, and the bubble shows that item's section title from the
 * adapter. The hideScheduled flag and two shared animator listeners coordinate the fade-in and
 * fade-out animations, so that a fade interrupted by new activity does not leave the handle
 * hidden.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ViewUtils2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public class YCFastScroller extends LinearLayout {

    /**
     * Must be implemented by the RecyclerView adapter, or by the adapter passed to
     * YCListView.setAdapter, because setScrollViewPosition casts to it without a check; an empty
     * or null title hides the bubble.
     */
    public interface SectionTitleProvider {
        String getSectionTitle(final int position);
    }

    private RecyclerView recyclerView = null;
    private YCListView listView = null;
    private TextView bubbleView;
    private View handleView;
    /**
     * Height from onSizeChanged; every thumb and scroll proportion is measured against it.
     */
    private int viewHeight;

    private ObjectAnimator bubbleAnimator = null;
    private AnimatorListenerAdapter bubbleAnimatorListener = null;

    private ObjectAnimator handleAnimator = null;
    private AnimatorListenerAdapter handleAnimatorListener = null;

    /**
     * True from the moment hideHandle() runs until its fade-out finishes, which lets showHandle()
     * tell a fading handle from a fully shown one.
     */
    private boolean hideScheduled = false;

    private RecyclerView.OnScrollListener recyclerScrollListener = null;
    private AbsListView.OnScrollListener listViewScrollListener = null;

    private Runnable hideRunnable = null;

    public YCFastScroller(Context context) {
        super(context);
        initView(context);
    }

    public YCFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public YCFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public YCFastScroller(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    // init
    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The handle and bubble are found only here, so when this view is built in code rather
        // than inflated from XML, both stay null.
        inflater.inflate(R.layout.oc, this, true);
        bubbleView = (TextView) findViewById(R.id.ayd);
        handleView = findViewById(R.id.ayc);
    }

    // set recycler view to store view info and update scroller status
    public void setRecyclerView(RecyclerView recyclerView) {
        // Only one source is tracked at a time: attaching a RecyclerView drops any YCListView, and
        // setListView does the reverse.
        if(this.listView != null) {
            this.listView.setOnScrollListener(null);
            this.listView = null;
        }
        if(this.recyclerView != recyclerView) {
            // detach from the old one
            if(this.recyclerView != null) {
                // getRecyclerScrollListener() returns the same cached instance each time, so this
                // removal matches the earlier add.
                this.recyclerView.removeOnScrollListener(getRecyclerScrollListener());
            }
            this.recyclerView = recyclerView;
            // attach to the new one
            if(this.recyclerView != null) {
                this.recyclerView.addOnScrollListener(getRecyclerScrollListener());
            }
        }
    }

    // set list view to store view info and update scroller status
    public void setListView(YCListView listView) {
        if(this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(getRecyclerScrollListener());
            this.recyclerView = null;
        }
        if(this.listView != listView) {
            // detach from the old one
            if(this.listView != null) {
                this.listView.setOnScrollListener(null);
            }
            this.listView = listView;
            // attach to the new one
            if(this.listView != null) {
                // YCListView appends this listener to its own list instead of replacing the
                // others, so other scroll listeners on that list keep working.
                this.listView.setOnScrollListener(getListViewScrollListener());
            }
        }
    }

    // listener
    private RecyclerView.OnScrollListener getRecyclerScrollListener() {
        if(recyclerScrollListener == null) {
            recyclerScrollListener = new RecyclerView.OnScrollListener() {
                // Null until the first scroll-state change, so onScrolled calls from layout or
                // from scrolls driven by code before any gesture never show the handle; false
                // while a scroll is in progress and true once it is idle.
                private Boolean settled = null;

                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    updateThumbPosition();
                    // scroll event notification when drag
                    if(settled != null && settled == false) {
                        // Showing again on each scroll step also cancels any hide timer that is
                        // pending.
                        showHandle();
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Idle starts the 500 ms hide timer; any other state shows the handle at once.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // state change
                        settled = true;
                        // restart hide timer
                        scheduleHide();

                    } else {
                        // state change
                        settled = false;
                        // show self
                        showHandle();
                    }
                }
            };
        }
        return recyclerScrollListener;
    }

    private AbsListView.OnScrollListener getListViewScrollListener() {
        if(listViewScrollListener == null) {
            listViewScrollListener = new AbsListView.OnScrollListener() {
                private Boolean settled = null;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // state change
                        settled = true;
                        // restart hide timer
                        scheduleHide();
                    } else {
                        // state change
                        settled = false;
                        // show self
                        showHandle();
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int first, int count, int total) {
                    updateThumbPosition();
                    // scroll event notification when drag
                    if(settled != null && settled == false) {
                        showHandle();
                    }
                }
            };
        }
        return listViewScrollListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached for all later position math, and the thumb is then placed for the new size.
        viewHeight = h;
        updateThumbPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle's column, measured from its x without translation,
                // return false, so the press goes to the views beneath.
                if (event.getX() < (handleView.getX() - ViewUtils2.getTranslationX(handleView))) {
                    return false;
                }

                // Cancelling a bubble fade-out fires its listener, which marks the bubble
                // INVISIBLE, so the check below then fades it back in.
                if (bubbleAnimator != null) {
                    bubbleAnimator.cancel();
                }

                if (bubbleView != null && bubbleView.getVisibility() == View.INVISIBLE) {
                    showBubble();
                }

                showHandle();
                // While the handle is selected, updateThumbPosition() ignores scroll callbacks, so
                // the handle follows the finger and not the list's resulting scroll.
                handleView.setSelected(true);
            // ACTION_DOWN has no break and falls through to here, so the press itself also places
            // the handle and scrolls the list.
            case MotionEvent.ACTION_MOVE:
                final float y = event.getY();
                // The handle is moved first because setScrollViewPosition() reads its new Y to
                // detect the top and bottom ends.
                setTrackerAndScrollerBarPosition(y);
                setScrollViewPosition(y);
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                handleView.setSelected(false);
                hideBubble();
                scheduleHide();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(recyclerView != null) {
            recyclerView.removeOnScrollListener(recyclerScrollListener);
            recyclerView = null;
        }
    }

    private void setScrollViewPosition(float y) {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            int itemCount = adapter.getItemCount();
            if (itemCount == 0) {
                return;
            }
            // The ends are pinned: a handle at Y 0 maps to 0, and one within 5 px of the bottom
            // maps to 1. Example: viewHeight 1000, 50 items and a finger at y 420 give 0.42 and
            // position 21; a handle at Y 900 with height 100 gives 1 and position 50, clamped to
            // 49.
            float proportion = (handleView.getY() == 0)
                    ? 0f
                    : ((handleView.getY() + handleView.getHeight() >= viewHeight - 5))
                                ? 1f
                                : y / (float) viewHeight;
            int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
            String title = ((SectionTitleProvider) adapter).getSectionTitle(targetPos);
            if (bubbleView != null) {
                if (TextUtils.isEmpty(title)) {
                    if(bubbleView.getVisibility() != View.INVISIBLE) {
                        bubbleView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if(bubbleView.getVisibility() != VISIBLE) {
                        bubbleView.setVisibility(VISIBLE);
                    }
                    bubbleView.setText(title);
                }
            }
        } else if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) {
                return;
            }
            // This count includes any header and footer rows of a HeaderViewListAdapter, while
            // titles are taken from the unwrapped source adapter.
            int itemCount = adapter.getCount();
            float proportion = (handleView.getY() == 0)
                    ? 0f
                    : ((handleView.getY() + handleView.getHeight() >= viewHeight - 5))
                        ? 1f
                        : y / (float) viewHeight;
            final int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));
            // Duration 0, so the list lands on the target without a visible glide.
            listView.smoothScrollToPositionFromTop(targetPos, 0, 0);
            int headers = 0;
            int footers = 0;
            if (adapter instanceof HeaderViewListAdapter) {
                headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
                footers = ((HeaderViewListAdapter) adapter).getFootersCount();
            }
            int dataCount = itemCount - headers - footers;
            // Example: 2 headers, 1 footer and 20 rows give 17 data items, and target 1 maps to
            // data index -1, clamped to 0. With no data items the title is null and the bubble is
            // hidden.
            String title = (dataCount > 0)
                    ? ((SectionTitleProvider) listView.getSourceAdapter()).getSectionTitle(clamp(0, dataCount - 1, targetPos - headers))
                    : null;
            if (bubbleView != null) {
                if (TextUtils.isEmpty(title)) {
                    if(bubbleView.getVisibility() != View.INVISIBLE) {
                        bubbleView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if(bubbleView.getVisibility() != VISIBLE) {
                        bubbleView.setVisibility(VISIBLE);
                    }
                    bubbleView.setText(title);
                }
            }
        }
    }

    private int clamp(int min, int max, int value) {
        // When min exceeds max, for example 0 and -1, the result is max.
        return Math.min(Math.max(min, value), max);
    }

    private void updateThumbPosition() {
        if(bubbleView == null) {
            return;
        }
        // Selected means the user is dragging, so only the finger moves the handle.
        if(handleView.isSelected()) {
            return;
        }
        int offset = 0;
        int range = 0;
        if (recyclerView != null) {
            offset = recyclerView.computeVerticalScrollOffset();
            range = recyclerView.computeVerticalScrollRange();
        } else if(listView != null) {
            offset = listView.computeVerticalScrollOffset();
            range = listView.computeVerticalScrollRange();
        } else {
            return;
        }
        // The scroll offset is divided by the scrollable distance and mapped to a y in this view:
        // offset 500, range 3000 and viewHeight 1000 give 500 / 2000 = 0.25 and y 250.
        float proportion = (float) offset / ((float) range - viewHeight);
        setTrackerAndScrollerBarPosition(viewHeight * proportion);
    }

    private void setTrackerAndScrollerBarPosition(float y) {
        int handleHeight = handleView.getHeight();
        // The handle is centered on y and kept inside the view: with height 100 and y 30 the
        // target is -20, which is clamped to 0.
        handleView.setY(clamp(0, viewHeight - handleHeight, (int) (y - handleHeight/2)));
        if (bubbleView != null) {
            int bubbleHeight = bubbleView.getHeight();
            // The bubble's bottom sits at y, kept at least half the handle's height above the
            // bottom.
            bubbleView.setY(clamp(0, viewHeight - bubbleHeight - handleHeight/2, (int) (y - bubbleHeight)));
        }
    }

    private void showBubble() {
        if(bubbleView == null) {
            return;
        }
        bubbleView.setVisibility(VISIBLE);
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        // A 100 ms fade-in with no end listener, so the bubble simply stays visible.
        bubbleAnimator = ObjectAnimator.ofFloat(bubbleView, "alpha", 0f, 1f).setDuration(100);
        bubbleAnimator.start();
    }

    private void hideBubble() {
        if(bubbleView == null) {
            return;
        }
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        bubbleAnimator = ObjectAnimator.ofFloat(bubbleView, "alpha", 1f, 0f).setDuration(100);
        // The shared listener sets the bubble INVISIBLE when this fade ends or is cancelled.
        addBubbleListener();
        bubbleAnimator.start();
    }

    private void showHandle() {
        if(handleView == null) {
            return;
        }
        cancelHide();
        // Already fully shown with no fade-out running, so there is nothing to do. A running
        // fade-out leaves the handle VISIBLE with hideScheduled true; it is cancelled and replaced
        // by a fade-in from alpha 0.
        if(hideScheduled == false && handleView.getVisibility() == View.VISIBLE) {
            return;
        }
        handleView.setVisibility(View.VISIBLE);
        if (handleAnimator != null) {
            handleAnimator.cancel();
        }
        hideScheduled = false;
        handleAnimator = ObjectAnimator.ofFloat(handleView, "alpha", 0f, 1f).setDuration(200);
        handleAnimator.start();
    }

    private void scheduleHide() {
        // getHideRunnable() first removes any pending hide, so repeated idle events restart the
        // 500 ms delay instead of queueing several hides.
        postDelayed(getHideRunnable(), 500);
    }

    private void cancelHide() {
        removeCallbacks(hideRunnable);
    }

    private Runnable getHideRunnable() {
        cancelHide();
        if(hideRunnable == null) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    hideHandle();
                }
            };
        }
        return hideRunnable;
    }

    private void hideHandle() {
        // Set before the checks, so it is true even when no fade-out starts.
        hideScheduled = true;
        if(handleView == null) {
            return;
        }
        if(handleView.getVisibility() == View.INVISIBLE) {
            return;
        }
        if (handleAnimator != null) {
            handleAnimator.cancel();
        }
        handleAnimator = ObjectAnimator.ofFloat(handleView, "alpha", 1f, 0f).setDuration(300);
        addHandleListener();
        handleAnimator.start();
    }

    private void addBubbleListener() {
        if(bubbleAnimatorListener == null) {
            bubbleAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bubbleView.setVisibility(View.INVISIBLE);
                    bubbleAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // A cancelled bubble fade also ends with the bubble hidden and the animator
                    // reference cleared.
                    bubbleView.setVisibility(View.INVISIBLE);
                    bubbleAnimator = null;
                }
            };
        }
        bubbleAnimator.addListener(bubbleAnimatorListener);
    }

    private void addHandleListener() {
        if(handleAnimatorListener == null) {
            handleAnimatorListener = new AnimatorListenerAdapter() {
                // Animator.cancel() calls onAnimationCancel and then onAnimationEnd; this flag
                // stops a cancelled fade-out, such as one interrupted by showHandle(), from hiding
                // the handle.
                boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // One listener instance is reused for every fade-out, so the flag is reset at
                    // each start.
                    cancelled = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if(cancelled == false) {
                        handleView.setVisibility(View.INVISIBLE);
                        handleAnimator = null;
                        hideScheduled = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    cancelled = true;
                }
            };
        }
        handleAnimator.addListener(handleAnimatorListener);
    }
}
