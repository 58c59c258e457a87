// Stand-in for the Facebook share SDK's app invite content (share service, not rebuilt).
package com.facebook.share.model;

public final class AppInviteContent {

    private final String mApplinkUrl;
    private final String mPreviewImageUrl;

    private AppInviteContent(String applinkUrl, String previewImageUrl) {
        mApplinkUrl = applinkUrl;
        mPreviewImageUrl = previewImageUrl;
    }

    public String getApplinkUrl() {
        return mApplinkUrl;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }

    /** Builder: a(String) app link, b(String) preview image, a() build. */
    public static final class a {
        private String mApplinkUrl;
        private String mPreviewImageUrl;

        public a a(String applinkUrl) {
            mApplinkUrl = applinkUrl;
            return this;
        }

        public a b(String previewImageUrl) {
            mPreviewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent a() {
            return new AppInviteContent(mApplinkUrl, mPreviewImageUrl);
        }
    }
}
