/*
 * Builds the conversation list's row holders. createHolder picks a holder class and layout by view
 * type, and the private constructor wraps the result so the RecyclerView sees the wrapped holder's
 * itemView. Several view types share one class. The holders that need rate limiting receive the
 * adapter's throttler.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

public class EntryViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder item;

    /**
     * Private, so wrappers are only made through createHolder and always hold a matching inner
     * holder.
     */
    private EntryViewHolder(BaseViewHolder itemView) {
        super(itemView.itemView);
        this.item = itemView;
    }

    public static EntryViewHolder createHolder(final Activity host, final ConversationListAdapter adapter, final LoginEntry loginEntry, final MessageStore messageStore, final ContactManager contactManager, final AppSettings appSettings, final ViewGroup parent, final int viewType, final LayoutInflater inflater){
        // Starts as null and stays null for any view type without a case, for example 5, 8, 9 or
        // 11, so the caller receives null for those.
        EntryViewHolder viewHolder = null;
        switch (viewType){
            case 2:
                viewHolder = new EntryViewHolder(new EmptyChatListHolder(host, adapter, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.p9));
                break;
            case 10:
                viewHolder = new EntryViewHolder(new BannerHolder(host, adapter, adapter.throttler, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.bq));
                break;
            // Types 1 and 13 both render as a divider row; types 3 and 12 below both render as a
            // conversation row with the same layout.
            case 1:
            case 13:
                viewHolder = new EntryViewHolder(new DividerHolder(host, adapter, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.pa));
                break;
            case 4:
                viewHolder = new EntryViewHolder(new ClientBindBannerHolder(host, adapter, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.p_));
                break;
            case 3:
            case 12:
                viewHolder = new EntryViewHolder(new ConversationViewHolder(host, adapter, adapter.throttler, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.mr));
                break;
            case 6:
                viewHolder = new EntryViewHolder(new RatingHolder(host, adapter, adapter.throttler, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.nk));
                break;
            case 7:
                viewHolder = new EntryViewHolder(new ContactEntryHolder(host, adapter, adapter.throttler, loginEntry, messageStore, contactManager, appSettings, parent, viewType, inflater, R.layout.nj));
                break;
        }
        return viewHolder;
    }

}
