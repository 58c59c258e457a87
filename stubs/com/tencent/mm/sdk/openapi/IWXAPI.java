// Stand-in for the WeChat SDK's IWXAPI: WeChat cannot be reached from here, so requests are only
// accepted when the WeChat app is installed, and none is delivered.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class IWXAPI {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    protected final Context context;
    protected final String appId;
    private boolean registered = false;

    protected IWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    public boolean isAvailable() {
        return isWXAppInstalled();
    }

    public boolean registerApp(String id) {
        registered = id != null && id.equals(appId);
        return registered;
    }

    /** No WeChat client is bound here, so nothing is sent. */
    public boolean sendReq(SendMessageToWX.Req request) {
        return false;
    }
}
