/*
 * Wraps a ListItemHolder as a RecyclerView.ViewHolder that shares its inflated itemView, and
 * creates the right holder for a view type.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * The concrete holder whose bind fills this row.
     */
    public ListItemHolder holder;

    public ItemViewHolder(ListItemHolder holder) {
        super(holder.itemView);
        this.holder = holder;
    }

    /**
     * Contact rows get the adapter's taskQueue as their avatar-loading pool, and header rows get
     * none. A view type other than 1 or 2 returns null, which the caller has to handle.
     */
    public static ItemViewHolder create(Activity activity, GroupManagerFragment host, GroupManagerAdapter selection,
                                        ContactStore contactStore, ViewGroup parent, int viewType, LayoutInflater inflater) {
        ListItemHolder holder;
        // Cases must match GroupMemberListItem.type: 1 for HeaderItem and 2 for ContactItem. Any other type
        // returns null.
        switch (viewType) {
            case 1:
                holder = new HeaderItemHolder(activity, host, selection,
                        contactStore, parent, viewType, inflater, R.layout.o_);
                return new ItemViewHolder(holder);
            case 2:
                holder = new ContactItemHolder(activity, host, selection, selection.taskQueue,
                        contactStore, parent, viewType, inflater, R.layout.h7);
                return new ItemViewHolder(holder);
            default:
                break;
        }
        return null;
    }

}
