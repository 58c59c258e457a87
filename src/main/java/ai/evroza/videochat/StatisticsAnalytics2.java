package ai.evroza.videochat;

/**
 * Usage statistics reported per channel (event, action, label), sent with the network analytics.
 */
public final class StatisticsAnalytics2 {
    private StatisticsAnalytics2() {
    }

    public static void reportToChannel(String channel, String action, String label) {
        Analytics.logNetworkEventWithParam(channel, action, label);
    }
}
