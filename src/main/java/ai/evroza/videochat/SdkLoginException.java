package ai.evroza.videochat;

/**
 * Error handed to the Facebook sign-in callback when the login fails.
 */
public class SdkLoginException extends RuntimeException {

    public SdkLoginException(String message) {
        super(message);
    }

    public SdkLoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
