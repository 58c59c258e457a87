package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of the conversation list: its view, inflated from the row's layout, and how it shows one
 * row item (a conversation id, the banner item or the header flag).
 */
public abstract class BaseViewHolder {
    public final View itemView;
    protected final Activity host;
    protected final int viewType;

    protected BaseViewHolder(Activity host, ViewGroup parent, int viewType, LayoutInflater inflater, int layoutRes) {
        this.host = host;
        this.viewType = viewType;
        this.itemView = inflater.inflate(layoutRes, parent, false);
    }

    public abstract void bind(Object item, int position);
}
