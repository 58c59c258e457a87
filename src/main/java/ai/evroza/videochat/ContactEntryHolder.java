package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.conversation.ConversationActivity;

/**
 * A contact row of the chats tab, bound to the contact's account: avatar (loaded on the adapter's
 * loader thread) and name; a tap opens the conversation with the contact.
 */
public class ContactEntryHolder extends BaseViewHolder implements View.OnClickListener {
    private final WorkerPool throttler;
    private final ContactManager contactManager;
    private final ImageView avatarView;
    private final TextView nameView;
    private volatile String account;

    public ContactEntryHolder(Activity host, ConversationListAdapter adapter, WorkerPool throttler, LoginEntry loginEntry,
                              MessageStore messageStore, ContactManager contactManager, AppSettings appSettings,
                              ViewGroup parent, int viewType, LayoutInflater inflater, int layoutRes) {
        super(host, parent, viewType, inflater, layoutRes);
        this.throttler = throttler;
        this.contactManager = contactManager;
        avatarView = (ImageView) itemView.findViewById(R.id.contact_entry_avatar);
        nameView = (TextView) itemView.findViewById(R.id.contact_entry_name);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Object item, int position) {
        final String id = item instanceof String ? (String) item : null;
        account = id;
        avatarView.setImageBitmap(null);
        if (id == null || contactManager == null) {
            nameView.setText("");
            return;
        }
        ContactEntry contact = contactManager.getContact(id);
        nameView.setText(contact != null ? contact.getMaskedDisplayName() : id);
        throttler.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap avatar = contactManager.getRadiusThumb(id);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (id.equals(account)) {
                            avatarView.setImageBitmap(avatar);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        String id = account;
        if (id != null) {
            ConversationActivity.openConversation(host, id);
        }
    }
}
