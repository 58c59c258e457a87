/*
 * Records wallet analytics events in two places. Each public method logs to Analytics at once on
 * the calling thread. It also queues a ThreadDispatcher task that builds a JSONObject and appends
 * it to a per-channel JSON array kept through DonateConfig. appendReport also adds the channel to
 * a stored set of event names. When no last report time is stored, or it is at least three hours
 * old, it calls uploadPending, which asks the manager to report each channel in that set on a new
 * thread. Methods without a channel use "YeeWallet".
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.data.entry.WalletEventEntry;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletReporter {

    /**
     * Needs both the name and the value non-empty, and stores them under the default channel. The
     * Analytics call runs even when no wallet manager exists, and storage errors are swallowed.
     */
    public static void reportSimple(final String eventName, final String eventValue) {
        if (!TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(eventValue)) {

            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    DonateConfig manager = UserDataManager.getWalletManager();
                    if (manager == null) {
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put(eventName, eventValue);

                        appendDefaultReport(manager, object);
                    } catch (Throwable e) {
                    }

                }
            });

            Analytics.logNetworkEventWithParam(CHANNEL_ANALYTICS, eventName, eventValue);
        }
    }

    public static void reportToChannel(final String channel, final String eventName, final String eventValue) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventValue)) {
            return;
        }
        // An empty channel falls back to reportSimple, so the event goes to the default channel.
        if (TextUtils.isEmpty(channel)) {
            reportSimple(eventName, eventValue);
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                DonateConfig manager = UserDataManager.getWalletManager();
                if (manager == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject();
                    object.put(eventName, eventValue);

                    appendReport(manager, object, channel);
                } catch (Throwable e) {
                }

            }
        });

        Analytics.logNetworkEventWithParam(channel, eventName, eventValue);
    }

    /**
     * Stores all map entries as one flat object. The map is read only when the background task
     * runs, so entries changed before then are the ones stored.
     */
    public static void reportMap(final HashMap<String, String> map, final String channel) {
        if (map == null || map.size() <= 0) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                DonateConfig manager = UserDataManager.getWalletManager();
                if (manager == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject();

                    for (String key : map.keySet()) {
                        object.put(key, map.get(key));
                    }

                    appendReport(manager, object, channel);
                } catch (Throwable e) {
                }

            }
        });

        Analytics.logNetworkEvent(channel, map);
    }

    /**
     * Nests the map under eventName. For example, {"btn_awdamt_click":"bal_less"} is stored as
     * {"btn_awdamt_click":{"btn_awdamt_click":"bal_less"}}, while Analytics receives only the map.
     */
    public static void reportMapToChannel(final String eventName, final HashMap<String, String> map, final String channel) {
        if (TextUtils.isEmpty(eventName) || map == null || map.size() <= 0) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                DonateConfig manager = UserDataManager.getWalletManager();
                if (manager == null) {
                    return;
                }
                try {
                    JSONObject parentJson = new JSONObject();
                    JSONObject object = new JSONObject();
                    for (String key : map.keySet()) {
                        object.put(key, map.get(key));
                    }
                    parentJson.put(eventName, object);

                    appendReport(manager, parentJson, channel);
                } catch (Throwable e) {
                }

            }
        });

        Analytics.logNetworkEvent(channel, map);
    }

    /**
     * Same nesting as reportMapToChannel, stored and logged under the default channel.
     */
    public static void reportMapDefault(final String eventName, final HashMap<String, String> map) {
        if (TextUtils.isEmpty(eventName) || map == null || map.size() <= 0) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                DonateConfig manager = UserDataManager.getWalletManager();
                if (manager == null) {
                    return;
                }
                try {
                    JSONObject parentJson = new JSONObject();
                    JSONObject object = new JSONObject();
                    for (String key : map.keySet()) {
                        object.put(key, map.get(key));
                    }
                    parentJson.put(eventName, object);

                    appendDefaultReport(manager, parentJson);
                } catch (Throwable e) {
                }

            }
        });

        Analytics.logNetworkEvent(CHANNEL_ANALYTICS, map);
    }

    /**
     * Appends to the channel's stored array. For example, a stored [{"a":"1"}] plus {"b":"2"}
     * becomes [{"a":"1"},{"b":"2"}], which is passed to getUserAssetSummary. A malformed stored
     * string throws JSONException after the channel has already been saved in the event-name set.
     * The caller swallows the exception.
     */
    private static void appendReport(DonateConfig manager, JSONObject object, String channel) throws JSONException {
        if (manager == null || object == null || TextUtils.isEmpty(channel)) {
            return;
        }
        WalletEventEntry eventName = manager.getReportEventName();
        if (eventName == null) {
            eventName = new WalletEventEntry();
        }
        if (eventName.eventNames == null) {
            eventName.eventNames = new CopyOnWriteArraySet<String>();
        }

        eventName.eventNames.add(channel);

        manager.saveReportEventName(eventName);

        String toServerState = manager.getReportToServerState(channel);
        JSONArray jsonArray;
        if (TextUtils.isEmpty(toServerState)) {
            jsonArray = new JSONArray();
            jsonArray.put(object);
        } else {
            jsonArray = new JSONArray(toServerState);
            jsonArray.put(object);
        }

        manager.getUserAssetSummary(channel, jsonArray.toString());
        if (DebugFlags.enabled) {
            FileLogger.info("[WALLET_REPORT] reportContent:" + object.toString());
        }
        // Three hours, that is 10,800,000 ms.
        long report_wallet_time = 1000 * 60 * 60 * 3L;
        Long reportWalletTime = manager.getReportWalletTime();
        long currTime = System.currentTimeMillis();
        if (reportWalletTime == null || (currTime - reportWalletTime) >= report_wallet_time) {
            uploadPending();
        }
    }

    private static void appendDefaultReport(DonateConfig manager, JSONObject object) throws JSONException {
        appendReport(manager, object, CHANNEL_ANALYTICS);
    }

    /**
     * Starts a new thread on every call. Returns without work if there is no manager or no saved
     * channel set, and otherwise calls reportWalletEvent once per saved channel.
     */
    public static void uploadPending() {
        PriorityThread thread = new PriorityThread(new Runnable() {
            @Override
            public void run() {
                DonateConfig manager = UserDataManager.getWalletManager();
                if (manager == null)
                    return;

                WalletEventEntry eventName = manager.getReportEventName();
                if (eventName == null || eventName.eventNames == null) {
                    return;
                }
                for (String channelRemove : eventName.eventNames) {
                    manager.reportWalletEvent(channelRemove);
                }
            }
        });
        thread.start();
    }

    /**
     * Default channel, used by reportSimple, reportMapDefault and appendDefaultReport.
     */
    private static final String CHANNEL_ANALYTICS = "YeeWallet";
    public static final String CHANNEL_AWARD = "message_award";
}
