// Stand-in for the WeChat SDK's WXAPIFactory: creates the API object for an app id.
package ai.evroza.videochat;

import android.content.Context;

public class WechatApi extends WeChatApi {
    private WechatApi(Context context, String appId) {
        super(context.getApplicationContext(), appId);
    }

    public static WechatApi create(Context context, String appId, boolean checkSignature) {
        return new WechatApi(context, appId);
    }

    public static WechatApi getApi(Context context, String appId, boolean checkSignature) {
        return create(context, appId, checkSignature);
    }
}
