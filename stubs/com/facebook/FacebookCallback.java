// Stand-in for the Facebook SDK's com.facebook.FacebookCallback (SDK not served): told how a sign-in or share ended.
package com.facebook;

import ai.evroza.videochat.SdkLoginException;

/**
 * Told how a sign-in or share through an outside SDK ended.
 */
public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(SdkLoginException error);
}
