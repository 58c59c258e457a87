// Stand-in for the Facebook SDK's ImageDownloader: Facebook's image service can't be had here, so
// each request completes on the main thread with no bitmap and an error.
package com.facebook.internal;

import android.os.Handler;
import android.os.Looper;

import ai.evroza.videochat.SdkLoginException;

public class ImageDownloader {
    public static void downloadAsync(final ImageRequest request) {
        if (request == null || request.getCallback() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.getCallback().onCompleted(new ImageResponse(request, null,
                        new SdkLoginException("Facebook images are not available: " + request.getImageUri())));
            }
        });
    }
}
