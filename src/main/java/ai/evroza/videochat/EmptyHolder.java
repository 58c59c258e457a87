package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Row with no data or sources. viewType is passed to the base as the layout resource.
 */
public class EmptyHolder extends BaseContactViewHolder {

    public EmptyHolder(ViewGroup parent, LayoutInflater inflater, int viewType) {
        super(null, null, null, null, null, null, null, parent, 0, inflater, viewType);
    }

    @Override
    public void bindItem(FtsRecord item, int position) {

    }
}
