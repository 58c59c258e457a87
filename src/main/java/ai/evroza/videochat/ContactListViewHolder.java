/*
 * Maps contact-list view types to concrete card holders and wraps each one in a RecyclerView view
 * holder. The wrapper's root is the card's itemView, and the card stays reachable through the item
 * field for binding. createHolder passes the same host, fragment, adapter, contact manager,
 * settings, parent and inflater to every card. Only the call card also receives the adapter's task
 * runner.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ContactListViewHolder extends RecyclerView.ViewHolder {

    /**
     * The wrapped card; binding code reaches the card's own views through this field rather than
     * through the wrapper.
     */
    public BaseContactHolder item;

    public ContactListViewHolder(BaseContactHolder forItem){
        super(forItem.itemView);
        item = forItem;
    }

    public static ContactListViewHolder createHolder(final Activity host, final ContactListFragment fragment, final ContactCardListAdapter adapter, final ContactManager contactManager, final AppSettings appSettings, final ViewGroup parent, final int viewType, final LayoutInflater inflater){
        final ContactListViewHolder itemHolder;
        // View types 1 and 5 inflate the same layout but through different holder classes, so the
        // type number, not the layout, decides the card's behaviour.
        switch (viewType){
            case 1:
                EmptyContactCardHolder ecch = new EmptyContactCardHolder(host, fragment, adapter, contactManager, appSettings, parent, viewType, inflater, R.layout.p5);
                itemHolder = new ContactListViewHolder(ecch);
                break;
            case 2:
                HeaderHolder header = new HeaderHolder(host, fragment, adapter, contactManager, appSettings, parent, viewType, inflater, R.layout.n3);
                itemHolder = new ContactListViewHolder(header);
                break;
            case 3:
                CountHolder chcLayout = new CountHolder(host, fragment, adapter, contactManager, appSettings, parent, viewType, inflater, R.layout.p2);
                itemHolder = new ContactListViewHolder(chcLayout);
                break;
            case 4:
                PlaceholderCardHolder cplLayout = new PlaceholderCardHolder(host, fragment, adapter, contactManager, appSettings, parent, viewType, inflater, R.layout.p7);
                itemHolder = new ContactListViewHolder(cplLayout);
                break;
            case 5:
                InviteCardHolder icLayout = new InviteCardHolder(host, fragment, adapter, contactManager, appSettings, parent, viewType, inflater, R.layout.p5);
                itemHolder = new ContactListViewHolder(icLayout);
                break;
            case 6:
                ContactCallHolder ccholder = new ContactCallHolder(host, fragment, adapter, adapter.taskRunner, contactManager, appSettings, parent, viewType, inflater, R.layout.pb);
                itemHolder = new ContactListViewHolder(ccholder);
                break;
            case 8:
                ContactListSpacerHolder cetLayout = new ContactListSpacerHolder(host, fragment, adapter, contactManager, appSettings, parent, viewType, inflater, R.layout.pa);
                itemHolder = new ContactListViewHolder(cetLayout);
                break;
            default:
                // Unknown view types, including 7, yield null instead of a holder, so every type
                // the adapter reports must appear among the cases above.
                itemHolder = null;
                break;
        }
        return itemHolder;
    }

}
