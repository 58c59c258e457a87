package ai.evroza.videochat;

import android.util.AndroidRuntimeException;

/**
 * Unchecked, so callers need not declare it.
 */
public final class ChatRuntimeException extends AndroidRuntimeException {

    /**
     * Creates a new exception with the given message.
     *
     * @param name Message of the new exception
     */
    public ChatRuntimeException(String name) {
        super(name);
    }

}
