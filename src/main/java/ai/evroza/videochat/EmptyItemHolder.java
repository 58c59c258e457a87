/*
 * Row holder that inflates a layout with no activity, host, listener or repository and leaves it
 * as is in bind.
 */
package ai.evroza.videochat;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public class EmptyItemHolder extends BaseItemHolder {

    public EmptyItemHolder(ViewGroup parent, LayoutInflater inflater, int layoutResId) {
        super(null, null, null, parent, inflater, null, layoutResId);
    }

    @Override
    public void bind(RedPacketItem item, int position) {

    }
}
