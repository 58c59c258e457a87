// Stand-in for the WeChat SDK's WXAPIFactory: creates the API object for an app id.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory extends IWXAPI {
    private WXAPIFactory(Context context, String appId) {
        super(context.getApplicationContext(), appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPIFactory(context, appId);
    }
}
