package ai.evroza.videochat;

/**
 * The error an invite or Facebook account flow reports to its callback.
 */
public class AccountError extends SdkLoginException {

    public AccountError(String message) {
        super(message);
    }

    public AccountError(String message, Throwable cause) {
        super(message, cause);
    }
}
