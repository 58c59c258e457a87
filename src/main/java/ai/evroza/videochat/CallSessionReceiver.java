/*
 * Receives call engine callbacks as a single SessionMonitor.Stub instance. Session state, sample,
 * quality and message reports are forwarded to one optional pass-through listener, and any
 * Throwable it raises is logged and swallowed. State changes also trigger a short vibration.
 * reportIntent moves intent handling to the main thread, where handleIntent switches on the
 * session action extra to close or launch DalvenoCallActivity, record the peer's OS and version,
 * report analytics events, store call log entries and post notifications. Any intent that gets
 * past that step is then handed to BroadcastHelper. The static callingShown and calledShown flags
 * record that the calling or called screen was requested.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;

import java.net.URISyntaxException;

public class CallSessionReceiver extends SessionMonitor.Stub {
    /**
     * The instance is created eagerly and returned by getInstance. The pass-through listener is
     * stored on it, so all callers share one listener.
     */
    private static final CallSessionReceiver INSTANCE = new CallSessionReceiver();

    /**
     * Set to true when action 21002 or 21003 is handled. Nothing in this class resets either flag
     * to false.
     */
    public static boolean callingShown = false;
    public static boolean calledShown = false;

    public static CallSessionReceiver getInstance() {
        return INSTANCE;
    }

    /**
     * In Android's vibrator pattern layout this means no initial delay followed by 100 ms of
     * vibration. It is played once, because the repeat index passed with it is -1.
     */
    static long[] VIBRATE_PATTERN = new long[]{0, 100};


    /**
     * Only one listener is kept: setting another replaces it, and null turns forwarding off.
     */
    SessionMonitor passThroughListener = null;
    public void setPassThroughListener(SessionMonitor listener) {
        passThroughListener = listener;
    }

    @Override
    public void reportCallInfo(String peerHid, String sessionId, int appType, int sessionState, int prevState, int endReason) {
        FileLogger.info("session changed: " + sessionId
                + ", appId=" + appType
                + ", state=" + sessionState
                + ", oldState=" + prevState
                + ", reason=" + endReason);
        // The listener runs inside a catch-all, so a failure in it neither reaches the call engine
        // nor skips the vibration below.
        if (passThroughListener != null) {
            try {
                passThroughListener.reportCallInfo(peerHid,
                        sessionId, appType, sessionState, prevState, endReason);
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("error pass-through session"
                        + " state", t);
            }
        }
        vibrateOnSession(peerHid, sessionState);
    }

    @Override
    public void reportSamples(String peerHid, String sessionId, long timeStamp, double[] samples) {
        // Samples are passed only to the pass-through listener. Without one they are discarded.
        if (passThroughListener != null) {
            try {
                passThroughListener.reportSamples(peerHid, sessionId, timeStamp, samples);
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("error pass-through session"
                        + " state", t);
            }
        }
    }


    @Override
    public void reportQuality(String peerHid, String sessionId, int appType, long sentAudio, long recvAudio, long timeStamp, int bandwidth, float quality) {
        // Quality reports are only forwarded. This class keeps no quality state of its own.
        if (passThroughListener != null) {
            try {
                passThroughListener.reportQuality(peerHid, sessionId, appType, sentAudio, recvAudio, timeStamp, bandwidth, quality);
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("error pass-through session"
                        + " state", t);
            }
        }
    }

    @Override
    public void reportMessage(String message) {
        // Messages are likewise forwarded only when a listener is set.
        if (passThroughListener != null) {
            try {
                passThroughListener.reportMessage(message);
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("error pass-through audio"
                        + " volume", t);
            }
        }
    }

    @Override
    public void reportIntent(final Intent intent) {

        // Intent handling starts activities and touches the UI, so it runs on the main thread. Any
        // Throwable is logged, so one bad intent cannot take down the main looper.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } catch (Throwable e) {
                    FileLogger.infoWithThrowable("error handling intent: " + intent, e);
                }
            }
        });

    }

    private void handleIntent(final Intent intent) {
        Context ctx = AppContext.getContext();

        // Only SESSION_ACTIONS intents are dispatched by action code. Keep-alive and every other
        // action fall straight through to the broadcast at the end.
        String action1 = intent.getAction();
        if ("dalveno.actions.SESSION_ACTIONS".equals(action1)) {
            Context context = AppContext.getContext();
            // A missing action extra defaults to -1. That value matches no case, so only the
            // broadcast runs.
            final int sessionAction = intent.getIntExtra("dalveno.intent.extra.SESSION_ACTION", -1);

            switch (sessionAction) {
                case 21001: {
                    FileLogger.info("request close session ui: " + sessionAction);
                    // The call log is handled first. The close request then reaches the call
                    // activity only when it exists and is not already finishing.
                    CallIntentHelper.handleSessionCallLog(intent);
                    DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
                    if (activity != null && !activity.isFinishing()) {
                        activity.handleSessionEnd(sessionAction, intent);
                    }
                    CallStateTracker.pingNotificationService();
                }
                break;
                case 21002: {
                    // The flag is set before the screen is launched, so it stays true even if
                    // showCallingUi throws.
                    callingShown = true;
                    FileLogger.info("request show calling: " + sessionAction + ", " + intent);
                    showCallingUi(context, intent);
                    CallStateTracker.handleNotificationIntent(intent);
                }
                break;
                case 21003: {
                    calledShown = true;
                    FileLogger.info("request show called: " + sessionAction + ", " + intent);
                    // Unlike 21002, the called and in-call cases go through dispatchIncomingCall,
                    // which can skip the 21004 launch.
                    dispatchIncomingCall(intent, context, 21003);
                    CallStateTracker.handleNotificationIntent(intent);
                }
                break;
                case 21004: {
                    FileLogger.info("request show inCall: " + sessionAction + ", " + intent);
                    dispatchIncomingCall(intent, context, 21004);
                    CallStateTracker.handleNotificationIntent(intent);
                }
                break;
                case 24003: {
                    // Both invite cases first store the peer OS and version, with defaults for
                    // missing values, on a worker thread. They then report analytics.
                    recordPeerInfo(intent);
                    handleP2PInvite(ctx, intent);
                }
                break;
                case 24004: {
                    recordPeerInfo(intent);
                    handleInvitorInfo(ctx, intent);
                }
                break;
                case 24001: {
                    // the call log entry the call engine built when the session ended
                    final com.dalveno.library.entry.MessageEntry entry = (com.dalveno.library.entry.MessageEntry)
                            intent.getSerializableExtra("dalveno.intent.extra.SESSION_CALL_LOG_ENTRY");
                    // The entry is saved on a worker thread, and a missed-call notification
                    // follows only when saveMessage returns true.
                    if (entry != null) {
                        ThreadDispatcher.execute(new Runnable() {
                            @Override
                            public void run() {
                                MessageStore store = UserDataManager.getChatManager();
                                // type 4: an incoming call that was never answered
                                if (store != null && store.saveMessage(entry.senderId, entry) && entry.type == 4) {
                                    SessionNotifier.notifyMissedCall(entry.senderId);
                                }
                            }
                        });
                    }
                }
                break;
                case 24005: {
                    String peerHid = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_HID");
                    SessionNotifier.notifyConversation(peerHid, 10003);
                }
                break;
            }
        } else if ("dalveno.actions.ACTION_KEEP_ALIVE".equals(action1)) {
// nothing to do
        }

        // Reached for every intent unless a case above throws, whether or not any case matched. A
        // failure here only prints a stack trace.
        try {
            BroadcastHelper.dispatch(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing or empty extras become "unknown" and "0", so the CallManager setters never get null.
     * The values are copied into finals for the worker runnable and are dropped when no call
     * runtime manager exists.
     */
    private void recordPeerInfo(Intent intent) {
        String os = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_OS");
        if (TextUtils.isEmpty(os)) {
            os = "unknown";
        }
        String version = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_VERSION");
        if (TextUtils.isEmpty(version)) {
            version = "0";
        }
        final String osValue = os;
        final String versionValue = version;
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callManager = UserDataManager.getCallRuntimeManager();
                if (callManager != null) {
                    callManager.setCallPeerOs(osValue);
                    callManager.setCallPeerVer(versionValue);
                }
            }
        });
    }

    /**
     * Invalid peer ids and non-invitor sessions return without reporting anything. For an invitor,
     * the peer OS and version, defaulted as in recordPeerInfo, are put into the call context for
     * peerHid and reported as callResponsed with the session app id, or -1 when that extra is
     * absent.
     */
    private void handleInvitorInfo(Context ctx, Intent intent) {
        String peerHid = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_HID");
        if (AccountUtils.isInvalidAccount(peerHid)) {
            return;
        }

        boolean isInvitor = intent.getBooleanExtra("dalveno.intent.extra.SESSION_IS_INVITOR", false);
        if (isInvitor) {
            int appId = intent.getIntExtra("dalveno.intent.extra.SESSION_APP_ID", -1);

            String os = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_OS");
            if (TextUtils.isEmpty(os)) {
                os = "unknown";
            }
            String version = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_VERSION");
            if (TextUtils.isEmpty(version)) {
                version = "0";
            }

            Analytics.EventParams eventParams = Analytics.EventParams.create();
            eventParams.put("callPeerOS", os);
            eventParams.put("callPeerVer", String.valueOf(version));
            CallManager.putCallContext(peerHid, eventParams.getParams());
            CallManager.reportCallEvent("callResponsed", appId, eventParams.getParams());

            final String osValue = os;
            final String versionValue = version;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    CallManager callManager = UserDataManager.getCallRuntimeManager();
                    if (callManager != null) {
                        callManager.setCallPeerOs(osValue);
                        callManager.setCallPeerVer(versionValue);
                    }
                }
            });
        }
    }

    /**
     * Uses the same peer and invitor guards as handleInvitorInfo. The fresh parameter set is
     * passed through putCallContext for peerHid and then reported as the timed event callP2P with
     * the session app id.
     */
    private void handleP2PInvite(Context ctx, Intent intent) {
        String peerHid = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_HID");
        if (AccountUtils.isInvalidAccount(peerHid)) {
            return;
        }
        boolean isInvitor = intent.getBooleanExtra("dalveno.intent.extra.SESSION_IS_INVITOR", false);
        if (isInvitor) {
            int appId = intent.getIntExtra("dalveno.intent.extra.SESSION_APP_ID", -1);
            Analytics.EventParams p2pEventParams = Analytics.EventParams.create();
            CallManager.putCallContext(peerHid, p2pEventParams.getParams());
            CallManager.reportTimedCallEvent("callP2P", appId, 1L, p2pEventParams.getParams());
        }
    }



    /**
     * For 21004 the manual-close flag is read on a worker thread, and the launch then hops back to
     * the main thread. It is skipped only when a CallManager exists and reports a manual close.
     * Any other action launches at once on the calling thread, which is the main thread when
     * called from handleIntent.
     */
    void dispatchIncomingCall(final Intent intent, final Context context, final int sessionAction) {
        if (sessionAction == 21004) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    CallManager callManager = UserDataManager.getCallRuntimeManager();
                    if (callManager != null && callManager.isManualCloseCall()) {
                        return;
                    } else {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                launchCallActivity(intent, context, sessionAction);
                            }
                        });
                    }
                }
            });
        } else {
            launchCallActivity(intent, context, sessionAction);
        }
    }

    /**
     * Builds the launch intent for the outgoing calling screen. A non-empty SESSION_PARAMS extra
     * is parsed as a URI-encoded intent and its extras are merged in. An empty or unparsable value
     * is only logged, so the screen still opens with just the peer id, startup type and call type.
     */
    void showCallingUi(Context context, Intent intent) {
        String peerHid = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_HID");
        int appId = intent.getIntExtra("dalveno.intent.extra.SESSION_APP_ID", -1);
        String extra = intent.getStringExtra("dalveno.intent.extra.SESSION_PARAMS");
        Intent dataIntent = null;
        try {
            if (TextUtils.isEmpty(extra)) {
                FileLogger.info("show calling ui extra is empty!!!!!!!!!!!!!!!!");
            } else {
                dataIntent = Intent.parseUri(extra, 0);
            }
        }catch (URISyntaxException e){
            FileLogger.infoWithThrowable("parse call extra error!!!!!" + extra , e);
        }

        if (dataIntent != null) {
            // The chatfun_list extra is removed so that putExtras below does not copy it into the
            // launch intent.
            if (dataIntent.hasExtra("intent.extra.call.chatfun_list")){
                boolean funListShown = dataIntent.getBooleanExtra("intent.extra.call.chatfun_list", false);
                dataIntent.removeExtra("intent.extra.call.chatfun_list");
            }
        }


        Intent showCallingUiIntent = new Intent(context, DalvenoCallActivity.class);
        showCallingUiIntent.putExtra("intent.extra.peer_hid", peerHid);
        showCallingUiIntent.putExtra("intent.extra.startup_type", "intent.extra.startup.calling");

        if (dataIntent != null) {
            showCallingUiIntent.putExtras(dataIntent);
        }

        // App id 7 opens a video call screen. Every other id, including -1 for a missing extra, is
        // treated as a phone call.
        switch (appId) {
            case 7: {
                showCallingUiIntent.putExtra("intent.extra.type", "type.video");
            }
            break;
            default: {
                showCallingUiIntent.putExtra("intent.extra.type", "type.phone");
                break;
            }
        }

        // A live top activity starts the screen itself, followed by the page animation. Otherwise
        // the application context is used, and Android requires FLAG_ACTIVITY_NEW_TASK to start an
        // activity from it.
        showCallingUiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Activity topActivity = DalvenoContainerActivity.getTopActivity();
        if (topActivity == null || topActivity.isFinishing()) {
            showCallingUiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(showCallingUiIntent);
        } else {
            topActivity.startActivity(showCallingUiIntent);
            PageAnimation.pageStartUp(topActivity);
        }
    }

    /**
     * Builds the DalvenoCallActivity intent for an incoming or ongoing session from the session
     * extras, then starts it through the given context.
     */
    void launchCallActivity(Intent intent, Context context, int sessionAction) {
        String peerHid = intent.getStringExtra("dalveno.intent.extra.SESSION_PEER_HID");
        int appId = intent.getIntExtra("dalveno.intent.extra.SESSION_APP_ID", -1);
        String sessionId = intent.getStringExtra("dalveno.intent.extra.SESSION_ID");
        String senderHid = intent.getStringExtra("dalveno.intent.extra.SESSION_SENDER_HID");

        // Records whether music was playing and, if it was, requests transient audio focus. This
        // runs only while musicWasActive is false, so once it has been set to true, later launches
        // leave it and the focus request alone.
        AudioManager amanager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(amanager != null && !CallHelper.musicWasActive){
            CallHelper.musicWasActive = amanager.isMusicActive();
            if (CallHelper.musicWasActive) {
                amanager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }



        Intent callIntent = new Intent(context, DalvenoCallActivity.class);
        callIntent.putExtra("intent.extra.peer_hid", peerHid);
        callIntent.putExtra("intent.extra.session_id", sessionId);
        callIntent.putExtra("intent.extra.sender_hid", senderHid);

        // Speed extras are copied only when present. The elapsedRealtime default is used only if
        // the speed_time extra exists but cannot be read as a long.
        if (intent.hasExtra("intent.extra.speed_type")) {
            callIntent.putExtra("intent.extra.speed_type", intent.getStringExtra("intent.extra.speed_type"));
        }

        if (intent.hasExtra("intent.extra.speed_time")) {
            callIntent.putExtra("intent.extra.speed_time", intent.getLongExtra("intent.extra.speed_time", SystemClock.elapsedRealtime()));
        }

        // Only 21003 and 21004 set a startup type. Any other action leaves that extra unset.
        switch (sessionAction) {
            case 21003:
                callIntent.putExtra("intent.extra.startup_type", "intent.extra.startup.called");
                break;
            case 21004:
                callIntent.putExtra("intent.extra.startup_type", "intent.extra.startup.inCall");
                break;
            default:
                break;
        }

        // Unlike showCallingUi, an unknown app id here adds no type extra at all. For example, -1
        // gets none, while 4 gets type.drawing.
        switch (appId) {
            case 1: {
                callIntent.putExtra("intent.extra.type", "type.phone");
            }
            break;
            case 7: {
                callIntent.putExtra("intent.extra.type", "type.video");
            }
            break;
            case 4: {
                callIntent.putExtra("intent.extra.type", "type.drawing");
            }
            break;
            default: {
                break;
            }
        }
        // The PTT extra is always forwarded, as 0 when it is absent.
        callIntent.putExtra("dalveno.intent.extra.SESSION_START_PTT", intent.getIntExtra("dalveno.intent.extra.SESSION_START_PTT", 0));
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TOP removes activities
        // stacked above an existing DalvenoCallActivity in its task.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
        // For an incoming call, an existing call activity that is still closing after the last
        // call stays open for the new intent.
        if (21003 == sessionAction) {
            if (activity != null && !activity.isFinishing()) {
                activity.cancelScheduledClose();
            }
        }
        context.startActivity(callIntent);

        FileLogger.info("starting CallActivity for dalveno session");
    }

    /**
     * The CallsVibrateSwitch setting counts as on when it has never been stored. States 1, 3 and 4
     * always vibrate. State 2 vibrates only when the peer is not a ContactStore special account,
     * and any other state, such as 0 or 5, never vibrates.
     */
    private void vibrateOnSession(String peerHid, int sessionState) {
        // MODE_MULTI_PROCESS makes the preferences reload when another process has changed the
        // file, so the switch is read fresh on each state change.
        SharedPreferences sharedPrefs = AppContext.getContext().getSharedPreferences("CallsSet", Context.MODE_MULTI_PROCESS);
        boolean allowVibration = sharedPrefs.getBoolean("CallsVibrateSwitch", true);
        if (allowVibration) {
            boolean isVipAccount = ContactStore.isSpecialAccount(peerHid);
            if (sessionState == 3
                    || (sessionState == 2 && !isVipAccount)
                    || sessionState == 4
                    || sessionState == 1) {
                VibratorHelper.getInstance().vibratePattern(VIBRATE_PATTERN, -1);
            }
        }
    }
}
