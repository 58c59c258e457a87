/*
 * Base for call-screen fragments. Once the view exists, it starts background loads of the call's
 * runtime entry, the contact, the peer contact and the peer avatar. Each result comes back through
 * an empty protected callback that subclasses override, and the shouldLoad hooks gate the last
 * three loads. It also reads a mode bit set from the remote VoIP service, and later from the
 * session audio-state broadcast. It stores three flags under stateLock, copies them into the
 * CallManager and reports them on the main thread via onStateChanged. The CallManager listener
 * added by loadCallEntry is removed in onDestroy or beforeSwitchApp.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.data.CallRuntimeEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoCallActivity;

public abstract class BaseCallFragment extends BaseCallWindowFragment implements CallManager.CallStateListener {

    /**
     * Fetched from PushDispatcher on the IO thread in onViewCreated; it stays null until that task
     * runs.
     */
    VoipService callService = null;
    private CallManager callManager = null;
    private boolean muted = false;
    private boolean videoEnabled = false;
    private boolean speakerOn = false;
    /**
     * Guards muted, videoEnabled and speakerOn. The IO task and the broadcast receiver write them,
     * and the main thread reads them when the callbacks fire.
     */
    private final Object stateLock = new Object();

    // accessor
    protected CallManager getCallManager() {
        // Cached after the first non-null result. A null from UserDataManager is not cached, so
        // the next call tries again.
        if (callManager == null) {
            callManager = UserDataManager.getCallRuntimeManager();
        }
        return callManager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (DebugFlags.enabled) FileLogger.info("SwitchApp: BaseCallPreviewFragment onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // call runtime
        loadCallEntry();
        // contact for call
        if (shouldLoadCall()) {
            // Unlike the other loaders, loadContactForCall reports its result on the worker thread
            // instead of posting it to the main thread.
            loadContactForCall();
        }
        // contact for peer
        if (shouldLoadContact()) {
            loadPeerContact();
        }
        // avatar for peer
        if (shouldLoadAvatar()) {
            loadPeerAvatar();
        }
        // The mode query is a remote call, so it runs on the IO pool, and the UI update is then
        // posted back to the main thread.
        ThreadHelper.executeIo(new Runnable() {
            @Override
            public void run() {
                callService = PushDispatcher.getRemoteService();
                try {
                    // The returned value is used as the mode bit set and decoded below, as in
                    // sessionStateReceiver. A RemoteException skips every flag update and both UI
                    // callbacks.
                    long mode = callService.getDuration();
                    if(DebugFlags.enabled)FileLogger.info("mode:"+mode);
                    boolean muteValue;
                    synchronized (stateLock) {
                        // Stays false when no CallManager is available, so onSpeakerChanged then
                        // receives false.
                        muteValue = false;
                        // The mode is the route's bit set (AudioRouteManager.getRouteState): 0x8 is the speaker, 0x100
                        // the wired headset and 0x40 Bluetooth, held in muted, videoEnabled and speakerOn in that order
                        // and handed to the manager's route flags; its mute flag stays as the Mute button set it.
                        muted = ((mode & 8L) == 8L);
                        videoEnabled = ((mode & 0x100L) == 256L);
                        speakerOn = ((mode & 0x40L) == 64L);
                        CallManager callManager = getCallManager();
                        if (callManager != null) {
                            callManager.setHandsfree(muted);
                            callManager.setCrdHeadset(videoEnabled);
                            callManager.setBluetooth(speakerOn);
                            // Read under the same lock as the route writes just above.
                            muteValue = callManager.isMute();
                        }
                    }
                    // Copied to a final local so the main-thread Runnable can capture it.
                    final boolean muteValue2 = muteValue;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when isDetached() is true or the host activity is gone or finishing.
                            if (isDetached() || !isWindowAlive()) {
                                return;
                            }
                            // The flags are read under the lock, so all three values passed to
                            // onStateChanged come from one update, even if a broadcast arrives
                            // meanwhile.
                            synchronized (stateLock) {
                                onStateChanged(videoEnabled, speakerOn, muted);
                                onSpeakerChanged(muteValue2);
                            }
                        }
                    });
                } catch (RemoteException e) {
                    FileLogger.errorWithThrowable("remote service call failed", e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateStatusBar(R.color.jd);

        // see onStateChanged(), mute
        BroadcastHelper.register(sessionStateReceiver, "yc.action.Session_Audio_State_Updated");
    }

    /**
     * Does nothing unless the host is a DalvenoCallActivity that is not finishing.
     */
    protected void updateStatusBar(int colorResId) {
        // getActivity() can be null before attach or after detach, and a finishing activity is
        // left alone.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Any other kind of host keeps its own status bar colour.
        if (activity instanceof DalvenoCallActivity) {
            ((DalvenoCallActivity) activity).setStatusBarColorRes(colorResId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered first so that no audio-state broadcast reaches a destroyed fragment.
        BroadcastHelper.unregister(sessionStateReceiver);

        // The id is read on the main thread before the work is handed to a background thread.
        final String callId = getCallId();
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callManager = UserDataManager.getCallRuntimeManager();
                if (callManager == null) {
                    return;
                }
                // Pairs with addCallListener in loadCallEntry; beforeSwitchApp does the same
                // removal earlier when the app switches.
                callManager.removeCallListener(callId, BaseCallFragment.this);
            }
        });
    }

    /**
     * Both ids come from the fields set through setCallIds in BaseCallWindowFragment; setPeers can
     * also fill peerId.
     */
    public String getCallId() {
        return callId;
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * Empty hooks for subclasses. onStateChanged and onSpeakerChanged are called on the main
     * thread while stateLock is held.
     */
    public void onStateChanged(boolean videoEnabled, boolean speakerOn, boolean muted) { }
    public void onSpeakerChanged(boolean speaker) { }
    /**
     * Called on the main thread by loadPeerContact, and only with a non-null contact.
     */
    protected void onContactEntryLoaded(String phone, ContactEntry contact) { }
    /**
     * Called on the main thread: from loadCallEntry with the literal id "CallCreated", and from
     * onCallStateChanged with the real call id.
     */
    protected void onCallEntryLoaded(String callId, CallRuntimeEntry entry) { }

    @Override
    public void onCallStateChanged(final String callId, final CallRuntimeEntry entry) {
        // Listener updates can arrive on any thread. onCallEntryLoaded always runs on the main
        // thread, directly when the caller is already there.
        if (ThreadUtils.isUiThread()) {
            onCallEntryLoaded(callId, entry);
        }
        else {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    onCallEntryLoaded(callId, entry);
                }
            });
        }
    }
    /**
     * Loads the runtime entry once and then subscribes for updates. Empty ids are ignored, and so
     * are ids that are neither a special account nor pass isTypeThree, so no listener is added for
     * them.
     */
    protected void loadCallEntry() {
        final String callId = getCallId();
        if (TextUtils.isEmpty(callId)) {
            return;
        }
        if (!ContactManager.isSpecialAccount(callId) && !ContactTypeChecks.isTypeThree(callId)) {
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callManager = UserDataManager.getCallRuntimeManager();
                if (callManager == null) {
                    return;
                }
                final CallRuntimeEntry entry = callManager.loadRuntimeEntry(callId);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        onCallEntryLoaded("CallCreated", entry); // hardcoded keyword
                    }
                });
                // Added after the first entry is posted, and removed in beforeSwitchApp or onDestroy.
                callManager.addCallListener(callId, BaseCallFragment.this);
            }
        });
    }

    /**
     * Hook for loadContactForCall. It is called on the worker thread, not the main thread, so
     * overrides must post any UI work themselves.
     */
    protected void onContactLoaded(String phone, ContactEntry contact) {}
    /**
     * With no ContactManager there is no callback. For incoming calls no lookup is made: the
     * callback gets callType in the phone slot and a null contact. Outgoing calls look up the
     * contact by the call id.
     */
    void loadContactForCall() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) {
                    return;
                }
                if (incoming) {
                    BaseCallFragment.this.onContactLoaded(callType, (ContactEntry)null);
                    return;
                }
                final String phone = getCallId();
                final ContactEntry contact = contactManager.getContact(phone);
                BaseCallFragment.this.onContactLoaded(phone, contact);
            }
        });
    }

    void loadPeerContact() {
        // Nothing is loaded for an empty peer id.
        final String phone = getPeerId();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager == null) {
                    return;
                }
                final ContactEntry contact = contactManager.getContact(phone);
                // A missing contact produces no callback at all.
                if (contact == null) {
                    return;
                }

                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        // The fragment may have been detached, or its activity finished, while the
                        // lookup ran.
                        if (isDetached() || activity == null || activity.isFinishing()) {
                            return;
                        }
                        onContactEntryLoaded(phone, contact);
                    }
                });
            }
        });
    }

    /**
     * Receives only non-null bitmaps, on the main thread, and at most once per loadPeerAvatar run.
     */
    protected void onAvatarLoaded(Bitmap face) {
    }

    /**
     * False before onAttach, after onDetach, when the host was not a CallStateObservable, and once
     * the host starts finishing.
     */
    public boolean isWindowAlive() {
        return (hostActivity != null && !hostActivity.isFinishing());
    }

    /**
     * Tries the cached face first and posts it at once. Only on a cache miss does it start a
     * PriorityThread for getFace. The lookup key is the call id, not the peer id.
     */
    void loadPeerAvatar() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final String phone = getCallId();
                Bitmap tmp = null;
                ContactManager contactManager = UserDataManager.getContactManager();
                if (contactManager != null) {
                    tmp = contactManager.getCachedFace(phone);
                }
                if (tmp != null) {
                    final Bitmap face = tmp;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            onAvatarLoaded(face);
                        }
                    });
                    // Stops here so the slower fetch is not started when the cache already had a
                    // face.
                    return;
                }

                // The fetch runs on its own thread instead of the shared pool; a null result
                // leaves onAvatarLoaded uncalled.
                new PriorityThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap tmp2 = null;
                        ContactManager contactManager = UserDataManager.getContactManager();
                        if (contactManager != null) {
                            tmp2 = contactManager.getFace(phone);
                        }
                        if (tmp2 != null) {
                            final Bitmap face2 = tmp2;
                            ThreadHelper.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    onAvatarLoaded(face2);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Subclasses return false to skip loadContactForCall, loadPeerContact or loadPeerAvatar
     * respectively; all three default to loading.
     */
    protected boolean shouldLoadCall() { return true; }
    protected boolean shouldLoadContact() { return true; }
    protected boolean shouldLoadAvatar() { return true; }

    // BroadcastHelper Receiver
    private BroadcastHelper.IntentListener sessionStateReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onIntent(Intent intent) {
            String action = intent.getAction();
            if ("yc.action.Session_Audio_State_Updated".equals(action)) {

                // Checked before any state change, so a broadcast for a detached or closing window
                // leaves the flags and the CallManager untouched.
                if (isDetached() || !isWindowAlive()) {
                    return;
                }

                // A missing extra gives 0, which clears all three flags. For example, mode 0x48
                // sets muted (bit 0x8) and speakerOn (bit 0x40) and clears videoEnabled.
                final long mode = intent.getLongExtra("mode", 0L);
                synchronized (stateLock) {
                    // Same bit tests and CallManager setters as the initial read in onViewCreated,
                    // run on the thread that delivers the broadcast.
                    muted = ((mode & 8L) == 8L);
                    videoEnabled = ((mode & 0x100L) == 256L);
                    speakerOn = ((mode & 0x40L) == 64L);
                    CallManager callManager = getCallManager();
                    if (callManager != null) {
                        callManager.setHandsfree(muted);
                        callManager.setCrdHeadset(videoEnabled);
                        callManager.setBluetooth(speakerOn);
                    }
                }
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the window can close between the post and its run.
                        if (isDetached() || !isWindowAlive()) {
                            return;
                        }
                        synchronized (stateLock) {
                            onStateChanged(videoEnabled, speakerOn, muted);
                        }
                    }
                });
            }
        }
    };

    /**
     * Drops the call listener ahead of the switch; the broadcast registration stays until
     * onDestroy.
     */
    public void beforeSwitchApp(int currentAppId, int destAppId) {
        if(DebugFlags.enabled) FileLogger.info("SwitchApp: beforeSwitch fromAppId:" + currentAppId + " ,toAppId:" + destAppId);
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                CallManager callManager = UserDataManager.getCallRuntimeManager();
                if (callManager == null) {
                    return;
                }
                // getCallId is read on the worker thread here, unlike onDestroy, which captures it
                // first.
                callManager.removeCallListener(getCallId(), BaseCallFragment.this);
            }
        });
    }
}
