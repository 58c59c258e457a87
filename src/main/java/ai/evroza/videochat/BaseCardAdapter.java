package ai.evroza.videochat;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

/**
 * Card Adapter的基类, 各方法均为空的默认实现.
 *
 * @param <VH> the ViewHolder class.
 */
public abstract class BaseCardAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {


    /**
     * By default no item view is accepted for any filter type.
     */
    public boolean accepts(DiscoveryItemView itemView,
                           int filterType) {
        return false;
    }

    public void onDialogShown(Dialog dialog) {
        // do nothing
    }

    public void onReset() {
        // do nothing
    }

    /**
     * Selection mode stays off unless a subclass overrides this.
     */
    public boolean isSelectionMode() {
        return false;
    }
}
