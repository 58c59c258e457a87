// Stand-in for the Facebook share SDK's photo (share service, not rebuilt).
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {

    private final Bitmap mBitmap;

    private SharePhoto(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Builder: a(Bitmap) the picture, c() build. */
    public static final class a {
        private Bitmap mBitmap;

        public a a(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        public SharePhoto c() {
            return new SharePhoto(mBitmap);
        }
    }
}
