package ai.evroza.videochat;

import com.dalveno.ui.conversation.ConversationList;

/**
 * Callback for an action on a call record row of a conversation list.
 */
public interface ConversationItemListener {

    public void onConversationItemAction(ConversationList list, CallRecordItem callRecord, int action, int rightIndex, int rows);

}
