/*
 * Runs the screen for a group video call: it places one large render and a strip of smaller
 * renders on a shared surface, starts and stops a video session per member depending on which
 * renders are visible, and tells the server which member to send as the main stream and which as
 * sub streams. The member order lives in memberIds; it is loaded from the saved call session on a
 * worker thread, rebuilt from the surface's render list, and written back on pause. Call-entry
 * updates arrive through onCallEntryLoaded and are compared with displayedMembers on the main
 * thread, while media payloads, push events and camera callbacks adjust single sessions. The
 * bottom control bar hides itself after an idle delay and slides together with the renders through
 * one reusable animator. Lifecycle order matters: onCreate starts the worker thread that onStart,
 * onStop, showMembers and scheduleRefresh post to, and onDestroyView quits it.
 */
package ai.evroza.videochat;


import android.support.v4.app.FragmentActivity;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.data.CallSessionEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.call.paint.BottomBarAnimator;
import com.dalveno.ui.call.paint.DragFrameLayout;
import com.dalveno.video.newrender.VideoSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class VideoGroupCallFragment extends BaseCallFragment implements CallManager.MediaPayloadListener, VideoCallManager.VideoCallListener, CameraCapture.CaptureListener,
        RenderListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, DragFrameLayout.TouchListener {
    /**
     * Idle time in milliseconds before autoHideRunnable slides the bottom bar away: 15000 ms is 15
     * seconds, and resetAutoHideTimer starts this count again on every click.
     */
    private static final int BAR_HIDE_DELAY = 15000;
    /**
     * Length of one bar slide in milliseconds; animateBarToggle scales its offsets by the animated
     * fraction across this span.
     */
    private static final int BAR_TRANSIT_MS = 500;

    private BottomBarAnimator bottomBar = null;
    private ViewGroup barContainer = null;
    /**
     * Camera choice for capture, used as the useFront argument: loaded from the session's
     * useFrontCamera, flipped by toggleShowVideo and overwritten by onPreviewStarted.
     */
    protected boolean videoOn = true;
    /**
     * Mask flag mirrored from the user settings in inflateViews and flipped by the R.id.kk button;
     * it drives the mute icon and the local session's effect flag.
     */
    private boolean muted2 = false;
    private ImageView overlayImage = null;
    private Animation overlayAnimation = null;
    private Animation barOutAnimation = null;
    private Animation barInAnimation = null;
    /**
     * Bottom margin of the bar at rest. It is read in readBarDimens and replaced by the final
     * margin after each finished slide, so the next slide starts from where the last one ended.
     */
    private int barBottomMargin;
    /**
     * Offset passed to the activity's setSecondaryTopMargin. It is -1 until readBarDimens sets it
     * to 0, and -barSlideDistance while the bar is hidden.
     */
    private int barOffsetY = -1;
    private int barSlideDistance;
    private int barMaxSlide;
    /**
     * True while the bar is on screen; flipped only when a slide reaches 100 percent, never when
     * it starts.
     */
    private boolean barShown = true;
    /**
     * Guards the check-then-start of barAnimator so two callers cannot both start it.
     */
    private Object animLock = new Object();
    /**
     * Set while a slide is pending or running. dismissBar and the auto-hide task return early
     * while it is set; it is cleared when a slide finishes or when onStateChanged reports the
     * strip as visible.
     */
    private boolean barAnimating = false;
    private ValueAnimator barAnimator = null;
    private ImageView audioStateIcon;
    private ImageView videoStateIcon;
    /**
     * Read from the "key.open_by_self" argument and true when there are no arguments; when true,
     * local video is forced on and the switch snackbar is not shown.
     */
    private boolean openedBySelf = true;
    /**
     * Whether local camera video is sent. initCallState takes it from the bit with value 8 in this
     * user's stream flags, unless openedBySelf forces it to true; toggleLocalVideo flips it.
     */
    private boolean localVideoEnabled = true;
    /**
     * Set from renderManager.isRunning() in onCreateView and set to true by onSessionStarted.
     */
    private boolean needsMemberSync = false;
    /**
     * Call manager filled lazily by ensureCallSession; it is used to add and remove the media
     * listener and to start and stop the media timer.
     */
    private CallManager callSession;
    private CallRuntimeEntry callRuntime;
    /**
     * Owner of the call, taken from the runtime entry; updateCallEntries moves it to the front of
     * the member order.
     */
    private String hostId = null;
    /**
     * Logged-in user's hid. initCallState sets it on the worker thread, and updateCallEntries
     * fills it when it is still empty.
     */
    private String selfId = null;
    /**
     * True between onPause and onResume; while set, updateCallEntries queues new members in
     * memberIds instead of showing them.
     */
    private boolean paused = false;
    private CameraCapture mediaController;
    private VideoCallManager renderManager;
    /**
     * Makes release run its teardown once; later calls return at once.
     */
    private boolean released = false;
    private ConfirmDialog confirmDialog = null;
    private Handler mainHandler = new Handler();
    /**
     * Slides the bar away only when it is shown, not marked as animating and the animator is not
     * running, so a late timer tick never starts a second slide.
     */
    Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (barShown && !barAnimating && (barAnimator == null || !barAnimator.isStarted())) {
                dismissBar();
            }
        }
    };

    /**
     * Member ids in render order: index 0 is the large main render and indices 1 and up form the
     * strip. It is a synchronized list because the worker thread and the main thread both read and
     * rewrite it.
     */
    private List<String> memberIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Members already handed to showMembers. updateCallEntries compares each call entry against
     * this list to find who joined and who left.
     */
    protected ArrayList<String> displayedMembers = new ArrayList<>();

    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private VideoSurfaceView videoSurface;
    /**
     * Effect flag value per member hid, seeded from the call manager's camera states and written
     * back whenever a session's effect value changes, so a session rebuilt later gets the same
     * flags.
     */
    private Map<String, Long> streamFlags = new HashMap<>();

    private View blankView;
    private TextView debugTextView;
    private DragFrameLayout rootLayout;
    private TextView speakerButton = null;
    private TextView hangupButton = null;
    private TextView toggleButton = null;
    private TextView muteButton = null;
    private TextView extraButton = null;

    WindowManager windowManager = null;
    /**
     * On each connectivity broadcast, checks for a 2G or 3G network and, if so, shows a reminder
     * dialog on the main thread unless the user has turned the tip off.
     */
    private BroadcastHelper.IntentListener connectivityReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            // 检查是否2/3g
            boolean is2OrG = NetworkMonitor.is2G() || NetworkMonitor.is3G();

            if (is2OrG) {
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The broadcast can arrive after the view is gone, so the dialog is only
                        // built while the window is alive.
                        if (isDetached() || !isWindowAlive()) {
                            return;
                        }

                        // 检查是否提醒
                        UserSettings settings = UserDataManager.getUserSettings();
                        boolean needReminded = !settings.isNetworkTipDisabled();

                        if (!needReminded) {
                            return;
                        }

                        // The dialog is built once and reused; the checkbox captured here is read
                        // when the positive button is clicked.
                        if (confirmDialog == null) {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.ck, null);
                            final AppCompatCheckBox checkBox = (AppCompatCheckBox) viewGroup.findViewById(R.id.aaq);

                            confirmDialog = new ConfirmDialog(getActivity());
                            confirmDialog.setMessage(R.string.b1s);
                            confirmDialog.setPositiveButton(R.string.b1x, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A ticked checkbox turns the tip off in the user settings, so
                                    // later 2G or 3G changes return at needReminded.
                                    if (checkBox.isChecked()) {
                                        UserDataManager.getUserSettings().setNetworkTipDisabled(true);
                                    }

                                    DialogUtils.dismissDialog(confirmDialog);
                                }
                            });
                            confirmDialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The negative button unticks the box, so the tip stays on,
                                    // and asks the host activity to switch to app 1 before closing
                                    // the dialog.
                                    checkBox.setChecked(false);
                                    ((DalvenoCallActivity)getActivity()).switchApp(1, true);
                                    DialogUtils.dismissDialog(confirmDialog);
                                }
                            }, 3);
                            confirmDialog.setCustomView(viewGroup);
                        }
                        // Shown on every qualifying broadcast, including when the dialog already
                        // exists.
                        confirmDialog.show();
                    }
                });
            }
        }
    };
    private boolean isCaller = true;

    View.OnClickListener surfaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissBar();
        }
    };
    /**
     * Resizes the video surface when the window's bottom edge moves, for example from 1920 to 1200
     * pixels when the visible area shrinks; changes that keep the bottom edge are ignored.
     */
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (isDetached() || !isWindowAlive()) {
                return;
            }

            if (bottom != oldBottom && videoSurface != null) {
                // Width and height come from the new bounds: left 0, right 1080, top 0, bottom
                // 1200 gives a 1080 by 1200 surface.
                float containerWidth = right - left;
                float containerHeight = bottom - top;
                videoSurface.setSurfaceSize(containerWidth, containerHeight);
                videoSurface.relayout(containerWidth, containerHeight);
            }
        }
    };

    private PushDispatcher.PacketHandler callEventListener = new PushDispatcher.PacketHandler() {
        @Override
        public int onPacket(PushPacket pushPacket, byte[] payload) {
            // Return codes: -1 for a packet that is not a PayloadEvent, 1 for an event that was
            // handled or sent by this user, and -6 for an unknown event name.
            if (pushPacket == null || !(pushPacket instanceof PayloadEvent)) {
                return -1;
            }
            // 不处理自己发送的消息
            PayloadEvent event = (PayloadEvent) pushPacket;
            // Events whose trigger matches this user's parsed hid are taken as handled without
            // acting on them.
            if (event.trigger == PhoneNumberHelper.parseHid(selfId)) {
                return 1;
            }

            if (event.eventName.equals("PickVideoMainStream")) {
                return onPickVideoMainStream(event, payload);
            } else if (event.eventName.equals("VideoBandwidth")) {
                return onVideoBandwidth(event, payload);
            }

            return -6;
        }
    };

    private int firstVisibleIndex = 0;

    /**
     * Runs on the worker thread, at most once per second through scheduleRefresh. It first tells
     * the server which stream to send as the main stream, then sets the strip's visible window and
     * requests sub streams only for members shown in it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDetached() || !isWindowAlive()) {
                return;
            }
            // 重新设置大窗口地址
            final List<VideoSession> sessions = renderManager.getSessions();
            // Only the first session with stream state 1 is used because of the break below. For a
            // remote member the server is asked for that member's main stream and key frames are
            // requested; for this user null is sent.
            for (VideoSession session : sessions) {
                if (session.getStreamState() != 1) {
                    continue;
                }
                if (!selfId.equals(session.hid)) {
                    // 设置大窗口地址
                    VideoSession.askServerForMainStream(getCallId(), session.hid);
                    // 确保发送关键帧和I帧
                    session.requestKeyFrame(1);
                    session.askIFrame(1);
                } else {
                    VideoSession.askServerForMainStream(getCallId(), null);
                }
                break;
            }
            // 设置小窗口地址
            final List<String> visibleIdList = new ArrayList<>();
            // Strip members start at index 1, since index 0 is the main render. With memberIds A
            // to G and firstVisibleIndex 0, B, C, D and E are visible, and F and G have their
            // remote sessions stopped.
            final int count = memberIds.size();
            for (int index = 1; index < count; ++index) {
                final String currentId = memberIds.get(index);
                // 添加可见成员ID到列表
                final boolean currentVisible = isIndexVisible(index);
                if (currentVisible) {
                    visibleIdList.add(currentId);
                }
                final VideoSession session = renderManager.getSession(currentId);
                if (session == null) {
                    continue;
                }
                session.setPreviewEnabled(currentVisible);
                // This user's own session is never started or stopped here; only its preview flag
                // follows visibility.
                if (selfId == null || !selfId.equals(currentId)) {
                    if (currentVisible) {
                        if (!session.isRunning()) {
                            session.startSession();
                        }
                    } else {
                        if (session.isRunning()) {
                            session.stopSession();
                        }
                    }
                }

            }
            // The sub-stream request lists only the visible ids, and each of them then gets a
            // key-frame and I-frame request at level 2.
            final String[] visibleIds = new String[visibleIdList.size()];
            visibleIdList.toArray(visibleIds);
            VideoSession.askServerForSubStream(getCallId(), visibleIds);
            for (String id : visibleIds) {
                VideoSession session = renderManager.getSession(id);
                if (session != null) {
                    session.requestKeyFrame(2);
                    session.askIFrame(2);
                }
            }
        }
    };

    /**
     * Flipped by the R.id.l7 button and passed to setMicMuted and setMute; refreshSpeakerState
     * copies the manager's isMute value into it.
     */
    protected boolean speakerOn2 = false;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        updateStatusBar(R.color.gx);

        // Hardware acceleration is requested for the window on API 11 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // 开启硬件加速
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        windowManager = getActivity().getWindowManager();

        Bundle args = getArguments();
        openedBySelf = (args == null) || args.getBoolean("key.open_by_self", true);

        // A new worker thread is made only when none is alive; the handler is always rebound to
        // the current thread's looper.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new HandlerThread("VideoGroupCallFragmentThread");
            workerThread.start();
        }
        workerHandler = new Handler(workerThread.getLooper());
        // Loading the camera states before initCallState matters, because initCallState reads this
        // user's entry in streamFlags. Any exception from initCallState is swallowed here.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                ensureCallSession(true);
                if (callSession != null) {
                    streamFlags = callSession.getCameraStates();
                }
                try {
                    initCallState();
                } catch (Exception ex) {
                }
            }
        });

        // 注册网络监听
        BroadcastHelper.register(connectivityReceiver, ConnectivityManager.CONNECTIVITY_ACTION);

        // Older sessions must be released before this screen can render its own; if that fails,
        // the early return below also skips adding the layout listener and media listener.
        renderManager = VideoCallManager.getInstance();
        renderManager.setEnabled(true);
        mediaController = CameraCapture.getInstance();
        // If older sessions cannot be released, the activity finishes. The early return also skips
        // listener registration.
        if (!renderManager.releaseAllSessions()) {
            getActivity().finish();
            return;
        }

        getActivity().getWindow().getDecorView().addOnLayoutChangeListener(layoutListener);
        // Adds the media listener, the push handler for "Event" type 7 and the overlay renderer on
        // a background thread, because ensureCallSession may block.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ensureCallSession(true);
                if (callSession != null) {
                    callSession.addMediaListener(VideoGroupCallFragment.this);
                }
                PushDispatcher.addPacketHandler("Event", 7, callEventListener);
                VideoOverlayRenderer.getInstance(true, false);
            }
        });
    }

    /**
     * Reads the mute state and firstEnter in the background, then on the main thread copies the
     * mute value into speakerOn2 and updates the icon only when firstEnter is 1 and prevSate is
     * false. onStart calls this from a worker task queued after initCallState, which raises
     * firstEnter from 0 to 1 on the first entry.
     */
    private void refreshSpeakerState(final boolean prevSate) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callRuntimeManager = UserDataManager.getCallRuntimeManager();
                if (callRuntimeManager == null) {
                    return;
                }

                final CallSessionEntry callSession = callRuntimeManager.getSession();
                if (callSession == null) {
                    return;
                }

                final boolean muted = callRuntimeManager.isMute();
                final int firstEnter = callSession.firstEnter;
                callRuntimeManager.isHandsfree();

                // post to main thread to refresh UI
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isDetached() || !isWindowAlive()) {
                            return;
                        }
                        if (firstEnter == 1 && !prevSate) {
                            speakerOn2 = muted;
                            onSpeakerChanged(speakerOn2);
                        }
                    }
                });
            }
        });
    }

    /**
     * The server names the users that should receive this user's main stream; a non-empty list
     * turns the main stream on for the own session and an empty or missing list turns it off. It
     * returns 1 whether or not the own session exists.
     */
    private int onPickVideoMainStream (PayloadEvent event, byte[] payload) {
        VideoSession session = renderManager.getSession(selfId);

        if (session == null) {
            return 1;
        }

        if (event.users != null  && event.users.size() > 0) {
            session.setMainEnabled(true);
        } else {
            session.setMainEnabled(false);
        }

        return 1;
    }

    private int onVideoBandwidth(PayloadEvent event, byte[] payload) {
        VideoSession session = renderManager.getSession(selfId);
        if (session == null) {
            return 1;
        }

        int vala = event.videoLevel;

        return 1;
    }

    /**
     * 初始化通话状态
     */
    private boolean initCallState() {
        // Must run off the UI thread, since it reads the login, the remote service and the saved
        // call session.
        ThreadUtils.ensureNonUiThread();

        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        // Without a logged-in hid the screen cannot tell its own stream apart, so the activity is
        // finished on the main thread and false is returned.
        if (login == null || login.hid == null) {
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || !isWindowAlive()) {
                        return;
                    }
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            return false;
        }

        selfId = login.hid;

        // isCaller comes from the remote service and falls back to true when the service is
        // missing or throws; reportCallStart logs only when it is true.
        VoipService vs = PushDispatcher.getRemoteService();
        if (vs != null) {
            try {
                isCaller = vs.isRecording();
            } catch (Exception e) {
                isCaller = true;
            }
        } else {
            isCaller = true;
        }

        CallSessionEntry callSession = null;
        CallRuntimeEntry runtimeEntry = null;
        CallManager callManager = UserDataManager.getCallRuntimeManager();
        if (callManager != null) {
            callSession = callManager.getSession();
            runtimeEntry = callManager.loadRuntimeEntry(getCallId());
        }

        if (runtimeEntry != null) {
            hostId = runtimeEntry.owner;
        }
        // Member order is restored from the saved comma-separated orders. The start report is sent
        // only while firstEnter is 0, and firstEnter is raised and saved so later entries to this
        // screen skip it.
        if (callSession != null) {
            memberIds.clear();
            memberIds.addAll(FormatUtils.splitCsv(callSession.orders));
            if (callSession.firstEnter == 0) {
                reportCallStart();
            }
            callSession.firstEnter++;
            videoOn = callSession.useFrontCamera;

            callManager.saveSession(callSession);
        }

        // The own flag is only read when the camera states contain this user; otherwise
        // localVideoEnabled keeps its previous value.
        if (streamFlags.get(selfId) != null) {
            localVideoEnabled = ((streamFlags.get(selfId) & 8L) != 0L);
        }

        if (openedBySelf) {
            localVideoEnabled = true;
        }

        // Button state is applied on the main thread because this method runs on the worker
        // thread.
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (toggleButton != null) {
                    toggleButton.setEnabled(localVideoEnabled);
                }
            }
        });

        return true;
    }

    /**
     * Index 0 is the main render and never counts as a strip entry. A strip entry at index i is
     * visible when i - 1 is in [firstVisibleIndex, firstVisibleIndex + 4). With firstVisibleIndex
     * 2, indices 3 to 6 are visible and index 7 gives 6, which is not below 6, so it is hidden.
     */
    private boolean isIndexVisible(int index) {
        if (index <= 0) {
            return false;
        }
        return ((firstVisibleIndex <= (index - 1)) && ((index - 1) < (firstVisibleIndex + 4))) ? true : false;
    }

    /**
     * Collapses bursts of changes into one refresh: any pending refresh is dropped and a new one
     * is queued 1000 ms later on the worker thread.
     */
    private void scheduleRefresh() {
        workerHandler.removeCallbacks(refreshRunnable);
        workerHandler.postDelayed(refreshRunnable, 1000);
    }

    /**
     * Inflates the layout, raises the bar views above the video surface and reads the bar sizes,
     * which needs the inflated bar's layout params, then registers for camera callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        inflateViews(inflater, container);
        bringControlsToFront();

        needsMemberSync = renderManager.isRunning();

        readBarDimens();
        mediaController.setListener(this);

        return rootLayout;
    }

    /**
     * Keeps the bar and its container drawn above the video surface, which sits in the same frame
     * layout.
     */
    private void bringControlsToFront() {
        rootLayout.bringChildToFront(bottomBar);
        rootLayout.bringChildToFront(barContainer);
    }

    /**
     * When another party switched this call to video, a top snackbar names them: the masked
     * contact name if the contact is known, otherwise the hid as an international number.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        Bundle args = getArguments();
        String victimId = args != null ? args.getString("key.switch_trigger") : null;

        if (!openedBySelf && !TextUtils.isEmpty(victimId)) {
            final String triggerId = victimId;
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntry contact = UserDataManager.getContactManager().getContact(triggerId);
                    String name = contact != null ? contact.getMaskedDisplayName() : PhoneNumberHelper.hidToInternationalNumber(triggerId);
                    String content = AppContext.get().getResources().getString(R.string.b1z, name);

                    TopSnackBarHelper.showSnackBar(rootLayout, content, -1);
                }
            });
        }
    }

    /**
     * Tears down in this order: camera listener, worker thread, margins and saved state, views,
     * pending refresh, media listener, layout and broadcast listeners, the surface, then the
     * sessions and the dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mediaController.removeListener(this);

        // 停止线程
        if (workerThread != null && workerThread.isAlive()) {
            // On API 18 and up the looper quits after messages that are already due have run;
            // older versions quit at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
        }
        ((DalvenoCallActivity)getActivity()).setSecondaryTopMargin(0);

        // Records switchAuto as true in the saved call session.
        saveVideoHidden(true);

        rootLayout.setTouchListener(null);
        try {
            rootLayout.removeAllViews();
        } catch (Exception ex) {
            // ignore
        }
        // Drops a refresh still queued for the worker handler.
        workerHandler.removeCallbacks(refreshRunnable);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ensureCallSession(true);
                if (callSession != null) {
                    callSession.removeMediaListener(VideoGroupCallFragment.this);
                }
            }
        });

        getActivity().getWindow().getDecorView().removeOnLayoutChangeListener(layoutListener);
        BroadcastHelper.unregister(connectivityReceiver);
        videoSurface.release();

        // Sessions are released only when this fragment's activity is the current call activity or
        // none is registered.
        DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
        if (getActivity() == activity || activity == null) {
            release();
        }

        DialogUtils.dismissDialog(confirmDialog);
    }

    /**
     * Called after inflation because it reads the bar's layout params. The bar slides by
     * barMaxSlide, and the activity's secondary margin slides by a dimension plus 30 dp in pixels.
     */
    private void readBarDimens() {
        barBottomMargin = ((FrameLayout.LayoutParams) bottomBar.getLayoutParams()).bottomMargin;
        barOffsetY = 0;
        barSlideDistance = getResources().getDimensionPixelSize(R.dimen.mp) + ScreenUtils.dpToPx(30);
        barMaxSlide = getResources().getDimensionPixelSize(R.dimen.mo);
    }

    /**
     * Looks up and wires the views. Clicks go to this fragment's onClick, and surface touches and
     * taps go to its touch listener and to dismissBar.
     */
    private void inflateViews(LayoutInflater inflater, ViewGroup container) {
        rootLayout = (DragFrameLayout) inflater.inflate(R.layout.fv, container, false);
        rootLayout.setTouchListener(this);

        blankView = rootLayout.findViewById(R.id.au_);
        videoSurface = (VideoSurfaceView) rootLayout.findViewById(R.id.auh);
        videoSurface.setOnSurfaceTouchListener(this);
        videoSurface.setOnClickListener(surfaceClickListener);

        videoSurface.setGroupMode(selfId, true);

        bottomBar = (BottomBarAnimator) rootLayout.findViewById(R.id.ds);

        // These are the bar's default flip animations; the R.id.cr and R.id.ki clicks replace them
        // later.
        Animation in = AnimationUtils.loadAnimation(AppContext.get(), R.anim.b1);
        bottomBar.setInAnimation(in);
        Animation out = AnimationUtils.loadAnimation(AppContext.get(), R.anim.b0);
        bottomBar.setOutAnimation(out);

        toggleButton = (TextView) bottomBar.findViewById(R.id.ky);
        toggleButton.setOnClickListener(this);
        // Uses the current localVideoEnabled; initCallState may change it later and then updates
        // the button on the main thread.
        toggleButton.setEnabled(localVideoEnabled);

        hangupButton = (TextView) bottomBar.findViewById(R.id.l4);
        hangupButton.setOnClickListener(this);

        speakerButton = (TextView) bottomBar.findViewById(R.id.l7);
        speakerButton.setOnClickListener(this);

        muteButton = (TextView) bottomBar.findViewById(R.id.kk);
        muteButton.setOnClickListener(this);

        audioStateIcon = (ImageView) rootLayout.findViewById(R.id.fe);
        videoStateIcon = (ImageView) rootLayout.findViewById(R.id.fn);
        audioStateIcon.setVisibility(View.VISIBLE);

        barContainer = (ViewGroup) rootLayout.findViewById(R.id.zq);

        // The mask setting is read in the background; the icon is updated on the main thread only
        // while the host activity is still alive.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final boolean muted = UserDataManager.getUserSettings().isMaskEnabled();
                VideoGroupCallFragment.this.muted2 = muted;
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            return;
                        }
                        updateMuteIcon(muted);
                    }
                });
            }
        });



        speakerButton = (TextView) rootLayout.findViewById(R.id.l7);
        hangupButton = (TextView) rootLayout.findViewById(R.id.l4);

        overlayImage = (ImageView) rootLayout.findViewById(R.id.agt);
        debugTextView = (TextView) rootLayout.findViewById(R.id.au9);


        // Debug builds only: a long press on the toggle button shows or hides a scrolling text
        // view that receives the render manager's debug log. The on or off state lives in this
        // listener's field.
        if (DalvenoApplication.debugEnabled) {
            toggleButton.setOnLongClickListener(new View.OnLongClickListener() {
                boolean debugToggled = false;

                @Override
                public boolean onLongClick(View v) {
                    final VideoCallManager manager = renderManager;
                    final TextView tv = debugTextView;
                    if (manager == null || tv == null) {
                        return true;
                    }

                    if (debugToggled) {
                        debugToggled = false;
                        tv.setVisibility(View.GONE);
                        manager.setDebugLogListener(null);
                    } else {
                        debugToggled = true;
                        tv.setVisibility(View.VISIBLE);
                        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
                        manager.setDebugLogListener(new VideoCallManager.VideoLogListener() {
                            @Override
                            public void onLog(final String text) {
                                // Log lines can come from any thread, so each one is posted to the
                                // main thread and dropped once the window is gone.
                                ThreadDispatcher.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isWindowAlive()) {
                                            TextView tv = debugTextView;
                                            if (tv != null) {
                                                tv.setText(text);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                    return true;
                }
            });
        }
    }


    /**
     * Chooses between two mute icons from the flag; it assumes muteButton has been inflated.
     */
    private void updateMuteIcon(boolean muted) {
        if (muted) {
            muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.awb, 0, 0);
        } else {
            muteButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.l_, 0, 0);
        }
    }

    /**
     * Sets the speaker button's icon, and shows or hides the video state icon, from the flag; it
     * does nothing before the views exist.
     */
    @Override
    public void onSpeakerChanged(boolean speaker) {
        if (speakerButton == null) {
            return;
        }
        if (speaker) {
            speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.avz, 0, 0);
            videoStateIcon.setImageResource(R.drawable.asz);
            videoStateIcon.setVisibility(View.VISIBLE);
        } else {
            speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.l7, 0, 0);
            videoStateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one icon with calling taking precedence over ringing and ringing over hangup; resource
     * 0 clears the image when none is set.
     */
    @Override
    public void onStateChanged(boolean calling, boolean ringing, boolean hangup) {
        if (audioStateIcon == null) {
            return;
        }
        if (calling) {
            audioStateIcon.setImageResource(R.drawable.asy);
        } else if (ringing) {
            audioStateIcon.setImageResource(R.drawable.asr);
        } else if (hangup) {
            audioStateIcon.setImageResource(R.drawable.asw);
        } else {
            audioStateIcon.setImageResource(0);
        }
    }

    /**
     * Resumes in this order: marks the screen active, starts the media timer in the background,
     * arms the auto-hide timer, shows the saved members again and resumes the surface.
     */
    @Override
    public void onResume() {
        super.onResume();
        setActive(true);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ensureCallSession(true);
                if (callSession != null) {
                    callSession.startMediaTimer(true);
                }
            }
        });

        mainHandler.postDelayed(autoHideRunnable, BAR_HIDE_DELAY);
        // displayedMembers is reset to memberIds so the next updateCallEntries compares against
        // what is actually shown again.
        if (memberIds.size() != 0) {
            displayedMembers.clear();
            displayedMembers.addAll(memberIds);
            showMembers(memberIds);
        }
        videoSurface.onResume();
        paused = false;
    }

    /**
     * saveMembers runs before paused is set, so the render order on screen is what gets saved; the
     * auto-hide timer is cancelled and the media timer is stopped in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        setActive(false);
        saveMembers();
        videoSurface.onPause();
        paused = true;
        mainHandler.removeCallbacks(autoHideRunnable);
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ensureCallSession(true);
                if (callSession != null) {
                    callSession.stopMediaTimer();
                }
            }
        });
    }

    /**
     * The two worker tasks run in order: the render manager gets this fragment as listener and is
     * started under its hashCode, then the capture thread starts. The camera opens only when local
     * video is enabled, using videoOn for the side.
     */
    @Override
    public void onStart() {
        super.onStart();

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (renderManager != null) {
                    renderManager.setListener(VideoGroupCallFragment.this);
                    renderManager.setCallTypeAndStart(VideoGroupCallFragment.this.hashCode());
                }
                refreshSpeakerState(false);
            }
        });

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.startCaptureThread();
                if (localVideoEnabled) {
                    mediaController.startCaptureForOwner(videoOn, VideoGroupCallFragment.this.hashCode());
                }
            }
        });

        // Memory trimming runs in the background, and a failure is only logged.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserDataManager.trimMemory();
                } catch (Throwable ex) {
                    FileLogger.infoWithThrowable("failed to prune memory cache", ex);
                }
            }
        });
    }

    /**
     * Capture for this owner stops on the worker thread; sessions are stopped, and the render
     * manager's type and listener cleared, only when this fragment's activity is the current call
     * activity or none is registered.
     */
    @Override
    public void onStop() {
        super.onStop();

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaController != null) {
                    mediaController.stopCaptureForOwner(VideoGroupCallFragment.this.hashCode());
                }
            }
        });

        DalvenoCallActivity activity = DalvenoCallActivity.getInstance();
        if (getActivity() == activity || activity == null) {
            if (renderManager != null) {
                for (VideoSession vs : renderManager.getSessions()) {
                    vs.stopSession();
                }
            }
            if (renderManager != null) {
                renderManager.stopForType(hashCode());
                renderManager.setListener(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread. It collects the live members of the call entry, puts the host
     * first, finds who joined or left compared with displayedMembers, shows or queues the new
     * ones, and removes the departed.
     */
    private void updateCallEntries(CallRuntimeEntry callIntent) {
        if (callIntent == null) {
            return;
        }
        Map<String, CallRuntimeEntry.Member> map = callIntent.getMembers();
        if (map == null) {
            return;
        }
        // Only members whose isAlive() is true are kept; null members are skipped.
        LinkedList<String> sortedIds = new LinkedList<String>();
        for (Map.Entry<String, CallRuntimeEntry.Member> entry : map.entrySet()) {
            CallRuntimeEntry.Member member = entry.getValue();
            if (member == null || !member.isAlive()) {
                continue;
            }
            String memberId = member.account;
            sortedIds.add(memberId);
        }

        // The host moves to the front only when it is present and not first already; indexOf gives
        // -1 when it is absent.
        int hostIndex = sortedIds.indexOf(hostId);
        if (hostIndex > 0) {
            sortedIds.remove(hostId);
            sortedIds.add(0, hostId);
        }
        // selfId may still be unset if initCallState has not run; if no user is logged in, the
        // activity finishes.
        if (TextUtils.isEmpty(selfId)) {
            LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
            if (login == null || !login.isLoggedIn()) {
                getActivity().finish();
                return;
            }
            selfId = login.hid;
        }

        List<String> addedIds = new ArrayList<>();
        List<String> removedIds = new ArrayList<>();
        // New ids go in with the host first and this user at index 1 once at least two are queued.
        // For live ids H (host), X, Y, S (self) and none displayed: H gives [H], X gives [H, X], Y
        // gives [H, X, Y], and S goes in at 1 to give [H, S, X, Y].
        for (String id : sortedIds) {
            if (!displayedMembers.contains(id)) {
                if (id.equals(hostId)) {
                    addedIds.add(0, id);
                } else if (id.equals(selfId) && addedIds.size() > 1) {
                    addedIds.add(1, id);
                } else {
                    addedIds.add(id);
                }
            }
        }

        // Removed ids are collected after the additions; new ids are always in sortedIds, so only
        // members who left are collected.
        displayedMembers.addAll(addedIds);
        for (String id : displayedMembers) {
            if (!sortedIds.contains(id)) {
                removedIds.add(id);
            }
        }

        // When nothing joined, the existing renders only get their main name, silent flags and
        // display name refreshed.
        if (!paused) {
            if (addedIds.size() != 0) {
                showMembers(addedIds);
            } else if (memberIds.size() != 0) {
                for (int index = 0; index < videoSurface.getVideoSurfaceRenders().size(); ++index) {
                    VideoSession session = videoSurface.getVideoSurfaceRenders().get(index);
                    if (session == null) {
                        continue;
                    }
                    if (index == 0) {
                        showCallerName(session.hid);
                    }
                    final CallRuntimeEntry.Member member = callIntent.getMember(session.hid);
                    if (member != null) {
                        session.setSilent(member.silent);
                    }
                    session.setDisplayName(hostId);
                }
            }
        } else {
            // While paused, joiners are queued in memberIds; onResume shows them through
            // showMembers.
            memberIds.addAll(addedIds);
        }
        // removeMember returns early for this user, so the own render is kept even when it is
        // missing from the entry.
        for (String id : removedIds) {
            boolean removed = displayedMembers.remove(id);
            if (removed) {
                removeMember(id);
            }
        }
    }

    /**
     * Sets the host on the surface, then on the worker thread creates any missing sessions,
     * applies flags, rebuilds memberIds from the surface's render order and starts or stops each
     * session by its position. A refresh follows one second later.
     */
    private void showMembers(final List<String> members) {
        videoSurface.setGroupHost(hostId);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int index = 0; index < members.size(); ++index) {
                    String id = members.get(index);
                    VideoSession session = renderManager.getSession(id);
                    // A missing session is created, marked as own when the id is selfId, and added
                    // to the surface as a new render.
                    if (session == null) {
                        boolean self = id.equals(selfId);
                        session = renderManager.createSession(id, self);
                        videoSurface.addRender(session);
                    }
                    session.setGroupMode(true);
                    // The own session takes its effect flag from the mask setting and its camera
                    // flag from localVideoEnabled; a remote session takes its stored streamFlags
                    // value, if there is one.
                    if (selfId.equals(session.hid)) {
                        session.setEffectEnabled(UserDataManager.getUserSettings().isMaskEnabled());
                        session.setCameraOn(localVideoEnabled);
                    } else if (streamFlags != null && streamFlags.get(session.hid) != null) {
                        session.setEffectValue(streamFlags.get(session.hid));
                    }
                    streamFlags.put(session.hid, session.getEffectValue());
                    session.attachRenderer();

                    session.setDisplayName(hostId);
                    if(callRuntime != null) {
                        final CallRuntimeEntry.Member member = callRuntime.getMember(id);
                        if (member != null) {
                            session.setSilent(member.silent);
                        }
                    }
                }
                // memberIds is rebuilt from the surface's order, so the order the surface keeps
                // decides which render is main.
                memberIds.clear();
                for (int index = 0; index < videoSurface.getVideoSurfaceRenders().size(); ++index) {
                    VideoSession session = videoSurface.getVideoSurfaceRenders().get(index);
                    memberIds.add(session.hid);

                    // 主视图还是辅视图
                    boolean visible = true;
                    // Render mode 1 is the main view and 2 the strip view; the main view is always
                    // visible and its member's name is shown.
                    if (index == 0) {
                        session.setRenderMode(1);
                        showCallerName(session.hid);
                    } else {
                        session.setRenderMode(2);
                        visible = isIndexVisible(index);
                    }
                    session.setPreviewEnabled(visible);

                    // A session starts when it has its camera on, is not running, and is either
                    // this user's or visible. Remote sessions that are hidden or have the camera
                    // off are stopped; this user's session is never stopped here.
                    if ((session.isSelfSession() || visible) && !session.isRunning() && session.isCameraOn()) {
                        session.startSession();
                    } else if ((!visible || !session.isCameraOn()) && !selfId.equals(session.hid)) {
                        session.stopSession();
                    }
                }

               renderManager.sendAppTransfer();
            }
        });
        scheduleRefresh();
    }

    /**
     * Looks up the contact in the background and, on the main thread, asks the host activity to
     * show the name with flags for whether it is this user and whether it is the host. The
     * fallback name is the hid as an international number.
     */
    private void showCallerName(final String id) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                final ContactEntry contact = UserDataManager.getContactManager().getContact(id);
                final boolean isMyself = selfId.equals(id);
                final boolean isCallHost = hostId != null && hostId.equals(id);
                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isDetached() || !isWindowAlive()) {
                            return;
                        }
                        String calledName = null;
                        if (contact != null) {
                            calledName = contact.getMaskedDisplayName();
                        }
                        if (TextUtils.isEmpty(calledName)) {
                            calledName = PhoneNumberHelper.hidToInternationalNumber(id);
                        }
                        if (getActivity() != null && getActivity() instanceof DalvenoCallActivity) {
                            ((DalvenoCallActivity) getActivity()).showVideoTip(calledName, isMyself, isCallHost);
                        }
                    }
                });
            }
        });
    }

    /**
     * This user is never removed. Otherwise the member is dropped from both lists and the flags,
     * its render is detached, and the session is stopped and released. The member now first on the
     * surface has its name shown.
     */
    private void removeMember(String id) {
        if (selfId.equals(id)) {
            return; // it's myself
        }
        VideoSession session = renderManager.getSession(id);
        if (session != null && videoSurface != null) {
            memberIds.remove(id);
            displayedMembers.remove(id);
            streamFlags.remove(id);          // clean resource
            videoSurface.removeRender(session);
            session.stopSession();
            session.releaseSession();
            renderManager.releaseSession(id);
            if (videoSurface.getVideoSurfaceRenders().size() > 0) {
                showCallerName(videoSurface.getVideoSurfaceRenders().get(0).hid);
            }
        }
        // A refresh is scheduled even when no session existed, since the visible window may still
        // have shifted.
        scheduleRefresh();
    }

    /**
     * Releases only sessions created under this fragment's hashCode, then removes the push
     * handlers and trims memory in the background. The released flag makes later calls return at
     * once.
     */
    public void release() {
        if (released) {
            return;
        }

        if (renderManager != null) {
            final List<VideoSession> sessions = renderManager.getSessionsForType(hashCode());
            if (sessions != null) {
                for (VideoSession session : sessions) {
                    session.releaseSession();
                }
            }
            renderManager.removeSessionsForType(hashCode());
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                PushDispatcher.removePacketHandler("Event", 7, callEventListener);
                PushDispatcher.removePacketHandler("VideoBandwidth", 7, callEventListener);

                try {
                    UserDataManager.trimMemory();
                } catch (Throwable ex) {
                    FileLogger.infoWithThrowable("failed to prune memory cache", ex);
                }
            }
        });
        released = true;
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the 15 second auto-hide timer.
        resetAutoHideTimer();
        switch (v.getId()) {
            // Swaps in a second pair of animations, loaded once, and flips the bar back to its
            // first child.
            case R.id.cr:
            case R.id.ki:
                if (barOutAnimation == null) {
                    barOutAnimation = AnimationUtils.loadAnimation(AppContext.get(), R.anim.az);
                }

                bottomBar.setInAnimation(barOutAnimation);

                if (barInAnimation == null) {
                    barInAnimation = AnimationUtils.loadAnimation(AppContext.get(), R.anim.b2);
                }
                bottomBar.setOutAnimation(barInAnimation);

                bottomBar.setDisplayedChild(0);
                break;
            // The hangup button is disabled on the main thread before endInCall runs on an I/O
            // thread, so a second tap cannot start another hangup.
            case R.id.l4:
                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        DalvenoCallActivity activity = (DalvenoCallActivity) hostActivity;
                        if (activity != null) {
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    hangupButton.setEnabled(false);
                                }
                            });

                            activity.endInCall();
                        }

                    }
                });
                break;
            // speakerOn2 is flipped and passed to setMicMuted. The value that call returns sets
            // the icon, and the flipped value is saved through setMute.
            case R.id.l7:
                ThreadDispatcher.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        DalvenoCallActivity activity = (DalvenoCallActivity) hostActivity;
                        if (activity != null) {
                            speakerOn2 = !speakerOn2;
                            final boolean speaker = activity.setMicMuted(speakerOn2);
                            ThreadDispatcher.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    onSpeakerChanged(speaker);
                                }
                            });
                            UserDataManager.getCallRuntimeManager().setMute(speakerOn2);
                        }
                    }
                });
                break;
            // Flips muted2, applies it to the own session, updates the icon, and saves the setting
            // along with the overlay animation.
            case R.id.kk:
                muted2 = !muted2;
                applyLocalVideoState(muted2);

                updateMuteIcon(muted2);
                applyMuteState(muted2);

                break;
            // Switches camera side; the button stays disabled until onPreviewSwitched enables it
            // again.
            case R.id.ky:
                toggleShowVideo();
                toggleButton.setEnabled(false);
                break;
        }
    }

    /**
     * Flips whether the local camera is sent. Turning on starts capture with the saved camera
     * side, front by default, and starts the own session; turning off stops capture if the camera
     * is open. The new state is stored and announced to peers.
     */
    private void toggleLocalVideo() {
        VideoSession local = renderManager.getSession(selfId);
        if (local == null) {
            return;
        }
        if (mediaController == null) {
            return;
        }

        if (!localVideoEnabled) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    CallSessionEntry callSession = UserDataManager.getCallRuntimeManager().getSession();
                    boolean useFront = (callSession != null) ? callSession.useFrontCamera : true;
                    mediaController.startCaptureForOwner(useFront, VideoGroupCallFragment.this.hashCode());
                }
            });

            if (!local.isRunning()) {
                local.startSession();
            }

            refreshSpeakerState(true);
        } else {
            // Capture is stopped only when the camera is actually open.
            if (mediaController.isCameraOpen()) {
                mediaController.stopCaptureForOwner(hashCode());
            }
        }

        // The own session's camera flag and its stored effect value follow the flipped state, so
        // showMembers and later updates reuse it.
        localVideoEnabled = !localVideoEnabled;
        local.setCameraOn(localVideoEnabled);
        streamFlags.put(local.hid, local.getEffectValue());

        // The state is announced after 10 ms when video turns on and after 1000 ms when it turns
        // off.
        int delayTime = localVideoEnabled ? 10 : 1000;
        ThreadDispatcher.executeDelayed(new Runnable() {
            @Override
            public void run() {
                renderManager.sendAppTransfer();
            }
        }, delayTime);

        if (toggleButton != null) {
            toggleButton.setEnabled(localVideoEnabled);
        }
    }

    /**
     * Flips videoOn and switches the camera in the background; onPreviewStarted later overwrites
     * videoOn with the side that actually opened.
     */
    private void toggleShowVideo() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                videoOn = !videoOn;
                if (mediaController != null) {
                    mediaController.switchCamera(videoOn);
                }
            }
        });
    }

    /**
     * A started call refreshes which streams the server should send.
     */
    @Override
    public void onCallStarted() {
        scheduleRefresh();
    }

    /**
     * A stopped call resets the bar timer and flips the local video state through
     * toggleLocalVideo.
     */
    @Override
    public void onCallStopped() {
        resetAutoHideTimer();
        toggleLocalVideo();
    }

    /**
     * After the renders stop, memberIds is rebuilt from the surface order, a refresh is scheduled,
     * and the name of the first render is shown; this assumes the surface still holds at least one
     * render.
     */
    @Override
    public void onRenderStop() {
        memberIds.clear();
        for (VideoSession session : videoSurface.getVideoSurfaceRenders()) {
            memberIds.add(session.hid);
        }
        scheduleRefresh();
        showCallerName(videoSurface.getVideoSurfaceRenders().get(0).hid);
    }

    @Override
    public void onRenderStart() {
        // ignore
    }

    /**
     * Called from the surface. When visible, the strip has moved: the new first visible index is
     * stored and a refresh is scheduled. When not visible and the bar is shown and idle, the bar
     * slides away.
     */
    @Override
    public void onStateChanged(boolean visible, int index) {
        if (visible) {
            barAnimating = false;
            firstVisibleIndex = index;
            scheduleRefresh();
        } else {
            if (!barAnimating && barShown) {
                barAnimating = true;
                animateBarToggle();

            }
        }

    }

    /**
     * Slides the bar away unless a slide is running or the window is gone. While the activity's
     * menu popup is open, the hide is put off by another 15 seconds instead.
     */
    private void dismissBar() {
        if (barAnimating) {
            return;
        }
        if (isDetached() || !isWindowAlive()) {
            return;
        }
        FragmentActivity hostActivity = getActivity();
        if (hostActivity == null) {
            return;
        }
        DalvenoCallActivity ca = (DalvenoCallActivity) hostActivity;
        if (ca.menuPopup!=null && ca.menuPopup.get()!=null) {
            mainHandler.postDelayed(autoHideRunnable, BAR_HIDE_DELAY);
            FileLogger.info("Presentation Mode:  delay Video group call handleDismissBar");
        } else {
            FileLogger.info("Presentation Mode:  Video group call handleDismissBar");
            barAnimating = true;
            animateBarToggle();
        }
    }

    /**
     * One ValueAnimator from 0 to 1 is made lazily and reused for both directions; each frame
     * reads barShown to tell hiding from showing, and barShown flips only at 100 percent.
     */
    private void animateBarToggle() {
        if (barAnimator == null) {
            barAnimator = ValueAnimator.ofFloat(0F, 1F);
            barAnimator.setDuration(BAR_TRANSIT_MS);
            barAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float fraction = animation.getAnimatedFraction();
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Offsets are scaled by the fraction and clamped. With barMaxSlide 100
                            // and a fraction of 0.5, the bar moves 50 pixels.
                            int offsetY = (int) (barMaxSlide * fraction);

                            int slideY = (int) (barSlideDistance * fraction);
                            if (offsetY > barMaxSlide) {
                                offsetY = barMaxSlide;
                            }
                            if (slideY > barSlideDistance) {
                                slideY = barSlideDistance;
                            }
                            // While hiding, the offsets are negative so the margin shrinks; while
                            // showing, the container stays hidden during the slide.
                            if (barShown) {
                                offsetY = -offsetY;
                                slideY = -slideY;
                            } else {
                                barContainer.setVisibility(View.GONE);
                            }
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                            params.bottomMargin = barBottomMargin + offsetY;
                            bottomBar.setLayoutParams(params);
                            videoSurface.moveAllRects(offsetY, 0.0F);
                            if (getActivity() != null && getActivity() instanceof DalvenoCallActivity) {
                                ((DalvenoCallActivity) getActivity()).setSecondaryTopMargin(barOffsetY + slideY);
                            }
                            // The end is detected when the truncated percent reaches 100, which
                            // happens on the animator's last frame, where the fraction is 1.
                            int percent = (int) (fraction * 100);
                            if (percent == 100) {
                                barAnimating = false;
                                barShown = !barShown;
                                videoSurface.setDisplayFlags(barAnimating, !barShown);
                                rootLayout.setShowBottomBar(barShown);
                                // The final margin becomes the new base. Starting from 20 with
                                // barMaxSlide 100, hiding ends at -80 and showing adds 100 back to
                                // 20. The secondary margin moves between 0 and -barSlideDistance
                                // the same way through barOffsetY.
                                barBottomMargin = params.bottomMargin;
                                // After hiding, the container is shown with its own animation;
                                // after showing, the auto-hide timer is armed again.
                                if (barShown) {
                                    barOffsetY = 0;
                                } else {

                                    barOffsetY = -barSlideDistance;

                                    barContainer.setVisibility(View.VISIBLE);
                                    Animation a = AnimationUtils.loadAnimation(AppContext.get(), R.anim.a9);
                                    barContainer.startAnimation(a);
                                }

                                if (barShown) {
                                    resetAutoHideTimer();
                                }
                            }
                        }
                    });
                }
            });
        }
        // The busy flag and surface flags are set before the locked check, so a start request
        // while the animator is already running only updates the flags.
        barAnimating = true;
        videoSurface.setDisplayFlags(barAnimating, barShown);
        synchronized (animLock) {
            if (barAnimator.isStarted()) {
                return;
            }
            barAnimator.start();
        }
    }

    /**
     * Cancels any pending hide and queues a new one 15 seconds later on the main handler.
     */
    public void resetAutoHideTimer() {
        mainHandler.removeCallbacks(autoHideRunnable);
        mainHandler.postDelayed(autoHideRunnable, BAR_HIDE_DELAY);
    }

    /**
     * The own render shows the loading state when local video is on and the camera-off state when
     * it is off; nothing happens before the own session exists.
     */
    private void refreshStreamState() {
        VideoSession session = renderManager.getSession(selfId);
        if (session == null) {
            return;
        }
        session.setRenderState(localVideoEnabled ? VideoRenderer.RenderState.STATE_LOADING : VideoRenderer.RenderState.STATE_CAMERA_OFF);
    }

    /**
     * The host and entry are stored on the calling thread, and the member comparison runs on the
     * main thread; a null entry is ignored.
     */
    @Override
    protected void onCallEntryLoaded(String callId, final CallRuntimeEntry entry) {
        if (entry == null) {
            return;
        }
        hostId = entry.owner;

        callRuntime = entry;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                updateCallEntries(entry);
            }
        });
    }

    /**
     * Dispatches media payloads by action code; codes other than 1, 2, 9 and 10 are ignored.
     */
    @Override
    public void onMediaPayload(VideoSessionActions actions) {
        switch (actions.action) {
            case 1:
                onCallStarted(actions);
                break;
            case 2:
                onCallEnded(actions);
                break;
            case 9:
                onMemberChanged(actions);
                break;
            case 10:
                onStreamUpdated(actions);
                break;
        }
    }

    private void onCallStarted(VideoSessionActions actions) {

    }

    private void onCallEnded(VideoSessionActions actions) {

    }

    private void onMemberChanged(VideoSessionActions actions) {

    }

    /**
     * Applies a member's new effect flags. The member's session starts or stops when its render is
     * visible, and its render state changes only when the camera flag actually flipped.
     */
    private void onStreamUpdated(VideoSessionActions actions) {
        final String internationalId = actions.contactId;
        final long newFlags = actions.effectMask;
        // Payloads carry the international number; sessions are keyed by hid.
        String newId = PhoneNumberHelper.internationalNumberToHid(internationalId);
        VideoSession session = renderManager.getSession(newId);
        if (session == null) {
            return;
        }
        final boolean prevOn = session.isCameraOn();

        session.setEffectValue(newFlags);
        final int index = memberIds.indexOf(newId);

        // Index 0 is always visible. An id missing from memberIds gives -1, which isIndexVisible
        // treats as hidden, so only the flags and render state are updated.
        boolean visible = (index == 0) ? true : isIndexVisible(index);
        boolean currentOn = session.isCameraOn();
        if (visible) {
            if (currentOn) {
                if (!session.isRunning()) {
                    session.startSession();
                }
                // 确保发送关键帧和I帧
                session.requestKeyFrame(session.getStreamState());
                session.askIFrame(session.getStreamState());
            } else {
                if (session.isRunning()) {
                    session.stopSession();
                }
            }
        }
        // Example: the camera was off, the new flags turn it on and the render is visible, so the
        // session starts, key frames are requested at its stream state, and the render shows
        // loading.
        boolean changed = session.isCameraOn() != prevOn;
        streamFlags.put(newId, session.getEffectValue());
        if (!changed) {
            return;
        }
        session.setRenderState(currentOn ? VideoRenderer.RenderState.STATE_LOADING : VideoRenderer.RenderState.STATE_CAMERA_OFF);
    }

    /**
     * Rebuilds memberIds from the surface order only when it is not empty, so a list cleared by
     * beforeSwitchApp stays empty. The joined list is saved as orders in the background.
     */
    public void saveMembers() {
        if (memberIds.size() != 0) {
            memberIds.clear();
            for (VideoSession session : videoSurface.getVideoSurfaceRenders()) {
                memberIds.add(session.hid);
            }
        }
        // The copy of memberIds is taken inside the background task, so it holds the list as it is
        // when the task runs.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callRuntimeManager = UserDataManager.getCallRuntimeManager();
                if (callRuntimeManager == null) {
                    return;
                }

                final CallSessionEntry callSession = callRuntimeManager.getSession();
                if (callSession == null) {
                    return;
                }

                List<String> memberList = new ArrayList<String>(memberIds.size());
                memberList.addAll(memberIds);

                String memberString = FormatUtils.joinStrings(memberList);
                callSession.orders = memberString;
                callRuntimeManager.saveSession(callSession);
            }
        });
    }

    /**
     * Stores the given switchAuto flag in the saved call session in the background; nothing is
     * saved when there is no session.
     */
    private void saveVideoHidden(final boolean autoHidden) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callRuntimeManager = UserDataManager.getCallRuntimeManager();
                final CallSessionEntry callSession = callRuntimeManager.getSession();
                if (callSession == null) {
                    return;
                }
                callSession.switchAuto = autoHidden;
                UserDataManager.getCallRuntimeManager().saveSession(callSession);
            }
        });
    }

    /**
     * For the R.id.ns checkbox, saves the mask setting, applies it to the own session and plays or
     * clears the overlay, matching applyMuteState.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        if (v.getId() == R.id.ns) {
            UserDataManager.getUserSettings().setMaskEnabled(isChecked);
            applyLocalVideoState(isChecked);

            if (isChecked) {
                if (overlayAnimation == null) {
                    // The overlay slides across the full screen width over 1000 ms and is hidden
                    // and cleared when it ends; the animation is built once and reused.
                    overlayAnimation = new TranslateAnimation(0, ScreenUtils.getScreenWidth(), 0, 0);
                    overlayAnimation.setDuration(1000);
                    overlayAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (overlayImage != null) {
                                overlayImage.setVisibility(View.GONE);
                                overlayImage.setImageDrawable(null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                overlayImage.setImageResource(R.drawable.ahb);

                overlayImage.setVisibility(View.VISIBLE);
                overlayImage.startAnimation(overlayAnimation);
                VideoSession session = renderManager.getSession(selfId);
                if (session != null) {
                    session.setZoom(0);
                }
            } else {
                if (overlayAnimation != null && overlayAnimation.hasStarted()) {
                    overlayAnimation.cancel();
                }
                overlayImage.clearAnimation();
                overlayImage.setVisibility(View.GONE);
                overlayImage.setImageDrawable(null);
            }
            // When this user's render is not at position 0, the surface is asked to bring position
            // 1 to the front.
            if (!videoSurface.isRenderAt(selfId, 0)) {
                videoSurface.bringToFront(1);
            }
        }
    }

    /**
     * Saves the mask setting in the background, applies it to the own session, and plays or
     * cancels the sliding overlay. When checked, the own session's zoom is reset to 0.
     */
    private void applyMuteState(final boolean muted) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                UserDataManager.getUserSettings().setMaskEnabled(muted);
            }
        });
        applyLocalVideoState(muted);
        if (muted) {
            if (overlayAnimation == null) {
                overlayAnimation = new TranslateAnimation(0, ScreenUtils.getScreenWidth(), 0, 0);
                overlayAnimation.setDuration(1000);
                overlayAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (overlayImage != null) {
                            overlayImage.setVisibility(View.GONE);
                            overlayImage.setImageDrawable(null);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            overlayImage.setImageResource(R.drawable.ahb);

            overlayImage.setVisibility(View.VISIBLE);
            overlayImage.startAnimation(overlayAnimation);
            VideoSession session = renderManager.getSession(selfId);
            if (session != null) {
                session.setZoom(0);
            }
        } else {
            if (overlayAnimation != null && overlayAnimation.hasStarted()) {
                overlayAnimation.cancel();
            }
            overlayImage.clearAnimation();
            overlayImage.setVisibility(View.GONE);
            overlayImage.setImageDrawable(null);
        }
        if (!videoSurface.isRenderAt(selfId, 0)) {
            videoSurface.bringToFront(1);
        }
    }

    /**
     * Sets the own session's effect flag and sends its transfer info to peers; nothing happens
     * before the own session exists.
     */
    private void applyLocalVideoState(boolean muted) {
        VideoSession session = renderManager.getSession(selfId);
        if (session != null) {
            session.setEffectEnabled(muted);
            session.sendTransferInfo();
        }
    }

    @Override
    public void onFlipChanged(boolean useFront, boolean needUpdate) {

    }

    @Override
    public void beforeSwitchApp(int fromAppId, int toAppId) {
        super.beforeSwitchApp(fromAppId, toAppId);
        // This branch runs only when leaving app 7 for another app. The member order is cleared
        // and saved empty.
        if (fromAppId == 7 && toAppId != 7) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getCallRuntimeManager().clearVideoPackup();
                }
            });
            memberIds.clear();
            saveMembers();

            setActive(false);
        }
    }

    /**
     * Marks needsMemberSync when the render manager reports a started session.
     */
    @Override
    public void onSessionStarted() {
        needsMemberSync = true;
    }

    /**
     * On an error code, the host activity is asked on the main thread to switch to app 1, and a
     * snackbar with a fixed error message is shown.
     */
    @Override
    public void onError(final int e) {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isWindowAlive() && (getActivity() instanceof DalvenoCallActivity)) {
                    ((DalvenoCallActivity) getActivity()).switchApp(1, true);
                }
            }
        });
        TopSnackBarHelper.showSnackBarRes(rootLayout, R.string.b_n, 0);
    }

    /**
     * Records which camera side opened and refreshes the own render state on the main thread.
     */
    @Override
    public void onPreviewStarted(boolean useFront, int width, int height, int fps) {
        videoOn = useFront;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isWindowAlive()) {
                    return;
                }
                refreshStreamState();
            }
        });
    }

    @Override
    public void onCameraClosed() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isWindowAlive()) {
                    return;
                }
                refreshStreamState();
            }
        });
    }

    /**
     * Saves the new camera side in the background and enables the toggle button again, which the
     * R.id.ky click disabled.
     */
    @Override
    public void onPreviewSwitched(boolean successful, final boolean useFront, int old, int curr) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                CallSessionEntry callSession = UserDataManager.getCallRuntimeManager().getSession();
                if (callSession != null) {
                    callSession.useFrontCamera = useFront;
                    UserDataManager.getCallRuntimeManager().saveSession(callSession);
                }
            }
        });
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                toggleButton.setEnabled(true);
            }
        });
    }

    /**
     * Marks the own session with error type 4, refreshes its render state on the main thread and
     * reports the camera error in the background.
     */
    @Override
    public void onCameraError(int errorCode) {
        VideoSession session = renderManager.getSession(selfId);
        if (session != null) {
            session.setErrorType(4);
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isWindowAlive()) {
                    return;
                }
                refreshStreamState();
            }
        });
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                VideoReporter.reportCallError(100, 4, "Camera Error");
            }
        });
    }

    /**
     * Camera frames go to the own session only while it runs; otherwise the frame is released here
     * because no session takes it.
     */
    @Override
    public void onFrame(RtpPacket frame) {
        VideoSession session = renderManager.getSession(selfId);
        if (session != null && session.isRunning()) {
            session.onLocalFrame(frame);
        } else {
            frame.release();
        }
    }

    @Override
    public boolean isVideoMode() {
        return true;
    }

    /**
     * Logs a videoCallStart analytics event only when isCaller is true. A peer OS of "android"
     * gives calledAndroid; any other value, including null, gives calledIos.
     */
    private void reportCallStart() {
        String osType = UserDataManager.getCallRuntimeManager().getPeerOsType();
        boolean started = isCaller;
        if (!started) {
            return;
        }
        String callType = "";
        if ("android".equals(osType)) {
            callType = "calledAndroid";
        } else {
            callType = "calledIos";
        }
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("callType", callType);
        Analytics.logEventWithDurationAndMap(AppContext.get(), "videoCallStart", 1L, param);
    }

    /**
     * Blanks the screen when the peer leaves: capture stops, and each session is stopped and shown
     * blank on the main thread; nothing happens when there are no sessions.
     */
    public void onPeerLeft() {
        if (renderManager == null) {
            return;
        }
        // The session list is taken once here and reused in the main-thread task.
        final List<VideoSession> list = renderManager.getSessions();
        if (list == null || list.size() <= 0) {
            return;
        }
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                blankView.setVisibility(View.VISIBLE);
                if (list.size() > 0) {
                    if (mediaController != null) {
                        mediaController.stopCaptureForOwner(VideoGroupCallFragment.this.hashCode());
                    }
                    for (VideoSession session : list) {
                        session.stopSession();
                        session.setRenderState(VideoRenderer.RenderState.STATE_BLANK);
                    }
                }
            }
        });
    }

    /**
     * Fills callSession from the call runtime manager on a background thread. With sync true, the
     * caller waits on the latch until that task has run; an interruption is only printed.
     */
    private void ensureCallSession(boolean sync) {
        if (callSession == null) {
            final CountDownLatch latch = new CountDownLatch(1);
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    CallManager manager = UserDataManager.getCallRuntimeManager();
                    // The null check inside the task keeps a value another caller already set.
                    if (manager != null && callSession == null) {
                        callSession = manager;
                    }
                    latch.countDown();
                }
            });
            if (sync) {
                try {
                    latch.await();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
