package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public class DeepLinkHandler {
    public static void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String dataString = intent.getDataString();
        if (DebugFlags.enabled) {
            Logger.info("[MIRO]receiveDeepLink:" + dataString);
        }
        // Only links with the UI prefix are stored; other or empty data strings are dropped
        // without touching the config.
        if(!TextUtils.isEmpty(dataString) && dataString.startsWith("evbenex://ui/")) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // A null config means the link is not stored at all.
                    ServerIndex config = ServiceLocator.getGlobalConfig();
                    if (config == null) {
                        return;
                    }
                    config.setDeepLink(dataString);
                }
            });
        }
    }
    
    public static void handleDeferredDeepLink(final Activity activity) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ServerIndex config = ServiceLocator.getGlobalConfig();
                if (config == null) {
                    return;
                }
                String deepLink = config.getDeepLink();
                if(TextUtils.isEmpty(deepLink)) {
                    deepLink = activity.getIntent().getDataString();
                }
                if (DebugFlags.enabled) {
                    Logger.info("[MIRO]:handlerDeepLink" + deepLink);
                }
                if(!TextUtils.isEmpty(deepLink)) {
                    config.setDeepLink("");
                }
                if (!TextUtils.isEmpty(deepLink) && deepLink.startsWith("evbenex://ui/")) {
                    // Copied into a final local so the main-thread Runnable can capture it.
                    final String link = deepLink;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have been destroyed while the background lookup
                            // ran, so liveness is rechecked on the main thread before routing.
                            if (!ActivityState.isActivityAlive(activity)) {
                                return;
                            }
                            DeepLinkRouter router = DeepLinkRouter.parse(link);
                            // A null router means nothing is dispatched.
                            if (router != null) {
                                router.dispatch(activity);
                            }
                        }
                    });
                }
            }
        });
    }
}
