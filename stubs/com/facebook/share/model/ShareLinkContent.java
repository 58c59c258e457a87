// Stand-in for the Facebook share SDK's link content (share service, not rebuilt).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    private final Uri mImageUrl;
    private final String mContentTitle;
    private final String mContentDescription;

    private ShareLinkContent(Builder builder) {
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

    public static final class Builder {
        private Uri mContentUrl;
        private Uri mImageUrl;
        private String mContentTitle;
        private String mContentDescription;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public Builder setContentDescription(String description) {
            mContentDescription = description;
            return this;
        }

        public Builder setContentTitle(String title) {
            mContentTitle = title;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
