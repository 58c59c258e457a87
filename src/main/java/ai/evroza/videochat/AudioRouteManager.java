/*
 * Keeps call audio routed to a wired headset, a Bluetooth SCO link, or the speaker or earpiece,
 * and broadcasts each new route. The constructor reads the current speaker and wired-headset state
 * from AudioManager and registers routeReceiver. Most events that receiver hears only reschedule
 * the one shared routeUpdater on the internal handler, so a burst of events collapses into a
 * single re-evaluation after the last delay. The route is chosen in a fixed order: wired headset
 * first, then Bluetooth when BluetoothProfileProbe finds a headset or A2DP profile, then the
 * stored speaker preference. Each decision ends in getRouteState and broadcastAudioMode, which
 * sends the packed mask only when it has changed. release unregisters the receiver and returns the
 * audio mode to normal.
 */
package ai.evroza.videochat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class AudioRouteManager {
    /**
     * Monitor for the route flags, lastMode and the decision blocks. Java monitors are reentrant,
     * so locked helpers such as isBluetoothAvailable and getRouteState can be called from inside
     * other locked methods.
     */
    private final Object lock;
    // thread safety lock
    private final EncoderControl routeListener;
    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The user's speaker choice. It is kept while a wired headset or Bluetooth overrides it, and
     * is applied again when the route falls back to speaker or earpiece.
     */
    private boolean speakerphoneOn;
    /**
     * Set when the Bluetooth branch wins. getRouteState reports Bluetooth from this flag, not from
     * scoState.
     */
    private boolean bluetoothScoRequested;
    private boolean muted;
    /**
     * Checked first in getRouteState, so while it is true it hides the Bluetooth bit even if
     * bluetoothScoRequested is still set.
     */
    private boolean wiredHeadsetPlugged;

    // current sco state
    private int scoState;

    private IntentFilter routeFilter;

    /**
     * The last mask sent. It starts at 0, so an initial unmuted earpiece state (mask 0) is not
     * broadcast until some other mask has gone out first.
     */
    private long lastMode;

    private Runnable routeUpdater;
    private final BroadcastReceiver routeReceiver;
    private final Context context;

    public AudioRouteManager(EncoderControl listener) {
        this.lock = new Object();
        this.audioManager = null;
        this.bluetoothAdapter = null;

        this.speakerphoneOn = false;
        this.bluetoothScoRequested = false;
        this.muted = false;
        this.wiredHeadsetPlugged = false;

        this.scoState = 0;

        this.routeFilter = new IntentFilter();

        this.lastMode = 0L;

        // Delayed re-evaluation posted by the receiver and by onHeadsetPlug. It trusts the stored
        // wiredHeadsetPlugged flag rather than asking AudioManager. Unlike updateRoute, it guards
        // the Bluetooth start and falls back to the speaker/earpiece path when that start throws.
        this.routeUpdater = new Runnable() {
            @Override
            public void run() {
                synchronized (AudioRouteManager.this.lock) {
                    if (AudioRouteManager.this.wiredHeadsetPlugged) {
                        AudioRouteManager.this.wiredHeadsetPlugged = true;
                        AudioRouteManager.this.bluetoothScoRequested = false;
                        AudioRouteManager.this.stopBluetoothSco();
                        AudioRouteManager.this.audioManager.setSpeakerphoneOn(false);
                    } else if (AudioRouteManager.this.isBluetoothAvailable()) {
                        try {
                            AudioRouteManager.this
                                .bluetoothScoRequested = true;
                            AudioRouteManager.this
                                .wiredHeadsetPlugged = false;
                            AudioRouteManager.this
                                .startBluetoothSco();
                            AudioRouteManager.this.audioManager
                                .setSpeakerphoneOn(false);
                        } catch (Throwable t) {
                            // The route flags are cleared so that getRouteState reports speaker or
                            // earpiece instead of Bluetooth.
                            Logger.infoWithThrowable("Turn bluetooth mode failed. switch to normal mode.", t);

                            AudioRouteManager.this
                                .wiredHeadsetPlugged = false;
                            AudioRouteManager.this
                                .bluetoothScoRequested = false;
                            // Mark SCO as started so the stop also undoes a partial start.
                            AudioRouteManager.this
                                .scoState = 1;
                            AudioRouteManager.this
                                .stopBluetoothSco();
                            // AudioManager is called directly because setSpeakerphone would refuse
                            // here: isBluetoothAvailable is still true, so it would only store the
                            // value and return false.
                            try {
                                AudioRouteManager.this.audioManager
                                    .setSpeakerphoneOn(AudioRouteManager.this.speakerphoneOn);
                            } catch (Throwable t2) {
                                Logger.infoWithThrowable("[YCSAM]set hands free error!", t2);
                            }
                        }
                    } else {
                        AudioRouteManager.this.wiredHeadsetPlugged = false;
                        AudioRouteManager.this.bluetoothScoRequested = false;
                        AudioRouteManager.this.stopBluetoothSco();
                        // If the preference already matches the device, setSpeakerphone returns
                        // early without broadcasting; the broadcast below covers that case.
                        AudioRouteManager.this.setSpeakerphone(AudioRouteManager.this.speakerphoneOn);
                    }
                    AudioRouteManager.this.broadcastAudioMode(AudioRouteManager.this.getRouteState());
                }
            }
        };
        this.routeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent routeIntent) {
                if (routeIntent != null) {
                    String action = routeIntent.getAction();
                    if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                        AudioRouteManager.this.onHeadsetPlug(routeIntent);
                    } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                        AudioRouteManager.this.onBluetoothStateChanged(routeIntent);
                    } else if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)) {
                        AudioRouteManager.this.onBluetoothConnectionChanged(routeIntent);
                    } else if ("android.media.ACTION_SCO_AUDIO_STATE_UPDATED".equals(action)) {
                        // Removing before posting keeps at most one pending run. A SCO change
                        // caused by startBluetoothSco itself brings another pass; if Bluetooth is
                        // chosen again, that pass finds scoState already 1 and does not restart
                        // SCO.
                        ThreadHelper.getInternalHandler().removeCallbacks(AudioRouteManager.this.routeUpdater);
                        ThreadHelper.getInternalHandler().postDelayed(AudioRouteManager.this.routeUpdater, 300L);
                    }
                }
            }
        };
        this.context = AppContext.get();
        this.routeListener = listener;
        // audio manager
        this.audioManager = (AudioManager) this.context.getSystemService("audio");
        // Seeding from the system lets the first setSpeakerphone call compare against the real
        // device state.
        this.speakerphoneOn = this.audioManager.isSpeakerphoneOn();
        this.wiredHeadsetPlugged = this.audioManager.isWiredHeadsetOn();
        // get default bluetooth adapter if supports
        try {
            // On a device without Bluetooth this yields null. The probe then returns -1, so the
            // Bluetooth branch is never taken.
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Throwable t2) {
            this.bluetoothAdapter = null;
        }

        // initialize intent fileter for audio manager
        this.routeFilter.addAction("android.intent.action.HEADSET_PLUG");
        this.routeFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        this.routeFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        this.routeFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        // Stays registered until release unregisters it.
        this.context.registerReceiver(this.routeReceiver, this.routeFilter);
    }

    /**
     * lastMode is updated even when sending threw, so a failed broadcast is not retried for the
     * same mask.
     */
    private void broadcastAudioMode(long mode) {
        synchronized (this.lock) {
            Logger.info("[YCSAM]Audio mode update. mode : " + mode + " ,last mode : " + this.lastMode);
            if (mode != this.lastMode) {
                Logger.info("[YCSAM]Send audio state updated broadcast : " + mode);
                try {
                    Intent intent = new Intent("yc.action.Session_Audio_State_Updated");
                    intent.putExtra("mode", mode);
                    intent.setPackage(this.context.getPackageName());
                    // Delivery is limited to this app's package and to receivers holding the given
                    // permission.
                    this.context.sendBroadcast(intent, "dalveno.permission.ACCESS_SVC");
                } catch (Throwable e) {
                    Logger.infoWithThrowable("[YCSAM]Audio state broadcast error : " + e.getMessage(), e);
                }
                this.lastMode = mode;
            }
        }
    }

    /**
     * A plug (state 1) takes effect at once under the lock. An unplug only clears the flag and
     * lets routeUpdater choose Bluetooth or speaker 150 ms later. A missing extra reads as 0 and
     * counts as an unplug.
     */
    private void onHeadsetPlug(Intent intent) {
        if (intent.getIntExtra("state", 0) == 1) {
            synchronized (this.lock) {
                this.wiredHeadsetPlugged = true;
                this.stopBluetoothSco();
                this.audioManager.setSpeakerphoneOn(false);
                this.broadcastAudioMode(this.getRouteState());
            }
        } else {
            synchronized (this.lock) {
                this.wiredHeadsetPlugged = false;
            }
            ThreadHelper.getInternalHandler().removeCallbacks(this.routeUpdater);
            ThreadHelper.getInternalHandler().postDelayed(this.routeUpdater, 150L);
        }
    }

    /**
     * 12, 10 and 13 are BluetoothAdapter.STATE_ON, STATE_OFF and STATE_TURNING_OFF. Turning on
     * waits 500 ms and going off waits 300 ms; other states, such as STATE_TURNING_ON, schedule
     * nothing. A missing extra defaults to 10 and counts as off.
     */
    private void onBluetoothStateChanged(Intent intent) {
        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10);
        if (state == 12) {
            ThreadHelper.getInternalHandler().removeCallbacks(this.routeUpdater);
            ThreadHelper.getInternalHandler().postDelayed(this.routeUpdater, 500L);
        } else if (state == 10 || state == 13) {
            ThreadHelper.getInternalHandler().removeCallbacks(this.routeUpdater);
            ThreadHelper.getInternalHandler().postDelayed(this.routeUpdater, 300L);
        }
    }

    /**
     * 2 is STATE_CONNECTED, and 0 and 3 are STATE_DISCONNECTED and STATE_DISCONNECTING. Both sides
     * reschedule routeUpdater in 300 ms, while STATE_CONNECTING (1) is ignored. A missing state
     * extra defaults to 2 and counts as connected.
     */
    private void onBluetoothConnectionChanged(Intent intent) {
        int n = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", 2);
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (n == 2) {
            Logger.info("[YCSAM]device is connected ==== " + ((device == null) ? "device is null." : device.getName()));
            ThreadHelper.getInternalHandler().removeCallbacks(this.routeUpdater);
            ThreadHelper.getInternalHandler().postDelayed(this.routeUpdater, 300L);
        } else if (n == 0 || n == 3) {
            Logger.info("[YCSAM]device is disconnected ==== " + ((device == null) ? "device is null." : device.getName()));
            ThreadHelper.getInternalHandler().removeCallbacks(this.routeUpdater);
            ThreadHelper.getInternalHandler().postDelayed(this.routeUpdater, 300L);
        }
    }

    /**
     * Immediate form of the route choice for callers. It asks AudioManager for the wired state
     * instead of trusting the flag. A throw from startBluetoothSco reaches the caller because
     * nothing here catches it.
     */
    public void updateRoute() {
        synchronized (this.lock) {
            if (this.audioManager.isWiredHeadsetOn()) {
                this.wiredHeadsetPlugged = true;
                this.bluetoothScoRequested = false;
                this.stopBluetoothSco();
                this.audioManager.setSpeakerphoneOn(false);
            } else if (this.isBluetoothAvailable()) {
                this.bluetoothScoRequested = true;
                this.wiredHeadsetPlugged = false;
                this.audioManager.setSpeakerphoneOn(false);
                this.startBluetoothSco();
            } else {
                this.wiredHeadsetPlugged = false;
                this.bluetoothScoRequested = false;
                this.stopBluetoothSco();
                this.setSpeakerphone(this.speakerphoneOn);
            }
            this.broadcastAudioMode(this.getRouteState());
        }
    }

    /**
     * The receiver goes first so that no new event can post routeUpdater; then the pending run is
     * removed, and then the mode and speaker are reset. While Bluetooth still shows as available,
     * SCO is stopped 300 ms later on the handler, after the mode is set again.
     */
    public void release() {
        try {
            this.context.unregisterReceiver(this.routeReceiver);
        } catch (Throwable t) {
            Logger.infoWithThrowable("[YCSAM]unregister receiver error", t);
        }

        ThreadHelper.getInternalHandler().removeCallbacks(this.routeUpdater);
        this.audioManager.setMode(AudioManager.MODE_NORMAL);
        try {
            this.audioManager.setSpeakerphoneOn(false);
        } catch (Throwable t2) {
            Logger.infoWithThrowable("[YCSAM]setSpeakerphoneOn error (false) ", t2);
        }
        if (isBluetoothAvailable()) {
            ThreadHelper.getInternalHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("[YCSAM] Delay stop bluetooth sco === ");
                    try {
                        AudioRouteManager.this.audioManager.setMode(AudioManager.MODE_NORMAL);
                        AudioRouteManager.this.stopBluetoothSco();
                    } catch (Throwable t) {
                        Logger.infoWithThrowable("[YCSAM]Delay stop bluetooth sco error", t);
                    }
                }
            }, 300L);
        }
        // If speakerphoneOn was true it no longer matches false. With no headset or Bluetooth, the
        // listener then gets setHandsFree(false) and a new mask is broadcast; otherwise false is
        // only stored. If the preference was already false, the early return applies, since the
        // speaker was forced off above.
        this.setSpeakerphone(false);
    }

    /**
     * Stores the wish and applies it only when neither a wired headset nor Bluetooth holds the
     * route; otherwise it returns false and the value waits for the fallback branch. Example: with
     * a headset plugged, setSpeakerphone(true) stores true and returns false. After unplugging,
     * routeUpdater calls it again with true; the device still reports false, so the early-return
     * check fails and the speaker is switched on.
     */
    public boolean setSpeakerphone(boolean state) {
        synchronized (this.lock) {
            // The no-op needs both the stored value and the device state to match, so a device
            // changed outside this class is brought back in line.
            if (state == this.speakerphoneOn && this.audioManager.isSpeakerphoneOn() == state) {
                return true;
            }
            this.speakerphoneOn = state;
            if (!this.wiredHeadsetPlugged && !this.isBluetoothAvailable()) {
                try {
                    this.audioManager.setSpeakerphoneOn(state);
                } catch (Throwable t) {
                    Logger.infoWithThrowable("[YCSAM]set hands free error!", t);
                    // On failure the preference falls back to false. The finally block still runs
                    // before the return, so the listener hears false.
                    this.speakerphoneOn = false;
                    return false;
                } finally {
                    this.routeListener.setHandsFree(this.speakerphoneOn);
                }
                this.broadcastAudioMode(this.getRouteState());
                return true;
            }
            return false;
        }
    }

    public boolean isSpeakerphoneRouted() {
        synchronized (this.lock) {
            return !this.wiredHeadsetPlugged && !this.isBluetoothAvailable() && this.speakerphoneOn;
        }
    }

    /**
     * True when the probe returns HEADSET or A2DP, which means the adapter is on and one of those
     * profiles is connected or connecting.
     */
    public boolean isBluetoothAvailable() {
        // isEnabled() & getProfileConnectionState()
        synchronized (this.lock) {
            return BluetoothProfileProbe.getProfileState(this.bluetoothAdapter) != -1;
        }
    }

    /**
     * @param muted 录音静音
     */
    public void setMuted(boolean muted) {
        // Muting changes only bit 1 of getRouteState, and nothing is broadcast here; the new bit
        // goes out with the next route broadcast.
        synchronized (lock) {
            this.muted = muted;
            routeListener.setSenderMute(muted);
        }
    }

    /**
     * @return 是否处于静音的状态
     */
    public boolean isMuted() {
        synchronized (this.lock) {
            return this.muted;
        }
    }

    /**
     * Packs the state into bits: 1 for mute, plus at most one of 256 (wired), 64 (Bluetooth) or 8
     * (speaker), tested in that order; earpiece sets no route bit. Example: muted on Bluetooth
     * gives 1 | 64 = 65, and unmuted earpiece gives 0.
     */
    public long getRouteState() {
        synchronized (this.lock) {
            long state = this.muted ? 1 : 0;
            if (this.wiredHeadsetPlugged) {
                state |= 256L;
            } else if (this.bluetoothScoRequested) {
                state |= 64L;
            } else if (this.isSpeakerphoneRouted()) {
                state |= 8L;
            }
            return state;
        }
    }

    /**
     * scoState makes this idempotent, so a second start while it is 1 does nothing. The
     * AudioManager is fetched again if the field is null.
     */
    private void startBluetoothSco() {
        if (this.scoState == 1) {
            return;
        }
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) this.context.getSystemService("audio");
        }
        if (this.audioManager != null) {
            this.audioManager.setBluetoothA2dpOn(true);
            this.audioManager.setBluetoothScoOn(true);
            this.audioManager.startBluetoothSco();
            this.scoState = 1;
        }
    }

    /**
     * Mirror of startBluetoothSco: it does nothing while scoState is 0, and resets scoState to 0
     * after stopping.
     */
    private void stopBluetoothSco() {
        if (this.scoState == 0) {
            return;
        }
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) this.context.getSystemService("audio");
        }
        if (this.audioManager != null) {
            this.audioManager.stopBluetoothSco();
            this.audioManager.setBluetoothA2dpOn(false);
            this.audioManager.setBluetoothScoOn(false);
            this.scoState = 0;
        }
    }

    /**
     * Returns -1 when the adapter is null or disabled, or when those checks throw. Otherwise it
     * returns HEADSET when that profile (the 1 passed below) is connected or connecting, then A2DP
     * under the same test, and -1 if neither matches. HEADSET is tested first, so a device with
     * both profiles reports HEADSET.
     */
    public static class BluetoothProfileProbe {
        public static int getProfileState(BluetoothAdapter adapter) {
            try {
                if (adapter == null) {
                    Logger.info("[YCSAM]Bluetooth adapter or audioManager is null. " + "BluetoothAdapter : " + adapter);
                    return -1;
                }
                if (!adapter.isEnabled()) {
                    Logger.info("[YCSAM]Bluetooth is disabled!!");
                    return -1;
                }
            } catch (Throwable t) {
                return -1;
            }
            // check if headset is enabled & connected
            int profileConnectionState = adapter.getProfileConnectionState(1);
            if (profileConnectionState == BluetoothProfile.STATE_CONNECTED
                || profileConnectionState == BluetoothProfile.STATE_CONNECTING) {
                Logger.info("[YCSAM]Bluetooth headset is connected !!");
                return BluetoothProfile.HEADSET;
            } else {
                // check profile state
                int a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                if (a2dpState == BluetoothProfile.STATE_CONNECTED
                    || a2dpState == BluetoothProfile.STATE_CONNECTING) {
                    Logger.info("[YCSAM]Bluetooth a2dp is connected !!");
                    return BluetoothProfile.A2DP;
                }
            }
            return -1;
        }
    }

}
