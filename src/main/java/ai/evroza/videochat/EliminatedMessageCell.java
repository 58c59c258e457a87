package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;

/**
 * Centred note standing in for a message that was deleted on the server.
 */
public class EliminatedMessageCell extends BaseMessageCell {
    private final TextView noteView;

    public EliminatedMessageCell(Context context, LayoutInflater inflater, long time) {
        super(context, inflater, 18, time);
        View root = inflater.inflate(R.layout.chat_cell_note, null);
        noteView = (TextView) root.findViewById(R.id.chat_cell_note_text);
        setContentView(root);
    }

    @Override
    protected void setContentView(View view) {
        super.setContentView(view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        params.gravity = Gravity.CENTER;
        bubbleLayout.setLayoutParams(params);
    }

    @Override
    public boolean bindData(ConversationAdapter adapter, MessageEntry msgEntry, int position,
                            ContactManager contactStore, MessageStore messageStore,
                            CircularDeque<MessageEntry> messages, ContactEntry contactEntry,
                            Bitmap avatar, long time) {
        setCellMode(null);
        bindCell(adapter, msgEntry, position, contactStore, messages, contactEntry, avatar);
        boolean fromMe = contactEntry != null && msgEntry.senderHid.equals(contactEntry.account);
        noteView.setText(fromMe ? R.string.chat_eliminated_by_me : R.string.chat_eliminated);
        return true;
    }
}
