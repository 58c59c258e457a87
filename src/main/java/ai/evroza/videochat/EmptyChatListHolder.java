package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.library.entry.LoginEntry;

/**
 * The chats tab row shown while there is no conversation: its layout carries the picture and the
 * hint, so nothing changes per row.
 */
public class EmptyChatListHolder extends BaseViewHolder {

    public EmptyChatListHolder(Activity host, ConversationListAdapter adapter, LoginEntry loginEntry, MessageStore messageStore,
                              ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType,
                              LayoutInflater inflater, int layoutRes) {
        super(host, parent, viewType, inflater, layoutRes);
    }

    @Override
    public void bind(Object item, int position) {
    }
}
