/*
 * Runs the video part of a call screen: it builds one VideoSession per participant id, feeds local
 * camera frames into the local session and reacts to peer video events, network changes and
 * bar-hiding gestures. Setup work runs on a private HandlerThread (workerHandler) and on
 * ThreadDispatcher background tasks, while UI changes are posted back to the main thread behind
 * isDetached/isWindowAlive checks. The lifecycle sets the order: onCreate queues initSession,
 * onStart registers with VideoCallManager and starts capture, onResume starts the sessions, and
 * onPause writes the session order and thumbnail rects back into the CallSessionEntry. onStop and
 * onDestroyView stop and release what this fragment owns, keyed by its hashCode.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentActivity;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class VideoCallFragment extends BaseCallFragment implements
        CallManager.MediaPayloadListener, VideoCallManager.VideoCallListener,
        CameraCapture.CaptureListener, RenderListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DragFrameLayout.TouchListener {

	/**
	 * View animator for the bottom controls; onClick swaps its displayed child and in/out
	 * animations, and animateBottomBar slides it by changing its bottom margin.
	 */
	private BottomBarAnimator bottomBar = null;
	private TextView micButton = null;
	private ViewGroup topBarView = null;
	private TextView speakerButton = null;
	private TextView endCallButton = null;
	private TextView beautyButton = null;
    private ImageView overlayImage = null;
    private Animation slideInAnimation = null;
	private Animation barOutAnimation = null;
	private Animation barInAnimation = null;
	/**
	 * Flipped by the R.id.l7 button and passed to setMicMuted and CallManager.setMute;
	 * syncSpeakerState can overwrite it from the controller's mute flag on the first entry.
	 */
	protected boolean speakerOn2 = false;
	/**
	 * Passed as the camera-facing flag to switchCamera and startCaptureForOwner; refreshed from
	 * session.useFrontCamera in initSession and from the front flag in onPreviewStarted.
	 */
	protected boolean micOn = true;
    /**
     * Margin of the peer view container; replaced by the computed realMargin when a bar animation
     * finishes.
     */
    private int bottomMarginTarget;
    /**
     * Resting bottom margin of the bottom bar; read from its layout params in readLayoutDimens and
     * replaced at the end of each bar animation.
     */
    private int bottomMarginBase;
    /**
     * True while the bars are shown; inverted only on the final frame of animateBottomBar.
     */
    private boolean showBottomBar = true;
    /**
     * Extra top margin handed to the activity: 0 while the bottom bar is shown, minus
     * bottomBarHeight once it is hidden.
     */
    private int bottomBarOffsetY = -1;
    private int bottomBarHeight;
    private int bottomBarMaxMargin;
    /**
     * Read from the "key.open_by_self" argument; decides whether the camera opens at once and
     * whether sessions show the waiting-for-peer state.
     */
    private boolean startedBySelf = true;
    /**
     * Local camera state; set in initSession, flipped by toggleCamera and read when starting
     * capture and setting render states.
     */
    private boolean cameraOpen = false;
    /**
     * Guards the isStarted check and start of dismissAnimator so two callers cannot both start it.
     */
    private Object animationLock = new Object();
    private ValueAnimator dismissAnimator = null;
    /**
     * Set when a bar animation begins and cleared on its last frame or by onStateChanged(true,
     * ...); autoHide does nothing while it is set.
     */
    private boolean animating = false;
    /**
     * Hid of the logged-in user, set by initSession on the worker thread; key for the local
     * VideoSession in every getSession lookup.
     */
    private String localSessionId = null;
    private String localUserId = null;
	WindowManager windowManager = null;
	private boolean endRequested = false;
	private AppDialog cameraPermissionDialog = null;
	private ProgressDialog progressDialog = null;
	private AppDialog peerRequestDialog = null;
	private boolean sessionReady;
	/**
	 * Per-session effect values keyed by hid; seeded from CallManager.getCameraStates and
	 * reapplied to peer sessions when they are restarted.
	 */
	private Map<String, Long> sessionTimestamps = new HashMap<String, Long>();
	/**
	 * Makes releaseResources run its release work at most once.
	 */
	private boolean released = false;

	/**
	 * Guards sessionIds across the main, worker and dispatcher threads.
	 */
	private Object listLock = new Object();
	/**
	 * Ordered participant hids; restoreSessions fills it from the saved CSV order and
	 * saveSessionList rebuilds it from the live sessions.
	 */
	private List<String> sessionIds = new ArrayList<String>();
	private ArrayList<RectF> videoRects = new ArrayList<RectF>();

    private VideoCallManager sessionManager;
	private CameraCapture cameraManager;
    /**
     * Serializes session setup, start and camera start/stop in post order; quit in onDestroyView.
     */
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private DragFrameLayout rootLayout;
    private VideoSurfaceView videoSurface;
    private View loadingView;
    private ImageView statusIcon;
    private boolean openSelfThumbnail = false;
    private ImageView videoOffIcon;
    private TextView debugTextView;
    private boolean mirrorOn = false;
    /**
     * Created on the thread that builds the fragment and used only to schedule autoHideRunnable.
     */
    private Handler mainHandler = new Handler();
    /**
     * Filled lazily by ensureController on a dispatcher thread; read by background tasks and
     * dialog callbacks.
     */
    private CallManager callController = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        updateStatusBar(R.color.gx);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    getActivity().getWindow().setFlags(
				    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	    }
	    windowManager = getActivity().getWindowManager();

	    Bundle args = getArguments();
	    // A missing Bundle counts as started by self, so a fragment created without arguments
	    // behaves like the caller side.
	    startedBySelf = args == null || args.getBoolean("key.open_by_self", true);
	    if (args != null) {
			openSelfThumbnail = args.getBoolean("extra.actions.open_self_thumbnail", false);
	    }

		// Passing false only queues the controller lookup, so the main thread does not block; the
		// background tasks below wait for it with true.
		ensureController(false);

        // Reuses a still-running worker thread; otherwise a new one is started before its looper
        // is used.
        if (workerThread == null || !workerThread.isAlive()) {
	        workerThread = new HandlerThread("VideoCallFragmentThread");
	        workerThread.start();
        }
        // Tasks on this handler run in post order, so initSession, posted here, runs before the
        // tasks posted later by onStart and onResume that rely on localSessionId and cameraOpen.
        workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
			@Override
			public void run() {
				ensureController(true);
				if (callController != null) {
					// Replaces the empty map with the controller's stored values so effect states
					// survive leaving and re-entering the video screen.
					sessionTimestamps = callController.getCameraStates();
				}
				// An exception from initSession ends this task without any other handling.
				try {
					initSession();
				} catch (Exception e) {}
			}
		});

		// Matched by the unregister call in onDestroyView.
		BroadcastHelper.register(networkListener, ConnectivityManager.CONNECTIVITY_ACTION);

	    ThreadDispatcher.execute(new Runnable() {
		    @Override
		    public void run() {
			    ensureController(true);
			    if (callController != null) {
				    callController.addMediaListener(VideoCallFragment.this);
			    }
		    }
	    });
	    sessionManager = VideoCallManager.getInstance();
	    sessionManager.setEnabled(false);
	    // If release fails, setup stops here and the layout listener is never added.
	    cameraManager = CameraCapture.getInstance();
	    // On failure the host activity is finished and the rest of onCreate is skipped.
	    if (!sessionManager.releaseAllSessions()) {
		    getActivity().finish();
		    return;
	    }
	    getActivity().getWindow().getDecorView().addOnLayoutChangeListener(layoutChangeListener);

		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				// Obtains the overlay renderer instance on a background thread rather than on the
				// main thread.
				VideoOverlayRenderer.getInstance(true, false);
			}
		});

		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A failure to trim memory is only logged and never stops the fragment from
					// starting.
					ServiceLocator.trimMemory();
				} catch (Throwable e) {
					FileLogger.infoWithThrowable("failed to prune memory cache", e);
				}
			}
		});
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				ensureController(true);
				if (callController != null) {
					callController.setVideoPackup(true);
				}
			}
		});
	}

	/**
	 * Reads the mute flag and the firstEnter count off the main thread, then applies them on the
	 * main thread only when firstEnter is 1 and useFrontCam is false. Example: onStart calls it
	 * with false, firstEnter is 1 and the controller is muted, so speakerOn2 becomes true and the
	 * speaker icon switches; with firstEnter 2, or when called with true, nothing changes.
	 */
	private void syncSpeakerState(final boolean useFrontCam) {
        ThreadDispatcher.execute(new Runnable() {
	        @Override
	        public void run() {
		        ensureController(true);
		        final CallManager controller = callController;
		        if (controller == null) {
					return;
		        }
		        final CallSessionEntry entry = controller.getSession();
				if (entry == null) {
					return;
				}
		        final boolean isMuted = controller.isMute();
		        final int enterTimes = entry.firstEnter;
		        ThreadDispatcher.postToMain(new Runnable() {
			        @Override
			        public void run() {
				        if (isDetached() || !isWindowAlive()) {
					        return;
				        }
						if (enterTimes == 1 && !useFrontCam) {
							speakerOn2 = isMuted;
							onSpeakerChanged(isMuted);
						}
			        }
		        });
	        }
        });
	}

	/**
	 * On each connectivity broadcast, when the network is 2G or 3G and the user has not chosen not
	 * to be reminded, shows a warning dialog on the main thread.
	 */
	private BroadcastHelper.IntentListener networkListener = new BroadcastHelper.IntentListener() {
		@Override
		public void onIntent(Intent intent) {
			final boolean net_3g = NetworkMonitor.is2G() || NetworkMonitor.is3G();
			if (net_3g) {
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (isDetached() || !isWindowAlive()) {
							return;
						}
						boolean noRemind = ServiceLocator.getUserSettings().isNoRemindNetVideocall();
						if (noRemind) {
							return;
						}
						// The dialog and its checkbox layout are built once and reused by later
						// broadcasts.
						if (cameraPermissionDialog == null) {
							ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.ck, null);
							final AppCompatCheckBox checkBox = (AppCompatCheckBox) layout.findViewById(R.id.aaq);
							cameraPermissionDialog = new AppDialog(getActivity());
							cameraPermissionDialog.setMessage(R.string.b1s);
							cameraPermissionDialog.setPositiveButton(R.string.b1x, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only a ticked checkbox on the positive button stores the
									// no-remind setting, so later broadcasts return early.
									if (checkBox.isChecked()) {
										ServiceLocator.getUserSettings().setNoRemindNetVideocall(true);
									}
									DialogUtil.dismissDialog(cameraPermissionDialog);
								}
							});
							cameraPermissionDialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The negative button unticks the box, so no setting is
									// stored, and moves the host to app type 1 with switchApp.
									checkBox.setChecked(false);
									Activity activity = getActivity();
									if (activity != null) {
										if (activity instanceof DalvenoCallActivity) {
											DalvenoCallActivity callActivity = (DalvenoCallActivity) activity;
											callActivity.switchApp(1, true);
										}
									}
									DialogUtil.dismissDialog(cameraPermissionDialog);
								}
							}, 3);
							cameraPermissionDialog.setView(layout);
						}
						cameraPermissionDialog.show();
					}
				});
			}
		}
	};

    /**
     * Resizes and relays out the video surface to the decor view's new width and height, only when
     * its bottom edge moved.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
	    @Override
	    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		    if (isDetached() || !isWindowAlive()) {
			    return;
		    }
		    if (bottom != oldBottom && videoSurface != null) {
			    videoSurface.setSurfaceSize((float) (right - left), (float) (bottom - top));
			    videoSurface.relayout((float) (right - left), (float) (bottom - top));
		    }
	    }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bindViews(inflater, container);
        bringBarsToFront();
        // Captured before onStart so that onStart shows the loading dialog only when no session
        // was running yet.
        sessionReady = sessionManager.isRunning();
        // Must follow bindViews, because it reads bottomBar's layout params.
        readLayoutDimens();
        cameraManager.setListener(this);
        return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		final String switchTrigger = args != null ? args.getString("key.switch_trigger") : null;
		if (startedBySelf || TextUtils.isEmpty(switchTrigger)) {
			((DalvenoCallActivity) hostActivity).setHandsFreeMode(true);
			return;
		}

		ThreadDispatcher.execute(new Runnable() {
	        @Override
	        public void run() {
		        /** Receiving session */
		        if (!isWindowAlive()) {
			        return;
		        }
		        // Falls back to the peer's international number when no contact is stored for the
		        // hid.
		        ContactEntry contact = ServiceLocator.getContactManager().getContact(switchTrigger);
		        String peerName;
		        if (contact != null) {
			        peerName = contact.getMaskedDisplayName();
		        } else {
			        peerName = IdUtils.hidToInternationalNumber(switchTrigger);
		        }
		        String snackString = AppContext.getContext().getResources().getString(R.string.b1z, peerName);
		        TopSnackBarHelper.showSnackBar(rootLayout, snackString, -1);

		        boolean callActive = callController.isSessionActive();
		        int callStartType = ((DalvenoCallActivity)hostActivity).getStartupAppId();
		        // The confirm dialog appears only when the call is not yet active and the startup
		        // app type is not 7; in the other cases hands-free mode is turned on at once.
		        if (!callActive && callStartType != 7) {
			        final String peerName2 = peerName;
			        ThreadDispatcher.postToMain(new Runnable() {
				        @Override
				        public void run() {
					        if (!isWindowAlive()) {
						        return;
					        }
					        AppDialog dialog = new AppDialog(getActivity());
					        String msg = AppContext.getContext().getResources().getString(R.string.apc, peerName2);
					        dialog.setMessage(msg);
					        // The dialog can only be closed through its buttons.
					        dialog.setCanceledOnTouchOutside(false);
					        dialog.setCancelable(false);
					        dialog.setPositiveButton(R.string.apd, new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
							        if (!isWindowAlive()) {
								        return;
							        }
								    // Accepting marks the session active and, for a fragment not
								    // started by self, opens the camera through toggleCamera
								    // before enabling hands-free mode.
								    callController.setSessionActive(true);
							        if (!startedBySelf) {
								        toggleCamera();
								        if (!isWindowAlive()) {
									        return;
								        }
								        ((DalvenoCallActivity)hostActivity).setHandsFreeMode(true);
							        }
						        }
							});
					        dialog.setNegativeButton(R.string.apb, new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
							        if (!isWindowAlive()) {
								        return;
							        }
							        DalvenoCallActivity call = (DalvenoCallActivity) hostActivity;
							        call.switchApp(1, true);
						        }
					        });
					        dialog.show();
					        // Kept so onDestroyView can dismiss it.
					        peerRequestDialog = dialog;
				        }
			        });
		        } else {
			        ((DalvenoCallActivity)hostActivity).setHandsFreeMode(true);
		        }
	        }
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        cameraManager.removeListener(this);
        if (workerThread != null && workerThread.isAlive()) {
            // quitSafely from API 18 lets messages already due finish; older versions use quit,
            // which drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
        }
		((DalvenoCallActivity) getActivity()).setSecondaryTopMargin(0);
		// Stores switchAuto as true, which makes restoreSessions keep the saved order instead of
		// swapping it on the next entry.
		persistCameraEnabled(true);
        rootLayout.setTouchListener(null);
        try {
            rootLayout.removeAllViews();
        } catch (Exception e){}
        ThreadDispatcher.execute(new Runnable() {
	        @Override
	        public void run() {
		        if (callController != null) {
			        callController.removeMediaListener(VideoCallFragment.this);
		        }
	        }
        });
        getActivity().getWindow().getDecorView().removeOnLayoutChangeListener(layoutChangeListener);
		BroadcastHelper.unregister(networkListener);
        videoSurface.release();
		DalvenoCallActivity present = DalvenoCallActivity.getInstance();
        // Sessions are released only when this fragment's activity is the current call activity or
        // no call activity instance exists.
        if (getActivity() == present || present == null) {
	        releaseResources();
        }

	    DialogUtil.dismissDialog(cameraPermissionDialog);
		DialogUtil.dismissDialog(progressDialog);
		DialogUtil.dismissDialog(peerRequestDialog);
	}

	/**
	 * Runs on the worker thread from onResume; returns false when the manager, window or host
	 * activity is gone, and onResume then finishes the activity. Otherwise it creates or reuses a
	 * session for each ordered id, applies effect and camera state, starts it and gives the first
	 * id render mode 1 and the rest mode 2.
	 */
	private boolean startPeerSessions() {
		if (sessionManager == null || !isWindowAlive()) {
			return false;
		}
		Activity host = hostActivity;
		if (host == null || host.isFinishing()) {
			return false;
		}

		restoreSessions();

		List<String> orders = null;
		synchronized (listLock) {
			orders = new ArrayList<String>(sessionIds);
		}
		// When the local id comes first, the copy is reversed. Example: sessionIds [local, peer]
		// becomes orders [peer, local], so the peer gets render mode 1 and the local session mode
		// 2.
		if (orders != null && !orders.isEmpty() && localSessionId != null && localSessionId.equals(sessionIds.get(0))) {
			Collections.reverse(orders);
		}

	    AppSettings userSettings = ServiceLocator.getUserSettings();
		for (int i = 0; i < orders.size(); i++) {
			String peerUserId = orders.get(i);
			if (TextUtils.isEmpty(peerUserId)) {
				continue;
			}

			VideoSession session = sessionManager.getSession(peerUserId);
			if (session == null) {
				if (peerUserId != null) {
					// A new session is marked as self when its id equals the local hid; each new
					// session is also added to the surface as a render.
					session = sessionManager.createSession(peerUserId, peerUserId.equals(localSessionId));
					videoSurface.addRender(session);
				}
			}

			// The local session takes its effect from the retouch setting and its camera flag from
			// cameraOpen; peer sessions get back their stored effect value.
			boolean isSelf2 = !TextUtils.isEmpty(localSessionId) && localSessionId.equals(session.hid);
			if (isSelf2) {
				if (userSettings != null) {
					session.setEffectEnabled(userSettings.isOpenRetouchEffect());
				}
				session.setCameraOn(cameraOpen);
			} else {
				if (sessionTimestamps != null && sessionTimestamps.get(session.hid) != null) {
					long stamp = sessionTimestamps.get(session.hid);
					session.setEffectValue(stamp);
				}
			}
			// Records the current effect value so the next restart, or onPeerVideoEvent, sees it.
			sessionTimestamps.put(session.hid, session.getEffectValue());
			session.attachRenderer();
			session.startSession();

	        if (!isWindowAlive()) {
				return false;
	        }

	        int callType = ((DalvenoCallActivity) host).getStartupAppId();
			FileLogger.info("mStartBySelf:" + startedBySelf + ", session.isSessionSelf():" + session.isSelfSession() + ", hid:" + peerUserId + ",startupId:" + callType);
			// The waiting-for-peer state is shown only on the caller side, for remote sessions,
			// while the call has not ended and the startup app type is not 7.
			if (startedBySelf && !session.isSelfSession() && !callController.isCallEnded() && callType != 7) {
				session.setRenderState(VideoRenderer.RenderState.STATE_WAITING_PEER);
			}

			if (i == 0) {
				session.setRenderMode(1);
			} else {
				session.setRenderMode(2);
			}
		}
		sessionManager.sendAppTransfer();
		// One-shot request from the "extra.actions.open_self_thumbnail" argument: cleared on first
		// use, and if the local view sits at position 0 the view at position 1 is brought to
		// front.
		if (openSelfThumbnail) {
			openSelfThumbnail = false;
			if (videoSurface.isRenderAt(localSessionId, 0)) {
				videoSurface.bringToFront(1);
			}
		}
		return true;
	}

	/**
	 * bottomBarHeight and bottomBarMaxMargin are the full travel distances that animateBottomBar
	 * scales by the animation fraction.
	 */
	private void readLayoutDimens() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
		bottomMarginBase = lp.bottomMargin;
		// Starts at 0 because the bars are shown when the view is created.
		bottomBarOffsetY = 0;

		bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.mp);
		bottomBarMaxMargin = getResources().getDimensionPixelSize(R.dimen.mo);
	}

	private void bindViews(LayoutInflater inflater, ViewGroup container) {
		/** Prepare root layout */
        rootLayout = (DragFrameLayout) inflater.inflate(R.layout.fv, container, false);
        rootLayout.setTouchListener(this);
		loadingView = rootLayout.findViewById(R.id.au_);

        /** Prepare video view */
        videoSurface = (VideoSurfaceView) rootLayout.findViewById(R.id.auh);
		// Tapping the video toggles the bars through autoHide.
		videoSurface.setOnClickListener(surfaceClickListener);
        videoSurface.setOnSurfaceTouchListener(this);
        videoSurface.setGroupMode(localSessionId, false);

		/** Prepare bottom bar */
		bottomBar = (BottomBarAnimator) rootLayout.findViewById(R.id.ds);
		Animation barInAnim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.b1);
		bottomBar.setInAnimation(barInAnim);
		Animation barOutAnim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.b0);
		bottomBar.setOutAnimation(barOutAnim);

        micButton = (TextView) bottomBar.findViewById(R.id.ky);
		micButton.setOnClickListener(this);
        endCallButton = (TextView) bottomBar.findViewById(R.id.l4);
        endCallButton.setOnClickListener(this);
        speakerButton = (TextView) bottomBar.findViewById(R.id.l7);
        speakerButton.setOnClickListener(this);
		beautyButton = (TextView) bottomBar.findViewById(R.id.kk);
		beautyButton.setOnClickListener(this);

        /** Prepare top bar */
	    statusIcon = (ImageView) rootLayout.findViewById(R.id.fe);
	    videoOffIcon = (ImageView) rootLayout.findViewById(R.id.fn);
	    statusIcon.setVisibility(View.VISIBLE);
	    topBarView = (ViewGroup) rootLayout.findViewById(R.id.zq);

		/** Prepare video overlay if need */
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				AppSettings settings = ServiceLocator.getUserSettings();
				if (settings == null) {
					return;
				}

				final boolean openRetouchEffect = settings.isOpenRetouchEffect();
				mirrorOn = openRetouchEffect;
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						updateBeautyIcon(openRetouchEffect);
					}
				});
			}
		});

		overlayImage = (ImageView) rootLayout.findViewById(R.id.agt);
		debugTextView = (TextView) rootLayout.findViewById(R.id.au9);
		// Only in debug builds, a long press on the mic button toggles a scrolling text view fed
		// by the manager's debug log; the debugShown flag lives in this one listener.
		if (DalvenoApplication.debugEnabled) {
			micButton.setOnLongClickListener(new View.OnLongClickListener() {
				boolean debugShown = false;
				@Override
				public boolean onLongClick(View v) {
					final VideoCallManager manager = sessionManager;
					final TextView textView = debugTextView;
					if (manager == null || textView == null) {
						return true;
					}

					if (debugShown) {
						debugShown = false;
						textView.setVisibility(View.GONE);
						manager.setDebugLogListener(null);
					} else {
						debugShown = true;
						textView.setVisibility(View.VISIBLE);
						textView.setMovementMethod(ScrollingMovementMethod.getInstance());
						// Log lines arrive off the main thread, so each one is posted to the main
						// thread and dropped if the window is gone.
						manager.setDebugLogListener(new VideoCallManager.VideoLogListener() {
							@Override
							public void onLog(final String log) {
								ThreadDispatcher.postToMain(new Runnable() {
									@Override
									public void run() {
										if (isWindowAlive()) {
											TextView tv = debugTextView;
											if (tv != null) {
												tv.setText(log);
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
	 * Picks the beauty button's top drawable from the on/off flag.
	 */
	private void updateBeautyIcon(boolean open) {
		if (open) {
			beautyButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.awb, 0, 0);
		} else {
			beautyButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.l_, 0, 0);
		}
	}

	View.OnClickListener surfaceClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		    autoHide();
	    }
    };

	@Override
	public void onSpeakerChanged(boolean rebuild) {
		if (speakerButton != null) {
			if (rebuild) {
				speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.avz, 0, 0);
				videoOffIcon.setImageResource(R.drawable.asz);
				videoOffIcon.setVisibility(View.VISIBLE);
			} else {
				speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.l7, 0, 0);
				videoOffIcon.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();

	    setActive(true);
        workerHandler.post(new Runnable() {
	        @Override
	        public void run() {
		        CallManager controller = ServiceLocator.getCallRuntimeManager();
		        if (controller != null) {
			        controller.startMediaTimer(false);
		        }
		        // If the sessions cannot start, the activity is finished on the main thread,
		        // provided the window still exists.
		        if (!startPeerSessions()) {
			        ThreadDispatcher.postToMain(new Runnable() {
				        @Override
				        public void run() {
					        if (!isWindowAlive()) {
						        return;
					        }
							getActivity().finish();
				        }
			        });
		        }
	        }
        });
	    if (videoSurface != null) {
		    videoSurface.onResume();
	    }
	    mainHandler.postDelayed(autoHideRunnable, 15000L);
    }

	@Override
	public void onPause() {
		super.onPause();

		setActive(false);
		saveSessionList();
        if (videoSurface != null) {
	        videoSurface.onPause();
        }
		mainHandler.removeCallbacks(autoHideRunnable);
	    ThreadDispatcher.execute(new Runnable() {
		    @Override
		    public void run() {
			    ServiceLocator.getCallRuntimeManager().stopMediaTimer();
		    }
	    });
	}

    @Override
    public void onStart() {
	    super.onStart();

	    workerHandler.post(new Runnable() {
		    @Override
		    public void run() {
			    if (sessionManager != null) {
				    sessionManager.setListener(VideoCallFragment.this);
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							if (!isWindowAlive()) {
								return;
							}
							// The loading dialog appears only when the manager was not running
							// when the view was created and still is not; onCallStarted dismisses
							// it.
							if (!sessionReady && sessionManager != null &&
									!sessionManager.isRunning()) {
								FragmentActivity host = getActivity();
								progressDialog = new LoadingDialog(host);
								progressDialog.setMessage(getResources().getString(R.string.ba0));
								progressDialog.show();
							}
						}
					});
				    // This fragment's hashCode is the owner key for starting, stopping and
				    // releasing its sessions and camera capture.
				    sessionManager.setCallTypeAndStart(VideoCallFragment.this.hashCode());
			    }

			    syncSpeakerState(false);
		    }
	    });
	    workerHandler.post(new Runnable() {
		    @Override
		    public void run() {
			    cameraManager.startCaptureThread();
			    FileLogger.info("try to start camera:" + cameraOpen);
			    if (cameraOpen) {
				    cameraManager.startCaptureForOwner(micOn, VideoCallFragment.this.hashCode());
			    }
		    }
	    });
    }

	@Override
	public void onStop() {
		super.onStop();
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraManager != null) {
					cameraManager.stopCaptureForOwner(VideoCallFragment.this.hashCode());
				}
			}
		});

		DalvenoCallActivity present = DalvenoCallActivity.getInstance();
		if (getActivity() == present || present == null) {
			if (sessionManager != null) {
				List<VideoSession> sessions = sessionManager.getSessions();
				for (VideoSession item : sessions) {
					item.stopSession();
				}
			}
			if (sessionManager != null) {
				sessionManager.stopForType(hashCode());
				sessionManager.setListener(null);
			}
		}
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	/**
	 * Releases and removes every session registered under this fragment's hashCode; the released
	 * flag makes later calls return at once.
	 */
	public void releaseResources() {
		if (released) {
			return;
		}

		if (sessionManager != null) {
			List<VideoSession> allSessions = sessionManager.getSessionsForType(hashCode());
			if (allSessions != null) {
				for (VideoSession session : allSessions) {
					session.releaseSession();
				}
			}
			sessionManager.removeSessionsForType(hashCode());
		}

		released = true;
	}

	@Override
	public void onClick(View v) {
	    resetAutoHide();
		switch (v.getId()) {
			// Lazily loads the az/b2 animations once, then shows the bottom bar's first child with
			// them.
			case R.id.ki:
			case R.id.cr: {
				if (barInAnimation == null) {
					barInAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.az);
				}
				bottomBar.setInAnimation(barInAnimation);

				if (barOutAnimation == null) {
					barOutAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.b2);
				}
				bottomBar.setOutAnimation(barOutAnimation);
				bottomBar.setDisplayedChild(0);
				break;
			}

			// Flips mirrorOn and applies it to the local session's effect, the beauty icon and the
			// overlay, which also stores the setting.
			case R.id.kk: {
				mirrorOn = !mirrorOn;
				setLocalMuted(mirrorOn);
				updateBeautyIcon(mirrorOn);
				toggleVideoOverlay(mirrorOn);
				break;
			}

			case R.id.ky: {
				// The button stays disabled until onPreviewSwitched re-enables it after the camera
				// switch finishes.
				toggleMic();
				micButton.setEnabled(false);
				break;
			}

			case R.id.l4: {
				// Ends the call on an IO thread; the end button is disabled on the main thread so
				// it cannot be pressed again.
				ThreadDispatcher.executeIo(new Runnable() {
					@Override
					public void run() {
						DalvenoCallActivity host = (DalvenoCallActivity) hostActivity;
						if (host == null) {
							return;
						}

						if (host != null) {
							ThreadDispatcher.postToMain(new Runnable() {
								@Override
								public void run() {
									endCallButton.setEnabled(false);
								}
							});
							host.endInCall();
						}
					}
				});
				break;
			}

			case R.id.l7: {
				ThreadDispatcher.executeIo(new Runnable() {
					@Override
					public void run() {
						DalvenoCallActivity host = (DalvenoCallActivity) hostActivity;
						if (host == null) {
							return;
						}

						// Flips speakerOn2, passes it to setMicMuted, shows the returned flag on
						// the speaker icon and stores the new value through setMute.
						speakerOn2 = !speakerOn2;
						final boolean useFrontCam = host.setMicMuted(speakerOn2);
						ThreadDispatcher.postToMain(new Runnable() {
					        @Override
					        public void run() {
						        onSpeakerChanged(useFrontCam);
					        }
				        });
						ServiceLocator.getCallRuntimeManager().setMute(speakerOn2);
					}
				});
				break;
			}
		}
	}

	@Override
	public void onRenderStart() {
		resetAutoHide();
		endRequested = true;
		toggleCamera();
	}

	@Override
	public void onRenderStop() {

	}

	/**
	 * Opens or closes local capture, flips cameraOpen, updates the local session and stored effect
	 * value, then tells the manager after a delay. Does nothing when the local session or camera
	 * manager is missing.
	 */
	private void toggleCamera() {
		final VideoSession session = sessionManager.getSession(localSessionId);
		if (session == null) {
			return;
		}
		if (cameraManager == null) {
			return;
		}

		FileLogger.info("mCameraOpen:" + cameraOpen);
		if (!cameraOpen) {
			ThreadDispatcher.execute(new Runnable() {
			    @Override
			    public void run() {
				    CallManager controller = ServiceLocator.getCallRuntimeManager();
				    CallSessionEntry sessionEntry = controller.getSession();
				    // The camera facing comes from the saved session entry and defaults to front
				    // when no entry exists.
				    boolean useFrontCam = sessionEntry != null ? sessionEntry.useFrontCamera : true;
				    cameraManager.startCaptureForOwner(useFrontCam, VideoCallFragment.this.hashCode());
			    }
		    });
			syncSpeakerState(true);
		} else {
			if (cameraManager.isCameraOpen()) {
				cameraManager.stopCaptureForOwner(hashCode());
			}
		}

		cameraOpen = !cameraOpen;
		session.setCameraOn(cameraOpen);

		sessionTimestamps.put(session.hid, session.getEffectValue());
		// Sends the transfer 10 ms after the camera opens and 1000 ms after it closes.
		ThreadDispatcher.executeDelayed(new Runnable() {
			@Override
			public void run() {
				sessionManager.sendAppTransfer();
			}
		}, cameraOpen ? 10 : 1000);

		// The mic button is enabled only while the camera is open.
		if (micButton != null) {
			micButton.setEnabled(cameraOpen);
		}
	}

    /**
     * Flips micOn on a background thread and switches the camera to match it.
     */
    private void toggleMic() {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				micOn = !micOn;
				if (cameraManager != null) {
					cameraManager.switchCamera(micOn);
				}
			}
		});
    }

	/**
	 * Removing before posting keeps at most one pending auto-hide, due 15 seconds from now.
	 */
	public void resetAutoHide() {
		mainHandler.removeCallbacks(autoHideRunnable);
		mainHandler.postDelayed(autoHideRunnable, 15000L);
	}

	/**
	 * Hides the bars on timeout only when they are shown, no animation is running and the animator
	 * has not started.
	 */
	Runnable autoHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (!showBottomBar || animating) {
				return;
			}
			if (dismissAnimator != null && dismissAnimator.isStarted()) {
				return;
			}

			autoHide();
		}
	};

    /**
     * Toggles the bars in either direction; it is also the tap handler, so a tap can show hidden
     * bars. While the host's menu popup reference still holds a popup, it retries in 15 seconds
     * instead.
     */
    private void autoHide() {
	    if (animating) {
		    return;
	    }
	    if (isDetached() || !isWindowAlive()) {
		    return;
	    }

		FragmentActivity host = getActivity();
		if (host == null) {
			FileLogger.info("video call fragment detached. abort actions...");
			return;
		}
		DalvenoCallActivity present = (DalvenoCallActivity) host;
		if (present.menuPopup != null && present.menuPopup.get() != null) {
			mainHandler.postDelayed(autoHideRunnable, 15000L);
			FileLogger.info("Presentation Mode:  delay Video call handleDismissBar");
			return;
		}

		FileLogger.info("Presentation Mode:  Video call handleDismissBar");

		animating = true;
	    animateBottomBar();
    }

	private boolean dismissing = false;
	@Override
	public void onStateChanged(boolean mute, int hour) {
		if (mute) {
			dismissing = false;
			animating = false;
		} else {
			if (dismissing) {
				// only hide once
				return;
			}
			if (animating) {
				return;
			}
			if (!showBottomBar) {
				return;
			}
			dismissing = true;
			animating = true;
			animateBottomBar();
		}
	}

	private boolean surfaceFullscreen = true;
	private boolean surfaceSwapped = false;
	@Override
	public void onFlipChanged(boolean fullscreen, boolean flipped) {
		surfaceFullscreen = fullscreen;
		surfaceSwapped = flipped;
	}

	/**
	 * Lazily builds one 500 ms animator from 0 to 1 and reuses it for both hiding and showing;
	 * each frame posts a main-thread update that moves the bars by a share of their travel.
	 */
	private void animateBottomBar() {
		if (dismissAnimator == null) {
			dismissAnimator = ValueAnimator.ofFloat(0, 1);
			dismissAnimator.setDuration(500);
			dismissAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					final float fraction = animation.getAnimatedFraction();
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							// Offsets grow with the fraction and are capped at full travel.
							// Example: bottomBarMaxMargin 120 and fraction 0.5 give bottomOffset
							// 60, which becomes -60 while hiding, so the bar's bottom margin is
							// base minus 60.
							int bottomOffset = (int)(bottomBarMaxMargin * fraction);
							int topOffset = (int)(bottomBarHeight * fraction);
							if (bottomOffset > bottomBarMaxMargin) {
								bottomOffset = bottomBarMaxMargin;
							}
							if (topOffset > bottomBarHeight) {
								topOffset = bottomBarHeight;
							}

							if (showBottomBar) {
								bottomOffset = -bottomOffset;
								topOffset = -topOffset;
							} else {
								// While the bars are being shown again, the top bar stays hidden.
								topBarView.setVisibility(View.GONE);
							}

							// make bottom bar roll out
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
							lp.bottomMargin = bottomMarginBase + bottomOffset;
							bottomBar.setLayoutParams(lp);

							// make peer's view container bottom margin changes
							int realMargin = rootLayout.getPeerLocation() == DragFrameLayout.PeerLocation.LOCATION_BOTTOM ? bottomMarginTarget + bottomOffset : bottomMarginTarget - bottomOffset;

							if (!dismissing) {
								if (surfaceFullscreen) {
									if (surfaceSwapped) {
										videoSurface.moveAllRects(-topOffset, 0.0F);
									} else {
										videoSurface.moveAllRects(bottomOffset, 0.0F);
									}
								}
							}
							if (getActivity() != null && getActivity() instanceof DalvenoCallActivity) {
								DalvenoCallActivity host = (DalvenoCallActivity) getActivity();
								host.setSecondaryTopMargin(bottomBarOffsetY + topOffset);
							}

							// Only a frame whose fraction reaches 1.0 counts as the end; it flips
							// showBottomBar and makes the final margins the new base.
							if (((int) (100 * fraction)) == 100) {
								//after animation
								animating = false;
								showBottomBar = !showBottomBar;
								videoSurface.setDisplayFlags(animating, !showBottomBar);
								rootLayout.setShowBottomBar(showBottomBar);

								bottomMarginBase = realMargin;
								bottomMarginTarget = realMargin;

								if (showBottomBar) {
									bottomBarOffsetY = 0;
								} else {
									// Once the bottom bar is hidden, the top bar is made visible
									// with the a9 animation, and the auto-hide timer restarts only
									// after the bars are shown again.
									bottomBarOffsetY = -bottomBarHeight;
									topBarView.setVisibility(View.VISIBLE);
									Animation barInAnim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.a9);
									topBarView.startAnimation(barInAnim);
								}

								if (showBottomBar) {
									resetAutoHide();
								}
							}
						}
					});
				}
			});
		}

		// Flags are set before the start so autoHide and onStateChanged ignore requests while this
		// animation runs.
		animating = true;
		videoSurface.setDisplayFlags(animating, !showBottomBar);
		synchronized (animationLock) {
			if (dismissAnimator.isStarted()) {
				return;
			}
			dismissAnimator.start();
		}
	}

    /**
     * Sets the local session's render state: loading while the camera is open, camera-off
     * otherwise.
     */
    private void refreshPeerState() {
        VideoSession peerSession = sessionManager.getSession(localSessionId);
        if (peerSession == null) {
            return;
        }
	    peerSession.setRenderState(cameraOpen ? VideoRenderer.RenderState.STATE_LOADING : VideoRenderer.RenderState.STATE_CAMERA_OFF);
    }

	private void bringBarsToFront() {
		rootLayout.bringChildToFront(bottomBar);
        rootLayout.bringChildToFront(topBarView);
	}

	@Override
    public void onMediaPayload(VideoSessionActions actions) {
		switch (actions.action) {
			case 1: {
				onCallAccepted(actions);
				break;
			}

			case 2: {
				onCallRejected(actions);
				break;
			}

			case 9: {
				onCallTimeout(actions);
				break;
			}

		    case 10: {
			    onPeerVideoEvent(actions);
			    break;
		    }

			default: {
				break;
			}
		}
	}

	/**
	 * Applies a peer's effect mask, which may change that session's camera flag, then starts or
	 * stops the session to match it. Only when the flag actually changed does it update the render
	 * state on the main thread.
	 */
	private void onPeerVideoEvent(VideoSessionActions actions) {
		final String peerHid = IdUtils.internationalNumberToHid(actions.contactId);
		final VideoSession peerSession = sessionManager.getSession(peerHid);
	    CallManager controller = ServiceLocator.getCallRuntimeManager();
	    // videoBytesEnd is stamped only while it is still 0, so it keeps the time of the first
	    // peer video event.
	    if (controller != null && controller.videoBytesEnd == 0) {
		    controller.videoBytesEnd = System.currentTimeMillis();
	    }

		if (peerSession != null) {
			boolean cameraOn = peerSession.isCameraOn();
			peerSession.setEffectValue(actions.effectMask);
			final boolean cameraOn2 = peerSession.isCameraOn();
			if (cameraOn2) {
				if (!peerSession.isRunning()) {
					peerSession.startSession();
				}
				// A session whose camera is on asks for a key frame and an I-frame so its video
				// can start decoding.
				peerSession.requestKeyFrame(1);
				peerSession.askIFrame(1);
				if (controller != null && controller.videoBytesEnd == 0) {
					controller.videoBytesEnd = System.currentTimeMillis();
				}
			} else {
				if (peerSession.isRunning()) {
					peerSession.stopSession();
				}
			}
			// Example: the camera was off, the new mask turns it on, so updateView is true and the
			// session shows the loading state; an unchanged flag stops here after the value is
			// stored.
			boolean updateView = peerSession.isCameraOn() != cameraOn;
			FileLogger.info("updateView:" + updateView + ", cameraOn:" + cameraOn + ", peerSession.getVideoOn():" + peerSession.isCameraOn());
			sessionTimestamps.put(peerHid, peerSession.getEffectValue());
			if (!updateView) {
				return;
			}

			CallManager controller2 = ServiceLocator.getCallRuntimeManager();
			CallSessionEntry entry = controller2.getSession();
			if (entry != null) {
				boolean switchAuto = entry.switchAuto;
			}
			ThreadDispatcher.postToMain(new Runnable() {
			    @Override
			    public void run() {
				    if (isDetached()) {
					    return;
				    }
				    peerSession.setRenderState(cameraOn2 ? VideoRenderer.RenderState.STATE_LOADING : VideoRenderer.RenderState.STATE_CAMERA_OFF);
				    // If the peer is drawn at position 1 it is brought to front, and switchAuto is
				    // stored as true.
				    if (videoSurface.isRenderAt(peerHid, 1)) {
					    videoSurface.bringToFront(1);
					    persistCameraEnabled(true);
				    }
			    }
		    });
		}
	}

	private void onCallAccepted(VideoSessionActions actions) {

	}

	private void onCallRejected(VideoSessionActions actions) {

	}

	private void onCallTimeout(VideoSessionActions actions) {

	}

	/**
	 * Must run off the UI thread. Without a logged-in user it finishes the activity and returns
	 * false; otherwise it sets the local ids, the stats flag, the entry counters and cameraOpen.
	 */
	private boolean initSession() {
		ThreadUtils.ensureNonUiThread();

		LoginEntry user = ServiceLocator.getAccountManager().getLoginEntry();
		if (user == null || user.hid == null) {
			ThreadDispatcher.postToMain(new Runnable() {
				@Override
				public void run() {
					if (isDetached() || !isWindowAlive()) {
						return;
					}
					Activity host = getActivity();
					if (host != null) {
						host.finish();
					}
				}
			});
			return false;
		}

		/** Prepare local user & session */
		localSessionId = user.hid;
		// Holds the user's country code as text, passed to setCallInfo.
		localUserId = String.valueOf(user.countryCode);

	    // Stats are reported when the remote service says it is recording; a missing service or an
	    // exception also enables reporting.
	    VoipService voip = PushDispatcher.getRemoteService();
	    if (voip != null) {
		    try {
				shouldReportStats = voip.isRecording();
		    } catch (Exception e) {
				shouldReportStats = true;
		    }
	    } else {
		    shouldReportStats = true;
	    }

	    CallManager controller = ServiceLocator.getCallRuntimeManager();
	    CallSessionEntry session = null;
		if (controller != null) {
			session = controller.getSession();
		}
		if (session != null) {
			// Stats are reset and the start event reported only on the first video entry, before
			// beforeSwitchApp raises enterVideoCallTimes.
			if (session.enterVideoCallTimes == 0) {
				controller.resetStats();
				reportCallStart();
				controller.setCallInfo(NetworkHelper.getActiveNetworkTypeName(),
						String.valueOf(IdUtils.getCountryCodeForHid(getPeerId())), localUserId);
			}
			// firstEnter counts entries; syncSpeakerState acts only when it is 1, and the saved
			// camera facing becomes micOn.
			session.firstEnter++;
			micOn = session.useFrontCamera;
			controller.saveSession(session);
		}
		if (startedBySelf) {
			cameraOpen = true;
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					ensureController(true);
					DalvenoCallActivity present = (DalvenoCallActivity) hostActivity;
					if (present != null && !present.isFinishing()) {
						present.setHandsFreeMode(true);
					}
				}
			});
		} else {
			// A fragment opened by someone else opens the camera only when the session is already
			// active or the startup app type is 7.
			int callType = ((DalvenoCallActivity)hostActivity).getStartupAppId();
			if (controller.isSessionActive() || callType == 7) {
				cameraOpen = true;
			}
		}
		FileLogger.info("mStartBySelf:" + startedBySelf + ", mCameraOpen:" + cameraOpen);

		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				if (micButton != null) {
					micButton.setEnabled(cameraOpen);
				}
			}
		});
		return true;
	}

	/**
	 * Applies saved thumbnail rects to the surface and rebuilds sessionIds from the entry's CSV
	 * order; returns true when the local id ends up first.
	 */
	private boolean	restoreSessions() {
		boolean swapSessions = !startedBySelf;
		CallManager controller = ServiceLocator.getCallRuntimeManager();
		if (controller == null) {
			return swapSessions;
		}

		if (videoSurface != null) {
			ArrayList<RectF> rects = controller.getThumbnailRects();
			if (rects != null && rects.size() != 0) {
				videoSurface.setRects(controller.getThumbnailRects());
			}
		}

		CallSessionEntry session = controller.getSession();
		if (session == null) {
			return swapSessions;
		}
		// Swapping applies only to a first entry not started by self, and is disabled by
		// switchAuto or by any earlier video entry.
		swapSessions = session.switchAuto ? false : swapSessions;
		swapSessions = session.enterVideoCallTimes > 0 ? false : swapSessions;

		synchronized (listLock) {
			sessionIds.clear();
			sessionIds = TimeFormatter.splitCsv(session.orders);
			if (sessionIds == null || sessionIds.isEmpty() || localSessionId == null) {
				if (sessionIds == null) {
					return swapSessions;
				}
				// With no saved order the list defaults to two ids. Example: an incoming first
				// entry without switchAuto gives [local, peer], which startPeerSessions then
				// reverses to [peer, local].
				if (swapSessions) {
					sessionIds.add(localSessionId);
					sessionIds.add(getPeerId());
				} else {
					sessionIds.add(getPeerId());
					sessionIds.add(localSessionId);
				}
				return swapSessions;
			}

			swapSessions = localSessionId.equals(sessionIds.get(0));
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < sessionIds.size(); i++) {
				names.add(IdUtils.hidToInternationalNumber(sessionIds.get(i)));
			}
		}
		return swapSessions;
	}

	/**
	 * Static and set by initSession; reportCallStart sends nothing while it is false.
	 */
	public static boolean shouldReportStats;
	/**
	 * Sends one "videoCallStart" analytics event whose callType comes from the peer's OS, or is an
	 * empty string for any OS other than android or ios.
	 */
	private void reportCallStart() {
		if (!shouldReportStats) {
			return;
		}
		CallManager controller = ServiceLocator.getCallRuntimeManager();
		if (controller == null) {
			return;
		}

		CallSessionEntry session = controller.getSession();
		if (session == null) {
			return;
		}

        String peerOs = controller.getCallPeerOs();
		String callType  = "";
		if ("android".equals(peerOs)) {
			callType = "calledAndroid";
		} else if ("ios".equals(peerOs)) {
			callType = "calledIos";
		}

	    HashMap attrs = new HashMap();
		attrs.put("callType", callType);

		Analytics.logEventWithDurationAndMap(AppContext.getContext(), "videoCallStart", 1L, attrs);
	}

	/**
	 * When the list is not empty, rebuilds sessionIds from the live sessions, putting the session
	 * with render view type 1 first, and snapshots the surface rects. In the background it then
	 * joins the order into the session entry and saves it.
	 */
	public void saveSessionList() {
		synchronized (listLock) {
			if (!sessionIds.isEmpty()) {
				sessionIds.clear();
				videoRects.clear();
				videoRects.addAll(videoSurface.getRects());

				final List<VideoSession> sessions = sessionManager.getSessions();
				for (VideoSession session : sessions) {
					if (session.getRenderViewType() == 1) {
						sessionIds.add(0, session.hid);
					} else {
						sessionIds.add(session.hid);
					}
				}
			}
		}

		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
 				CallManager controller = ServiceLocator.getCallRuntimeManager();
				if (controller == null) {
					return;
				}
				// Thumbnail rects are stored only when the call was closed manually;
				// restoreSessions reapplies them.
				if (controller.isManualCloseCall()) {
					controller.setThumbnailRects(videoRects);
				}

				CallSessionEntry session = controller.getSession();
				if (session == null) {
					return;
				}

				List<String> freezeList;
				// The list is copied under the lock so joining it cannot overlap another thread
				// changing sessionIds.
				synchronized (listLock) {
					freezeList = new ArrayList<String>(sessionIds.size());
					freezeList.addAll(sessionIds);
				}
				session.orders = TimeFormatter.joinStrings(freezeList);
				controller.saveSession(session);
			}
		});
	}

	@Override
	public void onPeerLeft() {
		if (sessionManager == null) {
			return;
		}

		final List<VideoSession> sessions = sessionManager.getSessions();
		if (sessions != null && sessions.size() > 0) {
			ThreadDispatcher.postToMain(new Runnable() {
				@Override
				public void run() {
			        loadingView.setVisibility(View.VISIBLE);
					if (sessions.size() > 0) {
						if (cameraManager != null) {
							cameraManager.stopCaptureForOwner(VideoCallFragment.this.hashCode());
						}
						for (VideoSession session : sessions) {
							session.stopSession();
							session.setRenderState(VideoRenderer.RenderState.STATE_BLANK);
						}
					}
				}
			});
		}
	}

	@Override
	public void onStateChanged(boolean slowNetwork, boolean fastNetwork, boolean disableCamera) {
		if (statusIcon == null) {
			return;
		}
		if (slowNetwork) {
			statusIcon.setImageResource(R.drawable.asy);
		} else if (fastNetwork) {
			statusIcon.setImageResource(R.drawable.asr);
		} else if (disableCamera) {
			statusIcon.setImageResource(R.drawable.asw);
		} else {
			statusIcon.setImageResource(0);
		}
	}

	/**
	 * Writes switchAuto into the saved session entry in the background; restoreSessions reads it
	 * to decide whether to swap the order.
	 */
	private void persistCameraEnabled(final boolean switchAuto) {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				CallManager controller = ServiceLocator.getCallRuntimeManager();
				CallSessionEntry session = controller.getSession();
				if (session != null) {
					session.switchAuto = switchAuto;
					ServiceLocator.getCallRuntimeManager().saveSession(session);
				}
			}
		});
	}

	// Picks up the call controller on the dispatcher thread, optionally waiting until that is done.
	private void ensureController(boolean wait) {
		if (callController == null) {
			final CountDownLatch latch = new CountDownLatch(1);
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					CallManager controller = ServiceLocator.getCallRuntimeManager();
					// The null check inside the task keeps the first controller found; if none is
					// available the field stays null and later calls look it up again.
					if (controller != null && callController == null) {
						callController = controller;
					}
					latch.countDown();
				}
			});
			if (wait) {
				try {
					latch.await();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean isVideoMode() {
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.ns: {
				toggleVideoOverlay(isChecked);
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Stores the retouch setting in the background and applies it to the local session. When
	 * opening, it slides the ahb image across the screen width for 1 second, hides the image at
	 * the end and resets the local zoom to 0.
	 */
	private void toggleVideoOverlay(final boolean open) {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				ServiceLocator.getUserSettings().setOpenRetouchEffect(open);
			}
		});
		setLocalMuted(open);
		if (open) {
			if (slideInAnimation == null) {
				slideInAnimation = new TranslateAnimation(0, ScreenUtils.getScreenWidth(), 0, 0);
				slideInAnimation.setDuration(1000);
				slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
			overlayImage.startAnimation(slideInAnimation);

			VideoSession session = sessionManager.getSession(localSessionId);
			if (session != null) {
				session.setZoom(0.0f);
			}
		} else {
			// Closing cancels a running slide and hides and clears the image at once.
			if (slideInAnimation != null && slideInAnimation.hasStarted()) {
				slideInAnimation.cancel();
			}
			overlayImage.clearAnimation();
			overlayImage.setVisibility(View.GONE);
			overlayImage.setImageDrawable(null);
		}
		// If the local view is not at position 0, the view at position 1 is brought to front.
		if (!videoSurface.isRenderAt(localSessionId, 0)) {
			videoSurface.bringToFront(1);
		}
	}

	/**
	 * Sets the local session's effect flag and sends the updated transfer info; does nothing
	 * before the local session exists.
	 */
	private void setLocalMuted(boolean mute) {
		VideoSession session = sessionManager.getSession(localSessionId);
		if (session != null) {
			session.setEffectEnabled(mute);
			session.sendTransferInfo();
		}
	}

	@Override
	public void beforeSwitchApp(int fromType, int toType) {
		super.beforeSwitchApp(fromType, toType);

		if (fromType == 7 && toType != 7) {
			setActive(false);
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					CallManager controller = ServiceLocator.getCallRuntimeManager();
					if (controller == null) {
						return;
					}

					controller.clearThumbnailRects();
					CallSessionEntry session = controller.getSession();
					if (session == null) {
						return;
					}

					session.enterVideoCallTimes = session.enterVideoCallTimes + 1;
					controller.saveSession(session);
				}
			});

			synchronized (listLock) {
				sessionIds.clear();
			}
		}
	}

	@Override
	public void onCallStarted() {
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				DialogUtil.dismissDialog(progressDialog);
			}
		});

        sessionReady = true;
	}

	@Override
	public void onCallStopped() {

	}

	@Override
	public void onError(final int errorCode) {
		FileLogger.info("start video call error:" + errorCode);
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				if (!isWindowAlive()) {
					return;
				}
				Activity activity = getActivity();
				if (activity instanceof DalvenoCallActivity) {
					DalvenoCallActivity host = (DalvenoCallActivity) activity;
					host.switchApp(1, true);
				}
			}
		});
		TopSnackBarHelper.showSnackBarRes(videoSurface, R.string.fv, -1);
	}

	@Override
	public void onPreviewStarted(boolean front, int cameraId, int width, int height) {
		micOn = front;
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isWindowAlive()) {
                    return;
                }
                refreshPeerState();
            }
        });
	}

	@Override
	public void onCameraClosed() {
		FileLogger.info("onCaptureStop");
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isWindowAlive()) {
                    return;
                }
                refreshPeerState();
            }
        });
	}

	@Override
	public void onPreviewSwitched(final boolean front, final boolean senderFlip, int cameraId, int fps) {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				CallManager controller = ServiceLocator.getCallRuntimeManager();
				CallSessionEntry sessionEntry = controller.getSession();
				if (sessionEntry != null) {
					// The front-camera choice is persisted as useFrontCamera for the next camera start.
					sessionEntry.useFrontCamera = front;
					ServiceLocator.getCallRuntimeManager().saveSession(sessionEntry);
				}
			}
		});
		ThreadDispatcher.postToMain(new Runnable() {
			@Override
			public void run() {
				micButton.setEnabled(true);
			}
		});
	}

	@Override
	public void onCameraError(int error) {
		FileLogger.error("onCaptureError: " + error);
		VideoSession self = sessionManager.getSession(localSessionId);
		if (self != null) {
			self.setErrorType(4);
		}
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || !isWindowAlive()) {
                    return;
                }
                refreshPeerState();
            }
        });
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				VideoReporter.reportCallError(100, 4, "Camera Error");
			}
		});
	}

	@Override
	public void onFrame(RtpPacket livecamFrame) {
		VideoSession session = sessionManager.getSession(localSessionId);
		if (session != null) {
			session.onLocalFrame(livecamFrame);
		} else {
			livecamFrame.release();
		}
	}

	@Override
	protected void onCallEntryLoaded(String hid, CallRuntimeEntry entry) {
	}
}
