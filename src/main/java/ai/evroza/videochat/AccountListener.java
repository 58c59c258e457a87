package ai.evroza.videochat;

import android.graphics.Bitmap;

import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;

/**
 * The chat manager (MessageStore) as the message cells, the image loader and the notification
 * actions use it.
 */
public interface AccountListener extends ChatManager {

    /**
     * Hears the total of unread messages.
     */
    interface ProgressListener {
        void onProgressChanged(int progress);
    }

    MessageEntry loadStoredMessage(String uuid);

    boolean addMessage(String threadId, MessageEntry entry);

    boolean updateMessage(MessageEntry entry);

    boolean deleteMessage(String threadId, String uuid);

    String getHeaderUuid(String threadId);

    int getUnreadCount(String threadId);

    void clearUnreadCount(String threadId);

    boolean updateConversationStatus(String threadId, String uuid, int receipt);

    boolean deleteConversation(String threadId);

    String[] listPeersExcluding(String[] exclude);

    ArrayList<String> getTopConversations();

    boolean isNotificationEnabled();

    boolean isNotificationEnabled(MessageEntry entry);

    void setNotificationEnabled(boolean enabled);

    void addUnreadListener(ProgressListener listener);

    void removeUnreadListener(ProgressListener listener);

    Bitmap getBitmapScaled(int type, MessageEntry entry, int size);

    byte[] getBitmapBytes(int type, MessageEntry entry);

    boolean putBitmap(int type, MessageEntry entry, byte[] data);

    boolean removeBitmap(int type, MessageEntry entry);
}
