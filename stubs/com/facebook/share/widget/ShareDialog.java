// Stand-in for the Facebook SDK's ShareDialog: the Facebook app and web dialog cannot be reached
// here, so canShow answers false and show reports an error to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.FacebookCallback;

import ai.evroza.videochat.ShareError;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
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
