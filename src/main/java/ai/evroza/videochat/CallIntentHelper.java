/*
 * Static helpers for the end of a video call, the Google Play rating prompt and call-log upload.
 * Static flags and pendingCallLog record what should happen when a call ends. dispatchCallEnd acts
 * on the highest-priority one, then clearPendingFlags resets them all. The rating helpers write
 * the user's choice into the RatingEntry of the global config, then open the Play Store, a
 * Facebook page or the feedback conversation. shouldShowGoogleRate runs a chain of config,
 * blacklist and usage checks off the UI thread. handleSessionCallLog either parks an incoming
 * session log for the call-end screen or hands it to uploadCallLog, which batches it with earlier
 * stored logs and deletes them only after a successful report.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalveno.data.entry.FunctionConfigEntry;
import com.dalveno.data.entry.RateEntry;
import com.dalveno.data.entry.RatingEntry;
import com.dalveno.data.entry.YcRateConfigEntry;
import com.dalveno.library.entry.IndexEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallIntentHelper {
    /**
     * Global config fetched once when the class loads. The save methods read and write its
     * RatingEntry. shouldShowGoogleRate and uploadCallLog fetch the config again through
     * ServiceLocator instead.
     */
    static ServerIndex settings;
    public static int state;
    public static boolean enabled;
    /** How a finished video call's traffic went: mobile data only, Wi-Fi only, or both. */
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;
    public static final int NETWORK_MIXED = 3;

    /**
     * Pending call-end prompts read by dispatchCallEnd; clearPendingFlags resets every one of
     * them, including notifiedFlag.
     */
    public static boolean facebookLikedPending, feedbackPending, ratedPending, notifiedFlag;
    /**
     * Set in the static block to 1 for conversation and 2 for call.
     */
    public static int sourceCall, sourceConversation;


    /**
     * debug gates info logging here and also makes canOpenPlayStore return true without resolving
     * any activity.
     */
    public static boolean debug,sessionFlag,mediaFlag,callEndedFlag,callFailedFlag,noticeFlag,missedCallFlag;
    /**
     * Session log JSON parked by handleSessionCallLog for the call-end screen. It has the highest
     * priority in dispatchCallEnd and is nulled once used.
     */
    public static JSONObject pendingCallLog;

    static {
        enabled = true;
        sourceConversation = 1;
        sourceCall = 2;
        settings = ServiceLocator.getGlobalConfig();
    }

    /**
     * In debug mode this returns true even on a device where no activity can handle the store
     * intent.
     */
    public static boolean canOpenPlayStore() {
        return debug || getPlayStoreIntent() != null;
    }

    /**
     * Builds a VIEW intent for this app's market details URI, pinned to the Play Store package. It
     * returns the intent only if some activity resolves it. The result is null when there is no
     * PackageManager, nothing matches, or resolution throws.
     */
    public static Intent getPlayStoreIntent() {
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse("market://details?id=" + AppInfo.getPackageName2()));
        final PackageManager packageManager = AppContext.get().getPackageManager();
        if (packageManager != null) {
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    return intent;
                }
            }
            catch (final Exception ex) {
                Logger.errorWithThrowable("Resolve google play store failed.", ex);
            }
        }
        return null;
    }

    /**
     * Read-modify-write of the stored RatingEntry, so its other fields are kept. The current
     * version code is stamped along with the flag. Then the feedback conversation opens with
     * extra_from set to 1.
     */
    public static void saveFeedbacked(final Activity activity, final boolean feedbacked) {
        if (CallIntentHelper.debug) {
            Logger.info("setFeedbacked IN");
        }
        final RatingEntry ratingEntry = CallIntentHelper.settings.getRatingEntry();
        ratingEntry.version = AppInfo.getVersionCode();
        ratingEntry.isFeedbacked = feedbacked;
        CallIntentHelper.settings.setRatingEntry(ratingEntry);
        final Bundle activityInfo = new Bundle();
        activityInfo.putInt("extra_from", 1);
        ConversationActivity.openConversationWithBundle(activity, ContactKindCheckAlt.getFeedbackConversationId(), activityInfo);
    }

    /**
     * The Facebook page is opened before the choice is stored, so the entry is written even if
     * opening the page fails quietly.
     */
    public static void saveFacebookLiked(final Activity activity, final boolean g) {
        if (CallIntentHelper.debug) {
            Logger.info("setFacebookLiked IN");
        }
        FacebookHelper.openFacebookPage(activity);
        final RatingEntry ratingEntry = CallIntentHelper.settings.getRatingEntry();
        ratingEntry.version = AppInfo.getVersionCode();
        ratingEntry.isFacebookLiked = g;
        CallIntentHelper.settings.setRatingEntry(ratingEntry);
    }

    /**
     * The flag is stored at once on the caller's thread. The store intent is then resolved on a
     * worker thread and started on the main thread. If it cannot be resolved, nothing opens; a
     * failing start is only printed.
     */
    public static void saveGoogleRated(final Activity activity, final boolean f) {
        if (CallIntentHelper.debug) {
            Logger.info("setGoogleRated IN");
        }
        final RatingEntry ratingEntry = CallIntentHelper.settings.getRatingEntry();
        ratingEntry.version = AppInfo.getVersionCode();
        ratingEntry.isGoogleRated = f;
        CallIntentHelper.settings.setRatingEntry(ratingEntry);
        // resolve the store intent off the main thread, then launch it on the main thread
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final Intent intent = getPlayStoreIntent();
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (intent != null) {
                            try {
                                activity.startActivity(intent);
                                if (CallIntentHelper.debug) {
                                    Logger.info("start google play");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Resolves and starts the store intent on the caller's thread. It returns true only when an
     * intent was found and startActivity did not throw.
     */
    public static boolean openGooglePlay(final Activity activity) {
        final Intent playStoreIntent = getPlayStoreIntent();
        if (playStoreIntent == null) {
            return false;
        }
        try {
            activity.startActivity(playStoreIntent);
            return true;
        }
        catch (final Throwable t) {
            if (DebugFlags.enabled) {
                Logger.infoWithThrowable("start google rate error", t);
            }
            return false;
        }
    }

    /**
     * Resets every pending prompt and the parked call log. Because dispatchCallEnd calls this
     * after handling one case, any other prompt set at the same time is dropped.
     */
    public static void clearPendingFlags() {
        CallIntentHelper.pendingCallLog = null;
        callEndedFlag = false;
        CallIntentHelper.facebookLikedPending = false;
        CallIntentHelper.ratedPending = false;
        CallIntentHelper.feedbackPending = false;
        sessionFlag = false;
        mediaFlag = false;
        callFailedFlag = false;
        noticeFlag = false;
        missedCallFlag = false;
        notifiedFlag = false;
    }

    // Handles the first pending call-end action; returns whether one was pending.
    public static boolean dispatchCallEnd(final Activity activity, final String hid, final int appId, final CallTrafficStats callTrafficStats) {
        // Cases are checked in a fixed order: call log 8, call ended 3, Facebook 2, rated 1,
        // failed 5, notice 4, missed 7. Rated and notice only clear their flag and open no screen,
        // yet still make the result true. Example: with callEndedFlag and missedCallFlag both set,
        // the type 3 screen opens, the missed flag is wiped by clearPendingFlags, and the method
        // returns true.
        int endType = 0;
        if (CallIntentHelper.pendingCallLog != null) {
            endType = 8;
            final Bundle bundle = new Bundle();
            bundle.putString("extra_call_log", CallIntentHelper.pendingCallLog.toString());
            // The parked session is passed as a JSON string under extra_call_log.
            startCallEndActivity(activity, hid, appId, endType, bundle);
            CallIntentHelper.pendingCallLog = null;
        } else if (callEndedFlag) {
            endType = 3;
            callEndedFlag = false;
            startCallEndActivity(activity, hid, appId, endType, null);
        } else if (CallIntentHelper.facebookLikedPending) {
            endType = 2;
            CallIntentHelper.facebookLikedPending = false;
            startCallEndActivity(activity, hid, appId, endType, null);
        } else if (CallIntentHelper.ratedPending) {
            endType = 1;
            CallIntentHelper.ratedPending = false;
        } else if (callFailedFlag) {
            endType = 5;
            callFailedFlag = false;
            startCallEndActivity(activity, hid, appId, endType, null);
        } else if (noticeFlag) {
            endType = 4;
            noticeFlag = false;
        } else if (missedCallFlag) {
            endType = 7;
            missedCallFlag = false;
            startCallEndActivity(activity, hid, appId, endType, null);
        } else {
            endType = 0;
        }
        // Runs on every path, including the case where nothing was pending.
        clearPendingFlags();
        return endType != 0;
    }

    /**
     * The caller's bundle is merged after hid and app id, so a key it shares with them replaces
     * those values.
     */
    private static void startCallEndActivity(final Activity activity, final String hid, final int appId, final int type, final Bundle bundle) {
        final Bundle extras = new Bundle();
        extras.putString("callEnd_hid", hid);
        extras.putInt("call_app_id", appId);
        if (bundle != null) {
            extras.putAll(bundle);
        }
        CallEndFragment.start(activity, type, extras);
    }

    /**
     * True only while the app is in the foreground and DalvenoCallActivity is the top activity.
     */
    public static boolean isCallActivityEnabled() {
        if (!DisplayUtils.isAppForeground()) {
            return false;
        }
        final Context context = AppContext.get();
        final ComponentName componentName = new ComponentName(context, DalvenoCallActivity.class);
        return AppInfo.isTopActivity(context, componentName);
    }

    /**
     * Must run off the UI thread, because ensureNonUiThread is called first and the Play Store
     * check queries the PackageManager. Each failed check returns false and logs its reason only
     * when DebugFlags.enabled. The order is network, already rated, store available, configs and
     * login, then the yc_rate blacklists, then usage thresholds.
     */
    public static boolean shouldShowGoogleRate() {
        ThreadUtils.ensureNonUiThread();
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        final RatingEntry ratingEntry = CallIntentHelper.settings.getRatingEntry();
        if (ratingEntry.isGoogleRated) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: already rated");
            }
            return false;
        }
        if (!canOpenPlayStore()) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: play store not avaliable.");
            }
            return false;
        }
        final ServerIndex globalConfig = ServiceLocator.getGlobalConfig();
        if (globalConfig == null) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: Settings null.");
            }
            return false;
        }
        final UserPreferences userSettings = ServiceLocator.getUserSettings();
        if (userSettings == null) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: User settings null.");
            }
            return false;
        }
        final LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
        if (loginEntry == null) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: Login entry null.");
            }
            return false;
        }
        // The yc_rate sub-config only counts when its subConfig really is a YcRateConfigEntry; any
        // other type is treated as missing.
        final FunctionConfigEntry serverSubConfig = userSettings.getServerSubConfig("yc_rate");
        YcRateConfigEntry ycRateConfigEntry = null;
        if (serverSubConfig != null && serverSubConfig.subConfig instanceof YcRateConfigEntry) {
            ycRateConfigEntry = (YcRateConfigEntry)serverSubConfig.subConfig;
        }
        if (ycRateConfigEntry == null) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: Not Rate config.");
            }
            return false;
        }
        if (!ycRateConfigEntry.convEnabled) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: Rate config rate disable.");
            }
            return false;
        }
        // The current version code is boxed, so contains matches on Integer equality.
        if (ycRateConfigEntry.convBlackVersions != null && ycRateConfigEntry.convBlackVersions.contains(Integer.valueOf(AppInfo.getVersionCode()))) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: Rate config black versionCode ." + AppInfo.getVersionCode());
            }
            return false;
        }
        if (ycRateConfigEntry.convBlackChannels != null) {
            for (int i = 0; i < ycRateConfigEntry.convBlackChannels.size(); ++i) {
                final String channel = ycRateConfigEntry.convBlackChannels.get(i);
                // Empty blacklist entries are skipped, so an empty string never blocks a device.
                if (!TextUtils.isEmpty(channel) && channel.equals(DeviceId.getChannel())) {
                    if (DebugFlags.enabled) {
                        Logger.info("Conv google rate: Rate config black channel : " + DeviceId.getChannel());
                    }
                    return false;
                }
            }
        }
        final String sourceMediumType = globalConfig.getSourceMediumType();
        // The referral-source blacklist applies only when the install has a non-empty source
        // medium type.
        if (!TextUtils.isEmpty(sourceMediumType) && ycRateConfigEntry.convBlackRefSources != null) {
            for (int j = 0; j < ycRateConfigEntry.convBlackRefSources.size(); ++j) {
                final String refSource = ycRateConfigEntry.convBlackRefSources.get(j);
                if (!TextUtils.isEmpty(refSource) && refSource.equals(sourceMediumType)) {
                    if (DebugFlags.enabled) {
                        Logger.info("Conv google rate: Rate config black ref src : " + sourceMediumType);
                    }
                    return false;
                }
            }
        }
        if (ycRateConfigEntry.convBlackCountries != null && ycRateConfigEntry.convBlackCountries.contains(Integer.valueOf(loginEntry.countryCode))) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: Rate config black country code : " + loginEntry.countryCode);
            }
            return false;
        }
        final RateEntry rateEntry = userSettings.getRateEntry();
        if (rateEntry == null) {
            if (DebugFlags.enabled) {
                Logger.info("Conv google rate: Rate entry null");
            }
            return false;
        }
        if (DebugFlags.enabled) {
            Logger.info("Conv google rate: Rate entry activateType : " + rateEntry.activateType + " ,duration : " + rateEntry.totalCallDuration + " ,totalSendMsgCount : " + rateEntry.totalSendMsgCount + " ,totalReadSubCount : " + rateEntry.totalReadSubCount + " ,lastUserCloseTime : " + FileFormatter.formatDateTimeWithSeconds(rateEntry.lastUserCloseTime));
        }
        // activateType 2 never shows the prompt, whatever the usage totals.
        if (rateEntry.activateType == 2) {
            return false;
        }
        boolean conditionMet = false;
        // The user qualifies on any one threshold: at least 300000 ms of calls (five minutes), at
        // least 5 sent messages, or at least 5 reads. Example: 240000 ms with 3 messages and 4
        // reads gives false.
        if (rateEntry.totalCallDuration >= 300000L || rateEntry.totalSendMsgCount >= 5 || rateEntry.totalReadSubCount >= 5) {
            conditionMet = true;
        }
        if (!conditionMet) {
            return false;
        }
        // If the user never closed the prompt, qualifying usage is enough.
        if (!rateEntry.userClosed) {
            return true;
        }
        // closed by the user before: ask again only after a day
        if (rateEntry.activateType == 1 && System.currentTimeMillis() - rateEntry.lastUserCloseTime >= 86400000L) {
            return true;
        }
        return false;
    }

    /**
     * A null intent, a missing or empty extra, or text that is not valid JSON is ignored without
     * any log. Valid sessions are processed on a ThreadHelper worker.
     */
    public static void handleSessionCallLog(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String stringExtra = intent.getStringExtra("dalveno.intent.extra.SESSION_CALL_LOG_JSON");
        if (!TextUtils.isEmpty(stringExtra)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(stringExtra);
            }
            catch (JSONException ex) {}
            if (jsonObject != null) {
                final JSONObject session = jsonObject;
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only sessions with reset above 0 may be parked. This needs user
                        // settings, a live, non-finishing call activity, and a yc_call_log rule
                        // that evaluates true. If the rule JSON cannot be parsed, an empty rule
                        // string is evaluated. Any other outcome falls through to the upload.
                        if (session.optInt("reset", 0) > 0) {
                            final UserPreferences userSettings = ServiceLocator.getUserSettings();
                            if (userSettings != null) {
                                final String serverConfigRule = userSettings.getServerConfigRule("yc_call_log");
                                final RuleEvaluator ruleEvaluator = new RuleEvaluator();
                                String optString = "";
                                try {
                                    optString = new JSONObject(serverConfigRule).optString("rule", "");
                                }
                                catch (JSONException ex) {}
                                final DalvenoCallActivity instance = DalvenoCallActivity.getInstance();
                                if (instance != null && !instance.isFinishing() && ruleEvaluator.evaluate(optString)) {
                                    // shown on the call end screen instead of being uploaded now
                                    CallIntentHelper.pendingCallLog = session;
                                    return;
                                }
                            }
                        }
                        // A missing callid becomes an empty string, which later stops this session
                        // from being stored for retry. The session is uploaded wrapped under a
                        // session key.
                        final String callId = session.optString("callid", "");
                        final JSONObject wrapper = new JSONObject();
                        try {
                            wrapper.put("session", session);
                        }
                        catch (JSONException ex) {}
                        uploadCallLog(callId, wrapper);
                    }
                });
            }
        }
    }

    /**
     * Runs on a BackgroundTask and exits early if there is no global config. It sends one batch
     * holding the new event plus every log stored by earlier failed uploads. The new event is
     * stored too, so it survives a failed report.
     */
    public static void uploadCallLog(final String callId, final JSONObject jsonObject) {
        new BackgroundTask() {
            @Override
            public void run() {
                final ServerIndex globalConfig = ServiceLocator.getGlobalConfig();
                if (globalConfig == null) {
                    return;
                }
                final AccountManager2 accountManager = ServiceLocator.getAccountManager();
                LoginEntry loginEntry;
                if (accountManager == null) {
                    loginEntry = null;
                }
                else {
                    loginEntry = accountManager.getLoginEntry();
                }
                final JSONArray array = new JSONArray();
                JSONObject eventObject = null;
                if (jsonObject != null) {
                    long serverTime;
                    // Server time from the login entry is preferred. The local clock is used when
                    // logged out or when the server time is zero or negative.
                    if (loginEntry == null) {
                        serverTime = System.currentTimeMillis();
                    }
                    else {
                        serverTime = loginEntry.getServerTime();
                    }
                    if (serverTime <= 0L) {
                        serverTime = System.currentTimeMillis();
                    }
                    final JSONObject jsonObject2 = new JSONObject();
                    try {
                        jsonObject2.put("app", "G42IM");
                        jsonObject2.put("appver", AppInfo.getVersionName());
                        jsonObject2.put("os", "android");
                        jsonObject2.put("osver", Build.VERSION.RELEASE);
                        jsonObject2.put("network", NetworkChecker.getNetworkType());
                        jsonObject2.put("language", LocaleUtils.getSystemLanguage());
                        jsonObject2.put("event", "yc_calllog");
                        jsonObject2.put("time", serverTime);
                        if (loginEntry != null && !TextUtils.isEmpty(loginEntry.hid)) {
                            jsonObject2.put("uid", loginEntry.hid);
                        }
                        // osint is added to the caller's own JSONObject, not a copy.
                        jsonObject.put("osint", Build.VERSION.SDK_INT);
                        jsonObject2.put("data", jsonObject);
                        array.put(jsonObject2);
                        // eventObject is set only if every put succeeded, so a JSON error leaves
                        // the new event out of both the batch and the store.
                        eventObject = jsonObject2;
                    }
                    catch (JSONException ex) {}
                }
                // logs stored by earlier failed uploads are sent along
                final IndexEntry callLogsIndex = globalConfig.getCallLogsIndex();
                synchronized (callLogsIndex.tags) {
                    for (final String id : callLogsIndex.tags) {
                        final String callLog = globalConfig.getCallLog(id);
                        if (TextUtils.isEmpty(callLog)) {
                            continue;
                        }
                        try {
                            array.put(new JSONObject(callLog));
                        }
                        catch (JSONException ex2) {}
                    }
                }
                // An empty batch returns before the login report at the end.
                if (array.length() == 0) {
                    return;
                }
                // The new event is stored under its call id after the stored logs were read, so it
                // goes out once in this batch and is kept for a later retry. Without a call id, it
                // is sent once and not kept.
                if (!TextUtils.isEmpty(callId) && eventObject != null) {
                    synchronized (callLogsIndex.tags) {
                        callLogsIndex.tags.add(callId);
                    }
                    globalConfig.setCallLogsIndex(callLogsIndex);
                    globalConfig.setCallLog(callId, eventObject.toString());
                }
                boolean batchReportLog = false;
                try {
                    // An ApiException leaves the result false, so every stored log, including the
                    // new one, stays for the next upload.
                    batchReportLog = LogReporter.batchReportLog(loginEntry, array.toString());
                }
                catch (ApiException apiException) {
                    if (DebugFlags.enabled) {
                        Logger.infoWithThrowable("upload call log event failed", apiException);
                    }
                }
                // On success, every id in the index is removed from storage, including the one
                // just added, and the emptied index is saved.
                if (batchReportLog) {
                    synchronized (callLogsIndex.tags) {
                        for (final String id : callLogsIndex.tags) {
                            globalConfig.removeCallLog(id);
                        }
                        callLogsIndex.tags.clear();
                    }
                    globalConfig.setCallLogsIndex(callLogsIndex);
                }
                // The login report runs whenever the batch was not empty and someone is logged in,
                // whether or not the upload succeeded.
                if (loginEntry != null) {
                    LoginAnalytics.reportLogin(loginEntry, loginEntry.rid, loginEntry.hid, "calllog");
                }
            }
        }.start();
    }

    /**
     * False for the channel string checked here, or when the build restricts the Play Store.
     */
    public static boolean isGooglePlayAllowed() {
        return !TextUtils.equals("huawei", DeviceId.getChannel()) && !BuildChecker.isPlayStoreRestricted();
    }

    /**
     * Duration and traffic figures for one call, passed into dispatchCallEnd. toString prints only
     * Wi-Fi, mobile and duration, leaving out timestamp and type.
     */
    public static class CallTrafficStats {
        public long duration;
        public long mobileTraffics;
        public long timestamp;
        public int type;
        public long wifiTraffics;
        @Override
        public String toString() {
            return "mWifiTraffics:" + this.wifiTraffics + ", mMobileTraffics:" + this.mobileTraffics + ", mDuration:" + this.duration;
        }
    }
}
