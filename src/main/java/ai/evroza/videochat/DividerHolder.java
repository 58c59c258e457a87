package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

/**
 * The divider row of the chats tab, between pinned and other conversations; it shows no data.
 */
public class DividerHolder extends BaseViewHolder {

    public DividerHolder(Activity host, ConversationListAdapter adapter, LoginEntry loginEntry, MessageStore messageStore,
                         ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType,
                         LayoutInflater inflater, int layoutRes) {
        super(host, parent, viewType, inflater, layoutRes);
    }

    @Override
    public void bind(Object item, int position) {
    }
}
