/*
 * Background intent service whose only handled action starts TBS initialization with the
 * application object; a null intent or any other action returns -1.
 */
package com.dalveno.webview;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DelayedIntentService;
import ai.evroza.videochat.Logger;

import android.content.Intent;

import com.dalveno.webview.TBS.TbsWebActivity;

public class DalvenoWebService extends DelayedIntentService {

    public DalvenoWebService() {
        super("dalveno-web-svc");
    }

    @Override
    public long handleIntent(Intent intent) {
        if(intent == null)
            return -1;

        if(DebugFlags.enabled)
            Logger.info("YWebService intent : " + intent.toUri(0));

        final String action = intent.getAction();
        // The action string must match exactly, and initTbs ignores every call after the first, so
        // resending this intent has no further effect.
        if("action.yc_web_action_tbs_init".equals(action)) {
            TbsWebActivity.initTbs(getApplication());
            return 60000;
        }

        return -1;
    }
}
