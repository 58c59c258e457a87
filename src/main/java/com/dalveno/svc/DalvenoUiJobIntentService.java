/*
 * Handles background work items queued through enqueueWork, one Intent at a time on the
 * JobIntentService worker thread, choosing a branch by the Intent's action string. Most branches
 * pass extras to app-wide managers obtained from UserDataManager, or to the connection and voip
 * services reached as binders through ServiceInteractor, and log analytics events. The keep-alive
 * branch chains the heaviest steps: keepAlive checks and restores the push connection, then the
 * starting receiver's wake lock is released, pending certificate work is reconciled, and remote
 * call-rule and denoise settings are pushed to the connection service. Certificate changes share
 * one persisted pending-sync flag in AppPreferences, which syncCertificates clears after a full
 * pass. Other helpers back individual branches: referrer parsing, idc config fetch, call UI
 * restore and daily statistics.
 */
package com.dalveno.svc;

import android.support.v4.app.JobIntentService;
import android.support.v4.content.WakefulBroadcastReceiver;

import ai.evroza.videochat.ClientBindFragment;
import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.NetworkMonitor;
import ai.evroza.videochat.CachingPreferences;
import ai.evroza.videochat.PlayServicesAvailability;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.HexCodec;
import ai.evroza.videochat.NetworkHelper;
import ai.evroza.videochat.TimeUtils;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.DalvenoServiceConnection;
import ai.evroza.videochat.VoipService;
import ai.evroza.videochat.LoginManager;
import ai.evroza.videochat.ServiceInteractor;
import ai.evroza.videochat.AttentionManager;
import ai.evroza.videochat.CallManager;
import ai.evroza.videochat.GuideShowStore;
import ai.evroza.videochat.ContactSource;
import ai.evroza.videochat.AppPreferences;
import ai.evroza.videochat.CallStateMonitor;
import ai.evroza.videochat.UserProfileManager;
import ai.evroza.videochat.RecommendManager;
import ai.evroza.videochat.MainBannerManager;
import ai.evroza.videochat.AppSettings;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.ServerConfigApplier;
import ai.evroza.videochat.GuideUtils;
import ai.evroza.videochat.SpeedTracker;
import ai.evroza.videochat.ConfigValueCallback;
import ai.evroza.videochat.RemoteConfigFetcher;
import ai.evroza.videochat.LocaleHelper;
import ai.evroza.videochat.HttpPolicy;
import ai.evroza.videochat.RemindHelper;
import ai.evroza.videochat.MessageSender;
import ai.evroza.videochat.BusinessMessages;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.ReportHelper;
import ai.evroza.videochat.SessionTracker;
import ai.evroza.videochat.ChatRoomCleaner;
import ai.evroza.videochat.FeedbackRateHelper;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalveno.data.entry.ClientBindEntry;
import com.dalveno.data.entry.RemoteConfigCallRuleEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stateless apart from what it reads and writes through managers and preferences, so any branch
 * can run in any order across work items; all shared state lives in UserDataManager,
 * AppPreferences and the bound services.
 */
public class DalvenoUiJobIntentService extends JobIntentService {

