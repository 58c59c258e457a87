package ai.evroza.videochat;

import android.view.View;
import android.widget.LinearLayout;

import com.dalveno.video.ui.wheel.YcWheelView;

import java.util.LinkedList;
import java.util.List;

public class WheelRecycler {

    // wheel view instance
    private YcWheelView wheelView;

    // cached views
    private List<View> recycledViews;
    private List<View> unusedViews;

    // constructor
    public WheelRecycler(YcWheelView wheelView) {
        this.wheelView = wheelView;
    }

    /**
     * Recycles items from specified layout.
     * There are saved only items not included to specified range.
     * All the cached items are removed from original layout.
     *
     * @param layout     the layout containing items to be cached
     * @param firstItem  the number of first item in layout
     * @param filter    the filter
     * @return the new value of first item number
     */
    public int removeInvisibleViews(LinearLayout layout, int firstItem, WheelItemFilter filter) {
        int index = 0;
        int newFirstItem = firstItem;
        while (index < layout.getChildCount()) {
            if (!filter.isValid(firstItem)) {
                recycleView(layout.getChildAt(index), firstItem);
                layout.removeViewAt(index);
                if (index == 0) { // first item
                    newFirstItem++;
                }
            } else {
                index++;
            }
            firstItem++;
        }
        return newFirstItem;
    }

    /**
     * Gets item view
     *
     * @return the cached view
     */
    public View getRecycledView() {
        return pollFirst(recycledViews);
    }

    // Clears all views
    public void clearViews() {
        if (recycledViews != null) {
            recycledViews.clear();
        }
        if (unusedViews != null) {
            unusedViews.clear();
        }
    }

    /**
     * Adds view to specified cache. Creates a cache list if it is null.
     *
     * @param view the view to be cached
     * @param cache the cache list
     * @return the cache list
     */
    private List<View> addToList(View view, List<View> cache) {
        if (cache == null) {
            cache = new LinkedList<View>();
        }

        cache.add(view);
        return cache;
    }

    /**
     * Adds view to cache. Determines view type (recycled or unused view)
     *
     * @param view the view to be cached
     * @param index the index of view
     */
    private void recycleView(View view, int index) {
        int count = wheelView.getViewAdapter().getItemCount();

        if ((index < 0 || index >= count) && !wheelView.isCyclic()) {
            // view is invisible outside the wheel
            unusedViews = addToList(view, unusedViews);
        } else {
            while (index < 0) {
                index = count + index;
            }
            index %= count;
            recycledViews = addToList(view, recycledViews);
        }
    }

    /**
     * Removes view from specified cache
     *
     * @param cache the cache
     * @return the first view in cache.
     */
    private View pollFirst(List<View> cache) {
        if (cache == null || cache.size() <= 0) {
            return null;
        }

        View view = cache.get(0);
        cache.remove(0);
        return view;
    }

}
