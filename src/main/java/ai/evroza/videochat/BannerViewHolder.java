/*
 * Wraps a conversation row holder in a RecyclerView view holder so an adapter can bind it.
 * createHolder builds a ConversationViewHolder from the adapter's throttler and the shared
 * collaborators, and the wrapper adopts that holder's itemView as its own root view.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

public class BannerViewHolder extends RecyclerView.ViewHolder {

    public AbstractItemHolder item;

    public BannerViewHolder(AbstractItemHolder item){
        super(item.itemView);
        this.item = item;
    }

    public static BannerViewHolder createHolder(Activity host, ChatListAdapter adapter, LoginEntry loginEntry, MessageStore messageStore, ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType, LayoutInflater inflater){
        AbstractItemHolder viewHolder = new ConversationViewHolder(host, adapter, adapter.throttler, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.mr);
        return new BannerViewHolder(viewHolder);
    }

}
