package ai.evroza.videochat;

import android.view.View;

/**
 * A row of the chats list that wraps its own view and follows the list's lifecycle (start, pause,
 * destroy) for the banners it shows.
 */
public abstract class AbstractItemHolder {
    public final View itemView;

    protected AbstractItemHolder(View itemView) {
        if (itemView == null) {
            throw new IllegalArgumentException("itemView may not be null");
        }
        this.itemView = itemView;
    }

    public abstract void bind(MainBannerItem item, int position);

    public void onStart() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
