// Stand-in for the Facebook SDK's ShareDialog: the Facebook app and web dialog cannot be reached
// here, so canShow answers false and show reports an error to the registered callback.
package ai.evroza.videochat;

import android.app.Activity;

import com.facebook.share.model.ShareContent;
import com.facebook.FacebookCallback;

public class LinkShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private FacebookCallback<ShareSender.Result> callback;

    public LinkShareDialog(Activity activity) {
    }

    public void registerCallback(LoginCallback callbackManager, FacebookCallback<ShareSender.Result> callback) {
        this.callback = callback;
    }

    public boolean canShow(ShareContent content, Mode mode) {
        return false;
    }

    public void show(ShareContent content, Mode mode) {
        if (callback != null) {
            callback.onError(new ShareError("Facebook sharing is not available"));
        }
    }
}
