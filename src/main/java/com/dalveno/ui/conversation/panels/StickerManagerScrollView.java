/*
 * Shows a horizontally scrolling row of sticker tab icons and keeps the selected one highlighted
 * and in view. onFinishInflate inflates a layout as the scroll view's only child and takes from it
 * the container that holds the tabs, so the view must be inflated before tabs are added.
 * addSticker and removeSticker keep the container's children and the list of tab keys in step. A
 * click reads the StickerTab stored in the clicked view's tag, tells the listener the tab index
 * and then calls setCurrentItem, which highlights that child and scrolls toward it.
 */
package com.dalveno.ui.conversation.panels;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.StickerPagerAdapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerManagerScrollView extends HorizontalScrollView implements View.OnClickListener {

    private LinearLayout rootLayout;
    private LinearLayout itemContainer;
    private OnTabChangeListener tabChangeListener;
    private int itemWidth = -1;
    /**
     * Reused by every setCurrentItem call to read the view's on-screen bounds.
     */
    Rect visibleRect = new Rect();
    /**
     * Tab keys in the order they were added. addSticker does not check for duplicates.
     */
    private List<String> stickerIds = new ArrayList<String>();

    public StickerManagerScrollView(Context context) {
        super(context);
    }

    public StickerManagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerManagerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StickerManagerScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rootLayout = (LinearLayout) inflate(getContext(), R.layout.sd, null);
        addView(rootLayout);
        itemContainer = (LinearLayout) rootLayout.findViewById(R.id.ajs);
        // Every tab is laid out at this fixed width, and setCurrentItem's scroll arithmetic
        // depends on that.
        itemWidth = getResources().getDimensionPixelSize(R.dimen.du);
    }

    public void addSticker(StickerPagerAdapter.StickerTab data) {
        addSticker(data, -1);
    }

    /**
     * Both the icon and its frame carry the tab data as their tag and use this listener, so a
     * click on either one selects the tab. An insertAt of -1 appends the tab; any other value is
     * used as the child index.
     */
    public void addSticker(StickerPagerAdapter.StickerTab data, int insertAt) {
        stickerIds.add(data.tabKey);
        FrameLayout itemLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.k_, null);

        ImageView iconView = (ImageView)itemLayout.findViewById(R.id.a26);
        iconView.setImageDrawable(data.icon);
        iconView.setOnClickListener(this);
        iconView.setTag(data);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        itemLayout.setTag(data);
        itemLayout.setOnClickListener(this);

        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                itemWidth, LayoutParams.MATCH_PARENT);
        itemLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        itemLayout.setLayoutParams(itemLayoutParams);

        if (insertAt == -1) {
            itemContainer.addView(itemLayout);
        } else {
            itemContainer.addView(itemLayout, insertAt);
        }
    }

    public boolean containsSticker(String stickerId) {
        return stickerIds.contains(stickerId);
    }

    /**
     * Finds the first child whose tag equals data. If no child matches, nothing is removed and 0
     * is returned, the same value as a match at the first child. The key is taken from stickerIds
     * in either case.
     */
    public int removeSticker(StickerPagerAdapter.StickerTab data) {
        View removedView = null;
        int count = itemContainer.getChildCount();
        int index = 0;
        for (int i = 0; i < count; i ++) {
            View child = itemContainer.getChildAt(i);
            if (child != null) {
                Object tag = child.getTag();
                FileLogger.info("tag:" + tag + ", data:" + data);
                if (tag != null && tag instanceof StickerPagerAdapter.StickerTab &&
                        tag.equals(data)) {
                    removedView = child;
                    index = i;
                    break;
                }
            }
        }
        FileLogger.info("removedView:" + removedView);
        if (removedView != null) {
            itemContainer.removeView(removedView);
        }
        stickerIds.remove(data.tabKey);
        return index;
    }

    @Override
    public void onClick(View v) {
        StickerPagerAdapter.StickerTab tabData = (StickerPagerAdapter.StickerTab)v.getTag();
        if (tabData != null) {
            if (tabChangeListener != null) {
                tabChangeListener.onTabSelected(tabData.tabIndex);
            }
            setCurrentItem(tabData.tabIndex);
        }
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    /**
     * Takes a child index. An index with no child changes nothing.
     */
    public void setCurrentItem(int index) {
        View currentItem = itemContainer.getChildAt(index);
        if (currentItem != null) {
            currentItem.setBackgroundColor(getResources().getColor(R.color.c9));
            getGlobalVisibleRect(visibleRect);
            int visibleWidth = (visibleRect.right - visibleRect.left);
            // Right edge of the tab in content pixels, since every tab is itemWidth wide.
            int visibleX = (index + 1) * itemWidth;
            // Example with itemWidth 100, visible width 500, scrollX 0 and index 5: the edge is
            // 600, and 500 < 700, so the view scrolls to 100 and shows 100..600. The last tab gets
            // one more itemWidth so the row scrolls fully to its end.
            if ((getScrollX() + visibleWidth) < (visibleX + itemWidth)) {
                visibleX = visibleX - visibleWidth;
                if (index == itemContainer.getChildCount() - 1) {
                    visibleX += itemWidth;
                }
                smoothScrollTo(visibleX, 0);
            }
            else if ((visibleX - getScrollX()) < itemWidth * 2) {
                visibleX = visibleX - itemWidth;
                if (index == 0) {
                    visibleX -= itemWidth;
                }
                smoothScrollTo(visibleX, 0);
            }
            int count = itemContainer.getChildCount();
            for (int i = 0; i < count; i ++) {
                View child = itemContainer.getChildAt(i);
                // Children whose id is aju or ajw always get the d5 background, even when one of
                // them is the current item. All other children get it unless they are the current
                // item.
                if (child.getId() != R.id.aju && child.getId() != R.id.ajw) {
                    if (child != currentItem) {
                        child.setBackgroundResource(R.drawable.d5);
                    }
                } else {
                    child.setBackgroundResource(R.drawable.d5);
                }
            }
        }
    }

    public interface OnTabChangeListener {
        public void onTabSelected(int index);
    }
}
