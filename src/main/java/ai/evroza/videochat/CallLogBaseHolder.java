/*
 * Base for the row binders that CallLogViewHolder wraps. It keeps the activity, fragment, adapter
 * and store a row needs, and inflates the row layout into itemView once per holder. Subclasses
 * fill the views in bind, which runs again each time a recycled row shows another item.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CallLogBaseHolder {
    public View itemView;
    protected final Activity activity;
    public ViewGroup parent;
    protected CallLogAdapter adapter;
    protected final ProfileCallLogFragment host;
    protected MessageStore messageManager;
    protected LayoutInflater inflater;
    public CallLogBaseHolder(final Activity activity, final ProfileCallLogFragment host, final CallLogAdapter adapter,
                             MessageStore messageManager, ViewGroup parent, final int type, LayoutInflater inflater, final int layout) {
        this.activity = activity;
        this.adapter = adapter;
        this.host = host;
        this.messageManager = messageManager;
        this.inflater = inflater;
        this.parent = parent;

        // Inflating against parent with attachToRoot false gives the row its parent's layout
        // params but leaves attaching it to RecyclerView.
        this.itemView = this.inflater.inflate(layout, this.parent, false);
    }

    public abstract void bind(final CallLogItem item, final int index);
}
