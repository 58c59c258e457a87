package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.svc.DalvenoUiService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VoIP process's call session core: holds the state of the one current call, sends the call
 * signalling packets ("Call" push packets), turns the peer's packets into state machine events,
 * and hands session reports to the UI's SessionMonitor.
 */
public class SessionManager {

    /** Call signal states after which no more signals of that call are expected. */
    public static final Set<String> terminationStates = new HashSet<>(Arrays.asList(
            "CANCEL", "END", "BUSY", "REJECT", "APPMISS", "FAIL"));

    private static volatile SessionManager instance;
    private static EncoderControl recorder;

    public volatile SessionState state = new SessionState();
    public volatile LoginEntry loginEntry;
    public JSONObject extraJson;
    public final PushManager sender;
    final CallStateMachine session;

    public volatile long pushStartTime = -1;
    public volatile boolean hasPush = false;
    public volatile String pushCallId;
    public volatile long pushStime = -1;

    private final CopyOnWriteArrayList<SessionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile SessionMonitor monitor;
    private volatile boolean pushRingingActive;
    private volatile boolean resetPending;
    private volatile int paramValue = 0;
    private volatile boolean paramEnabled = false;

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public static CallStateMachine getSession() {
        return getInstance().session;
    }

    public static synchronized EncoderControl getRecorder() {
        if (recorder == null) {
            recorder = new OpenSlVoiceSession();
        }
        return recorder;
    }

    private SessionManager() {
        sender = PushManager.getInstance();
        session = new CallStateMachine("CallStateMachine", this);
        MessageDispatcher.getInstance().registerHandler("Call", new MessageDispatcher.PayloadHandler() {
            @Override
            public boolean handle(PushPacket payload) {
                return onCallPacket(payload);
            }
        });
    }

    /** Maps a peer's call signal to the state machine's event code. */
    boolean onCallPacket(PushPacket packet) {
        if (!(packet instanceof PayloadCall)) {
            return false;
        }
        PayloadCall call = (PayloadCall) packet;
        int event;
        switch (call.state == null ? "" : call.state) {
            case "INVITE": event = 10002; break;
            case "RINGING": event = 10013; break;
            case "ACCEPT": event = 10003; break;
            case "REJECT": event = 10005; break;
            case "CANCEL": event = 10007; break;
            case "BUSY": event = 10018; break;
            case "END": event = 10011; break;
            case "APPMISS": event = 10020; break;
            case "OFFLINE": event = 10023; break;
            case "FAIL": event = 10022; break;
            case "RESET": event = 10032; break;
            default:
                FileLogger.error("unknown call signal: " + call.state);
                return false;
        }
        session.postEvent(event, call.action == null ? 0 : call.action, 0, call);
        return true;
    }

    public void setLoginEntry(LoginEntry entry) {
        loginEntry = entry;
        if (entry != null) {
            state.selfHid = entry.hid;
            state.selfNumber = entry.phoneNumber;
        }
    }

    public LoginEntry getLoginEntry() {
        return loginEntry;
    }

    public void addListener(SessionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    public void notifySessionEnd() {
        String id = state.sessionId;
        for (SessionListener l : listeners) {
            l.onSessionEnd(id);
        }
    }

    public void notifySessionFail() {
        String id = state.sessionId;
        for (SessionListener l : listeners) {
            l.onSessionFail(id);
        }
    }

    /** A null monitor removes the current one; a monitor is taken only while none is set. */
    public synchronized boolean setSessionMonitor(SessionMonitor m) {
        if (m == null) {
            monitor = null;
            return true;
        }
        if (monitor != null && monitor.asBinder() != null && monitor.asBinder().isBinderAlive()
                && monitor != m) {
            return false;
        }
        monitor = m;
        return true;
    }

    public SessionMonitor getActiveMonitor() {
        return monitor;
    }

    /** Sends an intent to the UI process's monitor, or, when none is set and asked, to the UI service. */
    public void dispatchIntent(Intent intent, boolean fallbackToService) {
        SessionMonitor m = monitor;
        if (m != null) {
            try {
                m.reportIntent(intent);
                return;
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("report intent to monitor failed", e);
            }
        }
        if (fallbackToService) {
            sendToUi(intent);
        }
    }

    public void sendToUi(Intent intent) {
        Context ctx = AppContext.getContext();
        intent.setClass(ctx, DalvenoUiService.class);
        intent.setPackage(ctx.getPackageName());
        ServiceStarter.startServiceSafely(ctx, intent);
    }

    /** Hands a call log entry to the UI process, which writes it (session action 24001). */
    public void saveCallLog(MessageEntry entry) {
        Context ctx = AppContext.getContext();
        Intent intent = new Intent("dalveno.actions.SESSION_ACTIONS");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 24001);
        intent.putExtra("dalveno.intent.extra.SESSION_CALL_LOG_ENTRY", entry);
        dispatchIntent(intent, true);
    }

