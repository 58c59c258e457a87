// Stand-in for the Facebook share SDK's content base (share service, not rebuilt).
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    private final Uri mContentUrl;

    protected ShareContent(Uri contentUrl) {
        mContentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }
}
