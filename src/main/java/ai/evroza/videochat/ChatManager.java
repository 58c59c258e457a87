package ai.evroza.videochat;

import android.graphics.Bitmap;

import com.dalveno.library.entry.MessageEntry;

import java.util.LinkedHashMap;

/**
 * The chat manager (MessageStore) as the image cells, MessageTask and the group settings use it.
 */
public interface ChatManager {

    /**
     * Hears group manager changes: eventType, the event id, the members concerned and the group.
     */
    interface ConversationListener {
        void onConversationChanged(String eventType, String chatId,
                LinkedHashMap<String, String> participants, String groupId);
    }

    MessageEntry loadMessage(String uuid);

    boolean withdrawMessage(String threadId, String uuid);

    void clearAllConversations();

    void addMessageListener(ConversationListener listener);

    void removeMessageListener(ConversationListener listener);

    Bitmap getBitmap(int type, MessageEntry entry);

    Bitmap getBitmapFromCache(int type, MessageEntry entry);

    Bitmap getUrlBitmap(String url);

    Bitmap getUrlBitmapFallback(String url);

    boolean putUrlBitmap(String url, byte[] data);
}
