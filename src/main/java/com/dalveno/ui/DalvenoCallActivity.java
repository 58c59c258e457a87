/*
 * Runs the full-screen call page. It reads the peer, startup type and session id from the
 * launching Intent, puts a call window fragment into R.id.ai9 chosen by app id (1, 4 or 7, the ids
 * applyStartupType gives the phone, drawing and video types), and puts a SessionController into
 * R.id.ai7 or R.id.ai8 chosen by call state and app id. Remote work goes through the VoipService
 * binder on worker threads; callers of waitForVoipService block on serviceLock until the connect
 * task in onCreate stores the service and notifies. CallManager status events arrive through
 * SessionEventListener and peer app switches through AppTransferListener, both holding the page
 * until detached in onDestroy. Most posted tasks first check that the static weak currentInstance
 * still points at their page, and two repeating worker checks (progress watchdog and service-state
 * safe guard) close the page when the call stalls.
 */
package com.dalveno.ui;

import ai.evroza.videochat.AccountUtils;
import ai.evroza.videochat.ActivityTransition;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AppSettings;
import ai.evroza.videochat.AppTransferPayload;
import ai.evroza.videochat.AudioCallFragment;
import ai.evroza.videochat.AudioRouteController;
import ai.evroza.videochat.BaseCallWindowFragment;
import ai.evroza.videochat.BasePageActivity;
import ai.evroza.videochat.BroadcastHelper;
import ai.evroza.videochat.CallEndFragment;
import ai.evroza.videochat.CallHelper;
import ai.evroza.videochat.CallManager;
import ai.evroza.videochat.CallMessageHelper;
import ai.evroza.videochat.CallMonitor;
import ai.evroza.videochat.CallPageFragment;
import ai.evroza.videochat.CallSessionListener;
import ai.evroza.videochat.CallStateObservable;
import ai.evroza.videochat.CallWakeLockManager;
import ai.evroza.videochat.CameraCapture;
import ai.evroza.videochat.ConfirmDialog;
import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.CurrentCallHelper;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DialogUtil;
import ai.evroza.videochat.DrawingCallFragment;
import ai.evroza.videochat.DrawingController;
import ai.evroza.videochat.CallReporter;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.GroupAudioCallFragment;
import ai.evroza.videochat.GroupAudioController;
import ai.evroza.videochat.GroupCallDetailFragment;
import ai.evroza.videochat.VideoGroupCallFragment;
import ai.evroza.videochat.IdUtils;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.IncomingController;
import ai.evroza.videochat.LastSeenFetcher;
import ai.evroza.videochat.MediaCodecUtils;
import ai.evroza.videochat.MessageStore;
import ai.evroza.videochat.NetworkMonitor;
import ai.evroza.videochat.OctopusAudioFragment;
import ai.evroza.videochat.OctopusController;
import ai.evroza.videochat.OutgoingController;
import ai.evroza.videochat.PermissionHelper;
import ai.evroza.videochat.PhoneCallFragment;
import ai.evroza.videochat.PriorityThread;
import ai.evroza.videochat.R;
import ai.evroza.videochat.RatingUtils;
import ai.evroza.videochat.RemindHelper;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.ServerIndex;
import ai.evroza.videochat.ServiceInteractor;
import ai.evroza.videochat.ServiceStarter;
import ai.evroza.videochat.SessionController;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.ToastUtils;
import ai.evroza.videochat.TopSnackBarHelper;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.VideoCallFragment;
import ai.evroza.videochat.VideoController;
import ai.evroza.videochat.VideoReporter;
import ai.evroza.videochat.VoiceMessageManager;
import ai.evroza.videochat.VoipService;
import ai.evroza.videochat.PushDispatcher;
import ai.evroza.videochat.WeatherManager;
import ai.evroza.videochat.WeatherPayload;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.data.CallSessionEntry;
import com.dalveno.data.entry.LastSeenEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class DalvenoCallActivity extends BasePageActivity
        implements MessageStore.UnreadListener, WeatherManager.WeatherListener, CallStateObservable {

    /**
     * Weak handle to the page most recently created or given a new Intent; getInstance reads it,
     * and clearInstance nulls it only while it still points at the page being destroyed, so an
     * older page's onDestroy cannot clear a newer page.
     */
    static WeakReference<DalvenoCallActivity> currentInstance;
    /**
     * Quality and traffic figures for the ending call, shared across pages: onSessionUpdated and
     * handleSessionEnd create it on demand and fill it, and finishWithStats passes it to
     * RatingUtils.dispatchCallEnd and then clears it.
     */
    static RatingUtils.CallRateData callRateData;
    /**
     * Set together with pendingTransfer by AppTransferListener when a payload arrives while the
     * page is stopped; onStart replays the payload and clears the flag, and a startup state of 3
     * in onCreate discards both.
     */
    static boolean hasPendingTransfer;
    static AppTransferPayload pendingTransfer;
    /**
     * While true, handleSessionEnd leaves the page open on end events, and the session listener
     * returns before its end handling for reason 10012; onCreate clears it for each new page.
     */
    static boolean switchingRoom;
    /**
     * When true, handleSessionEnd only records the action id and Intent in deferredActionId and
     * deferredIntent and does not close anything.
     */
    public static boolean deferIntents;
    public static Intent deferredIntent;
    /**
     * Elapsed-realtime stamp taken by the first scheduleClose of a closing sequence;
     * finishCallPage and onStop log the time since it as speed analytics events, and onStop clears
     * it.
     */
    private static Long callStopTime;
    public static int deferredActionId = -1;

    ViewGroup primaryContainer;
    ViewGroup secondaryContainer;
    CallMonitor callMonitor;
    private WeatherManager weatherManager;
    private WeatherEntry peerWeather;
    private String pendingStatusText;
    private String octopusId;
    private View avatarContainer;
    private ImageView avatarImage;
    private ImageView secondaryImage;
    private Bitmap avatarBitmap;
    private Bitmap blurredAvatarBitmap;
    private SimpleDateFormat peerTimeFormat;
    private Bitmap defaultAvatarBitmap;
    private TextView statusText;

    public int weatherMode = 0;
    final Object serviceLock = new Object();
    VoipService voipService = null;
    /**
     * startupState is the state the page was opened for and steers startCall and the return to the
     * conversation after a close; currentState follows later transitions and picks the media-key
     * action; previousState holds the value from before onNewIntent for the session event replayed
     * in rebuildUi.
     */
    int startupState = 0;
    int currentState = 1;
    /**
     * startupAppId is fixed by the startup type and is what a media-key accept answers with; appId
     * is the app the window shows now and is rewritten by the audio, drawing and video show
     * methods, while the phone and preview windows keep it.
     */
    int startupAppId = -1;
    int previousState = 1;
    String peerHid = null;
    boolean peerOffline = false;
    String peerDisplayName = null;
    ContactEntry peerContact = null;
    String senderHid = null;
    ContactEntry senderContact = null;
    String senderDisplayName = null;
    String startupTypeName = null;
    int appId = -1;
    String sessionId = null;
    BaseCallWindowFragment callFragment = null;
    SessionController sessionController = null;
    /**
     * Set once a close is under way; isFinishing reports it, so UI, call and switch paths stop
     * early. onCreate and cancelScheduledClose reset it, and with it reset the delayed finish from
     * scheduleClose does nothing.
     */
    boolean closing = false;
    private boolean groupCall = false;
    private boolean openInterfaceAgain = false;
    // Set while a page opened from the call (the picture preview) is in front.
    public boolean startingSubActivity = false;
    private boolean fromOctopus = false;
    /**
     * Listeners added through addCallListener; add, remove and the notification loops in
     * SessionEventListener all synchronize on this set.
     */
    HashSet<CallSessionListener> sessionListeners = new HashSet<>();
    FrameLayout rootView = null;
    public boolean menuLocked = false;
    public boolean openChatFunList = false;
    public boolean backToConversation = true;
    private Long speedStartTime = null;
    private String speedType = null;
    public boolean resumed = false;
    /**
     * Named bundles stored by putBundle; reportCallStates writes the current app id and call state
     * under call_states.
     */
    HashMap<String, Bundle> callStates = new HashMap<>();

    /**
     * Handles the broadcasts registered in onCreate until onDestroy unregisters them; the screen
     * on and off actions are registered as well but reach the default branch and change nothing.
     */
    final BroadcastHelper.IntentListener mediaReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_MEDIA_BUTTON:
                    FileLogger.info("media button clicked: " + intent.toUri(0) + ", appId:" + appId
                            + ", startup appId:" + startupAppId);
                    // The button acts on the current state: 2 cancels the outgoing call, 3 accepts
                    // with the startup app id, 4 hangs up, any other state is ignored. onKeyDown
                    // maps the play key the same way but on the worker thread.
                    switch (currentState) {
                        case 2:
                            cancelCall();
                            return;
                        case 3:
                            acceptCall(startupAppId);
                            return;
                        case 4:
                            endInCall();
                            return;
                        default:
                            return;
                    }
                case "dalveno.actions.AUDIO_STREAM_TYPE": {
                    // set audio stream
                    int stream = intent.getIntExtra("dalveno.actions.AUDIO_STREAM_TYPE", 0);
                    // The volume keys then change the stream the service named; a missing extra
                    // selects stream 0.
                    setVolumeControlStream(stream);
                    FileLogger.info("set audio stream: " + stream);
                    break;
                }
                case "evbenex.action.GROUP.CALL_LIMIT_EXCEEDED":
                    ThreadDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            TopSnackBarHelper.showSnackBarRes(rootView, R.string.jm, -1);
                        }
                    });
                    break;
                case "yc.action.Session_Audio_State_Updated": {
                    // mode is a bit set from the service: 0x40 sets the Bluetooth route, 0x100 the
                    // Crd headset and 8 hands-free. Example: mode 0x48 turns Bluetooth and
                    // hands-free on and the headset off. The same decoding runs in the first
                    // worker task of onCreate.
                    long mode = intent.getLongExtra("mode", 0L);
                    if (DebugFlags.enabled) {
                        FileLogger.info("[Call]Audio state updated. mode : " + mode);
                    }
                    CallManager manager = UserDataManager.getCallManager();
                    if (manager != null) {
                        manager.setBluetooth((mode & 0x40L) == 64L);
                        manager.setCrdHeadset((mode & 0x100L) == 256L);
                        manager.setHandsfree((mode & 8L) == 8L);
                    }
                    break;
                }
                case "evbenex-broadcast-codec-noise-detect":
                    // Only a positive ret shows the toast; a missing extra reads as 0 and is
                    // ignored.
                    if (intent.getIntExtra("ret", 0) > 0) {
                        ToastUtils.showToast(AppContext.getContext().getString(R.string.alt), 1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by onStop and cleared at the end of onStart; AppTransferListener stores incoming
     * payloads while it is true instead of applying them.
     */
    boolean stopped = false;
    public WeakReference<PopupWindow> menuPopup = null;

    // store last progress time
    long lastProgressTime = -1L;

    // scheduled watch dog: gives up the session when no progress arrives for 30 seconds
    final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            // lastProgressTime is -1 until the first audio-level or progress callback, which
            // starts this watchdog only while the stamp is still negative; every later callback
            // moves the stamp to the current uptime.
            long nowMs = SystemClock.uptimeMillis();
            Handler workerHandler = ThreadDispatcher.getWorkerHandler();
            // Removing itself before any return keeps at most one copy queued, since the else
            // branch below re-posts it every 2 seconds.
            workerHandler.removeCallbacks(this);
            if (isFinishing()) {
                return;
            }
            // With no progress seen yet the clock starts now, so a session that never reports
            // still gets the full 30 seconds.
            if (lastProgressTime < 0L) {
                lastProgressTime = SystemClock.uptimeMillis();
            }
            // Example: last progress at uptime 100000 ms and now at 131000 ms gives 31000 > 30000,
            // so the call is cancelled and the page finished; at 129000 ms the check is posted
            // again. The lastProgressTime > 0 test keeps a zero stamp from ending the call.
            if (nowMs - lastProgressTime > 30000L && lastProgressTime > 0L) {
                if (DalvenoApplication.sDebugBuild) {
                    TopSnackBarHelper.showSnackBar(rootView, "Voice process crashed, abort the evbenex session ...", -1);
                }
                FileLogger.error("no progress update for last 30 seconds, give up the session, now: " + nowMs
                        + ", last: " + lastProgressTime);
                // Read into a local before cancelCall and finish, so the dump and stop below still
                // reach the monitor after onDestroy nulls the field.
                CallMonitor monitor = callMonitor;
                cancelCall();
                finish();

                // keep alive
                Context cx = AppContext.getContext();
                Intent serviceIntent = new Intent(cx, DalvenoUiService.class);
                serviceIntent.setAction("dalveno.actions.ACTION_KEEP_ALIVE");
                serviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                serviceIntent.setPackage(cx.getPackageName());
                serviceIntent.putExtra("from", "call");
                // On Android O and later a failed plain service start is retried by enqueuing the
                // same keep-alive action to the job intent service; below O a failed start is only
                // left as is.
                if (!ServiceStarter.startServiceSafely(cx, serviceIntent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    FileLogger.info("[startService] failed, try JobIntentService");
                    Intent intent = new Intent(cx, DalvenoUiJobIntentService.class);
                    intent.setAction("dalveno.actions.ACTION_KEEP_ALIVE");
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.setPackage(cx.getPackageName());
                    intent.putExtra("from", "call");
                    DalvenoUiJobIntentService.enqueueWork(cx, intent);
                }
                // dump status if possible
                if (monitor != null) {
                    monitor.dumpStatus();
                    // Stopping with true matches onDestroy, while monitorRunnable passes
                    // isFinishing() as the flag.
                    monitor.stop(true);
                }
            } else {
                // check again in 2 seconds
                workerHandler.postDelayed(this, 2000L);
            }
        }
    };

    /**
     * Stops the monitor with isFinishing() as its flag; onResume removes any queued copy from the
     * UI handler before starting the monitor again.
     */
    private Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            if (callMonitor != null) {
                callMonitor.stop(isFinishing());
            }
        }
    };

    SessionEventListener sessionListener = new SessionEventListener(this);
    public boolean orientationChanging = false;
    AppTransferListener transferListener = new AppTransferListener(this);
    private Boolean resumePending = null;
    private int orientation = 1;
    /**
     * Counts consecutive idle reads by safeGuardRunnable, which startSafeGuard first runs after 5
     * seconds and which then repeats every 2 seconds. A state of 1 or a failed read is idle; a
     * seventh... six idle reads in a row (count above 5) close the page at once and reset the
     * CallManager state. Example: from onStart the earliest close is 5 + 5 × 2 = 15 seconds later.
     * onStop removes the check.
     */
    int idleCount = 0;

    // periodically checks the voip service state and closes the page when it stays idle
    Runnable safeGuardRunnable = new Runnable() {
        @Override
        public void run() {
            VoipService service = voipService;
            if (service == null) {
                // A missing service is looked up again by binder name on each run; if that still
                // gives no service, the getState call below throws and the catch counts the run as
                // idle.
                IBinder binder = ServiceInteractor.getBinder("dalveno.voip");
                service = VoipService.Stub.asInterface(binder);
                voipService = service;
            }
            int state;
            try {
                state = service.getState();
            } catch (DeadObjectException dx) {
                // A dead binder drops the cached service and sets the count to 5, so the increment
                // below makes it 6 and the page closes on this same run.
                voipService = null;
                idleCount = 5;
                state = 1;
            } catch (Throwable t) {
                FileLogger.warnWithThrowable("failed get current state", t);
                state = 1;
            }
            if (state == 1) {
                FileLogger.warn("safe guard found bad state: " + state + ", idleCount: " + idleCount);
                idleCount++;
            } else {
                idleCount = 0;
            }
            // closing is set before scheduleClose, so isFinishing turns true for every other path
            // straight away and resetCallState runs right after the close is queued.
            if (idleCount > 5) {
                FileLogger.info("safe guard trigered by idle count > 5, previous closing: " + closing);
                closing = true;
                scheduleClose(0);
                CallManager manager = UserDataManager.getCallManager();
                if (manager != null) {
                    manager.resetCallState();
                }
            } else {
                Handler handler = ThreadDispatcher.getWorkerHandler();
                handler.removeCallbacks(this);
                handler.postDelayed(this, 2000L);
            }
        }
    };

    private ConfirmDialog confirmDialog = null;

    /**
     * Registers the page with the base activity under the name page_call.
     */
    public DalvenoCallActivity() {
        super("page_call");
    }

    public ViewGroup getSecondaryContainer() {
        return secondaryContainer;
    }

    /**
     * Goes back to the conversation only when the launching Intent allowed it through
     * intent.extra.back.conversation, which defaults to true.
     */
    private void returnToConversation() {
        if (!backToConversation) {
            return;
        }
        ActivityTransition.backToConversation(this);
    }

    @Override
    public Object getSystemService(String serviceName) {
        // the audio service always comes from the application context
        if (Context.AUDIO_SERVICE.equals(serviceName)) {
            // The AudioManager handed out comes from the application context instead of this
            // activity's own context.
            return getApplicationContext().getSystemService(serviceName);
        }
        return super.getSystemService(serviceName);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // An exception from the base class while saving is logged and swallowed, so the page keeps
        // running; the Bundle may then be only partly written.
        try {
            super.onSaveInstanceState(out);
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("call activity save instance state error", t);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the page up in one main-thread pass and hands slow work to background and worker
        // tasks: broadcasts, Intent fields, service connection, layout, avatars, the startup type
        // after 10 ms, app id correction, contacts, call start once the service is ready, unread
        // count, peer time zone and weather. Each task re-checks getInstance, since by the time it
        // runs a newer page may have taken over.
        super.onCreate(savedInstanceState);
        // Set first so that every task posted below passes its instance check against this page.
        currentInstance = new WeakReference<>(this);
        closing = false;

        final Intent intent = getIntent();

        // A launch with a speed type logs the time from the sender's stamp to now under the type
        // plus Create and keeps both values for onResume, which logs the type plus Resume.
        // Example: stamped at 1000 ms elapsed and created at 1180 ms gives 180. A missing time
        // falls back to now and logs 0; a debug build without the extra throws.
        if (intent.hasExtra("intent.extra.speed_type")) {
            long nowMs = SystemClock.elapsedRealtime();
            String speedType = intent.getStringExtra("intent.extra.speed_type");
            long speedTime = intent.getLongExtra("intent.extra.speed_time", nowMs);
            if (!TextUtils.isEmpty(speedType) && speedTime >= 0L) {
                Analytics.EventParams params = Analytics.EventParams.create();
                params.put("speedType", speedType + "Create");
                long consumed = nowMs - speedTime;
                params.put("speedTime", Long.valueOf(consumed));
                Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", params.getParams());
                if (DebugFlags.enabled) {
                    FileLogger.info("[speed] call create type : " + speedType + " ,time consuming : " + consumed);
                }
                this.speedType = speedType;
                this.speedStartTime = speedTime;
            }
        } else if (DebugFlags.enabled) {
            throw new RuntimeException("miss speed type : " + intent.toUri(0));
        }

        // register
        BroadcastHelper.register(mediaReceiver, Intent.ACTION_MEDIA_BUTTON);
        BroadcastHelper.register(mediaReceiver, Intent.ACTION_SCREEN_ON);
        BroadcastHelper.register(mediaReceiver, Intent.ACTION_SCREEN_OFF);
        BroadcastHelper.register(mediaReceiver, "dalveno.actions.AUDIO_STREAM_TYPE");
        BroadcastHelper.register(mediaReceiver, "evbenex.action.GROUP.CALL_LIMIT_EXCEEDED");
        BroadcastHelper.register(mediaReceiver, "yc.action.Session_Audio_State_Updated");
        BroadcastHelper.register(mediaReceiver, "evbenex-broadcast-codec-noise-detect");

        // Captured once so each posted task can compare it with getInstance and do nothing once
        // another page is current.
        final DalvenoCallActivity activity = this;
        // read the current audio routing from the voip service
        ThreadDispatcher.runOnWorker(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                voipService = PushDispatcher.getRemoteService();
                if (voipService == null) {
                    return;
                }
                // A RemoteException while reading the mode leaves the CallManager route flags as
                // they were.
                try {
                    long mode = voipService.getAudioMode();
                    CallManager manager = UserDataManager.getCallManager();
                    if (manager != null) {
                        manager.setBluetooth((mode & 0x40L) == 64L);
                        manager.setCrdHeadset((mode & 0x100L) == 256L);
                        manager.setHandsfree((mode & 8L) == 8L);
                    }
                } catch (RemoteException re) {
                }
            }
        });

        // Clears a room-switch flag left by a previous page so handleSessionEnd acts on end events
        // for this one.
        switchingRoom = false;

        int intentFlags = intent.getFlags();
        FileLogger.info("Call activity onCreate intent : " + (intent == null ? "null" : intent.toUri(0)));
        if ((intentFlags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                && getInstance() == null) {
            ThreadDispatcher.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (activity != DalvenoCallActivity.getInstance()) {
                        return;
                    }
                    VoipService service = VoipService.Stub.asInterface(ServiceInteractor.getBinder("dalveno.voip"));
                    if (service != null && service.asBinder().pingBinder()) {
                        int status = 1;
                        try {
                            status = service.getState();
                        } catch (Throwable t) {
                        }
                        // the session is ended, and now restarted from history
                        if (status == 1) {
                            Intent splash = new Intent(DalvenoCallActivity.this, DalvenoSplashActivity.class);
                            DalvenoCallActivity.this.startActivity(splash);
                            DalvenoCallActivity.this.finish();
                            FileLogger.error("not in a active session, do not allow launch from history. callActivity closed");
                        }
                    }
                }
            });
        }

        // peer_hid is required: an empty value ends the page just below, before any layout is
        // inflated. sender_hid may be null and is only used for names and controllers.
        this.peerHid = intent.getStringExtra("intent.extra.peer_hid");
        senderHid = intent.getStringExtra("intent.extra.sender_hid");
        openChatFunList = intent.getBooleanExtra("intent.extra.call.chatfun_list", false);
        backToConversation = intent.getBooleanExtra("intent.extra.back.conversation", true);
        openInterfaceAgain = intent.getBooleanExtra("intent.extra.open.interface.again.in.call", false);
        // When the page is reopened during a call, the Octopus origin and id come from
        // CallManager; a fresh launch takes them from the Intent, and the last background task of
        // onCreate writes them back to CallManager.
        if (openInterfaceAgain) {
            CallManager manager = UserDataManager.getCallManager();
            if (manager != null) {
                fromOctopus = manager.isFromOctopus();
                if (fromOctopus) {
                    octopusId = manager.getOctopusId();
                }
            }
        } else {
            fromOctopus = intent.getBooleanExtra("intent.extra.call.from.octopus", false);
            octopusId = intent.getStringExtra("intent.extra.call.from.octopus.id");
        }
        FileLogger.info("[kp] mBacktoConversation:" + backToConversation + ",mOpenCallInCallAgain:" + openInterfaceAgain);
        if (TextUtils.isEmpty(this.peerHid)) {
            // bad request
            FileLogger.info("bad request: no peer id found.");
            finish();
            return;
        }

        // Group ids and room ids both count as group calls; this flag picks the group windows and
        // controllers across the page.
        groupCall = IdUtils.isGroupHid(this.peerHid) || IdUtils.isRoomHid(this.peerHid);
        if (groupCall) {
            ThreadDispatcher.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (activity != DalvenoCallActivity.getInstance()) {
                        return;
                    }
                    // store current group call peer id
                    CurrentCallHelper.setGroupCallPeer(peerHid);
                }
            });
        }

        peerDisplayName = IdUtils.toDisplayId(this.peerHid);
        senderDisplayName = IdUtils.toDisplayId(senderHid);

        // connect to the voip service
        ThreadDispatcher.runOnWorker(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                // The status listener is added before and again after the service lookup; when no
                // service is found a snackbar is shown and the page finishes on the UI thread. On
                // success, a stored session for a different app id resets the session code and
                // switches the window to that app.
                CallManager callManager = UserDataManager.getCallManager();
                if (callManager != null) {
                    callManager.addStatusListener(sessionListener);
                    callManager.setManualCloseCall(false);
                }
                voipService = PushDispatcher.getRemoteService();
                if (voipService == null) {
                    TopSnackBarHelper.showSnackBar(rootView, "Unable to connect to service process, aborting...", 0);
                    ThreadDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != DalvenoCallActivity.getInstance()) {
                                return;
                            }
                            try {
                                DalvenoCallActivity.this.finish();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                } else {
                    FileLogger.info("voip service connected: " + voipService);
                    if (callManager != null) {
                        callManager.addStatusListener(sessionListener);
                        callManager.addPayloadListener(transferListener);

                        // if not match, reset code
                        CallSessionEntry runtimeData = callManager.getSession();
                        if (runtimeData != null) {
                            final int currentAppId = runtimeData.appId;
                            FileLogger.info("CallruntimeData currentAppId:" + currentAppId + ", currentAppId:"
                                    + currentAppId + ", mCurrentAppID:" + appId);
                            if (currentAppId != appId) {
                                callManager.resetSessionCode();
                                ThreadDispatcher.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity != DalvenoCallActivity.getInstance()) {
                                            return;
                                        }
                                        if (isFinishing()) {
                                            return;
                                        }
                                        switchApp(currentAppId, false);
                                    }
                                });
                            }
                        }
                    }
                    // notify wakes one thread blocked in waitForVoipService at once; any other
                    // waiter sees the stored service at its next 1-second timeout.
                    synchronized (serviceLock) {
                        serviceLock.notify();
                    }
                }
            }
        });

        // create UI
        final String type = normalizeType(intent.getStringExtra("intent.extra.type"));
        // parseStartupType turns the startup extra into a call state; 1 means the extra is not
        // usable and the page ends. A state of 3, the state in which the media key accepts, also
        // drops any payload left pending by an earlier page.
        final String startup = intent.getStringExtra("intent.extra.startup_type");
        sessionId = intent.getStringExtra("intent.extra.session_id");

        int state = CallHelper.parseStartupType(startup);
        if (1 == state) {
            // bad request
            FileLogger.info("bad request: startup=[" + startup + "]");
            finish();
            return;
        }

        // clear pending settings
        if (3 == state) {
            hasPendingTransfer = false;
            pendingTransfer = null;
        }

        startupState = state;
        currentState = state;
        // Lets the call page show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.a5);
        rootView = (FrameLayout) findViewById(R.id.b0w);
        avatarContainer = findViewById(R.id.dn);
        avatarImage = (ImageView) findViewById(R.id.dm);
        secondaryImage = (ImageView) findViewById(R.id.a0m);
        statusText = (TextView) findViewById(R.id.avb);

        // update avatar & background
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                // Uses cached avatar and thumbnail bitmaps and loads from storage only on a cache
                // miss; the thumbnail falls back to R.drawable.av2. The blurred background is made
                // from the thumbnail on this background thread, which blurBitmap requires, and a
                // null blur result ends the task before anything is shown.
                ContactManager cm = UserDataManager.getContactManager();
                if (cm != null) {
                    avatarBitmap = cm.getCachedAvatar(peerHid);
                    defaultAvatarBitmap = cm.getCachedThumbnail(peerHid);
                    if (avatarBitmap == null) {
                        avatarBitmap = cm.loadAvatar(peerHid);
                    }
                    if (defaultAvatarBitmap == null) {
                        defaultAvatarBitmap = cm.loadThumbnail(peerHid);
                    }
                    if (defaultAvatarBitmap == null) {
                        defaultAvatarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.av2);
                    }
                    if (defaultAvatarBitmap != null) {
                        blurredAvatarBitmap = blurBitmap(defaultAvatarBitmap);
                        if (blurredAvatarBitmap == null) {
                            return;
                        }
                    }
                    ThreadDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != DalvenoCallActivity.getInstance()) {
                                return;
                            }
                            if (!isFinishing()) {
                                // updateAvatarForApp then chooses between the sharp avatar and the
                                // blurred thumbnail for the app id in use by then.
                                updateAvatarForApp(appId);
                            }
                        }
                    });
                }
            }
        });

        // The startup type is applied 10 ms later on the UI thread, after onCreate has returned
        // and the layout is attached; a false result finishes the page.
        ThreadDispatcher.runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                if (!applyStartupType(intent, type, startup)) {
                    finish();
                }
            }
        }, 10);

        // correct the app id info
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                // The app id reported by CallHelper wins: when it differs from the one set by
                // applyStartupType, the window is switched to it on the UI thread.
                final int currentAppId = CallHelper.getAppTypeCode();
                if (currentAppId != appId) {
                    ThreadDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != DalvenoCallActivity.getInstance()) {
                                return;
                            }
                            if (isFinishing()) {
                                return;
                            }
                            switchApp(currentAppId, false);
                        }
                    });
                }
            }
        });

        // Loads the peer and sender contacts for names; a missing contact manager leaves the
        // display ids in use.
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                if (UserDataManager.getContactManager() == null) {
                    FileLogger.info("unable to load contacts data");
                    return;
                }
                // A peer outside the contacts only logs; updatePeerName then falls back to the
                // display id made from the hid.
                peerContact = UserDataManager.getContactManager().getContact(peerHid);
                if (peerContact == null) {
                    FileLogger.info("it seems that " + IdUtils.toDisplayId(peerHid) + " is not in your contacts list");
                }
                // find sender
                senderContact = UserDataManager.getContactManager().getContact(senderHid);
                updatePeerName();
                if (groupCall) {
                    String senderString = senderContact != null ? senderContact.getMaskedDisplayName() : senderDisplayName;
                    showSenderName(senderString);
                }
            }
        });

        // prepare RPC with voip service
        ThreadDispatcher.runOnWorker(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                // Runs on the worker because waitForVoipService may block for up to about 31
                // seconds; startCall then shows the incoming state or sends the invite.
                waitForVoipService();
                if (voipService != null) {
                    startCall();
                }
            }
        });

        // monitor
        callMonitor = new CallMonitor();
        // The monitor is started by updateCallMonitor from onResume and on each session state
        // change; onDestroy stops, releases and destroys it.
        callMonitor.init(getApplicationContext());

        // fetch number of unread messages
        final String peerId = this.peerHid;
        // The unread count goes to onUnreadCountChanged, which does nothing on this page, and the
        // page registers with the MessageStore; onDestroy removes it again.
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                int unreadCount = UserDataManager.getMessageStore().getUnreadCount((String[]) null);
                onUnreadCountChanged(unreadCount);
                UserDataManager.getMessageStore().addListener(DalvenoCallActivity.this);
                // The silent remind target is updated only for ids that are not official, service,
                // room or bot ids, and only when reminders or mention reminders are on for the
                // peer.
                ContactManager manager = UserDataManager.getContactManager();
                // check remind
                if (manager != null && !IdUtils.isOfficialHid(peerId) && !IdUtils.isServiceHid(peerId)
                        && !IdUtils.isRoomHid(peerId) && !IdUtils.isBotHid(peerId)
                        && (manager.isRemindOn(peerId) || manager.isMentionRemindOn(peerId))) {
                    RemindHelper.updateSilentRemindTarget(peerId);
                }
            }
        });

        // Stops voice message playback before the call audio starts.
        if (VoiceMessageManager.getInstance().isPlaying()) {
            VoiceMessageManager.getInstance().getPlayer().stop();
        }

        // Only one-to-one peers that are not official ids get a local-time lookup; it runs on its
        // own priority thread because loadPeerTimeZone refuses the main thread.
        if (!IdUtils.isGroupHid(this.peerHid) && !IdUtils.isRoomHid(this.peerHid) && !IdUtils.isOfficialHid(this.peerHid)) {
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != DalvenoCallActivity.getInstance()) {
                        return;
                    }
                    loadPeerTimeZone(peerHid);
                }
            }).start();
        }

        // if the call is still not connected after 16s, show the peer status
        ThreadDispatcher.runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                // After 16 seconds a page still in state 2 shows the status line, switched to
                // R.string.sz when the peer was found offline; a call that connected earlier hides
                // it in onSessionChanged.
                FileLogger.info("[kp] mCurrentState: " + currentState + ",mPeerOffLine: " + peerOffline);
                if (currentState == 2) {
                    if (peerOffline) {
                        statusText.setText(R.string.sz);
                    }
                    statusText.setVisibility(View.VISIBLE);
                }
            }
        }, 16000);

        // Stores the Octopus origin in CallManager so a later reopen during the call restores it
        // in the openInterfaceAgain branch above.
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    return;
                }
                CallManager manager = UserDataManager.getCallManager();
                if (manager != null) {
                    manager.setFromOctopus(fromOctopus);
                    manager.setOctopusId(octopusId);
                }
            }
        });

        // Starts sending the local weather to one-to-one peers in the background.
        sendWeatherPayload();
    }

    /**
     * Keeps the four known non-default types and maps every other value, including type.phone, to
     * type.phone.
     */
    private String normalizeType(final String type) {
        switch (type) {
            case "type.video":
            case "type.phone.multimedia":
            case "type.drawing":
            case "type.external":
                return type;
            default:
                return "type.phone";
        }
    }

    /**
     * Sets startupTypeName and the app ids for the type, records them through reportCallStates,
     * then shows the window and controller. Video: an outgoing one-to-one call (state 2) gets the
     * preview page, a group call or any state other than 3 gets the video window, and an incoming
     * one-to-one call keeps its window. Multimedia keeps the app ids as they are; drawing records
     * app id 4 and then sets it back to 1 without building a window.
     */
    private boolean applyStartupType(final Intent intent, final String requestedType, final String startupType) {
        if ("type.phone".equals(requestedType)) {
            startupTypeName = "type.phone";
            startupAppId = 1;
            appId = 1;
            reportCallStates();
            showAudioFragment(appId, (Bundle) null);
            refreshSessionController(startupState, null);
        } else if ("type.phone.multimedia".equals(requestedType)) {
            startupTypeName = "type.phone.multimedia";
            reportCallStates();
            refreshSessionController(startupState, null);
        } else if ("type.drawing".equals(requestedType)) {
            startupTypeName = "type.drawing";
            appId = 4;
            reportCallStates();
            appId = 1;
        } else if ("type.video".equals(requestedType)) {
            startupTypeName = "type.video";
            startupAppId = 7;
            appId = 7;
            reportCallStates();
            if (!groupCall && startupState == 2) {
                showVideoPreviewFragment(appId, null);
            } else if (groupCall || startupState != 3) {
                Bundle extras = new Bundle();
                extras.putBoolean("key.open_by_self", true);
                showVideoFragment(appId, extras);
            }
            refreshSessionController(startupState, null);
        } else {
            if (!"type.external".equals(requestedType)) {
                // bad request
                FileLogger.info("bad request: startup=[" + startupType + "]");
                return false;
            }
            // phone calling from the android system
            startupTypeName = "type.external";
            startupAppId = 1;
            appId = 1;
            reportCallStates();
            showPhoneFragment(appId);
            refreshSessionController(startupState, null);
        }
        return true;
    }

    /**
     * Removes the window, then in the background marks the close as manual in CallManager and
     * stops the watchdog. A video page finishes before the exit transition is applied; other apps
     * apply the transition first.
     */
    public void closeCallPage() {
        removeCallFragment();

        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                CallManager callManager = UserDataManager.getCallManager();
                if (callManager != null) {
                    callManager.setManualCloseCall(true);
                }
                ThreadDispatcher.getWorkerHandler().removeCallbacks(watchdogRunnable);
            }
        });

        if (appId == 7) {
            finishCallPage();
            ActivityTransition.pageFinishUp(this);
        } else {
            ActivityTransition.pageFinishUp(this);
            finishCallPage();
        }
    }

    private void reportCallStates() {
        Bundle bundle = new Bundle();
        bundle.putInt("appid", appId);
        bundle.putInt("call_state", currentState);
        putBundle("call_states", bundle);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Handles a new Intent for the page already running. A brought-to-front Intent has that
        // flag cleared and is ignored while in state 2 or 4. Otherwise an empty peer closes the
        // page in 2 seconds, the same peer and session only moves to the new startup state, and a
        // new peer or session rebuilds everything through reloadFromIntent.
        super.onNewIntent(intent);

        FileLogger.info("Call activity onNewIntent : " + (intent == null ? "null" : intent.toUri(0)));

        setIntent(intent);

        // Saved before any change so rebuildUi can report the state the page was in when this
        // Intent arrived.
        previousState = currentState;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            FileLogger.info("bring to front, ignore future actions");
            // drop the brought-to-front flag
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            if (currentState == 2 || currentState == 4) {
                return;
            }
        }

        // Registering again makes tasks posted from here on pass their instance checks against
        // this page.
        currentInstance = new WeakReference<>(this);

        // check peer
        final String peer = getIntent().getStringExtra("intent.extra.peer_hid");
        if (TextUtils.isEmpty(peer)) {
            scheduleClose(2);
            return;
        }

        // check session id
        final String sid = getIntent().getStringExtra("intent.extra.session_id");
        final boolean sessionChanged = !TextUtils.equals(sessionId, sid);

        // Example: same peer, same session and a startup type that parses to 4 while the page is
        // in 2 calls switchState(4); parsing to the current state changes nothing.
        if (TextUtils.equals(peerHid, peer) && !sessionChanged) {
            final int nextState = CallHelper.parseStartupType(getIntent().getStringExtra("intent.extra.startup_type"));
            if (nextState == 1) {
                scheduleClose(2);
                return;
            }
            if (nextState != currentState) {
                switchState(nextState);
            }
        } else {
            reloadFromIntent();
        }
    }

    /**
     * currentState is updated before the window and controller are rebuilt so both see the new
     * state; the old state is passed on so updateFragmentForState can detect a fresh entry into
     * state 4.
     */
    private void switchState(final int nextState) {
        final int tmpCurrentState = currentState;
        currentState = nextState;
        updateFragmentForState(nextState, tmpCurrentState);
        refreshSessionController(nextState, null);
    }

    /**
     * Example: a group audio call (app id 1) going from 2 to 4 gets a new group or Octopus audio
     * window; a one-to-one call, a page already in 4, or a window showing video or drawing keeps
     * its window.
     */
    private void updateFragmentForState(int nextState, int tmpCurrentState) {
        // only for group calls
        if (!groupCall) {
            return;
        }
        // only when entering the in-call state
        if (nextState != 4) {
            return;
        }
        // already started
        if (tmpCurrentState == 4) {
            return;
        }
        // focus on audio
        if (appId != 1) {
            return;
        }

        // The old window is told about the switch, with the same app id as source and target,
        // before it is replaced.
        BaseCallWindowFragment existing = callFragment;
        if (existing != null) {
            existing.onAppSwitch(appId, appId);
        }
        if (fromOctopus) {
            callFragment = new OctopusAudioFragment();
        } else {
            callFragment = new GroupAudioCallFragment();
        }
        callFragment.onAppSwitch(appId, appId);
        callFragment.setPeers(peerHid, senderHid);
        callFragment.setOctopus(octopusId, fromOctopus);
        replaceFragment(R.id.ai9, callFragment);
    }

    /**
     * Resets the peer, sender and session fields from the new Intent right away, then on a new
     * thread asks CallHelper for the live state and app id. A state of 1 or an app id of -1 closes
     * the page in 2 seconds; otherwise rebuildUi runs on the UI thread.
     */
    private void reloadFromIntent() {
        peerHid = getIntent().getStringExtra("intent.extra.peer_hid");
        if (TextUtils.isEmpty(peerHid)) {
            // bad request
            FileLogger.info("bad request: no peer id found.");
            finish();
            return;
        }

        senderHid = getIntent().getStringExtra("intent.extra.sender_hid");
        peerDisplayName = IdUtils.toDisplayId(peerHid);
        senderDisplayName = IdUtils.toDisplayId(senderHid);

        sessionId = getIntent().getStringExtra("intent.extra.session_id");
        final int nextState = CallHelper.parseStartupType(getIntent().getStringExtra("intent.extra.startup_type"));
        // A startup type of 3 is applied at once so the page reflects the incoming state before
        // the thread below reports back.
        if (nextState == 3) {
            currentState = nextState;
            startupState = nextState;
        }

        groupCall = IdUtils.isGroupHid(peerHid) || IdUtils.isRoomHid(peerHid);

        // Without a reachable service the thread returns quietly, leaving the new fields set but
        // the window unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (PushDispatcher.getRemoteService() == null) {
                    return;
                }
                startupState = currentState = CallHelper.getStartupCode();
                if (startupState == 1) {
                    scheduleClose(2);
                    return;
                }

                appId = CallHelper.getAppTypeCode();
                if (appId == -1) {
                    scheduleClose(2);
                    return;
                }

                ThreadDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        rebuildUi();
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds the window for the current app id after 200 ms, shows R.string.b0c in state 2 or
     * R.string.b0b in state 3, reloads contact names, replays a session change with previousState,
     * and recreates the controller from startupState. An empty name from mapCallType stops the
     * rebuild before anything is posted.
     */
    private void rebuildUi() {
        if (isFinishing()) {
            return;
        }

        sessionId = getIntent().getStringExtra("intent.extra.session_id");

        startupTypeName = CallHelper.mapCallType(appId);
        if (TextUtils.isEmpty(startupTypeName)) {
            return;
        }

        // build the UI
        ThreadDispatcher.runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // The name from mapCallType is replaced here by the type for the app id; any id
                // other than 4 or 7 counts as phone.
                switch (appId) {
                    case 1:
                        startupTypeName = "type.phone";
                        break;
                    case 4:
                        startupTypeName = "type.drawing";
                        break;
                    case 7:
                        startupTypeName = "type.video";
                        break;
                    default:
                        startupTypeName = "type.phone";
                        break;
                }

                if (appId == 1) {
                    showAudioFragment(appId, (Bundle) null);
                } else if (appId == 4) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("key.open_by_self", true);
                    showDrawingFragment(appId, extras);
                } else if (appId == 1) {
                    showPhoneFragment(appId);
                } else if (appId == 7) {
                    showVideoFragment(appId, null);
                }
                if (callFragment != null) {
                    String status;
                    if (currentState == 2) {
                        status = getString(R.string.b0c);
                    } else if (currentState == 3) {
                        status = getString(R.string.b0b);
                    } else {
                        status = null;
                    }
                    if (!TextUtils.isEmpty(status)) {
                        showStatusText(status);
                    }
                }

                ThreadDispatcher.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        peerContact = UserDataManager.getContactManager().getContact(peerHid);
                        if (peerContact == null) {
                            FileLogger.info("it seems that " + IdUtils.toDisplayId(peerHid) + " is not in your contacts list");
                        }
                        // find sender
                        senderContact = UserDataManager.getContactManager().getContact(senderHid);

                        ThreadDispatcher.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                updatePeerName();
                                if (groupCall) {
                                    String senderString = senderContact != null
                                            ? senderContact.getMaskedDisplayName() : senderDisplayName;
                                    showSenderName(senderString);
                                }
                            }
                        });
                    }
                });
                // Passing the session change to the page's own listener runs the same transition
                // handling as a live CallManager event; a failure is only logged.
                try {
                    sessionListener.onSessionChanged(peerHid, sessionId, appId, currentState, previousState, 0);
                } catch (Throwable thr) {
                    FileLogger.infoWithThrowable("error send session changed", thr);
                }
                refreshSessionController(startupState, null);
            }
        }, 200);
    }

    /**
     * Starts the safe guard, replays a payload that came in while the page was stopped, and clears
     * stopped last so that AppTransferListener applies later payloads directly.
     */
    @Override
    protected void onStart() {
        super.onStart();
        resumed = true;
        startSafeGuard();
        if (hasPendingTransfer) {
            applyTransferPayload(pendingTransfer, this);
            hasPendingTransfer = false;
        }
        stopped = false;
    }

    /**
     * Logs the Resume speed event once per launch, starts the monitor again for the current state,
     * sets a white window background 500 ms later, and asks CallEndFragment to finish any instance
     * it has.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (speedType != null) {
            long nowMs = SystemClock.elapsedRealtime();
            Analytics.EventParams params = Analytics.EventParams.create();
            params.put("speedType", speedType + "Resume");
            params.put("speedTime", Long.valueOf(nowMs - speedStartTime.longValue()));
            Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", params.getParams());
            if (DebugFlags.enabled) {
                FileLogger.info("[speed] call resume type : " + speedType + " ,time consuming : "
                        + (nowMs - speedStartTime.longValue()));
            }
            speedType = null;
            speedStartTime = null;
        }
        // A queued monitor stop is dropped so it cannot stop the monitor that updateCallMonitor
        // starts below.
        ThreadDispatcher.getUiHandler().removeCallbacks(monitorRunnable);
        updateCallMonitor(currentState);

        // restore the call window bg
        ThreadDispatcher.runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().setBackgroundDrawableResource(android.R.color.white);
            }
        }, 500);

        CallEndFragment.finishExisting();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        // Only a stop that ends the page logs sTCallStop and clears the stamp. Example:
        // finishCallPage moved the stamp to 7000 ms elapsed and the stop comes at 7300 ms, so 300
        // is logged.
        if (isFinishing() && callStopTime != null) {
            long nowMs = SystemClock.elapsedRealtime();
            Analytics.EventParams params = Analytics.EventParams.create();
            params.put("speedType", "sTCallStop");
            params.put("speedTime", Long.valueOf(nowMs - callStopTime.longValue()));
            Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", params.getParams());
            if (DebugFlags.enabled) {
                FileLogger.info("[speed] call stop consuming : " + (nowMs - callStopTime.longValue()));
            }
            callStopTime = null;
        }
        stopSafeGuard();
        stopped = true;
    }

    @Override
    public boolean isPageResumed() {
        return resumed;
    }

    /**
     * State 1 starts a monitor that is not running and dumps its status once right after that
     * start; resumePending is the one-shot flag, guarded by this page's lock. Any other state
     * calls start again with the current app id and state.
     */
    private void updateCallMonitor(int state) {
        if (callMonitor != null) {
            if (state == 1) {
                if (!callMonitor.isStarted()) {
                    synchronized (this) {
                        resumePending = true;
                    }
                    callMonitor.start(appId, state);
                }
                synchronized (this) {
                    if (resumePending != null && resumePending) {
                        callMonitor.dumpStatus();
                        resumePending = null;
                    }
                }
            } else {
                callMonitor.start(appId, state);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the static instance only when it still points at this page, so a newer page stays
        // reachable.
        clearInstance(this);

        ThreadDispatcher.getWorkerHandler().removeCallbacks(watchdogRunnable);

        BroadcastHelper.unregister(mediaReceiver);

        // The monitor is stopped, released with a 15000 ms argument and destroyed, then dropped so
        // later callbacks see no monitor.
        if (callMonitor != null) {
            callMonitor.stop(true);
            callMonitor.release(15000L);
            callMonitor.destroy();
        }
        callMonitor = null;

        voipService = null;

        if (RatingUtils.sVerbose) {
            FileLogger.info("Show Rate Dialog: " + RatingUtils.sShowRateDialog);
            if (callRateData != null) {
                FileLogger.info("mCallRateData: " + callRateData.toString());
            }
        }
        FileLogger.info("Show Rate Dialog: " + callRateData + ",RatingUtils.sEnterVideoCall:" + RatingUtils.sEnterVideoCall);

        // A video usage report is sent in the background only when the video flag is set, rate
        // data exists and the server index asks for it; the index is then marked so the report is
        // not repeated. The flag is cleared here either way.
        if (RatingUtils.sEnterVideoCall && callRateData != null) {
            ThreadDispatcher.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (callRateData != null) {
                        ServerIndex index = UserDataManager.getServerIndex();
                        if (index != null && index.shouldReportVideoUsage()) {
                            VideoReporter.reportUsage(callRateData.duration,
                                    callRateData.mobileTraffic + callRateData.wifiTraffic);
                            index.markVideoUsageReported();
                        }
                    }
                }
            });
            RatingUtils.sEnterVideoCall = false;
        }

        // Listener removal and detaching run on a background thread; detaching clears each
        // listener's page reference, so callbacks that still arrive find no page and return.
        final DalvenoCallActivity activity = this;
        // release any strong references
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                AppTransferListener listener = DalvenoCallActivity.this.transferListener;
                CallManager callManager = UserDataManager.getCallManager();
                if (listener != null) {
                    if (callManager != null) {
                        callManager.removePayloadListener(listener);
                    }
                    DalvenoCallActivity.this.transferListener = null;
                    try {
                        listener.detach();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                if (callManager != null) {
                    callManager.removeStatusListener(sessionListener);
                }
                sessionListener.detach();
                sessionListener = null;
                MessageStore msgStore = UserDataManager.getMessageStore();
                if (msgStore != null) {
                    msgStore.removeListener((MessageStore.UnreadListener) activity);
                }
            }
        });

        // The fields are nulled on the main thread at once, while the background task above still
        // holds the listener it read before.
        transferListener = null;
        callFragment = null;
        sessionController = null;

        ThreadDispatcher.getWorkerHandler().removeCallbacks(watchdogRunnable);

        if (weatherManager != null) {
            weatherManager.release();
        }
    }

    /**
     * Every finish call on this page goes through the stats path on the UI thread; finishCallPage
     * is the direct path used inside it.
     */
    @Override
    public void finish() {
        finishWithStats();
    }

    /**
     * Only the current page dispatches the call-end rating; an older page still finishes, resets
     * RatingUtils and the wake-lock cancel flags, and clears callRateData.
     */
    private void finishWithStats() {
        final DalvenoCallActivity activity = this;
        ThreadDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (DalvenoCallActivity.getInstance() == activity) {
                    RatingUtils.dispatchCallEnd(activity, peerHid, appId, DalvenoCallActivity.callRateData);
                }
                CallWakeLockManager.sCancelClose = false;
                CallWakeLockManager.sCancelConfirmed = false;
                activity.finishCallPage();
                RatingUtils.reset();
                DalvenoCallActivity.callRateData = null;
            }
        });
    }

    /**
     * If the page is not finishing yet and a close stamp exists, logs sTCallFinish and moves the
     * stamp to now, so onStop logs only the time from finish to stop. Example: stamp 5000 ms,
     * finish at 7000 ms logs 2000, and a stop at 7300 ms logs 300.
     */
    public void finishCallPage() {
        if (!super.isFinishing() && callStopTime != null) {
            long nowMs = SystemClock.elapsedRealtime();
            Analytics.EventParams params = Analytics.EventParams.create();
            params.put("speedType", "sTCallFinish");
            params.put("speedTime", Long.valueOf(nowMs - callStopTime.longValue()));
            Analytics.logCountEventWithMap(AppContext.getContext(), "yc_debug", params.getParams());
            if (DebugFlags.enabled) {
                FileLogger.info("[speed] call finish consuming : " + (nowMs - callStopTime.longValue()));
            }
            callStopTime = nowMs;
        }
        closing = true;
        super.finish();
    }

    /**
     * Reports the platform's finishing flag alone, without the closing flag.
     */
    public boolean isSystemFinishing() {
        return super.isFinishing();
    }

    /**
     * True as soon as a close is scheduled, even while the delayed finish is still pending.
     */
    @Override
    public boolean isFinishing() {
        return closing || super.isFinishing();
    }

    /**
     * The window may consume back; otherwise the close is marked manual on a background thread and
     * the page finishes with the exit transition on the UI thread.
     */
    @Override
    public void onBackPressed() {
        BaseCallWindowFragment existCallFragment = callFragment;
        boolean leave = existCallFragment == null || !existCallFragment.handleBackPressed();
        if (leave) {
            ThreadDispatcher.runInBackground(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getCallManager().setManualCloseCall(true);
                    ThreadDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            ActivityTransition.pageFinishUp(DalvenoCallActivity.this);
                        }
                    });
                }
            });
        }
    }

    void showAudioFragment(int transferFrom, Bundle startArgs) {
        // force app id
        appId = 1;
        // The window is chosen in order: Octopus audio when the call came from Octopus, group
        // audio for a group call already in state 4, else one-to-one audio. Empty argument bundles
        // are not attached.
        boolean multiply = currentState == 4 && groupCall;
        BaseCallWindowFragment realNewFragment;
        if (fromOctopus) {
            realNewFragment = new OctopusAudioFragment();
        } else if (multiply) {
            realNewFragment = new GroupAudioCallFragment();
        } else {
            realNewFragment = new AudioCallFragment();
        }
        if (startArgs != null && !startArgs.isEmpty()) {
            realNewFragment.setArguments(startArgs);
        }
        realNewFragment.setPeers(peerHid, senderHid);
        realNewFragment.setOctopus(octopusId, fromOctopus);
        replaceFragment(R.id.ai9, realNewFragment);
        callFragment = realNewFragment;
    }

    /**
     * Sets app id 4 and installs the drawing window; empty argument bundles are not attached.
     */
    void showDrawingFragment(int transferFrom, Bundle startData) {
        appId = 4;
        BaseCallWindowFragment realNewFragment = new DrawingCallFragment();
        if (startData != null && !startData.isEmpty()) {
            realNewFragment.setArguments(startData);
        }
        realNewFragment.setPeers(peerHid, senderHid);
        realNewFragment.setOctopus(octopusId, fromOctopus);
        replaceFragment(R.id.ai9, realNewFragment);
        callFragment = realNewFragment;
    }

    /**
     * The phone window takes no arguments and keeps the current app id.
     */
    void showPhoneFragment(int transferFrom) {
        BaseCallWindowFragment realNewFragment = new PhoneCallFragment();
        realNewFragment.setPeers(peerHid, senderHid);
        realNewFragment.setOctopus(octopusId, fromOctopus);
        replaceFragment(R.id.ai9, realNewFragment);
        callFragment = realNewFragment;
    }

    /**
     * Sets app id 7; only group ids, not room ids, get the group video window. Empty argument
     * bundles are not attached.
     */
    void showVideoFragment(int transferFrom, Bundle startData) {
        appId = 7;
        BaseCallWindowFragment realNewFragment;
        if (IdUtils.isGroupHid(peerHid)) {
            realNewFragment = new VideoGroupCallFragment();
        } else {
            realNewFragment = new VideoCallFragment();
        }
        if (startData != null && !startData.isEmpty()) {
            realNewFragment.setArguments(startData);
        }
        realNewFragment.setCallIds(peerHid, peerHid);
        realNewFragment.setPeers(peerHid, senderHid);
        realNewFragment.setOctopus(octopusId, fromOctopus);
        replaceFragment(R.id.ai9, realNewFragment);
        callFragment = realNewFragment;
    }

    /**
     * Shows the preview page used for outgoing one-to-one video, keeping the app id.
     */
    void showVideoPreviewFragment(int transferFrom, Bundle startData) {
        // the app id stays unchanged
        BaseCallWindowFragment realNewFragment = new CallPageFragment();
        if (startData != null && !startData.isEmpty()) {
            realNewFragment.setArguments(startData);
        }
        realNewFragment.setPeers(peerHid, senderHid);
        realNewFragment.setOctopus(octopusId, fromOctopus);
        replaceFragment(R.id.ai9, realNewFragment);
        callFragment = realNewFragment;
    }

    void refreshSessionController(int state, Bundle args) {
        // find containers
        primaryContainer = (ViewGroup) findViewById(R.id.ai7);
        // The containers are looked up on each call because applyOrientationLayout may have
        // inflated a new layout.
        secondaryContainer = (ViewGroup) findViewById(R.id.ai8);

        // The old controller is released before the new one is made and placed.
        SessionController oldController = sessionController;
        if (oldController != null) {
            oldController.release();
        }

        // No controller for this state and app id closes the page in 2 seconds.
        sessionController = createSessionController(state, appId);
        if (sessionController == null) {
            scheduleClose(2);
            if (DebugFlags.enabled) {
                FileLogger.error("Unknown newState or current app id. new state : " + state
                        + " ,current app id : " + appId, new Throwable());
            }
            return;
        }

        if (args != null && !args.isEmpty()) {
            sessionController.setArguments(args);
        }

        sessionController.setPeers(peerHid, senderHid, fromOctopus, octopusId);
        sessionController.setAppId(appId);

        // App 1 goes into R.id.ai7; app 4 into R.id.ai8 with hands-free on; app 7 into R.id.ai7
        // for an outgoing one-to-one call, into R.id.ai8 for an incoming call, and into R.id.ai8
        // with hands-free on for a group call in any other state. Any other app id leaves the
        // controller unattached.
        if (appId == 1) {
            secondaryContainer.setVisibility(View.GONE);
            secondaryContainer.removeAllViews();
            primaryContainer.setVisibility(View.VISIBLE);
            replaceFragment(R.id.ai7, sessionController);
        } else if (appId == 4) {
            primaryContainer.setVisibility(View.GONE);
            primaryContainer.removeAllViews();
            secondaryContainer.setVisibility(View.VISIBLE);
            replaceFragment(R.id.ai8, sessionController);
            setHandsFreeMode(true);
        } else if (appId == 7) {
            if (!isGroupCall() && state == 2) {
                secondaryContainer.setVisibility(View.GONE);
                primaryContainer.setVisibility(View.VISIBLE);
                replaceFragment(R.id.ai7, sessionController);
            } else if (state == 3) {
                primaryContainer.setVisibility(View.GONE);
                primaryContainer.removeAllViews();
                secondaryContainer.setVisibility(View.VISIBLE);
                replaceFragment(R.id.ai8, sessionController);
            } else {
                primaryContainer.setVisibility(View.GONE);
                primaryContainer.removeAllViews();
                secondaryContainer.setVisibility(View.VISIBLE);
                replaceFragment(R.id.ai8, sessionController);
                if (groupCall) {
                    setHandsFreeMode(true);
                }
            }
        }
    }

    /**
     * Example: state 4 with app id 1 gives OctopusController when the call came from Octopus and
     * GroupAudioController otherwise, one-to-one calls included; state 2 gives
     * GroupAudioController only for group audio. Any other state, or state 4 with an app id other
     * than 1, 4 or 7, gives null.
     */
    SessionController createSessionController(int newState, int dstAppId) {
        FileLogger.info("create session ctrl sss newState=" + newState + ", appId=" + dstAppId);
        if (newState == 2) {
            if (groupCall && dstAppId == 1) {
                return new GroupAudioController();
            }
            return new OutgoingController();
        }
        if (newState == 3) {
            return new IncomingController();
        }
        if (newState == 4) {
            if (dstAppId == 1) {
                if (fromOctopus) {
                    return new OctopusController();
                }
                return new GroupAudioController();
            }
            if (dstAppId == 4) {
                return new DrawingController();
            }
            if (dstAppId == 7) {
                return new VideoController();
            }
        }
        return null;
    }

    /**
     * Schedules a 3-second close, shows R.string.b0_ and the peer name, waits for the service and
     * hangs up with code 1. waitForVoipService forbids the main thread, so callers must run
     * elsewhere. Without a service the page still closes on the timer, with no hangup sent.
     */
    public void endInCall() {
        if (isFinishing()) {
            return;
        }
        scheduleClose(3);
        // The field is read before waiting and again after it, so a service connected during the
        // wait is still used.
        VoipService service = this.voipService;
        showStatusText(getString(R.string.b0_));
        updatePeerName();
        waitForVoipService();
        if (service == null) {
            service = this.voipService;
        }
        if (service == null) {
            return;
        }
        // The window learns the session is ending before the hangup goes out; the session is then
        // marked ended and the listener removed on a background thread.
        notifySessionEnding();
        try {
            service.hangup(1);
        } catch (RemoteException rx) {
            rx.printStackTrace();
        }
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getCallManager().markSessionEnded(peerHid);
                UserDataManager.getCallManager().removeStatusListener(sessionListener);
            }
        });
    }

    public void notifySessionEnding() {
        BaseCallWindowFragment fragment = callFragment;
        if (fragment != null) {
            fragment.onSessionEnding();
        }
    }

    /**
     * Same close and wait as endInCall, but hangs up with code 3 and does not notify the window.
     */
    public void cancelCall() {
        if (isFinishing()) {
            return;
        }
        scheduleClose(3);
        VoipService service = this.voipService;
        showStatusText(getString(R.string.b0_));
        updatePeerName();
        waitForVoipService();
        if (service == null) {
            service = this.voipService;
        }
        if (service == null) {
            return;
        }
        try {
            service.hangup(3);
        } catch (RemoteException rx) {
            rx.printStackTrace();
        }
    }

    /**
     * Same close and wait, hanging up with code 2; the R.string.b0k text goes to both the status
     * line and a snackbar, and RatingUtils records the decline.
     */
    public void declineCall() {
        if (isFinishing()) {
            return;
        }
        scheduleClose(3);
        VoipService service = this.voipService;
        String status = getString(R.string.b0k);
        showStatusText(status);
        updatePeerName();
        RatingUtils.sDeclined = true;
        TopSnackBarHelper.showSnackBar(rootView, status, -1);
        waitForVoipService();
        if (service == null) {
            service = this.voipService;
        }
        if (service == null) {
            return;
        }
        try {
            service.hangup(2);
        } catch (RemoteException rx) {
            rx.printStackTrace();
        }
    }

    /**
     * A group call gets a fresh group or Octopus audio window; every accept then installs a
     * GroupAudioController into R.id.ai7, whatever the app id. The answer asks for video whenever
     * the accepted app id is not 1. It waits for the service, so it must run off the main thread.
     */
    public void acceptCall(int acceptAppId) {
        if (isFinishing()) {
            return;
        }
        BaseCallWindowFragment existing = callFragment;
        if (existing != null) {
            existing.onAppSwitch(appId, acceptAppId);
        }
        if (groupCall) {
            if (fromOctopus) {
                callFragment = new OctopusAudioFragment();
            } else {
                callFragment = new GroupAudioCallFragment();
            }
            callFragment.setPeers(peerHid, senderHid);
            callFragment.setOctopus(octopusId, fromOctopus);
            replaceFragment(R.id.ai9, callFragment);
        }
        sessionController = new GroupAudioController();
        sessionController.setPeers(peerHid, senderHid, fromOctopus, octopusId);
        replaceFragment(R.id.ai7, sessionController);
        showStatusText(getString(groupCall ? R.string.b3e : R.string.b0d));
        updatePeerName();
        waitForVoipService();
        VoipService service = voipService;
        if (service == null) {
            return;
        }
        boolean withVideo = acceptAppId != 1;
        try {
            service.accept(peerHid, acceptAppId, withVideo);
        } catch (RemoteException rx) {
            rx.printStackTrace();
        }
    }

    /**
     * Skipped once the page is closing. Committing with state loss allowed lets a swap after
     * onSaveInstanceState go through, and any other commit error is only printed.
     */
    void replaceFragment(int vid, Fragment fragment) {
        if (isFinishing()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.ah, R.anim.ai);
        transaction.replace(vid, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        try {
            transaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Commits with state loss allowed, as replaceFragment does.
     */
    void removeCallFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(callFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Sends the mute as audio flag 1 to the service and CallManager in the background; for video
     * it also updates the window and a VideoController on the UI thread. The requested value is
     * returned, not one confirmed by the service.
     */
    public boolean setMicMuted(final boolean muted) {
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    if (voipService != null) {
                        voipService.setAudioFlag(1L, muted);
                    }
                } catch (RemoteException rx) {
                    rx.printStackTrace();
                }
                UserDataManager.getCallManager().setMute(muted);
            }
        });

        if (appId == 7) {
            final BaseCallWindowFragment fragment = this.callFragment;
            final SessionController controller = this.sessionController;
            if (fragment != null) {
                ThreadDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        fragment.setMuted(muted);
                    }
                });
            }
            if (controller != null && controller instanceof VideoController) {
                ThreadDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (controller instanceof VideoController) {
                            ((VideoController) controller).setMuted(muted);
                        }
                    }
                });
            }
        }
        return muted;
    }

    public void setHandsFreeMode(final boolean handsFree) {
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    if (voipService == null) {
                        voipService = PushDispatcher.getRemoteService();
                    }
                    if (voipService == null) {
                        return;
                    }
                    long mode = voipService.getAudioMode();
                    // The flag goes to the service first; a mode with the Bluetooth (0x40) or Crd
                    // headset (0x100) bit then stops here, leaving CallManager and the UI
                    // unchanged. Example: mode 0x40 with hands-free true sets the flag and
                    // returns.
                    voipService.setAudioFlag(8L, handsFree);
                    if ((mode & 0x40L) == 64L || (mode & 0x100L) == 256L) {
                        if (DebugFlags.enabled) {
                            FileLogger.info("Bluetooth on or wired headset plugged, ignore hands free action.");
                        }
                        return;
                    }
                    CallManager callManager = UserDataManager.getCallManager();
                    if (callManager != null) {
                        callManager.setHandsfree(handsFree);
                    }
                    if (appId == 7) {
                        final BaseCallWindowFragment fragment = callFragment;
                        if (fragment != null) {
                            ThreadDispatcher.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    fragment.setAudioRoute(false, false, handsFree);
                                }
                            });
                        }
                    }
                    // The route goes to the controller only if it is an AudioRouteController or an
                    // OutgoingController, checked again on the UI thread because the controller
                    // may change in between.
                    if (sessionController != null && sessionController instanceof AudioRouteController) {
                        ThreadDispatcher.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && sessionController != null
                                        && sessionController instanceof AudioRouteController) {
                                    ((AudioRouteController) sessionController).setAudioRoute(false, false, handsFree);
                                }
                            }
                        });
                    } else if (sessionController != null && sessionController instanceof OutgoingController) {
                        ThreadDispatcher.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && sessionController != null
                                        && sessionController instanceof OutgoingController) {
                                    ((OutgoingController) sessionController).setAudioRoute(false, false, handsFree);
                                }
                            }
                        });
                    }
                } catch (RemoteException rx) {
                }
            }
        });
    }

    void startCall() {
        if (isFinishing()) {
            return;
        }
        FileLogger.info("started");
        // Incoming pages (startup 3) only show R.string.b0b and the names. Outgoing pages (startup
        // 2) show R.string.b0c and place the invite below.
        if (startupState == 3) {
            showStatusText(getString(R.string.b0b));
            updatePeerName();
            if (groupCall) {
                showSenderName(senderContact != null ? senderContact.getMaskedDisplayName() : IdUtils.toDisplayId(senderHid));
            }
        } else if (startupState == 2) {
            showStatusText(getString(R.string.b0c));
            updatePeerName();
            int code;
            try {
                // The invite goes out only when CallHelper reports startup code 1; any other code
                // skips it and counts as success. Analytics for non-official peers record the
                // group flag and the network name.
                code = CallHelper.getStartupCode() == 1 ? voipService.invite(peerHid, appId, null) : 0;
                if (!AccountUtils.isOfficialAccount(peerHid)) {
                    Analytics.EventParams params = Analytics.EventParams.create();
                    params.put("isGroup", String.valueOf(IdUtils.isGroupHid(peerHid)));
                    NetworkInfo curNet = NetworkMonitor.getCachedNetworkInfo();
                    // Wi-Fi (type 1) records only its type name; other networks add the subtype,
                    // so a mobile LTE link records mobile.lte.
                    params.put("network", (curNet.getType() == 1 ? curNet.getTypeName()
                            : curNet.getTypeName() + "." + curNet.getSubtypeName()).toLowerCase());
                    CallManager.putCallContext(peerHid, params.getParams());
                    CallManager.reportCallEvent("callInvite", appId, params.getParams());
                }
            } catch (Throwable rx) {
                FileLogger.errorWithThrowable("call out failed with error", rx);
                code = -1;
            }
            // A negative code, or any exception including one from the analytics step, counts as
            // failure: a snackbar names the peer when the contact is known, and the page finishes.
            if (code < 0) {
                FileLogger.info("call out failed, might because push is not ready");
                if (peerContact != null) {
                    String peerName = peerContact.getMaskedDisplayName();
                    if (!IdUtils.isGroupHid(peerHid)) {
                        RatingUtils.sPeerOffline = true;
                    }
                    TopSnackBarHelper.showSnackBar(rootView, getString(R.string.b0h, peerName), -1);
                }
                finish();
            }
        }
    }

    /**
     * Stores the text and applies it on the UI thread to whichever window exists then; with no
     * window nothing is shown.
     */
    void showStatusText(final String status) {
        pendingStatusText = status;
        ThreadDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (callFragment != null) {
                    callFragment.setStatus(0, status);
                }
            }
        });
    }

    /**
     * The masked contact name wins over the display id made from the hid.
     */
    void updatePeerName() {
        ThreadDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                String peerName = peerContact != null ? peerContact.getMaskedDisplayName() : peerDisplayName;
                BaseCallWindowFragment fragment = callFragment;
                // wait until the fragment is ready
                if (fragment != null && fragment.isViewReady()) {
                    fragment.setTitle(0, peerName);
                }
            }
        });
    }

    /**
     * Shown only once the window's view is ready; earlier calls are dropped.
     */
    void showSenderName(final String senderString) {
        ThreadDispatcher.runOnUi(new Runnable() {
            @Override
            public void run() {
                BaseCallWindowFragment fragment = callFragment;
                // wait until the fragment is ready
                if (fragment != null && fragment.isViewReady()) {
                    fragment.setSubtitle(0, senderString);
                }
            }
        });
    }

    void waitForVoipService() {
        // must not block the main thread
        ThreadUtils.checkNotMainThread();
        synchronized (serviceLock) {
            // Each pass without a service counts down and waits up to 1 second. Example: with no
            // service at all, retries go from 30 to -1 across 31 waits, about 31 seconds, before
            // the loop gives up with the field still null; the notify in onCreate ends a wait
            // early.
            int retries = 30;
            do {
                if (voipService == null) {
                    retries--;
                    try {
                        FileLogger.info("wait for voip service: " + retries);
                        serviceLock.wait(1000L);
                    } catch (InterruptedException ix) {
                        ix.printStackTrace();
                    }
                }
            } while (voipService == null && retries >= 0);
        }
    }

    /** Cancels a pending delayed close, so the page stays for a call started again from it. */
    public void cancelScheduledClose() {
        closing = false;
    }

    /**
     * A close that was cancelled and confirmed through CallWakeLockManager's two flags consumes
     * both flags and skips this close once. Otherwise the first call of a closing sequence stamps
     * callStopTime, and the page finishes after delaySeconds unless cancelScheduledClose cleared
     * closing or another page took over. Example: scheduleClose(3) at 10 s elapsed finishes at
     * about 13 s.
     */
    void scheduleClose(int delaySeconds) {
        // cancel pending close operation
        if (CallWakeLockManager.sCancelClose && CallWakeLockManager.sCancelConfirmed) {
            CallWakeLockManager.sCancelClose = false;
            CallWakeLockManager.sCancelConfirmed = false;
            return;
        }
        if (!closing) {
            callStopTime = SystemClock.elapsedRealtime();
        }
        closing = true;
        FileLogger.info("[kp] close after 2 seconds : " + this);
        final DalvenoCallActivity activity = this;
        ThreadDispatcher.runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != DalvenoCallActivity.getInstance()) {
                    RatingUtils.sVoiceCallLimit = false;
                    return;
                }
                if (closing) {
                    FileLogger.info("[kp] Delay finish call page : " + String.valueOf(activity));
                    AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
                    // Audio focus is given up only when CallHelper recorded active music, and the
                    // flag is cleared so this happens once.
                    if (audioManager != null && CallHelper.musicWasActive) {
                        audioManager.abandonAudioFocus(null);
                        CallHelper.musicWasActive = false;
                    }
                    finish();
                    // Only outgoing pages (startup 2) go back to the conversation after closing,
                    // and only when allowed.
                    if (backToConversation && startupState == 2) {
                        returnToConversation();
                    }
                } else {
                    FileLogger.info("last close operation cancelled");
                }
            }
        }, delaySeconds * 1000);
    }

    /**
     * Gives null when no page is registered or the registered page has been collected.
     */
    public static DalvenoCallActivity getInstance() {
        WeakReference<DalvenoCallActivity> reference = currentInstance;
        return reference != null ? reference.get() : null;
    }

    private static void clearInstance(Activity instance) {
        if (getInstance() == instance) {
            FileLogger.info("now clear last instance");
            currentInstance = null;
        }
    }

    public void handleSessionEnd(int actionId, Intent intent) {
        handleSessionEnd(actionId, intent, false);
    }

    /**
     * Acts only on action 21001. The reason extra sets the close delay: 10009, 10023, 10010, 10005
     * and 10015 close at once; 10018 waits 3 seconds only when keepLonger is set; anything else, a
     * missing reason (-1) included, waits 2 seconds. A page already finishing only gives up audio
     * focus.
     */
    public void handleSessionEnd(int actionId, Intent intent, boolean keepLonger) {
        if (switchingRoom) {
            FileLogger.info("Voice Chat: Currently is switching room, don't close UI");
            return;
        }
        if (deferIntents) {
            DalvenoCallActivity.deferredActionId = actionId;
            deferredIntent = intent;
            return;
        }
        DalvenoCallActivity instance = getInstance();
        if (instance != null) {
            if (!instance.isFinishing()) {
                if (actionId == 21001) {
                    int reason = intent.getIntExtra("dalveno.intent.extra.SESSION_REASON", -1);
                    int delaySec;
                    if (reason == 10009 || reason == 10023 || reason == 10010 || reason == 10005 || reason == 10015) {
                        delaySec = 0;
                    } else if (reason == 10018) {
                        delaySec = keepLonger ? 3 : 0;
                    } else {
                        delaySec = 2;
                    }
                    // Jitter figures are stored whether or not a page exists, so the rating sent
                    // at finish carries them.
                    if (callRateData == null) {
                        callRateData = new RatingUtils.CallRateData();
                    }
                    callRateData.jitterPercent = intent.getIntExtra("dalveno.intent.extra.SESSION_JITTER_PER", 0);
                    callRateData.maxJitter = intent.getLongExtra("dalveno.intent.extra.SESSION_MAX_JITTER", 0L);
                    instance.notifySessionEnding();
                    instance.scheduleClose(delaySec);
                    handleEndReason(instance, delaySec, intent);
                } else {
                    FileLogger.info("incorrect actionId: " + actionId);
                }
            } else {
                abandonAudioFocus();
            }
        } else if (actionId == 21001) {
            // With no page, the delay and jitter are still computed and audio focus is given up;
            // handleEndReason gets a null page, so it can report but shows no dialog.
            int reason = intent.getIntExtra("dalveno.intent.extra.SESSION_REASON", -1);
            int delaySec;
            if (reason == 10009 || reason == 10023 || reason == 10010 || reason == 10005 || reason == 10015) {
                delaySec = 0;
            } else if (reason == 10018) {
                delaySec = keepLonger ? 3 : 0;
            } else {
                delaySec = 2;
            }
            if (callRateData == null) {
                callRateData = new RatingUtils.CallRateData();
            }
            callRateData.jitterPercent = intent.getIntExtra("dalveno.intent.extra.SESSION_JITTER_PER", 0);
            callRateData.maxJitter = intent.getLongExtra("dalveno.intent.extra.SESSION_MAX_JITTER", 0L);
            abandonAudioFocus();
            handleEndReason(getInstance(), delaySec, intent);
        } else {
            abandonAudioFocus();
            FileLogger.info("no last instance found");
            FileLogger.info("incorrect actionId: " + actionId);
        }
    }

    private static void handleEndReason(final DalvenoCallActivity instance, int delaySeconds, Intent intent) {
        if (intent == null) {
            return;
        }
        final int reason = intent.getIntExtra("dalveno.intent.extra.SESSION_REASON", -1);
        final boolean failureInvitor = intent.getBooleanExtra("dalveno.intent.extra.SESSION_IS_INVITOR", false);
        // Reasons 10017, 10022, 10025 and 10027 fall through to the AbnormalHandup report below.
        // 10028 and 10029 show a permission dialog after the close delay, type 8 or 10 when
        // SESSION_IS_INVITOR is set and 9 or 11 otherwise, returning to the conversation first
        // only in the latter case; 10028 also logs which side lacked audio permission. Any other
        // reason does nothing.
        if (reason != 10017 && reason != 10022 && reason != 10025) {
            switch (reason) {
                case 10027:
                    break;
                case 10028:
                    ThreadDispatcher.runOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null) {
                                if (!failureInvitor) {
                                    instance.returnToConversation();
                                }
                                // Example: reason 10028 with the inviter flag false returns to the
                                // conversation and shows dialog type 9.
                                int dialogType = failureInvitor ? 8 : 9;
                                DalvenoDialogHandlerActivity.presentDialog(AppContext.getContext(), dialogType, null);
                            }
                        }
                    }, delaySeconds * 1000);
                    if (failureInvitor) {
                        Analytics.logEventWithParam(AppContext.getContext(), "yc_permission", "audio", "call_audio_per_error");
                        return;
                    }
                    Analytics.logEventWithParam(AppContext.getContext(), "yc_permission", "audio", "called_audio_per_error");
                    return;
                case 10029:
                    ThreadDispatcher.runOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (instance != null) {
                                if (!failureInvitor) {
                                    instance.returnToConversation();
                                }
                                int dialogType = failureInvitor ? 10 : 11;
                                DalvenoDialogHandlerActivity.presentDialog(AppContext.getContext(), dialogType, null);
                            }
                        }
                    }, delaySeconds * 1000);
                    return;
                default:
                    return;
            }
        }
        // The report goes to the events service on a new thread; a missing service sends nothing
        // and an exception is only printed.
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                CallReporter reporter = CallReporter.Stub.asInterface(ServiceInteractor.getBinder("dalveno.events"));
                if (reporter != null) {
                    try {
                        reporter.report("AbnormalHandup");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
        // Only an inviting one-to-one page logs the reason, flag and ids.
        if (!failureInvitor || instance == null || instance.groupCall) {
            return;
        }
        FileLogger.info("reason=" + reason + ", invitor=" + failureInvitor + ",peerHid=" + instance.peerHid
                + ", sender=" + instance.senderHid);
    }

    /**
     * Acts on actions 1 and 3 only, and only while the given page is still current. A move to app
     * 7 first needs a live service reporting video support state 0; any other answer or a remote
     * error drops the payload. When accepted, a page showing video resets the stored video
     * session, then switches on the UI thread as not opened by this side, passing the payload's
     * trigger.
     */
    private static void applyTransferPayload(final AppTransferPayload payload, final DalvenoCallActivity instance) {
        if (payload == null) {
            return;
        }
        int action = payload.action;
        if (action == 1 || action == 3) {
            ThreadDispatcher.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // the activity may be stopped or already changed
                    if (instance != DalvenoCallActivity.getInstance()) {
                        return;
                    }
                    int targetAppId = payload.appId;
                    boolean supported = true;
                    if (targetAppId == 7) {
                        VoipService service = PushDispatcher.getRemoteService();
                        if (service != null && service.asBinder().pingBinder()) {
                            try {
                                if (service.getVideoSupportState() != 0) {
                                    supported = false;
                                }
                            } catch (RemoteException rx) {
                                FileLogger.info("some thing happen while call svcVoIP.isVideoCallSupported, e.msg:"
                                        + rx.getMessage());
                                supported = false;
                            }
                        } else {
                            supported = false;
                        }
                    }
                    if (supported) {
                        // switchApp without force ignores a target equal to the app already shown,
                        // so this reset is the only effect of a repeated video payload.
                        if (instance.getAppId() == 7) {
                            instance.resetVideoSession();
                        }
                        ThreadDispatcher.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                Bundle extras = new Bundle();
                                extras.putBoolean("key.open_by_self", false);
                                extras.putString("key.switch_trigger", payload.trigger);
                                try {
                                    instance.switchApp(payload.appId, false, extras);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void addCallListener(CallSessionListener listener) {
        FileLogger.info("add: " + listener);
        // The set ignores a listener added twice, so one remove fully unregisters it.
        synchronized (sessionListeners) {
            sessionListeners.add(listener);
        }
    }

    @Override
    public void removeCallListener(CallSessionListener listener) {
        FileLogger.info("remove: " + listener);
        synchronized (sessionListeners) {
            sessionListeners.remove(listener);
        }
    }

    public int getAppId() {
        return appId;
    }

    public int getStartupAppId() {
        return startupAppId;
    }

    public int getStartupState() {
        return startupState;
    }

    /**
     * Only app ids 1, 4 and 7 are stored in CallManager; other values are ignored.
     */
    private void reportCurrentApp(int currentAppId) {
        if (currentAppId == 1 || currentAppId == 4 || currentAppId == 7) {
            UserDataManager.getCallManager().setCurrentApp(currentAppId);
        }
    }

    public void switchApp(int targetAppId, boolean openBySelf) {
        switchApp(targetAppId, openBySelf, null);
    }

    public void switchApp(int targetAppId, boolean openBySelf, boolean force) {
        switchApp(targetAppId, openBySelf, null, force);
    }

    public void switchApp(int targetAppId, boolean openBySelf, Bundle extras) {
        switchApp(targetAppId, openBySelf, extras, false);
    }

    /**
     * Every overload ends here; force lets a switch to the app already shown go through.
     */
    public void switchApp(int targetAppId, boolean openBySelf, Bundle extras, boolean force) {
        scheduleSwitchApp(targetAppId, openBySelf, extras, force);
    }

    /**
     * Without force a switch to the shown app stops here. Otherwise memory is trimmed in the
     * background, the orientation is requested (landscape for app 4, portrait for all others), and
     * after 200 ms the switch runs, unless the session id changed or the page is closing.
     */
    private void scheduleSwitchApp(final int targetAppId, final boolean openBySelf, final Bundle extras, final boolean force) {
        if (!force && appId == targetAppId) {
            FileLogger.info("Error: switch to the same appId, ignored: " + targetAppId);
            return;
        }
        if (!isFinishing() && !closing) {
            ThreadDispatcher.runInBackground(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.trimMemory();
                    System.gc();
                }
            });
            if (targetAppId == 4) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientationChanging = true;
                } else {
                    orientationChanging = false;
                }
            } else if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationChanging = true;
            } else {
                orientationChanging = false;
            }
            // delay content refresh until the rotation is done
            final String oldSessionId = sessionId;
            // The flag is captured now because onConfigurationChanged clears the field when the
            // rotation lands, before this delayed task runs.
            final boolean finalOrientationChanging = orientationChanging;
            ThreadDispatcher.runOnUiDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null id at request time skips the comparison, so only a change from a
                    // known id aborts. Example: id s1 at request and s2 when the task runs aborts;
                    // a null id at request never aborts for this reason.
                    if (oldSessionId != null && !oldSessionId.equals(sessionId) || isFinishing()) {
                        FileLogger.info("Session id changed.Abort switch app");
                        return;
                    }
                    if (finalOrientationChanging) {
                        if (targetAppId == 4) {
                            applyOrientationLayout(0);
                        } else {
                            applyOrientationLayout(1);
                        }
                    }
                    // a new layout has empty containers: the window goes in again even for the same app id
                    performSwitchApp(targetAppId, openBySelf, extras, force || finalOrientationChanging);
                }
            }, 200);
            return;
        }
        FileLogger.info("switch action ignored: activity is closing.");
    }

    @Override
    public void onMessageCountChanged(int count) {
        super.onMessageCountChanged(count);
    }

    /**
     * Dismisses an open call menu, then installs the window and controller for the target app with
     * the previous app id in key.legacy_appid. A switch from the peer sets the controller's app id
     * directly; a switch by this side reports the app to CallManager and sends the peer an
     * AppTransfer message with action 1. Either way the service learns the current app and the
     * window's status and title are refreshed.
     */
    private void performSwitchApp(final int targetAppId, final boolean openBySelf, Bundle extras, boolean force) {
        if (menuPopup != null && menuPopup.get() != null) {
            menuPopup.get().dismiss();
        }
        if (!force && appId == targetAppId) {
            FileLogger.info("Error: switch to the same appId, ignored: " + targetAppId);
            return;
        }
        if (!isFinishing() && !closing) {
            if (rootView == null) {
                FileLogger.info("Error: mRootView is null, return directly");
                return;
            }
            // The old window gets the switch first so it can save its data before being replaced;
            // the check skips this when either app id is -1.
            BaseCallWindowFragment existFragment = callFragment;
            // refresh runtime data to legacy app first
            if (existFragment != null && targetAppId != -1 && appId != -1) {
                existFragment.onAppSwitch(appId, targetAppId);
            }
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putInt("key.legacy_appid", appId);
            extras.putBoolean("key.open_by_self", openBySelf);
            int legacyAppId = appId;
            boolean changed = true;
            if (targetAppId == 1) {
                showAudioFragment(legacyAppId, extras);
                refreshSessionController(currentState, extras);
            } else if (targetAppId == 4) {
                showDrawingFragment(legacyAppId, extras);
                refreshSessionController(currentState, extras);
            } else if (targetAppId == 7) {
                // A video switch started by the peer checks microphone permission with request
                // code 1 before the window appears.
                if (!openBySelf) {
                    PermissionHelper.checkMicrophonePermission(this, 1);
                }
                showVideoFragment(legacyAppId, extras);
                refreshSessionController(currentState, extras);
            } else {
                changed = false;
                FileLogger.error("Error: appId=" + targetAppId + " is not allowed to switch");
            }
            if (changed && !openBySelf && sessionController != null) {
                sessionController.setAppId(targetAppId);
            }
            if (changed && openBySelf) {
                ThreadDispatcher.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        reportCurrentApp(targetAppId);
                    }
                });
            }
            if (changed) {
                updateAvatarForApp(targetAppId);
                updateCallMonitor(currentState);
                ThreadDispatcher.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (closing) {
                            return;
                        }
                        waitForVoipService();
                        try {
                            voipService.setCurrentApp(appId);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // The message carries action 1 and the target app id as JSON, the same
                        // shape AppTransferListener accepts on the other side.
                        if (openBySelf) {
                            // tell the peer about the switch
                            AppTransferPayload transfer = new AppTransferPayload();
                            transfer.action = 1;
                            transfer.appId = targetAppId;
                            String rawJson = transfer.toJson();
                            try {
                                voipService.sendMessage("AppTransfer", 1, 6, rawJson, null);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        peerContact = UserDataManager.getContactManager().getContact(peerHid);
                        if (peerContact == null) {
                            FileLogger.info("it seems that " + IdUtils.toDisplayId(peerHid) + " is not in your contacts list");
                        }
                        ThreadDispatcher.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                BaseCallWindowFragment fragment = callFragment;
                                if (fragment != null && !isFinishing() && !closing && fragment.isViewReady()) {
                                    int strId = groupCall ? R.string.b3e : R.string.b0d;
                                    fragment.setStatus(0, getString(strId));
                                    if (peerContact == null) {
                                        fragment.setTitle(0, IdUtils.toDisplayId(peerHid));
                                    } else {
                                        fragment.setTitle(0, peerContact.getMaskedDisplayName());
                                    }
                                    fragment.refreshViews();
                                }
                            }
                        });
                    }
                });
            }
            return;
        }
        FileLogger.info("switch action ignored: activity is closing.");
    }

    public int getCurrentState() {
        return currentState;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }
        // Volume down during state 3 silences the ringing and consumes the key; volume down in any
        // other state or without a service returns false and is not passed to the base class.
        if (voipService != null && currentState == 3) {
            try {
                voipService.stopRinging();
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("failed to stop ringing", t);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FileLogger.info("keyCode:" + keyCode);
        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY) {
            return super.onKeyDown(keyCode, event);
        }
        FileLogger.info("KEYCODE_MEDIA_PLAY:126");
        FileLogger.info("appId:" + appId + ", startup appId:" + startupAppId);
        // The action runs on the worker because cancelCall, acceptCall and endInCall wait for the
        // service; the key is always consumed, even in states with no action.
        ThreadDispatcher.runOnWorker(new Runnable() {
            @Override
            public void run() {
                switch (currentState) {
                    case 2:
                        cancelCall();
                        break;
                    case 3:
                        acceptCall(startupAppId);
                        break;
                    case 4:
                        endInCall();
                        break;
                    default:
                        break;
                }
            }
        });
        return true;
    }

    public void putBundle(String key, Bundle bundle) {
        callStates.put(key, bundle);
    }

    public String getPeerHid() {
        return peerHid;
    }

    public boolean isGroupCall() {
        return groupCall;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = getResources().getConfiguration().orientation;
        // orientation starts at 1, the platform value for portrait. A real rotation sets the flag
        // and the else branch below clears it straight away, with no rebuild; the switch that
        // asked for the rotation rebuilds the layout itself.
        if (orientation != currentOrientation) {
            orientation = currentOrientation;
            orientationChanging = true;
        }
        // A configuration change with unchanged orientation and no pending switch rereads the
        // state and app id from the service on a new thread and rebuilds the window; an app id of
        // -1 finishes the page and a remote error leaves it unchanged.
        if (!orientationChanging) {
            // refresh UI
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    VoipService service = PushDispatcher.getRemoteService();
                    if (service == null) {
                        return;
                    }
                    try {
                        startupState = currentState = service.getState();
                        appId = service.getCurrentAppId();
                    } catch (RemoteException rx) {
                        return;
                    }
                    if (appId == -1) {
                        DalvenoCallActivity.this.finish();
                        return;
                    }
                    ThreadDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            rebuildUi();
                        }
                    });
                }
            }).start();
        } else {
            orientationChanging = false;
        }
    }

    /**
     * Changes the params object in place without asking for a new layout, so the margin applies at
     * the next layout pass.
     */
    public void setSecondaryTopMargin(int topMargin) {
        ((FrameLayout.LayoutParams) findViewById(R.id.ai8).getLayoutParams()).topMargin = topMargin;
    }

    public void showVideoTip(CharSequence text, boolean fadingOnStart, boolean fadingOnComplete) {
        if (sessionController != null && sessionController instanceof VideoController) {
            ((VideoController) sessionController).showTip(text, fadingOnStart, fadingOnComplete);
        }
    }

    /**
     * Resets the idle count and queues a single copy of the check, first run after 5 seconds;
     * synchronized with stopSafeGuard so a start and a stop do not interleave.
     */
    synchronized void startSafeGuard() {
        idleCount = 0;
        Handler handler = ThreadDispatcher.getWorkerHandler();
        handler.removeCallbacks(safeGuardRunnable);
        handler.postDelayed(safeGuardRunnable, 5000L);
    }

    synchronized void stopSafeGuard() {
        ThreadDispatcher.getWorkerHandler().removeCallbacks(safeGuardRunnable);
    }

    /**
     * Clears the stored video state, switching flag and source, and saves the entry; with no
     * stored session nothing changes.
     */
    public void resetVideoSession() {
        CallSessionEntry entry = UserDataManager.getCallManager().getSession();
        if (entry != null) {
            entry.videoState = 0;
            entry.videoSwitching = false;
            entry.videoSource = "";
            UserDataManager.getCallManager().saveSession(entry);
        }
    }

    /**
     * Only video and drawing controllers provide a button area; any other case, no controller
     * included, gives an empty Rect.
     */
    public Rect getButtonRect() {
        if (sessionController == null) {
            return new Rect();
        }
        if (sessionController instanceof VideoController) {
            return ((VideoController) sessionController).getButtonRect();
        }
        if (sessionController instanceof DrawingController) {
            return ((DrawingController) sessionController).getButtonRect();
        }
        return new Rect();
    }

    /**
     * Builds a popup with chat, phone, video and drawing entries; the entry for the current app is
     * hidden, and every entry's R.id.a9x view is hidden. While menuLocked only chat reacts and the
     * others show R.string.awa. The popup is kept weakly in menuPopup so performSwitchApp can
     * dismiss it, and dismissing clears that reference.
     */
    public void setupCallMenu(View anchor) {
        ViewGroup menuView = (ViewGroup) getLayoutInflater().inflate(R.layout.rz, null, false);
        View chat = menuView.findViewById(R.id.a0c);
        ((ImageView) chat.findViewById(R.id.a9y)).setImageResource(R.drawable.as6);
        ((TextView) chat.findViewById(R.id.a9z)).setText(R.string.aw0);

        View phone = menuView.findViewById(R.id.a0f);
        ((ImageView) phone.findViewById(R.id.a9y)).setImageResource(R.drawable.as5);
        ((TextView) phone.findViewById(R.id.a9z)).setText(R.string.aw2);
        phone.findViewById(R.id.a9x).setVisibility(View.GONE);
        if (appId == 1) {
            phone.setVisibility(View.GONE);
            phone.findViewById(R.id.a9x).setVisibility(View.GONE);
        }

        View video = menuView.findViewById(R.id.a0e);
        ((ImageView) video.findViewById(R.id.a9y)).setImageResource(R.drawable.as8);
        ((TextView) video.findViewById(R.id.a9z)).setText(R.string.aw1);
        video.findViewById(R.id.a9x).setVisibility(View.GONE);
        if (appId == 7) {
            video.setVisibility(View.GONE);
            video.findViewById(R.id.a9x).setVisibility(View.GONE);
        }

        View drawing = menuView.findViewById(R.id.a0d);
        ((ImageView) drawing.findViewById(R.id.a9y)).setImageResource(R.drawable.as7);
        ((TextView) drawing.findViewById(R.id.a9z)).setText(R.string.avz);
        drawing.findViewById(R.id.a9x).setVisibility(View.GONE);
        if (appId == 4) {
            drawing.setVisibility(View.GONE);
            drawing.findViewById(R.id.a9x).setVisibility(View.GONE);
        }

        final PopupWindow popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (menuPopup != null) {
                    menuPopup.clear();
                }
            }
        });
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.om);
        popup.setContentView(menuView);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (menuLocked && R.id.a0c != id) {
                    String message = getResources().getString(R.string.awa);
                    CallMessageHelper.showCallMessage(AppContext.getContext(), message);
                    return;
                }
                if (R.id.a0c == id) {
                    if (appId == 4 || appId == 7) {
                        switchToChat();
                    }
                } else if (R.id.a0f == id) {
                    if (appId == 4 || appId == 7) {
                        // A true result from a permission check leaves the switch to
                        // onRequestPermissionsResult with the same request code; the popup stays
                        // open in that case.
                        if (PermissionHelper.checkMicrophonePermission(DalvenoCallActivity.this, 101)) {
                            return;
                        }
                        switchToPhone();
                    }
                } else if (R.id.a0e == id) {
                    if (appId == 1 || appId == 4) {
                        if (PermissionHelper.checkMicrophonePermission(DalvenoCallActivity.this, 102)) {
                            return;
                        }
                        if (PermissionHelper.checkCameraPermission(DalvenoCallActivity.this, 103)) {
                            return;
                        }
                        switchToVideo();
                    }
                } else if (R.id.a0d == id) {
                    if (appId == 1 || appId == 7) {
                        switchToDrawing();
                    }
                }
                popup.dismiss();
            }
        };
        chat.setOnClickListener(listener);
        video.setOnClickListener(listener);
        phone.setOnClickListener(listener);
        drawing.setOnClickListener(listener);

        // In landscape the popup moves right by the R.dimen.mp margin less 8 dp and up by the
        // anchor's measured height. Example: a 48 px margin at density 3 gives 48 - 24 = 24 px.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            popup.showAsDropDown(anchor);
        } else {
            int margin = (int) getResources().getDimension(R.dimen.mp);
            int xPos = (int) (margin - ScreenUtils.getDensity() * 8.0F);
            popup.showAsDropDown(anchor, xPos, -anchor.getMeasuredHeight());
        }
        menuPopup = new WeakReference<>(popup);
    }

    /**
     * Releases the call through CallHelper, records in the background that the page returns to
     * chat, and closes the page.
     */
    public void switchToChat() {
        CallHelper.releaseCall();
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getCallManager().setReturnToChat(true);
            }
        });
        closeCallPage();
    }

    public void switchToPhone() {
        switchApp(1, true);
    }

    public void switchToDrawing() {
        switchApp(4, true);
    }

    /**
     * Refuses with a snackbar when the device lacks video support or hardware codecs and the
     * service has no override, or when a one-to-one peer reports support 2 (R.string.b1w) or any
     * other non-zero value (R.string.b1v). A missing or dead service skips these checks. Wi-Fi
     * switches at once; mobile switches if mobile video is allowed, else asks through a dialog.
     */
    public void switchToVideo() {
        final DalvenoCallActivity activity = this;
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                VoipService service = PushDispatcher.getRemoteService();
                if (service != null && service.asBinder().pingBinder()) {
                    try {
                        if ((service.getVideoSupportState() != 0 || !MediaCodecUtils.isEncoderSupported()
                                || !MediaCodecUtils.isDecoderSupported()) && !service.hasVideoOverride()) {
                            ThreadDispatcher.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    TopSnackBarHelper.showSnackBarRes(rootView, R.string.b_x, -1);
                                }
                            });
                            return;
                        }
                        if (!IdUtils.isGroupHid(peerHid)) {
                            int support = service.getPeerVideoSupport();
                            if (support == 2) {
                                ThreadDispatcher.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        TopSnackBarHelper.showSnackBarRes(rootView, R.string.b1w, -1);
                                    }
                                });
                                return;
                            }
                            if (support != 0) {
                                ThreadDispatcher.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        TopSnackBarHelper.showSnackBarRes(rootView, R.string.b1v, -1);
                                    }
                                });
                                return;
                            }
                        }
                    } catch (RemoteException re) {
                        FileLogger.warn("something error happend while call isPeerSupportVideo()");
                        return;
                    }
                }
                // canSwitch is only true off Wi-Fi; the UI task tests Wi-Fi again, so a network
                // change in between still decides correctly.
                boolean onWifi = NetworkMonitor.isWifi();
                AppSettings settings = UserDataManager.getSettings();
                final boolean canSwitch = !onWifi && settings != null && settings.isMobileVideoAllowed();
                ThreadDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null && !activity.isFinishing()) {
                            if (NetworkMonitor.isWifi()) {
                                activity.switchApp(7, true, (Bundle) null);
                            } else if (canSwitch) {
                                activity.switchApp(7, true, (Bundle) null);
                            } else {
                                // The dialog is built once per page and reused; a checked box
                                // saves mobile video permission in the background before
                                // switching, and cancelling unchecks the box.
                                if (confirmDialog == null) {
                                    ViewGroup content = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.ck, null);
                                    final AppCompatCheckBox box = (AppCompatCheckBox) content.findViewById(R.id.aaq);
                                    confirmDialog = new ConfirmDialog(activity);
                                    confirmDialog.setMessage(R.string.b1s);
                                    confirmDialog.setPositiveButton(R.string.b1x, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (box.isChecked()) {
                                                ThreadDispatcher.runInBackground(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppSettings inside = UserDataManager.getSettings();
                                                        if (inside != null) {
                                                            inside.setMobileVideoAllowed(true);
                                                        }
                                                    }
                                                });
                                            }
                                            activity.switchApp(7, true, (Bundle) null);
                                        }
                                    });
                                    confirmDialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            box.setChecked(false);
                                            DialogUtil.dismissSafely(confirmDialog);
                                        }
                                    }, 3);
                                    confirmDialog.setCustomView(content);
                                }
                                confirmDialog.show();
                            }
                        }
                    }
                });
            }
        });
        // The click is reported with flag 8 at once, whether the switch happens or not.
        reportClickEvent(8);
    }

    public void reportClickEvent(final int clickFlag) {
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                CallManager manager = UserDataManager.getCallManager();
                if (manager == null) {
                    return;
                }
                CallSessionEntry data = manager.getSession();
                if (data == null) {
                    return;
                }
                if (DebugFlags.enabled) {
                    FileLogger.info("Report click event, flag : " + clickFlag + " ,need report = "
                            + ((data.clickFlags & clickFlag) == 0));
                }
                // clickFlags keeps one bit per feature, so each is logged once per session.
                // Example: flags 0 and a video click (8) store 8 and log callVideo; a second video
                // click finds 8 & 8 non-zero and logs nothing.
                if ((data.clickFlags & clickFlag) == 0) {
                    data.clickFlags |= clickFlag;
                    manager.saveSession(data);
                    boolean isGroup = ContactManager.isGroupAccount(peerHid);
                    if (1 == clickFlag) {
                        Analytics.logEventWithParam(AppContext.getContext(), "dalvenoCall", "callDoodle", isGroup ? "callDoodleGroup" : "callDoodle1V1");
                    } else if (2 == clickFlag) {
                        Analytics.logEventWithParam(AppContext.getContext(), "dalvenoCall", "callMap", isGroup ? "callMapGroup" : "callMap1V1");
                    } else if (4 == clickFlag) {
                        Analytics.logEventWithParam(AppContext.getContext(), "dalvenoCall", "callPhoto", isGroup ? "callPhotoGroup" : "callPhoto1V1");
                    } else if (8 == clickFlag) {
                        Analytics.logEventWithParam(AppContext.getContext(), "dalvenoCall", "callVideo", isGroup ? "callVideoGroup" : "callVideo1V1");
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data for request 4096 is passed on, to the
        // GroupCallDetailFragment found by its class's simple name as tag.
        if (requestCode == 4096 && resultCode == Activity.RESULT_OK && data != null) {
            android.support.v4.app.Fragment groupCallDetailFragment = getSupportFragmentManager()
                    .findFragmentByTag(GroupCallDetailFragment.class.getSimpleName());
            if (groupCallDetailFragment != null) {
                groupCallDetailFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * 101 retries the phone switch, 102 moves on to the camera check with 103, and 103 retries the
     * video switch; only grantResults[0] is read. The controller then gets every result, except
     * when 102 is granted and the camera request is still pending.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switchToPhone();
                }
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionHelper.checkCameraPermission(this, 103)) {
                        return;
                    }
                    switchToVideo();
                }
                break;
            case 103:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switchToVideo();
                }
                break;
            default:
                break;
        }
        if (sessionController != null) {
            sessionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Bitmap blurBitmap(Bitmap bitmap) {
        // blurring is too heavy for the main thread
        ThreadUtils.checkNotMainThread();
        // Bitmaps in other configurations are first copied to a mutable ARGB_8888 bitmap; if the
        // copy fails the original is passed to ImageUtils.blur instead.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            try {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Throwable thr) {
                FileLogger.info("[NOVA] copy bitmap to config argb888 failed " + thr.getMessage());
            }
        }
        return ImageUtils.blur(10, bitmap);
    }

    public void updateAvatarForApp(int targetAppId) {
        FileLogger.info("[NOVA] appid:" + targetAppId);
        // Read as (video and state not 4 and not 2) or audio. Example: app 7 in state 3 shows the
        // sharp avatar, app 1 in any state shows the blurred one if available, and app 7 in state
        // 4 hides the container.
        if (targetAppId == 7 && currentState != 4 && currentState != 2 || targetAppId == 1) {
            if (targetAppId == 7 && avatarBitmap != null) {
                avatarImage.setImageBitmap(avatarBitmap);
            } else if (blurredAvatarBitmap != null) {
                avatarImage.setImageBitmap(blurredAvatarBitmap);
            }
            avatarContainer.setVisibility(View.VISIBLE);
        } else {
            avatarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only offsets that start with + or - and have at least three characters are used. Example:
     * +08 becomes the zone GMT+08. The format follows the device's 24-hour setting and is also
     * pushed to the controller on the UI thread; a missing entry or bad offset returns false.
     */
    private boolean loadPeerTimeZone(String hid) {
        ThreadUtils.checkNotMainThread();
        LastSeenEntry entry = LastSeenFetcher.fetchLastSeen(hid, false);
        if (entry == null) {
            return false;
        }
        if (!TextUtils.isEmpty(entry.timezone) && (entry.timezone.startsWith("+") || entry.timezone.startsWith("-"))
                && entry.timezone.length() >= 3) {
            TimeZone timeZone = TimeZone.getTimeZone("GMT" + entry.timezone);
            if (timeZone == null) {
                return false;
            }
            if (DateFormat.is24HourFormat(this)) {
                peerTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
            } else {
                peerTimeFormat = new SimpleDateFormat("h:mm aa", Locale.US);
            }
            peerTimeFormat.setTimeZone(timeZone);
            if (sessionController != null) {
                ThreadDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        SessionController controller = sessionController;
                        if (!isFinishing() && controller != null) {
                            controller.setPeerTimeFormat(peerTimeFormat);
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    public String getPeerLocalTime() {
        if (peerTimeFormat == null) {
            return null;
        }
        String time = peerTimeFormat.format(new Date(System.currentTimeMillis())).toUpperCase();
        // Example: the 12-hour format gives 3:05 PM, which becomes 3:05, a line break and PM; the
        // 24-hour format gives 15:05 unchanged.
        return time.contains(" AM") || time.contains(" PM") ? time.replace(" ", "\n") : time;
    }

    /**
     * Skipped for group ids. In the background it registers for weather changes, waits for the
     * service and posts the local weather as an AppTransfer message with 3 as third argument,
     * where app switches pass 6; a missing manager or weather entry sends nothing.
     */
    private void sendWeatherPayload() {
        if (IdUtils.isGroupHid(peerHid)) {
            return;
        }
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (closing) {
                    return;
                }
                if (DebugFlags.enabled) {
                    FileLogger.info("[NOVA] ---------> sendWeatherAppTransferPayload");
                }
                weatherManager = UserDataManager.getWeatherManager();
                if (weatherManager == null) {
                    return;
                }
                weatherManager.addListener(DalvenoCallActivity.this);
                waitForVoipService();
                WeatherEntry entry = weatherManager.getLocalWeather();
                if (entry == null) {
                    return;
                }
                WeatherPayload payload = new WeatherPayload();
                payload.weather = entry;
                String rawJson = payload.toJson();
                try {
                    if (voipService != null) {
                        voipService.postMessage("AppTransfer", 1, 3, rawJson, null);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the cached peer weather, loading it once from the manager; must run off the main
     * thread.
     */
    public WeatherEntry getPeerWeather() {
        ThreadUtils.checkNotMainThread();
        if (peerWeather == null && weatherManager != null) {
            peerWeather = weatherManager.getWeather(peerHid);
        }
        return peerWeather;
    }

    public int getWeatherMode() {
        return weatherMode;
    }

    /**
     * Only changes the field; saveWeatherMode stores it through the manager in the background when
     * one exists.
     */
    public int setWeatherMode(int mode) {
        this.weatherMode = mode;
        return this.weatherMode;
    }

    public void saveWeatherMode() {
        if (weatherManager != null) {
            ThreadDispatcher.runInBackground(new Runnable() {
                @Override
                public void run() {
                    weatherManager.setMode(weatherMode);
                }
            });
        }
    }

    /**
     * Fetches the manager on first use; gives 0 when none exists. Must run off the main thread.
     */
    public int loadWeatherMode() {
        ThreadUtils.checkNotMainThread();
        if (weatherManager != null) {
            return weatherManager.getMode();
        }
        weatherManager = UserDataManager.getWeatherManager();
        if (weatherManager != null) {
            return weatherManager.getMode();
        }
        return 0;
    }

    /**
     * Null weather and weather for any hid other than the peer are ignored; a match is cached and
     * pushed to the controller on the UI thread.
     */
    @Override
    public void onWeatherChanged(String hid, WeatherEntry weather) {
        if (weather != null) {
            if (DebugFlags.enabled) {
                FileLogger.info("[NOVA] onWeatherChanged:" + weather);
            }
            if (!TextUtils.equals(hid, peerHid)) {
                return;
            }
            peerWeather = weather;
            if (sessionController != null) {
                ThreadDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        SessionController controller = sessionController;
                        if (!isFinishing() && controller != null) {
                            controller.setPeerWeather(peerWeather);
                        }
                    }
                });
            }
        }
    }

    /**
     * Gives up focus only when CallHelper recorded active music; if no AudioManager is available
     * the flag stays set.
     */
    public static void abandonAudioFocus() {
        if (CallHelper.musicWasActive) {
            AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(null);
                CallHelper.musicWasActive = false;
            }
        }
    }

    /**
     * 1 inflates the portrait layout a5 without fullscreen; 0 inflates the landscape layout a6
     * fullscreen. Any other value inflates nothing.
     */
    private void applyOrientationLayout(int orientation) {
        if (orientation == 1) {
            setContentView(R.layout.a5);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            avatarContainer = findViewById(R.id.dn);
            avatarImage = (ImageView) findViewById(R.id.dm);
            secondaryImage = (ImageView) findViewById(R.id.a0m);
        } else if (orientation == 0) {
            setContentView(R.layout.a6);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The containers and root view are looked up again so later fragment swaps and snackbars
        // use the views of the new layout.
        primaryContainer = (ViewGroup) findViewById(R.id.ai7);
        secondaryContainer = (ViewGroup) findViewById(R.id.ai8);
        rootView = (FrameLayout) findViewById(R.id.z);
    }

    public void resetState() {
    }

    /**
     * The call page never closes by a swipe gesture.
     */
    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onUnreadCountChanged(int count) {
    }

    @Override
    protected String getPageName() {
        return "call";
    }

    public void onPageRefresh() {
    }

    /**
     * Passes CallManager payloads to the page until onDestroy detaches it, after which payloads
     * are dropped. Only actions 1 and 3 count; while the page is stopped the payload is stored
     * statically, replacing any earlier pending one, for onStart to apply.
     */
    static class AppTransferListener implements CallManager.AppPayloadListener {
        DalvenoCallActivity activity = null;

        public AppTransferListener(DalvenoCallActivity activity) {
            this.activity = activity;
        }

        public void detach() {
            activity = null;
        }

        @Override
        public void onAppPayload(AppTransferPayload payload) {
            DalvenoCallActivity activity = this.activity;
            if (activity != null && payload != null) {
                if (payload.action != 1 && payload.action != 3) {
                    return;
                }
                // wait until the activity is started again
                if (activity.stopped) {
                    DalvenoCallActivity.hasPendingTransfer = true;
                    DalvenoCallActivity.pendingTransfer = payload;
                    return;
                }
                DalvenoCallActivity.applyTransferPayload(payload, activity);
            }
        }
    }

    /**
     * Receives CallManager status callbacks for the page; detach in onDestroy cuts the link, and
     * each callback returns when no page is attached.
     */
    static class SessionEventListener extends CallManager.CallStatusAdapter {
        DalvenoCallActivity activity = null;

        public SessionEventListener(DalvenoCallActivity activity) {
            this.activity = activity;
        }

        public void detach() {
            activity = null;
        }

        @Override
        public void onSessionChanged(final String peerId, String sessionId, int appId, int newState, int lastState,
                                     int lastStateReason) {
            final DalvenoCallActivity act = this.activity;
            if (act == null) {
                return;
            }
            if (DebugFlags.enabled) {
                FileLogger.info("DalvenoCallActivity - session: " + sessionId + ", appId=" + appId + ", state=" + newState
                        + ", oldState=" + lastState + ", reason=" + lastStateReason);
            }
            // A one-to-one outgoing call that connects (2 to 4) takes on the app id the session
            // settled on. Example: the page showed video (7) but the session is audio (1): the
            // camera is shut on the worker, a snackbar appears 400 ms later, and the window is
            // forced to app 1. Video that stays video turns hands-free on.
            if (!act.groupCall && lastState == 2 && newState == 4 && act.startupState == 2) {
                if (act.appId == 7 && appId == 1) {
                    // video failed, fall back to audio
                    ThreadDispatcher.runOnWorker(new Runnable() {
                        @Override
                        public void run() {
                            CameraCapture capture = CameraCapture.getInstance();
                            capture.setCallback(null);
                            capture.stopPreview();
                            capture.close();
                        }
                    });
                    ThreadDispatcher.runOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TopSnackBarHelper.showSnackBarRes(act.rootView, R.string.a7z, -1);
                        }
                    }, 400);
                } else if (act.appId == 7 && appId == 7) {
                    act.setHandsFreeMode(true);
                }
                act.resetState();
                Bundle args = null;
                if (appId == 7) {
                    args = new Bundle();
                    args.putBoolean("extra.actions.open_self_thumbnail", true);
                }
                // force makes the window rebuild even when the app id is unchanged; video passes a
                // flag to open the self thumbnail.
                act.switchApp(appId, true, args, true);
            }

            // session started
            if ((lastState == 3 || lastState == 2) && newState == 4) {
                // Any connect from 2 or 3 tells every registered listener the session started and
                // hides the status line.
                synchronized (act.sessionListeners) {
                    for (CallSessionListener listener : act.sessionListeners) {
                        if (listener != null) {
                            FileLogger.info("Notify session started: " + listener);
                            listener.onSessionStarted();
                        }
                    }
                }
                ThreadDispatcher.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        act.statusText.setVisibility(View.GONE);
                    }
                });
            }

            // The monitor follows every new state.
            act.updateCallMonitor(newState);

            // session ended
            if (lastState == 4 && newState == 1) {
                // The end type follows the reason: 10005, 10006, 10018 and 10019 give 2; 10007 to
                // 10010 and 10017 give 3; anything else gives 1. Example: reason 10011 gives type
                // 1 and sets the rate dialog flag.
                int endType;
                switch (lastStateReason) {
                    case 10005:
                    case 10006:
                    case 10018:
                    case 10019:
                        endType = 2;
                        break;
                    case 10007:
                    case 10008:
                    case 10009:
                    case 10010:
                    case 10017:
                        endType = 3;
                        break;
                    default:
                        endType = 1;
                        break;
                }
                // Reasons 10017, 10022 and 10025 mark an abnormal end and show R.string.b0a; 10011
                // and 10012 show their own snackbars. During a room switch, reason 10012 returns
                // before the listeners hear of the end.
                if (lastStateReason != 10017 && lastStateReason != 10022 && lastStateReason != 10025) {
                    switch (lastStateReason) {
                        case 10011:
                            RatingUtils.sShowRateDialog = true;
                            TopSnackBarHelper.showSnackBarRes(act.rootView, R.string.b0f, -1);
                            break;
                        case 10012:
                            RatingUtils.sShowRateDialog = true;
                            if (DalvenoCallActivity.switchingRoom) {
                                FileLogger.info("Voice Chat: currently is switching room, return");
                                return;
                            }
                            TopSnackBarHelper.showSnackBarRes(act.rootView, R.string.b0j, -1);
                            break;
                        default:
                            break;
                    }
                } else {
                    RatingUtils.sAbnormalEnd = true;
                    TopSnackBarHelper.showSnackBarRes(act.rootView, R.string.b0a, -1);
                }
                FileLogger.info("Voice Chat: is not switching room, keep going");
                synchronized (act.sessionListeners) {
                    for (CallSessionListener listener : act.sessionListeners) {
                        if (listener != null) {
                            listener.onSessionStateChanged(endType);
                        }
                    }
                }
            }

            // the outgoing call did not connect
            if (lastState == 2 && newState == 1) {
                // An outgoing call ending before connecting records the reason in RatingUtils for
                // one-to-one peers and shows a snackbar naming the peer when the contact is known.
                // 10015 and 10023 also mark the peer offline for the status shown after 16
                // seconds; a group call with 10005 returns before the rest of this method runs.
                int reason = lastStateReason;
                if (reason == 10005) {
                    FileLogger.info("rejected by peer because of VoiceCallLimit!");
                    if (act.isGroupCall()) {
                        return;
                    }
                    if (act.peerContact != null) {
                        String peerName = act.peerContact.getMaskedDisplayName();
                        TopSnackBarHelper.showSnackBar(act.rootView, act.getString(R.string.b0i, peerName), -1);
                    }
                    if (!IdUtils.isGroupHid(act.peerHid)) {
                        RatingUtils.sVoiceCallLimit = true;
                    }
                } else if (reason == 10015 || reason == 10023) {
                    act.peerOffline = true;
                    if (!IdUtils.isGroupHid(act.peerHid)) {
                        RatingUtils.sPeerOffline = true;
                    }
                    if (act.peerContact != null) {
                        String peerName = act.peerContact.getMaskedDisplayName();
                        TopSnackBarHelper.showSnackBar(act.rootView, act.getString(R.string.b0h, peerName), -1);
                    }
                } else if (reason == 10018) {
                    if (!IdUtils.isGroupHid(act.peerHid)) {
                        RatingUtils.sPeerInCall = true;
                    }
                    if (act.peerContact != null) {
                        String peerName = act.peerContact.getMaskedDisplayName();
                        TopSnackBarHelper.showSnackBar(act.rootView, act.getString(R.string.b0e, peerName), -1);
                    }
                } else if (reason == 10008) {
                    if (!IdUtils.isGroupHid(act.peerHid)) {
                        RatingUtils.sPeerNoAnswer = true;
                    }
                } else if (reason == 10009 || reason == 10010) {
                    if (!IdUtils.isGroupHid(act.peerHid)) {
                        RatingUtils.sPeerRejected = true;
                    }
                    TopSnackBarHelper.showSnackBarRes(act.rootView, R.string.b0g, -1);
                }
            }

            // clear the peer weather data
            if (newState == 1) {
                // Any move into state 1 clears the weather stored for this peer and resets the
                // weather mode to 0 in the background.
                ThreadDispatcher.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        WeatherManager weatherManager = UserDataManager.getWeatherManager();
                        if (weatherManager != null) {
                            weatherManager.updateWeather(peerId, null);
                            weatherManager.setMode(0);
                            if (DebugFlags.enabled) {
                                FileLogger.info("[NOVA] ----------->>>>clear peer Weather data");
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onAudioLevels(String peerId, String sessionId, long appId, double[] audioLevels) {
            // The first callback while in state 4 starts the watchdog, since the stamp is still
            // negative then; each callback then moves the stamp to the current uptime and passes
            // the levels to the window and the controller.
            DalvenoCallActivity act = this.activity;
            if (act == null) {
                return;
            }
            if (act.currentState == 4 && act.lastProgressTime < 0L) {
                FileLogger.info("start watch dog for inCall session...");
                ThreadDispatcher.runDelayed(act.watchdogRunnable, 2000);
            }
            act.lastProgressTime = SystemClock.uptimeMillis();
            if (act.callFragment != null) {
                act.callFragment.onAudioLevels(appId, audioLevels);
            }
            if (act.sessionController != null) {
                act.sessionController.onAudioLevels(appId, audioLevels);
            }
        }

        @Override
        public void onSessionUpdated(String peerId, String sessionId, final long elapsedTime, final long wifiStats,
                                     final long mobileStats, int appId, final float quality) {
            DalvenoCallActivity act = this.activity;
            // Traffic and duration are stored even when the page is detached or closing, so the
            // rating at finish gets the last figures; UI forwarding needs a live page.
            if (DalvenoCallActivity.callRateData == null) {
                DalvenoCallActivity.callRateData = new RatingUtils.CallRateData();
            }
            DalvenoCallActivity.callRateData.mobileTraffic = mobileStats;
            DalvenoCallActivity.callRateData.wifiTraffic = wifiStats;
            DalvenoCallActivity.callRateData.duration = elapsedTime;
            if (act != null && !act.isFinishing()) {
                if (act.currentState == 4 && act.lastProgressTime < 0L) {
                    FileLogger.info("start watch dog for inCall session...");
                    ThreadDispatcher.runDelayed(act.watchdogRunnable, 2000);
                }
                act.lastProgressTime = SystemClock.uptimeMillis();
                final BaseCallWindowFragment callWindow = act.callFragment;
                if (callWindow != null) {
                    callWindow.onProgress(elapsedTime, appId, quality);
                    ThreadDispatcher.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // Example: wifi 1200 and mobile 300 give the window a traffic total of
                            // 1500, cast to int.
                            callWindow.onTraffic(elapsedTime, (int) (mobileStats + wifiStats), quality);
                        }
                    });
                }
                if (act.sessionController != null) {
                    act.sessionController.onProgress(elapsedTime, appId, quality);
                }
            }
        }

        @Override
        public void onSessionEnded(String peerId) {
            // Passed on only to a window of a page that is not closing.
            DalvenoCallActivity act = this.activity;
            if (act != null && !act.isFinishing()) {
                BaseCallWindowFragment fragment = act.callFragment;
                if (fragment != null) {
                    fragment.onSessionEnded(peerId);
                }
            }
        }
    }
}
