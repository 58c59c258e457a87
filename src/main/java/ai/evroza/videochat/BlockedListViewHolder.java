/*
 * Adapts the BasePanel rows to RecyclerView: createHolder picks a panel by view type, and the
 * wrapper keeps that panel so binding can reach it.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class BlockedListViewHolder extends RecyclerView.ViewHolder {
    public BasePanel holder;

    public BlockedListViewHolder(BasePanel holder) {
        super(holder.rootView);

        this.holder = holder;
    }

    public static BlockedListViewHolder createHolder(Activity container, BlockedListFragment presenter, BlockedListAdapter model, ContactStore contactStore, ViewGroup parent, int viewType, LayoutInflater inflater) {
        BasePanel newHolder;
        BlockedListViewHolder bigHolder;

        // Type 1 builds a header row and type 2 a contact row, which gets the adapter's taskQueue
        // for avatar loads; any other type returns null.
        switch (viewType) {
            // header row
            case 1: {
                newHolder = new BlockedHeaderHolder(container, presenter, model, contactStore,parent, viewType, inflater, R.layout.o_);
                bigHolder = new BlockedListViewHolder(newHolder);
                break;
            }

            // contact row
            case 2: {
                newHolder = new BlockedContactHolder(container, presenter, model, model.taskQueue, contactStore, parent, viewType, inflater, R.layout.aq);
                bigHolder = new BlockedListViewHolder(newHolder);
                break;
            }

            default: {
                return null;
            }
        }

        return bigHolder;
    }
}
