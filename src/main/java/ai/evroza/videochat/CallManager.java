/*
 * Holds the client-side state of calls and drawing sessions: it registers handlers for pushed
 * packets and app broadcasts, records what they report in CachingPreferences, and passes changes
 * on to weakly held listeners. The SessionMonitor stub receives the call service's reports; it
 * keeps one CallSessionEntry in storage and in a cache, starts the UI service when a call starts
 * or ends, sends analytics, and wipes the per-call keys through resetCallState when a call ends.
 * Group events keep a CallRuntimeEntry per thread with member, owner, mute and lock flags. Strokes
 * are stored one key each under a hex index, with a pipe-separated index list. Media timers and
 * frame counters feed the end-of-call analytics, and nothing arrives until registerHandlers runs,
 * normally through loadData.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.data.CallSessionEntry;
import com.dalveno.data.entry.ClientBindEntry;
import com.dalveno.data.entry.RateEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.call.paint.Stroke;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers and several handlers reach the shared instance through
 * UserDataManager.getCallManager(), while the anonymous handlers and listeners below use this
 * instance's fields and methods directly. Most methods that read and write session, runtime or
 * stroke entries are synchronized on the instance, so a read-modify-write from a handler thread is
 * not interleaved with another synchronized call.
 */
public class CallManager {
    /**
     * Network label given as setCallInfo's first argument; reportVideoCall lowercases it, uses an
     * empty string when it is unset, and pairs it with the network type name current at report
     * time.
     */
    private String network;
    /**
     * Set from setCallInfo's second argument and passed unchanged to the video-call analytics as
     * peerCountryCode.
     */
    private String peerCountryCode;
    /**
     * Set from setCallInfo's third argument and sent as myselfCountryCode.
     */
    private String myselfCountryCode;
    /**
     * Backing store for every persisted value here. Per-call keys go through runtimeDataKey, while
     * a few, such as state_bind, pc_notification and the camera-state key, use plain names;
     * resetCallState reaches only the prefixed ones plus the camera state, which it removes
     * explicitly.
     */
    private CachingPreferences storage;
    /**
     * Memory copy of the current side-client binding, replaced by setClientBind and nulled by
     * clearClientBind. loadClientBind reads storage instead, so this field is only what
     * getClientBindEntry returns.
     */
    private ClientBindEntry clientBindEntry;
    /**
     * Per-thread call-state listeners, each set holding weak references so a registered screen can
     * be collected without unregistering. eventHandler drops a thread's entry once all its
     * references are cleared, and removeWeakListener drops it once the set is empty; all access
     * locks on this map.
     */
    private HashMap<String, LinkedHashSet<WeakReference<CallStateListener>>> callListeners = new LinkedHashMap<>();
    /**
     * This and the next three maps serve as weak-keyed sets: addWeakEntry stores null values, so
     * only the keys matter, and a listener disappears once nothing else refers to it. Every
     * iteration runs under the map's own lock, which the add and remove helpers also take.
     */
    private WeakHashMap<StrokeListener, String> strokeListeners = new WeakHashMap<>();
    private WeakHashMap<CallStatusListener, String> statusListeners = new WeakHashMap<>();
    private WeakHashMap<AppPayloadListener, String> payloadListeners = new WeakHashMap<>();
    private WeakHashMap<MediaPayloadListener, String> mediaListeners = new WeakHashMap<>();
    /**
     * Last session read or written: getSession fills it lazily from storage, saveSession replaces
     * it and clearSession nulls it. Callers receive this object itself, so changing its fields
     * changes the cache before any saveSession.
     */
    private CallSessionEntry cachedSession = null;

    /**
     * Memory mirror of the stroke indexes per list key, filled from storage by ensureStrokes on
     * first use; only strokes_all is used here. A missing key means not loaded yet, which is why
     * the clear paths remove the key instead of emptying the list.
     */
    LinkedHashMap<String, LinkedList<Long>> strokeIndexes = new LinkedHashMap<>();
    /**
     * Text form of the same indexes, one 16-digit hex value per entry, kept in step with
     * strokeIndexes and written back to storage under runtimeDataKey of the list key after each
     * change.
     */
    LinkedHashMap<String, StringBuilder> strokeBuilders = new LinkedHashMap<>();
    /**
     * Nonces of bind requests already handled; a repeated Request with a seen nonce is refused
     * with -1 before any state changes.
     */
    HashSet<String> pendingRequests = new HashSet<>();
    /**
     * Guards loadCameraStates so the stored camera-state text is parsed only once per instance.
     */
    boolean cameraStateLoaded = false;
    /**
     * Account to last effect mask from media action 10, persisted as one serialized string by
     * putCameraState.
     */
    Map<String, Long> cameraStates = new HashMap<>();
    /**
     * Total milliseconds the media timer has run, summed over start and stop pairs; resetStats
     * zeroes it after each report.
     */
    long mediaDurationMs = 0;
    /**
     * Start time of the running interval, meaningful only while mediaStarted is true; that flag
     * also keeps a second stopMediaTimer from adding the same interval twice.
     */
    long mediaStartTime = 0;
    boolean mediaStarted = false;
    /**
     * Sum of the session's two traffic counters when the timer started; stopMediaTimer subtracts
     * it to get the bytes used in that interval.
     */
    long startTraffic = 0;
    /**
     * Traffic bytes over all timed intervals, bucketed in whole MiB by the two report methods.
     */
    long trafficBytes = 0;
    /**
     * Set by setSessionActive and cleared by markSessionEnded and resetCallState; independent of
     * sessionRunning below.
     */
    private boolean sessionActive = false;
    /** Whether this process runs a call now: set by the service's reports of a running state, cleared by resetCallState. */
    volatile boolean sessionRunning = false;
    /**
     * Set by markCallEnded and read by isCallEnded; no method in this class sets it back to false.
     */
    private boolean callEnded = false;
    /**
     * Chosen by startMediaTimer; when true, reportVideoCall hands off to reportGroupCall.
     */
    private boolean groupCall = false;
    /**
     * App id last carried by an app-id payload; resetSessionCode sets it to 1 and resetCallState
     * to -1.
     */
    private int sessionCode = 1;

    /**
     * Sends the binding as a type-3 packet and returns true only when the packet was queued and
     * the device reports a connection; a JSONException from toJson gives false. When both hold and
     * a manager exists, the stored binding becomes the saved old one if there is one, else ce if
     * ce succeeded, and is removed otherwise. For example, no old binding plus a non-successful ce
     * clears state_bind, while a saved old binding replaces whatever ce carried.
     */
    public static boolean handleClientBind(ClientBindEntry ce) {
        boolean bindSucc = false;
        boolean queued = false;
        try {
            queued = PushDispatcher.sendPacket(3, ce.toJson().toString(), null);
            boolean connected = NetworkMonitor.isConnected();
            CallManager state = UserDataManager.getCallManager();
            if (connected && queued && state != null) {
                ClientBindEntry lastbind = state.loadOldClientBind();
                if (lastbind == null && !ClientBindEntry.isSuccess(ce)) {
                    state.clearClientBind();
                } else {
                    state.setClientBind(lastbind != null ? lastbind : ce);
                }
            }

            bindSucc = connected && queued;
        } catch (JSONException joe) {
            joe.printStackTrace();
        }

        return bindSucc;
    }

    /**
     * Only network type 0 matters, and only while CallHelper reports an active session of call
     * type 7 or 4; the remote voice service is then sent setPosition(8L, true). A missing service
     * or a RemoteException leaves things as they are, and the network argument is not used.
     */
    public void onNetworkChanged (int networkType, String network) {
        if (networkType == 0 && CallHelper.ensureSessionActive()) {
            int type = CallHelper.getCallTypeCode();
            if (type == 7 || type == 4) {
                VoipService lt = PushDispatcher.getRemoteService();
                if (lt != null) {
                    try {
                        lt.setPosition(8L, true);
                    } catch (RemoteException re) {}
                }
            }
        }
    }

    /**
     * Only keeps the backing store; no handler is registered until loadData or registerHandlers
     * runs.
     */
    public CallManager(CachingPreferences storage) {
        this.storage = storage;
    }

    /**
     * Catches any Throwable from registration, logs it and passes it to
     * UserDataManager.logLoadError, so a failure does not reach the caller and the handlers added
     * before the failure stay registered.
     */
    void loadData() {
        try {
            registerHandlers();
        } catch (Throwable t) {
            FileLogger.info("unable to load data", t);
            UserDataManager.logLoadError(t);
        }
    }

    /**
     * Event codes 1 and 4 share eventHandler, so both go through the same runtime-entry
     * bookkeeping. AppTransfer code 4 goes to appTransferHandler, which stores drawing strokes,
     * code 1 to strokePayloadHandler, which forwards app-id payloads, and code 7 to
     * mediaPayloadHandler. The pass-through listener lets CallSessionReceiver hand the call
     * service's reports to callServiceListener.
     */
    void registerHandlers() {
        PushDispatcher.addPacketHandler("Event", 1, eventHandler);
        PushDispatcher.addPacketHandler("Event", 4, eventHandler);
        PushDispatcher.addPacketHandler("Event", 6, groupEventHandler);
        PushDispatcher.addPacketHandler("AppTransfer", 4, appTransferHandler);
        PushDispatcher.addPacketHandler("AppTransfer", 1, strokePayloadHandler);
        PushDispatcher.addPacketHandler("AppTransfer", 7, mediaPayloadHandler);
        PushDispatcher.addPacketHandler("SideClientBind", 10, clientBindHandler);
        BroadcastHelper.register(offlineReceiverInstance, "Offline");
        BroadcastHelper.register(sessionAudioReceiver, "yc.action.Session_Audio_State_Updated");
        CallSessionReceiver.getInstance().setPassThroughListener(callServiceListener);
    }

    /**
     * Removes the seven packet handlers and the audio-state receiver; the Offline receiver and the
     * pass-through listener set in registerHandlers stay in place.
     */
    public void unregisterHandlers() {
        PushDispatcher.removePacketHandler("Event", 1, eventHandler);
        PushDispatcher.removePacketHandler("Event", 4, eventHandler);
        PushDispatcher.removePacketHandler("Event", 6, groupEventHandler);
        PushDispatcher.removePacketHandler("AppTransfer", 4, appTransferHandler);
        PushDispatcher.removePacketHandler("AppTransfer", 1, strokePayloadHandler);
        PushDispatcher.removePacketHandler("AppTransfer", 7, mediaPayloadHandler);
        PushDispatcher.removePacketHandler("SideClientBind", 10, clientBindHandler);
        BroadcastHelper.unregister(sessionAudioReceiver);
    }

    /**
     * Does nothing unless a session is stored for this same thread. Otherwise it feeds
     * callServiceListener a report of type 1, state 4 and reason 10012 with the stored session id
     * and app id, so a local end runs the same end-of-call path as one reported by the service.
     */
    public void notifyCallEnded (String thread) {
        CallSessionEntry ce = getSession();
        if (ce == null) { return; }

        if (!TextUtils.equals(thread, ce.thread)) {
            return;
        }

        try {
            this.callServiceListener.reportCallInfo(thread, ce.sessionId, ce.appId, 1, 4, 10012);
        } catch (RemoteException re) { re.printStackTrace(); }
    }

