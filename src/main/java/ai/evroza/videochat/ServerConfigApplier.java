/*
 * Applies a server-sent app configuration JSON to local stores and services. applyConfig either
 * only sets a cleared flag or reads the stored JSON and runs applySubscription, then
 * applyConfList. applyConfList matches each "confList" entry against two switch tables whose
 * integer value picks the store: 0 for ServerIndex, 1 for UserPreferences. Changed entries are
 * downloaded with an md5, parsed and saved, and names the server left out are removed. Rule
 * entries may also push denoise settings to the voip service or call rules to the connection
 * service, while applySwitches maps three integer flags to preferences.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.data.entry.AppUpdateConfigEntry;
import com.dalveno.data.entry.FunctionBaseSubConfig;
import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.data.entry.HowlingDetectEntry;
import com.dalveno.library.entry.LoginEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取服务端配置信息
 */
public class ServerConfigApplier {

    /**
     * Returns silently if any argument is null; with clear set it only flags the config as cleared
     * and touches neither subscriptions nor the function list.
     */
    public static void applyConfig(LoginEntry loginEntry, ServerIndex serverIndex, UserPreferences contactStore, boolean clear) {
        if (loginEntry == null || serverIndex == null || contactStore == null) {
            return;
        }

        if (clear) {
            contactStore.setConfigCleared(true);
        } else {
            // Works from the copy UserPreferences already holds, so nothing is applied when that
            // copy is missing.
            JSONObject jsonObject = contactStore.getServerSideAppConfig();
            if (jsonObject != null) {
                applySubscription(loginEntry, contactStore, jsonObject);
                applyConfList(serverIndex, contactStore, jsonObject);
            }
        }
    }

