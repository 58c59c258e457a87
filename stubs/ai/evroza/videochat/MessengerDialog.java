// Stand-in for the Facebook SDK's MessageDialog: Messenger cannot be reached here, so canShow
// answers false and show reports an error to the registered callback.
package ai.evroza.videochat;

import android.app.Activity;

import com.facebook.share.model.ShareContent;
import com.facebook.FacebookCallback;

public class MessengerDialog {
    private FacebookCallback<ShareSender.Result> callback;

    public MessengerDialog(Activity activity) {
    }

    public void registerCallback(LoginCallback callbackManager, FacebookCallback<ShareSender.Result> callback) {
        this.callback = callback;
    }

    public boolean canShow(ShareContent content) {
        return false;
    }

    public void show(ShareContent content) {
        if (callback != null) {
            callback.onError(new ShareError("Messenger is not available"));
        }
    }
}
