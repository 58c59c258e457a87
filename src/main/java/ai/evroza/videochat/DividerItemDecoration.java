/*
 * Paints divider drawables between RecyclerView items and reserves space for them. getItemOffsets
 * uses the span count and an item's adapter position to decide whether it sits in the last row or
 * last column, and reserves a right gap, a bottom gap or both. onDraw then paints, for each
 * visible child, one strip below it and one to its right, sized by the drawable's intrinsic width
 * and height.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;

    private int dividerWidth;

    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        this.divider = divider;
        dividerWidth = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Both passes run over every visible child, so each item gets a bottom strip and a right
        // strip whatever its position.
        drawHorizontal(c, parent);
        drawVertical(c, parent);
    }

    /**
     * Returns the grid's span count, or -1 when the layout manager is neither a grid nor a
     * staggered grid.
     */
    private int getSpanCount(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {

            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getLeft() - params.leftMargin;
            // The extra intrinsic width carries the bottom strip past the child's right edge,
            // filling the corner where it meets the right strip.
            final int right = child.getRight() + params.rightMargin
                    + divider.getIntrinsicWidth();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            // The right strip starts after the child's right margin and runs its full height
            // including top and bottom margins.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * 判断是否是最后一列
     */
    private boolean isLastColumn(RecyclerView parent, int pos, int spanCount,
                                 int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {

            // An item is in the last column when pos + 1 is a multiple of spanCount; with span 3
            // that is positions 2, 5 and 8.
            if ((pos + 1) % spanCount == 0)// 实际上可以整除
            {
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            // In a horizontal staggered grid rows and columns swap roles, so the last-group test
            // below serves as the last-column test.
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if ((pos + 1) % spanCount == 0)// 实际上可以整除
                {
                    return true;
                }
            } else {

                // Example: 10 items, span 3: threshold 10 - 1 = 9, so only pos 9 matches. When
                // childCount is a multiple of spanCount, the last spanCount positions match.
                int lastCount = childCount % spanCount == 0 ? spanCount : childCount % spanCount;
                if (pos >= childCount - lastCount)
                    return true;
            }
        }
        return false;
    }

    /**
     * 判断是否是最后一行
     */
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount,
                              int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Example: 10 items, span 3: 10 - 1 = 9, so only pos 9 counts as the last row. With 9
            // items the threshold is 6, so pos 6 to 8 do.
            int lastCount = childCount % spanCount == 0 ? spanCount : childCount % spanCount;
            if (pos >= childCount - lastCount)
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {

            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                int lastCount = childCount % spanCount == 0 ? spanCount : childCount % spanCount;
                if (pos >= childCount - lastCount)
                    return true;
            } else {
                // In a horizontal staggered grid each span is a row, so every spanCount-th
                // position ends a column and counts as the last row.
                if ((pos + 1) % spanCount == 0)
                    return true;
            }
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition,
                               RecyclerView parent) {
        int spanCount = getSpanCount(parent);
        // childCount here is the adapter's full item count, not the visible children, so positions
        // are measured against the whole list.
        int childCount = parent.getAdapter().getItemCount();
        // The last-row test is checked first: an item in both the last row and the last column
        // gets only the right gap.
        if (isLastRow(parent, itemPosition, spanCount, childCount)) {
            // Last-row items get no bottom gap, only room on the right for the vertical strip.
            outRect.set(0,0,divider.getIntrinsicWidth(),0);
        } else if (isLastColumn(parent, itemPosition, spanCount, childCount)) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            // Ordinary items get both gaps, matching the right and bottom strips onDraw paints.
            outRect.set(0,0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
        }
    }
}
