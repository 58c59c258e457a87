package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * A row of the conversation list: its view, inflated from the row's layout, and how it shows one
 * row item (a conversation id, the banner item or the header flag). The banner lists that know rows
 * as AbstractItemHolder hand their MainBannerItem to the same bind.
 */
public abstract class BaseViewHolder extends AbstractItemHolder {
    protected final Activity host;
    protected final int viewType;

    protected BaseViewHolder(Activity host, ViewGroup parent, int viewType, LayoutInflater inflater, int layoutRes) {
        super(inflater.inflate(layoutRes, parent, false));
        this.host = host;
        this.viewType = viewType;
    }

    public abstract void bind(Object item, int position);

    @Override
    public void bind(MainBannerItem item, int position) {
        bind((Object) item, position);
    }
}
