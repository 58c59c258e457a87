/*
 * Holds an ItemViewBinding for a RecyclerView row and tags the binding with its holder, so the
 * holder can be recovered from it.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;

public class VideoViewHolder extends RecyclerView.ViewHolder {

    public final ItemViewBinding binding;

    public VideoViewHolder(ItemViewBinding binding) {
        super(binding);
        this.binding = binding;
        this.binding.setTag(this);
    }
}
