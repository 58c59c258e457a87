/*
 * Shared base for the call-screen fragments: between onAttach and onDetach it is registered with
 * the host call activity as a session listener, and once its view exists it subscribes to the
 * runtime manager for the call key given through setCallInfo and may load the peer's avatar.
 * Runtime changes come in through onCallStateChanged and reach handleCallEvent on the main thread.
 * A loaded avatar reaches onAvatarLoaded on the main thread. The other listener callbacks are
 * empty hooks for subclasses. setCallInfo has to run before onViewCreated, because registerCall
 * and loadAvatar read callKey.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.ui.DalvenoCallActivity;

import java.text.SimpleDateFormat;

/**
 * Base for the call-screen fragments. It must be attached to a DalvenoCallActivity, and it takes
 * call state from both the activity and the runtime manager, handing it to subclasses through
 * handleCallEvent.
 */
public abstract class CallFragmentBase extends Fragment implements CallStatsReporter.CallStateListener, CallSessionListener, View.OnClickListener{

    protected boolean outgoing;
    protected String peerName = null;
    protected String sessionId;
    /**
     * Null until setCallInfo runs; with a null or empty key registerCall returns without
     * subscribing.
     */
    protected String callKey = null;
    /**
     * Set in onAttach and cleared in onDetach, so null means no attached host; isActivityAlive and
     * isCurrentFragment both test for it.
     */
    protected DalvenoCallActivity callActivity = null;

    /**
     * Set by subclasses as the peer's local time and weather become available; the base class only
     * holds them.
     */
    protected boolean localTimeReady = false;
    protected boolean weatherReady = false;
    protected WeatherEntry weather;

    public void setCallInfo(String callKey, String peerName, boolean isOutgoing, String sessionId) {
        this.callKey = callKey;
        this.peerName = peerName;
        this.outgoing = isOutgoing;
        this.sessionId = sessionId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerCall();

        if (shouldLoadAvatar()) {
            loadAvatar();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host is rejected with a RuntimeException, because the fragment casts to this
        // activity type and registers itself as its session listener.
        if (activity == null || !(activity instanceof DalvenoCallActivity)) {
            throw new RuntimeException("error: fragment " + this.getClass().getSimpleName() + " should attached to call window only.");
        }
        this.callActivity = (DalvenoCallActivity) activity;
        this.callActivity.addCallListener((CallSessionListener) this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters before dropping the reference; from here until the next onAttach,
        // callActivity is null.
        this.callActivity.removeCallListener(this);
        this.callActivity = null;
    }

    AudioManager audioManager; // only access when getAudioManager

    /**
     * Created lazily from the application context; synchronized so threads calling it at once end
     * up sharing one instance. The first call needs an attached activity, since getActivity() is
     * dereferenced.
     */
    protected synchronized AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public String getCallKey() {
        return callKey;
    }

    /**
     * True while this fragment is shown on a call page that is not closing, so its buttons act.
     */
    protected boolean isCurrentFragment() {
        return isAdded() && !isRemoving() && callActivity != null && !callActivity.isFinishing();
    }

    /**
     * Only keys accepted by ContactStore.isSpecialAccount are subscribed. The job runs through
     * ThreadHelper.execute and has three steps. It loads the current runtime entry. It hands that
     * entry to handleCallEvent once as "CallCreated", directly from the job rather than posted to
     * main. It then adds this fragment as a listener, so later changes arrive through
     * onCallStateChanged.
     */
    void registerCall() {
        final String peer = getCallKey();
        if(TextUtils.isEmpty(peer) || !ContactStore.isSpecialAccount(peer)) {
            return;
        }
        Runnable registerJob = new Runnable() {
            @Override
            public void run() {
                CallStatsReporter crtMgr = ServiceLocator.getCallRuntimeManager();
                // Without a runtime manager there is neither an initial event nor a subscription.
                if (crtMgr == null) {
                    return;
                }
                CallRuntimeEntry crtEntry = crtMgr.loadRuntimeEntry(peer);
                handleCallEvent("CallCreated", crtEntry);
                crtMgr.addCallListener(peer, CallFragmentBase.this);
            }
        };
        ThreadHelper.execute(registerJob);
    }

    /**
     * Runs handleCallEvent inline when already on the UI thread and posts it to main otherwise;
     * the call key is passed in the action argument.
     */
    @Override
    public void onCallStateChanged(final String callKey, final CallRuntimeEntry crtEntry) {
        if (ThreadUtils.isUiThread()) {
            handleCallEvent(callKey, crtEntry);
        } else {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                   handleCallEvent(callKey, crtEntry);
                }
            });
        }
    }

    @Override
    public void onSessionStarted() {

    }

    @Override
    public void onSessionStateChanged(int state) {

    }

    public void onModeChanged(int mode) {

    }

    public void onMetricsUpdate(long elapsedSeconds, int remoteFramesRate, float videoQuality) {

    }

    public void onAudioLevels(long elapsedSeconds, double[] audioLevels) {

    }

    /**
     * Hook for subclasses; the action is either "CallCreated" from registerCall or the call key
     * from onCallStateChanged.
     */
    protected void handleCallEvent(String action, CallRuntimeEntry entry) {
    }


    /**
     * A subclass returns true to make onViewCreated start loadAvatar.
     */
    protected boolean shouldLoadAvatar() {
        return false;
    }

    protected void onAvatarLoaded(Bitmap face) {

    }

    /**
     * The cached face from the contact manager is tried first; on a miss, a BackgroundTask fetches
     * it with getFace. On both paths onAvatarLoaded is posted to main, and on the fetch path it is
     * called even when the result is null.
     */
    void loadAvatar() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final String peer = getCallKey();
                final Bitmap face = ServiceLocator.getContactManager().getCachedFace(peer);
                if (face != null) {
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            onAvatarLoaded(face);
                        }
                    });
                } else {
                    BackgroundTask task = new BackgroundTask(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap facePulled = ServiceLocator.getContactManager().getFace(peer);
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    onAvatarLoaded(facePulled);
                                }
                            });
                        }
                    });
                    task.start();
                }
            }
        });
    }

    /**
     * Unlike isCurrentFragment, this only looks at the host activity, not at whether the fragment
     * is still added.
     */
    protected boolean isActivityAlive() {
        return (callActivity != null && callActivity.isFinishing() == false);
    }

    public void onLocalTimeFormatGot(SimpleDateFormat format) { }

    public void onWeatherGot(WeatherEntry weather) {

    }

    /**
     * Removes the listener that registerCall added, as a ThreadHelper.execute job; it does nothing
     * when no runtime manager exists.
     */
    public void unbindCall() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                CallStatsReporter crtMgr = ServiceLocator.getCallRuntimeManager();
                if (crtMgr == null) {
                    return;
                }
                crtMgr.removeCallListener(getCallKey(), CallFragmentBase.this);
            }
        });
    }

    /**
     * Empty by default; CallOptionsFragment overrides it to finish answering after a permission
     * prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
    }
}
