/*
 * Forwards OTC trade analytics, either one event id with its action or a whole metrics map, to
 * WalletReporter under the "OTC_trade" channel.
 */
package ai.evroza.videochat;

import java.util.HashMap;

public class OtcAnalytics {

    public static void trackEvent(String eventId,String action){
        WalletReporter.reportToChannel("OTC_trade", eventId, action);
    }

    public static void trackEvent(HashMap<String, String> metrics){
        WalletReporter.reportMap(metrics, "OTC_trade");
    }
}