    /**
     * Receives the call service's reports. reportCallInfo drives the call lifecycle, resetting
     * state, starting the UI service, recording analytics and feedback, and rewriting the stored
     * session; the other callbacks store quality numbers or forward samples to the status
     * listeners.
     */
    SessionMonitor callServiceListener = new SessionMonitor.Stub() {
        @Override
        public void reportIntent(Intent intent) {

        }

        // Stores the latest quality numbers in the session for this thread and session id, then
        // tells the status listeners and CallStateTracker.
        @Override
        public void reportQuality(String thread, String sid, int qualityLevel, long duration, long incomingTraffics, long outgoingTraffics, int networkType, float sessionRating) {
            CallSessionEntry ce = getSession();
            // A report for a different thread or session starts a fresh entry holding only those
            // two ids; saving it below replaces the stored session, so the old entry's other
            // fields are not carried over.
            if (ce == null || !TextUtils.equals(thread, ce.thread) || !TextUtils.equals(sid, ce.sessionId)) {
                ce = new CallSessionEntry();
                ce.thread = thread;
                ce.sessionId = sid;
            }

            ce.duration = duration;
            ce.wifiTrafficBytes = incomingTraffics;
            ce.mobileTrafficBytes = outgoingTraffics;
            ce.networkType = networkType;
            ce.quality = sessionRating;
            // Saving before notifying lets listeners that call getSession see the new duration and
            // counters.
            saveSession(ce);

            // Held under the map's lock, the same lock addWeakEntry and removeWeakEntry take, so
            // the key set is not changed under the iterator by another thread.
            synchronized (statusListeners) {
                Iterator<CallStatusListener> it = statusListeners.keySet().iterator();
                while (it.hasNext()) {
                    CallStatusListener sl = it.next();
                    if (sl == null) { continue; }
                    sl.onSessionUpdated(thread, sid, duration, incomingTraffics, outgoingTraffics, networkType, sessionRating);
                }
            }

            CallStateTracker.showCallEstablished(thread, duration);
        }

        // Forwards the sample array to every status listener as is, without touching stored state.
        @Override
        public void reportSamples(String thread, String sid, long duration, double[] params) {
            synchronized (statusListeners) {
                Iterator<CallStatusListener> it = statusListeners.keySet().iterator();
                while (it.hasNext()) {
                    CallStatusListener sl = it.next();
                    if (sl == null) { continue; }
                    sl.onAudioLevels(thread, sid, duration, params);
                }
            }
        }

        // Passes the end of a session to the status listeners only; stored session data is left
        // alone, unlike the type-1 path of reportCallInfo.
        public void reportSessionEnded(String thread) {
            synchronized (statusListeners) {
                Iterator<CallStatusListener> it = statusListeners.keySet().iterator();
                while (it.hasNext()) {
                    CallStatusListener sl = it.next();
                    if (sl == null) { continue; }
                    sl.onSessionEnded(thread);
                }
            }
        }

        // Handles one lifecycle report in three passes. A switch on type changes local state: type
        // 1 wipes per-call data and starts the UI service with the ended action, types 2 and 3
        // with state 1 reset it, and type 4 starts the service with the started action. For any
        // type but 1 the stored session then takes the new app id and type. Last, status listeners
        // hear the report and a branch on type and state sends analytics, feedback prompts and
        // voice prompts.
        @Override
        public void reportCallInfo(String thread, String sid, int appid, int type, int state, int reason) throws RemoteException {
            // Peer OS and version are read before the type-1 case clears them, so the analytics
            // below still carry them; empty values become an empty string and "0".
            String callPeerOS = getCallPeerOs();
            String callPeerVer = getCallPeerVer();

            callPeerOS = TextUtils.isEmpty(callPeerOS) ? "" : callPeerOS;
            callPeerVer = TextUtils.isEmpty(callPeerVer) ? "0" : callPeerVer;

            // The duration is likewise captured before resetCallState clears the session; the
            // type-1, state-4 duration event below depends on it.
            CallSessionEntry ce = getSession();
            long duration = ce != null ? ce.duration : 0;

            switch (type) {
                case 1: {
                    // States 3 and 2 reset right away; the reset further down runs again for every
                    // type-1 report.
                    if (state == 3 || state == 2) {
                        resetCallState();
                    } else if (state == 4) {
                        // State 4 closes timing first: stopMediaTimer adds the last interval to
                        // mediaDurationMs, and a positive total sends the video or group report
                        // for non-special accounts, which also zeroes the counters.
                        setCallNotifyTicker(false);
                        CallStateTracker.pingNotificationService();
                        stopMediaTimer();
                        FileLogger.info("mVideoHostTime:" + mediaDurationMs);
                        if (mediaDurationMs > 0) {
                            long tmpduration = mediaDurationMs/1000;
                            if (!AccountUtils.isSpecialAccount(thread)) {
                                reportVideoCall(thread);
                            }
                        }

                        // Feedback and the running call-duration total need a stored session
                        // matching this report with a positive duration. For example, a stored
                        // duration of 90000 adds 90000 to RateEntry.totalCallDuration.
                        CallSessionEntry tmp = getSession();
                        if (tmp != null && TextUtils.equals(thread, tmp.thread)
                                && TextUtils.equals(sid, tmp.sessionId) && tmp.duration > 0) {
                            // Reasons 10011 and 10012 set feedbackPending and any other reason
                            // sets notifiedFlag; both then dispatch the end with the stored
                            // duration and traffic counters, but only when no feedback is already
                            // pending.
                            switch (reason) {
                                case 10011:
                                case 10012:
                                    if (!FeedbackRateHelper.isPending()) {
                                        FeedbackRateHelper.feedbackPending = true;
                                        FeedbackRateHelper.CallTrafficStats callTrafficStats = new FeedbackRateHelper.CallTrafficStats();
                                        callTrafficStats.duration = tmp.duration;
                                        callTrafficStats.mobileTraffics = tmp.mobileTrafficBytes;
                                        callTrafficStats.wifiTraffics = tmp.wifiTrafficBytes;
                                        FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), tmp.thread, tmp.appId, callTrafficStats);
                                    }
                                    break;
                                default:
                                    if (!FeedbackRateHelper.isPending()) {
                                        FeedbackRateHelper.notifiedFlag = true;
                                        FeedbackRateHelper.CallTrafficStats callTrafficStats = new FeedbackRateHelper.CallTrafficStats();
                                        callTrafficStats.duration = tmp.duration;
                                        callTrafficStats.mobileTraffics = tmp.mobileTrafficBytes;
                                        callTrafficStats.wifiTraffics = tmp.wifiTrafficBytes;
                                        FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), tmp.thread, tmp.appId, callTrafficStats);
                                    }
                                    break;
                            }

                            AppSettings props1 = UserDataManager.getSettings();
                            if (props1 != null) {
                                RateEntry re1 = props1.getRateEntry();
                                re1.totalCallDuration = re1.totalCallDuration + tmp.duration;
                                props1.setRateEntry(re1);
                            }
                        }
                    }

