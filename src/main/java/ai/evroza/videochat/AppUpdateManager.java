/*
 * Keeps one process-wide instance that reads the stored "ycup" function config, picks the update
 * rule that fits the installed version and API level, and shows or holds back an update dialog for
 * it. init or reset must run first on a worker thread: loadConfig fills versionCode, configStore,
 * functionConfig and appUpdateConfig, and selectUpdateRule sets currentUpdate, which
 * shouldShowUpdate and showUpdateIfNeeded then read. The manual rule (key 3) is handled apart by
 * hasPendingHint and updateHintState, which record per-slot version codes and persist them.
 * Showing a dialog stamps lastShowTime and saves the function config on a background thread, so
 * the reminder interval survives restarts. openUpdateUrl is static and picks a store, web or APK
 * link by distribution channel.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dalveno.data.entry.AppUpdateConfigEntry;
import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.ui.DalvenoMainActivity;

import java.util.Set;

/**
 * 管理app在线更新功能，包括管理更新配置，版本判断，触发更新（显示对话框）
 */
public class AppUpdateManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AppUpdateManager sInstance;

    /**
     * app当前版本号
     */
    private int versionCode;
    /**
     * 本地存储实体
     */
    private AppPreferences configStore;
    /**
     * 在线更新配置实体，即ycup配置
     */
    private FunctionConfigEntry functionConfig;
    /**
     * 在线更新配置，更新的规则
     */
    private AppUpdateConfigEntry appUpdateConfig;
    /**
     * 当前命中的在线更新规则
     */
    private AppUpdateConfigEntry.UpdateRule currentUpdate;

    /**
     * 更新对话框
     */
    private AppUpdateDialog updateDialog;

    /**
     * Set only after loadConfig finishes inside init; reset clears it so the next init reloads
     * instead of returning early.
     */
    private boolean initialized;

    private AppUpdateManager() {
    }

    public static AppUpdateManager getInstance() {
        if (sInstance == null) {
            synchronized (AppUpdateManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (sInstance == null) {
                    sInstance = new AppUpdateManager();
                }
            }
        }

        return sInstance;
    }

    public synchronized void init() {
        // The guard runs before the initialized check, so even a repeated call must come from a
        // worker thread.
        ThreadUtils.ensureNonUiThread();
        if(initialized){
            return;
        }
        loadConfig();
        initialized = true;
    }

    /**
     * 清空当前配置并重新加载
     */
    public synchronized void reset() {
        functionConfig = null;
        appUpdateConfig = null;
        // Needed because selectUpdateRule assigns currentUpdate only when a rule matches; without
        // clearing it, a rule from the old config would stay selected after reload.
        currentUpdate = null;
        initialized = false;
        init();
        // The same broadcast that updateHintState sends after recording a primary hint, so its
        // receivers also learn of the reloaded rules.
        BroadcastHelper.sendBroadcast("dalveno.appUpdate.hint_state_changed");
    }

    /**
     * 判断当前命中的更新规则是否需要在该界面显示
     */
    public boolean shouldShowUpdate(Activity activity) {
        if (currentUpdate == null) {
            return false;
        }
        // Types 1 and 2 are refused outside the main activity; types 0 and 3 go on to the timing
        // check.
        if (!(activity instanceof DalvenoMainActivity) //非主界面不显示紧急更新或显性更新
                && (currentUpdate.updateType == 1
                || currentUpdate.updateType == 2)) {
            return false;
        }

        // Passes the stored remind mode and the version code and type of the last dialog shown, so
        // isUpdateDue can tell whether this exact rule was already displayed.
        return isUpdateDue(currentUpdate,
                appUpdateConfig.remindMode, appUpdateConfig.lastDialogVersionCode, appUpdateConfig.lastDialogType);
    }


    private void loadConfig() {
        // Installed version code; isRuleMatched and hasPendingHint compare rule ranges and targets
        // against it.
        versionCode = AppInfo.getVersionCode();
        //获取本地存储实体
        configStore = UserDataManager.getGlobalConfig();
        // With no store, or a "ycup" entry whose subConfig is not an AppUpdateConfigEntry, the
        // config fields stay null and no rule is selected, so shouldShowUpdate returns false.
        if (configStore != null) {
            //获取存储的ycup配置
            FunctionConfigEntry functionConfig = configStore.getFunctionConfig("ycup");
            //判断配置是否有效
            if (functionConfig != null && functionConfig.subConfig != null &&
                    functionConfig.subConfig instanceof AppUpdateConfigEntry) {
                AppUpdateConfigEntry config = (AppUpdateConfigEntry) functionConfig.subConfig;
                this.functionConfig = functionConfig;
                this.appUpdateConfig = config;
                //选择最合适的更新规则
                selectUpdateRule(functionConfig, config);
            }

        }
    }

    /**
     * 遍历config中的已定义的在线更新规则，找出最适合本次更新提示的规则；
     * 并用该规则更新currentUpdate；currentUpdate若为null，表示没有合适的更新规则（即是无需更新）;
     */
    public void selectUpdateRule(FunctionConfigEntry functionConfig, AppUpdateConfigEntry config) {
        ThreadUtils.ensureNonUiThread();
        if (functionConfig == null || config == null) {
            return;
        }

        // Rules are keyed by update type; a missing key makes get return null, which each check
        // below treats as no match.
        SparseArray<AppUpdateConfigEntry.UpdateRule> rules = config.rules;
        if (rules == null || rules.size() == 0) {
            return;
        }

        try {
            // Compared against each rule's sdkLevels set in isRuleMatched.
            int apiLevel = Build.VERSION.SDK_INT;

            // 遍历更新类型列表rules, 0为强制更新, 1为紧急更新, 2为显性更新, 3为手动更新;
            // 优先级：rules[0] > rules[1] > rules[2]

            boolean foundRule;
            //检查rules.get(0), 即强制更新规则
            AppUpdateConfigEntry.UpdateRule rule = rules.get(0);
            // Checks stop at the first match. For example, if rules 1 and 2 both match, foundRule
            // becomes true at key 1 and key 2 is never checked. Key 3 is never considered here.
            foundRule = null != rule && isRuleMatched(rule, apiLevel);
            if (foundRule) {
                currentUpdate = rule;
            }

            //检查rules.get(1), 即紧急更新规则
            if (!foundRule) {
                rule = rules.get(1);
                foundRule = null != rule && isRuleMatched(rule, apiLevel);
                if (foundRule) {
                    currentUpdate = rule;
                }
            }
            //检查rules.get(2), 即显性更新规则
            if (!foundRule) {
                rule = rules.get(2);
                foundRule = null != rule && isRuleMatched(rule, apiLevel);
                if (foundRule) {
                    currentUpdate = rule;
                }
            }
        } catch (Exception ex) {
            // Any runtime failure during matching is logged, and currentUpdate keeps whatever
            // value it had before the call.
            FileLogger.info("check app update happen error:" + ex);
        }
    }

    /**
     * 检查app的apiLevel和 当前的app版本 是否符合规则
     */
    private boolean isRuleMatched(AppUpdateConfigEntry.UpdateRule rule, int apiLevel) {
        if (rule == null) {
            return false;
        }
        //检查app的sdk是否满足
        Set<Integer> sdkLevels = rule.sdkLevels;
        // A null set allows every API level, and a set containing 0 acts as a wildcard. For
        // example, {28, 29} rejects a device on 30, while {0} accepts it.
        if (sdkLevels != null && !sdkLevels.contains(apiLevel) && !sdkLevels.contains(0)) {
            return false;
        }
        //检查app的versionCode是否满足
        Set<Pair2<Integer, Integer>> versionRanges = rule.versionRanges;
        // Unlike sdkLevels, a null or empty range set never matches.
        if (versionRanges == null || versionRanges.size() == 0) {
            return false;
        }

        boolean foundRule = false;
        for (Pair2<Integer, Integer> pair : versionRanges) {
            // Both range bounds are inclusive, and the rule's target version must be above the
            // installed one. For example, installed 120 in range (100, 130) matches target 125 but
            // not target 120.
            if (versionCode >= pair.first && versionCode <= pair.second && versionCode < rule.versionCode) {
                foundRule = true;
                break;
            }
        }
        return foundRule;
    }

    /**
     * Decides whether a rule should be shown now, from whether it equals the last dialog shown and
     * from the remind mode.
     */
    private boolean isUpdateDue(AppUpdateConfigEntry.UpdateRule rule, int remindMode, int lastDialogUpdateCode, int lastDialogType) {
        boolean due;
        if (lastDialogUpdateCode != rule.versionCode || lastDialogType != rule.updateType) {
            //updateVersionCode和updateType不一样，则此rule没显示过，则已到期；
            due = true;
        } else {
            // For a rule shown before, mode 2 shows it again once showInterval milliseconds have
            // passed since lastShowTime, mode 1 never shows it again, and any other mode always
            // does. For example, an interval of 3600000 with the last show two hours ago gives due
            // = true under mode 2.
            if (remindMode == 2) {
                long lastUpdateTime = appUpdateConfig.lastShowTime;
                //提醒模式为2时，才考虑时间显示间隔
                due = System.currentTimeMillis() - lastUpdateTime > rule.showInterval;
            } else {
                due = remindMode != 1;
            }
        }
        return due;
    }

    public void showUpdateIfNeeded(Context context) {
        if (context == null || currentUpdate == null) {
            return;
        }
        //非主界面只显示手动更新和强制更新
        if (currentUpdate.updateType != 3
                && currentUpdate.updateType != 0
                && !(context instanceof DalvenoMainActivity)) {
            return;
        }
        // Shows without consulting isUpdateDue, so the remind mode and interval only apply where
        // shouldShowUpdate is checked.
        showDialog(context, functionConfig, currentUpdate);
    }

    /**
     * Builds a one-off manual rule from the given info, or falls back to the stored manual rule
     * when the info is null.
     */
    public void showUpdateInfo(Context context, UpdateModel.UpdateInfo updateInfo) {
        if (context == null) {
            return;
        }
        if (updateInfo == null) {
            // Without info of its own it shows the manual rule (type 3) that hasPendingHint found.
            AppUpdateConfigEntry.UpdateRule manual = appUpdateConfig == null || appUpdateConfig.rules == null
                    ? null : appUpdateConfig.rules.get(3);
            if (manual != null) {
                showDialog(context, functionConfig, manual);
            }
            return;
        }

        // A fresh empty entry goes to the dialog, but the save in showDialog still writes the
        // manager's own functionConfig field, not this one.
        FunctionConfigEntry functionConfig = new FunctionConfigEntry();
        AppUpdateConfigEntry.UpdateRule updateRule = new AppUpdateConfigEntry.UpdateRule();
        // Type 3 makes showDialog skip stamping lastShowTime for this dialog.
        updateRule.updateType = 3;
        updateRule.title = "Update";
        updateRule.content = AppContext.getContext().getResources().getString(R.string.ap6, updateInfo.version);
        // A null or empty URL falls back to a fixed web address.
        if (TextUtils.isEmpty(updateInfo.url)) {
            updateRule.updateUrl = "https://www.videoapp.example";
        } else {
            updateRule.updateUrl = updateInfo.url;
        }

        showDialog(context, functionConfig, updateRule);
    }

    private void showDialog(final Context context, final FunctionConfigEntry functionConfig,
                            final AppUpdateConfigEntry.UpdateRule rule) {
        //已经有相同类型的对话框正在显示了
        if (updateDialog != null && updateDialog.isShowing() &&
                updateDialog.getDialogContext() == context &&
                updateDialog.getUpdateType() == rule.updateType) {
            return;
        }
        //有新的对话框要显示，则先关闭原来的
        if (updateDialog != null) {
            DialogUtils.dismissDialog(updateDialog);
        }
        //创建新的对话框
        updateDialog = AppUpdateDialog.create(context, R.layout.cd,
                functionConfig, rule, configStore);

        // If create returns null, nothing is shown, recorded or tracked, and updateDialog stays
        // null.
        if (updateDialog != null) {
            updateDialog.show();

            // Manual dialogs leave lastShowTime alone, so they don't restart the interval that
            // isUpdateDue applies to the other types.
            if (rule.updateType != 3 && appUpdateConfig != null) {
                long currentTime = System.currentTimeMillis();
                //记录即将显示时的时间，用于判断时间间隔
                appUpdateConfig.lastShowTime = currentTime;
            }

            // Persisting runs off the calling thread. It saves this.functionConfig, whose
            // subConfig was loaded as appUpdateConfig, so the new lastShowTime is written with it.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    if (configStore != null) {
                        configStore.saveFunctionConfig(AppUpdateManager.this.functionConfig);
                    }
                    UpdateAnalytics.trackDialogShown(rule, context);
                }
            });
        }
    }

    /**
     * Reports whether the manual rule (key 3) targets a newer version that the given hint slot has
     * not yet recorded.
     */
    public boolean hasPendingHint(Activity activity, int dialogType) {
        if (activity == null) {
            return false;
        }
        if (appUpdateConfig == null) {
            return false;
        }

        boolean foundRule = false;
        SparseArray<AppUpdateConfigEntry.UpdateRule> rules = appUpdateConfig.rules;
        if (rules == null) {
            return false;
        }
        //检查rules.get(3)的配置
        AppUpdateConfigEntry.UpdateRule rule = rules.get(3);
        if (rule == null) {
            return false;
        }

        int updateVersionCode = rule.versionCode;
        // An unknown installed version (0 or less), or a target that is not above it, shows no
        // hint.
        if (versionCode <= 0 || updateVersionCode <= versionCode) {
            return false;
        }

        // Slots 0 and 1 each remember the last target recorded by updateHintState; any other
        // dialogType always hints. For example, target 130 with primaryHintVersionCode 125 gives
        // true for slot 0; after updateHintState(0) stores 130, it gives false until a higher
        // target arrives.
        switch (dialogType) {
            //该版本已记录过则不再提示
            case 0:
                foundRule = appUpdateConfig.primaryHintVersionCode < updateVersionCode;
                break;
            case 1:
                foundRule = appUpdateConfig.secondaryHintVersionCode < updateVersionCode;
                break;
            default:
                foundRule = true;
                break;
        }
        return foundRule;
    }


    public synchronized void handleHintAction(final int type) {
        if (appUpdateConfig == null || appUpdateConfig.rules == null
                || appUpdateConfig.rules.size() <= 0) {
            return;
        }
        // On the UI thread the update is handed to a worker so the storage write stays off it;
        // otherwise it runs inline.
        if (ThreadUtils.isUiThread()) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    updateHintState(type);
                }
            });
        } else {
            updateHintState(type);
        }
    }

    public void updateHintState(int type) {
        if (appUpdateConfig == null || appUpdateConfig.rules == null
                || appUpdateConfig.rules.size() == 0) {
            return;
        }
        // Only the manual rule's target version is recorded, and types other than 0 and 1 do
        // nothing.
        AppUpdateConfigEntry.UpdateRule rule = appUpdateConfig.rules.get(3);
        if (rule == null) {
            return;
        }
        switch (type) {
            case 0:
                appUpdateConfig.primaryHintVersionCode = rule.versionCode;
                configStore.saveFunctionConfig(functionConfig);
                // Only the primary slot broadcasts a change; recording the secondary slot just
                // persists it.
                BroadcastHelper.sendBroadcast("dalveno.appUpdate.hint_state_changed");
                break;
            case 1:
                appUpdateConfig.secondaryHintVersionCode = rule.versionCode;
                configStore.saveFunctionConfig(functionConfig);
                break;
        }
    }


    /**
     * Trims each non-empty URL, then starts a view intent for the first usable one.
     */
    public static void openUpdateUrl(Context context, String updateMarketUrl, String updateWebUrl,
                                     String apkUrl) {
        if (!TextUtils.isEmpty(updateMarketUrl)) {
            updateMarketUrl = updateMarketUrl.trim();
        }
        if (!TextUtils.isEmpty(updateWebUrl)) {
            updateWebUrl = updateWebUrl.trim();
        }
        if (!TextUtils.isEmpty(apkUrl)) {
            apkUrl = apkUrl.trim();
        }
        final Intent intent = new Intent("android.intent.action.VIEW");
        // On the "google" channel the store link comes first, then the web link. Other channels
        // use the APK link or a fixed fallback address.
        if (TextUtils.equals("google", DeviceId.getChannel())) {
            //优先尝试跳转google play市场
            try {
                //优先考虑跳转market
                if (!TextUtils.isEmpty(updateMarketUrl)) {
                    intent.setData(Uri.parse(updateMarketUrl));
                } else if (!TextUtils.isEmpty(updateWebUrl)) {
                    intent.setData(Uri.parse(updateWebUrl));
                } else {
                    FileLogger.info("updateMarketUrl and updateWebUrl are empty!");
                }
                // If neither URL is set, the intent is still started with no data; any exception
                // drops into the web-link retry below.
                startIntentSafely(context, intent);
                //降级尝试通过google play网页端链接跳转
            } catch (Exception e) {
                FileLogger.info("open gp failed:" + e);
                try {
                    if (!TextUtils.isEmpty(updateWebUrl)) {
                        intent.setData(Uri.parse(updateWebUrl));
                        startIntentSafely(context, intent);
                    } else {
                        FileLogger.info("open market failed and updateWebUrl are empty!");
                    }
                } catch (Exception ex2) {
                    FileLogger.info("open updateWebUrl via browser failed:" + ex2);
                }
            }
        } else {
            //非google play的渠道，跳转到最新的apk地址进行更新
            try {
                if (!TextUtils.isEmpty(apkUrl)) {
                    intent.setData(Uri.parse(apkUrl));
                } else {
                    intent.setData(Uri.parse("https://www.videoapp.example"));
                }
                startIntentSafely(context, intent);
            } catch (Exception e) {
                FileLogger.info("deal update failed:" + e);
            }
        }
    }

    private static void startIntentSafely(Context context, Intent intent) {
        // setFlags replaces rather than adds, so any flag set earlier on this intent is dropped.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//防止传入的context为非activity context的情况下界面启动失败
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Releases the dialog only if it belongs to the given context, so one screen's teardown
     * doesn't close another screen's dialog.
     */
    public void dismissDialog(Context context) {
        if (updateDialog != null && context == updateDialog.getDialogContext()) {
            updateDialog.release();
            updateDialog = null;
        }
    }

    /**
     * Logs dialog events under one event name, with the parameter key chosen by update type.
     */
    public static class UpdateAnalytics {
        private static void trackDialogShown(AppUpdateConfigEntry.UpdateRule rule, Context context) {
            String analyticsKey = getAnalyticsKey(rule.updateType);
            if (!TextUtils.isEmpty(analyticsKey)) {
                Analytics.logEventWithParam(context, "yc_app_update", analyticsKey, "update_dialog_show");
            }
        }

        public static void trackInstantUpdateClick(AppUpdateConfigEntry.UpdateRule rule, Context context) {
            String analyticsKey = getAnalyticsKey(rule.updateType);
            if (!TextUtils.isEmpty(analyticsKey)) {
                Analytics.logEventWithParam(context, "yc_app_update", analyticsKey, "update_dialog_click_instant_update");
            }
        }

        public static void trackIgnoreClick(AppUpdateConfigEntry.UpdateRule rule, Context context) {
            String analyticsKey = getAnalyticsKey(rule.updateType);
            if (!TextUtils.isEmpty(analyticsKey)) {
                Analytics.logEventWithParam(context, "yc_app_update", analyticsKey, "update_dialog_click_ignore");
            }
        }

        public static void trackRemindLaterClick(AppUpdateConfigEntry.UpdateRule rule, Context context) {
            String analyticsKey = getAnalyticsKey(rule.updateType);
            if (!TextUtils.isEmpty(analyticsKey)) {
                Analytics.logEventWithParam(context, "yc_app_update", analyticsKey, "update_dialog_click_remind_later");
            }
        }

        //在记录的更新时间后一段时间内，若当前版本已达到目标版本，则上报更新成功
        public static void trackUpdateSuccess(Context context) {
            ThreadUtils.ensureNonUiThread();
            final AppPreferences configStore = UserDataManager.getGlobalConfig();
            if (configStore == null) {
                return;
            }
            FunctionConfigEntry functionConfig = configStore.getFunctionConfig("ycup");
            if (functionConfig == null || functionConfig.subConfig == null
                    || !(functionConfig.subConfig instanceof AppUpdateConfigEntry)) {
                return;
            }
            AppUpdateConfigEntry appUpdateConfig = (AppUpdateConfigEntry) functionConfig.subConfig;
            String analyticsKey = getAnalyticsKey(appUpdateConfig.lastUpdateType);
            // Manual updates count within 6 hours of the recorded update time, and other types
            // within 24 hours. For example, a type 2 update recorded 10 hours ago, with the
            // installed version at or above lastUpdateVersionCode, reports success; a type 3 one
            // does not.
            long cacheDuring = 3 == appUpdateConfig.lastUpdateType ? 6 * 60 * 60 * 1000L : 24 * 60 * 60 * 1000L;
            boolean notCacheExpired = System.currentTimeMillis() - appUpdateConfig.lastUpdateTime < cacheDuring;
            if (notCacheExpired && !TextUtils.isEmpty(analyticsKey)) {
                if (AppInfo.getVersionCode() >= appUpdateConfig.lastUpdateVersionCode) {
                    Analytics.logEventWithParam(context, "yc_app_update", analyticsKey, "update_success");
                }
            }
        }

        /**
         * Maps 0, 1, 2 and 3 to the force, important, normal and manual keys. Any other type
         * yields null, which every caller treats as nothing to log.
         */
        private static String getAnalyticsKey(int dialogType) {
            return dialogType == 2
                    ? "yc_app_update_normal_key"
                    : (dialogType == 1
                    ? "yc_app_update_important_key"
                    : (dialogType == 0
                    ? "yc_app_update_force_key"
                    : dialogType == 3
                    ? "yc_app_update_manual_key" : null));
        }
    }
}
