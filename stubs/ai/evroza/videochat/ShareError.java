// Stand-in for the Facebook SDK's FacebookException as handed to share callbacks.
package ai.evroza.videochat;

public class ShareError extends RuntimeException {
    public ShareError(String message) {
        super(message);
    }
}
