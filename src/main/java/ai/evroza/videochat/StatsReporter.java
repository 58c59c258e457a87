package ai.evroza.videochat;

import android.content.Context;

/**
 * Usage reporting: user properties and events go to the analytics channels; peekInstance gives
 * the login manager, whose state the reports describe.
 */
public class StatsReporter {

    public static LoginManager peekInstance() {
        return LoginManager.peekInstance();
    }

    public static void reportProperty(Context context, String event, String property, String value) {
        FirebaseAnalyticsTracker.getInstance().setUserProperty(event, property, value);
        Analytics.logAlternateEventWithParam(context, event, property, value);
    }

    public static void reportEvent(Context context, String event, String key, String value) {
        Analytics.logEventWithParam(context, event, key, value);
    }

    public static void reportAction(String channel, String event, String value) {
        WalletReporter.reportToChannel(channel, event, value);
    }
}