                    // From here on runs for every type-1 report, whatever its state.
                    Context ctx = AppContext.get();
                    Intent intent = new Intent(ctx, DalvenoUiService.class);
                    intent.setAction("dalveno.actions.CALL_STATE_ENDED");
                    // On API 26 and later a service start from the background can be refused, so
                    // when startServiceSafely returns false the same action is queued through the
                    // JobIntentService instead; below API 26 no fallback is tried.
                    if (!ServiceStarter.startServiceSafely(ctx, intent) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                        // [startService] failed, try JobIntentService
                        FileLogger.info("[startService] failed, try JobIntentService");
                        Intent intentJob = new Intent(ctx, DalvenoUiJobIntentService.class);
                        intentJob.setAction("dalveno.actions.CALL_STATE_ENDED");
                        DalvenoUiJobIntentService.enqueueWork(ctx, intentJob);
                    }
                    // Clears the stored session and the per-call keys, sets sessionCode to -1 and
                    // both session flags to false.
                    resetCallState();
                    // Stopping map updates runs on the internal thread, and any Throwable there is
                    // swallowed so it cannot disturb the report.
                    ThreadDispatcher.postToInternal(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LocationProvider.getInstance().stopMapUpdates();
                            } catch (Throwable t) {
                            }
                        }
                    });
                    // Cleared last, after the values were already copied into locals at the top.
                    clearCallPeerOs();
                    clearCallPeerVer();
                    break;
                }
                // Types 2 and 3 only reset state, and only for state 1.
                case 2:
                case 3:
                    if (state == 1) {
                        resetCallState();
                    }
                    break;
                // Type 4 starts the UI service with the started action, using the same
                // JobIntentService fallback as the end path.
                case 4: {
                    Context ctx = AppContext.get();
                    Intent intent = new Intent(ctx, DalvenoUiService.class);
                    intent.setAction("dalveno.actions.CALL_STATE_STARTED");
                    if (!ServiceStarter.startServiceSafely(ctx, intent) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                        // [startService] failed, try JobIntentService
                        FileLogger.info("[startService] failed, try JobIntentService");
                        Intent intentJob = new Intent(ctx, DalvenoUiJobIntentService.class);
                        intentJob.setAction("dalveno.actions.CALL_STATE_STARTED");
                        DalvenoUiJobIntentService.enqueueWork(ctx, intentJob);
                    }
                    break;
                }
                default:
                    break;
            }

            // For types other than 1 the stored session follows the report; a report for another
            // thread or session id starts a fresh entry. The entry's state field takes the
            // report's type, not its state argument.
            if (type != 1) {
                CallSessionEntry session = getSession();
                if (session == null || !TextUtils.equals(thread, session.thread) || !TextUtils.equals(sid, session.sessionId)) {
                    session = new CallSessionEntry();
                    session.thread = thread;
                    session.sessionId = sid;
                }

                session.appId = appid;
                session.state = type;
                saveSession(session);
                // Every report of a type other than 1 sets the running flag, including types 2 and
                // 3 right after a reset.
                sessionRunning = true;
                FileLogger.info("onSessionChanged " + session);
            }

            // Listeners are told after the session is saved, so getSession inside a callback
            // already shows the new app id and type, and shows no session after a type-1 report.
            synchronized (statusListeners) {
                Iterator<CallStatusListener> it = statusListeners.keySet().iterator();
                while (it.hasNext()) {
                    CallStatusListener sl = it.next();
                    if (sl == null) { continue; }
                    sl.onSessionChanged(thread, sid, appid, type, state, reason);
                }
            }

            // Type 4, state 2 logs callAccepted with peer OS, version and thread context unless
            // the thread is a special account; reportCallEvent ignores app ids other than 1, 4 and
            // 7.
            if (type == 4 && state == 2) {
                if (!AccountUtils.isSpecialAccount(thread)) {
                    Analytics.EventParams params = Analytics.EventParams.create();
                    params.put("callPeerOS", callPeerOS);
                    params.put("callPeerVer", String.valueOf(callPeerVer));
                    putCallContext(thread, params.getParams());
                    reportCallEvent("callAccepted", appid, params.getParams());
                }
            } else if (type == 1 && state == 2) {
                // Type 1, state 2: each reason case sets its own FeedbackRateHelper flag and
                // dispatches the end without traffic numbers, when no feedback is pending and the
                // thread is not a group, and most cases play a voice prompt whose completion
                // reaches callActivityListener.
                DalvenoCallActivity callActivity = DalvenoCallActivity.getInstance();

                switch (reason) {
                    case 10015:
                    case 10023:
                        if (!FeedbackRateHelper.isPending() && !IdUtils.isGroup(thread)) {
                            FeedbackRateHelper.callEndedFlag = true;
                            FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), thread, appid, null);
                        }
                        VoicePlayer.playVoice("peer_offline", callActivityListener, callActivity);
                        break;
                    case 10005:
                        if (!FeedbackRateHelper.isPending() && !IdUtils.isGroup(thread)) {
                            FeedbackRateHelper.callFailedFlag = true;
                            FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), thread, appid, null);
                        }
                        VoicePlayer.playVoice("cancel_by_peer", callActivityListener, callActivity);
                        if (!AccountUtils.isSpecialAccount(thread)) {
                            Analytics.EventParams params = Analytics.EventParams.create();
                            params.put("callPeerOS", callPeerOS);
                            params.put("callPeerVer", String.valueOf(callPeerVer));
                            putCallContext(thread, params.getParams());
                            reportCallEvent("callRejected", appid, params.getParams());
                        }
                        break;
                    case 10009:
                    case 10010:
                        if (!FeedbackRateHelper.isPending() && !IdUtils.isGroup(thread)) {
                            FeedbackRateHelper.facebookLikedPending = true;
                            FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), thread, appid, null);
                        }
                        VoicePlayer.playVoice("timeout", callActivityListener, callActivity);
                        if (!AccountUtils.isSpecialAccount(thread)) {
                            Analytics.EventParams params = Analytics.EventParams.create();
                            params.put("callPeerOS", callPeerOS);
                            params.put("callPeerVer", String.valueOf(callPeerVer));
                            putCallContext(thread, params.getParams());
                            reportCallEvent("callTimeout", appid, params.getParams());
                        }
                        break;
                    // Reasons 10018 and 10008 log a timed event with a fixed value of 1 and only
                    // the thread context, without the peer OS and version fields the other reasons
                    // add.
                    case 10018:
                        if (!FeedbackRateHelper.isPending() && !IdUtils.isGroup(thread)) {
                            FeedbackRateHelper.missedCallFlag = true;
                            FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), thread, appid, null);
                        }
                        VoicePlayer.playVoice("peer_busy", callActivityListener, callActivity);
                        if (!AccountUtils.isSpecialAccount(thread)) {
                            Analytics.EventParams params = Analytics.EventParams.create();
                            putCallContext(thread, params.getParams());
                            reportTimedCallEvent("callBusy", appid, 1L, params.getParams());
                        }
                        break;
                    case 10008:
                        if (!FeedbackRateHelper.isPending() && !IdUtils.isGroup(thread)) {
                            FeedbackRateHelper.ratedPending = true;
                            FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), thread, appid, null);
                        }
                        if (!AccountUtils.isSpecialAccount(thread)) {
                            Analytics.EventParams params = Analytics.EventParams.create();
                            putCallContext(thread, params.getParams());
                            reportTimedCallEvent("callCancel", appid, 1L, params.getParams());
                        }
                        break;
                    default:
                        break;
                }
            } else if (type == 1 && state == 4) {
                // Type 1, state 4: the call-duration event is sent only when the remote service
                // answers a ping, reports isRecording, and the captured duration is positive.
                if (!AccountUtils.isSpecialAccount(thread)) {

                    VoipService lt = PushDispatcher.getRemoteService();
                    boolean isInvitor = false;
                    if (lt != null && lt.asBinder().pingBinder()) {
                        isInvitor = lt.isRecording();
                    }

                    FileLogger.info("isInvitor:" + isInvitor);
                    if (isInvitor && duration > 0) {
                        long tmpduration = duration/1000;
                        FileLogger.info("duration:" + tmpduration);
                        String durationType = "";
                        // The duration divided by 1000 is bucketed by upper bound: for example
                        // 700000 gives 700, which is not under 600 but under 1800, so l30m; 3600
                        // or more gives m60m.
                        if (tmpduration < 300) {
                            durationType = "l5m";
                        } else if (tmpduration < 600) {
                            durationType = "l10m";
                        } else if (tmpduration < 1800) {
                            durationType = "l30m";
                        } else if (tmpduration < 3600) {
                            durationType = "l60m";
                        } else {
                            durationType = "m60m";
                        }

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("durationType", durationType);
                        params.put("callPeerOS", callPeerOS);
                        params.put("callPeerVer", String.valueOf(callPeerVer));
                        putCallContext(thread, params);
                        Analytics.logEventWithDurationAndMap(AppContext.get(), "callDuration", tmpduration, params);
                    }
                }
            } else if (type == 1 && state == 3) {
                // Type 1, state 3: any reason but 10008 shows tip b0 when the app is on top and
                // logged in; 10008 instead raises the control-timeout feedback for a non-group
                // thread.
                if (reason != 10008) {
                    showCallTip();
                } else if (!FeedbackRateHelper.isPending() && !IdUtils.isGroup(thread)) {
                    FeedbackRateHelper.controlTimeoutFlag = true;
                    FeedbackRateHelper.dispatchCallEnd(BaseCallActivity.getCurrentPage(), thread, appid, null);
                }
            }
        }
    };

    /**
     * Handles AppTransfer action-1 packets for the current call: it parses an AppTransferPayload
     * from the real sender, passes actions 1 and 3 to the payload listeners, and records the
     * payload's app id on the remote service, in sessionCode and in the stored session.
     */
    PushDispatcher.PacketHandler strokePayloadHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] extra) {
            FileLogger.info("payload " + packet.serialize());
            if (packet == null || !(packet instanceof AppTransfer)) { return -1; }
            AppTransfer pa = (AppTransfer) packet;
            int appId = pa.action;
            // Any other action, a missing session, a thread other than the session's, or an
            // unparsable payload returns -1.
            if (appId != 1) { return -1; }
            String payload = pa.json;
            FileLogger.info("appId: " + appId + ", payload: " + payload);

            CallSessionEntry ce = getSession();
            if (ce == null) { return -1; }

            // The packet's from address is converted to the id form the session stores before
            // comparing; realFrom, when present, names the actual sender within that thread.
            String thread = IdUtils.internationalNumberToHid(packet.from);
            if (!TextUtils.equals(ce.thread, thread)) {
                return -1;
            }

            String sender = IdUtils.internationalNumberToHid(TextUtils.isEmpty(pa.realFrom) ? pa.from : pa.realFrom);
            AppTransferPayload actions = AppTransferPayload.fromPayload(sender, payload, extra);
            if (actions == null) { return -1; }

            // Other payload actions are consumed with 1 but change nothing.
            if (actions.action != 1 && actions.action != 3) {
                return 1;
            }

            synchronized (payloadListeners) {
                Iterator<AppPayloadListener> it = payloadListeners.keySet().iterator();
                while (it.hasNext()) {
                    AppPayloadListener al = it.next();
                    if (al == null) { continue; }
                    al.onAppPayload(actions);
                }
            }

            // The remote service is updated only if its binder answers a ping; a RemoteException
            // is printed and the local updates below still happen.
            VoipService ci = PushDispatcher.getRemoteService();
            if (ci != null && ci.asBinder().pingBinder()) {
                try {
                    ci.setUserId(actions.appId);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }

            // Stores the app id locally and in the session read at the top; since that is the
            // cached object, saving writes the cache's own entry back.
            sessionCode = actions.appId;
            if (ce != null) {
                ce.appId = actions.appId;
                saveSession(ce);
            }
            return 1;
        }
    };

    /**
     * Handles AppTransfer code-4 packets as drawing strokes for the current call: it parses and
     * scales a Stroke, restarts the stored stroke list when strokes come from a new thread, stores
     * and dispatches the stroke, and for call type 4 with stroke action 6 shows a tip naming who
     * sent it.
     */
    PushDispatcher.PacketHandler appTransferHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] extra) {
            if (!"AppTransfer".equals(packet.type)) {
                return -1;
            }

            CallSessionEntry ce = getSession();
            // With no stored session the packet is consumed with 1 rather than passed on.
            if (ce == null) {
                return 1;
            }

            String thread = IdUtils.internationalNumberToHid(packet.from);
            if (!TextUtils.equals(ce.thread, thread)) {
                return -1;
            }

            AppTransfer pa = (AppTransfer) packet;
            int code = pa.action;
            JSONObject payload = pa.getBody();

            FileLogger.info("appId: " + code + ", payload: " + pa.json + ", extra: " + extra);
            // Stroke.fromJson gets both the JSON body and the extra bytes; null means the packet
            // is not a usable stroke.
            final Stroke stroke = Stroke.fromJson(payload, extra);
            if (stroke == null) { return -1; }

            // tag holds the thread and remark the real sender; the action-6 tip below prefers
            // remark and falls back to tag.
            stroke.noScale = false;
            stroke.tag = thread;
            stroke.remark = IdUtils.internationalNumberToHid(packet.realFrom);

            // Strokes left without points after scaling are dropped with -1 before anything is
            // stored.
            stroke.scalePoints();
            if (!stroke.hasPoints()) { return -1; }
            String sender = IdUtils.internationalNumberToHid(packet.from);
            // The stroke list belongs to one thread at a time: a sender thread different from the
            // stored one clears every stored stroke before the new thread is recorded. With no
            // stored thread the comparison is also unequal, so the first stroke clears too.
            if (!sender.equals(getStrokeThread())) {
                clearStrokes(false);
                setStrokeThread(sender);
            }

            FileLogger.info("save stroke " + pa.json);
            // saveStroke treats action 0 as a clear of the stored list rather than as a new
            // stroke.
            saveStroke(stroke);
            synchronized (strokeListeners) {
                Iterator<StrokeListener> it = strokeListeners.keySet().iterator();
                while (it.hasNext()) {
                    StrokeListener sl = it.next();
                    if (sl != null) {
                        FileLogger.info("dispatch stroke " + pa.json);
                        sl.onStroke(stroke);
                    }
                }
            }

            // The tip needs a contact lookup, so it runs on a worker thread; a missing contact
            // falls back to the international-number form of the id.
            if (CallHelper.ensureSessionActive()) {
                if (CallHelper.getCallTypeCode() == 4 && stroke.action == 6) {
                    String arrowId = null;
                    if (TextUtils.isEmpty(stroke.remark)) {
                        arrowId = stroke.tag;
                    } else {
                        arrowId = stroke.remark;
                    }

                    if (!TextUtils.isEmpty(arrowId)) {
                        final String arrowIdInter = arrowId;
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                ContactEntry ce = UserDataManager.getContactManager().getContact(arrowIdInter);
                                String name;

                                if (ce == null) {
                                    name = IdUtils.hidToInternationalNumber(arrowIdInter);
                                } else {
                                    name = ce.getMaskedDisplayName();
                                }

                                String msgTip = AppContext.get().getResources().getString(R.string.b0m, name);
                                CallMessageHelper.showCallMessage(AppContext.get(), msgTip);
                            }
                        });
                    }
                }
            }
            return 1;
        }
    };

    /**
     * On an Offline broadcast, marks the stored binding as Offline with action StateChange on a
     * worker thread; nothing happens when no manager or no stored binding exists. The StateChange
     * handler later looks for that Offline mark to decide whether to keep the stored entry.
     */
    BroadcastHelper.IntentListener offlineReceiverInstance = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntent(Intent intent) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    CallManager state = UserDataManager.getCallManager();
                    if (state == null) { return; }
                    ClientBindEntry ce = state.loadClientBind();
                    if (ce == null) { return; }
                    ce.state = "Offline";
                    ce.action = "StateChange";
                    state.setClientBind(ce);
                }
            });
        }
    };

    /**
     * Mirrors the audio route flags from the broadcast's mode bits into storage, but only while a
     * stored session has a session id.
     */
    private BroadcastHelper.IntentListener sessionAudioReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntent(Intent intent) {
            if (intent == null) { return; }

            CallSessionEntry ce = getSession();
            if (ce == null || TextUtils.isEmpty(ce.sessionId)) {
                return;
            }

            // Bit 8 sets handsfree, bit 0x100 the headset flag and bit 0x40 bluetooth; for example
            // mode 0x48 stores handsfree and bluetooth true and headset false. A missing extra
            // reads as 0 and stores all three false.
            long mode = intent.getLongExtra("mode", 0L);
            setHandsfree((mode & 8L) == 8L);
            setCrdHeadset((mode & 0x100L) == 256L);
            setBluetooth((mode & 0x40L) == 64L);
        }
    };

    /**
     * Handles side-client binding packets by action: Request shows a bind prompt or answers it,
     * StateChange records state or clears the binding, and AutoRebind replies accepted or
     * rejected. An unknown action still returns 1 once the packet parsed.
     */
    PushDispatcher.PacketHandler clientBindHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] extra) {
            if (!"SideClientBind".equals(packet.type)) { return -1; }

            PayloadSideClientBind pscb = (PayloadSideClientBind) packet;
            ClientBindEntry ce = ClientBindEntry.fromJson(pscb.serialize());
            if (ce == null) { return -1; }

            CallManager state = UserDataManager.getCallManager();
            if (state == null) { return -1; }
            // Each incoming entry carries the current notification setting, so later readers of
            // the stored binding see it.
            ce.isNotify = state.isPcNotification();

            if ("Request".equals(ce.action)) {
                ClientBindEntry tmp = state.loadClientBind();
                // A nonce already seen returns -1 before anything is stored, so a repeated request
                // is not shown twice; the binding loaded just above is the one stored before this
                // request.
                if (pendingRequests.contains(ce.nonce)) { return -1; }
                pendingRequests.add(ce.nonce);

                // A successful earlier binding is kept as the old one, which handleClientBind
                // restores after a reply is sent.
                if (tmp != null && ClientBindEntry.isSuccess(tmp)) {
                    state.saveOldClientBind(tmp);
                }
                // While the bind screen is open, the new request only bumps enterFragmentTimes and
                // replaces the stored binding; no notification or new screen is raised.
                if (ClientBindFragment.isShowing()) {
                    ce.enterFragmentTimes += 1;
                    state.setClientBind(ce);
                    return 1;
                }

                state.setClientBind(ce);
                // When shouldShowCallUi is false the request is stored but neither notification
                // nor screen appears; it is true when no session is active or the call was closed
                // by hand.
                if (CallManager.shouldShowCallUi() == false) {
                    return 1;
                }

                if (ClientBindFragment.rejectStartTimes.containsKey(ce.nonce)) {
                    // a rejected device is answered automatically for an hour
                    if (System.currentTimeMillis() - ClientBindFragment.rejectStartTimes.get(ce.nonce) < 3600000L) {
                        ce.action = "Response";
                        ce.state = "Rejectted";
                        handleClientBind(ce);
                        state.setClientBind(ce);
                        return 1;
                    }
                    // Past the window both reject maps forget the nonce and the request goes on to
                    // the prompt.
                    ClientBindFragment.rejectStartTimes.remove(ce.nonce);
                    ClientBindFragment.rejectRepeatTimes.remove(ce.nonce);
                }

                // When notification channels are in use, sound and vibration come from the
                // settings for the Notification channel; otherwise a Messages builder gets an
                // explicit sound URI, vibration pattern and importance.
                final ChannelNotificationBuilder builder;
                int importance = 2;
                boolean silent = false;
                if (DeviceInfo.useNotificationChannel()) {
                    builder = ChannelNotificationBuilder.create("Notification");
                    AppSettings props = UserDataManager.getSettings();
                    if (props != null) {
                        builder.sound = props.isSoundEnabled();
                        builder.vibrate = props.isVibrateEnabled("Notification");
                    }
                } else {
                    builder = ChannelNotificationBuilder.create("Messages");
                    AppSettings props = UserDataManager.getSettings();
                    if (props != null) {
                        boolean vibrate = props.isVibrateEnabled("Messages");
                        boolean sound = props.isSoundEnabled();
                        String soundUri = props.getNotificationSoundUri();

                        Uri uri = null;

                        // An empty sound setting falls back to the default notification ringtone,
                        // the value none leaves the URI null, and any other text is parsed as a
                        // URI.
                        if (!TextUtils.isEmpty(soundUri)) {
                            if (!"none".equals(soundUri)) {
                                uri = Uri.parse(soundUri);
                            }
                        } else {
                            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }

                        builder.vibrate = vibrate;
                        builder.sound = sound;
                        builder.soundUri = soundUri;

                        if (vibrate) {
                            builder.setVibratePattern(ChannelNotificationBuilder.vibratePattern);
                        } else {
                            builder.setVibratePattern(null);
                        }

                        if (sound) {
                            builder.setSound(uri, AudioManager.STREAM_NOTIFICATION);
                        } else {
                            builder.setSound((Uri) null);
                        }

                        // Silent only when vibration is off and the sound setting is exactly none;
                        // an empty setting with sound off is not silent. Importance stays 2 unless
                        // popups are disabled, which drops it to 0.
                        silent = !vibrate && "none".equals(soundUri);
                        if (!props.isNotificationPopupEnabled()) {
                            importance = 0;
                        }
                    }
                }

                final int finalImportance = importance;
                final boolean finalSilent = silent;
                // The choice between notification and screen is made on the main thread when it
                // runs: in the background a notification is posted and an open bind screen
                // refreshed, in the foreground the bind screen is presented.
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (ScreenUtils.isProcessForeground() == false) {
                            SessionNotifier.postContainerNotification(builder, finalImportance, finalSilent);
                            ClientBindFragment cbFrag = ClientBindFragment.getInstance();
                            if (cbFrag != null) {
                                cbFrag.refreshContent();
                            }
                        } else {
                            Bundle args = new Bundle();
                            args.putInt("present_flags", 2);
                            DalvenoContainerActivity.presentFragmentWithAnim(DalvenoMainActivity.openCallActivity(), ClientBindFragment.class, args, 2);
                        }
                    }
                });
                return 1;
            } else if ("StateChange".equals(ce.action)) {
                // Offline or UnBinded removes both the stored binding and its memory copy.
                if ("Offline".equals(ce.state) || "UnBinded".equals(ce.state)) {
                    state.clearClientBind();
                    return 1;
                } else {
                    // A stored binding marked Offline with a nonce keeps its own fields and only
                    // takes the new action and state; otherwise the incoming entry replaces it.
                    ClientBindEntry tmp = state.loadClientBind();
                    if (tmp != null && !TextUtils.isEmpty(tmp.nonce) && "Offline".equals(tmp.state)) {
                        tmp.action = ce.action;
                        tmp.state = ce.state;
                        state.setClientBind(tmp);
                    } else {
                        state.setClientBind(ce);
                    }
                    return 1;
                }
            } else if ("AutoRebind".equals(ce.action)) {
                // A rebind for the stored nonce sends an accepted reply built from the stored
                // entry; any other nonce, or no stored binding, gets a rejected reply built from
                // the incoming entry.
                ClientBindEntry saveObj = state.loadClientBind();
                if (saveObj != null && saveObj.nonce.equals(ce.nonce)) {
                    saveObj.action = "Response";
                    saveObj.state = "Acceptted";
                    handleClientBind(saveObj);
                } else {
                    ce.action = "Response";
                    ce.state = "Rejectted";
                    handleClientBind(ce);
                }
                return 1;
            }

            return 1;
        }
    };

    /**
     * Runs when a voice prompt finishes. It acts only when the call screen deferred its intents,
     * and clears that flag first so a second finish does nothing.
     */
    VoicePlayer.PlayCallback callActivityListener = new VoicePlayer.PlayCallback() {
        @Override
        public void onPlayFinished(DalvenoCallActivity actv) {
            if (!DalvenoCallActivity.deferIntents) { return; }
            DalvenoCallActivity.deferIntents = false;
            // With the screen gone or finishing, only audio focus is given back, and only if music
            // had been playing; otherwise the deferred session end is replayed on the live screen.
            if (actv == null || actv.isFinishing()) {
                // if activity is being destroyed, playing music will restart activity again.
                if (CallHelper.musicWasActive) {
                    Context ctx = AppContext.get();
                    AudioManager am =  (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        am.abandonAudioFocus(null);
                        CallHelper.musicWasActive = false;
                    }
                }
            } else {
                actv.handleSessionEnd(DalvenoCallActivity.deferredActionId, DalvenoCallActivity.deferredIntent, true);
            }

            // The deferred action and intent are cleared in both cases, so they cannot be replayed
            // later.
            DalvenoCallActivity.deferredActionId = -1;
            DalvenoCallActivity.deferredIntent = null;
        }
    };

    /**
     * Handles call Event packets: a stored runtime entry whose thread or session id no longer
     * matches is dropped first, then the event name picks a handler that rewrites the per-thread
     * runtime entry. State events then reload that entry and pass it to the thread's call-state
     * listeners; unknown names return -1.
     */
    PushDispatcher.PacketHandler eventHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] extra) {
            if (!"Event".equals(packet.type)) { return -1; }

            FileLogger.debug("event " + packet.getRawText());
            PayloadEvent pe = (PayloadEvent) packet;
            String thread = IdUtils.internationalNumberToHid(pe.from);
            CallRuntimeEntry cre = loadRuntimeEntry(thread);
            if (cre != null) {
                // A mismatch discards the whole stored entry, so the handlers below start from a
                // fresh one.
                if (!thread.equals(cre.threadId) || cre.sessionId != pe.sid) {
                    FileLogger.error("!!! maybe sid is change, pe.sid = " + pe.sid +"; pe.name = " + pe.eventName + "; cre.sid = " + cre.sessionId);
                    removeRuntimeEntry(thread);
                }
            }

            // Events that leave the runtime entry unchanged clear this flag so listeners are not
            // called for them; Called also stores a missed-call message and sets the missed-call
            // flag.
            boolean isStateEvent = true;

            if ("CallCreated".equals(pe.eventName)) {
                handleCallCreated(thread, pe);
            } else if ("CallEnded".equals(pe.eventName)) {
                removeRuntimeEntry(thread);
            } else if ("CurrCallState".equals(pe.eventName)) {
                handleCurrCallState(thread, pe);
            } else if ("CallStateChange".equals(pe.eventName)) {
                handleCallStateChange(thread, pe);
            } else if ("CallOwnerChange".equals(pe.eventName)) {
                handleCallOwnerChange(thread, pe);
            } else if ("AddInCall".equals(pe.eventName)) {
                isStateEvent = false;
            } else if ("CancelCall".equals(pe.eventName)) {
                isStateEvent = false;
            } else if ("KickInCall".equals(pe.eventName)) {
                isStateEvent = false;
            } else if ("Silent".equals(pe.eventName)) {
                handleSilent(thread, pe);
            } else if ("Unsilent".equals(pe.eventName)) {
                handleUnsilent(thread, pe);
            } else if ("LockBackground".equals(pe.eventName)) {
                handleLockBackground(thread, pe, true);
            } else if ("UnlockBackground".equals(pe.eventName)) {
                handleLockBackground(thread, pe, false);
            } else if ("LockAppId".equals(pe.eventName)) {
                handleLockAppId(thread, pe, true);
            } else if ("UnlockAppId".equals(pe.eventName)) {
                handleLockAppId(thread, pe, false);
            } else if ("ModifyPermission".equals(pe.eventName)) {
                handleModifyPermission(thread, pe);
            } else if ("EnchantmentAction".equals(pe.eventName)) {
                isStateEvent = false;
            } else if ("VoiceNotify".equals(pe.eventName)) {
                isStateEvent = false;
            } else if ("Called".equals(pe.eventName)) {
                isStateEvent = false;
                saveCallMessage(pe);
                setExistMissedCall(true);
            } else {
                FileLogger.info("doesn't process PayloadEvent: " + pe.eventName);
                return -1;
            }

            if (isStateEvent) {
                // Reloaded after the handler ran, so listeners get the stored result, or null when
                // the entry was removed.
                CallRuntimeEntry callState = loadRuntimeEntry(thread);
                FileLogger.info("call state " + callState);

                synchronized (callListeners) {
                    if (callListeners.containsKey(thread)) {
                        LinkedHashSet<WeakReference<CallStateListener>> listeners = callListeners.get(thread);
                        if (listeners == null || listeners.isEmpty()) { return 1; }
                        // Live listeners are copied into a strong set first, so none can be
                        // collected between the check and the call, and dead references are
                        // skipped; when none are live the thread's entry is removed.
                        LinkedHashSet<CallStateListener> realListeners = new LinkedHashSet<>();

                        Iterator<WeakReference<CallStateListener>> it = listeners.iterator();
                        while (it.hasNext()) {
                            WeakReference<CallStateListener> wr = it.next();
                            CallStateListener sl = wr != null ? wr.get() : null;
                            if (sl == null) {
                                continue;
                            }
                            realListeners.add(sl);
                        }

                        if (realListeners.isEmpty()) {
                            callListeners.remove(thread);
                        } else {
                            Iterator<CallStateListener> it2 = realListeners.iterator();
                            while (it2.hasNext()) {
                                CallStateListener l = it2.next();
                                if (l == null) {
                                    continue;
                                }
                                l.onCallStateChanged(pe.eventName, callState);
                            }
                        }
                    }
                }
            }
            return 1;
        }
    };

    /**
     * Handles group Event packets that concern the logged-in user. GroupKick and GroupLeave naming
     * this user ask the remote service for status when the group is the active call peer, and
     * CallLimitExceeded broadcasts the limit. Only CallLimitExceeded returns 1; every other path
     * returns -1, the kick and leave path after posting its check.
     */
    PushDispatcher.PacketHandler groupEventHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] extra) {
            if (!"Event".equals(packet.type)) {
                return -1;
            }

            // Without a logged-in id nothing in the packet can be matched to this user.
            LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
            if (le == null || TextUtils.isEmpty(le.hid)) {
                return -1;
            }

            final PayloadEvent pe = (PayloadEvent) packet;
            if ("GroupKick".equals(pe.eventName) || "GroupLeave".equals(pe.eventName)) {
                if (pe.users == null || !pe.users.contains(le.hid)) {
                    return -1;
                }

                // The peer check and the service query run on the internal thread; queryStatus(1)
                // is sent only when the packet's group is CallHelper's active peer.
                ThreadDispatcher.postToInternal(new Runnable() {
                    @Override
                    public void run() {
                        String peer = CallHelper.getActivePeer();
                        if (IdUtils.internationalNumberToHid(pe.from).equals(peer)) {
                            try {
                                VoipService svc = PushDispatcher.getRemoteService();
                                if (svc != null) {
                                    svc.queryStatus(1);
                                }
                            } catch (RemoteException t) {
                                t.printStackTrace();
                            }
                        }
                    }
                });

            } else if ("CallLimitExceeded".equals(pe.eventName)) {
                // The limit travels as the voiceCallLimit extra of an app-internal broadcast.
                Intent intent = new Intent("evbenex.action.GROUP.CALL_LIMIT_EXCEEDED");
                intent.putExtra("voiceCallLimit", pe.voiceCallLimit);
                BroadcastHelper.send(intent);
                return 1;
            }
            return -1;
        }
    };

    /**
     * Handles AppTransfer action-7 packets for the current call: media actions 1, 2, 9 and 10 from
     * the session's thread go to the media listeners, and action 10 also records the sender's
     * effect mask as camera state.
     */
    PushDispatcher.PacketHandler mediaPayloadHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] extra) {
            FileLogger.info("payload " + packet.serialize());
            if (packet == null || !(packet instanceof AppTransfer)) { return -1; }
            AppTransfer pa = (AppTransfer) packet;
            if (pa.action.intValue() != 7) { return -1; }

            CallSessionEntry ce = getSession();
            // Without a session the packet is consumed with 1; so are packets from other threads
            // and other actions below, which change nothing.
            if (ce == null) {
                return 1;
            }

            VideoSessionActions actions = VideoSessionActions.fromPayload(TextUtils.isEmpty(pa.realFrom) ? pa.from : pa.realFrom, pa.json, extra);
            if (actions == null) { return -1; }

            switch (actions.action) {
                case 1:
                case 2:
                case 9:
                case 10:
                    String thread = IdUtils.internationalNumberToHid(pa.from);
                    if (!TextUtils.equals(ce.thread, thread)) {
                        return 1;
                    }

                    String sender = IdUtils.internationalNumberToHid(TextUtils.isEmpty(pa.realFrom) ? pa.from : pa.realFrom);
                    // Camera state is stored before listeners run, so a listener reading
                    // getCameraStates already sees this sender's new mask.
                    if (actions.action == 10) {
                        putCameraState(sender, Long.valueOf(actions.effectMask));
                    }

                    synchronized (mediaListeners) {
                        if (mediaListeners.size() > 0) {
                            Iterator<MediaPayloadListener> it = mediaListeners.keySet().iterator();
                            while (it.hasNext()) {
                                MediaPayloadListener ml = it.next();
                                if (ml == null) { continue; }
                                ml.onMediaPayload(actions);
                            }
                        }
                    }
                    return 1;
            }

            return 1;
        }
    };

    /**
     * Writes the entry under the runtime key built from state_item and the thread id; an entry
     * without a thread id is refused with false.
     */
    private synchronized boolean saveRuntimeEntry(CallRuntimeEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.threadId)) { return false; }
        // Only the log line uses the international-number form; the key itself uses the thread id
        // as stored.
        FileLogger.info("entry thread: " + prefixedKey("state_item", IdUtils.hidToInternationalNumber(entry.threadId)));
        boolean stored = storage.put(prefixedKey("state_item", entry.threadId), entry);
        return stored;
    }

    /**
     * Returns null for an empty thread, a read that throws, or a stored value of another type, so
     * callers treat all three as no entry.
     */
    public synchronized CallRuntimeEntry loadRuntimeEntry(String thread) {
        if (TextUtils.isEmpty(thread)) {
            FileLogger.info("return null");
            return null;
        }

        String key = prefixedKey("state_item", thread);
        Externalizable runtime = null;
        try {
            runtime = storage.get(key, (Externalizable) null);
        } catch (Throwable t) {
            FileLogger.info("unable to load CallRuntimeEntry: " + thread, t);
        }

        if (runtime == null || !(runtime instanceof CallRuntimeEntry)) {
            FileLogger.info("return null");
            return null;
        }

        return (CallRuntimeEntry) runtime;
    }

    /**
     * An empty thread returns false without touching storage.
     */
    public synchronized boolean removeRuntimeEntry(String thread) {
        if (TextUtils.isEmpty(thread)) { return false; }
        String key = prefixedKey("state_item", thread);
        return storage.remove(key);
    }

    /**
     * Stored under a plain key, so resetCallState leaves it; the type-1, state-4 report sets it
     * false.
     */
    public synchronized boolean isCallNotifyTicker() {
        return storage.get("call_notify_ticker", false);
    }

    public synchronized void setCallNotifyTicker(boolean ticker) {
        storage.put("call_notify_ticker", ticker);
    }

    /**
     * Prefix for per-call keys; every setter, getter and clear method rebuilds the key through
     * here, so a key name must match exactly between write and removal.
     */
    private static String runtimeDataKey(String key) {
        return "key.data.dalveno.call_runtime_data-" + key;
    }

    /**
     * Appends the index as 16 lower-case hex digits, so every stroke key has the same length:
     * index 26 gives the prefix, then stroke_item, then 000000000000001a.
     */
    private static String strokeItemKey(String key, long index) {
        return runtimeDataKey(key) + String.format("%016x", Long.valueOf(index));
    }

    /**
     * runtimeDataKey(key) plus the suffix; with a hex suffix from toHexKey it builds the same key
     * as strokeItemKey.
     */
    private static String prefixedKey(String key, String suffix) {
        return runtimeDataKey(key) + suffix;
    }

    /**
     * The 16-digit hex form used both in stroke keys and in the index list that ensureStrokes
     * parses back as base 16.
     */
    private static String toHexKey(long index) {
        return String.format("%016x", Long.valueOf(index));
    }

    /**
     * New entry holding only the thread and the event's session id; owner, members and counts stay
     * at their defaults.
     */
    private CallRuntimeEntry createRuntimeEntry (String thread, PayloadEvent pe) {
        CallRuntimeEntry cre = new CallRuntimeEntry();
        cre.threadId = thread;
        cre.sessionId = pe.sid;
        return cre;
    }

    /**
     * Keeps an existing entry for the thread and records the event's trigger as owner in text
     * form; eventHandler has already dropped an entry from another session.
     */
    protected void handleCallCreated(String thread, PayloadEvent pe) {
        CallRuntimeEntry cre = this.loadRuntimeEntry(thread);
        if (cre == null) {
            cre = createRuntimeEntry(thread, pe);
        }
        cre.owner = String.valueOf(pe.trigger);
        this.saveRuntimeEntry(cre);
    }

    /**
     * Turns a Called event into a call-log message broadcast inside this app, then, on a worker
     * thread, hands the raw event text to the connection service's removeContact.
     */
    private void saveCallMessage(final PayloadEvent pe) {
        try {
            MessageEntry me = new MessageEntry();
            String uuid = "";
            JSONObject json = pe.getBody();
            if (json != null) {
                json = json.optJSONObject("info");
                if (json != null) {
                    String id = json.optString("id");
                    if (!TextUtils.isEmpty(id)) {
                        // A name-based UUID from info.id gives the same uuid each time the same
                        // call id arrives, so repeated events map to one message; without an id
                        // the event's own uuid is used.
                        uuid = UUID.nameUUIDFromBytes(id.getBytes()).toString();
                    }
                }
            }

            me.uuid = TextUtils.isEmpty(uuid) ? pe.uuid : uuid;
            me.direction = pe.action;
            me.senderId = IdUtils.internationalNumberToHid(pe.from);
            me.senderHid = IdUtils.internationalNumberToHid(pe.realFrom);
            me.duration = 0;

            // The peer is the real sender when present and otherwise the thread.
            me.callLog.peer = TextUtils.isEmpty(me.senderHid) ? me.senderId : me.senderHid;
            // A missing or non-positive event time falls back to the current clock.
            me.timestamp = pe.eventTime > 0 ? pe.eventTime : System.currentTimeMillis();
            me.duration = 0;
            me.type = 4;
            me.mimeType = "audio/x-evbenex-voice-call";

            Context ctx = AppContext.get();
            Intent intent = new Intent();
            // Session action 24001 carries the entry; setPackage keeps the broadcast inside this
            // app's package.
            intent.setAction("dalveno.actions.SESSION_ACTIONS");
            intent.setPackage(ctx.getPackageName());
            intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 24001);
            intent.putExtra("dalveno.intent.extra.SESSION_CALL_LOG_ENTRY", me);
            // The body is read again because json was moved to the inner object above; peer OS and
            // version come from info.info, one level deeper than the id.
            json = pe.getBody();
            if (json != null) {
                json = json.optJSONObject("info");
                if (json != null) {

                    json = json.optJSONObject("info");
                }
                if (json != null) {
                    intent.putExtra("dalveno.intent.extra.SESSION_PEER_OS", json.optString("os"));
                    intent.putExtra("dalveno.intent.extra.SESSION_PEER_VERSION", json.optString("clientver"));
                }
            }

            BroadcastHelper.send(intent);
        } catch (Throwable t) {
            FileLogger.info("handler miss called event error", t);
        }

        // Runs outside the try, so it happens even when building the message failed; a missing
        // binder skips it and any error is swallowed.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                DalvenoServiceConnection cs = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(BinderLookup.getBinder("dalveno.connection"));
                if (cs != null) {
                    try {
                        cs.removeContact(pe.getRawText());
                    } catch (Throwable t) { }
                }
            }
        });
    }

    /**
     * For each listed user, marks the member unmuted in this thread's entry, adding members it
     * does not know; when the app is on top and this is the current call's thread, the local user
     * sees tip b34. An empty or missing user list changes nothing.
     */
    private void handleUnsilent(String thread, final PayloadEvent pe) {
        if (pe.users == null || pe.users.isEmpty()) {
            return;
        }

        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        // An entry from another session id is replaced by a fresh one, so members of the old
        // session are dropped; the other member handlers below use the same rule.
        if (cre == null || cre.sessionId != pe.sid) {
            cre = createRuntimeEntry(thread, pe);
        }

        LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
        CallSessionEntry ce = getSession();
        Context ctx = AppContext.get();
        // Top-app state is checked once before the loop and applies to every listed user.
        boolean tip = AppInfo.isTopApp(ctx, AppInfo.getPackageName2());

        Map<String, CallRuntimeEntry.Member> members = cre.getMembers();
        for (String account : pe.users) {
            CallRuntimeEntry.Member cm = members.get(account);
            if (cm == null) {
                cm = new CallRuntimeEntry.Member();
                cm.account = account;
                members.put(account, cm);
            }
            cm.silent = false;

            if (tip && ce != null && thread.equals(ce.thread)) {
                if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                    CallMessageHelper.showCallMessageById(ctx, R.string.b34);
                }
            }
        }

        // Writes the changed member map back into the entry and persists it.
        cre.setMembers(members);
        saveRuntimeEntry(cre);
    }

    /**
     * Mirror of handleUnsilent: members are marked muted, and the local user sees tip b31.
     */
    private void handleSilent(String thread, final PayloadEvent pe) {
        if (pe.users == null || pe.users.isEmpty()) {
            return;
        }

        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        if (cre == null || cre.sessionId != pe.sid) {
            cre = createRuntimeEntry(thread, pe);
        }

        LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
        CallSessionEntry ce = getSession();
        Context ctx = AppContext.get();
        boolean tip = AppInfo.isTopApp(ctx, AppInfo.getPackageName2());

        Map<String, CallRuntimeEntry.Member> members = cre.getMembers();
        for (String account : pe.users) {
            CallRuntimeEntry.Member cm = members.get(account);
            if (cm == null) {
                cm = new CallRuntimeEntry.Member();
                cm.account = account;
                members.put(account, cm);
            }
            cm.silent = true;

            if (tip && ce != null && thread.equals(ce.thread)) {
                if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                    CallMessageHelper.showCallMessageById(ctx, R.string.b31);
                }
            }
        }

        cre.setMembers(members);
        saveRuntimeEntry(cre);
    }

    /**
     * Shows tip b0 only when the app is on top and a user is logged in; the thread is not checked.
     */
    private void showCallTip() {
        Context ctx = AppContext.get();
        boolean tip = AppInfo.isTopApp(ctx, AppInfo.getPackageName2());
        if (tip) {
            LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
            if (le != null && le.isLoggedIn()) {
                CallMessageHelper.showCallMessageById(ctx, R.string.b0);
            }
        }
    }

    /**
     * Applies one permission change to each listed user: appPermission becomes lockAppId and
     * background becomes lockWhiteBoard. The app-id tip, awa for locked or awb for unlocked,
     * appears only when that user's flag actually changed, while the whiteboard tip, awc or awd,
     * appears on every event; tips go only to the local user, with the app on top and this thread
     * the current call.
     */
    private void handleModifyPermission(String thread, final PayloadEvent pe) {
        if (pe.users == null || pe.users.isEmpty()) {
            return;
        }

        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        if (cre == null || cre.sessionId != pe.sid) {
            cre = createRuntimeEntry(thread, pe);
        }

        LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
        CallSessionEntry ce = getSession();
        Context ctx = AppContext.get();
        boolean tip = AppInfo.isTopApp(ctx, AppInfo.getPackageName2());

        Map<String, CallRuntimeEntry.Member> members = cre.getMembers();
        boolean lockAppId = pe.appPermission;
        boolean lockWhiteBoard = pe.background;
        boolean appIdLockStateChange = false;
        for (String account : pe.users) {
            CallRuntimeEntry.Member cm = members.get(account);
            if (cm == null) {
                cm = new CallRuntimeEntry.Member();
                cm.account = account;
                members.put(account, cm);
            }
            // Recomputed per user, so one user's unchanged flag does not hide another user's
            // change.
            appIdLockStateChange = (cm.lockAppId != lockAppId);
            cm.lockAppId = lockAppId;
            cm.lockWhiteBoard = lockWhiteBoard;

            if (appIdLockStateChange) {
                if (lockAppId) {
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awa);
                        }
                    }
                } else {
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awb);
                        }
                    }
                }
            }

            if (lockWhiteBoard) {
                if (tip && ce != null && thread.equals(ce.thread)) {
                    if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                        CallMessageHelper.showCallMessageById(ctx, R.string.awc);
                    }
                }
            } else {
                if (tip && ce != null && thread.equals(ce.thread)) {
                    if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                        CallMessageHelper.showCallMessageById(ctx, R.string.awd);
                    }
                }
            }
        }

        cre.setMembers(members);
        saveRuntimeEntry(cre);
    }

    /**
     * Sets lockAppId for the listed users, creating missing members, or for every known member
     * when the list is empty or missing; the local user gets tip awa on lock and awb on unlock
     * under the usual on-top and current-thread checks.
     */
    private void handleLockAppId(String thread, final PayloadEvent pe, boolean lock) {
        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        if (cre == null || cre.sessionId != pe.sid) {
            cre = createRuntimeEntry(thread, pe);
        }

        LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
        CallSessionEntry ce = getSession();
        Context ctx = AppContext.get();
        boolean tip = AppInfo.isTopApp(ctx, AppInfo.getPackageName2());

        Map<String, CallRuntimeEntry.Member> members = cre.getMembers();
        if (pe.users != null && pe.users.size() > 0) {
            for (String account : pe.users) {
                CallRuntimeEntry.Member cm = members.get(account);
                if (cm == null) {
                    cm = new CallRuntimeEntry.Member();
                    cm.account = account;
                    members.put(account, cm);
                }

                if (lock) {
                    cm.lockAppId = lock;
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awa);
                        }
                    }
                } else {
                    cm.lockAppId = lock;
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awb);
                        }
                    }
                }
            }
        } else {
            for (Map.Entry<String, CallRuntimeEntry.Member> entryMember : members.entrySet()) {
                CallRuntimeEntry.Member cm = entryMember.getValue();
                if (lock) {
                    cm.lockAppId = lock;
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(entryMember.getKey())) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awa);
                        }
                    }
                } else {
                    cm.lockAppId = lock;
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(entryMember.getKey())) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awb);
                        }
                    }
                }
            }
        }
        cre.setMembers(members);
        saveRuntimeEntry(cre);
    }

    /**
     * Sets lockWhiteBoard the way handleLockAppId sets lockAppId; listed users get tip awd on lock
     * and awc on unlock, while an empty list updates all known members without any tip.
     */
    private void handleLockBackground(String thread, final PayloadEvent pe, boolean lock) {
        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        if (cre == null || cre.sessionId != pe.sid) {
            cre = createRuntimeEntry(thread, pe);
        }

        LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
        CallSessionEntry ce = getSession();
        Context ctx = AppContext.get();
        boolean tip = AppInfo.isTopApp(ctx, AppInfo.getPackageName2());

        Map<String, CallRuntimeEntry.Member> members = cre.getMembers();
        if (pe.users != null && pe.users.size() > 0) {
            for (String account : pe.users) {
                CallRuntimeEntry.Member cm = members.get(account);
                if (cm == null) {
                    cm = new CallRuntimeEntry.Member();
                    cm.account = account;
                    members.put(account, cm);
                }

                if (lock) {
                    cm.lockWhiteBoard = lock;
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awd);
                        }
                    }
                } else {
                    cm.lockWhiteBoard = lock;
                    if (tip && ce != null && thread.equals(ce.thread)) {
                        if (le != null && le.isLoggedIn() && le.hid.equals(account)) {
                            CallMessageHelper.showCallMessageById(ctx, R.string.awc);
                        }
                    }
                }
            }
        } else {
            Iterator<Map.Entry<String, CallRuntimeEntry.Member>> itmembers = members.entrySet().iterator();
            while (itmembers.hasNext()) {
                itmembers.next().getValue().lockWhiteBoard = lock;
            }
        }
        cre.setMembers(members);
        saveRuntimeEntry(cre);
    }

    /**
     * Makes the first listed user the owner; an empty list or empty first id changes nothing. When
     * the app is on top and this is the current call, the local user sees b2p if they are the new
     * owner, otherwise a tip naming the new owner.
     */
    private void handleCallOwnerChange(String thread, final PayloadEvent pe) {
        if (pe.users == null || pe.users.isEmpty()) {
            return;
        }
        String account = pe.users.get(0);
        if (TextUtils.isEmpty(account)) {
            return;
        }

        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        if (cre == null || cre.sessionId != pe.sid) {
            cre = createRuntimeEntry(thread, pe);
        }
        cre.owner = account;

        CallSessionEntry ce = getSession();
        ContactEntry contact = null;
        Context ctx = AppContext.get();
        if (AppInfo.isTopApp(ctx, AppInfo.getPackageName2())) {
            if (ce != null && thread.equals(ce.thread)) {
                LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
                if (le != null && le.isLoggedIn() && le.hid.equals(cre.owner)) {
                    CallMessageHelper.showCallMessageById(ctx, R.string.b2p);
                } else {
                    ContactManager cm = UserDataManager.getContactManager();
                    if (cm != null) {
                        // getContactDirect is tried first and getContact second; with neither
                        // found no tip is shown, but the owner is still saved.
                        contact = cm.getContactDirect(account);
                        if (contact != null) {
                            CallMessageHelper.showCallMessage(ctx, ctx.getString(R.string.awe, contact.name));
                        } else {
                            contact = cm.getContact(account);
                            if (contact != null) {
                                CallMessageHelper.showCallMessage(ctx, ctx.getString(R.string.awe, contact.name));
                            }
                        }
                    }
                }
            }
        }
        saveRuntimeEntry(cre);
    }

    /**
     * Copies the event's result and call state onto each listed member and takes the event's count
     * as the active count. It saves before notifyMemberChange, which reloads the stored entry to
     * check that the local user is still a member.
     */
    private void handleCallStateChange(String thread, final PayloadEvent pe) {
        if (pe.users == null || pe.users.isEmpty()) {
            return;
        }

        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        if (cre == null || cre.sessionId != pe.sid) {
            cre = createRuntimeEntry(thread, pe);
        }

        Map<String, CallRuntimeEntry.Member> members = cre.getMembers();
        for (String account : pe.users) {
            CallRuntimeEntry.Member cm = members.get(account);
            if (cm == null) {
                cm = new CallRuntimeEntry.Member();
                cm.account = account;
                members.put(account, cm);
            }

            cm.result = pe.result;
            cm.state = pe.callState;
        }

        cre.setMembers(members);
        cre.activeCount = pe.count;
        saveRuntimeEntry(cre);

        // post a banner to notify the new member status
        notifyMemberChange(thread, pe);
    }

    /**
     * Shows tips about listed peers for the current call while the app is on top and a user is
     * logged in. The pair of result and call state picks the tip: REJECT with REJECT, ALIVE with
     * ACCEPT, LEAVE with HANGUP and NOANSWER with CANCEL name each other user, while LEAVE with
     * KICK shows b2x only if the local user is listed.
     */
    private void notifyMemberChange(String thread, final PayloadEvent pe) {
        if (TextUtils.isEmpty(thread)) { return; }
        Context ctx = AppContext.get();
        boolean tip = AppInfo.isTopApp(ctx, AppInfo.getPackageName2());
        if (!tip) { return; }

        CallSessionEntry ce = getSession();
        if (ce == null || !thread.equals(ce.thread)) { return; }
        LoginEntry le = UserDataManager.getLoginState().getLoginEntry();
        if (le == null || !le.isLoggedIn()) { return; }
        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        // KICK skips the membership check, so a kicked local user still gets the tip below.
        if (cre == null || (!cre.isMemberAlive(le.hid) && !"KICK".equals(pe.callState))) {
            return; // The local account is not a member of current group call session.
        }

        ContactManager cm = UserDataManager.getContactManager();
        // Users equal to the local id are skipped, so no tip names the local user; peers without a
        // contact entry get no tip.
        if ("REJECT".equals(pe.result)) {
            if ("REJECT".equals(pe.callState)) {
                for (String user : pe.users) {
                    if (!user.equals(le.hid)) {
                        ContactEntry contact = cm.getContact(user);
                        if (contact != null) {
                            CallMessageHelper.showCallMessage(ctx, ctx.getString(R.string.b30, contact.getMaskedDisplayName()));
                        }
                    }
                }
            }
        } else if ("ALIVE".equals(pe.result)) {
            if ("ACCEPT".equals(pe.callState)) {
                for (String user : pe.users) {
                    if (!user.equals(le.hid)) {
                        ContactEntry contact = cm.getContact(user);
                        if (contact != null) {
                            CallMessageHelper.showCallMessage(ctx, ctx.getString(R.string.b2o, contact.getMaskedDisplayName()));
                        }
                    }
                }
            }
        } else if ("LEAVE".equals(pe.result)) {
            if ("HANGUP".equals(pe.callState)) {
                for (String user : pe.users) {
                    if (!user.equals(le.hid)) {
                        ContactEntry contact = cm.getContact(user);
                        if (contact != null) {
                            CallMessageHelper.showCallMessage(ctx, ctx.getString(R.string.b2y, contact.getMaskedDisplayName()));
                        }
                    }
                }
            } else if ("KICK".equals(pe.callState)) {
                boolean kickSelf = false;
                for (String user : pe.users) {
                    if (user.equals(le.hid)) {
                        kickSelf = true;
                        break;
                    }
                }

                if (kickSelf) {
                    CallMessageHelper.showCallMessage(ctx, ctx.getString(R.string.b2x));
                }
            }
        } else if ("NOANSWER".equals(pe.result)) {
            if ("CANCEL".equals(pe.callState)) {
                for (String user : pe.users) {
                    if (!user.equals(le.hid)) {
                        ContactEntry contact = cm.getContact(user);
                        if (contact != null) {
                            CallMessageHelper.showCallMessage(ctx, ctx.getString(R.string.b2z, contact.getMaskedDisplayName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a full membership snapshot. Every stored ALIVE member absent from the snapshot
     * becomes LEAVE with HANGUP and unmuted; every listed user becomes ALIVE with ACCEPT, taking
     * inviter, mute and owner from the event's maps; the active count becomes the list size. For
     * example, stored A and B alive with snapshot [B, C] leaves A as LEAVE and B and C alive with
     * count 2.
     */
    private void handleCurrCallState(String thread, final PayloadEvent pe) {
        // An empty or missing user list means nobody is in the call, so the thread's entry is
        // removed.
        if (pe.users == null || pe.users.isEmpty()) {
            removeRuntimeEntry(thread);
            return;
        }

        CallRuntimeEntry cre = loadRuntimeEntry(thread);
        // Unlike the other handlers this keeps an existing entry without comparing session ids;
        // eventHandler has already dropped a mismatched one.
        if (cre == null) {
            cre = createRuntimeEntry(thread, pe);
        }

        Map<String, CallRuntimeEntry.Member> members = cre.getMembers();
        if (members.size() > 0) {
            Iterator<String> memberList = members.keySet().iterator();
            while (memberList.hasNext()) {
                String memberId = memberList.next();
                CallRuntimeEntry.Member cm = members.get(memberId);
                if ("ALIVE".equals(cm.result)) {
                    boolean found = false;
                    Iterator<String> itmems = pe.users.iterator();
                    while (itmems.hasNext()) {
                        String acc = itmems.next();
                        if (memberId.equals(acc)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        cm.result = "LEAVE";
                        cm.state = "HANGUP";
                        cm.silent = false;
                    }
                }
            }
        }

        int count = 0;
        for (String account : pe.users) {
            CallRuntimeEntry.Member cm = members.get(account);
            // A member object for an unknown account is created here and put into the map at the
            // end of the iteration.
            if (cm == null) { cm = new CallRuntimeEntry.Member(); }
            cm.account = account;
            // An account missing from the silents map is unmuted; one missing from owners leaves
            // the current owner as is.
            cm.inviter = pe.invitors.get(account);
            Boolean silent = pe.silents.get(account);
            cm.silent = silent != null ? silent.booleanValue() : false;
            cm.result = "ALIVE";
            cm.state = "ACCEPT";

            Boolean owner = pe.owners.get(account);
            if (owner != null && owner) {
                cre.owner = account;
            }
            members.put(account, cm);
            ++count;
        }
        cre.setMembers(members);
        cre.activeCount = count;
        saveRuntimeEntry(cre);
    }

    /**
     * Adds a weak reference to listener under item, creating the set on first use, and returns
     * true only when the same object, compared by identity, was not already there. Dead references
     * met while searching are skipped, not removed.
     */
    private <K, V> boolean addWeakListener(HashMap<K, LinkedHashSet<WeakReference<V>>> listeners, K item, V listener) {
        if (item == null || listener == null || listeners == null) { return false; }
        synchronized (listeners) {
            LinkedHashSet<WeakReference<V>> l = listeners.get(item);
            if (l == null) {
                l = new LinkedHashSet<WeakReference<V>>();
                listeners.put(item, l);
            }

            boolean exists = false;
            Iterator<WeakReference<V>> it = l.iterator();
            while (it.hasNext()) {
                WeakReference<V> wr = it.next();
                V ll = wr != null ? wr.get() : null;
                if (ll == null) { continue; }
                exists = (ll == listener);
                if (exists) { break; }
            }

            if (!exists) {
                l.add(new WeakReference<>(listener));
            }

            return !exists;
        }
    }

    /**
     * The manager holds the listener weakly, so the caller must keep its own strong reference as
     * long as it wants callbacks.
     */
    public boolean addCallListener(String thread, final CallStateListener listener) {
        return addWeakListener(callListeners, thread, listener);
    }

    /**
     * Returns true for any non-null key whether or not it was already present; a null key, which
     * WeakHashMap would accept, is refused with false.
     */
    private <T> boolean addWeakEntry(WeakHashMap<T, String> map, T key) {
        if (key == null) { return false; }
        synchronized (map) {
            if (!map.containsKey(key)) {
                map.put(key, null);
            }
            return true;
        }
    }

    /**
     * Returns true only when this listener was registered for the thread.
     */
    public boolean removeCallListener(String thread, final CallStateListener listener) {
        return removeWeakListener(callListeners, thread, listener);
    }

    /**
     * Removes every reference to listener under item, compared by identity, and also purges
     * references already cleared. Matches are collected first and removed after the loop, so the
     * set is not changed while it is iterated. The thread's entry is dropped when its set ends
     * empty, and the result is true only if the listener itself was found.
     */
    private <K, V> boolean removeWeakListener(HashMap<K, LinkedHashSet<WeakReference<V>>> listeners, K item, V listener) {
        if (item == null || listener == null) { return false; }
        synchronized (listeners) {
            LinkedHashSet<WeakReference<V>> l = listeners.get(item);
            if (l == null || l.isEmpty()) {
                listeners.remove(item);
                return false;
            }

            boolean removed = false;
            List<WeakReference<V>> rem = new LinkedList<>();
            Iterator<WeakReference<V>> it = l.iterator();
            while (it.hasNext()) {
                WeakReference<V> wr = it.next();
                V ll = wr != null ? wr.get() : null;

                if (ll == null) {
                    rem.add(wr);
                    continue;
                }

                if (ll == listener) {
                    rem.add(wr);
                    removed = true;
                }
            }

            it = rem.iterator();
            while (it.hasNext()) {
                WeakReference<V> wr = it.next();
                l.remove(wr);
            }

            if (l.isEmpty()) {
                listeners.remove(item);
            }
            return removed;
        }
    }

    /**
     * Returns true only when the key was present; WeakHashMap may already have dropped a collected
     * key.
     */
    private <T> boolean removeWeakEntry(WeakHashMap<T, String> map, T key) {
        if (key == null) { return false; }
        synchronized (map) {
            if (map.containsKey(key)) {
                map.remove(key);
                return true;
            }
            return false;
        }
    }

    /**
     * Action 0 clears the stored strokes, keeping those clearStrokes keeps when told to hold; any
     * other action stores the stroke under the next index and appends that index to strokes_all.
     * With no stored counter, the first stroke takes index 0.
     */
    public synchronized void saveStroke(Stroke stroke) {
        if (stroke == null) { return; }
        // appendStrokeKey expects the strokes_all lists to exist in memory, which ensureAllStrokes
        // guarantees by loading them from storage on first use.
        ensureAllStrokes();

        if (stroke.action == 0) {
            clearStrokes(true);
            FileLogger.info("clear stroke");
        } else {
            long index = nextStrokeIndex();
            appendStrokeKey("strokes_all", index);
            storage.put(strokeItemKey("stroke_item", index), stroke);
        }
    }

    /**
     * Adds the index to the memory list, adds its hex form to the builder through appendUnique,
     * and writes the builder's text as the persisted index list, so the stored list follows each
     * append.
     */
    private void appendStrokeKey(String key, long index) {
        strokeIndexes.get(key).add(Long.valueOf(index));
        StringBuilder sb = strokeBuilders.get(key);
        PipeListUtils.appendUnique(sb, toHexKey(index));
        storage.put(runtimeDataKey(key), (Serializable) sb.toString());
    }

    /**
     * Replays every stored stroke to listener in the order the indexes were saved; indexes whose
     * stroke is missing or of another type are skipped, and a null listener receives nothing.
     */
    public synchronized void queryStrokes(StrokeListener listener) {
        ensureAllStrokes();
        LinkedList<Long> indexes = strokeIndexes.get("strokes_all");
        if (indexes == null || indexes.isEmpty()) { return; }

        FileLogger.info("queryStrokes strokes " + indexes);
        Iterator<Long> it = indexes.iterator();
        while (it.hasNext()) {
            Long uuid = it.next();
            Externalizable stroke = storage.get(strokeItemKey("stroke_item", uuid.longValue()), (Externalizable) null);
            if (stroke instanceof Stroke && listener != null) {
                listener.onStroke((Stroke) stroke);
            }
        }
    }

    private void ensureAllStrokes() {
        ensureStrokes("strokes_all");
    }

    /**
     * Loads the index list for key once per instance; a key already in strokeIndexes returns at
     * once. The stored text is split on the pipe and each part parsed as base 16, so
     * 0000000000000000|0000000000000001 gives [0, 1]; a part that fails to parse is printed and
     * skipped.
     */
    private void ensureStrokes(String key) {
        if (TextUtils.isEmpty(key)) { return; }
        if (strokeIndexes.containsKey(key)) { return; }
        LinkedList<Long> uuids = new LinkedList<>();
        strokeIndexes.put(key, uuids);
        StringBuilder sb = new StringBuilder();
        strokeBuilders.put(key, sb);

        String ids = (String) storage.get(runtimeDataKey(key), (Serializable) null);
        FileLogger.info("stroke all uuid " + ids);
        String[] array = !TextUtils.isEmpty(ids) ? TextUtils.split(ids, "\\|") : null;
        if (array != null && array.length > 0) {
            for (String item : array) {
                try {
                    long uuid = Long.parseLong(item, 16);
                    uuids.add(uuid);
                } catch (RuntimeException rte) {
                    rte.printStackTrace();
                }
            }
            // The builder starts with the stored text unchanged, so later appends and removals
            // edit that same list.
            sb.setLength(0);
            sb.append(ids);
        }
        FileLogger.info("strokes " + uuids);
    }

    /**
     * holdTextStrokes true keeps strokes of actions 5 and 6 and drops the rest; false removes
     * every stroke and the stored list.
     */
    public synchronized void clearStrokes(boolean holdTextStrokes) {
        ensureAllStrokes();
        clearStrokesByKey("strokes_all", holdTextStrokes);
    }

    /**
     * With holdWsStrokes, only strokes that load and have an action other than 5 and 6 are
     * removed; ones that fail to load stay in the list.
     */
    private synchronized void clearStrokesByKey(String key, boolean holdWsStrokes) {
        if (holdWsStrokes) {
            LinkedList<Long> uuids = strokeIndexes.get(key);
            if (uuids == null || uuids.isEmpty()) {
                strokeIndexes.remove(key);
                return;
            }
            StringBuilder sb = strokeBuilders.get(key);
            // Walks from the last position down, so removing position i never shifts one not yet
            // visited.
            for (int i = uuids.size() - 1; i >= 0; --i) {
                String strokeKey = toHexKey(uuids.get(i).longValue());
                String strokeKeyWithPrefix = prefixedKey("stroke_item", strokeKey);

                Externalizable stroke = storage.get(strokeKeyWithPrefix, (Externalizable) null);
                if (stroke instanceof Stroke) {
                    Stroke stroke1 = (Stroke) stroke;
                    if (stroke1.action != 6 && stroke1.action != 5) {
                        uuids.remove(i);
                        PipeListUtils.removeItemFromBuilder(sb, strokeKey);
                        storage.remove(strokeKeyWithPrefix);
                    }
                }
            }

            // An emptied list is removed from memory and storage; otherwise the trimmed builder
            // text is written back.
            if (uuids.isEmpty()) {
                strokeIndexes.remove(key);
                storage.remove(runtimeDataKey(key));
            } else {
                storage.put(runtimeDataKey(key), (Serializable) sb.toString());
            }
        } else {
            // Without holding, the memory list is removed first, so the next access reloads from
            // storage, which this branch then deletes along with each stroke.
            LinkedList<Long> uuids = strokeIndexes.remove(key);
            if (uuids == null || uuids.isEmpty()) { return; }
            FileLogger.info("clearStrokesByKey strokes " + uuids);
            Iterator<Long> it = uuids.iterator();
            while (it.hasNext()) {
                Long uuid = it.next();
                storage.remove(strokeItemKey("stroke_item", uuid.longValue()));
            }
            storage.remove(runtimeDataKey(key));
        }
    }

    /**
     * An empty thread removes the stored thread and returns false; otherwise the result of the put
     * is returned.
     */
    private synchronized boolean setStrokeThread(String thread) {
        if (TextUtils.isEmpty(thread)) {
            storage.remove(runtimeDataKey("stroke_thread"));
            return false;
        }
        return storage.put(runtimeDataKey("stroke_thread"), thread);
    }

    private synchronized String getStrokeThread() {
        return storage.get(runtimeDataKey("stroke_thread"), (String) null);
    }

    /**
     * Returns the stored counter and stores the next value, wrapping at Long.MAX_VALUE to 0; with
     * no counter yet it returns 0 and stores 1. Being synchronized, two callers cannot receive the
     * same index.
     */
    private synchronized long nextStrokeIndex() {
        String key = runtimeDataKey("stroke_index");
        long index = storage.get(key, 0L);
        long nextIndex = (index == Long.MAX_VALUE) ? 0 : (index + 1);
        storage.put(key, nextIndex);
        return index; // get most recent unused key
    }

    /**
     * A registered listener gets every later stroke dispatched by appTransferHandler, while
     * queryStrokes replays the stored ones.
     */
    public boolean addStrokeListener(StrokeListener l) {
        return addWeakEntry(strokeListeners, l);
    }

    public boolean removeStrokeListener(StrokeListener l) {
        return removeWeakEntry(strokeListeners, l);
    }

    /**
     * No-op versions of all four callbacks, so a listener can override only the ones it needs.
     */
    public static class CallStatusAdapter implements CallStatusListener {
        @Override
        public void onSessionEnded(String thread) {}

        @Override
        public void onSessionChanged(String thread, String sid, int appId, int type, int state, int reason) {}

        @Override
        public void onSessionUpdated(String thread, String sid, long duration, long incomingTraffics, long outgoingTraffics, int netType, float quality) {}

        @Override
        public void onAudioLevels(String thread, String sid, long ms, double[] params) {}
    }

    /**
     * Called from callServiceListener and markSessionEnded on whatever thread delivered the
     * report, while the listener map's lock is held.
     */
    public interface CallStatusListener {
        public void onSessionEnded(String thread);

        public void onSessionChanged(String thread, String sid, int appId, int type, int state, int reason);

        public void onSessionUpdated(String thread, String sid, long duration, long incomingTraffics, long outgoingTraffics, int netType, float quality);

        public void onAudioLevels(String thread, String sid, long ms, double[] params);
    }

    public interface StrokeListener {
        public void onStroke(Stroke stroke);
    }

    /**
     * Receives the event name and the runtime entry reloaded after that event, which is null when
     * the entry was removed.
     */
    public interface CallStateListener {
        public void onCallStateChanged(String eventName, CallRuntimeEntry entry);
    }

    public boolean addStatusListener(CallStatusListener l) {
        return addWeakEntry(statusListeners, l);
    }

    public boolean removeStatusListener(CallStatusListener l) {
        return removeWeakEntry(statusListeners, l);
    }

    public boolean addPayloadListener(AppPayloadListener l) {
        return addWeakEntry(payloadListeners, l);
    }

    public boolean removePayloadListener(AppPayloadListener l) {
        return removeWeakEntry(payloadListeners, l);
    }

    public interface AppPayloadListener {
        public void onAppPayload(AppTransferPayload actions);
    }

    public boolean addMediaListener(MediaPayloadListener l) {
        return addWeakEntry(mediaListeners, l);
    }

    public boolean removeMediaListener(MediaPayloadListener l) {
        return removeWeakEntry(mediaListeners, l);
    }

    public interface MediaPayloadListener {
        public void onMediaPayload(VideoSessionActions actions);
    }

    /**
     * Read by shouldShowCallUi and removed by resetCallState.
     */
    public boolean isManualCloseCall() {
        return storage.get(runtimeDataKey("manual_close_call"),false);
    }

    public boolean setManualCloseCall(boolean falg) {
        return storage.put(runtimeDataKey("manual_close_call"),falg);
    }

    public void clearManualCloseCall() {
        storage.remove(runtimeDataKey("manual_close_call"));
    }

    /**
     * Reads storage only while the cache is empty. A read that throws deletes the stored entry,
     * and a value of another type is ignored; both leave the cache null, so null is returned and
     * the next call tries storage again.
     */
    public synchronized CallSessionEntry getSession() {
        if (cachedSession == null) {
            String key = runtimeDataKey("session_state_item");
            Externalizable obj = null;
            try {
                obj = storage.get(key, (Externalizable) null);
            } catch (Exception e) {
                storage.remove(key);
                FileLogger.info("Fatal Error: might be an incompatible storage update, reason:" + e.getMessage());
            }

            if (obj != null && obj instanceof CallSessionEntry) {
                cachedSession = (CallSessionEntry) obj;
            }
        }
        return cachedSession;
    }

    /**
     * Peer OS and version are stored per call and cleared at the end of every type-1 report.
     */
    public synchronized boolean setCallPeerOs(String callPeerOs) {
        return storage.put(runtimeDataKey("call_peer_os"), callPeerOs);
    }

    public synchronized String getCallPeerOs() {
        return storage.get(runtimeDataKey("call_peer_os"), "");
    }

    public synchronized void clearCallPeerOs() {
        storage.remove(runtimeDataKey("call_peer_os"));
    }

    public synchronized boolean setCallPeerVer(String callPeerVer) {
        return storage.put(runtimeDataKey("call_peer_ver_string"), callPeerVer);
    }

    public synchronized String getCallPeerVer() {
        return storage.get(runtimeDataKey("call_peer_ver_string"), "");
    }

    /**
     * Removes both the plain call_peer_ver key and the call_peer_ver_string key that the getter
     * and setter use.
     */
    public synchronized void clearCallPeerVer() {
        storage.remove(runtimeDataKey("call_peer_ver"));
        storage.remove(runtimeDataKey("call_peer_ver_string"));
    }

    /**
     * An entry without a thread is refused and the cache is left alone; otherwise the cache is
     * updated even when the put reports failure, so getSession returns the new entry either way.
     */
    public synchronized boolean saveSession(CallSessionEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.thread)) { return false; }
        String key = runtimeDataKey("session_state_item");
        boolean stored = storage.put(key, entry);
        cachedSession = entry;
        return stored;
    }

    public synchronized void resetSessionCode() {
        sessionCode = 1;
    }

    /**
     * Removes the stored session and empties the cache, so getSession returns null until something
     * is saved again.
     */
    public synchronized boolean clearSession() {
        boolean removed = storage.remove(runtimeDataKey("session_state_item"));
        cachedSession = null;
        return removed;
    }

    /**
     * Changes only the app id of an existing session; with no session nothing is created.
     */
    public synchronized void setSessionState(int appId) {
        CallSessionEntry ce = getSession();
        if (ce != null) {
            ce.appId = appId;
            saveSession(ce);
        }
    }

    public ClientBindEntry getClientBindEntry() {
        return clientBindEntry;
    }

    public void setClientBind(ClientBindEntry binding) {
        this.clientBindEntry = binding;
        storage.put("state_bind", binding);
    }

    /**
     * Reads the stored binding, not the memory field; anything that is not a ClientBindEntry gives
     * null.
     */
    public ClientBindEntry loadClientBind() {
        Externalizable data = storage.get("state_bind", (Externalizable) null);
        if (data instanceof ClientBindEntry) {
            return (ClientBindEntry) data;
        }
        return null;
    }

    public void clearClientBind() {
        clientBindEntry = null;
        storage.remove("state_bind");
    }

    /**
     * The old binding lives under its own key, which handleClientBind prefers when restoring.
     */
    public void saveOldClientBind(ClientBindEntry binding) {
        storage.put("state_old_bind", binding);
    }

    public ClientBindEntry loadOldClientBind() {
        Externalizable data = storage.get("state_old_bind", (Externalizable) null);
        if (data instanceof ClientBindEntry) {
            return (ClientBindEntry) data;
        }
        return null;
    }

    public void clearOldClientBind() {
        storage.remove("state_old_bind");
    }

    public void setPcNotification(boolean status) {
        storage.put("pc_notification", status);
    }
    public boolean isPcNotification() {
        return storage.get("pc_notification", false);
    }

    /**
     * Route flags are written by sessionAudioReceiver; resetCallState removes handsfree, headset
     * and bluetooth, while the speaker key below has only its own clear method.
     */
    public void setHandsfree(boolean is) {
        storage.put(runtimeDataKey("call_handsfree"), is);
    }

    public boolean isHandsfree() {
        return storage.get(runtimeDataKey("call_handsfree"), false);
    }

    public void clearHandsfree() {
        storage.remove(runtimeDataKey("call_handsfree"));
    }

    public void setSpeakerOn(boolean is) {
        storage.put(runtimeDataKey("call_speakeron"), is);
    }

    public boolean isSpeakerOn() {
        return storage.get(runtimeDataKey("call_speakeron"), false);
    }

    public void clearSpeakerOn() {
        storage.remove(runtimeDataKey("call_speakeron"));
    }

    public void setCrdHeadset(boolean is) {
        storage.put(runtimeDataKey("crd_call_headset"), is);
    }

    public boolean isCrdHeadset() {
        return storage.get(runtimeDataKey("crd_call_headset"), false);
    }

    public void clearCrdHeadset() {
        storage.remove(runtimeDataKey("crd_call_headset"));
    }

    public void setBluetooth(boolean is) {
        storage.put(runtimeDataKey("call_bluetooth"), is);
    }

    public boolean isBluetooth() {
        return storage.get(runtimeDataKey("call_bluetooth"), false);
    }

    public void clearBluetooth() {
        storage.remove(runtimeDataKey("call_bluetooth"));
    }

    public void clearVideoPackup() {
        storage.remove(runtimeDataKey("video_call_packup"));
    }

    public void setVideoPackup(boolean is) {
        storage.put(runtimeDataKey("video_call_packup"), is);
    }

    /**
     * Unchecked cast of whatever is stored; null when nothing is.
     */
    public  ArrayList<RectF> getThumbnailRects() {
        return (ArrayList<RectF>) storage.get(runtimeDataKey("thumbnail_video_rects"), (Serializable) null);
    }

    public void clearThumbnailRects() {
        storage.remove(runtimeDataKey("thumbnail_video_rects"));
    }

    public void setThumbnailRects(ArrayList<RectF> rectfs) {
        storage.put(runtimeDataKey("thumbnail_video_rects"), rectfs);
    }

    public void setCurrentApp(int appId) {
        storage.put(runtimeDataKey("call_current_app"), appId);
    }

    public void setReturnToChat(boolean is) {
        storage.put(runtimeDataKey("call_return_to_chat"), is);
    }

    /** The local side hung up: the session is over for the thread's listeners. */
    public void markSessionEnded(String thread) {
        setSessionActive(false);
        synchronized (statusListeners) {
            for (CallStatusListener sl : statusListeners.keySet()) {
                if (sl != null) {
                    sl.onSessionEnded(thread);
                }
            }
        }
    }

    public void setMute(boolean is) {
        storage.put(runtimeDataKey("call_mute"), is);
    }

    public boolean isMute() {
        return storage.get(runtimeDataKey("call_mute"), false);
    }

    public void clearMute() {
        storage.remove(runtimeDataKey("call_mute"));
    }

    /**
     * These two values use plain keys, so resetCallState does not touch them.
     */
    public void setFromOctopus(boolean stat) {
        storage.put("call_from_octopus_state", stat);
    }

    public boolean isFromOctopus() {
        return storage.get("call_from_octopus_state", false);
    }

    public void setOctopusId(String id) {
        storage.put("call_from_octupus_id", id);
    }

    public String getOctopusId() {
        return storage.get("call_from_octupus_id", (String) null);
    }

    /**
     * Pen settings return -1 when unset and are removed by resetDrawingState.
     */
    public void setPenColor(int color) {
        storage.put(runtimeDataKey("drawing_call_pen_color"), color);
    }

    public int getPenColor() {
        return storage.get(runtimeDataKey("drawing_call_pen_color"), -1);
    }

    public void clearPenColor() {
        storage.remove(runtimeDataKey("drawing_call_pen_color"));
    }

    public void setPenSize(int size) {
        storage.put(runtimeDataKey("drawing_call_pen_size"), size);
    }

    public int getPenSize() {
        return storage.get(runtimeDataKey("drawing_call_pen_size"), -1);
    }

    public void clearPenSize() {
        storage.remove(runtimeDataKey("drawing_call_pen_size"));
    }

    public void setPenType(int type) {
        storage.put(runtimeDataKey("drawing_call_pen_type"), type);
    }

    public int getPenType() {
        return storage.get(runtimeDataKey("drawing_call_pen_type"), -1);
    }

    public void clearPenType() {
        storage.remove(runtimeDataKey("drawing_call_pen_type"));
    }

    /**
     * Ends every per-call record: stored session, route and mute flags, packup and thumbnail data,
     * the manual-close mark, strokes with pen settings, and camera states. sessionCode becomes -1
     * and both session flags false; the media statistics and the plain-keyed values stay.
     */
    public void resetCallState() {
        clearSession();
        clearHandsfree();
        clearCrdHeadset();
        clearBluetooth();
        clearVideoPackup();
        clearThumbnailRects();
        clearMute();
        clearManualCloseCall();
        resetDrawingState();
        resetCameraStates();
        sessionCode = -1;
        sessionActive = false;
        sessionRunning = false;
    }

    /**
     * Clears strokes without keeping any, then the three pen settings.
     */
    private void resetDrawingState() {
        clearStrokes(false);
        clearPenColor();
        clearPenSize();
        clearPenType();
    }

    /**
     * Returns false when no manager exists, otherwise true when no session is active or the call
     * was closed by hand; the bind-request handler uses it to decide whether to show a prompt.
     */
    public static boolean shouldShowCallUi() {
        CallManager state = UserDataManager.getCallManager();
        if (state == null) { return false; }

        boolean active = CallHelper.ensureSessionActive();
        boolean manualClose = state.isManualCloseCall();
        return !active || manualClose;
    }

    /**
     * phonenumber becomes network, isoID the peer country code and phonenumberver the own country
     * code, all read only by reportVideoCall.
     */
    public void setCallInfo(String phonenumber, String isoID,String phonenumberver) {
        this.network = phonenumber;
        this.myselfCountryCode = phonenumberver;
        this.peerCountryCode = isoID;
    }

    /**
     * Starts one timed interval and, through groupCall, chooses which report the next end sends.
     * Traffic at the start comes from the stored session and keeps its previous value when there
     * is none.
     */
    public void startMediaTimer(boolean groupCall) {
        mediaStarted = true;
        mediaStartTime = System.currentTimeMillis();
        this.groupCall = groupCall;
        FeedbackRateHelper.sessionFlag = true;

        CallSessionEntry ce = getSession();
        if (ce != null) {
            startTraffic = ce.mobileTrafficBytes + ce.wifiTrafficBytes;
        }
    }

    /**
     * Ignored unless an interval is running. Adds the elapsed time, for example 90000 ms when
     * stopped 90 s after the start, and the traffic grown since the start; without a session only
     * the time is added.
     */
    public void stopMediaTimer() {
        if (!mediaStarted) { return; }

        mediaStarted = false;
        mediaDurationMs += System.currentTimeMillis() - mediaStartTime;

        CallSessionEntry ce = getSession();
        if (ce != null)
            trafficBytes += ce.mobileTrafficBytes + ce.wifiTrafficBytes - startTraffic;
    }

    /**
     * Sequence number of the last frame passed to recordSeq; null before the first one and after
     * resetStats.
     */
    public Short lastSeq;
    public long jitterTotal;

    /**
     * Counts frames and adds gaps in 16-bit sequence numbers as drops, using short arithmetic so
     * the wrap from 32767 to -32768 counts as consecutive. For example, last 10 and new 13 give a
     * difference of 3, so 2 drops are added.
     */
    public void recordSeq(short seq) {
        if (lastSeq != null && (short) (seq - lastSeq) != 1) {
            frameDropCount += (short) (seq - lastSeq) - 1;
        }

        ++frameCount;
        lastSeq = Short.valueOf(seq);
    }

    /**
     * Sum of jitter values; reportGroupCall divides it by mediaDurationMs.
     */
    public void addJitter(long jitter) {
        jitterTotal += jitter;
    }

    /**
     * Frames seen and frames missed by recordSeq; their ratio is the frame-drop percentage in both
     * reports.
     */
    public int frameCount;
    public int frameDropCount;
    /** When the first video frame was shown, 0 until then. */
    public long firstFrameTime;

    /**
     * Keeps only the first time; later calls do nothing until the field is 0 again.
     */
    public void recordFirstFrame() {
        if (firstFrameTime == 0) {
            firstFrameTime = System.currentTimeMillis();
        }
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void markCallEnded() {
        callEnded = true;
    }

    public boolean isCallEnded() {
        return callEnded;
    }

    /**
     * Zeroes every counter the reports read and runs at the end of each report, so the next call
     * starts from zero; firstFrameTime and the timer's running flag are kept.
     */
    public void resetStats() {
        mediaDurationMs = 0;
        mediaStartTime = 0;
        trafficBytes = 0;
        startTraffic = 0;
        frameCount = 0;
        frameDropCount = 0;
        videoBytesEnd = 0;
        videoBytesStart = 0;
        jitterTotal = 0;
        lastSeq = null;
    }

    /**
     * Loads the stored map first so this put does not overwrite other accounts' states, then
     * writes the whole map back as one serialized string.
     */
    public void putCameraState(String account, Long value) {
        loadCameraStates();
        cameraStates.put(account, value);
        String state = FormatUtils.serializeLongMap(cameraStates);
        storage.put("video_call_camera_state", state);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes affect what the next put persists.
     */
    public Map<String, Long> getCameraStates() {
        loadCameraStates();
        return cameraStates;
    }

    /**
     * Runs once per instance; cameraStates is replaced by the map parsed from the stored text.
     */
    private void loadCameraStates() {
        if (cameraStateLoaded) {
            return;
        }

        cameraStates = FormatUtils.parseLongMap(storage.get("video_call_camera_state", (String) null));
        cameraStateLoaded = true;
    }

    /**
     * Empties the map and storage but leaves the loaded flag set, so later reads use the empty map
     * without rereading storage.
     */
    public void clearCameraStates() {
        cameraStates.clear();
        storage.remove("video_call_camera_state");
    }

    private void resetCameraStates() {
        clearCameraStates();
    }

    /**
     * Two values whose difference reportVideoCall buckets as frameInterval; a zero in either makes
     * the difference 0.
     */
    public long videoBytesEnd;
    public long videoBytesStart;
    /**
     * Builds and logs the one-to-one video end event, or hands group calls to reportGroupCall; it
     * returns early while VideoCallFragment.shouldReportStats is false, and the counters are then
     * not reset. All buckets come from the accumulated timer, traffic and frame counters, which
     * are reset after logging.
     */
    private void reportVideoCall(String s) {

        if (groupCall) {
            reportGroupCall(s);
            return;
        }

        if (!VideoCallFragment.shouldReportStats) {
            return;
        }

        long duration = mediaDurationMs/1000;
        String oos = getCallPeerOs();
        getCallPeerVer();

        // Traffic in whole MiB, truncated: 15728640 bytes give 15, which lands in 10M-50M;
        // anything up to 1 MiB lands in the lowest bucket.
        int traffics = (int)(trafficBytes/(1024*1024));
        String trafficBytes = "";

        if (traffics <= 1) {
            trafficBytes = "\u22641M";
        } else if (traffics > 1 && traffics <= 10) {
            trafficBytes = "1M-10M";
        } else if (traffics > 10 && traffics <= 50) {
            trafficBytes = "10M-50M";
        } else if (traffics > 50 && traffics <= 100) {
            trafficBytes = "50M-100M";
        } else if (traffics > 100 && traffics <= 200) {
            trafficBytes = "100M-200M";
        } else if (traffics > 200 && traffics <= 300) {
            trafficBytes = "200M-300M";
        } else if (traffics > 300 && traffics <= 400) {
            trafficBytes = "300M-400M";
        } else if (traffics > 400 && traffics <= 500) {
            trafficBytes = "400M-500M";
        } else if (traffics > 500 && traffics <= 600) {
            trafficBytes = "500M-600M";
        } else if (traffics > 600 && traffics <= 700) {
            trafficBytes = "600M-700M";
        } else if (traffics > 700 && traffics <= 800) {
            trafficBytes = "700M-800M";
        } else if (traffics > 800 && traffics <= 900) {
            trafficBytes = "800M-900M";
        } else if (traffics > 900 && traffics <= 1000) {
            trafficBytes = "900M-1000M";
        } else if (traffics > 1000) {
            trafficBytes = "\uff1e1000M";
        }

        // Percentage truncated to an integer: 5 drops over 200 frames give 2.5, so 2%; with no
        // frames the value is empty.
        String frameDrop = frameCount == 0 ? "" : String.valueOf((int) (1.0f * frameDropCount / frameCount * 100)) + "%";

        String frameInterval = "";
        long fi = videoBytesEnd - videoBytesStart;
        fi = videoBytesStart == 0 || videoBytesEnd == 0 ? 0 : fi;

        if (fi <= 500) {
            frameInterval = "\u2264500";
        } else if (fi > 500 && fi <= 1000) {
            frameInterval = "501-1000";
        } else if (fi > 1000 && fi <= 2000) {
            frameInterval = "1001-2000";
        } else if (fi > 2000 && fi <= 3000) {
            frameInterval = "2001-3000";
        } else if (fi > 3000 && fi <= 4000) {
            frameInterval = "3001-4000";
        } else if (fi > 4000 && fi <= 5000) {
            frameInterval = "4001-5000";
        } else if (fi > 5000) {
            frameInterval = "\uff1e5000";
        }

        HashMap callVideoEnd = new HashMap();
        String durationType = "";
        // Seconds of timed media, bucketed by upper bound: 450 gives l10m.
        if (duration < 300) {
            durationType = "l5m";
        } else if (duration < 600) {
            durationType = "l10m";
        } else if (duration < 1800) {
            durationType = "l30m";
        } else if (duration < 3600) {
            durationType = "l60m";
        } else {
            durationType = "m60m";
        }

        // MiB per minute: 15 MiB over 300000 ms gives 3.0, so 3-4 M.
        float calVerage = traffics*60000f/mediaDurationMs;
        String strVerage = "";
        if (calVerage < 1) {
            strVerage = "<1";
        } else if (calVerage >= 1 && calVerage < 2) {
            strVerage = "1-2";
        } else if (calVerage >= 2 && calVerage < 3) {
            strVerage = "2-3";
        } else if (calVerage >= 3 && calVerage < 4) {
            strVerage = "3-4";
        } else if (calVerage >= 4 && calVerage < 5) {
            strVerage = "4-5";
        } else if (calVerage >= 5 && calVerage < 6) {
            strVerage = "5-6";
        } else if (calVerage >= 6 && calVerage < 7) {
            strVerage = "6-7";
        } else if (calVerage >= 7 && calVerage < 8) {
            strVerage = "7-8";
        } else if (calVerage >= 8 && calVerage < 9) {
            strVerage = "8-9";
        } else if (calVerage >= 9 && calVerage < 10) {
            strVerage = "9-10";
        } else if (calVerage >= 10 && calVerage < 20) {
            strVerage = "10-20";
        } else if (calVerage >= 20 && calVerage < 30) {
            strVerage = "20-30";
        } else if (calVerage >= 30 && calVerage < 40) {
            strVerage = "30-40";
        } else if (calVerage >= 40 && calVerage < 50) {
            strVerage = "40-50";
        } else if (calVerage >= 50) {
            strVerage = ">=50";
        }
        String calVerageString = strVerage + " M";
        // Start and end network are the label from setCallInfo and the current network type name,
        // both lowercased and joined with a slash.
        String netType = NetworkHelper.getActiveNetworkTypeName();

        network = network == null ? "" :network;
        callVideoEnd.put("trafficBytes", trafficBytes);
        callVideoEnd.put("frameDrop", frameDrop);
        callVideoEnd.put("frameInterval", frameInterval);
        callVideoEnd.put("myselfCountryCode", myselfCountryCode);
        callVideoEnd.put("peerCountryCode", peerCountryCode);
        callVideoEnd.put("startAndEndNetwork", network.toLowerCase() + " / " + netType.toLowerCase());
        callVideoEnd.put("trafficPerMinute", calVerageString);
        callVideoEnd.put("durationType", durationType);
        callVideoEnd.put("callPeerOS", oos);
        putCallContext(s, callVideoEnd);

        // Logged with the duration in seconds.
        Analytics.logEventWithDurationAndMap(AppContext.get(), "callVideoEnd3", duration, callVideoEnd);
        resetStats();
    }

    /**
     * Group variant of the end report: buckets the timed duration, MiB per minute, drop percentage
     * and jitter share, logs call_group_call, and resets the counters.
     */
    private void reportGroupCall(String s) {
        long duration = mediaDurationMs/1000;
        String durationType = "";
        if (duration < 60) {
            durationType = "l1m";
        } else if (duration < 300) {
            durationType = "l5m";
        } else if (duration < 600) {
            durationType = "l10m";
        } else if (duration < 1800) {
            durationType = "l30m";
        } else if (duration < 3600) {
            durationType = "l60m";
        } else {
            durationType = "m60m";
        }

        String flow = "";
        // Whole MiB times 60 divided by seconds: 30 MiB over 600 s gives 3, so 1-5 M.
        float dur = (int)(trafficBytes/(1024*1024));
        dur = dur*60f/duration;
        if (dur < 1) {
            flow = "<1";
        } else if (dur >= 1 && dur < 5) {
            flow = "1-5";
        } else if (dur >= 5 && dur < 10) {
            flow = "5-10";
        } else if (dur >= 10 && dur < 20) {
            flow = "10-20";
        } else if (dur >= 20) {
            flow = "20+";
        }
        flow = flow + " M";

        String lost = frameCount == 0 ? "" : String.valueOf((int) (1.0f * frameDropCount / frameCount * 100)) + "%";

        // Jitter share is jitterTotal over mediaDurationMs and stays 1.0, the 50+ bucket, when
        // under a second was timed; for example 12000 over 100000 gives 0.12, so 10-20 %.
        float jitterRatio = 1.0f;
        if (duration != 0) {
            jitterRatio = jitterTotal * 1.0f / mediaDurationMs;
        }
        String jitter = "";
        if (jitterRatio < 0.05f) {
            jitter = "0";
        } else if (jitterRatio >= 0.05f && jitterRatio < 0.1f) {
            jitter = "0-10";
        } else if (jitterRatio >= 0.1f && jitterRatio < 0.2f) {
            jitter = "10-20";
        } else if (jitterRatio >= 0.2f && jitterRatio < 0.3f) {
            jitter = "20-30";
        } else if (jitterRatio >= 0.3f && jitterRatio < 0.4f) {
            jitter = "30-40";
        } else if (jitterRatio >= 0.4f && jitterRatio < 0.5f) {
            jitter = "40-50";
        } else if (jitterRatio >= 0.5f) {
            jitter = "50+";
        }
        jitter = jitter + " %";

        HashMap callGroupCallEnd = new HashMap();
        callGroupCallEnd.put("group_video_call_duration", durationType);
        callGroupCallEnd.put("group_video_call_m_frame_jitter", jitter);
        callGroupCallEnd.put("group_video_call_m_frame_lost", lost);
        callGroupCallEnd.put("group_video_call_traffic_minute", flow);
        putCallContext(s, callGroupCallEnd);

        // Unlike the one-to-one report, the duration passed here is in milliseconds.
        Analytics.logEventWithDurationAndMap(AppContext.get(), "call_group_call", mediaDurationMs, callGroupCallEnd);
        resetStats();
    }

    /**
     * Maps type 1, 4 and 7 to the callType value; any other type gives null, which makes both
     * report helpers return without logging.
     */
    private static String callTypeName(int type) {
        if (type == 1) {
            return "phone";
        } else if (type == 4) {
            return "drawing";
        } else if (type == 7) {
            return "video";
        }
        return null;
    }

    /**
     * Adds callType to the caller's map, changing it in place, then logs through the alternate
     * analytics path.
     */
    public static void reportCallEvent(String name, int type, HashMap<String, Object> map) {
        String typeStr = callTypeName(type);
        if (TextUtils.isEmpty(typeStr)) { return; }
        Context ctx = AppContext.get();
        map.put("callType", typeStr);
        Analytics.logAlternateEventWithMap(ctx, name, map);
    }

    /**
     * Same as reportCallEvent, with a duration value added to the event.
     */
    public static void reportTimedCallEvent(String name, int type, long ms, HashMap<String, Object> map) {
        String typeStr = callTypeName(type);
        if (TextUtils.isEmpty(typeStr)) { return; }
        Context ctx = AppContext.get();
        map.put("callType", typeStr);
        Analytics.logAlternateEventWithDurationAndMap(ctx, name, ms, map);
    }

    /**
     * Checks run in this order, so an id that is both multi-call and group is tagged multicall;
     * anything matching none is normal.
     */
    public static void putCallContext(String thread, Map map) {
        if (IdUtils.isMultiCall(thread)) {
            map.put("ctx", "multicall");
        } else if (IdUtils.isGroup(thread)) {
            map.put("ctx", "group");
        } else if (IdUtils.isServiceAccount(thread)) {
            map.put("ctx", "evbenex");
        } else if (IdUtils.isSubscription(thread)) {
            map.put("ctx", "subscription");
        } else {
            map.put("ctx", "normal");
        }
    }

    /**
     * Each friend gets its own preference file named from the friend id; commit writes
     * synchronously and its result is ignored.
     */
    public static void saveMaxCallDuration(Context context, String friendId, long max) {
        String spName = "maxCallDurationFile" + friendId;
        SharedPreferences data = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putLong("maxCallDuration", max);
        editor.commit();
    }

    /**
     * Returns 0 when nothing was saved for that friend.
     */
    public static long getMaxCallDuration(Context context, String friendId) {
        String spName = "maxCallDurationFile" + friendId;
        SharedPreferences data = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        return data.getLong("maxCallDuration", 0);
    }

    /**
     * Set by eventHandler for every Called event; stored under a plain key, so resetCallState
     * leaves it.
     */
    public void setExistMissedCall(boolean exist) {
        storage.put("exist_miss_called_state", exist);
    }

    public boolean hasMissedCallState() {
        return storage.get("exist_miss_called_state", false);
    }

    /**
     * The count lives under the per-call prefix, while the flag above does not.
     */
    public void setMissedCallCount(int count) {
        storage.put(runtimeDataKey("tip_miss_called_count"), count);
    }

    public int getMissedCallCount() {
        return storage.get(runtimeDataKey("tip_miss_called_count"), 0);
    }
}
