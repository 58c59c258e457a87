/*
 * Hands a share request to FacebookShareActivity. The constructor makes sure the Facebook SDK is
 * initialized, and setExtraInfo and the inherited setters fill the fields. share() then copies
 * those fields into a FacebookShareInfo that travels as an intent extra. For share type 2 the
 * Messenger package must be installed; otherwise a snackbar is shown and no activity starts.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.facebook.FacebookSdk;
import com.evbenex.app.wxapi.FacebookShareActivity;

import java.io.Serializable;

public class FacebookShare extends ShareContent2 {

    private String extraInfo;
    private int shareType;


    public FacebookShare(Activity activity, View view, int shareType) {
        super(activity, view);
        // Initialization runs only when the SDK reports it is not yet initialized, so building
        // several share objects does not repeat it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        this.shareType = shareType;;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void share() {
        // 类型2：通过Messenger分享
        if (shareType == 2 && !PackageHelper.isPackageInstalled(activity, "com.facebook.orca")) {
            SnackbarUtils.showSnackbar(view, R.string.dalveno_share_message_messenger_not_installed, -1);
            return;
        }

        Intent intent = new Intent(activity, FacebookShareActivity.class);
        // Every field is copied into a Serializable holder and passed as an extra to
        // FacebookShareActivity; the image, a Bitmap that cannot be serialized, goes beside it.
        intent.putExtra("dalveno.extra_share_info", buildShareInfo());
        intent.putExtra("dalveno.extra_share_image", image);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private FacebookShareInfo buildShareInfo() {
        FacebookShareInfo shareInfo = new FacebookShareInfo();
        shareInfo.type = shareType;
        shareInfo.url = url;
        shareInfo.title = title;
        shareInfo.description = description;
        shareInfo.extraInfo = extraInfo;
        shareInfo.image = image;
        shareInfo.extraKey = extraKey;
        shareInfo.extraValue = extraValue;
        shareInfo.extraData = extraData;
        return shareInfo;
    }


    public static class FacebookShareInfo implements Serializable {

        private static final long serialVersionUID = 7694527629507887923L;

        public int type;

        public String url;
        public String title;
        public String description;

        public String extraInfo;

        /**
         * Marked transient, so the bitmap is dropped when the holder is serialized into the
         * intent; this is why share() also passes the image as its own extra.
         */
        public transient Bitmap image;


        public String extraKey;
        public String extraValue;
        public String extraData;
    }
}
