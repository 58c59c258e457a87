package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;

public class VideoViewHolder extends RecyclerView.ViewHolder {

    public final ClipViewHolder binding;

    public VideoViewHolder(ClipViewHolder binding) {
        super(binding);
        this.binding = binding;
        // The view is tagged with this holder, so getTag on it returns the holder.
        this.binding.setTag(this);
    }
}
