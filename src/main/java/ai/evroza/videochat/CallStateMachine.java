/*
 * Drives one voice or video call through five states on top of BaseStateMachine: idle (1), calling
 * (2), called (3), inCall (4) and hold (5). Each state's handleMessage turns event codes into
 * SessionManager signalling and into transitions through requestState, which records the reason
 * and sub-reason. When a state is left toward idle, its onExit builds a MessageEntry call log,
 * runs reportCallEnd to compute a 64-bit flag word and a JSON report, and saves the entry. Leaving
 * idle takes a partial wake lock that background checkers keep alive or drop. Calling or called
 * creates the VoiceSessionManager, inCall starts its audio, and the return to idle tears it down
 * and tells the UI by intent.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallStateMachine extends BaseStateMachine {

    /**
     * Keyed by each state's getName2(). findState looks names up here, so requestState with a name
     * that is not a key finds nothing and changes nothing.
     */
    final HashMap<String, CallState> states = new HashMap<String, CallState>();
    /**
     * Guards wakeLock. acquireWakeLock and releaseWakeLock run both on the machine's thread and
     * from the delayed wake-lock check on the internal handler.
     */
    final Object stateLock = new Object();
    /**
     * Holds at most 20 entries, trimmed by requestStateWithSubReason. getTransitionLog also reads
     * it, so every access synchronizes on the deque itself.
     */
    private final java.util.ArrayDeque<String> transitionLog = new java.util.ArrayDeque<>();

    /**
     * currentState is set by CallState.onEnter and cleared by onExit, so it is null between one
     * state's exit and the next one's enter. toState is the target of the latest request, and each
     * onExit checks toState.getId() == 1 to decide whether to write a call log. fromState feeds
     * the listener's oldState.
     */
    CallState idleState = null, currentState = null, fromState = null, toState = null;
    /**
     * Codes from the most recent requestState call. The onExit handlers, reportCallEnd and the
     * idle end-of-call intent all read them, and -1 means none was given.
     */
    int reason = -1, subReason = -1;
    /**
     * Replaced, never stacked: acquireWakeLock releases any held lock before it creates a new one.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * elapsedRealtime of the last packet, or of the last 2-second feeder tick. The 3-second check
     * releases the wake lock once this value is 30 s old. Starting at -1 makes the gap look huge
     * at the first check unless markPacketReceived ran before it.
     */
    long lastPacketTime = -1;
    CallStateListener listener = null;

    /**
     * Created by startVoiceSession while ringing, started by InCallState.onEnter, and cleared by
     * stopVoiceSession. Readers copy it into a local first, because another thread may set it to
     * null.
     */
    VoiceSessionManager voiceSession = null;
    VideoCallSession videoSession = null;
    /**
     * The user's speaker and mute toggles, remembered here so that startVoiceSession and
     * InCallState.onEnter can reapply them to a session created later. IdleState.onEnter resets
     * both to false.
     */
    boolean handsFree = false;
    boolean micMuted = false;

    final SessionManager session;
    final UdpTunnelManager addressResolver;

    /**
     * initStates runs before start(), so all five states are registered and idle is the initial
     * state when the machine starts. The state constructors do not read session, so the field can
     * be assigned after them.
     */
    CallStateMachine(String smName, SessionManager session) {
        super(smName);
        initStates();
        this.session = session;
        addressResolver = UdpTunnelManager.getInstance();
        start();
    }

    public void markPacketReceived() {
        // The wake-lock check compares against this value. While calling or called,
        // wakeLockChecker also calls this method every 2 s so the lock stays held.
        lastPacketTime = SystemClock.elapsedRealtime();
    }

    private void initStates() {
        // Registration order does not matter. Lookups go by name through states, and the ids 1 to
        // 5 are fixed in each state's constructor.
        addState(new IdleState(this));
        addState(new CalledState(this));
        addState(new CallingState(this));
        addState(new InCallState(this));
        addState(new HoldState(this));

        // All three fields point at idle so that toState is not null when CallState.onEnter logs
        // toState.getName2() on the very first entry.
        idleState = currentState = toState = findState("idle");
        setInitialState(idleState);
    }

    private void addState(CallState state) {
        // Registers the state twice: by name in the local map for findState, and with the base
        // machine so transitionTo can reach it.
        states.put(state.getName2(), state);
        addState((BaseState) state);
    }

    /** The last 20 state transitions, oldest first. */
    java.util.List<String> getTransitionLog() {
        // Returns a copy so the caller can iterate without holding the lock. IdleState.onEnter
        // dumps this copy to the file log after each call.
        synchronized (transitionLog) {
            return new java.util.ArrayList<>(transitionLog);
        }
    }

    private CallState findState(String stateName) {
        return states.get(stateName);
    }

    @Override
    protected void unhandledMessage(Message msg) {
        // Runs when no state consumed the message.
        FileLogger.error("unhandled message: " + EventCodes.describe(msg.what) + " - " + msg);
        // Only codes from 20000 to 29999 get a second chance through dispatchMessage. Its boolean
        // result is dropped, so a code in that band that no action group recognises is only
        // logged.
        if (msg != null && msg.what >= 20000 && msg.what <= 29999) {
            dispatchMessage(msg);
        }
    }

    /**
     * Queues an event (a code with two arguments and an object) for the current state.
     */
    public void postEvent(int what, int arg1, int arg2, Object obj) {
        // The message comes from the machine's own handler, so the current state's handleMessage
        // receives it on that handler's thread.
        sendMessage(getHandler().obtainMessage(what, arg1, arg2, obj));
    }

    public void postEvent(int what, int arg1) {
        postEvent(what, arg1, 0, null);
    }

    public void postAction(int what) {
        // arg1 and arg2 are 0 and obj is null. The calling, called and inCall handlers therefore
        // skip their session-id check, which runs only for a PayloadCall obj.
        sendMessage(what);
    }

    /** A media engine failure (e.g. 10028 unable to record, 10029 unable to play) ends the call. */
    public void reportError(int event) {
        // Each non-idle state has a case for 10027, 10028 and 10029 that sends a cancel with its
        // own value and goes idle. reportCallEnd later maps these reasons to bits 8, 9 and 10.
        postAction(event);
    }

    public void switchAppId(int event) {
        // Posts the code as it is, with no payload. How it is handled depends entirely on the
        // current state's switch.
        postAction(event);
    }

    // transition to next state with request state name
    public void requestState(String stateName, int reason) {
        // Uses -1 as the sub-reason. reportCallEnd only compares sub-reasons 2, 5 and 9, so -1
        // matches none of those cases.
        requestStateWithSubReason(stateName, reason, -1);
    }

    // transition to next state with request state name
    public void requestStateWithSubReason(String stateName, int reason, int subReason) {
        // An unknown name returns null here. The method then does nothing at all, and reason is
        // left unchanged as well.
        CallState next = findState(stateName);
        if (next != null) {
            // Reads the base machine's current state rather than currentState, because
            // currentState is null while one state exits and the next one enters.
            fromState = (CallState) getCurrentState();
            toState = next;
            // reason and subReason are stored even when the transition below is skipped as
            // identical. For example, a second request for "called" while in called still replaces
            // the reason that the later onExit and reportCallEnd will see.
            this.reason = reason;
            this.subReason = subReason;
            if (fromState != toState) {
                synchronized (transitionLog) {
                    // Keeps the log at 20 entries. When a 21st transition arrives, the oldest
                    // entry is dropped first, so the deque again holds the latest 20.
                    if (transitionLog.size() >= 20) {
                        transitionLog.removeFirst();
                    }
                    // A null fromState prints "-". The reason is shown through EventCodes.describe
                    // and the sub-reason as a raw number.
                    transitionLog.addLast((fromState == null ? "-" : fromState.getName2()) + " -> "
                            + toState.getName2() + ", reason: " + EventCodes.describe(reason) + "/" + subReason);
                }
                transitionTo(next);
            } else {
                FileLogger.info("Do not perform identical transition: " + toState.getName2());
            }
        }
    }

    public boolean dispatchMessage(Message msg) {
        int what = msg.what;
        // Only codes inside PortRange are routed. toRangeIndex then picks one of three action
        // groups, and any other index, like any code outside the range, is reported as unhandled.
        if (PortRange.isInRange(what)) {
            FileLogger.info("action: " + what);
            int rangeIdx = PortRange.toRangeIndex(what);
            switch (rangeIdx) {
                case 1: {
                    return handleSessionStartAction(msg);
                }
                case 2: {
                    return handleSessionAckAction(msg);
                }
                case 3: {
                    return handleSessionPeerAction(msg);
                }
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    private boolean handleSessionStartAction(Message msg) {
        // Returns true for 21001 to 21004 without doing anything, which only marks them as
        // handled. Any other code in this group returns false.
        switch (msg.what) {
            case 21001:
            case 21002:
            case 21003:
            case 21004:
                return true;
            default:
                return false;
        }
    }

    private boolean handleSessionAckAction(Message msg) {
        // Marks 22001 and 22002 as handled with no action. The 22003 to 22006 toggles are handled
        // inside the calling and inCall states instead.
        switch (msg.what) {
            case 22001:
                return true;
            case 22002:
                return true;
            default:
                return false;
        }
    }

    private boolean handleSessionPeerAction(Message msg) {
        // Marks 23001 to 23004 as handled without acting on them. Every other code in the group
        // returns false.
        switch (msg.what) {
            case 23001:
                return true;
            case 23002:
                return true;
            case 23003:
                return true;
            case 23004:
                return true;
            default:
                return false;
        }
    }

    public int getCurrentStateId() {
        // Gives -1 when no state is current. wakeLockChecker compares the result against 2
        // (calling) and 3 (called).
        CallState state = (CallState) getCurrentState();
        return (state != null ? state.getId() : -1);
    }

    public void setListener(CallStateListener listener) {
        this.listener = listener;
    }

    public boolean sendPush(final String pushOs, final int appId, final int packetType, final String jsonChunk, final byte[] byteChunk) {
        // There are two gates: a voice session must exist and the state id must be 4. While
        // calling, for example, the session already exists after ringing, but this method still
        // returns false.
        VoiceSessionManager voice = voiceSession;
        if (voice == null || currentState == null) {
            FileLogger.error("error: not in session, send push failed: " + jsonChunk);
            return false;
        }
        // Reads currentState only once, after its null check. It is null between an exit and the
        // next enter, and that case was already turned away above.
        int stateId = currentState.getId();
        // only while in call
        if (voice != null && stateId == 4) {
            return voice.sendExtraPush(pushOs, appId, packetType, jsonChunk, byteChunk);
        } else {
            return false;
        }
    }

    /**
     * Unlike sendPush, this method needs no call in progress. It builds an AppTransfer from the
     * session's own and peer numbers, with appId as the action, and returns false only when
     * PushManager.getInstance() gives null. The senderId argument appears only in the debug log.
     */
    public boolean sendExtraPush(final String senderId, final int appId, final int type, final String chunkJson, final byte[] chunkByte) {
        if (DebugFlags.enabled) {
            FileLogger.info("[KAI] Send extra push packet: appId=" + appId + ", type=" + senderId + ", payload=" + chunkJson);
        }

        PushManager manager = PushManager.getInstance();
        if (manager != null) {
            AppTransfer pkt = new AppTransfer();
            pkt.from = this.session.state.selfNumber;
            pkt.to = this.session.state.peerNumber;
            pkt.action = appId;
            pkt.json = chunkJson;
            manager.sendPacket(type, pkt.toBytes(), chunkByte);
            return true;
        } else {
            return false;
        }
    }

    public boolean sendUdp(int appId, int type, int stateId, byte[] payload) {
        // Uses the same gates as sendPush: a voice session must exist and the state must be inCall
        // (4). The stateId argument is not the machine's state; it is passed through unchanged to
        // sendData.
        VoiceSessionManager voice = voiceSession;
        if (voice == null || currentState == null) {
            FileLogger.error("error: not in session, send udp failed: a:" + appId + ", t: " + type);
            return false;
        }
        int curId = currentState.getId();
        // only while in call
        if (voice != null && curId == 4) {
            return voice.sendData(appId, type, stateId, payload);
        } else {
            return false;
        }
    }

    private void acquireWakeLock() {
        // The system service is looked up outside the lock. The earlier lock is released before
        // the new one is acquired, so this machine holds at most one wake lock object.
        PowerManager powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        releaseWakeLock();
        synchronized (stateLock) {
            try {
                FileLogger.info("acquire partial wake lock");
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smp");
                wakeLock.acquire();
            } catch (Exception e) {
                // If creation or acquire fails, wakeLock is set to null, so a later
                // releaseWakeLock call does nothing.
                FileLogger.infoWithThrowable("Failed to aquire wake lock", e);
                wakeLock = null;
            }
        }
    }

    private void releaseWakeLock() {
        synchronized (stateLock) {
            // The null check makes repeated releases harmless. The inCall exit and the 30-second
            // check can both reach this point for the same lock.
            if (wakeLock != null) {
                FileLogger.info("release wake lock");
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    private void scheduleWakeLockCheck() {
        // Polls every 3 s and stops rescheduling itself once it has released the lock. For
        // example, if the last packet arrived at elapsed 100,000 ms, the first check at or after
        // 130,000 ms releases the lock. Each call starts its own independent loop.
        ThreadDispatcher.postToInternalDelayed(new Runnable() {
            @Override
            public void run() {
                long lastPkt = lastPacketTime;
                long now = SystemClock.elapsedRealtime();
                if ((now - lastPkt) >= 30 * 1000) {
                    FileLogger.info("no packet arrive, release wake lock");
                    releaseWakeLock();
                } else {
                    scheduleWakeLockCheck();
                }
            }
        }, 3 * 1000);
    }

    /**
     * While the state is calling or called, this runnable refreshes lastPacketTime every 2 s, so
     * the 3-second check never sees a 30-second gap. In any other state it stops rescheduling, and
     * the lock then lives only while real packets keep arriving.
     */
    private Runnable wakeLockChecker = new Runnable() {
        @Override
        public void run() {
            int id = getCurrentStateId();
            // calling or called
            if (id == 2 || id == 3) {
                FileLogger.info("feed to hold wake lock " + id);
                markPacketReceived();
                postWakeLockChecker();
            }
        }
    };

    private void postWakeLockChecker() {
        Handler handler = ThreadDispatcher.getInternalHandler();
        // The pending run is removed before posting, so repeated calls leave exactly one scheduled
        // run.
        handler.removeCallbacks(wakeLockChecker);
        handler.postDelayed(wakeLockChecker, 2000);
    }

    private void cancelWakeLockChecker() {
        ThreadDispatcher.getInternalHandler().removeCallbacks(wakeLockChecker);
    }

    /**
     * Shares the machine's monitor with stopVoiceSession and the video methods, so a session
     * cannot be built while another is being torn down. A leftover session is stopped first, and
     * errors from that stop are swallowed.
     */
    private synchronized void startVoiceSession() {
        if (voiceSession != null) {
            FileLogger.error("WRONG STATE: previous voice session not completed");
            try {
                voiceSession.stopVoiceSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
            voiceSession = null;
        }
        // Addresses come from the UdpTunnelManager singleton. They may still be null here if the
        // tunnel has not resolved yet; 10024 in inCall pushes updated addresses later.
        InetSocketAddress svrAddr = addressResolver.getUdpServerAddress();
        InetSocketAddress peerAddr = addressResolver.getUdpPeerAddress();
        InetSocketAddress tcp = addressResolver.getTcpAddress();
        FileLogger.info("UDP server addr: " + svrAddr + ", Peer addr: " + peerAddr);
        voiceSession = new VoiceSessionManager(this.session, svrAddr, session.state.callOptions, listener);
        // The comparison is by reference. The peer address is applied only when it is known and is
        // a different object from the server address.
        if (peerAddr != null && peerAddr != svrAddr) {
            voiceSession.updateAddresses(svrAddr, peerAddr, tcp);
        }
        try {
            FileLogger.info("now preparing voice session ...");
            // The session is started before the toggles are applied, and hands-free, mute, audio
            // stream and speakerphone are reapplied from the remembered fields. If any step
            // throws, the call goes to idle with reason -1.
            voiceSession.start();
            voiceSession.setHandsFree(handsFree);
            voiceSession.setMicMute(micMuted);
            voiceSession.setAudioStream(session.getDenoiseMode());
            voiceSession.setSpeakerphone(session.isNoiseDetect());
        } catch (Exception e) {
            e.printStackTrace();
            requestState("idle", -1);
        }
    }

    private synchronized VoiceSessionManager stopVoiceSession() {
        // The field is cleared before stopping, so other threads reading voiceSession see null
        // straight away. Stop errors are only printed.
        VoiceSessionManager session = voiceSession;
        voiceSession = null;
        if (session != null) {
            FileLogger.info("now stopping voice session ...");
            try {
                session.stopVoiceSession();
                session.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The tunnel for the current session id is stopped even when no voice session existed. The
        // stopped instance is returned so InCallState.onExit can read its traffic totals.
        addressResolver.stopTunnel(this.session.state.sessionId);
        return session;
    }

    public synchronized boolean startVideoSession(StateObserver listener) {
        // Waits on the calling thread for an address, and because the method is synchronized it
        // also holds up the machine's other synchronized session methods during the wait.
        FileLogger.info("start video session in DalvenoSession");
        if (videoSession != null) {
            FileLogger.error("WRONG STATE: previous video session not completed");
            try {
                videoSession.stopSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoSession = null;
        }
        InetSocketAddress svrAddr = addressResolver.getUdpServerAddress();
        InetSocketAddress peerAddr = addressResolver.getUdpPeerAddress();
        long start = System.nanoTime();
        Object lock = new Object();
        // Polls in 10 ms waits while both addresses are null. The elapsed time is counted in whole
        // seconds, so the loop gives up once more than 10 s have passed, around the 11th second. A
        // negative duration or an interrupt also ends the wait.
        while (svrAddr == null && peerAddr == null) {
            final long PORT_GET_OUT_TIME = 10;
            long duration = (System.nanoTime() - start) / 1000 / 1000 / 1000;
            if (duration < 0 || duration > PORT_GET_OUT_TIME) {
                break;
            }
            synchronized (lock) {
                try {
                    lock.wait(10);
                } catch (InterruptedException e) {
                    FileLogger.errorWithThrowable("WAIT QUIT", e);
                    break;
                }
            }
            svrAddr = addressResolver.getUdpServerAddress();
            peerAddr = addressResolver.getUdpPeerAddress();
        }
        // Prefers the peer address over the server address. If both are still null, the method
        // returns false without creating a session.
        InetSocketAddress target = peerAddr != null ? peerAddr : (svrAddr != null ? svrAddr : null);
        FileLogger.info("UDP server addr: " + svrAddr + ", Peer addr: " + peerAddr);
        if (target == null) {
            FileLogger.error("unable to connect peer use UDP, not start video session");
            return false;
        }
        // hasVideo is set before the session is built, so reportCallEnd sets bit 2 even if
        // startSession then throws and this method returns false.
        session.state.hasVideo = true;
        try {
            videoSession = new VideoCallSession(target);
            videoSession.startSession(listener);
        } catch (Exception e) {
            FileLogger.error("Unable to start video session:" + e);
            return false;
        }
        return true;
    }

    public synchronized void stopVideoSession() {
        FileLogger.info("stop video session");
        // The finally block clears the field even when stopSession throws, so a later
        // startVideoSession does not find a stale session.
        if (videoSession != null) {
            try {
                videoSession.stopSession();
            } catch (Exception e) {
                FileLogger.error("stop video session error for hid:" + e);
            } finally {
                videoSession = null;
            }
        }
    }

    /**
     * Synchronized so callers never see a session half-built by startVideoSession.
     */
    public synchronized VideoCallSession getVideoSession() {
        return videoSession;
    }

    /**
     * State id 3: an incoming invite is ringing on this device. IdleState enters it after ringing
     * was sent and the voice session was created, and only answer, reject, cancel or timeout
     * events lead out of it.
     */
    public class CalledState extends CallState {

        public CalledState(CallStateMachine sm) {
            super("called", 3, sm);
        }

        @Override
        public boolean handleMessage(Message msg) {
            FileLogger.info(name + " handle message : " + EventCodes.describe(msg.what) + ", mCurrentState.sessionId=" + session.state.sessionId);
            // With no session id, the message is left unhandled by returning false.
            if (TextUtils.isEmpty(session.state.sessionId)) {
                return false;
            }
            // A PayloadCall for a different call id is consumed here and never reaches the switch.
            // Only a 10002 invite gets a busy reply carrying our call id, peer and holdBy; other
            // stale payloads are just logged.
            if (msg.obj != null && msg.obj instanceof PayloadCall) {
                PayloadCall state = (PayloadCall) msg.obj;
                if (session.state.sessionId.equals(state.callId)) {
                    // do nothing
                } else {
                    if (msg.what == 10002) {
                        state.infoCallId = session.state.sessionId;
                        state.peer = session.state.peerNumber;
                        state.holdBy = "evbenex";
                        session.sendBusy(state);
                    }
                    FileLogger.error("ERROR: session id not match, ignore request. expected: " + session.state.sessionId + ", get: " + state.callId);
                    return true;
                }
            }
            switch (msg.what) {
                case 10001: {
                    // outgoing request, do nothing
                    FileLogger.info("called handle outgoing call event. no action performed....");
                    return true;
                }
                case 10002: {
                    // This case is reached only when the invite's call id already matches ours,
                    // because the check above consumed the rest. A repeat from the same peer
                    // re-sends ringing; otherwise the sender gets busy.
                    PayloadCall state = (PayloadCall) msg.obj;
                    if (session.isPeerSession(state.from) && session.state.sessionId.equals(state.callId)) {
                        FileLogger.info("duplicated invite during be called, resend ringing");
                        session.sendRinging(state);
                    } else {
                        state.infoCallId = session.state.sessionId;
                        state.peer = session.state.peerNumber;
                        state.holdBy = "evbenex";
                        session.sendBusy(state);
                    }
                    return true;
                }
                case 10003: {
                    return true;
                }
                case 10004: {
                    // accept locally
                    session.state.appId = msg.arg1;
                    session.sendAccept();
                    // peerAlive is set before the transition because InCallState.onEnter sends the
                    // call back to idle when peerAlive is false.
                    session.state.peerAlive = true;
                    requestState("inCall", msg.what);
                    // An optional Boolean payload sets hands-free on the session created while
                    // ringing.
                    if (msg.obj instanceof Boolean) {
                        voiceSession.setHandsFree(((Boolean) msg.obj).booleanValue());
                    }
                    return true;
                }
                case 10006: {
                    // reject the call
                    session.sendReject(session.state.peerNumber, session.state.sessionId);
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10007: {
                    int subReason = -1;
                    // The sub-reason comes from the payload. reportCallEnd treats sub-reason 2 as
                    // a ringing timeout (bit 24) and any other value as a peer cancel (bit 25).
                    if (msg.obj != null && msg.obj instanceof PayloadCall) {
                        subReason = ((PayloadCall) msg.obj).reason.intValue();
                    }
                    requestStateWithSubReason("idle", msg.what, subReason);
                    return true;
                }
                case 10008: {
                    // Each cancel path sends its own cancel value first: 0 here, 2 for the
                    // 60-second timeout 10010, and 13, 9 and 14 for the three media error codes
                    // below.
                    session.sendCancel(0);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10009: {
                    requestState("idle", msg.what);
                    return true;
                }
                case 10010: {
                    // 10010 is the timeout that onEnter schedules 60 s after ringing starts. If
                    // the user never answers, it cancels with value 2 and ends in idle.
                    session.sendCancel(2);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10013: {
                    LoginEntry loginEntry = session.loginEntry;
                    // Drops a pending 10015 only when the ring payload comes from this account's
                    // own login number.
                    if (loginEntry != null) {
                        PayloadCall state = (PayloadCall) msg.obj;
                        if (loginEntry.phoneNumber.equals(state.from)) {
                            removeMessages(10015);
                        }
                    }
                    return true;
                }
                case 10023: {
                    FileLogger.info("peer offline: already in called state, no action performed");
                    return true;
                }
                case 10024: {
                    return true;
                }
                case 10025: {
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10026: {
                    // Only stops the ringer; the state stays called.
                    CallRinger.stopRinging();
                    return true;
                }
                case 10027: {
                    session.sendCancel(13);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10028: {
                    session.sendCancel(9);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10029: {
                    session.sendCancel(14);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10030: {
                    // Tells the UI the call ended here with action 21001 while this device moves
                    // to hold. SESSION_REASON carries the reason of the previous transition,
                    // because requestState below replaces it only afterwards.
                    FileLogger.info("entering hold state for called: " + ((PayloadCall) msg.obj).getRawText());
                    Context context = AppContext.getContext();
                    Intent intent = new Intent();
                    intent.setAction("dalveno.actions.SESSION_ACTIONS");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 21001);
                    intent.putExtra("dalveno.intent.extra.SESSION_REASON", reason);
                    intent.putExtra("dalveno.intent.extra.SESSION_IS_INVITOR", false);
                    session.dispatchIntent(intent, true);
                    requestState("hold", msg.what);
                    return true;
                }
                case 10031: {
                    requestState("idle", msg.what);
                    return true;
                }
                case 10032: {
                    FileLogger.info("received transport reset");
                    return true;
                }
                case 10033: {
                    // Uses the same intent and transition as 10030. Another device of this account
                    // took the call, so the ringing UI here is dismissed.
                    FileLogger.info("another device accepts, entering hold");
                    Context context = AppContext.getContext();
                    Intent intent = new Intent();
                    intent.setAction("dalveno.actions.SESSION_ACTIONS");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 21001);
                    intent.putExtra("dalveno.intent.extra.SESSION_REASON", reason);
                    intent.putExtra("dalveno.intent.extra.SESSION_IS_INVITOR", false);
                    session.dispatchIntent(intent, true);
                    requestState("hold", msg.what);
                    return true;
                }
                case 10034: {
                    requestState("idle", msg.what);
                    return true;
                }
                default:
                    return super.handleMessage(msg);
            }
        }

        @Override
        public void onEnter() {
            super.onEnter();
            FileLogger.info(name + " enter");
            // Stale 10010 and 10009 messages from an earlier call are cleared before the new
            // 60-second timeout is posted.
            removeMessages(10010);
            removeMessages(10009);
            // This wall-clock time becomes the call log timestamp if the call ends without being
            // answered.
            session.state.ringStartTime = System.currentTimeMillis();
            // For example, if the state is entered at time t and nobody answers, 10010 arrives at
            // t+60 s, sends cancel(2) and goes idle, and reportCallEnd sets bit 24.
            sendMessageDelayed(10010, 60 * 1000);
            CallRinger.startRinging(session.isInvitor(), session.state.appId);
        }

        @Override
        public void onExit() {
            super.onExit();
            FileLogger.info(name + " exit");
            // The timeout is removed however the state is left, so it cannot fire later in inCall
            // or in the next call.
            removeMessages(10010);
            // A log is written only when going to idle. Moving to inCall leaves the record to
            // InCallState, and moving to hold writes none.
            if (toState.getId() == 1) {
                MessageEntry entry = new MessageEntry();
                // nameUUIDFromBytes gives a name-based UUID, so the same session id always maps to
                // the same uuid. An empty session id falls back to a random one.
                entry.uuid = TextUtils.isEmpty(session.state.sessionId) ? "" : UUID.nameUUIDFromBytes(session.state.sessionId.getBytes()).toString();
                entry.uuid = TextUtils.isEmpty(entry.uuid) ? UUID.randomUUID().toString() : entry.uuid;
                entry.direction = session.state.callAppId;
                entry.senderId = session.state.peerHid;
                entry.senderHid = session.state.peerHid;
                entry.callLog.senderHid = session.state.senderHid;
                entry.timestamp = session.state.ringStartTime;
                entry.duration = 0;
                entry.callLog.reason = reason;
                // Type 4 is the record this state writes for an incoming call that ends without
                // being answered; duration stays 0.
                entry.type = 4;
                entry.mimeType = "audio/x-evbenex-voice-call";
                entry.callLog.qualityIndex = session.state.qualityIndex;
                entry.callLog.resetCount = session.state.resetCount;
                entry.callLog.maxJitter = session.state.maxJitter;
                // reportCallEnd stores the flag word into entry.callLog before saveCallLog, so the
                // saved entry carries it.
                reportCallEnd(getId(), entry, reason, subReason);
                session.saveCallLog(entry);
            }
            // Stops the 2-second wake-lock feeder. From here on, the lock depends on real packets
            // reaching markPacketReceived.
            cancelWakeLockChecker();
            CallRinger.stopRinging();
        }
    }

    /**
     * State id 2: this device sent an invite. IdleState enters it with 10015 pending for 40 s, and
     * a 10013 ringing event moves the call from "no answer from the network" to "peer is ringing".
     */
    public class CallingState extends CallState {

        public CallingState(CallStateMachine sm) {
            super("calling", 2, sm);
        }

        @Override
        public boolean handleMessage(Message msg) {
            FileLogger.info(name + " handle message : " + EventCodes.describe(msg.what) + ", mCurrentState.sessionId=" + session.state.sessionId);
            if (TextUtils.isEmpty(session.state.sessionId)) {
                return false;
            }
            if (msg.obj != null && msg.obj instanceof PayloadCall) {
                // Payloads for other call ids are consumed here. A foreign 10002 invite gets busy;
                // anything else is only logged.
                PayloadCall state = (PayloadCall) msg.obj;
                if (session.state.sessionId.equals(state.callId)) {
                    // do nothing
                } else {
                    if (msg.what == 10002) {
                        state.infoCallId = session.state.sessionId;
                        state.peer = session.state.peerNumber;
                        state.holdBy = "evbenex";
                        session.sendBusy(state);
                    }
                    FileLogger.error("ERROR: session id not match, ignore request. expected: " + session.state.sessionId + ", get: " + state.callId);
                    return true;
                }
            }
            switch (msg.what) {
                case 10001: {
                    // outgoing request, do nothing
                    FileLogger.info("calling handle outgoing call event. no action performed....");
                    return true;
                }
                case 10002: {
                    // The peer is calling us while we call it. The call is accepted directly and
                    // moves to inCall; any other caller gets busy with our call id.
                    PayloadCall state = (PayloadCall) msg.obj;
                    if (session.isPeerSession(state.from)) {
                        FileLogger.debug("called from calling peer, accept");
                        session.state.sessionId = state.callId;
                        session.sendAccept();
                        requestState("inCall", msg.what);
                    } else {
                        FileLogger.debug("Be called during calling out, send busy: acctiveSession: " + session.state.peerNumber + " calling in: " + state.from);
                        state.infoCallId = session.state.sessionId;
                        state.peer = session.state.peerNumber;
                        state.holdBy = "evbenex";
                        session.sendBusy(state);
                    }
                    return true;
                }
                case 10003: {
                    // peerAlive is set only by the 10013 ringing case. An accept that arrives
                    // before ringing was seen is refused with busy and the call goes idle.
                    if (session.state.peerAlive) {
                        PayloadCall state = (PayloadCall) msg.obj;
                        // The app id is taken from the payload's action when the peer accepts.
                        session.state.appId = state.action;
                        requestState("inCall", msg.what);
                    } else {
                        PayloadCall state = (PayloadCall) msg.obj;
                        if (state != null) {
                            FileLogger.error("error: Call:RINGING is not received. reject this call");
                            state.infoCallId = session.state.sessionId;
                            state.peer = session.state.peerNumber;
                            state.holdBy = "evbenex";
                            session.sendBusy(state);
                        }
                        requestState("idle", msg.what);
                    }
                    return true;
                }
                case 10005: {
                    // Ends the call without sending anything and plays the hangup tone.
                    // reportCallEnd maps this reason to bit 41 when ringing had been seen.
                    requestState("idle", msg.what);
                    CallRinger.playHangupTone(session.state.isInvitor);
                    return true;
                }
                case 10007: {
                    // Uses the same sub-reason rules as in called. While ringing, sub-reason 2
                    // maps to bit 39 and 9 maps to bit 42.
                    int subReason = -1;
                    if (msg.obj != null && msg.obj instanceof PayloadCall) {
                        subReason = ((PayloadCall) msg.obj).reason.intValue();
                    }
                    requestStateWithSubReason("idle", msg.what, subReason);
                    return true;
                }
                case 10008: {
                    // A cancel by this user. reportCallEnd sets bit 32 if the server had not yet
                    // responded, or bit 40 if the peer was ringing.
                    session.sendCancel(0);
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10009: {
                    requestState("idle", msg.what);
                    return true;
                }
                case 10010: {
                    // This is the 60-second ringing timeout from onEnter. It cancels with value 2
                    // and plays the hangup tone.
                    session.sendCancel(2);
                    requestState("idle", msg.what);
                    CallRinger.playHangupTone(session.state.isInvitor);
                    return true;
                }
                case 10012: {
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10013: {
                    // peer is ringing
                    removeMessages(10015);
                    PayloadCall state = (PayloadCall) msg.obj;
                    // A second ring, a missing payload or a payload without options is ignored, so
                    // capabilities and the tunnel are set up once per call.
                    if (session.state.peerAlive || state == null || state.options == null) {
                        FileLogger.error("duplicated peer ring msg, ignored");
                        return true;
                    }
                    // The server time is read on arrival of the ring. For example, inviteTime
                    // 1,000,000 and server time 1,000,350 give roundTripTime 350.
                    long time = session.loginEntry.getServerTime();
                    session.state.callOptions = state.options;
                    session.state.peerCapabilities = state.options.capability.intValue();
                    session.state.selfCapabilities = CallOptions.capabilityBits;
                    session.state.peerAlive = true;
                    session.state.peerMcc = state.mcc;
                    session.state.peerMnc = state.mnc;
                    // The peer's UDP servers are appended to peerUdps, which reportCallEnd puts
                    // into the JSON as "peerudps".
                    for (int i = 0; i < state.options.udpServers.size(); i++) {
                        session.state.peerUdps.add(state.options.udpServers.get(i));
                    }
                    // 0x800 is 2048 and 0x1000 is 4096. Peer capabilities 0x1800 with matching own
                    // bits turn on both DataPacket flags, 0x800 alone turns on only udpEncrypt,
                    // and 0x1000 alone turns on neither, because the compress check sits inside
                    // the encrypt check.
                    boolean canObfuscate = (session.state.peerCapabilities & 0x800) == 2048;
                    boolean selfCanObfuscate = (session.state.selfCapabilities & 0x800) == 2048;
                    if (canObfuscate && selfCanObfuscate) {
                        // These are static flags on DataPacket, so they apply process-wide.
                        // reportCallEnd reads them for bits 12 and 15.
                        DataPacket.udpEncrypt = true;
                        FileLogger.info("we can do udp obf, enable it now");
                        if ((session.state.peerCapabilities & 0x1000) == 4096 && (session.state.selfCapabilities & 0x1000) == 4096) {
                            DataPacket.udpCompress = true;
                            FileLogger.info("we can do udp crypt, enable it now");
                        }
                    }

                    CircularDeque<String> udpServers = session.state.callOptions.udpServers;
                    // Tunnel mode 2 takes the peer's server list. An empty or null list falls back
                    // to mode 1 with the single udpServer stored in session state.
                    if (udpServers != null && !udpServers.isEmpty()) {
                        addressResolver.startTunnel(2, session.state.sessionId, udpServers);
                    } else {
                        CircularDeque<String> defaultServers = new CircularDeque<String>();
                        defaultServers.add(session.state.udpServer);
                        addressResolver.startTunnel(1, session.state.sessionId, defaultServers);
                    }
                    FileLogger.info("peer capabilities: " + HexCodec.longToHex(session.state.peerCapabilities) + ", my capabilities: " + HexCodec.longToHex(session.state.selfCapabilities));
                    FileLogger.info("Voice callOptions Resolved: " + session.state.callOptions + ", round trip time: " + (time - session.state.inviteTime));
                    session.state.roundTripTime = time - session.state.inviteTime;
                    FileLogger.info("Peer capability: " + HexCodec.intToHex(session.state.callOptions.capability.intValue()));
                    Context context = AppContext.getContext();
                    Intent intent = new Intent();
                    intent.setAction("dalveno.actions.SESSION_ACTIONS");
                    intent.setPackage(context.getPackageName());
                    // Action 24004 tells the UI the peer is ringing. It carries the direction, app
                    // id, session id and the peer's OS and version.
                    intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 24004);
                    intent.putExtra("dalveno.intent.extra.SESSION_IS_INVITOR", session.state.isInvitor);
                    intent.putExtra("dalveno.intent.extra.SESSION_APP_ID", session.state.appId);
                    intent.putExtra("dalveno.intent.extra.SESSION_ID", session.state.sessionId);
                    intent.putExtra("dalveno.intent.extra.SESSION_PEER_OS", session.state.peerOs);
                    intent.putExtra("dalveno.intent.extra.SESSION_PEER_VERSION", session.state.peerVersion);
                    session.dispatchIntent(intent, true);
                    FileLogger.debug("launch call activity for peer ringing ...");
                    // start voice
                    startVoiceSession();
                    FileLogger.info("response from server: peer is ringing");
                    return true;
                }
                case 10015: {
                    // This is the 40-second timeout posted by IdleState with the invite. It fires
                    // only if no 10013 removed it, and it cancels with value 1.
                    session.sendCancel(1);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10016: {
                    session.sendEnd();
                    requestState("idle", msg.what);
                    return true;
                }
                case 10018: {
                    FileLogger.error("Peer is bussy, hang up");
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10023: {
                    // Here peer offline ends the call with cancel value 4, unlike called, inCall
                    // and hold, which ignore 10023.
                    session.sendCancel(4);
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10024: {
                    return true;
                }
                case 10025: {
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10026: {
                    CallRinger.stopRinging();
                    return true;
                }
                case 10027: {
                    session.sendCancel(13);
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10028: {
                    session.sendCancel(9);
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10029: {
                    session.sendCancel(14);
                    requestState("idle", msg.what);
                    CallRinger.playBusyTone(session.state.isInvitor);
                    return true;
                }
                case 10030: {
                    // Moves to hold with no UI intent, unlike the called state's hold paths.
                    FileLogger.info("entering hold state for: " + msg.obj);
                    requestState("hold", msg.what);
                    return true;
                }
                case 10031: {
                    return true;
                }
                case 10032: {
                    FileLogger.info("received transport reset");
                    return true;
                }
                case 22003: {
                    // The value is kept in micMuted even without a voice session, so
                    // startVoiceSession applies it once ringing creates one.
                    micMuted = msg.arg1 == 0 ? false : true;
                    if (voiceSession != null) {
                        voiceSession.setMicMute(micMuted);
                    } else {
                        FileLogger.info("error: voice session not created when mute mic");
                    }
                    return true;
                }
                case 22004: {
                    // Without a voice session the speakerphone is set straight on AudioManager,
                    // and only when it differs from the wanted state.
                    handsFree = msg.arg1 == 0 ? false : true;
                    if (voiceSession != null) {
                        voiceSession.setHandsFree(handsFree);
                    } else {
                        FileLogger.info("error: voice session not created when set hands free, toogle by zSession");
                        try {
                            AudioManager audioManager = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.isSpeakerphoneOn() != handsFree) {
                                audioManager.setSpeakerphoneOn(handsFree);
                            }
                        } catch (Exception e) {
                            FileLogger.errorWithThrowable("unable to set speaker state", e);
                        }
                    }
                    return true;
                }
                default:
                    return super.handleMessage(msg);
            }
        }

        @Override
        public void onEnter() {
            super.onEnter();
            FileLogger.info(name + " enter");
            // Ringing time starts when calling is entered. It becomes the timestamp of a call log
            // written if the call never connects.
            session.state.ringStartTime = System.currentTimeMillis();
            Context context = AppContext.getContext();
            Intent intent = new Intent();
            intent.setAction("dalveno.actions.SESSION_ACTIONS");
            intent.setPackage(context.getPackageName());
            // Action 21002 wakes the UI for an outgoing call with the peer, app id and session id.
            // IdleState has already sent a similar intent through sendToUi before the invite.
            intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 21002);
            intent.putExtra("dalveno.intent.extra.SESSION_PEER_HID", session.state.peerHid);
            intent.putExtra("dalveno.intent.extra.SESSION_APP_ID", session.state.appId);
            intent.putExtra("dalveno.intent.extra.SESSION_ID", session.state.sessionId);
            session.dispatchIntent(intent, true);
            // this intent is used to wake up call activity
            FileLogger.debug("launch call activity for outgoing ...");
            // This runs alongside the 40-second 10015 posted by IdleState. With no ring, 10015
            // cancels at 40 s. A ring at 10 s removes 10015, and 10010 then ends the call at about
            // 60 s after calling began.
            sendMessageDelayed(10010, 60 * 1000);
            CallRinger.startRinging(session.isInvitor(), session.state.appId);
        }

        @Override
        public void onExit() {
            super.onExit();
            FileLogger.info(name + " exit");
            // Both timers are removed on any exit, so none of them can fire in inCall or in a
            // later call.
            removeMessages(10010);
            removeMessages(10015);
            if (toState.getId() == 1) {
                MessageEntry entry = new MessageEntry();
                // Uses a random uuid, unlike the called and incoming paths, which derive it from
                // the session id.
                entry.uuid = UUID.randomUUID().toString();
                entry.direction = session.state.callAppId;
                entry.senderId = session.state.peerHid;
                entry.senderHid = session.state.selfHid;
                entry.callLog.senderHid = session.state.senderHid;
                entry.timestamp = session.state.ringStartTime;
                entry.duration = 0;
                entry.callLog.reason = reason;
                // Type 2 is this state's unanswered outgoing record. noCallOptions is 1 when no
                // ringing ever delivered call options, and -1 otherwise.
                entry.type = 2;
                entry.mimeType = "audio/x-evbenex-voice-call";
                entry.callLog.noCallOptions = session.state.callOptions == null ? 1 : -1;
                entry.callLog.qualityIndex = session.state.qualityIndex;
                entry.callLog.resetCount = session.state.resetCount;
                entry.callLog.maxJitter = session.state.maxJitter;
                reportCallEnd(getId(), entry, reason, subReason);
                session.saveCallLog(entry);
            }
            cancelWakeLockChecker();
            CallRinger.stopRinging();
        }
    }

    public long reportCallEnd(int currStateId, final MessageEntry callEntry, int reason, int subReason) {
        // Builds a 64-bit flag word. Bits 0 to 15 hold call attributes, 16 to 19 the inCall
        // outcome, 24 to 27 the called outcome, 32 to 44 the calling outcome, 48, 49, 50 and 57
        // the state being left, and 51 to 56 the peer's OS. For example, an outgoing call ended by
        // 10012 in inCall, on connected wifi, gives bits 0, 3, 4, 16 and 50, which is
        // 0x4000000010019.
        long flags = 0;
        // call direction
        if (DebugFlags.enabled) {
            if (session.state.isInvitor) {
                flags = (flags | (0x1l << 0));
                FileLogger.info("resolve flags: call out");
            }
        } else {
            if (session.state.isInvitor) {
                flags = (flags | (0x1l << 0));
            }
        }
        // group call
        if (PhoneNumberHelper.isNumber802Or803(callEntry.senderId) ||
                PhoneNumberHelper.isNumber801(callEntry.senderId)) {
            flags = (flags | (0x1l << 1));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: group call");
            }
        } else if (PhoneNumberHelper.isNumber809Strict(callEntry.senderId) ||
                PhoneNumberHelper.isNumber809(callEntry.senderId)) {
            flags = (flags | (0x1l << 1));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: group call");
            }
        }
        // video
        if (session.state.hasVideo) {
            flags = (flags | (0x1l << 2));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: has video");
            }
        }
        // end networkState
        if (NetworkMonitor.isCachedWifi()) {
            flags = (flags | (0x1l << 3));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: end in wifi");
            }
        }
        if (NetworkMonitor.isConnected()) {
            flags = (flags | (0x1l << 4));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: end in network");
            }
        }
        // p2p
        if (session.state.hasP2p) {
            flags = (flags | (0x1l << 5));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: has p2p");
            }
        }
        // net reset
        if (session.state.hasNetReset) {
            flags = (flags | (0x1l << 6));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: has net reset");
            }
        }
        // server
        if (session.state.udpServerAvailable) {
            flags = (flags | (0x1l << 7));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: udp server available");
            }
        }
        // audio device
        if (reason == 10027) {
            flags = (flags | (0x1l << 8));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: program error");
            }
        }
        if (reason == 10028) {
            flags = (flags | (0x1l << 9));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: can not record");
            }
        }
        if (reason == 10029) {
            flags = (flags | (0x1l << 10));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: can not play");
            }
        }
        if (session.state.sideChannelUsed) {
            flags = (flags | (0x1l << 11));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: side channel used");
            }
        }
        // udp obfuscation
        if (DataPacket.udpEncrypt) {
            flags = (flags | (0x1l << 12));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: udp obfuscation used");
            }
        }
        if (DataPacket.udpCompress) {
            flags = (flags | (0x1l << 15));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: udp crypt used");
            }
        }
        // multi devices
        if (session.state.multiDevice) {
            flags = (flags | (0x1l << 13));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: multiple devices mode");
            }
        }
        if (session.state.openSlEnabled) {
            flags = (flags | (0x1l << 14));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: opensl enabled");
            }
        }

        // calling --> idle
        if (currStateId == 2) {
            flags = (flags | (0x1l << 48));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: calling --> idle");
            }
            if (!session.state.serverResponded) {
                if (reason == 10008) {
                    flags = (flags | (0x1l << 32));
                    if (DebugFlags.enabled) {
                        FileLogger.info("resolve flags: calling cancelled by self before server response");
                    }
                } else {
                    flags = (flags | (0x1l << 33));
                    if (DebugFlags.enabled) {
                        FileLogger.info("resolve flags: calling no response timeout");
                    }
                }
            } else {
                // Without peerAlive the peer never rang, so the reason picks bits 34 to 38, with
                // 44 as the fallback.
                if (!session.state.peerAlive) {
                    if (reason == 10018) {
                        flags = (flags | (0x1l << 34));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling peer busy");
                        }
                    } else if (reason == 10023) {
                        flags = (flags | (0x1l << 35));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling peer offline");
                        }
                    } else if (reason == 10020) {
                        flags = (flags | (0x1l << 36));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling peer miss app");
                        }
                    } else if (reason == 10007) {
                        flags = (flags | (0x1l << 37));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling peer cancelled: [" + reason + "], " + subReason);
                        }
                    } else if (reason == 10022) {
                        flags = (flags | (0x1l << 38));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling server fail");
                        }
                    } else {
                        flags = (flags | (0x1l << 44));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling unspecified failure: [" + reason + "], " + subReason);
                        }
                    }
                } else {
                    // peer is ringing
                    if (reason == 10010 ||
                            reason == 10009 ||
                            (reason == 10007 && subReason == 2)) {
                        flags = (flags | (0x1l << 39));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling ringing timeout");
                        }
                    } else if (reason == 10008) {
                        flags = (flags | (0x1l << 40));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling cancelled by self while peer ringing");
                        }
                    } else if (reason == 10005) {
                        flags = (flags | (0x1l << 41));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling peer rejected");
                        }
                    } else if (reason == 10022) {
                        flags = (flags | (0x1l << 38));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling ringing with server fail");
                        }
                    } else if ((reason == 10007 && subReason == 9)) {
                        flags = (flags | (0x1l << 42));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling ringing peer could not record: " + reason + ", " + subReason);
                        }
                    } else {
                        flags = (flags | (0x1l << 43));
                        if (DebugFlags.enabled) {
                            FileLogger.info("resolve flags: calling ringing unspecified failure: [" + reason + "], " + subReason);
                        }
                    }
                }

            }
        }

        // called --> idle
        if (currStateId == 3) {
            // Called outcomes: bit 24 for timeout, 25 for peer cancel, 26 for local reject, and 27
            // for anything else, such as a transfer to hold.
            flags = (flags | (0x1l << 49));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: called --> idle");
            }
            if (reason == 10010 ||
                    (reason == 10007 && subReason == 2)) {
                flags = (flags | (0x1l << 24));
                if (DebugFlags.enabled) {
                    FileLogger.info("resolve flags: called ringing timeout");
                }
            } else if (reason == 10007) {
                if (subReason != 2) {
                    flags = (flags | (0x1l << 25));
                    if (DebugFlags.enabled) {
                        FileLogger.info("resolve flags: called peer cancelled");
                    }
                }
            } else if (reason == 10006) {
                flags = (flags | (0x1l << 26));
                if (DebugFlags.enabled) {
                    FileLogger.info("resolve flags: called self rejected");
                }
            } else {
                flags = (flags | (0x1l << 27));
                if (DebugFlags.enabled) {
                    FileLogger.info("resolve flags: other failure for called");
                }
            }
        }

        // inCall --> idle
        if (currStateId == 4) {
            // InCall outcomes: 10011 and 10012 both count as a normal end (bit 16). Bit 18 is
            // shared by peer no-traffic (10007 with sub-reason 5) and self no-traffic (10017).
            flags = (flags | (0x1l << 50));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: inCall --> idle");
            }
            if (reason == 10012 || reason == 10011) {
                flags = (flags | (0x1l << 16));
                if (DebugFlags.enabled) {
                    FileLogger.info("resolve flags: inCall ends normally");
                }
            } else if (reason == 10007) {
                if (subReason == 5) {
                    flags = (flags | (0x1l << 18));
                    if (DebugFlags.enabled) {
                        FileLogger.info("resolve flags: inCall peer no traffic");
                    }
                } else {
                    flags = (flags | (0x1l << 17));
                    if (DebugFlags.enabled) {
                        FileLogger.info("resolve flags: inCall cancelled: " + subReason);
                    }
                }
            } else if (reason == 10017) {
                flags = (flags | (0x1l << 18));
                if (DebugFlags.enabled) {
                    FileLogger.info("resolve flags: inCall self no traffic");
                }
            } else {
                flags = (flags | (0x1l << 19));
                if (DebugFlags.enabled) {
                    FileLogger.info("resolve flags: other failure for inCall");
                }
            }
        }

        // hold --> idle
        if (currStateId == 5) {
            // Leaving hold sets only bit 57; no outcome bits follow.
            flags = (flags | (0x1l << 57));
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: hold --> idle");
            }
        }

        if (!TextUtils.isEmpty(session.state.peerOs)) {
            // The OS name is compared in lower case with a fixed locale. An unlisted OS sets none
            // of the bits 51 to 56.
            String os = session.state.peerOs.toLowerCase(Locale.ENGLISH);
            if (DebugFlags.enabled) {
                FileLogger.info("resolve flags: peer os = " + os);
            }
            if (os.equals("android")) {
                flags = (flags | (0x1l << 51));
            } else if (os.equals("ios")) {
                flags = (flags | (0x1l << 52));
            } else if (os.equals("windowsphone")) {
                flags = (flags | (0x1l << 53));
            } else if (os.equals("macos")) {
                flags = (flags | (0x1l << 54));
            } else if (os.equals("windows")) {
                flags = (flags | (0x1l << 55));
            } else if (os.equals("linux")) {
                flags = (flags | (0x1l << 56));
            }
        }

        FileLogger.info("resolved flags: " + HexCodec.longToHex(flags));

        // The flags are written into the entry. Callers save the entry only after this method
        // returns.
        callEntry.callLog.flags = flags;

        JSONObject stateExtraJsonObject = session.state.toReportJson();
        if (stateExtraJsonObject != null) {
            // Bit 17 (an inCall cancel with a sub-reason other than 5) adds the sub-reason to the
            // JSON as "reason". An int mask works here because 17 is below 31.
            if ((flags & (1 << 17)) == (1 << 17)) {
                try {
                    stateExtraJsonObject.put("reason", subReason);
                } catch (Throwable e) {
                    FileLogger.info("in call peer canncelled reason report failed : " + subReason);
                }
            }
        }

        FileLogger.info("detailed call report: " + stateExtraJsonObject);

        String callReport = null;
        try {
            // The report is the JSON encoded as UTF-8 and passed to Base64Utils with flag value
            // 11. If UTF-8 is unavailable, the platform default charset is used instead.
            callReport = Base64Utils.encodeToString(stateExtraJsonObject.toString().getBytes("utf-8"), 11);
        } catch (UnsupportedEncodingException e) {
            callReport = Base64Utils.encodeToString(stateExtraJsonObject.toString().getBytes(), 11);
        }
        // Only InCallState.onExit fills txIn and txOut before calling this method. The other
        // states report whatever the new MessageEntry holds.
        long totalTraffic = callEntry.callLog.txIn + callEntry.callLog.txOut;
        int peerPhoneCc = PhoneNumberHelper.getCountryCodeForHid(session.state.peerHid);
        try {
            // "time" is milliseconds since local midnight of the day the report is made. A
            // timestamp at 09:30 today gives 34,200,000, and a ring that started before midnight
            // gives a negative value.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // The JSON is copied through its string form, so the fields added below do not touch
            // stateExtraJsonObject, which was already encoded into callReport.
            JSONObject json = stateExtraJsonObject == null ? new JSONObject() : new JSONObject(stateExtraJsonObject.toString());
            json.put("ver", 1);
            json.put("time", callEntry.timestamp - today.getTimeInMillis());
            json.put("duration", callEntry.duration);
            json.put("flags1", flags);
            json.put("traffic", totalTraffic);
            json.put("rrttime", session.state.roundTripTime);
            json.put("qualityindex", session.state.qualityIndex);
            json.put("maxjitter", session.state.maxJitter);
            json.put("peercc", peerPhoneCc);
            json.put("reset", session.state.resetCount);
            if (!session.state.selfUdps.isEmpty()) {
                json.put("selfudps", new JSONArray(session.state.selfUdps));
            }
            if (!session.state.peerUdps.isEmpty()) {
                json.put("peerudps", new JSONArray(session.state.peerUdps));
            }
            if (!session.state.connUdps.isEmpty()) {
                json.put("connudps", new JSONArray(session.state.connUdps));
            }
            if (!session.state.connTcps.isEmpty()) {
                json.put("conntcps", new JSONArray(session.state.connTcps));
            }
            // IdleState.onEnter reads this value and sends it to the UI as SESSION_CALL_LOG_JSON.
            session.extraJson = json;
        } catch (JSONException e) {
            // ignored
        }
        // The outer catch of Throwable keeps any reporting failure from escaping into the onExit
        // handler that called this method.
        try {
            CallReporter reporter = ServiceLocator.getEvents();
            if (reporter != null) {
                try {
                    reporter.reportCallSession(callEntry.timestamp, callEntry.duration, flags, 0L, totalTraffic, session.state.roundTripTime, session.state.qualityIndex, session.state.maxJitter, peerPhoneCc, session.state.resetCount, callReport);
                } catch (RemoteException e) {
                    FileLogger.info("failed to report call session");
                }
            } else {
                FileLogger.error("unable to get logger, could not report call states");
            }
        } catch (Throwable e) {
            FileLogger.info("failed report call session");
        }
        return flags;
    }

    /** What VoipService.getDuration answers: its readers (BaseCallFragment, CallInfoFragment) take it as the audio route's bits. */
    public long getVoiceTraffic() {
        // Reads voiceSession once into a local. It returns 0 when no session exists and otherwise
        // the session's getLatency() value.
        VoiceSessionManager voice = voiceSession;
        return voice == null ? 0L : voice.getLatency();
    }

    // state id 4
    public class InCallState extends CallState {

        public InCallState(CallStateMachine sm) {
            super("inCall", 4, sm);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A missing session id leaves the message unhandled. A payload for another call is
            // consumed, with busy sent for an invite.
            FileLogger.info(name + " handle message : " + EventCodes.describe(msg.what) + ", mCurrentState.sessionId=" + session.state.sessionId);
            if (TextUtils.isEmpty(session.state.sessionId)) {
                return false;
            }
            if (msg.obj != null && msg.obj instanceof PayloadCall) {
                PayloadCall state = (PayloadCall) msg.obj;
                if (session.state.sessionId.equals(state.callId)) {
                    // do nothing
                } else {
                    if (msg.what == 10002) {
                        state.infoCallId = session.state.sessionId;
                        state.peer = session.state.peerNumber;
                        state.holdBy = "evbenex";
                        session.sendBusy(state);
                    }
                    FileLogger.error("ERROR: session id not match, ignore request. expected: " + session.state.sessionId + ", get: " + state.callId);
                    return true;
                }
            }
            switch (msg.what) {
                case 10002: {
                    // The call id was already matched above, so an invite here belongs to the
                    // current call and is ignored.
                    PayloadCall state = (PayloadCall) msg.obj;
                    if (session.state.sessionId.equals(state.callId)) {
                        // do nothing
                    } else {
                        // reject the new call
                        state.infoCallId = session.state.sessionId;
                        state.peer = session.state.peerNumber;
                        state.holdBy = "evbenex";
                        session.sendBusy(state);
                    }
                    return true;
                }
                case 10007: {
                    int subReason = -1;
                    if (msg.obj != null && msg.obj instanceof PayloadCall) {
                        PayloadCall state = (PayloadCall) msg.obj;
                        subReason = state.reason.intValue();
                    }
                    requestStateWithSubReason("idle", msg.what, subReason);
                    return true;
                }
                case 10008: {
                    session.sendCancel(0);
                    requestState("idle", msg.what);
                    return true;
                }
                // The ringing timeouts left over from earlier states are consumed here and do not
                // end a connected call.
                case 10009: {
                    return true;
                }
                case 10010: {
                    return true;
                }
                case 10011: {
                    // Ends without signalling. 10012 below sends an end first, and reportCallEnd
                    // treats both as a normal end.
                    requestState("idle", msg.what);
                    return true;
                }
                case 10012: {
                    session.sendEnd();
                    requestState("idle", msg.what);
                    return true;
                }
                case 10017: {
                    // A local no-traffic end sends cancel value 5 and maps to bit 18.
                    session.sendCancel(5);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10023: {
                    // A server report that the peer is offline is ignored, so the voice session
                    // can recover.
                    FileLogger.info("it seems peer is reported offline by server. ignore this to recover voice session");
                    return true;
                }
                case 10024: {
                    // connection changed
                    if (voiceSession != null) {
                        voiceSession.updateAddresses(addressResolver.getUdpServerAddress(), addressResolver.getUdpPeerAddress(), addressResolver.getTcpAddress());
                    }
                    if (videoSession != null) {
                        videoSession.updatePeerAddress(addressResolver.getUdpServerAddress(), addressResolver.getUdpPeerAddress(), addressResolver.getTcpAddress());
                    }
                    return true;
                }
                case 10025: {
                    requestState("idle", msg.what);
                    return true;
                }
                case 10027: {
                    session.sendCancel(13);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10028: {
                    session.sendCancel(9);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10029: {
                    session.sendCancel(14);
                    requestState("idle", msg.what);
                    return true;
                }
                case 10032: {
                    // transport reset
                    VoiceSessionManager voice = voiceSession;
                    if (voice != null) {
                        voice.release();
                    }
                    if (videoSession != null) {
                        videoSession.setRelayMode();
                    }
                    return true;
                }
                case 10033: {
                    requestState("idle", msg.what);
                    return true;
                }
                case 10034: {
                    requestState("idle", msg.what);
                    return true;
                }
                case 22003: {
                    micMuted = msg.arg1 == 0 ? false : true;
                    if (voiceSession != null) {
                        voiceSession.setMicMute(micMuted);
                    }
                    return true;
                }
                case 22004: {
                    handsFree = msg.arg1 == 0 ? false : true;
                    if (voiceSession != null) {
                        voiceSession.setHandsFree(handsFree);
                    }
                    return true;
                }
                case 22005: {
                    if (voiceSession != null) {
                        // Unlike 22003, this does not update micMuted, so a rebuilt session later
                        // gets the remembered value instead.
                        voiceSession.setMicMute(msg.arg1 == 0 ? false : true);
                    }
                    return true;
                }
                case 22006: {
                    if (voiceSession != null) {
                        voiceSession.setPushToTalkMode(msg.arg1 == 0 ? false : true);
                    }
                    return true;
                }
                default:
                    // Every other code is consumed here. Unlike the other states, inCall never
                    // falls back to CallState.handleMessage, so an unexpected event code cannot
                    // force it to idle.
                    FileLogger.info("Unexpected event: " + msg.what);
                    return true;
            }
        }

        @Override
        public void onEnter() {
            super.onEnter();
            FileLogger.info(name + " enter");
            // Defends the precondition set by the accept paths. Without peerAlive the call goes
            // straight back to idle with reason -1.
            if (!session.state.peerAlive) {
                FileLogger.error("ERROR: peer is not alive when entering inCall");
                requestState("idle", -1);
                return;
            }
            addressResolver.onCallAccepted(session.state.sessionId);
            // Replaces the lock taken on leaving idle. From here on, it is kept only while packets
            // refresh lastPacketTime.
            acquireWakeLock();
            FileLogger.info("Voice callOptions: " + session.state.callOptions);
            CallOptions callOptions = session.state.callOptions;
            // The transition to idle with reason 0 is requested first, then cancel value 15 is
            // sent to the peer.
            if (callOptions == null) {
                FileLogger.error("error: no call options found when entering voice session");
                requestState("idle", 0);
                session.sendCancel(15);
                return;
            }
            try {
                FileLogger.fileOnly("Alex cops:" + callOptions.capability);
                // The key is used when capability bit 0x1000 is set and clientKey is 65 characters
                // long. The first character becomes protocolVersion and the remaining 64 hex
                // characters become a 32-byte aesKey. Otherwise the key is null and the version is
                // "1". These static DataPacket fields are shared process-wide.
                boolean canAesEncrypt = (callOptions.capability.intValue() & 0x1000) == 4096;
                if (canAesEncrypt && callOptions.clientKey != null && callOptions.clientKey.length() == 65) {
                    DataPacket.aesKey = HexCodec.hexToBytes(callOptions.clientKey.substring(1));
                    DataPacket.aesSeed = session.state.sessionId;
                    DataPacket.protocolVersion = callOptions.clientKey.substring(0, 1);
                } else {
                    DataPacket.aesKey = null;
                    DataPacket.aesSeed = session.state.sessionId;
                    DataPacket.protocolVersion = "1";
                }
            } catch (Exception e) {
                FileLogger.infoWithThrowable("ENCRYPT_UDP getSession error", e);
            }
            // The call duration is measured from this elapsedRealtime value in onExit.
            session.state.connectElapsed = SystemClock.elapsedRealtime();
            // this intent is used to wake up call activity
            Context context = AppContext.getContext();
            Intent intent = new Intent();
            intent.setAction("dalveno.actions.SESSION_ACTIONS");
            intent.setPackage(context.getPackageName());
            // Action 21004 tells the UI the call is connected, with the peer, app id, push-to-talk
            // start flag and session id.
            intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 21004);
            intent.putExtra("dalveno.intent.extra.SESSION_PEER_HID", session.state.peerHid);
            intent.putExtra("dalveno.intent.extra.SESSION_APP_ID", session.state.appId);
            intent.putExtra("dalveno.intent.extra.SESSION_START_PTT", callOptions != null ? callOptions.pushToTalk.intValue() : 0);
            intent.putExtra("dalveno.intent.extra.SESSION_ID", session.state.sessionId);
            session.dispatchIntent(intent, true);
            FileLogger.debug("launch call activity for inCall ...");
            // From here to the end of the method, the local named session is the
            // VoiceSessionManager and hides the SessionManager field of the same name.
            VoiceSessionManager session = voiceSession;
            if (session != null) {
                FileLogger.info("now starting voice session ...");
                try {
                    // The session created while ringing is started now. Then the latest addresses
                    // and the remembered toggles are applied, and any error is only printed.
                    session.startVoiceSession();
                    session.updateAddresses(addressResolver.getUdpServerAddress(), addressResolver.getUdpPeerAddress(), addressResolver.getTcpAddress());
                    session.setHandsFree(handsFree);
                    session.setMicMute(micMuted);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Notification muting happens only when a voice session exists. onExit undoes it
                // on every exit.
                if (DeviceInfo.isXiaomi()) {
                    // mute the notification stream on Xiaomi devices during the call
                    try {
                        AudioManager audioManager = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                        }
                    } catch (Throwable e) {
                        FileLogger.infoWithThrowable("Change xiaomi notification stream mute state error!", e);
                    }
                }
            }
            if (videoSession != null) {
                videoSession.updatePeerAddress(addressResolver.getUdpServerAddress(), addressResolver.getUdpPeerAddress(), addressResolver.getTcpAddress());
            }
        }

        @Override
        public void onExit() {
            super.onExit();
            FileLogger.info(name + " exit");
            boolean isInvitor = session.state.isInvitor;
            // The end times are taken first, so the duration does not include the teardown below.
            session.state.endElapsed = SystemClock.elapsedRealtime();
            session.state.endTime = System.currentTimeMillis();
            if (DeviceInfo.isXiaomi()) {
                // restore the notification stream on Xiaomi devices
                try {
                    AudioManager audioManager = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    }
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("Change xiaomi notification stream mute state error!", e);
                }
            }
            // Voice is stopped on every exit, including to hold. The returned instance supplies
            // the traffic counters for the log.
            VoiceSessionManager stopped = stopVoiceSession();
            if (toState.getId() == 1) {
                MessageEntry entry = new MessageEntry();
                entry.uuid = UUID.randomUUID().toString();
                entry.direction = session.state.callAppId;
                entry.senderId = session.state.peerHid;
                entry.senderHid = session.state.peerHid;
                entry.callLog.senderHid = session.state.senderHid;
                // For example, connectElapsed 100,000 and endElapsed 160,000 give a duration of
                // 60,000 ms, and the timestamp becomes endTime minus 60 s.
                entry.duration = session.state.endElapsed - session.state.connectElapsed;
                entry.timestamp = session.state.endTime - entry.duration;
                entry.callLog.reason = reason;
                entry.mimeType = "audio/x-evbenex-voice-call";
                entry.callLog.qualityIndex = session.state.qualityIndex;
                entry.callLog.resetCount = session.state.resetCount;
                entry.callLog.maxJitter = session.state.maxJitter;

                // A negative connectElapsed gives a zero duration with the end time as the
                // timestamp.
                if (session.state.connectElapsed < 0) {
                    entry.duration = 0;
                    entry.timestamp = session.state.endTime;
                }

                if (stopped != null) {
                    ChannelStats stats = stopped.getTotalStats();
                    entry.callLog.txOut = stats.txOut;
                    entry.callLog.txIn = stats.txIn;
                    entry.callLog.pktOut = stats.pktOut;
                    entry.callLog.pktIn = stats.pktIn;
                    entry.callLog.mobileTxOut = stats.mobileTxOut;
                    entry.callLog.mobileTxIn = stats.mobileTxIn;
                    entry.callLog.mobilePktOut = stats.mobilePktOut;
                    entry.callLog.mobilePktIn = stats.mobilePktIn;
                    // The wifi fields are filled from the session's "other" counters; the mobile
                    // fields map one to one.
                    entry.callLog.wifiTxOut = stats.otherTxOut;
                    entry.callLog.wifiTxIn = stats.otherTxIn;
                    entry.callLog.wifiPktOut = stats.otherPktOut;
                    entry.callLog.wifiPktIn = stats.otherPktIn;
                } else {
                    FileLogger.error("error: it seems session already stopped");
                }
                // The caller side writes type 1 with its own hid. The callee side writes type 3
                // with a uuid derived from the session id, so it matches the record the called
                // state would derive.
                if (session.state.isInvitor) {
                    FileLogger.info("call ended for outgoing");
                    entry.type = 1;
                    entry.senderHid = session.state.selfHid;
                } else {
                    FileLogger.info("call ended for incomming");
                    entry.uuid = TextUtils.isEmpty(session.state.sessionId) ? "" : UUID.nameUUIDFromBytes(session.state.sessionId.getBytes()).toString();
                    entry.uuid = TextUtils.isEmpty(entry.uuid) ? UUID.randomUUID().toString() : entry.uuid;
                    entry.type = 3;
                }
                // Total traffic in KB, used only for the log line. For example, 1,048,576 bytes in
                // all give 1024.0.
                float totalKb = (entry.callLog.wifiTxIn + entry.callLog.wifiTxOut + entry.callLog.mobileTxIn + entry.callLog.mobileTxOut) / 1024.0f;
                FileLogger.info("session stopped: " + session.state.sessionId + ", peer: " + entry.senderId + ", txOutMobile:" + entry.callLog.mobileTxOut
                        + ", txInMobile:" + entry.callLog.mobileTxIn + ", txOutWifi:" + entry.callLog.wifiTxOut + ", txInWifi:" + entry.callLog.wifiTxIn
                        + ", totalTx:" + totalKb + "KB, duration:" + entry.duration / 1000.0f + " s");
                reportCallEnd(getId(), entry, reason, subReason);
                session.saveCallLog(entry);
                // Any transport reset during the call broadcasts a UDP probe refresh after the log
                // is saved.
                if (entry.callLog.resetCount > 0) {
                    Intent intent = new Intent();
                    intent.setAction("dalveno.action.svc.scex.refresh");
                    intent.putExtra("probe", "udp");
                    intent.putExtra("trigger", getClass().getName());
                    BroadcastHelper.sendBroadcast(intent);
                }
            }
            // The wake lock is released and the tone is played on every exit, not just toward
            // idle.
            releaseWakeLock();
            CallRinger.playBusyTone(isInvitor);
        }
    }

    // state id 5
    public class HoldState extends CallState {
        /**
         * lastEvent is the last PayloadCall seen in this state, and onExit builds its record from
         * it. localHid is this account's login number. enterTime is the uptime at entry, used for
         * the duration.
         */
        PayloadCall lastEvent = null;
        String localHid = "";
        long enterTime = -1;

        public HoldState(CallStateMachine sm) {
            super("hold", 5, sm);
        }

        @Override
        public boolean handleMessage(Message msg) {
            FileLogger.info(name + " handle message : " + EventCodes.describe(msg.what) + ", mCurrentState.sessionId=" + session.state.sessionId);
            // Messages without a PayloadCall, such as timers and UI toggles, are consumed without
            // effect while in hold.
            if (msg.obj == null || !(msg.obj instanceof PayloadCall)) {
                return true;
            }
            // Overwritten by every payload, so onExit classifies the call from the latest one.
            lastEvent = (PayloadCall) msg.obj;
            LoginEntry loginEntry = session.loginEntry;
            if (loginEntry != null) {
                localHid = loginEntry.phoneNumber;
            }
            switch (msg.what) {
                case 10002: {
                    String sessionId = session.state.sessionId;
                    // An invite for a different call gets busy. An invite addressed to this
                    // account is also logged below as type 4, the record type the called state
                    // writes.
                    if (lastEvent != null && sessionId != null && !sessionId.equals(lastEvent.callId)) {
                        lastEvent.infoCallId = session.state.sessionId;
                        lastEvent.peer = session.state.peerNumber;
                        lastEvent.holdBy = "evbenex";
                        session.sendBusy(lastEvent);
                    }
                    if (localHid.equals(lastEvent.to)) {
                        MessageEntry callEntry = new MessageEntry();
                        String uuid = sessionId;
                        uuid = TextUtils.isEmpty(uuid) ? "" : UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
                        callEntry.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
                        callEntry.direction = lastEvent.action;
                        callEntry.timestamp = lastEvent.timestamp;
                        callEntry.duration = 0;
                        callEntry.callLog.reason = lastEvent.reason;
                        callEntry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        callEntry.senderHid = callEntry.senderId;
                        callEntry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        callEntry.type = 4;
                        callEntry.mimeType = "audio/x-evbenex-voice-call";
                        callEntry.callLog.qualityIndex = session.state.qualityIndex;
                        session.saveCallLog(callEntry);
                    }
                    return true;
                }
                case 10013: {
                    return true;
                }
                case 10018: {
                    // peer busy while held: save the outgoing record
                    PayloadCall lastEvent = (PayloadCall) msg.obj;
                    // Only calls addressed to this account are logged as type 2 when the peer is
                    // busy.
                    if (localHid.equals(lastEvent.to)) {
                        MessageEntry callEntry = new MessageEntry();
                        callEntry.uuid = UUID.randomUUID().toString();
                        callEntry.direction = lastEvent.action;
                        callEntry.timestamp = lastEvent.timestamp;
                        callEntry.duration = 0;
                        callEntry.callLog.reason = lastEvent.reason;
                        callEntry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        callEntry.senderHid = session.state.selfHid;
                        callEntry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        callEntry.type = 2;
                        callEntry.mimeType = "audio/x-evbenex-voice-call";
                        callEntry.callLog.qualityIndex = session.state.qualityIndex;
                        session.saveCallLog(callEntry);
                    }
                    return true;
                }
                case 10023: {
                    FileLogger.info("it seems peer offline: but in hold state, no action performed");
                    return true;
                }
                case 10030: {
                    return true;
                }
                case 10031: {
                    FileLogger.info("leave client hold state");
                    requestState("idle", msg.what);
                    return true;
                }
                case 10032: {
                    FileLogger.info("received transport reset");
                    return true;
                }
                default: {
                    // Any other payload whose state is in SessionManager.terminationStates ends
                    // hold. Non-terminal ones are only logged.
                    if (lastEvent != null && SessionManager.terminationStates.contains(lastEvent.state)) {
                        FileLogger.info("leave client hold state");
                        requestState("idle", msg.what);
                        return true;
                    }
                    FileLogger.info("ignore message: " + msg.what + " - " + EventCodes.describe(msg.what));
                    return true;
                }
            }
        }

        @Override
        public void onEnter() {
            FileLogger.info(name + " enter");
            // enterTime is taken before super.onEnter, so the duration includes the listener
            // callback.
            enterTime = SystemClock.uptimeMillis();
            super.onEnter();
        }

        @Override
        public void onExit() {
            super.onExit();
            FileLogger.info(name + " exit");
            // The type depends on the last payload's state and on whether this account is its
            // sender. For END with inviterFlag 1, our own call gives type 1 and otherwise type 3;
            // for other inviterFlag values the pair is mirrored. CANCEL gives 2 from us and 4
            // otherwise, REJECT gives 4 from us and 2 otherwise, and any other state leaves type
            // unset.
            if (toState.getId() == 1) {
                MessageEntry entry = new MessageEntry();
                entry.uuid = UUID.randomUUID().toString();
                entry.direction = lastEvent.action;
                entry.timestamp = lastEvent.timestamp;
                // Uptime since entering hold. For example, entering at 50,000 and exiting at
                // 80,000 gives 30,000 ms.
                entry.duration = SystemClock.uptimeMillis() - enterTime;
                entry.callLog.reason = lastEvent.reason;

                if (lastEvent.state.equals("END")) {
                    if (lastEvent.inviterFlag == 1) {
                        if (localHid.equals(lastEvent.from)) {
                            entry.type = 1;
                            entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.to);
                            entry.senderHid = TextUtils.isEmpty(session.state.selfHid) ? PhoneNumberHelper.internationalNumberToHid(lastEvent.from) : session.state.selfHid;
                            entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        } else {
                            String uuid = session.state.sessionId;
                            // Incoming-side records use the name-based uuid from the session id,
                            // matching the other states' incoming records.
                            uuid = TextUtils.isEmpty(uuid) ? "" : UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
                            entry.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
                            entry.type = 3;
                            entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                            entry.senderHid = entry.senderId;
                            entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        }
                    } else {
                        if (localHid.equals(lastEvent.from)) {
                            String uuid = session.state.sessionId;
                            uuid = TextUtils.isEmpty(uuid) ? "" : UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
                            entry.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
                            entry.type = 3;
                            entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.to);
                            entry.senderHid = entry.senderId;
                            entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        } else {
                            entry.type = 1;
                            entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                            entry.senderHid = TextUtils.isEmpty(session.state.selfHid) ? PhoneNumberHelper.internationalNumberToHid(lastEvent.to) : session.state.selfHid;
                            entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        }
                    }
                } else if (lastEvent.state.equals("CANCEL")) {
                    if (localHid.equals(lastEvent.from)) {
                        entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.to);
                        entry.senderHid = TextUtils.isEmpty(session.state.selfHid) ? PhoneNumberHelper.internationalNumberToHid(lastEvent.from) : session.state.selfHid;
                        entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        entry.type = 2;
                    } else {
                        String uuid = session.state.sessionId;
                        uuid = TextUtils.isEmpty(uuid) ? "" : UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
                        entry.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
                        entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        entry.senderHid = entry.senderId;
                        entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        entry.type = 4;
                    }
                } else if (lastEvent.state.equals("REJECT")) {
                    if (localHid.equals(lastEvent.from)) {
                        String uuid = session.state.sessionId;
                        uuid = TextUtils.isEmpty(uuid) ? "" : UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
                        entry.uuid = TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid;
                        entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.to);
                        entry.senderHid = entry.senderId;
                        entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.to);
                        entry.type = 4;
                    } else {
                        entry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                        entry.senderHid = TextUtils.isEmpty(session.state.selfHid) ? PhoneNumberHelper.internationalNumberToHid(lastEvent.to) : session.state.selfHid;
                        entry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.to);
                        entry.type = 2;
                    }
                }
                entry.mimeType = "audio/x-evbenex-voice-call";
                entry.callLog.qualityIndex = session.state.qualityIndex;
                reportCallEnd(getId(), entry, reason, subReason);
                session.saveCallLog(entry);
            }
        }
    }

    /**
     * State id 1. entered is false until the first onEnter, which the machine's start triggers, so
     * the end-of-call work is skipped at start-up. idleSinceMillis is the uptime of the latest
     * entry.
     */
    public class IdleState extends CallState {

        boolean entered = false;
        long idleSinceMillis = -1;

        public IdleState(CallStateMachine sm) {
            super("idle", 1, sm);
            entered = false;
            idleSinceMillis = SystemClock.uptimeMillis();
        }

        @Override
        public boolean handleMessage(Message msg) {
            FileLogger.info(name + " handle message : " + EventCodes.describe(msg.what) + ", mCurrentState.sessionId=" + session.state.sessionId);
            switch (msg.what) {
                case 10002: {
                    FileLogger.info("starting incoming call ...");
                    PayloadCall state = (PayloadCall) msg.obj;
                    // An unsupported app id is answered with sendAppMiss, and the state stays
                    // idle.
                    if (!MessageTypes.isValidType(state.action)) {
                        FileLogger.error("Unsupported appid: " + state.action);
                        session.sendAppMiss(state.from, state.callId, state.action.intValue());
                        return true;
                    }
                    // call sent from another device of the same user
                    LoginEntry loginEntry = session.loginEntry;
                    // An invite sent from this account's own number, meaning another device, moves
                    // this device to hold instead of ringing.
                    if (loginEntry != null && loginEntry.phoneNumber.equals(state.from)) {
                        FileLogger.info("received a call message from another device, entering hold: " + state.getRawText());
                        requestState("hold", msg.what);
                        return true;
                    }
                    // While peerAlive is still true the invite is dropped, so a second call cannot
                    // replace a live one.
                    if (session.state.peerAlive) {
                        FileLogger.error("Error: another session in progress. ignore current");
                        return true;
                    }
                    // clearSession runs before the peer's version, OS and UDP server are stored,
                    // so these belong to the new call.
                    session.clearSession();
                    session.state.peerVersion = state.clientVersion;
                    session.state.peerOs = state.os;
                    session.state.udpServer = state.udpServer;
                    // accept locally, send ringing to server
                    session.state.peerAlive = true;
                    // sendRinging returns the tunnel id, and an empty result counts as failure.
                    // peerAlive was set before this call, so called can later accept without
                    // seeing a ring.
                    String tunnelId = session.sendRinging(state);
                    long sinceIdle = SystemClock.uptimeMillis() - idleSinceMillis;
                    // If idle was entered less than 1 s ago, the machine's thread sleeps 5 s. For
                    // example, an invite 400 ms after the previous call ended waits 5 s, and no
                    // other event is handled meanwhile.
                    if (sinceIdle < 1000) {
                        FileLogger.info("enter idle in last " + sinceIdle + " ms, wait more ...");
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            // ignored
                        }
                    }
                    if (!TextUtils.isEmpty(tunnelId)) {
                        session.state.udpServer = state.udpServer;
                        Context context = AppContext.getContext();
                        Intent intent = new Intent();
                        intent.setAction("dalveno.actions.SESSION_ACTIONS");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 21003);
                        intent.putExtra("dalveno.intent.extra.SESSION_PEER_HID", session.state.peerHid);
                        intent.putExtra("dalveno.intent.extra.SESSION_SENDER_HID", session.state.senderHid);
                        // The app id sent to the UI is the requested one from callOptions when
                        // MessageTypes accepts it; otherwise the session's appId is used.
                        int requestedAppId = session.state.callOptions.requestedAppId;
                        intent.putExtra("dalveno.intent.extra.SESSION_APP_ID", MessageTypes.isValidType(requestedAppId) ? requestedAppId : session.state.appId);
                        intent.putExtra("dalveno.intent.extra.SESSION_ID", session.state.sessionId);
                        intent.putExtra("intent.extra.speed_time", state.timeOffset);
                        intent.putExtra("intent.extra.speed_type", "sTCalled");
                        session.dispatchIntent(intent, true);
                        FileLogger.debug("launch call activity for beCalled ...");
                        // start tunnels
                        CircularDeque<String> udpServers = session.state.callOptions.udpServers;
                        // Uses the same tunnel choice as for ringing in calling, but keyed by the
                        // tunnel id returned from sendRinging.
                        if (udpServers != null && !udpServers.isEmpty()) {
                            addressResolver.startTunnel(2, tunnelId, udpServers);
                        } else {
                            CircularDeque<String> defaults = new CircularDeque<String>();
                            defaults.add(state.udpServer);
                            addressResolver.startTunnel(1, tunnelId, defaults);
                        }
                        // start voice
                        startVoiceSession();
                        requestState("called", msg.what);
                    } else {
                        // On failure the tunnel for the session is stopped and the session is
                        // cleared, and the state stays idle.
                        addressResolver.stopTunnel(session.state.sessionId);
                        session.clearSession();
                    }
                    return true;
                }
                case 10001: {
                    FileLogger.info("starting outgoing call ...");
                    // For this event the payload is an Intent, not a PayloadCall. A missing intent
                    // or an empty peer hid ends the request with no effect.
                    Intent intent = (Intent) msg.obj;
                    String peerHid = intent == null ? null : intent.getStringExtra("session.extra.PEER_HID");
                    if (TextUtils.isEmpty(peerHid)) {
                        FileLogger.info("idle starting outgoing call failed, peer hid is empty : " + peerHid);
                        return true;
                    }
                    boolean fromOctopus = intent != null ? intent.getBooleanExtra("intent.extra.call.from.octopus", false) : false;
                    // outgoing request
                    Context context = AppContext.getContext();
                    Intent outIntent = new Intent();
                    outIntent.setAction("dalveno.actions.SESSION_ACTIONS");
                    outIntent.setPackage(context.getPackageName());
                    outIntent.putExtra("dalveno.intent.extra.SESSION_ACTION", 21002);
                    outIntent.putExtra("dalveno.intent.extra.SESSION_PEER_HID", peerHid);
                    outIntent.putExtra("dalveno.intent.extra.SESSION_APP_ID", msg.arg1);
                    outIntent.putExtra("intent.extra.call.from.octopus", fromOctopus);
                    // intent is not null at this point, because an empty peer hid already returned
                    // above.
                    outIntent.putExtra("dalveno.intent.extra.SESSION_PARAMS", intent.toUri(0));
                    session.sendToUi(outIntent);
                    // clearSession runs after the UI intent and before the invite. The invite
                    // result then decides the transition.
                    session.clearSession();
                    if (!TextUtils.isEmpty(session.sendInvite(peerHid, msg.arg1, null))) {
                        // The 40-second no-ring timeout is posted before the transition;
                        // CallingState handles it. When sendInvite returns an empty id, neither
                        // the timer nor the transition happens.
                        sendMessageDelayed(10015, 40 * 1000);
                        requestState("calling", msg.what);
                    }
                    return true;
                }
                case 10007: {
                    FileLogger.info("peer cancelled: already in idle state, no action performed");
                    // call sent from another device was cancelled: save it as a cancelled outgoing record
                    LoginEntry loginEntry = session.loginEntry;
                    if (loginEntry != null) {
                        String localHid = loginEntry.phoneNumber;
                        PayloadCall lastEvent = (PayloadCall) msg.obj;
                        // A cancel from this account's own number is saved as a type 2 outgoing
                        // record from another device. Other cancels are ignored.
                        if (localHid.equals(lastEvent.from)) {
                            MessageEntry callEntry = new MessageEntry();
                            callEntry.uuid = UUID.randomUUID().toString();
                            callEntry.direction = lastEvent.action;
                            callEntry.timestamp = lastEvent.timestamp;
                            callEntry.duration = 0;
                            callEntry.callLog.reason = lastEvent.reason;
                            callEntry.senderId = PhoneNumberHelper.internationalNumberToHid(lastEvent.to);
                            callEntry.senderHid = session.state.selfHid;
                            callEntry.callLog.senderHid = PhoneNumberHelper.internationalNumberToHid(lastEvent.from);
                            callEntry.type = 2;
                            callEntry.mimeType = "audio/x-evbenex-voice-call";
                            callEntry.callLog.qualityIndex = session.state.qualityIndex;
                            session.saveCallLog(callEntry);
                        }
                    }
                    return true;
                }
                case 10023: {
                    FileLogger.info("peer offline: already in idle state, no action performed");
                    return true;
                }
                case 10030: {
                    FileLogger.info("entering hold state for: " + msg.obj);
                    requestState("hold", msg.what);
                    return true;
                }
                case 10031: {
                    return true;
                }
                default: {
                    FileLogger.info("ignore event during idle: " + msg.what);
                    // An unexpected payload whose state is not in terminationStates is answered
                    // with a cancel of value 6, so the sender does not wait.
                    if (msg.obj != null && msg.obj instanceof PayloadCall) {
                        PayloadCall state = (PayloadCall) msg.obj;
                        if (!SessionManager.terminationStates.contains(state.state)) {
                            session.sendCancelTo(6, state);
                        }
                    }
                    return true;
                }
            }
        }

        @Override
        public void onEnter() {
            super.onEnter();
            FileLogger.info(name + " enter");
            // These values are read before session.clearSession(), so the intent below reports the
            // call that just ended. extraJson is the report that reportCallEnd stored when the
            // previous state exited.
            boolean isInvitor = session.state.isInvitor;
            int jitterPer = session.state.qualityIndex;
            long maxJitter = session.state.maxJitter;
            addressResolver.stopTunnel(session.state.sessionId);
            JSONObject extraJson = session.extraJson;
            session.clearSession();
            // Skipped on the first entry at start-up. After that, action 21001 tells the UI the
            // call ended, with the reason and quality data.
            if (entered) {
                Context context = AppContext.getContext();
                Intent intent = new Intent();
                intent.setAction("dalveno.actions.SESSION_ACTIONS");
                intent.setPackage(context.getPackageName());
                intent.putExtra("dalveno.intent.extra.SESSION_ACTION", 21001);
                intent.putExtra("dalveno.intent.extra.SESSION_REASON", reason);
                intent.putExtra("dalveno.intent.extra.SESSION_IS_INVITOR", isInvitor);
                intent.putExtra("dalveno.intent.extra.SESSION_JITTER_PER", jitterPer);
                intent.putExtra("dalveno.intent.extra.SESSION_MAX_JITTER", maxJitter);
                if (extraJson != null) {
                    intent.putExtra("dalveno.intent.extra.SESSION_CALL_LOG_JSON", extraJson.toString());
                }
                session.dispatchIntent(intent, true);
                FileLogger.debug("launch call activity for shutdown, reason: " + reason + ", Events: " + EventCodes.describe(reason) + ", isInvitor: " + isInvitor);
                // release resources
                stopVoiceSession();
                // dump record
                FileLogger.info("Dump last 20 state transition ...");
                Iterator iterator = getTransitionLog().iterator();
                while (iterator.hasNext()) {
                    FileLogger.info("State: " + iterator.next());
                }
                FileLogger.info("Dump state transition, done");
            }
            // Resets the toggles and the idle time. The idle time is what the 1-second check
            // before ringing in 10002 measures against.
            entered = true;
            handsFree = false;
            micMuted = false;
            idleSinceMillis = SystemClock.uptimeMillis();
            cancelWakeLockChecker();
        }

        @Override
        public void onExit() {
            // Leaving idle starts the wake-lock trio: a fresh lock, the 2-second feeder for
            // calling and called, and the 3-second check that releases the lock after 30 s without
            // packets.
            acquireWakeLock();
            postWakeLockChecker();
            scheduleWakeLockCheck();
        }
    }

    /**
     * Base for the five states. It holds the name used as the map key, the numeric id used in
     * checks and logs, and it keeps currentState and the listener in step with transitions.
     */
    public abstract class CallState extends BaseState {

        final String name;
        final int id;
        final CallStateMachine owner;

        public CallState(String name, int id, CallStateMachine owner) {
            this.name = name;
            this.id = id;
            this.owner = owner;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // An event code that no subclass case caught sends the call to idle with the current
            // reason, which is not the code just received. Action codes in PortRange are logged
            // and consumed.
            if (EventCodes.isEventCode(msg.what)) {
                FileLogger.error("Unexpected event: " + EventCodes.describe(msg.what) + ", goto idle state");
                requestState("idle", reason);
                return true;
            }
            if (PortRange.isInRange(msg.what)) {
                FileLogger.error("unhandled actions: " + msg.what);
                return true;
            }
            return super.handleMessage(msg);
        }

        @Override
        public void onEnter() {
            FileLogger.info("Entering state: [" + name + "], next: [" + toState.getName2() + "]");
            currentState = this;
            CallStateListener listener = CallStateMachine.this.listener;
            if (listener != null) {
                listener.onStateEnter(
                        session.state.peerHid,
                        session.state.sessionId,
                        session.state.appId,
                        this.getId(),
                        (null != fromState ? fromState.getId() : -1),
                        reason
                );
            }
        }

        @Override
        public void onExit() {
            FileLogger.info("Exiting state: [" + name + "], next: [" + toState.getName2() + "]");
            currentState = null;
            CallStateListener listener = CallStateMachine.this.listener;
            if (listener != null) {
                listener.onStateExit(
                        session.state.peerHid,
                        session.state.sessionId,
                        session.state.appId,
                        this.getId(),
                        (null != fromState ? fromState.getId() : -1),
                        reason
                );
            }
        }

        @Override
        public String getName2() {
            return name;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Both callbacks receive the session's peer hid, session id and app id as they are at that
     * moment. newState is the id of the state entering or exiting, and oldState is fromState's id,
     * or -1.
     */
    public interface CallStateListener {
        public void onStateEnter(String peer, String sessionId, int appId, int newState, int oldState, int reason);

        public void onStateExit(String peer, String sessionId, int appId, int newState, int oldState, int reason);
    }

}