    /** Starts a fresh session state, keeping this device's own numbers. */
    public synchronized void clearSession() {
        SessionState s = new SessionState();
        LoginEntry le = loginEntry;
        if (le != null) {
            s.selfHid = le.hid;
            s.selfNumber = le.phoneNumber;
            s.selfUid = parseId(le.hid);
            s.selfId = s.selfUid;
            s.activeSelf = le.phoneNumber;
        }
        state = s;
        extraJson = null;
        resetPending = false;
    }

    public boolean isPeerSession(String from) {
        return from != null && from.equals(state.peerNumber);
    }

    public boolean isInvitor() {
        return state.isInvitor;
    }

    public boolean isAudioSession() {
        return state.appId == 1;
    }

    public String getSessionId() {
        return state.sessionId;
    }

    public int getAppId() {
        return state.appId;
    }

    public CallOptions getCallOptions() {
        return state.callOptions;
    }

    public String getPeerId() {
        return state.peerHid;
    }

    public String getSelfId() {
        return state.selfHid;
    }

    public String getSessionInfo() {
        try {
            JSONObject json = new JSONObject();
            SessionState s = state;
            json.put("sessionId", s.sessionId);
            json.put("peerHid", s.peerHid);
            json.put("appId", s.appId);
            json.put("invitor", s.isInvitor);
            json.put("state", session.getCurrentStateId());
            return json.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    public void reportError(int event) {
        session.postAction(event);
    }

    public void switchAppId(int event) {
        session.switchAppId(event);
    }

    /** The network changed: the media sessions take the current tunnel addresses. */
    public void refresh() {
        session.postAction(10024);
    }

    public void setPushRingingActive(boolean active) {
        pushRingingActive = active;
    }

    public void setResetPending(boolean pending) {
        resetPending = pending;
    }

    public void setParamValue(int value) {
        paramValue = value;
    }

    public int getParamValue() {
        return paramValue;
    }

    public void setParamEnabled(boolean enabled) {
        paramEnabled = enabled;
    }

    public boolean isParamEnabled() {
        return paramEnabled;
    }

    public int getDenoiseMode() {
        return paramValue;
    }

    public boolean isNoiseDetect() {
        return paramEnabled;
    }

    public void notifyMediaEvent(int peerLoss) {
        state.peerLoss = peerLoss;
    }

    /** Keeps the media engine's latest figures; the quality index is the worst jitter seen. */
    public void updateSession(String peerLabel, long duration, int packetLoss, int networkFlow, int roundTrip,
                              int bufferMs, int recoveryLevel, int jitterPercent) {
        SessionState s = state;
        s.peerLabel = peerLabel;
        s.packetLoss = packetLoss;
        s.networkFlow = networkFlow;
        s.roundTrip = roundTrip;
        s.bufferMs = bufferMs;
        if (recoveryLevel > 0) {
            s.sideChannelUsed = true;
        }
        if (jitterPercent > s.qualityIndex) {
            s.qualityIndex = jitterPercent;
        }
    }

    // ---- call signalling ----

    private PayloadCall newSignal(String signal, String to, String callId) {
        PayloadCall pkt = new PayloadCall();
        pkt.from = state.selfNumber;
        pkt.to = to;
        pkt.action = state.appId;
        pkt.callId = callId;
        pkt.state = signal;
        pkt.inviterFlag = state.isInvitor ? 1 : 0;
        return pkt;
    }

    private boolean send(PayloadCall pkt) {
        PushManager manager = sender != null ? sender : PushManager.getInstance();
        if (manager == null) {
            FileLogger.error("no push channel, signal dropped: " + pkt.state);
            return false;
        }
        FileLogger.info("send call signal " + pkt.state + " to " + pkt.to + ", id " + pkt.callId);
        return manager.sendPacket(pkt.toBytes()) >= 0;
    }

    /** Starts an outgoing call; returns the new session id, or null when the invite was not sent. */
    public synchronized String sendInvite(String peerHid, int appId, CallOptions options) {
        SessionState s = state;
        s.isInvitor = true;
        s.peerHid = peerHid;
        s.peerNumber = PhoneNumberHelper.hidToInternationalNumber(peerHid);
        s.peerUid = parseId(peerHid);
        s.peerId = s.peerUid;
        s.activePeer = s.peerNumber;
        s.senderHid = s.selfHid;
        s.appId = appId;
        s.callAppId = appId;
        s.action = appId;
        s.relayAction = appId;
        s.sessionId = java.util.UUID.randomUUID().toString();
        s.inviteTime = System.currentTimeMillis();
        s.sessionStart = SystemClock.elapsedRealtime();
        s.callStartTime = s.sessionStart;
        s.selfCapabilities = CallOptions.capabilityBits;
        s.networkInfo.refresh();
        PayloadCall pkt = newSignal("INVITE", s.peerNumber, s.sessionId);
        pkt.options = options != null ? options : new CallOptions();
        pkt.options.requestedAppId = appId;
        if (!send(pkt)) {
            return null;
        }
        s.serverResponded = false;
        return s.sessionId;
    }

    /** Takes an incoming invite as the session and answers it with RINGING; returns the session id. */
    public synchronized String sendRinging(PayloadCall invite) {
        SessionState s = state;
        s.isInvitor = false;
        s.sessionId = invite.callId;
        s.peerNumber = invite.from;
        s.peerHid = PhoneNumberHelper.internationalNumberToHid(invite.from);
        s.senderHid = TextUtils.isEmpty(invite.realFrom) ? s.peerHid
                : PhoneNumberHelper.internationalNumberToHid(invite.realFrom);
        s.peerUid = parseId(s.peerHid);
        s.peerId = s.peerUid;
        s.activePeer = s.peerNumber;
        s.appId = invite.action == null ? 1 : invite.action;
        s.callAppId = s.appId;
        s.action = s.appId;
        s.relayAction = s.appId;
        s.callOptions = invite.options;
        if (invite.options != null) {
            s.peerCapabilities = invite.options.capability == null ? 0 : invite.options.capability;
            for (int i = 0; i < invite.options.udpServers.size(); i++) {
                s.peerUdps.add(invite.options.udpServers.get(i));
            }
        }
        s.selfCapabilities = CallOptions.capabilityBits;
        s.peerMcc = invite.mcc;
        s.peerMnc = invite.mnc;
        s.inviteTime = System.currentTimeMillis();
        s.sessionStart = SystemClock.elapsedRealtime();
        s.callStartTime = s.sessionStart;
        s.networkInfo.refresh();
        PayloadCall pkt = newSignal("RINGING", invite.from, invite.callId);
        pkt.options = new CallOptions();
        pkt.options.requestedAppId = s.appId;
        pkt.udpServer = s.udpServer;
        if (hasPush && invite.callId != null && invite.callId.equals(pushCallId)) {
            pkt.hasSelfPush = Boolean.TRUE;
            if (pushStartTime > 0 && pushStime > 0) {
                pkt.pushOffset = pushStartTime - pushStime;
            }
        }
        return send(pkt) ? s.sessionId : null;
    }

    public void sendAccept() {
        PayloadCall pkt = newSignal("ACCEPT", state.peerNumber, state.sessionId);
        pkt.options = new CallOptions();
        pkt.options.requestedAppId = state.appId;
        send(pkt);
    }

    public void sendReject(String peerNumber, String sessionId) {
        send(newSignal("REJECT", peerNumber, sessionId));
    }

    public void sendCancel(int reason) {
        PayloadCall pkt = newSignal("CANCEL", state.peerNumber, state.sessionId);
        pkt.reason = reason;
        send(pkt);
    }

    public void sendCancelTo(int reason, PayloadCall call) {
        PayloadCall pkt = newSignal("CANCEL", call.from, call.callId);
        pkt.action = call.action;
        pkt.reason = reason;
        send(pkt);
    }

    public void sendEnd() {
        send(newSignal("END", state.peerNumber, state.sessionId));
    }

    /** Tells the sender of a call that this device is in another call. */
    public void sendBusy(PayloadCall call) {
        PayloadCall pkt = newSignal("BUSY", call.from, call.callId);
        pkt.action = call.action;
        pkt.infoCallId = call.infoCallId;
        pkt.peer = call.peer;
        send(pkt);
    }

    public void sendAppMiss(String to, String callId, int appId) {
        PayloadCall pkt = newSignal("APPMISS", to, callId);
        pkt.action = appId;
        send(pkt);
    }

    /** Asks the peer to reset the media transport; a forced reset is sent even when one is pending. */
    public void sendReset(boolean force) {
        if (resetPending && !force) {
            return;
        }
        resetPending = true;
        state.resetCount++;
        state.hasNetReset = true;
        send(newSignal("RESET", state.peerNumber, state.sessionId));
    }

    static long parseId(String hid) {
        try {
            return TextUtils.isEmpty(hid) ? 0L : Long.parseLong(hid);
        } catch (NumberFormatException e) {
            return hid.hashCode() & 0xffffffffL;
        }
    }

    /** The network type at the start of a session: 3 wifi, 1 a 2G cellular link, 2 other cellular. */
    public static class NetworkState {
        public int type = 0;

        void refresh() {
            try {
                type = NetworkMonitor.isWifi() ? 3 : NetworkMonitor.is2G() ? 1 : 2;
            } catch (Throwable e) {
                type = 0;
            }
        }
    }

    /** Everything known about the current call; replaced as a whole by clearSession. */
    public static class SessionState {
        public String sessionId;
        public boolean isInvitor;
        public String selfHid = "";
        public String selfNumber = "";
        public String peerHid = "";
        public String peerNumber = "";
        public String senderHid = "";
        public long selfId, peerId, selfUid, peerUid;
        public String activeSelf = "", activePeer = "";
        public int appId = -1, callAppId = -1, action = -1, relayAction = -1;
        public CallOptions callOptions;
        public boolean peerAlive, hasVideo, hasP2p, hasNetReset, udpServerAvailable, sideChannelUsed,
                multiDevice, openSlEnabled, serverResponded, useRecorder2, errorRecoveryUsed, networkReady;
        public int peerCapabilities, selfCapabilities;
        public int peerMcc = -1, peerMnc = -1;
        public String peerOs = "", peerVersion = "", udpServer;
        public long ringStartTime = -1, inviteTime = -1, roundTripTime = -1;
        public long connectElapsed = -1, endElapsed = -1, endTime = -1;
        public long sessionStart = -1, callStartTime = -1;
        public long flags;
        public int qualityIndex, resetCount;
        public long maxJitter;
        public int jitterPermille, qualityPercent;
        public long totalDelay;
        public int xdCoherence, xeCoherence, thirdCoherence, howlingDetector, aecRatio, aecType, handsFree;
        public int peerLoss, packetLoss, networkFlow, roundTrip, bufferMs;
        public String peerLabel;
        public int noiseType = -1, noiseCount, noiseWrites;
        public final NetworkState networkInfo = new NetworkState();
        public final ArrayList<String> selfUdps = new ArrayList<>();
        public final ArrayList<String> peerUdps = new ArrayList<>();
        public final ArrayList<String> connUdps = new ArrayList<>();
        public final ArrayList<String> connTcps = new ArrayList<>();
        public final LinkedHashSet<String> udpServers = new LinkedHashSet<>();
        public final LinkedHashSet<String> tcpServers = new LinkedHashSet<>();

        public synchronized void reportNoise(int type, int writes) {
            noiseType = type;
            noiseCount++;
            noiseWrites += writes;
        }

        public JSONObject toReportJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("sessionid", sessionId);
                json.put("invitor", isInvitor);
                json.put("appid", appId);
                json.put("peeros", peerOs);
                json.put("peerver", peerVersion);
                json.put("jitterpermille", jitterPermille);
                json.put("qualitypercent", qualityPercent);
                json.put("totaldelay", totalDelay);
                json.put("peerloss", peerLoss);
                json.put("recorder2", useRecorder2);
                json.put("errorrecovery", errorRecoveryUsed);
                json.put("noisetype", noiseType);
                json.put("noisecount", noiseCount);
                json.put("nettype", networkInfo.type);
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("failed to build session state report", e);
            }
            return json;
        }
    }
}
