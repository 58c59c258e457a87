package ai.evroza.videochat;

import com.dalveno.library.entry.MessageEntry;

/**
 * Hears message events of MessageStore: the listener flag of the event (1 added, 2 changed,
 * 4 removed), the event (1 added, 2 changed, 3 removed), the conversation and the message.
 */
public interface MessageCallback {
    void onMessage(int flag, int event, String threadId, MessageEntry entry);
}
