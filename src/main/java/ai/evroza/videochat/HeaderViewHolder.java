/*
 * Wraps a ContactItemView2 in a RecyclerView view holder and uses that item's rootView as the
 * holder's view. createHolder builds the item from the host activity, inflater and parent.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class HeaderViewHolder extends RecyclerView.ViewHolder  {

    public ContactItemView2 item;

    public HeaderViewHolder(ContactItemView2 item) {
        super(item.rootView);
        this.item = item;
    }

    public static HeaderViewHolder createHolder(final Activity host, final LayoutInflater inflater, final ViewGroup parent){
        ContactItemView2 headerItem = new ContactItemView2(host, inflater, parent);
        return new HeaderViewHolder(headerItem);
    }
}