    public static void applySubscription(LoginEntry loginEntry, UserPreferences contactStore, JSONObject jsonObject) {
        if (loginEntry == null || contactStore == null || jsonObject == null) {
            return;
        }

        JSONArray subs = jsonObject.optJSONArray("subscription");
        if (subs != null) {
            int size = subs.length();
            List<String> spins = new ArrayList<String>();
            ContactStore contactStore1 = ServiceLocator.getContactStore();
            for (int i = 0; i < size; i++) {
                String spin = subs.optString(i, "");
                spin = IdUtils.normalizeId(spin);
                // Ids already marked as followed are skipped; if the contact store already reports
                // the id as a subscription only the mark is set, otherwise the id is queued, and
                // with no contact store every unmarked id is queued.
                if (!contactStore.isHasFollowSubscription(spin)) { // 没有订阅的，应该处理
                    if (contactStore1 == null || !contactStore1.isSubscription(spin)) {
                        spins.add(spin);
                    } else {
                        contactStore.setHasFollowSubscription(spin, true);
                    }
                }
            }

            if (!spins.isEmpty()) {
                boolean modified = false;
                try {
                    CellAdapter<String> spinList = new CellAdapter<String>();
                    for (String spin : spins) {
                        spinList.add(spin);
                    }
                    CellAdapter<String> followedSpinList = new CellAdapter<String>();
                    // deleteSubscriptions fills followedSpinList; those ids are marked and dropped
                    // from spins so the follow loop below does not handle them again.
                    modified = ContactService.deleteSubscriptions(loginEntry, spinList, followedSpinList);
                    for (int i = 0; i < followedSpinList.size(); i++) {
                        String spin = followedSpinList.get(i);
                        contactStore.setHasFollowSubscription(spin, true);
                        spins.remove(spin);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                }

                // Each remaining id is marked only when following it succeeds, so a failed id
                // stays unmarked and is queued again next run.
                if (modified) {
                    for (String spin : spins) {
                        if (SubscriptionHelper.followSubscription(spin)) {
                            contactStore.setHasFollowSubscription(spin, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the class so two runs cannot interleave while mutating the same stores.
     */
    public static synchronized void applyConfList(ServerIndex serverIndex, UserPreferences contactStore, JSONObject jsonObject) {
        if (serverIndex == null || contactStore == null || jsonObject == null) {
            return;
        }

        final JSONArray jsonArray = jsonObject.optJSONArray("confList");
        // Matched names are removed from these maps, so whatever remains after the loop is what
        // the server did not send.
        HashMap<String, Integer> configList = FunctionBaseSubConfig.getDefaultSwitches();
        HashMap<String, Integer> ruleList = FunctionBaseSubConfig.getRuleSwitches();
        if (jsonArray != null) {
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonItem = jsonArray.optJSONObject(i);
                if (jsonItem == null) {
                    continue;
                }
                FunctionConfigEntry entry = FunctionConfigEntry.fromJson(jsonItem);
                if (entry != null) {
                    // A name present in both maps is handled only as a function config; a repeated
                    // name in confList is ignored after its first match because the name is
                    // already removed.
                    if (configList.containsKey(entry.name)) {
                        applyFunctionConfig(serverIndex, contactStore, entry, configList.get(entry.name));
                        configList.remove(entry.name);
                    } else if (ruleList.containsKey(entry.name)) {
                        applyRuleConfig(serverIndex, contactStore, entry, ruleList.get(entry.name));
                        ruleList.remove(entry.name);
                    }
                }
            }
        }
        // Leftover function names are deleted from the store their action picks (0 for
        // ServerIndex, any other value for UserPreferences), and dropping "ycup" also resets the
        // update manager.
        if (configList.size() > 0) {
            for (String name : configList.keySet()) {
                if (configList.get(name) == 0) {
                    serverIndex.removeFunctionConfig(name);
                } else {
                    contactStore.removeServerSubConfig(name);
                }

                if (TextUtils.equals(name, "ycup")) {
                    AppUpdateManager.getInstance().reset();
                }
            }
        }
        // A missing rule loses both its rule text and its function entry in the chosen store.
        if (ruleList.size() > 0) {
            for (String name : ruleList.keySet()) {
                if (ruleList.get(name) == 0) {
                    serverIndex.removeRuleConfig(name);
                    serverIndex.removeFunctionConfig(name);
                } else {
                    contactStore.removeServerConfigRule(name);
                    contactStore.removeServerSubConfig(name);
                }
            }
        }
    }

    /**
     * Action 0 reads from ServerIndex, 1 from UserPreferences; any other value yields null, which
     * isConfigChanged treats as changed.
     */
    private static FunctionConfigEntry getConfigEntry(ServerIndex serverIndex, UserPreferences contactStore, FunctionConfigEntry paramsEntry, int action) {
        FunctionConfigEntry localEntry = null;
        if (action == 0) {
            localEntry = serverIndex.getFunctionConfig(paramsEntry.name);
        } else if (action == 1) {
            localEntry = contactStore.getServerSubConfig(paramsEntry.name);
        }
        return localEntry;
    }

    private static void applyFunctionConfig(ServerIndex serverIndex, UserPreferences contactStore, FunctionConfigEntry paramsEntry, int action) {
        boolean isAppUp = "ycup".equalsIgnoreCase(paramsEntry.name);

        FunctionConfigEntry localEntry = getConfigEntry(serverIndex, contactStore, paramsEntry, action);
        boolean isChanged = isConfigChanged(localEntry, paramsEntry);
        if (!isChanged) {
            return;
        }

        try {
            if ("keywords_emoji".equalsIgnoreCase(paramsEntry.name)) {
                Analytics.logEventWithParam(AppContext.getContext(), "yc_emo_rain", "yc_emo_rain_statistic_key", "pull_emo_rain_config_operation");
            }

            // Unlike applyRuleConfig, empty or null content does not stop here; it still goes to
            // parseSubConfig, and the success event is logged only for non-empty content.
            byte[] fileContent = LoginAnalytics.fetchVerifiedData(paramsEntry.url, paramsEntry.md5);
            if (fileContent != null && fileContent.length != 0 ) {
                if ("keywords_emoji".equalsIgnoreCase(paramsEntry.name)) {
                    Analytics.logEventWithParam(AppContext.getContext(), "yc_emo_rain", "yc_emo_rain_statistic_key", "pull_emo_rain_config_success");
                }
            }

            paramsEntry.subConfig = FunctionConfigEntry.parseSubConfig(paramsEntry.name, fileContent);

            // "ycup" is always saved to ServerIndex whatever the action, even when parsing gave no
            // sub-config, and the update manager is then reset to reread it.
            if (isAppUp) {
                if (paramsEntry.subConfig != null && paramsEntry.subConfig instanceof AppUpdateConfigEntry) {
                    // Copying these nine fields keeps reminder and dialog state already shown to
                    // the user when a new server file replaces the entry.
                    if (localEntry != null && localEntry.subConfig instanceof AppUpdateConfigEntry) {
                        // 保留本地的升级状态
                        AppUpdateConfigEntry updateConfigEntry = (AppUpdateConfigEntry) localEntry.subConfig;
                        AppUpdateConfigEntry subConfig = (AppUpdateConfigEntry) paramsEntry.subConfig;
                        subConfig.lastUpdateTime = updateConfigEntry.lastUpdateTime;
                        subConfig.remindMode = updateConfigEntry.remindMode;
                        subConfig.lastDialogVersionCode = updateConfigEntry.lastDialogVersionCode;
                        subConfig.lastDialogType = updateConfigEntry.lastDialogType;
                        subConfig.primaryHintVersionCode = updateConfigEntry.primaryHintVersionCode;
                        subConfig.secondaryHintVersionCode = updateConfigEntry.secondaryHintVersionCode;
                        subConfig.lastUpdateType = updateConfigEntry.lastUpdateType;
                        subConfig.lastUpdateVersionCode = updateConfigEntry.lastUpdateVersionCode;
                        subConfig.lastShowTime = updateConfigEntry.lastShowTime;
                    }
                }

                serverIndex.saveFunctionConfig(paramsEntry);
                AppUpdateManager.getInstance().reset();
            } else {
                // Every other name is written to UserPreferences, whatever the action, and only
                // when parsing produced a sub-config.
                if (paramsEntry.subConfig != null) {
                    contactStore.updateServerSubConfig(paramsEntry);
                }
            }

            // The howling name is matched ignoring case, the two guide names exactly.
            if ("yc_howling".equalsIgnoreCase(paramsEntry.name)) {
                if (paramsEntry.subConfig instanceof HowlingDetectEntry) {
                    GlobalPreference.setHowlingDetectUsed(((HowlingDetectEntry)paramsEntry.subConfig).howling);
                }

            } else if ("yc_guide_ycteam_local_msg".equals(paramsEntry.name)) {
                GuideUtils.dispatchGuideEntry(paramsEntry);

            } else if ("yc_guide_local_notification".equals(paramsEntry.name)) {
                GuideUtils.dispatchLocalGuideEntry(paramsEntry);
            }

        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the local entry has data, its mtime is not older and the md5 matches
     * ignoring case; e.g. local mtime 200, server 150, same md5 gives false, while server 250 or a
     * different md5 gives true.
     */
    private static boolean isConfigChanged(FunctionConfigEntry localEntry, FunctionConfigEntry serverEntry) {
        if (localEntry != null && (localEntry.subConfig != null || localEntry.extra != null)) { // 本地有数据
            if (localEntry.mtime >= serverEntry.mtime && localEntry.md5 != null && localEntry.md5.equalsIgnoreCase(serverEntry.md5)) {
                Logger.info("Server config not change : " + serverEntry.name + " ,config mtime : " + serverEntry.mtime + " ,store mtime : " + localEntry.mtime);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    private static void applyRuleConfig(ServerIndex serverIndex, UserPreferences contactStore, FunctionConfigEntry paramsEntry, int action) {
        FunctionConfigEntry localEntry = getConfigEntry(serverIndex, contactStore, paramsEntry, action);
        boolean isChanged = isConfigChanged(localEntry, paramsEntry);
        if (!isChanged) {
            return;
        }

        try {
            byte[] fileContent = LoginAnalytics.fetchVerifiedData(paramsEntry.url, paramsEntry.md5);
            // Returning without storing leaves the local entry as it was, so the next run sees a
            // change again and retries the download.
            if (fileContent == null || fileContent.length == 0) {
                return;
            }
            String extra = new String(fileContent, "UTF-8");
            paramsEntry.extra = extra;

            // Action 1 stores the rule text and entry in UserPreferences and triggers side
            // effects; action 0 stores into ServerIndex without side effects; any other action
            // downloads and discards.
            if (action == 1) {
                contactStore.setServerConfigRule(paramsEntry.name, extra);
                contactStore.updateServerSubConfig(paramsEntry);

                if ("yc_rnnoise".equals(paramsEntry.name)) { //降低噪音标志
                    applyDenoiseConfig(extra);

                } else if ("yc_callcfg".equals(paramsEntry.name)) { //呼叫规则
                    // The raw rule text is forwarded only when the connection binder is found.
                    RemoteConnectionService connection = RemoteConnectionService.Stub.asInterface(BinderLookup.getBinder("dalveno.connection"));
                    if (connection != null) {
                        connection.sendRequest(2, -1, extra);
                    }
                }
            } else if (action == 0) {
                serverIndex.saveRuleConfig(paramsEntry.name, extra);
                serverIndex.saveFunctionConfig(paramsEntry);
            }

        } catch (ApiException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures, such as from decoding or the binder call, are only logged.
            Logger.info("refresh rule config failed:" + e.getMessage());
        }
    }

    /**
     * Only keys present change a preference; the first two flags mean enabled when 0, e.g.
     * tzSwitch 1 disables timezone, while addBySwitchGroup 1 turns blocking on.
     */
    public static void applySwitches(UserPreferences contactStore, JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("lastStartSwitch")) {
                contactStore.setLastStartEnable(jsonObject.optInt("lastStartSwitch", 0) == 0);
            }
            if (jsonObject.has("tzSwitch")) {
                contactStore.setTimezoneEnable(jsonObject.optInt("tzSwitch", 0) == 0);
            }
            if (jsonObject.has("addBySwitchGroup")) {
                contactStore.setBlockAddMeFriendInGroup(jsonObject.optInt("addBySwitchGroup", 0) == 1);
            }
        }
    }

    /**
     * In each array the first rule whose "rules" string the evaluator accepts wins; with no match
     * the defaults mode 3 and enable 1 stay.
     */
    public static void applyDenoiseConfig(String extra) {

        int mode = 3;  // 降噪模式默认值
        int enable = 1; // 噪音检测开关默认值
        try {
            JSONObject rnnoiseObject = new JSONObject(extra);
            if (rnnoiseObject != null) {
                RuleEvaluator evaluator = new RuleEvaluator();
                JSONArray denoiseRules = rnnoiseObject.optJSONArray("denoise_mode");
                if (denoiseRules != null && denoiseRules.length() > 0) {

                    for (int i = 0; i < denoiseRules.length(); i++) {

                        JSONObject rule = denoiseRules.optJSONObject(i);
                        if (rule == null) {
                            continue;
                        }
                        String rules = rule.optString("rules");
                        if (evaluator.evaluate(rules)) {
                            mode = rule.optInt("mode", 3);
                            break;
                        }
                    }
                }
                JSONArray noise_detect_rules = rnnoiseObject.optJSONArray("noise_detect");
                if (noise_detect_rules != null && noise_detect_rules.length() > 0) {
                    for (int i = 0; i < noise_detect_rules.length(); i++) {
                        JSONObject rule = noise_detect_rules.optJSONObject(i);
                        if (rule == null) {
                            continue;
                        }
                        String rules = rule.optString("rules");
                        if (evaluator.evaluate(rules)) {
                            // With no default given, a matched rule lacking "enable" yields 0 and
                            // turns detection off, whereas a missing mode falls back to 3.
                            enable = rule.optInt("enable");
                            break;
                        }
                    }
                }
            }

        } catch (Throwable e) {
            // 解析失败时使用默认值
        }


        // Values are sent only when the service exists and its binder answers; they are not stored
        // here, so a missed send waits for the next applied config.
        VoipService voipService = PushDispatcher.getRemoteService();
        if (voipService != null) {
            try {
                if (voipService.asBinder().pingBinder()) {
                    voipService.sendText(1, mode, null);//降噪模式
                    voipService.sendText(2, enable, null);//噪音检测开关
                }
            } catch (Throwable e) {
            }
        }
    }
}
