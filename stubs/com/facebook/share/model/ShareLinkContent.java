// Stand-in for the Facebook share SDK's link content (share service, not rebuilt).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    private final Uri mImageUrl;
    private final String mContentTitle;
    private final String mContentDescription;

    private ShareLinkContent(a builder) {
        super(builder.mContentUrl);
        mImageUrl = builder.mImageUrl;
        mContentTitle = builder.mContentTitle;
        mContentDescription = builder.mContentDescription;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    /** Builder: a(Uri) link, b(Uri) image, d(String) description, e(String) title, a() build. */
    public static final class a {
        private Uri mContentUrl;
        private Uri mImageUrl;
        private String mContentTitle;
        private String mContentDescription;

        public a a(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public a b(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public a d(String description) {
            mContentDescription = description;
            return this;
        }

        public a e(String title) {
            mContentTitle = title;
            return this;
        }

        public ShareLinkContent a() {
            return new ShareLinkContent(this);
        }
    }
}
