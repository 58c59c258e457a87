// Stand-in for the Facebook SDK's MessageDialog: Messenger cannot be reached here, so canShow
// answers false and show reports an error to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.FacebookCallback;

import ai.evroza.videochat.ShareError;

public class MessageDialog {
    private FacebookCallback<Sharer.Result> callback;

    public MessageDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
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
