/*
 * Wraps a BaseItemView so it can serve as a RecyclerView view holder. The inflated row goes to the
 * base holder, and the wrapper is kept for binding. createViewHolder maps view type 1 to a title
 * row with layout o_. Type 2 maps to a contact row with layout h7 that loads images on the
 * adapter's executor.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class GroupMembersViewHolder extends RecyclerView.ViewHolder {
    public BaseItemView itemView;

    public GroupMembersViewHolder(BaseItemView itemView) {
        super(itemView.itemView);
        this.itemView = itemView;
    }

    public static GroupMembersViewHolder createViewHolder(Activity act, GroupBlackListFragment par, GroupMembersAdapter mainAdapter,
                                                   ContactManager cMgr, ViewGroup container, int type, LayoutInflater lif) {
        final GroupMembersViewHolder holder;
        switch (type) {
            case 1:
                holder = new GroupMembersViewHolder(new TitleItemView(act, par, mainAdapter, cMgr, container, type, lif, R.layout.o_));
                break;
            case 2:
                holder = new GroupMembersViewHolder(
                        new ContactItemView(act, par, mainAdapter, mainAdapter.executor, cMgr, container, type, lif, R.layout.h7));
                break;
            default:
                // Any other type returns null.
                holder = null;
        }
        return holder;
    }

}
