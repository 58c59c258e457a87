/*
 * Forwards contract-transfer analytics events to WalletReporter on the "contract_transfer"
 * channel, either with a label or with a parameter map.
 */
package ai.evroza.videochat;

import java.util.HashMap;

public class ContractTransferTracker {
    public static void logEvent(String action, String label) {
        WalletReporter.reportToChannel("contract_transfer", action, label);
    }

    public static void logEventWithParams(String action, HashMap<String, String> params) {
        WalletReporter.reportMapToChannel(action, params, "contract_transfer");
    }

}
