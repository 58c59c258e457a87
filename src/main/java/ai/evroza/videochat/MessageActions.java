package ai.evroza.videochat;

import com.dalveno.library.entry.MessageEntry;

/**
 * The message sender under the name its callers use; every call goes to MessageSender.
 */
public class MessageActions {

    /**
     * Hears the upload progress of an image or video message being sent.
     */
    public interface ProgressListener {
        void onUploadProgress(String uuid, int percent, long sent, long total);
    }

    private static final MessageActions instance = new MessageActions();

    private MessageActions() {
    }

    public static MessageActions getInstance() {
        return instance;
    }

    private static MessageSender sender() {
        return MessageSender.getInstance();
    }

    public boolean sendMessage(MessageEntry entry) {
        return sender().sendMessage(entry);
    }

    public boolean sendMessageWithFlag(boolean isResend, MessageEntry entry) {
        return sender().sendMessageWithFlag(isResend, entry);
    }

    public boolean sendMessageWithExtra(boolean isResend, MessageEntry entry, byte[] payload, boolean isImportant) {
        return sender().sendMessageWithExtra(isResend, entry, payload, isImportant);
    }

    public boolean sendMessageDeferred(boolean isResend, MessageEntry entry) {
        return sender().sendMessageDeferred(isResend, entry);
    }

    public boolean sendRecordedMessage(MessageEntry entry) {
        return sender().sendRecordedMessage(entry);
    }

    public boolean sendRecodedImage(MessageEntry entry, MessageEntry original) {
        return sender().sendRecodedImage(entry, original);
    }

    public boolean sendVideoMessage(boolean isResend, boolean isForwardVideo, MessageEntry entry) {
        return sender().sendVideoMessage(isResend, isForwardVideo, entry);
    }

    public void submitSend(boolean isResend, AccountListener chatManager, MessageEntry entry, byte[] payload, boolean isImportant) {
        sender().submitSend(isResend, (MessageStore) chatManager, entry, payload, isImportant);
    }

    public void markPending(String uuid) {
        sender().markPending(uuid);
    }

    public boolean bindSender(String uuid, final ProgressListener listener) {
        if (listener == null) {
            return false;
        }
        return sender().bindSender(uuid, new MessageSender.ProgressListener() {
            @Override
            public void onProgress(String id, int progress, long current, long total) {
                listener.onUploadProgress(id, progress, current, total);
            }
        });
    }
}
