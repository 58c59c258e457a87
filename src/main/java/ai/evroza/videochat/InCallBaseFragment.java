/*
 * Base for in-call screens that keeps the audio routing and mute state in step with the call
 * service and a call manager, and handles the end, mute and speaker buttons. On view creation it
 * registers an audio-state listener, inflates the subclass layout, wires the buttons and starts a
 * background read of the audio mode. That read and each later broadcast decode a mode bitmask into
 * flags under stateLock, push them to the call manager, then post subclass callbacks to the main
 * thread. Clicks flip mute or hands-free locally and forward them to the activity, and view
 * teardown drops the cached manager and unregisters the listener.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalveno.ui.DalvenoCallActivity;

public abstract class InCallBaseFragment extends CallFragmentBase {

    protected Vibrator vibrator = null;
    protected AudioManager audioManager2 = null;
    
    protected ImageView muteButton;
    protected ImageView speakerButton;
    protected View endCallButton;

    protected ViewGroup contentView = null;
    
    private boolean muted = false;
    private boolean handsFree = false;
    private boolean wiredHeadsetOn = false;
    /**
     * A Boolean that stays null until the first mode read or broadcast; the speaker toggle treats
     * null like bluetooth being on and refuses to switch.
     */
    private Boolean bluetoothOn = null;

    /**
     * Fetched lazily from UserDataManager by whichever path needs it first and cleared in
     * onDestroyView, so a later view fetches it again; each access is made while holding
     * stateLock.
     */
    private CallManager audioController = null;
    VoipService callSession = null;
    private final Object stateLock = new Object();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager2 = getAudioManager();
        // Seeds the headset flag from the system before any mode arrives, so the speaker toggle
        // can already be blocked before refreshCallState's read finishes.
        wiredHeadsetOn = audioManager2.isWiredHeadsetOn();
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        vibrator = (Vibrator) callActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Paired with the unregister in onDestroyView, so the listener lives as long as the view.
        BroadcastHelper.register(audioStateReceiver, "yc.action.Session_Audio_State_Updated");

        contentView = (ViewGroup) createContentView(inflater, container, savedInstanceState);
        
        // A missing id leaves the field null, and refreshCallState then skips that listener.
        endCallButton = contentView.findViewById(R.id.ff);
        muteButton = (ImageView) contentView.findViewById(R.id.fn);
        speakerButton = (ImageView) contentView.findViewById(R.id.fe);

        // Must run after the buttons are found, because it sets click listeners on those fields.
        refreshCallState();
        
        return contentView;
    }

    protected abstract void onMuteStateChanged(boolean muted);
    public abstract void onCallStateChanged(boolean wiredHeadsetOnNow, boolean bluetoothOnNow, boolean handsFreeNew);
    
    private BroadcastHelper.IntentListener audioStateReceiver =
        new BroadcastHelper.IntentListener() {

            @Override
            public void onReceive(Intent intent) {
                // check for audio session audio status update
                if (!"yc.action.Session_Audio_State_Updated".equals(intent.getAction())) {
                    return;
                }
                
                // Ignores updates once the fragment is detached or no longer the active one, so
                // the call manager is not changed on its behalf.
                if (isDetached() || !isCurrentFragment()) { return; }
                
                // For example, mode 0x148 has bits 0x100, 0x40 and 8 set, so wiredHeadsetOn,
                // bluetoothOn and handsFree all become true; a missing extra gives 0 and clears
                // all three. Mute is not read here, so broadcasts leave muted unchanged.
                long mode = intent.getLongExtra("mode", 0);

                // update local known property states
                synchronized (stateLock) {
                    handsFree = ((mode & 8L) == 8L);
                    wiredHeadsetOn = ((mode & 0x100L) == 0x100L);
                    bluetoothOn = ((mode & 0x40L) == 0x40L);
                    if (audioController == null) {
                        audioController = UserDataManager.getCallManager();
                    }
                    audioController.setHandsfree(handsFree);
                    audioController.setCrdHeadset(wiredHeadsetOn);
                    audioController.setBluetooth(bluetoothOn.booleanValue());

                    // async update call state
                    ThreadDispatcher.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isDetached() || !isCurrentFragment()) {

                                return;
                            }

                            // signal or update toggle states
                            onCallStateChanged(wiredHeadsetOn, bluetoothOn.booleanValue(), handsFree);
                        }
                    });
                }
            }
        };
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        synchronized (stateLock) {
            // Forces the next access to fetch the manager again through
            // UserDataManager.getCallManager().
            audioController = null; // reset to original null
        }
        
        BroadcastHelper.unregister(audioStateReceiver);
    }

    protected void refreshCallState() {
        
        if (endCallButton != null) {
            endCallButton.setOnClickListener(this);
        }
        if (muteButton != null) {
            muteButton.setOnClickListener(this);
        }
        if (speakerButton != null) {
            speakerButton.setOnClickListener(this);
        }

        // getAudioMode is a remote call that can throw RemoteException, so the query runs on a
        // background thread.
        ThreadDispatcher.postToBackground(new Runnable() {

            public void run() {

                VoipService mPhoneService = PushDispatcher.getCallService();
                // The service is stored in callSession even when it is null.
                callSession = mPhoneService;
                try {
                    if (null == mPhoneService) {
                        return;
                    }
                    long mode = mPhoneService.getAudioMode();

                    // atomic section locked
                    synchronized (stateLock) {
                        handsFree = ((mode & 8L) == 8L);
                        wiredHeadsetOn = ((mode & 0x100L) == 0x100L);
                        bluetoothOn = ((mode & 0x40L) == 0x40L);
                        // Only this path reads mute, from bit 1; for example, mode 9 sets both
                        // muted and handsFree.
                        muted = ((mode & 1L) == 1L);
                        if (DebugFlags.enabled) {
                            FileLogger.info("InCallBase .mStateHandsFree : " + handsFree
                                    + " ,mWiredHeadsetOn : " + wiredHeadsetOn
                                    + " ,mBluetoothOn : " + String.valueOf(bluetoothOn)
                                    + " ,mStateMute : " + muted);
                        }
                        if (audioController == null) {
                            audioController = UserDataManager.getCallManager();
                        }
                        audioController.setHandsfree(handsFree);
                        audioController.setCrdHeadset(wiredHeadsetOn);
                        audioController.setBluetooth(bluetoothOn.booleanValue());
                        audioController.setMute(muted);
                    }

                    // async ui update signal
                    ThreadDispatcher.postToMainThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isDetached() || !isCurrentFragment()) {

                                return;
                            }

                            // signal toggle states
                            onMuteStateChanged(muted);
                            onCallStateChanged(wiredHeadsetOn, bluetoothOn.booleanValue(), handsFree);
                        }
                    });

                } catch (RemoteException mE) {

                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        
        int actionId = -1;
        // A null view leaves the id at -1, which falls through to the default case.
        if (v != null) {
            actionId = v.getId();
        }

        final DalvenoCallActivity activity = callActivity;
        if (!isCurrentFragment()) {

            return;
        }

        switch (actionId) {

        case R.id.fe:
        case R.id.a69: { // speaker toggle button
            // Switches only when no wired headset is in and bluetooth is known to be off; before
            // the first mode read bluetoothOn is null, so taps do nothing.
            if (wiredHeadsetOn || (null == bluetoothOn || bluetoothOn)) {
                break; // do nothing just follow headset
            }
            handsFree = !handsFree;
            activity.setHandsFreeMode(handsFree);
            break;
        }
        case R.id.fn:
        case R.id.a65: { // mute toggle button

            // The subclass is told the value the activity returns, which can differ from the local
            // flag, while the call manager is sent the local flag on a background thread.
            muted = !muted;
            boolean muting = activity.setMicMuted(muted);

            onMuteStateChanged(muting);

            ThreadDispatcher.postToBackground(new Runnable() {

                @Override
                public void run() {
                    synchronized (stateLock) {
                        if (audioController == null) {
                            audioController = UserDataManager.getCallManager();
                        }
                        audioController.setMute(muted);
                    }
                }
            });

            break;
        }
        case R.id.ff: { // end call button

            if (null != activity) {
                // Disabled first so repeated taps cannot queue more endInCall calls while the
                // first one runs in the background.
                endCallButton.setEnabled(false);
                ThreadDispatcher.postToBackground(new Runnable() {

                    @Override
                    public void run() {

                        activity.endInCall();
                    }
                });
            }
            break;
        }

        default:
            break;
        }
    }
    
    @Override
    public void unbindCall() {
    	super.unbindCall();
    }
}
