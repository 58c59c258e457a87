/*
 * Base for list row holders: the constructor stores the shared collaborators, inflates the row
 * layout and registers the holder as the click listener of its root view. Subclasses look up child
 * views in itemView after super returns and fill them in bind. The default onClick ignores clicks.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseItemHolder implements View.OnClickListener {

    protected final Activity activity;
    protected final RedPacketListFragment host;
    protected RedPacketListAdapter listener;

    public View itemView;
    public ViewGroup parent;
    protected LayoutInflater inflater;
    protected WalletManager repository;

    public BaseItemHolder(Activity activity,
                          RedPacketListFragment host,
                          RedPacketListAdapter listener,
                          ViewGroup parent,
                          LayoutInflater inflater,
                          WalletManager repository,
                          int layoutResId) {
        this.activity = activity;
        this.listener = listener;
        this.host = host;
        this.inflater = inflater;
        this.repository = repository;
        this.parent = parent;
        // Passing parent with attachToRoot false gives the row layout parameters from parent
        // without adding it, so attaching the row is left to the caller.
        itemView = this.inflater.inflate(layoutResId, this.parent, false);
        itemView.setOnClickListener(this);
    }

    public abstract void bind(RedPacketItem item, int position);

    @Override
    public void onClick(View v) {}
}
