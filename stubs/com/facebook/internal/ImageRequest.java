// Stand-in for the Facebook SDK's ImageRequest: a request for a Facebook profile picture.
package com.facebook.internal;

import android.content.Context;
import android.net.Uri;

public class ImageRequest {
    public interface Callback {
        void onCompleted(ImageResponse result);
    }

    private final Context context;
    private final Uri imageUri;
    private final Object callerTag;
    private final Callback callback;

    private ImageRequest(Builder builder) {
        this.context = builder.context;
        this.imageUri = builder.imageUri;
        this.callerTag = builder.callerTag;
        this.callback = builder.callback;
    }

    public static Uri getProfilePictureUri(String userId, int width, int height) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority("graph.facebook.com")
                .appendPath(userId == null ? "" : userId).appendPath("picture");
        if (width > 0) {
            builder.appendQueryParameter("width", String.valueOf(width));
        }
        if (height > 0) {
            builder.appendQueryParameter("height", String.valueOf(height));
        }
        return builder.build();
    }

    public Context getContext() {
        return context;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public Object getCallerTag() {
        return callerTag;
    }

    public Callback getCallback() {
        return callback;
    }

    public static class Builder {
        private final Context context;
        private final Uri imageUri;
        private Object callerTag;
        private Callback callback;

        public Builder(Context context, Uri imageUri) {
            this.context = context;
            this.imageUri = imageUri;
        }

        public Builder setCallerTag(Object callerTag) {
            this.callerTag = callerTag;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
