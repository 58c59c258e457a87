// Stand-in for the WeChat SDK's IWXAPI: WeChat cannot be reached from here, so requests are only
// accepted when the WeChat app is installed, and none is delivered.
package ai.evroza.videochat;

import android.content.Context;
import android.content.pm.PackageManager;

public class WeChatApi {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    protected final Context context;
    protected final String appId;
    private boolean registered = false;

    protected WeChatApi(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean isInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    public boolean isAvailable() {
        return isInstalled();
    }

    public boolean registerApp(String id) {
        registered = id != null && id.equals(appId);
        return registered;
    }

    /** No WeChat client is bound here, so nothing is sent. */
    public boolean sendRequest(WeChatRequest.WeChatRequestBuilder request) {
        return false;
    }
}
