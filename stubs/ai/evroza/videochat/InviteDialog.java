// Stand-in for the Facebook SDK's AppInviteDialog and the app's Facebook friend-invite dialog:
// Facebook cannot be reached here, so no invite can be shown and each attempt reports failure.
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.FacebookCallback;

public class InviteDialog {

    public static class Result {
        @Override
        public String toString() {
            return "Result{}";
        }
    }

    /** Steps of the invite flow reported to the page that opened it. */
    public interface Callback {
        void onAccountResult(AccountKitResult result);

        void onError(AccountError error);

        void onCancelled();

        void onInviteSent();

        void onFailed();

        boolean isAvailable();
    }

    private FacebookCallback<Result> resultCallback;
    private Callback callback;
    private String inviteMessage;

    public InviteDialog(Activity activity) {
    }

    public InviteDialog(Fragment fragment) {
    }

    public static boolean canShow() {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.resultCallback = callback;
    }

    public void show(AppInviteContent content) {
        if (resultCallback != null) {
            resultCallback.onError(new ShareError("Facebook invites are not available"));
        }
    }

    public void setInviteMessage(String message) {
        this.inviteMessage = message;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show() {
        if (callback != null && callback.isAvailable()) {
            callback.onFailed();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback != null && resultCode == Activity.RESULT_CANCELED) {
            callback.onCancelled();
        }
    }
}
