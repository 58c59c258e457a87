// Stand-in for the Facebook SDK's FacebookException as handed to share callbacks; the sign-in
// callbacks know the same exception as SdkLoginException.
package ai.evroza.videochat;

public class ShareError extends SdkLoginException {
    public ShareError(String message) {
        super(message);
    }
}
