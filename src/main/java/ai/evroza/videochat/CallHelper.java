/*
 * Static helpers that connect call-starting screens to a remote VoipService obtained from
 * PushDispatcher and to the local call session held by the CallManager from UserDataManager. The
 * query methods ping the service's binder first, then ask it for the active peer, call and app
 * type codes, startup code, session id and sender, and return fixed defaults when the service is
 * missing or throws RemoteException. The start methods run contact, account and readiness checks,
 * then start a new call on the service, reopen the call screen for the same peer, or show a
 * snackbar when a different peer is already active. mapStartupType, parseStartupType and
 * mapCallType convert between integer codes and the string names that go into intents.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalveno.data.CallSessionEntry;
import com.dalveno.ui.DalvenoCallActivity;

public class CallHelper {

    public static long startTime = -1L;

    /**
     * Records whether music was playing when pauseBackgroundMusic first ran. Nothing in this class
     * sets it back to false, so once it is true, later calls skip both the music check and the
     * focus request.
     */
    public static boolean musicWasActive = false;

    /**
     * Returns null when the service is unreachable or the remote call fails. The start methods
     * treat an empty result as "no call in progress" and a non-empty one as the peer currently in
     * a call.
     */
    public static final String getActivePeer() {
        VoipService voip = getVoipService();
        if (null == voip) {
            return null;
        }

        try {
            return voip.getActivePeer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns -1 when there is no service or the call fails. mapCallType turns -1 into an empty
     * name, which makes resumeCallActivity give up.
     */
    public static int getCallTypeCode() {
        VoipService voip = getVoipService();
        if (null == voip) {
            return -1;
        }

        try {
            return voip.getCallType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Uses the same -1 fallback as getCallTypeCode, so getAppTypeName also yields an empty string
     * when the service is missing.
     */
    public static int getAppTypeCode() {
        VoipService voip = getVoipService();
        if (null == voip) {
            return -1;
        }

        try {
            return voip.getAppType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Falls back to 1, the code that parseStartupType uses for "no recognised startup" and that
     * mapStartupType turns into null. So a missing service looks the same as no session in
     * progress.
     */
    public static int getStartupCode() {
        VoipService voip = getVoipService();
        if (null == voip) {
            return 1;
        }

        try {
            return voip.getStartupType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * Returns an empty string, not null, when the service is missing or fails. ensureSessionActive
     * therefore tests it with TextUtils.isEmpty.
     */
    public static String getSessionId() {
        VoipService voip = getVoipService();
        if (null == voip) {
            return "";
        }

        try {
            return voip.getSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns null on failure. resumeCallActivity puts the value into its intent without checking
     * it.
     */
    public static String getSenderHid() {
        VoipService voip = getVoipService();
        if (null == voip) {
            return null;
        }

        try {
            return voip.getSenderHid();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inverse of mapStartupType: calling gives 2, called gives 3, inCall gives 4. An empty string
     * or any other text gives 1. For example, parseStartupType(mapStartupType(3)) returns 3, while
     * mapStartupType(1) is null and null parses back to 1.
     */
    public static final int parseStartupType(final String type) {
        if (TextUtils.isEmpty(type)) {
            return 1;
        }

        if (TextUtils.equals(type, EXTRA_STARTUP_CALLED)) {
            return 3;
        }

        if (TextUtils.equals(type, EXTRA_STARTUP_CALLING)) {
            return 2;
        }

        if (TextUtils.equals(type, EXTRA_STARTUP_INCALL)) {
            return 4;
        }

        return 1;
    }

    /**
     * Null unless the service reports startup code 2, 3 or 4.
     */
    public static final String getStartupName() {
        return mapStartupType(CallHelper.getStartupCode());
    }

    public static final String getCallTypeName() {
        return mapCallType(CallHelper.getCallTypeCode());
    }

    /**
     * Feeds the app type code through the same mapping as call types, so app code 7 also yields
     * TYPE_VIDEO.
     */
    public static final String getAppTypeName() {
        return mapCallType(CallHelper.getAppTypeCode());
    }

    /**
     * A proxy whose binder no longer answers pingBinder is treated like no service at all. Every
     * caller therefore takes its fallback path instead of hitting a dead binder.
     */
    private static VoipService getVoipService() {
        VoipService voip = PushDispatcher.getRemoteService();
        if (null != voip && voip.asBinder().pingBinder()) {
            return voip;
        }

        return null;
    }

    /**
     * Returns true only when three things hold: a local session entry exists, the service's
     * startup code is not 1, and the service reports a non-empty session id. In either failure
     * case that comes from the service, the local session is cleared so CallManager does not keep
     * a session the service no longer knows about.
     */
    public static final boolean ensureSessionActive() {
        // Must run off the UI thread, because it makes several blocking binder calls in a row.
        ThreadUtils.ensureNonUiThread();
        final CallSessionEntry cse = getCallSessionEntry();
        if (DebugFlags.enabled) {
            FileLogger.info("cse: " + cse);
        }

        if (null == cse) {
            return false;
        }

        int startupType = getStartupCode();
        // The service's view of the session wins over the local entry: a leftover local session is
        // dropped here.
        if (1 == startupType) {
            FileLogger.debug("svc said no session in progress: svc=" + startupType
                    + ", cse=" + cse.state);
            CallManager callRuntimeManager = UserDataManager.getCallRuntimeManager();
            if (null != callRuntimeManager) {
                callRuntimeManager.clearSession();
            }
            return false;
        }

        // Service reported a session active, then check the id.
        final String sessionId = getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            FileLogger.debug("svc said no session id found: svc=" + sessionId
                    + ", cse=" + cse.sessionId);
            CallManager callRuntimeManager = UserDataManager.getCallRuntimeManager();
            if (null != callRuntimeManager) {
                callRuntimeManager.clearSession();
            }

            return false;
        }

        if (1 == startupType) {
            return false;
        }

        return true;
    }

    /**
     * Compares against the local session's thread field, not against the service's active peer. A
     * null or empty peer never matches.
     */
    public static boolean isCurrentPeer(final String peer) {
        if (TextUtils.isEmpty(peer)) {
            return false;
        }

        final CallSessionEntry cse = getCallSessionEntry();
        if (null == cse) {
            return false;
        }

        return peer.equals(cse.thread);
    }

    public static String getSessionPeer() {
        final CallSessionEntry cse = getCallSessionEntry();
        if (null != cse) {
            return cse.thread;
        }

        return null;
    }

    /**
     * Gives the startup name for codes 2, 3 and 4. Code 1, and any unmapped code, gives null.
     */
    public static String getStartupExtra() {
        int startupType = getStartupCode();

        return 1 != startupType ? mapStartupType(startupType) : null;
    }

    /**
     * Maps the local session's appId through mapCallType. Any code other than 7, 4 or -1 therefore
     * reads as TYPE_PHONE.
     */
    public static String getSessionCallType() {
        final CallSessionEntry cse = getCallSessionEntry();
        if (null != cse) {
            return mapCallType(cse.appId);
        }

        return null;
    }

    /**
     * Returns null when UserDataManager has no CallManager yet. Every caller treats that the same
     * as having no session.
     */
    private static CallSessionEntry getCallSessionEntry() {
        CallManager mgr = UserDataManager.getCallRuntimeManager();

        if (DebugFlags.enabled) {
            FileLogger.info("Ensure call session entry : " + (mgr == null));
        }

        if (null == mgr) {
            return null;
        }

        return mgr.getSession();
    }

    public static void releaseCall() {
    }

    /**
     * Voice entry point that always asks to return to the conversation afterwards.
     */
    public static final boolean startVoiceCall(final Activity activity,
                                               final String peerHid) {
        return startVoiceCallChecked(activity, peerHid, true);
    }

    /**
     * Returns true only when a call was started or resumed synchronously. On a non-Wi-Fi network
     * with the prompt enabled, it shows a confirmation dialog and returns false. Any call then
     * starts later, from the dialog.
     */
    public static final boolean startVoiceCallChecked(final Activity activity,
                                                      final String peerHid,
                                                      final boolean backToConversation) {

        if (TextUtils.isEmpty(peerHid)) {
            return false;
        }

        if (null == activity || activity.isFinishing()) {
            return false;
        }

        boolean valid = true;

        // Any Throwable from the permission check, including a null window, is treated as "not
        // allowed" instead of propagating to the caller.
        try {
            valid = ContactHelper.checkContactAllowed(
                    activity.getWindow().getDecorView(), peerHid);
        } catch (Throwable t) {
            if (DebugFlags.enabled) {
                FileLogger.infoWithThrowable("Recover call, check permission error", t);
            }
            valid = false;
        }

        if (!valid) {
            return false;
        }

        // The checks run in order: contact permission, restricted account, unavailable account,
        // call readiness. The first one that fails ends the method, and the two account checks
        // show their own snackbar.
        if (AccountUtils.isRestricted(peerHid)) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                    R.string.k2,
                    -1);
            return false;
        }
        if (AccountManager2.isUnavailable(peerHid)) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                    R.string.b8h,
                    -1);
            return false;
        }

        if (!CallReadiness.checkCallReady(activity)) {
            return false;
        }

        // The active peer decides the branch: empty starts a new call, the same peer reopens the
        // running call screen, and a different peer is refused with a snackbar.
        final String activePeer = getActivePeer();
        FileLogger.info("active peer: " + activePeer + ", args: " + peerHid);
        if (TextUtils.isEmpty(activePeer)) {
            // Video support is checked only when starting a new call, not when resuming one.
            if (!VideoSupportUtils.isSupported()) {
                SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                        R.string.b_x,
                        -1);
                return false;
            }
            // The prompt appears only when the user has not disabled it and the device is not on
            // Wi-Fi. Otherwise the call starts at once.
            if (!UserDataManager.getUserSettings().isCallPromptDisabled() && !NetworkMonitor.isWifi()) {
                // The dialog is built on the main thread. The activity is checked again inside the
                // runnable because it may have finished before the runnable runs.
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (null != activity && !activity.isFinishing()) {
                            ViewGroup vg = (ViewGroup) LayoutInflater.from(activity).
                                    inflate(R.layout.ck, null);
                            final AppCompatCheckBox box = (AppCompatCheckBox)
                                    vg.findViewById(R.id.aaq);
                            ConfirmDialog confirm = new ConfirmDialog(activity);
                            confirm.setMessage(R.string.b1s);

                            confirm.setPositiveButton(R.string.b1x, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Confirming starts the call on an IO thread, because
                                    // startNewVideoCall makes a binder call. The "don't ask again"
                                    // box is saved only after that attempt.
                                    ThreadHelper.executeIo(new Runnable() {
                                        @Override
                                        public void run() {
                                            startNewVideoCall(activity, peerHid, backToConversation);
                                            if (box.isChecked()) {
                                                UserDataManager.getUserSettings().setCallPromptDisabled(true);
                                            }
                                        }
                                    });
                                }
                            });
                            confirm.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {

                                }
                            }, 3);
                            confirm.setCustomView(vg);
                            confirm.show();
                        }
                    }
                });


                // False here means "deferred to the dialog", not "refused".
                return false;
            }
            return startNewVideoCall(activity, peerHid, backToConversation);
        } else if (peerHid.equals(activePeer)) {
            // Reopens the existing call screen instead of starting a second call to the same peer.
            return resumeCallActivity(activity, peerHid);
        } else {
            // The message differs when the requested peer is a special account according to
            // ContactManager.isSpecialAccount.
            int msgResId = R.string.b08;
            if (ContactManager.isSpecialAccount(peerHid)) {
                msgResId = R.string.b09;
            }

            if (null != activity && !activity.isFinishing()) {
                SnackbarUtils.showSnackbar(
                        activity.findViewById(android.R.id.content),
                        msgResId,
                        -1);
            }

            return false;
        }
    }

    /**
     * Plain call with call type 1, which mapCallType names TYPE_PHONE. It is not treated as a tap,
     * and it returns to the conversation afterwards.
     */
    public static final boolean startCall(final Activity activity, final String peerHid) {
        return startCallWithType(activity, peerHid, 1, false, true);
    }

    /**
     * Same check order and branching as startVoiceCallChecked, but there is no video-support check
     * and no Wi-Fi prompt. An exception from checkContactAllowed is not caught here.
     */
    public static final boolean startCallWithType(final Activity activity,
                                                  final String peerHid,
                                                  final int callType,
                                                  final boolean fromTap,
                                                  final boolean backToConversation) {
        if (null == activity || activity.isFinishing()) {
            return false;
        }

        if (TextUtils.isEmpty(peerHid)) {
            return false;
        }

        // The permission check receives the content view, not the decor view used by
        // startVoiceCallChecked.
        if (!ContactHelper.checkContactAllowed(activity.findViewById(android.R.id.content), peerHid)) {
            return false;
        }
        if (AccountUtils.isRestricted(peerHid)) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                    R.string.k2,
                    -1);
            return false;
        }
        if (AccountManager2.isUnavailable(peerHid)) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content),
                    R.string.b8h,
                    -1);
            return false;
        }
        if (!CallReadiness.checkCallReady(activity)) {
            return false;
        }

        final String activePeer = getActivePeer();
        FileLogger.info("active peer: " + activePeer + ", args: " + peerHid);
        if (TextUtils.isEmpty(activePeer)) {
            // No octopus message id and not marked as an octopus call.
            return startNewCall(activity, peerHid, callType, null, fromTap, backToConversation, false);
        } else if (peerHid.equals(activePeer)) {
            return resumeCallActivity(activity, peerHid);
        } else {
            int msgResId = R.string.b08;
            if (ContactManager.isSpecialAccount(peerHid)) {
                msgResId = R.string.b09;
            }

            if (null != activity && !activity.isFinishing()) {
                SnackbarUtils.showSnackbar(
                        activity.findViewById(android.R.id.content),
                        msgResId,
                        -1);
            }

            return false;
        }
    }

    /**
     * Checks only the activity, the peer and call readiness, then always starts a new call. The
     * active peer is logged but not used to resume or refuse, and no permission or account checks
     * run.
     */
    public static final boolean startOctopusCall(final Activity activity, final String peerHid,
                                                 final int callType,
                                                 final String octopusMessageId,
                                                 final boolean isOctopusCall) {
        if (null == activity || activity.isFinishing()) {
            return false;
        }

        if (TextUtils.isEmpty(peerHid)) {
            return false;
        }

        if (!CallReadiness.checkCallReady(activity)) {
            return false;
        }

        final String activePeer = getActivePeer();
        FileLogger.info("[wq] Octopus active peer: " + activePeer + ", args: " + peerHid);
        // Passes fromTap false, so the activity is not finished, and backToConversation false.
        return startNewCall(activity, peerHid, callType, octopusMessageId, false, false, isOctopusCall);
    }

    /**
     * Rebuilds the launch intent for DalvenoCallActivity from the service's current state. It
     * fails when the startup code is not 2, 3 or 4, or when the call type code is -1. For example,
     * startup 4 with call type 7 sends startup name inCall and type TYPE_VIDEO.
     */
    private static boolean resumeCallActivity(final Activity activity, final String peerHid) {
        FileLogger.info("Voice Chat: peerAccount: " + peerHid);
        String state = getStartupName();
        if (TextUtils.isEmpty(state)) {
            FileLogger.info("state: " + state);
            return false;
        }

        String appId = getCallTypeName();
        if (TextUtils.isEmpty(appId)) {
            FileLogger.info("appId: " + appId);
            return false;
        }

        String senderHid = getSenderHid();
        String sessionId = getSessionId();

        // EXTRA_SPEED_TYPE is set to the recover value here, which tells the screen that this
        // launch resumes an existing call rather than starting a new one.
        final Intent intent = new Intent(activity, DalvenoCallActivity.class);
        intent.putExtra(EXTRA_PEER_HID, peerHid);
        intent.putExtra(EXTRA_STARTUP_TYPE, state);
        intent.putExtra(EXTRA_TYPE, appId);
        intent.putExtra(EXTRA_SENDER_HID, senderHid);
        intent.putExtra(EXTRA_SPEED_TIME, SystemClock.elapsedRealtime());
        intent.putExtra(EXTRA_SPEED_TYPE, EXTRA_VALUE_RECOVER);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        // CLEAR_TOP removes any activities stacked above an existing call screen, so the one
        // running instance comes back to the front instead of a new one being pushed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // Posted to the main thread because callers may be on a worker thread. True is returned
        // before the activity actually starts.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
                PageAnimation.pageStartDown(activity);
            }
        });

        return true;
    }

    /**
     * Hands the call over to the remote service. The options travel as an intent URI string,
     * because startCall accepts a String argument rather than an Intent.
     */
    private static boolean startNewCall(final Activity activity,
                                        final String peerHid,
                                        final int callType,
                                        final String octopusMessageId,
                                        final boolean fromTap,
                                        final boolean backToConversation,
                                        final boolean isOctopusCall) {
        if (null == activity || TextUtils.isEmpty(peerHid)) {
            FileLogger.info("failed start new call: " + activity + ", peer: " + peerHid);
            return false;
        }

        VoipService voip = getVoipService();
        if (null == voip) {
            FileLogger.info("start new call failed. voip connect error.");
            return false;
        }

        // Music is paused before the service is asked to start the call, even if that request then
        // fails.
        pauseBackgroundMusic();

        final Intent args = new Intent();
        args.putExtra(EXTRA_BOOLEAN_CALL_FROM_TAP, fromTap);
        args.putExtra(EXTRA_BOOLEAN_BACK_CONVERSATION, backToConversation);
        args.putExtra(EXTRA_SPEED_TIME, SystemClock.elapsedRealtime());
        args.putExtra(EXTRA_SPEED_TYPE, EXTRA_VALUE_CALLING);
        args.putExtra(EXTRA_BOOLEAN_OCTOPUS_CALL, isOctopusCall);
        args.putExtra(EXTRA_STRING_OCTOPUS_MESSAGE_ID, octopusMessageId);
        // toUri(0) flattens the extras into one string, which the receiving side has to parse back
        // into an Intent.
        String argString = args.toUri(0);


        try {
            voip.startCall(peerHid, callType, argString);
        } catch (RemoteException e) {
            FileLogger.info("start new call failed. can't touch svc voip service");
            return false;
        }

        // When the call came from a tap, the calling activity is finished one second after the
        // request. Otherwise it stays open.
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (fromTap) {
                    activity.finish();
                }
            }
        }, 1000);


        return true;
    }

    /**
     * Starts a call with type 7 (TYPE_VIDEO in mapCallType). For peers matched by
     * PhoneNumberHelper.isNumber802Or803, it also watches the session for a short time so it can
     * switch the call screen once the session changes state.
     */
    private static boolean startNewVideoCall(final Activity activity,
                                             final String peerHid,
                                             final boolean backToConversations) {
        if (null == activity || TextUtils.isEmpty(peerHid)) {
            FileLogger.info("failed start new call: " + activity + ", peer: " + peerHid);
            return false;
        }

        VoipService voip = getVoipService();
        if (null == voip) {
            FileLogger.info("start new video call failed. voip connect error.");
            return false;
        }

        pauseBackgroundMusic();

        final Intent args = new Intent();
        args.putExtra(EXTRA_BOOLEAN_BACK_CONVERSATION, backToConversations);
        args.putExtra(EXTRA_SPEED_TIME, SystemClock.elapsedRealtime());
        args.putExtra(EXTRA_SPEED_TYPE, EXTRA_VALUE_CALLING);
        String argString = args.toUri(0);


        try {
            // The call type is fixed at 7 here, unlike startNewCall, which passes the caller's
            // type.
            voip.startCall(peerHid, 7, argString);
        } catch (RemoteException e) {
            FileLogger.info("start new video call failed. can't touch svc voip service");
            return false;
        }

        // The one-element array lets the removal runnable below read a listener that is assigned
        // only inside the branch.
        final CallManager.CallStatusAdapter[] listenerHolder = new CallManager.CallStatusAdapter[1];
        if (PhoneNumberHelper.isNumber802Or803(peerHid)) {
            listenerHolder[0] = new CallManager.CallStatusAdapter() {
                @Override
                public void onSessionChanged(final String sessionId,
                                             final String thread,
                                             final int appId,
                                             final int fromState,
                                             final int toState,
                                             final int reason) {
                    // Reacts only to a change from state 4 to state 2. Every other change is
                    // ignored.
                    if (toState != 2 || fromState != 4) {
                        return;
                    }

                    // After a 500 ms delay, the running call screen, if it still exists and is not
                    // finishing, is switched to app 7 and set to hands-free mode.
                    ThreadHelper.executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DalvenoCallActivity zhca = DalvenoCallActivity.getInstance();
                            if (null == zhca || zhca.isFinishing()) {
                                return;
                            }
                            zhca.switchApp(7, true);
                            zhca.setHandsFreeMode(true);
                        }
                    }, 500);
                }
            };
            UserDataManager.getCallRuntimeManager().addStatusListener(listenerHolder[0]);
        }

        // the listener is only kept for a limited time
        if (null != listenerHolder[0]) {
            // The listener is removed 15 seconds after the call starts, whether or not the
            // expected change happened.
            ThreadHelper.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getCallRuntimeManager().removeStatusListener(listenerHolder[0]);
                }
            }, 15000);
        }

        return true;
    }

    /**
     * Asks for transient audio focus only if music is playing, which lets the music player pause.
     * The result is stored in musicWasActive.
     */
    public static void pauseBackgroundMusic() {
        AudioManager am = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Skips the whole check while musicWasActive is already true. Without an AudioManager,
        // nothing happens.
        if (am != null && (!musicWasActive)) {
            musicWasActive = am.isMusicActive();
            if (musicWasActive) {
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    /**
     * Only codes 2, 3 and 4 have names. Any other code, including 1, maps to null.
     */
    public static String mapStartupType(int type) {
        final String startupType;

        switch (type) {
            case 2:
                startupType = EXTRA_STARTUP_CALLING;
                break;
            case 3:
                startupType = EXTRA_STARTUP_CALLED;
                break;
            case 4:
                startupType = EXTRA_STARTUP_INCALL;
                break;
            default:
                startupType = null;
        }

        return startupType;
    }

    /**
     * Codes 7 and 4 map to the video and drawing names, and -1 maps to an empty string. Every
     * other code falls back to TYPE_PHONE, so mapCallType(1) returns type.phone.
     */
    public static String mapCallType(int callType) {
        String typeName = TYPE_PHONE;
        switch (callType) {
            case 7:
                typeName = TYPE_VIDEO;
                break;
            case 4:
                typeName = TYPE_DRAWING;
                break;
            case -1:
                typeName = "";
                break;
        }

        return typeName;
    }

    /**
     * Extra keys for the intent that resumeCallActivity sends to DalvenoCallActivity.
     */
    private static final String EXTRA_PEER_HID = "intent.extra.peer_hid";
    private static final String EXTRA_SENDER_HID = "intent.extra.sender_hid";
    private static final String EXTRA_TYPE = "intent.extra.type";
    private static final String EXTRA_STARTUP_TYPE = "intent.extra.startup_type";
    /**
     * Public keys shared with the serialized argument string built in startNewCall and
     * startNewVideoCall.
     */
    public static final String EXTRA_SPEED_TIME = "intent.extra.speed_time";
    public static final String EXTRA_SPEED_TYPE = "intent.extra.speed_type";
    private static final String EXTRA_SESSION_ID = "intent.extra.session_id";
    public static final String EXTRA_BOOLEAN_CALL_FROM_TAP =
            "intent.extra.call.chatfun_list";
    public static final String EXTRA_BOOLEAN_BACK_CONVERSATION = "intent.extra.back.conversation";

    public static final String EXTRA_BOOLEAN_OCTOPUS_CALL = "intent.extra.call.from.octopus";
    public static final String EXTRA_STRING_OCTOPUS_MESSAGE_ID = "intent.extra.call.from.octopus.id";

    /**
     * The names produced by mapStartupType and accepted by parseStartupType.
     */
    public static final String EXTRA_STARTUP_CALLING = "intent.extra.startup.calling";
    public static final String EXTRA_STARTUP_CALLED = "intent.extra.startup.called";
    public static final String EXTRA_STARTUP_INCALL = "intent.extra.startup.inCall";

    /**
     * The names produced by mapCallType.
     */
    public static final String TYPE_PHONE = "type.phone";
    public static final String TYPE_VIDEO = "type.video";
    public static final String TYPE_DRAWING = "type.drawing";

    /**
     * Values stored under EXTRA_SPEED_TYPE: the first marks a newly started call, the second a
     * resumed one.
     */
    public static final String EXTRA_VALUE_CALLING = "sTCalling";
    public static final String EXTRA_VALUE_RECOVER = "sTCallRecover";
}
