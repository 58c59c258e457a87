/*
 * Shared base for list row holders: it keeps the activity, fragment, adapter and contact store,
 * and inflates the row layout in its constructor.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Base holder for list rows.  Pairs a {@link #itemView} with the host,
 *  selection and loader handles every concrete holder needs. */
public abstract class ListItemHolder {

    public View itemView;
    public ViewGroup parent;
    protected final Activity activity;
    protected final GroupManagerFragment host;
    protected GroupManagerAdapter selection;
    protected ContactStore contactLoader;
    protected LayoutInflater inflater;

    public ListItemHolder(Activity activity, GroupManagerFragment host, GroupManagerAdapter selection,
                          ContactStore contactLoader, ViewGroup parent, int viewType,
                          LayoutInflater inflater, int layout) {
        this.activity = activity;
        this.selection = selection;
        this.host = host;
        this.contactLoader = contactLoader;

        this.inflater = inflater;
        this.parent = parent;
        // With attachToRoot false the view is not added to parent; parent only lets the layout
        // params resolve, and the RecyclerView attaches the view itself.
        this.itemView = this.inflater.inflate(layout, this.parent, false);
    }

    /**
     * Called on every bind, including rebinding a recycled row, so implementations reset any state
     * that a previous item left on the view.
     */
    public abstract void bind(GroupMemberListItem item, int position);

    /**
     * A null view is ignored, and the visibility is set only when it differs from the current
     * value.
     */
    protected void setViewVisibility(View view, int visibility) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
