/*
 * Backs the two-column staggered grid of search results. The fragment fills the first page through
 * showResults. Its scroll listener calls loadMoreIfIdle, which runs loadMore on an IO thread to
 * fetch the next page and appends it on the main thread. maxLoadedIndex records the deepest
 * position bound, while endReached and loading stop further fetches. reset clears all of this when
 * search mode ends or a search returns nothing.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalveno.ui.giffy.GiffyImageCell;
import com.dalveno.ui.giffy.api.GifImage;
import com.dalveno.ui.giffy.api.GifInfo;

import java.util.List;

public class GiffySearchAdapter extends GiffyAdapter implements View.OnClickListener {

    /**
     * Static, so it is shared by all instances. It is overwritten from a dimension resource in
     * each constructor and used as every cell's top and left margin.
     */
    private static int itemMargin = -1;
    String query;
    /**
     * The highest position bound so far. It drives both the paging trigger and hasItemAt.
     */
    int maxLoadedIndex = 0;
    boolean endReached = false;
    boolean loading = false;

    public GiffySearchAdapter(Activity activity, Handler workerHandler, GiffySearchFragment fragment, RecyclerView recycler) {

        super(activity, workerHandler, fragment, recycler);
        itemMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.dj);
    }

    public void setQuery(String query) {

        this.query = query;
    }

    /**
     * Nothing to preload. Results arrive only through showResults and loadMore.
     */
    @Override
    public boolean loadData() {
        return true;
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    @Override
    public GiffyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final GiffyImageCell cellView = new GiffyImageCell(activity);
        cellView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new GiffyViewHolder(cellView, randomPlaceholderColor());
    }

    @Override
    public void onBindViewHolder(GiffyViewHolder holder, int position) {

        GifInfo gifInfo = gifs.get(position);
        holder.position = position;
        holder.gifInfo = gifInfo;

        GifImage image = gifInfo.images.fixedWidth;
        GiffyImageCell cellView = (GiffyImageCell)holder.cellView;
        cellView.setTag(holder);

        // layout params
        final int screenWdith = ScreenUtils.getScreenWidth();
        int itemHeight;
        // An unknown size falls back to 7/16 of the screen width. For example, a 1080px screen
        // gives 472px.
        if (image.width == 0 || image.height == 0) {
            itemHeight = screenWdith * 7 / 16;
        } else {
            // Scales the image to half the screen width, one column of two. For example, on a
            // 1080px screen a 200x150 image gives 150*1080/2/200 = 405px tall.
            itemHeight = image.height * screenWdith / 2 / image.width;
        }

        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                itemHeight);
        layoutParams.topMargin = itemMargin;
        layoutParams.leftMargin = itemMargin;
        cellView.setLayoutParams(layoutParams);
        cellView.bind(holder, this);

        // keep track of the index
        maxLoadedIndex = Math.max(position, maxLoadedIndex);
    }

    public void loadMoreIfIdle(final RecyclerView recyclerView, final int newState) {

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Loads only once scrolling stops, no load is running, the end is not reached, and
            // fewer than 5 items lie beyond the deepest bound position. For example, with
            // maxLoadedIndex 20 and 24 items, 24 < 25 triggers a load.
            if (!endReached && !loading && gifs.size() < maxLoadedIndex + 5) { // waits for 5 items
                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {

                        // startIdx is used only for the hasItemAt check and logging. The request
                        // offset inside loadMore is gifs.size().
                        int startIdx = gifs.size() + 25;
                        loadMore(startIdx, false);
                    }
                });
            }
        }
    }

    /**
     * Synchronized, so only one fetch per adapter runs at a time. Returns true when it skips
     * (index already covered, empty query, offline) or when a failed fetch finds the network down.
     * Returns false after posting results, marking the end, or catching an exception.
     */
    synchronized boolean loadMore(final int idx, boolean preemptive) {

        FileLogger.info("start loading more: " + idx);

        // never load twice
        if (hasItemAt(idx)) {
            return true;
        }

        if (TextUtils.isEmpty(query)) {
            return true;
        }

        if (!NetworkMonitor.isConnected()) {
            return true;
        }

        try {
            loading = true;

            GiphyInfo info = null;
            try {
                // Requests 30 results, using the current list size as the offset. A failure leaves
                // info null and falls through to the checks below.
                info = GiphyApi.search(query, 30, gifs.size());
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed to search gif", e);
            }

            if (info != null && info.gifs != null && info.gifs.size() > 0) {

                final GiphyInfo giphyInfo = info;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {

                        if (activity == null || activity.isFinishing()) {

                            return ;
                        }

                        int startIdx = gifs.size();
                        gifs.addAll(giphyInfo.gifs);
                        notifyItemRangeInserted(startIdx, giphyInfo.gifs.size());
                    }
                });

                return false;
            }

            // An empty reply while still online means there are no more pages. While offline,
            // endReached stays false, so a later idle scroll retries.
            if (NetworkMonitor.isConnected()) {
                endReached = true;
                return false;
            }

        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed to load message: " + idx + ", preemptive loading: " + preemptive , e);
            return false;
        } finally {

            // Clears the flag on every exit path, including the early returns and exceptions
            // above.
            loading = false;
        }

        return true;
    }

    boolean hasItemAt(int idx) {

        // Any index at or below maxLoadedIndex counts as present, even if the list holds fewer
        // items.
        if (idx <= maxLoadedIndex) {
            return true;
        }

        return gifs.size() > idx;
    }

    public void onScrolled(RecyclerView view, int dx, int dy) {

    }

    public void setEndReached(boolean end) {

        this.endReached = end;
    }

    public void showResults(List<GifInfo> list) {

        // After clear, oldSize is always 0, so the range insert covers the whole new list.
        gifs.clear();
        int oldSize = gifs.size();
        gifs.addAll(list);
        notifyDataSetChanged();
        notifyItemRangeInserted(oldSize, gifs.size());
    }

    /**
     * Also resets the paging state, so a new query starts from scratch. Items are removed one at a
     * time from the front, followed by a single range-removed notification.
     */
    public void reset() {

        maxLoadedIndex = 0;
        query = "";
        loading = false;
        endReached = false;
        int oldSize = gifs.size();

        if (oldSize > 0) {
            for (int i = 0; i < oldSize; i++) {
                gifs.remove(0);
            }
            notifyItemRangeRemoved(0, oldSize);
        }
    }
}