    /**
     * Runs on the JobIntentService background thread, so blocking binder calls and the five-second
     * sleep inside keepAlive do not stall the UI. An action that matches no branch is logged and
     * otherwise ignored.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // A null Intent carries no action to dispatch on, so the item is dropped after logging.
        if (null == intent) {
            FileLogger.info("unknown intent for ui service");
            return;
        }
        String action = intent.getAction();
        // toUri(0) renders the extras as well as the action, so the log shows everything the
        // sender packed into the Intent.
        FileLogger.info("DalvenoUiJobIntentService intent=" + String.valueOf(intent) + ", action=" + intent.getAction() + " | " + intent.toUri(0));

        // The keep-alive branch does the most work. keepAlive runs first and may sleep while Wi-Fi
        // reconnects. The wake lock is released only after that, so the device stays awake through
        // the reconnect attempt.
        if ("dalveno.actions.ACTION_KEEP_ALIVE".equals(action)) {
            keepAlive(intent);

            try {
                // Releases the wake lock taken by the WakefulBroadcastReceiver that started this
                // work. It is wrapped in a catch so that an Intent not started that way, or any
                // other failure here, cannot stop the steps below.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            } catch (Throwable thr) {
                FileLogger.infoWithThrowable("CompleteWakefulIntent error", thr);
            }

            // Called on every keep-alive, but it acts only when a certificate change left the
            // pending flag set, so an interrupted add, remove or sync is retried here.
            syncCertificates();

            FeedbackRateHelper.uploadCallLog(null, null);

            // Settings can be missing, for example before a user is loaded. In that case both the
            // denoise rule and the call-log rule are skipped for this keep-alive.
            AppSettings AppSettings = UserDataManager.getUserSettings();
            if (AppSettings != null) {
                String config = AppSettings.getServerConfigRule("yc_rnnoise");
                ServerConfigApplier.applyDenoiseConfig(config);

                // The connection service is looked up fresh each time because the binder may be
                // gone. A null interface or a RemoteException simply skips the request until the
                // next keep-alive.
                DalvenoServiceConnection connBackground = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                        ServiceInteractor.getBinder("dalveno.connection"));

                if (connBackground != null) {
                    try {
                        connBackground.sendRequest(2, -1, AppSettings.getServerConfigRule("yc_call_log"));
                    } catch (RemoteException ignored) {
                    }
                }
            }

            final AppPreferences AppPreferences = UserDataManager.getGlobalConfig();
            if(AppPreferences != null) {
                // The cached rule is read once and captured by the callback below. That callback
                // compares its version with the fetched rule, and the cached copy is replaced only
                // after a successful send.
                final RemoteConfigCallRuleEntry cachedRule = AppPreferences.getCallRuleRemoteConfig();

                // Refetches only when there is no cached rule or it is older than 30 * 60 * 1000 =
                // 1,800,000 ms. A rule stored 10 minutes ago is reused without any network call.
                if(cachedRule == null || System.currentTimeMillis() - cachedRule.timestamp > 30 * 60 * 1000) {
                    RemoteConfigFetcher.fetch("g42im_call_rule", 30 * 60, 60 * 1000, "test_cr", new ConfigValueCallback<String>() {
                        @Override
                        public void onResult(String key, final String value) {
                            if (DebugFlags.enabled) {
                                FileLogger.info("Fetch remote config : " + key + " ,value : " + value);
                            }

                            // A result equal to the fourth fetch argument is ignored. Nothing is
                            // parsed or sent, and the cache stays as it was.
                            if (!"test_cr".equals(value)) {
                                // JSON parsing and the binder call run on the IO dispatcher, not
                                // on the fetcher's callback thread.
                                ThreadDispatcher.executeIo(new Runnable() {
                                    @Override
                                    public void run() {
                                        RemoteConfigCallRuleEntry remoteConfig = RemoteConfigCallRuleEntry.fromJson(value);

                                        if (remoteConfig != null) {
                                            // The rule is applied when there is no cached rule,
                                            // when the fetched version is higher, or when the
                                            // fetched version is -1, which applies it whatever is
                                            // cached. For example, cached version 4 and fetched 3
                                            // is skipped, while fetched -1 is sent.
                                            if (cachedRule == null || cachedRule.version < remoteConfig.version || remoteConfig.version == -1) {
                                                DalvenoServiceConnection connBackground = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                                                        ServiceInteractor.getBinder("dalveno.connection"));

                                                if (connBackground != null) {
                                                    try {
                                                        connBackground.sendRequest(3, -1, remoteConfig.configJson);
                                                        // The timestamp and cache are written only after
                                                        // sendRequest returns. A RemoteException therefore
                                                        // leaves the old entry, and its age decides whether
                                                        // the next keep-alive fetches again.
                                                        remoteConfig.timestamp = System.currentTimeMillis();
                                                        AppPreferences.setCallRuleRemoteConfig(remoteConfig);
                                                    } catch (RemoteException ignored) {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else if ("action.wake.ui.notification".equals(action)) {
            RemindHelper.showWakeUpNotification();
        } else if ("dalveno.actions.ACTION_SYSTEM_CONTACTS_CHANGED".equals(action)) {
            FileLogger.info("sync contacts ...");
            // Contact syncing is controlled by a user preference; when it is disabled the system
            // contact manager is not touched at all.
            if(!UserDataManager.getGlobalConfig().isContactSyncDisabled()) {
                ContactSource cm = UserDataManager.getSystemContactManager();
                if (null != cm) {
                    cm.getCount();
                }
            }
        } else if ("dalveno.actions.ACTION_CURRENT_SYSTEM_CONTACTS_CHANGED".equals(action)) {

            // If no contact manager exists, all three arrays stay null and are still passed to the
            // recommend manager below. That keeps updateNewContacts called whether or not contacts
            // are available.
            ContactSource cm = UserDataManager.getSystemContactManager();
            String[] mobilePns = null;
            String[] emailPns = null;
            String[] otherPns = null;
            if( null != cm) {
                mobilePns = cm.getNamesAt(1);
                emailPns  = cm.getNamesAt(2);
                otherPns  = cm.getNamesAt(4);

                cm.isEnabled(1);
                cm.isEnabled(2);
                cm.isEnabled(4);
            }

            RecommendManager rmCM = UserDataManager.getRecommendManager();
            if (rmCM != null) {
                rmCM.updateNewContacts(mobilePns, emailPns, otherPns);
            }
        } else if ("dalveno.actions.ACTION_SEND_REGISTER_REMIND_NOTIFICATION".equals(action)) {
            RemindHelper.showRegisterRemindNotification();
        } else if("dalveno.actions.ACTION_ALARM_EVENT".equals(action)){
            FileLogger.info("Alarm event ...");
            // Dispatches alarm events against the current wall-clock time at the moment this work
            // item runs, which may be later than when the alarm fired.
            UserDataManager.getAlarmEventManager().dispatchEventsAt(System.currentTimeMillis());
        } else if("dalveno.actions.ACTION_SEND_BUSINESS_MESSAGE".equals(action)){
            BusinessMessages.handleBusinessIntent(intent);
        } else if("dalveno.actions.SYSTEM_CALL_STATE_CHANGED".equals(action)) {
            // A missing state extra becomes -1, and a missing number becomes null. Both are passed
            // as they are to the three consumers below.
            int state = intent.getIntExtra("state", -1);
            String incomingNumber = intent.getStringExtra("incomingNumber");

            // Each consumer is optional. A null manager is skipped without affecting the others,
            // so one missing manager does not block the rest.
            CallStateMonitor monitor = UserDataManager.getSystemCallLogManager();
            if (monitor != null) {
                monitor.onCallStateChanged(state, incomingNumber);
            }

            CallManager callManager = UserDataManager.getCallRuntimeManager();
            if (callManager != null) {
                callManager.onNetworkChanged(state, incomingNumber);
            }

            RecommendManager rm = UserDataManager.getRecommendManager();
            if (rm != null) {
                rm.invalidateCache(state, incomingNumber);
            }

        } else if("dalveno.actions.CALL_STATE_STARTED".equals(action)) {
            // Call start and end use the fixed session name "otCallBg". The generic tracker
            // actions below take the name from the Intent instead.
            SessionTracker.getInstance().startSession("otCallBg");
        } else if("dalveno.actions.CALL_STATE_ENDED".equals(action)) {
            // The session end is scheduled rather than applied at once, so its timing is left to
            // SessionTracker.
            SessionTracker.getInstance().scheduleSessionEnd("otCallBg");
        } else if("yc.actions.USER_SESSION_TRACKER_START".equals(action)) {
            String name = intent.getStringExtra("name");
            SessionTracker.getInstance().startSession(name);
        } else if("yc.actions.USER_SESSION_TRACKER_STOP".equals(action)) {
            String name = intent.getStringExtra("name");
            SessionTracker.getInstance().scheduleSessionEnd(name);
        } else if("dalveno.actions.report_error".equals(action)){
            //handle reportError
            Object onj = intent.getSerializableExtra("error");
            // instanceof also rejects a null or non-Throwable extra, so only real throwables reach
            // logLoadError.
            if(onj instanceof Throwable){
                UserDataManager.logLoadError((Throwable)onj);
            }
        } else if("dalveno.actions.REPORT_SERVICE_LEVEL".equals(action)) {
            // A missing extra defaults to 0, which the country-code prefix below treats the same
            // as a reported level of 0.
            final int serviceLevel = intent.getIntExtra("serviceLevel", 0);
            FileLogger.info("now reporting service level to server: " + serviceLevel);

            Analytics.EventParams params = Analytics.EventParams.create();
            String raw = "unknown";
            UserProfileManager profile = UserDataManager.getAccountManager();
            if (profile != null) {
                final LoginEntry who = profile.getLoginEntry();
                if (who != null){
                    // The prefix is "+|" only for a level of exactly 0 and "-|" for any other
                    // value. For example, country code 44 with level 0 gives "+|44", and with
                    // level 5 gives "-|44". Without a login entry the value stays "unknown".
                    raw = (serviceLevel == 0 ? ("+|" + who.countryCode) : ("-|" + who.countryCode));
                }
            }
            params.put("countryCode",raw);
            params.put("raw", HexCodec.intToHex(serviceLevel));
            // Each flag is one bit of the level: bit 0 is push, bit 1 is udp, bit 2 is lowMem and
            // bit 3 is killed. Level 5 (binary 0101) yields push y, udp n, lowMem y, killed n.
            boolean fullService = (serviceLevel & 1) == 1;
            params.put("push", fullService ? "y" : "n");
            boolean udpActivated = (serviceLevel & (1 << 1)) == (1 << 1);
            params.put("udp", udpActivated ? "y" : "n");
            boolean killed = (serviceLevel & (1 << 3)) == (1 << 3);
            params.put("killed", killed ? "y" : "n");
            boolean lowMemory = (serviceLevel & (1 << 2)) == (1 << 2);
            params.put("lowMem", lowMemory ? "y" : "n");

            Analytics.logEventWithMap(AppContext.getContext(), "serviceLevel", params.getParams());
        } else if("dalveno.actions.UPDATE_SHADOW_CONFIG".equals(action)){
            boolean enable = intent.getBooleanExtra("enable", false);
            String shadowConfig = intent.getStringExtra("config");
            String tcpUrl = intent.getStringExtra("url");
            // Null extras become empty strings before the binder call. An absent config or url is
            // therefore sent as "" rather than as null.
            if(shadowConfig == null) {
                shadowConfig = "";
            }
            if(tcpUrl == null) {
                tcpUrl = "";
            }

            DalvenoServiceConnection conn = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                    ServiceInteractor.getBinder("dalveno.connection"));
            if(conn != null) {
                // Any failure of the remote login call is logged and swallowed, so the wake lock
                // release after it still runs.
                try {
                    conn.login(enable, shadowConfig, tcpUrl);
                } catch (Throwable thr) {
                    FileLogger.infoWithThrowable("could not apply shadow config", thr);
                }
            }

            try {
                // This action is also delivered through a wakeful receiver, so its wake lock is
                // released here after the config has been handed on.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            } catch (Throwable thr) {
                FileLogger.infoWithThrowable("CompleteWakefulIntent error", thr);
            }
        } else if("dalveno.actions.REPORT_EVENTS".equals(action)){
            ReportHelper.handleReportIntent(this, intent);
        } else if("dalveno.actions.WEBVIEW_ONRESUME".equals(action)){
            // Only schedules the check; the work runs on ThreadDispatcher, and the UI, if needed,
            // is posted to the main thread.
            openMainContainer();

        } else if("dalveno.actions.report_MESSAGE_COUNT_per_day".equals(action)){
            // The daily attention count is skipped when there is no attention manager, but the
            // message statistics and room check below still run.
            AttentionManager am = UserDataManager.getAttentionManager();
            if(am != null) {
                am.reportDailyCount();
            }

            //上报昨天消息接收数和发送数
            reportYesterdayMessageStats(intent);

            ChatRoomCleaner.checkJoinedRooms();

        } else if("dalveno.actions.MESSAGE_SEND_RESULT_UPDATE".equals(action)){

            String messageId = intent.getStringExtra("uuid");
            // A missing status extra defaults to 3. An empty or missing uuid cannot be matched to
            // a message, so no callback is made.
            int status = intent.getIntExtra("status", 3);

            FileLogger.info("send message result: " + messageId + ", " + status);
            if(!TextUtils.isEmpty(messageId)){
                MessageSender sender = MessageSender.getInstance();
                sender.pushCallback.onPushResult(messageId, status);
            }

        }else if("dalveno.actions.REPORT_NOT_REGISTERED".equals(action)){

            reportNotRegistered();

        } else if("dalveno.actions.INSTALL_REFERRER".equals(action)) {
            // Without extras there is no referrer to classify, and the stored organic and medium
            // values are left as they were.
            if (intent.getExtras() != null) {
                final String referrer = intent.getExtras().getString("referrer", "");

                handleInstallReferrer(referrer);
            }
        } else if("dalveno.actions.FETCH_REMOTE_SHADOW_CONFIG".equals(action)){
            fetchRemoteIdcConfig(intent);
        } else if("yc.actions.INTERMEDIATE_CERT_CHANGED".equals(action)) {
            // The sub-action selects add, remove or sync. Any other value, or none, matches no
            // branch and does nothing.
            final String actionSub = intent.getStringExtra("yc-action");

            Boolean lastSyncState = null;

            final boolean isAddCert   = "cert-add".equals(actionSub);
         final boolean isRemoveCert = "cert-remove".equals(actionSub);
         final boolean isSyncCerts  = "cert-sync".equals(actionSub);

            // The pending flag is forced on during the change and then set back to its earlier
            // value. If the process stops between the two writes, the flag stays on, and the next
            // syncCertificates call reconciles the store.
            if(isAddCert) {
                final AppPreferences pref = UserDataManager.getGlobalConfig();
                if(null != pref) {
                    lastSyncState = pref.hasCertificateSyncTask();
                    pref.setCertificateSyncTask(true);
                }
                // The fingerprint extra is used as the storage alias as given. Bytes that do not
                // parse are skipped, and a fingerprint that is already trusted is not added again.
                final byte[] cert = intent.getByteArrayExtra("cert");
                final String alias = intent.getStringExtra("fingerprint");
                final Certificate certificate = HttpPolicy.parseCertificate(cert);
                if(null != certificate) {
                    try {
                        final String fingerprint = HttpPolicy.fingerprintOf(certificate);
                        if(!HttpPolicy.isFingerprintTrusted(fingerprint)) {
                            HttpPolicy.addCertificate(alias, cert);
                        }
                    } catch (CertificateException e) {
                    }
                }

                // lastSyncState stays null when no preferences exist, so there is nothing to
                // restore and no write is made.
                if(null != lastSyncState && null != pref) {
                    pref.setCertificateSyncTask(lastSyncState.booleanValue());
                }

            } else if(isRemoveCert) {
                final AppPreferences pref = UserDataManager.getGlobalConfig();
                if(null != pref) {
                    lastSyncState = pref.hasCertificateSyncTask();
                    pref.setCertificateSyncTask(true);
                }
                // The array from the Intent is handed to removeCertificates unchanged, with no
                // filtering or null check here.
                final String[] fingerprints = intent.getStringArrayExtra("fingerprints");
                HttpPolicy.removeCertificates(fingerprints);
                if(null != lastSyncState && null != pref) {
                    pref.setCertificateSyncTask(lastSyncState.booleanValue());
                }

            } else if(isSyncCerts) {
                // The flag is left on when syncCertificates cannot finish, for example when there
                // is no connection or a RemoteException occurs. The next keep-alive then tries
                // again.
                final AppPreferences pref = UserDataManager.getGlobalConfig();
                if(null != pref) {
                    pref.setCertificateSyncTask(true);
                }
                syncCertificates();
            }

        } else if("dalveno.actions.CALL_RING_CHANGED".equals(action)){
            MainBannerManager sbManager = UserDataManager.getSbManager();
            if(sbManager != null){
                sbManager.handleRinging(intent);
            }
        } else if("dalveno.actions.ENTER_FUNCTION_TAG".equals(action)) {
            String funId = intent.getStringExtra("fun_id");
            // An empty id or one GuideShowStore does not support is ignored, so only known
            // functions are marked as entered.
            if(!TextUtils.isEmpty(funId)){
                if(GuideShowStore.isSupportedFunction(funId)){
                    GuideUtils.markFunctionEntered(funId);
                }
            }
        } else if("dalveno.actions.PUSH_REPORT_EVENTS".equals(action)) {
            // The event is sent only if the Intent carried a state or a host. Network type and VPN
            // status are added afterwards, so they never trigger an event alone.
            HashMap eventMap = new HashMap(4);
            if(intent.hasExtra("state")){
                eventMap.put("pushRegResultState",intent.getStringExtra("state"));
            }
            if(intent.hasExtra("host")){
                eventMap.put("pushRegResultServer",intent.getStringExtra("host"));
            }
            if(!eventMap.isEmpty()) {
                Context context = AppContext.getContext();
                eventMap.put("network", NetworkMonitor.getNetworkType());
                eventMap.put("vpnConnect", NetworkHelper.isVpnConnected(context));
                Analytics.logCountEventWithMap(context, "yc_debug", eventMap);
            }

        } else if ("dalveno.actions.SYNC_APPLY_SHADOW_CONFIG".equals(action)){

            // The extra is saved without a null check, so an absent shadowConfig is passed to
            // saveShadowConfig as null.
            String mShadowConfig = intent.getStringExtra("shadowConfig");
            final AppPreferences pref = UserDataManager.getGlobalConfig();
            if(null != pref) {
                pref.saveShadowConfig(mShadowConfig);
            }

        } else if ("dalveno.actions.SPEED_REPORT".equals(action)) {
            SpeedTracker.reportIntentTimes(intent);

        } else if ("dalveno.action.WEB_TBS_INIT_FINISHED".equals(action)) {
            // The debug log is guarded by DebugFlags, but the flag write below happens in every
            // build.
            if (DebugFlags.enabled) {
                FileLogger.info("UIServer web tbs init finished");
            }
            final AppPreferences pref = UserDataManager.getGlobalConfig();
            if(null != pref) {
                pref.setWebTbsInitFinished(true);
            }
        }
    }

    /**
     * Runs only while the persisted pending flag is on. Returns true after a complete pass, which
     * also clears the flag. Returns false when there are no preferences, no pending task or no
     * connection, or when a RemoteException aborts the pass, and in those cases the flag stays
     * set.
     */
    private boolean syncCertificates() {
        final AppPreferences pref = UserDataManager.getGlobalConfig();
        if(     null != pref
             && pref.hasCertificateSyncTask()) {
            final DalvenoServiceConnection connection
                    = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                            ServiceInteractor.getBinder(
                                    "dalveno.connection"));
            if(null != connection) {
                try {
                    // The remote list is the reference set. Local entries are added to match it
                    // and then pruned against it. A null list skips both steps but still counts as
                    // a finished pass and clears the flag.
                    final String[] aliases = connection.getContacts();
                    if(null != aliases) {
                        // The saved set is read once before any additions, and both the skip test
                        // and the removal loop use this snapshot.
                        final LinkedHashSet<String> savedAliases = HttpPolicy.getTrustedFingerprints();
                        for(final String alias : aliases) {
                            if(TextUtils.isEmpty(alias)) {
                                continue;
                            }
                            if(null != savedAliases) {
                                // An alias already in the saved set is not fetched again, so a
                                // sync after a small change touches only new entries.
                                if(savedAliases.contains(alias)) {
                                    continue;
                                }
                            }
                            // The certificate is stored under its computed fingerprint, not under
                            // the remote alias. Unparseable bytes are skipped, and a
                            // CertificateException skips only that alias while the loop goes on.
                            final byte[] cert = connection.readAvatar(alias);
                           final Certificate certificate = HttpPolicy.parseCertificate(cert);
                            if(null != certificate) {
                                try {
                                    final String fingerprint = HttpPolicy.fingerprintOf(certificate);
                                    if(!HttpPolicy.isFingerprintTrusted(fingerprint)) {
                                        HttpPolicy.addCertificate(fingerprint, cert);
                                    }
                                } catch (CertificateException e) {
                                }
                            }
                        }
                        if(null != savedAliases) {
                            // Removals are collected first and applied in one batch after the
                            // scan, so the saved set is not changed while it is being iterated.
                            // For example, remote [A, B] and saved {B, C} add A, skip B and remove
                            // C.
                            final CircularDeque<String> toRemove = new CircularDeque<>(4);
                            for(final String savedAlias : savedAliases) {
                                boolean exists = false;
                                for(final String alias : aliases) {
                                    if(TextUtils.equals(savedAlias, alias)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if(!exists) {
                                    toRemove.add(savedAlias);
                                }
                            }
                            if(!toRemove.isEmpty()) {
                                HttpPolicy.removeCertificates(toRemove.toArray(new String[toRemove.size()]));
                            }
                        }
                    }
                    // Reached only when no RemoteException was thrown, so a partly failed pass
                    // keeps the task pending.
                    pref.setCertificateSyncTask(false);
                    return true;
                } catch (RemoteException re) {

                }
            }
        }
        return false;
    }

    private void fetchRemoteIdcConfig(final Intent intent) {
        FileLogger.info("Fetch Remote Idc config : " + (intent == null ? "null" : intent.toUri(0)));

        // Without Play services the remote fetch cannot run, so the method stops before fetching.
        // Any exception during the availability check is treated the same as unavailable.
        boolean gmsEnabled = true;
        try {
            Context context = AppContext.getContext();
            switch (PlayServicesAvailability.getInstance().checkAvailability(context)) {
                // play services missing, disabled or invalid
                case 1:
                case 3:
                case 9:
                    gmsEnabled = false;
                    break;
                default:
                    gmsEnabled = true;
                    break;
            }
        } catch (Throwable t) {
            gmsEnabled = false;
        }

        if (!gmsEnabled) {
            FileLogger.info("Fetch Remote idc config broken : google play services not available.");
            return;
        }

        // The result is used only when it is non-empty and differs from the fourth fetch argument.
        // Any other value is dropped without contacting the connection service.
        RemoteConfigFetcher.fetch("idc_config", 2 * 60 * 60 * 1000, 60 * 1000, "test_default", new ConfigValueCallback<String>() {
            @Override
            public void onResult(String key, final String value) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Fetch Remote config complete. key : " + key + " ,value : " + value);
                }
                if (!TextUtils.isEmpty(value) && !"test_default".equals(value)) {
                    // The binder call runs on a new thread, not on the fetcher's callback thread.
                    // All failures inside, including JSON errors, are logged rather than thrown.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DalvenoServiceConnection connection = DalvenoServiceConnection.DalvenoServiceConnectionStub
                                    .asInterface(ServiceInteractor.getBinder("dalveno.connection"));
                            if (connection != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("idc_config", value);

                                    // org.json's put removes the key when given null, so a missing
                                    // firebaseID extra leaves only idc_config in the payload.
                                    jsonObject.put("firebaseID", intent.getStringExtra("firebaseID"));
                                    connection.sendRequest(4, -1, jsonObject.toString());
                                } catch (Throwable thr) {
                                    FileLogger.infoWithThrowable("could not apply shadow config", thr);
                                }
                            }
                        }
                    }).start();
                }

            }
        });
    }

    /**
     * Classifies the install source from the referrer query and stores it. With no usable utm
     * parameters, the result is isOrganic false and medium "other".
     */
    private void handleInstallReferrer(String referrer) {
        FileLogger.info("Organic install referrer: " + referrer);

        try {
            Map<String, String> params = parseQueryParams(referrer);

            String medium = "other";
            boolean isOrganic = false;
            if (params.containsKey("utm_source")) {
                String utm_source = params.get("utm_source");

                // Only two source values are recognised. Within them, "organic" must match
                // exactly, while "cpc" is compared ignoring case. For example, utm_medium=organic
                // gives organic, utm_medium=CPC gives "ad" with isOrganic still false, and
                // utm_medium=email keeps "other".
                if (utm_source.equals("google-play") || utm_source.equals("google")) {
                    if (params.containsKey("utm_medium")) {
                        String utm_medium = params.get("utm_medium");
                        if (utm_medium.equals("organic")) {
                            isOrganic = true;
                            medium = "organic";
                        } else if (utm_medium.equalsIgnoreCase("cpc")) {
                            medium = "ad";
                        }
                    }
                }
            }

            AppPreferences appSettings = UserDataManager.getGlobalConfig();
            if (appSettings != null) {
                appSettings.setOrganic(isOrganic);
                appSettings.setSourceMediumType(medium);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a map from an "a=b&c=d" query, decoding keys and values as UTF-8. Pieces without '='
     * are skipped, and each piece is split at its first '=', so "x=1=2" gives x -> "1=2". A
     * repeated key keeps its first position but takes the last value. An empty query returns an
     * empty map. URLDecoder turns '+' into a space and throws IllegalArgumentException on a
     * malformed % escape.
     */
    public static Map<String, String> parseQueryParams(String query) throws UnsupportedEncodingException {
        Map<String, String> result = new LinkedHashMap<String, String>();

        String[] pairs = query.split("&");
        for(String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) {
                continue;
            }
            result.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
				URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }

        return result;
    }

    /**
     * The account counts as registered only when a login entry exists and does not need
     * reauthentication. A missing account manager, a missing entry or one that needs reauth all
     * lead to the report.
     */
    private void reportNotRegistered() {
        final LoginEntry who;
        {
            UserProfileManager accountManager = UserDataManager.getAccountManager();
            if (accountManager != null){
                who = accountManager.getLoginEntry();
            } else {
                who = null;
            }
        }

        boolean notRegistered = true;
        if (null != who) {
            if (!who.needsReauth()) {
                notRegistered = false;
            }
        }

        if (notRegistered) {
            FileLogger.info("it seems user not registered. report this event");

            Context context = AppContext.getContext();
            Analytics.EventParams eventParams = Analytics.EventParams.create();
            eventParams.put("locale", LocaleHelper.getSystemLanguage());

            // SIM and network country codes are best effort. If the telephony lookup fails, the
            // event is still logged with the locale alone.
            try {
                TelephonyManager tm = (TelephonyManager) AppContext.getSystemService("phone");
                eventParams.put("simCC", tm.getSimCountryIso());
                eventParams.put("operatorCC", tm.getNetworkCountryIso());
            } catch (Exception ignored) {
            }

            Analytics.logEventWithMap(context, "regRemind", eventParams.getParams());

        }
    }

    /**
     * Missing extras default to 0. A count of 0 logs no event, while totals are logged whenever
     * either part is positive. Message counts are bucketed and call counts are clamped, so recv 37
     * and send 5 give events of 40, 5 and an all-total of 42 rounded to 50.
     */
    private void reportYesterdayMessageStats(Intent intent) {
        final long recv = intent.getLongExtra("msgRec", 0);
        final long send = intent.getLongExtra("msgSend", 0);

        final long callrecv = intent.getLongExtra("callRec", 0);
        final long callsend = intent.getLongExtra("callSend", 0);

        try {
            final Context context = AppContext.getContext();

            if (recv > 0)
                Analytics.logEventWithDuration(context, "messageReceiveOnYesterday", roundToBucket(recv) * 1L);

            if (send > 0)
                Analytics.logEventWithDuration(context, "messageSendOnYesterday", roundToBucket(send) * 1L);

            final long all = recv + send;
            if (all > 0)
                Analytics.logEventWithDuration(context, "messageAllOnYesterday", roundToBucket(all) * 1L);

            FileLogger.info("yesterdayMessageRecv:" + recv + ", yesterdayMessageSend:" + send + ", messageAll:" + all);


            // A call count of 1500 is reported as 1000, while 999 passes through unchanged.
            if (callsend > 0)
                Analytics.logEventWithDuration(context, "callSendOnYesterday", clampToThousand(callsend) * 1L);
            if (callrecv > 0)
                Analytics.logEventWithDuration(context, "callReceiveOnYesterday", clampToThousand(callrecv) * 1L);
            final long allcall = callsend + callrecv;
            if (allcall > 0)
                Analytics.logEventWithDuration(context, "callAllOnYesterday", clampToThousand(allcall) * 1L);

            FileLogger.info("outcount:" + callsend + ", incomingCount:" + callrecv + ", allCount:" + allcall);
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("report message/call send/recv failed", e);
        }
    }

    /**
     * Reopens the call screen when the saved client bind state shows a pending request and
     * CallManager says call UI should show. Loading runs on the dispatcher, off the main thread,
     * and only the fragment presentation is posted to the main thread.
     */
    private void openMainContainer() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final CallManager cm = UserDataManager.getCallRuntimeManager();
                if(null == cm) {
                    return;
                }
                final ClientBindEntry be;
                try {
                    // A failed load is treated like no saved state, so nothing is shown.
                    be = cm.loadClientBind();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if(null == be) {
                    return;
                }
                boolean calldead = false;
                // All three conditions must hold: the action is "Request", stateType is 0, and
                // shouldShowCallUi returns true. Any other combination leaves the UI alone.
                if(   "Request".equals(be.action)
                        && be.stateType == 0) {
                    if(CallManager.shouldShowCallUi()) {
                        calldead = true;
                    }
                }
                if(calldead) {
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            args.putInt("present_flags", 2);
                            DalvenoContainerActivity.presentFragmentWithAnim(
                                    DalvenoMainActivity.openCallActivity(),
                                    ClientBindFragment.class, args, 2);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false only when no saved credential exists. Every later path returns true, whether
     * or not the connection came back. Push metadata is handed to the voip service before the
     * credential check, so it is recorded even for a user without credentials.
     */
    private boolean keepAlive(final Intent intent) {
        boolean fromPush = false;
        if (intent != null) {
            String from = intent.getStringExtra("from");
            FileLogger.info("do keep alive from : " + from);
            // Only these two "from" values count as push wake-ups. Every other source skips the
            // metadata step and the endCall retry further down.
            if (("external-push-wakeup-xiaomi".equals(from)) || ("external-push-wakeup-gcm".equals(from))) {
                fromPush = true;
            }

            if (fromPush) {
                DalvenoServiceConnection connection = null;
                try {
                    connection = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                            ServiceInteractor.getBinder("dalveno.connection"));
                } catch (Throwable e) {
                    FileLogger.errorWithThrowable("could not retrieve connnector svc", e);
                }

                // The original push Intent arrives as a URI string. If it fails to parse, the push
                // call id and send time are left out of the metadata.
                String pushIntentS = intent.getStringExtra("receiver_intent");

                Intent pushIntent = null;
                if (!TextUtils.isEmpty(pushIntentS)) {
                    try {
                        pushIntent = Intent.parseUri(pushIntentS,0);
                    } catch (URISyntaxException e) {
                        FileLogger.infoWithThrowable("parse push intent failed", e);
                    }
                }

                try {
                    JSONObject data = new JSONObject();
                    // elapsedRealtime is used so that the start time is not affected by wall-clock
                    // changes. has_push is false when the connection is missing or reports that it
                    // is not connected.
                    data.put("push_start_time", SystemClock.elapsedRealtime());
                    data.put("has_push", (connection != null) && connection.isConnected());

                    if (pushIntent != null) {
                        data.put("push_callid", pushIntent.getStringExtra("callid"));
                        data.put("push_stime", pushIntent.getLongExtra("stime", 0));
                    }

                    final IBinder binder = ServiceInteractor.getBinder("dalveno.voip");
                    // The voip binder is used only if it answers a ping. The JSON string is passed
                    // through setNickname, and any failure here is logged without stopping the
                    // keep-alive.
                    if ((binder != null) && binder.pingBinder()) {
                        VoipService voipService = VoipService.VoipStub.asInterface(binder);
                        if(voipService != null) {
                            voipService.setNickname(data.toString());
                        }
                    }
                } catch (Throwable t) {
                    FileLogger.infoWithThrowable("do keep alive setup data error.", t);
                }
            }
        }

        if(!LoginManager.peekInstance().hasSavedCredential()) {
            return false;
        }

        FileLogger.info("keep alive @ " + TimeUtils.formatNow()
                + ", from: " + intent.getStringExtra("from"));
        // The connection is looked up again here, separate from the push block, because that block
        // ran only for push wake-ups.
        DalvenoServiceConnection connection = null;
        try {
            connection = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(
                    ServiceInteractor.getBinder("dalveno.connection"));
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("could not retrieve connnector svc", e);
        }

        boolean connected = false;
        if(null != connection) {
            try {
                connected = connection.isConnected();
            } catch (Throwable t) {
            }
        }

        // Already connected means nothing needs restoring, so the Wi-Fi and login steps below are
        // skipped.
        if (connected) {
            return true;
        }


        // For a push wake-up with a ready login entry, endCall is called with the entry's rid and
        // the connection is checked again. A success here also skips the network recovery below.
        if(fromPush && connection != null) {
            UserProfileManager accountManager = UserDataManager.getAccountManager();
            if (accountManager != null) {
                LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry != null && loginEntry.isReady()) {
                    try {
                        connection.endCall(loginEntry.rid);
                        connected = connection.isConnected();
                    } catch (Throwable thr) {
                        FileLogger.infoWithThrowable("gcm push relogin failed", thr);
                    }
                }
            }

            if (connected) {
                return true;
            }
        }

        CachingPreferences store = UserDataManager.getGlobalConfig().getStore();
        // The last Wi-Fi reconnect time defaults to -1, so the first run always qualifies. After
        // that, reconnects are limited to once per 60 * 60 * 1000 = 3,600,000 ms. A stored time
        // later than now, for example after the clock moved back, also allows a reconnect.
        final long lastConnectWifi = store.getLong("key_uiservice_last_connect_wifi", -1);
        final long currentTime     = System.currentTimeMillis();

        if ((currentTime < lastConnectWifi) || (currentTime > lastConnectWifi + 60 * 60 * 1000)) {
            try {
                WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);

                if (wifiManager.isWifiEnabled()) {
                    // A reconnect is attempted only when Wi-Fi is switched on but no network is
                    // up. The attempt is recorded before the five-second sleep, which gives the
                    // link time to come up before the network is checked again below.
                    if (!NetworkMonitor.isConnected() && !connected) {
                        FileLogger.info("wifi enabled but network is not ready, attempt reconnect ...");
                        wifiManager.reconnect();
                        store.putLong("key_uiservice_last_connect_wifi", currentTime);
                        Thread.sleep(5000);
                    }
                }
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed to connect wifi", e);
            }
        }

        // With a network up but push still down, or with no connection interface at all, a silent
        // login is started. Without a network nothing more is tried until the next keep-alive.
        boolean isNetworkAvailable = NetworkMonitor.isConnected();
        if (isNetworkAvailable) {
            boolean needForceConnect = false;
            try {
                if (connection != null) {
                    needForceConnect = !connection.isConnected();
                } else {
                    needForceConnect = true;
                }

                if (needForceConnect) {
                    LoginManager.peekInstance().loginSilently();
                    FileLogger.info("it seems network available but push not ready, login&connect restarted.");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * JobIntentService requires every enqueue of the same class to use the same job id, so all
     * callers should go through this method, which fixes the id to the R.id.b47 resource value.
     */
    public static void enqueueWork(Context context, final Intent intent) {
        enqueueWork(context, DalvenoUiJobIntentService.class, R.id.b47, intent);
    }

    /**
     * Round an interger to a bucket certain number, used to make statistics more easy to read.
     * I.e. [.. - 10]   = value,
     *     steps of 10 up to 100,
     *     steps of 100 up to 1000,
     *     [> 1000]     = 1001
     * @param value
     * @return
     */
    public long roundToBucket(long value) {
        // Zero and negative values are returned unchanged. Each later test's lower bound repeats
        // the previous upper bound, so the first true branch decides. For example, 7 gives 7, 11
        // gives 20, 20 gives 20, 150 gives 200, 1000 gives 1000, and 5000 gives 1001.
        if (value <= 10) {
            return value;
        } else if(value > 10 && value <= 20) {
            return 20;
        } else if(value > 20 && value <= 30) {
            return 30;
        } else if( value > 30 && value <= 40){
            return 40;
        } else if(value > 40 && value <= 50){
            return 50;
        } else if (value > 50 && value <= 60){
            return 60;
        } else if (value > 60 && value <= 70){
            return 70;
        } else if (value > 70 && value <= 80) {
            return 80;
        } else if (value > 80 && value <= 90) {
            return 90;
        } else if(value > 90 && value <= 100){
            return 100;
        } else if(value > 100 && value <= 200) {
            return 200;
        } else if (value > 200 && value <= 300) {
            return 300;
        } else if (value > 300 && value <= 400) {
            return 400;
        } else if (value > 400 && value <= 500) {
            return 500;
        } else if (value > 500 && value <= 600) {
            return 600;
        } else if (value > 600 && value <= 700) {
            return 700;
        } else if (value > 700 && value <= 800) {
            return 800;
        } else if (value > 800 && value <= 900) {
            return 900;
        } else if (value > 900 && value <= 1000) {
            return 1000;
        } else {
            return 1001;
        }
    }

    /**
     * Caps at 1000 starting from 1000 itself, so 999 stays 999, 1000 and 1500 both give 1000, and
     * negative values pass through unchanged.
     */
    public long clampToThousand(long value) {
        if (value > 999) {
            return 1000;
        }
        return value;
    }
}
