// Stand-in for the Facebook SDK's LoginManager: Facebook sign-in can't be had here, so each login
// attempt ends with an error handed to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;

import java.util.Collection;
import com.facebook.FacebookCallback;

import ai.evroza.videochat.AccountKitResult;
import ai.evroza.videochat.SdkLoginException;

public class LoginManager {
    private static LoginManager instance;

    private CallbackManager callbackManager;
    private FacebookCallback<AccountKitResult> resultCallback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<AccountKitResult> resultCallback) {
        this.callbackManager = callbackManager;
        this.resultCallback = resultCallback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        failLogin();
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        failLogin();
    }

    private void failLogin() {
        final FacebookCallback<AccountKitResult> callback = resultCallback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new SdkLoginException("Facebook sign-in is not available"));
            }
        });
    }
}
