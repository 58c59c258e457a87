/*
 * Sends the collected content to WeChat through its open SDK. It picks a scene from the share type
 * and checks that the app is installed. It then builds a text, image or webpage message depending
 * on which fields are set and sends one request with a transaction tag. Blank content, an unknown
 * share type or content that matches no case returns without any feedback.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeChatShare extends ShareContent2 {

    private int shareType;

    public WeChatShare(Activity activity, View view, int shareType) {
        super(activity, view);
        this.shareType = shareType;
    }

    public void share() {
        if (MessageContentUtils.isBlankContent(title, description, url, image)) {
            return;
        }

        // 类型1分享给好友（场景0），类型2分享到朋友圈（场景1）
        final int requestScene;
        if (shareType == 1) {
            requestScene = 0;
        } else if(shareType == 2) {
            requestScene = 1;
        } else {
            return;
        }

        // A new api object is created on every share and registered just before sendReq.
        IWXAPI weChatApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
        if (!weChatApi.isWXAppInstalled()) {
            SnackbarUtils.showSnackbar(activity, R.string.dalveno_share_message_wechat_not_installed, -1);
            return;
        }

        final WXMediaMessage message;
        final String transaction;

        // Cases are tried in order: text only comes first, then image only. Any other mix needs a
        // non-empty url to be sent as a webpage.
        if (MessageContentUtils.hasTextOnly(title, description, url, image)) {
            transaction = "textshare";
            final WXTextObject object = new WXTextObject();
            object.text = title;
            message = new WXMediaMessage();
            message.mediaObject = object;
            message.description = title;
        } else if (MessageContentUtils.hasBitmapOnly(title, description, url, image)) {
            transaction = "imgshareappdata";
            final WXImageObject imgObj = new WXImageObject(image);
            message = new WXMediaMessage();
            message.mediaObject = imgObj;
            // The image message also carries a compressed JPEG thumbnail, with compressThumb from
            // setImage passed through.
            message.thumbData = MessageContentUtils.compressUnderSize(image,
                                 Bitmap.CompressFormat.JPEG, compressThumb);
        } else if (! TextUtils.isEmpty(url)) {
            transaction = "webpage";
            final WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            message = new WXMediaMessage(webpage);
            message.title = title;
            message.description = description;

            // A recycled or missing bitmap only drops the thumbnail; the webpage is still sent.
            if (image != null && ! image.isRecycled()) {
                message.thumbData = MessageContentUtils.compressThumbnail(image, compressThumb);
            }
        } else {
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the case's tag plus a timestamp. When any extra field has text, the
        // transaction is rebuilt to carry those fields as well.
        req.transaction = MessageContentUtils.appendTimestamp(transaction);
        if(MessageContentUtils.hasAnyText(extraKey, extraValue, extraData)){
            req.transaction = MessageContentUtils.buildResponseMessage(req.transaction, extraKey, extraValue, extraData);
        }

        req.message = message;
        req.scene = requestScene;

        weChatApi.registerApp("YOUR_WECHAT_APP_ID");
        weChatApi.sendReq(req);
    }

}
