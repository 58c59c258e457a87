/*
 * Bridges the row binders to RecyclerView: each CallLogViewHolder wraps a CallLogBaseHolder and
 * hands its inflated itemView to RecyclerView.ViewHolder. createHolder maps the adapter's view
 * type to a binder and a layout. Both header types share one layout and CallLogHeaderHolder, and
 * TYPE_CALL gets CallLogItemHolder. The adapter later reaches the binder through the holder field
 * to call bind.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class CallLogViewHolder extends RecyclerView.ViewHolder {
    public CallLogBaseHolder holder = null;
    public CallLogViewHolder(CallLogBaseHolder holder) {
        super(holder.itemView);
        this.holder = holder;
    }

    public static CallLogViewHolder createHolder(final Activity activity, final ProfileCallLogFragment host, final CallLogAdapter adapter,
            MessageStore manager, final ViewGroup parent, final int type, final LayoutInflater inflater) {
        CallLogViewHolder holder = null;
        switch (type) {
            case CallLogItem.TYPE_HEADER_RECENT:
            case CallLogItem.TYPE_HEADER_OLD: {
                    CallLogHeaderHolder callLogHeaderHolder = new CallLogHeaderHolder(activity, host, adapter,
                            manager, parent, type, inflater, R.layout.p2);
                    holder = new CallLogViewHolder(callLogHeaderHolder);
                    break;
                }
            case CallLogItem.TYPE_CALL: {
                    CallLogItemHolder callLogItemHolder = new CallLogItemHolder(activity, host, adapter,
                            manager, parent, type, inflater, R.layout.q5);
                    holder = new CallLogViewHolder(callLogItemHolder);
                    break;
                }
        }
        return holder;
    }
}
