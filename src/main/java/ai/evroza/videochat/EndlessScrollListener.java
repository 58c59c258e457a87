/*
 * Requests the next page for a RecyclerView laid out by a LinearLayoutManager. onScrolled
 * remembers whether the latest scroll step moved down, and onScrollStateChanged calls onLoadMore
 * when scrolling stops with the last item fully visible after such a step.
 */
package ai.evroza.videochat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private boolean scrolledDown = false;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // request more once scrolling down stops at the last item
        if (newState == RecyclerView.SCROLL_STATE_IDLE
                && linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.getItemCount() - 1
                && scrolledDown) {

            onLoadMore();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only the last step counts, so a final upward nudge cancels the request.
        scrolledDown = dy > 0;
    }

    public abstract void onLoadMore();
}
