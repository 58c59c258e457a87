package ai.evroza.videochat;

import com.dalveno.ui.conversation.ConversationList;

/**
 * Told when the conversation list scrolls: the adapter, the scroll state and the visible range.
 */
public interface ConversationItemListener {

    public void onConversationItemAction(ConversationList list, ConversationAdapter adapter, int action, int rightIndex, int rows);

}
