// Stand-in for the Alipay SDK's authorisation task: Alipay can't be had here, so every authorisation
// ends as failed (resultStatus 4000), as the SDK answers when the user can't be authorised.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    /** Runs off the main thread, as the SDK's does; answers resultStatus, result and memo. */
    public synchronized Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> out = new HashMap<>();
        out.put("resultStatus", "4000");
        out.put("result", "");
        out.put("memo", "Alipay is not available");
        return out;
    }
}
