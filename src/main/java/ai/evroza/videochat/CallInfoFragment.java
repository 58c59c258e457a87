/*
 * Builds the in-call control panel: an end-call button, a toggle sent to the activity's
 * setMicMuted, a hands-free toggle with a status line, and cards that flip between local time and
 * weather. Audio routing arrives as a bit mask, either from the remote service at creation or from
 * the "yc.action.Session_Audio_State_Updated" broadcast. Both paths decode the mask under
 * stateLock, copy the flags to the runtime manager and post updateCallStatus to main. Clicks run
 * on an IO thread. Card flips are gated by canSwitchLayout and by the activity's weather mode,
 * which goes 0, 1, 2.
 */
package ai.evroza.videochat;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.library.entry.WeatherEntry;
import com.dalveno.ui.DalvenoCallActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CallInfoFragment extends CallFragmentBase {
    TextView endCallButton = null;
    TextView speakerLabel;
    LinearLayout speakerLayout;
    private ImageView speakerIcon;

    LinearLayout handsFreeLayout;
    private ImageView statusIcon;
    private TextView statusText;

    ViewGroup rootView = null;

    /**
     * Flipped by each R.id.a65 tap and sent to setMicMuted and to the runtime manager's setMute;
     * it starts false and is never loaded from routing state.
     */
    boolean speakerOn = false;
    /**
     * These three routing flags are written on worker threads and read on main, so every access to
     * them goes through stateLock.
     */
    boolean handsFreeOn = false;

    boolean wiredHeadsetOn = false;
    private boolean bluetoothOn = false;

    private CallStatsReporter callManager = null;
    int callMode = -1;

    /**
     * Fetched lazily from the locator; while the locator has no manager this stays null and the
     * lookup is repeated on the next call.
     */
    protected CallStatsReporter getCallManager() {
        if (callManager == null) {
            callManager = ServiceLocator.getCallRuntimeManager();
        }
        return callManager;
    }

    private View localTimeButton;
    private LinearLayout defaultLayout;
    private View weatherLayout;
    private ImageView weatherIcon;
    private TextView infoText;
    private View localTimeLayout;
    private TextView localTimeText;
    private AnimatorSet primaryAnimator;
    private AnimatorSet secondaryAnimator;
    /**
     * False from the moment a flip is requested until one second after its animators start, or
     * reset at once when the current mode needs no flip.
     */
    private boolean canSwitchLayout = true;
    private final Object stateLock = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Points the activity's volume keys at the voice-call stream.
        if (callActivity != null) {
            callActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.ey, container, false);

        // Paired with the unregister in onDestroyView, so routing updates only reach a fragment
        // that has a view.
        Broadcasts.register(audioStateReceiver, "yc.action.Session_Audio_State_Updated");

        endCallButton = (TextView) rootView.findViewById(R.id.ff);
        speakerLayout = (LinearLayout) rootView.findViewById(R.id.a65);
        speakerIcon = (ImageView) rootView.findViewById(R.id.a39);
        speakerLabel = (TextView) rootView.findViewById(R.id.aog);

        // these controls stay disabled
        setSpeakerLayoutEnabled(false);
        rootView.findViewById(R.id.a66).setEnabled(false);
        rootView.findViewById(R.id.a3_).setEnabled(false);
        rootView.findViewById(R.id.aoh).setEnabled(false);
        rootView.findViewById(R.id.a67).setEnabled(false);
        rootView.findViewById(R.id.a3a).setEnabled(false);
        rootView.findViewById(R.id.aoi).setEnabled(false);

        handsFreeLayout = (LinearLayout) rootView.findViewById(R.id.a69);
        statusIcon = (ImageView) rootView.findViewById(R.id.a3c);
        statusText = (TextView) rootView.findViewById(R.id.aos);
        setHandsFreeLayoutEnabled(true);

        endCallButton.setOnClickListener(this);
        speakerLayout.setOnClickListener(this);
        handsFreeLayout.setOnClickListener(this);
        // disable clicks for handsfree status
        View handsFreeStatusLayout = rootView.findViewById(R.id.a68);
        handsFreeStatusLayout.setEnabled(false);
        rootView.findViewById(R.id.a3b).setEnabled(false);
        rootView.findViewById(R.id.aoj).setEnabled(false);
        handsFreeStatusLayout.setVisibility(View.VISIBLE);

        // Relies on onAttach having already set callActivity.
        callMode = this.callActivity.getAppId();
        // Seeds the routing flags and the status line without waiting for a broadcast.
        queryAudioState();

        // Applies only to a non-group call whose app id is 7; INVISIBLE keeps the view's space in
        // the layout.
        if (!this.callActivity.isGroupCall() && this.callActivity.getAppId() == 7) {
            rootView.findViewById(R.id.acx).setVisibility(View.INVISIBLE);
        }

        localTimeButton = rootView.findViewById(R.id.a64);
        localTimeButton.setOnClickListener(this);
        weatherLayout = rootView.findViewById(R.id.a7n);
        defaultLayout = (LinearLayout) rootView.findViewById(R.id.a6v);
        weatherIcon = (ImageView) rootView.findViewById(R.id.a4h);
        localTimeLayout = rootView.findViewById(R.id.avf);
        localTimeText = (TextView) rootView.findViewById(R.id.aou);
        infoText = (TextView) rootView.findViewById(R.id.aof);
        primaryAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(callActivity, R.animator.a);
        secondaryAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(callActivity, R.animator.b);
        // Camera distance for 3D transforms of the three cards, scaled by screen density so the
        // perspective matches across screens; at density 2.0 it is 32000.
        float scale = getResources().getDisplayMetrics().density * 16000;
        defaultLayout.setCameraDistance(scale);
        weatherLayout.setCameraDistance(scale);
        localTimeLayout.setCameraDistance(scale);

        // Called last because it may update localTimeText and queue a flip, both of which need the
        // views and animators bound above.
        loadWeather();

        return rootView;
    }

    /**
     * Resets the weather mode to 0. If the activity already has the peer's time text, it marks
     * time ready and starts the minute refresh. A background job then reads the peer weather; a
     * non-null entry marks weather ready and queues a flip through safeSwitchWeather. Values that
     * are still missing can come later through onLocalTimeFormatGot or onWeatherGot.
     */
    private void loadWeather() {
        if (DebugFlags.enabled) Logger.info("[JING] calling mCurrentLocalIcon:" + callActivity.getWeatherMode());

        if (DebugFlags.enabled) Logger.info("[JING] calling getLocalTime:" + callActivity.getPeerLocalTime());
        callActivity.setWeatherMode(0);
        if (isActivityAlive() && !TextUtils.isEmpty(callActivity.getPeerLocalTime())) {
            localTimeReady = true;
            updateLocalTime();
        }

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                weather = callActivity.getPeerWeather();
                if (DebugFlags.enabled) Logger.info("[JING] calling getWeatherEntry:" + weather);
                if (weather != null) {
                    weatherReady = true;
                    safeSwitchWeather();
                }
            }
        });
    }

    /**
     * Reads the routing mask from the remote service on a worker thread; with no service the mask
     * is 0, which clears all three flags. The bits are the same as in the broadcast: 8 for
     * hands-free, 256 for wired headset and 64 for Bluetooth, so a mask of 72 means hands-free
     * plus Bluetooth. A RemoteException leaves the flags unchanged and posts no redraw.
     */
    protected void queryAudioState() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                VoipService capi = PushDispatcher.getRemoteService();
                long mode = 0;
                try {
                    if (capi == null) {
                        mode = 0;
                    } else {
                        mode = capi.getDuration();
                    }
                    synchronized (stateLock) {
                        handsFreeOn = (mode & 8L) == 8L;
                        wiredHeadsetOn = (mode & 256L) == 256L;
                        bluetoothOn = (mode & 64L) == 64L;
                        CallStatsReporter mgr = getCallManager();
                        if (mgr != null) {
                            mgr.setHandsfree(handsFreeOn);
                            mgr.setCrdHeadset(wiredHeadsetOn);
                            mgr.setBluetooth(bluetoothOn);
                            mgr.isMute();
                            mgr.clearSpeakerOn();
                        }
                    }

                    Runnable recovery = new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached, or the activity finishing, by the time
                            // this runs on main, so both are checked before the views are touched.
                            if (isDetached()) {
                                return;
                            }
                            if (isActivityAlive()) {
                                synchronized (stateLock) {
                                    updateCallStatus(wiredHeadsetOn, bluetoothOn, handsFreeOn);
                                }
                            }
                        }
                    };
                    ThreadHelper.postToMain(recovery);

                } catch (RemoteException ex) {
                    // ignored
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also drops the pending minute refresh, so the time text is not updated after the view is
        // gone.
        Broadcasts.unregister(audioStateReceiver);
        if (rootView != null) {
            rootView.removeCallbacks(updateTimeTask);
        }
        // Stops any running flip and clears view animations on the cards being discarded.
        if (primaryAnimator != null && primaryAnimator.isRunning()) {
            primaryAnimator.cancel();
        }
        if (secondaryAnimator != null && secondaryAnimator.isRunning()) {
            secondaryAnimator.cancel();
        }

        if (defaultLayout != null) {
            defaultLayout.clearAnimation();
        }

        if (weatherLayout != null) {
            weatherLayout.clearAnimation();
        }

        if (localTimeLayout != null) {
            localTimeLayout.clearAnimation();
        }
    }

    /**
     * Reads the view id and the activity on the calling thread, then runs the action on an IO
     * thread; a null view gives -1, which matches no case. Every view change inside is posted back
     * to main.
     */
    @Override
    public void onClick(View targetView) {
        final int id = targetView != null ? targetView.getId() : -1;
        final DalvenoCallActivity activity = CallInfoFragment.this.callActivity;
        Runnable clickJob = new Runnable() {
            @Override
            public void run() {
                switch(id) {
                    // The button is disabled through a post to main, while declineCall runs on
                    // this IO thread straight away.
                    case R.id.ff: {
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                endCallButton.setEnabled(false);
                            }
                        });
                        activity.declineCall();
                        break;
                    }
                    case R.id.a65: {
                        // The toggled flag goes to setMicMuted, and the boolean that call returns,
                        // not the flag, picks the icon; setMute on the runtime manager receives
                        // the flag itself.
                        speakerOn = !speakerOn;
                        final boolean mute = activity.setMicMuted(speakerOn);
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (mute) {
                                    speakerIcon.setImageResource(R.drawable.asa);
                                } else {
                                    speakerIcon.setImageResource(R.drawable.f_);
                                }
                            }
                        });
                        ServiceLocator.getCallRuntimeManager().setMute(speakerOn);
                        break;
                    }
                    case R.id.a69: {
                        final boolean handsFree;
                        synchronized (stateLock) {
                            if (wiredHeadsetOn || bluetoothOn) {
                                // do not allow set handsfree on when crd or bluetoothon
                                Logger.info("wired head set or bluetooth on, do not allow set hands free");
                                return;
                            }
                            // Toggled and copied under the lock; the local copy lets
                            // setHandsFreeMode run after the lock is released. The return above
                            // ends the whole job, so a wired headset or Bluetooth leaves both the
                            // flag and the activity unchanged.
                            handsFreeOn = !handsFreeOn;
                            handsFree = handsFreeOn;
                            CallStatsReporter mgr = getCallManager();
                            if (mgr != null) {
                                mgr.setSpeakerOn(handsFreeOn);
                            }
                        }
                        activity.setHandsFreeMode(handsFree);
                        break;
                    }
                    case R.id.a64: {
                        // Acts only once both values are ready. Mode 1, set by
                        // switchLocalTimeIconByAnim, leads to the weather flip, and mode 2, set by
                        // switchWeatherIconByAnim, leads to the local-time flip, so repeated taps
                        // alternate. In mode 0 a tap does nothing.
                        if (localTimeReady && weatherReady) {
                            if (activity.getWeatherMode() == 1) {
                                changeWeatherLayout(true);
                                Analytics.logNetworkEventWithParam("CallAction_1v1", "VoiceCallAction", "Weather");
                            } else if (activity.getWeatherMode() == 2) {
                                changeLocalTimeLayout(true);
                                Analytics.logNetworkEventWithParam("CallAction_1v1", "VoiceCallAction", "Localtime");
                            }
                        }
                        break;
                    }
                }
            }
        };
        ThreadHelper.executeIo(clickJob);
    }

    /**
     * Flags are written under stateLock and the redraw is always posted to main, whichever thread
     * delivers the broadcast.
     */
    private Broadcasts.BroadcastListener audioStateReceiver = new Broadcasts.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            if ("yc.action.Session_Audio_State_Updated".equals(intent.getAction())) {
                if (isDetached()) {
                    return;
                }
                if (!isActivityAlive()) {
                    return;
                }

                // A missing "mode" extra reads as 0 and clears all three flags, with the same bit
                // meanings as in queryAudioState.
                long mode = intent.getLongExtra("mode", 0);
                synchronized (stateLock) {
                    handsFreeOn = ((mode & 8L) == 8L);
                    wiredHeadsetOn = ((mode & 256L) == 256L);
                    bluetoothOn = ((mode & 64L) == 64L);

                    CallStatsReporter mgr = getCallManager();
                    if (mgr != null) {
                        mgr.setHandsfree(handsFreeOn);
                        mgr.setCrdHeadset(wiredHeadsetOn);
                        mgr.setBluetooth(bluetoothOn);
                    }
                }

                Runnable recovery = new Runnable() {
                    @Override
                    public void run() {
                        if (isDetached()) {
                            return;
                        }
                        if (isActivityAlive()) {
                            synchronized (stateLock) {
                                updateCallStatus(wiredHeadsetOn, bluetoothOn, handsFreeOn);
                            }
                        }
                    }
                };
                ThreadHelper.postToMain(recovery);
            }
        }
    };

    /**
     * Shows a single status, chosen in priority order: wired headset, then Bluetooth, then
     * hands-free, then the fallback icon. Hands-free and the fallback share the same text and
     * differ only in icon. It returns without changes if the views are not bound yet.
     */
    public void updateCallStatus(boolean isWiredHeadsetOn, boolean isBluetoothOn, boolean isHandsfreeOn) {
        if (statusIcon == null) {
            return;
        }
        if (isWiredHeadsetOn) {
            statusIcon.setImageResource(R.drawable.aik);
            statusText.setText(R.string.aw5);
        } else if (isBluetoothOn) {
            statusIcon.setImageResource(R.drawable.f4);
            statusText.setText(R.string.aw6);
        } else if (isHandsfreeOn) {
            statusIcon.setImageResource(R.drawable.as2);
            statusText.setText(R.string.aw_);
        } else {
            statusIcon.setImageResource(R.drawable.as0);
            statusText.setText(R.string.aw_);
        }
    }

    private void setSpeakerLayoutEnabled(boolean enabled) {
        if (speakerLayout != null) {
            speakerLayout.setEnabled(enabled);
        }

        if (speakerIcon != null) {
            speakerIcon.setEnabled(enabled);
        }

        if (speakerLabel != null) {
            speakerLabel.setEnabled(enabled);
        }
    }

    private void setHandsFreeLayoutEnabled(boolean enabled) {
        if (handsFreeLayout != null) {
            handsFreeLayout.setEnabled(enabled);
        }

        if (statusIcon != null) {
            statusIcon.setEnabled(enabled);
        }

        if (statusText != null) {
            statusText.setEnabled(enabled);
        }
    }

    @Override
    public void unbindCall() {
        super.unbindCall();
    }

    /**
     * updateLocalTime reposts this task each time it runs, so it keeps firing on minute boundaries
     * until onDestroyView removes it or the activity stops being alive.
     */
    Runnable updateTimeTask =new Runnable() {
        @Override
        public void run() {
            updateLocalTime();
        }
    };

    /**
     * Shows the activity's peer-time text and schedules the next refresh for the start of the next
     * minute. At 10:15:42.300 the calendar moves to 10:16:42.300, seconds and millis are zeroed to
     * give 10:16:00.000, and the delay is 17700 ms. Removing the task first keeps a single refresh
     * pending when several callers run this.
     */
    private void updateLocalTime() {
        if (!isActivityAlive()) {
            return;
        }

        localTimeText.setText(callActivity.getPeerLocalTime());
        Calendar calendar = Calendar.getInstance();
        long curMs = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long nextTimeMs = calendar.getTimeInMillis();
        rootView.removeCallbacks(updateTimeTask);
        rootView.postDelayed(updateTimeTask, nextTimeMs - curMs);
    }

    /**
     * Schedules switchLocalTimeIconByAnim. With isNow it is posted to main at once. Otherwise the
     * weather mode decides: in mode 0 it waits 1 s and animates with flag false, in mode 2 it
     * waits 2 s, and in mode 1 nothing is scheduled and the gate reopens. The guard returns before
     * the gate is taken leave canSwitchLayout untouched.
     */
    private void changeLocalTimeLayout(boolean isNow) {
        if (!canSwitchLayout) {
            return;
        }

        if (!localTimeReady) {
            return;
        }

        if (!isActivityAlive()) {
            return;
        }

        // Closed before any delay so that a second request cannot queue another flip; the switch
        // method reopens it.
        canSwitchLayout = false;
        if (DebugFlags.enabled) Logger.info("[JING] calling changeLocalTimeLayout:" + callActivity.getWeatherMode());

        if (isNow) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityAlive()) {
                        return;
                    }
                    switchLocalTimeIconByAnim(true);
                }
            });
        } else {
            if (callActivity == null) {
                return;
            }

            if (callActivity.getWeatherMode() == 0) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }
                        switchLocalTimeIconByAnim(false);
                    }
                }, 1000);
            } else if(callActivity.getWeatherMode() == 2) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }
                        switchLocalTimeIconByAnim(true);
                    }
                }, 2000);
            } else {
                canSwitchLayout = true;
            }
        }
    }

    /**
     * Runs on main and starts both animators. The primary animator targets the local-time card, or
     * the default card when flag is false; the secondary targets the weather card, which is made
     * visible. It records weather mode 1 and ignores taps on the time button for one second, after
     * which taps and flips are allowed again.
     */
    private void switchLocalTimeIconByAnim(boolean flag) {
        ThreadUtils.isUiThread();
        if (DebugFlags.enabled) Logger.info("[JING] calling switchLocalTimeIconByAnim");
        
        setLocalTimeClickable(false);
        if (flag) {
            primaryAnimator.setTarget(localTimeLayout);
        } else {
            primaryAnimator.setTarget(defaultLayout);
        }
        secondaryAnimator.setTarget(weatherLayout);
        primaryAnimator.start();
        secondaryAnimator.start();
        infoText.setText(R.string.aw7);
        weatherLayout.setVisibility(View.VISIBLE);
        if (callActivity != null) {
            callActivity.setWeatherMode(1);
        }
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLocalTimeClickable(true);
                canSwitchLayout = true;
            }
        }, 1000);
    }

    /**
     * Counterpart of changeLocalTimeLayout for the weather card, which also needs a non-null
     * entry. From mode 0 it waits 1 s, from mode 1 it waits 2 s, and in mode 2 it reopens the gate
     * at once; its delays go through ThreadHelper.postToMainDelayed rather than the root view.
     */
    private void changeWeatherLayout(boolean isNow) {
        if (!canSwitchLayout) {
            return;
        }

        if (!weatherReady) {
            return;
        }

        if (weather == null) {
            return;
        }

        if (!isActivityAlive()) {
            return;
        }

        canSwitchLayout = false;
        if (DebugFlags.enabled) Logger.info("[JING] calling changeWeatherLayout:" + callActivity.getWeatherMode());

        if (isNow) {
            ThreadHelper.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityAlive()) {
                        return;
                    }
                    switchWeatherIconByAnim(true);
                }
            });
        } else {
            if (callActivity == null) {
                return;
            }

            if (callActivity.getWeatherMode() == 0) {
                ThreadHelper.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }
                        switchWeatherIconByAnim(false);
                    }
                }, 1000);
            } else if(callActivity.getWeatherMode() == 1) {
                ThreadHelper.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityAlive()) {
                            return;
                        }
                        switchWeatherIconByAnim(true);
                    }
                }, 2000);
            } else {
                canSwitchLayout = true;
            }
        }
    }

    /**
     * The same flip with the cards swapped. It records mode 2 and sets the badge for the weather
     * code. It also sets a high/low text, so a high of 25 and a low of 18 gives "25°/18°". The
     * local-time card is made visible, and taps resume after one second.
     */
    private void switchWeatherIconByAnim(boolean flag) {
        ThreadUtils.ensureUiThread();
        if (DebugFlags.enabled) Logger.info("[JING] calling switchWeatherIconByAnim");

        setLocalTimeClickable(false);
        if (flag) {
            primaryAnimator.setTarget(weatherLayout);
        } else {
            primaryAnimator.setTarget(defaultLayout);
        }
        secondaryAnimator.setTarget(localTimeLayout);
        primaryAnimator.start();
        secondaryAnimator.start();
        if (callActivity != null) {
            callActivity.setWeatherMode(2);
        }
        weatherIcon.setImageResource(IconResolver.resolveBadgeRes(weather.code));
        String temperature = String.valueOf(weather.highTemperature).concat("°/").concat(String.valueOf(weather.lowTemperature)).concat("°");
        infoText.setText(temperature);
        localTimeLayout.setVisibility(View.VISIBLE);
        ThreadHelper.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                setLocalTimeClickable(true);
                canSwitchLayout = true;
            }
        }, 1000);
    }

    /**
     * If a flip is in progress, it tries once more after 3 s; that retry calls
     * changeLocalTimeLayout, which just returns if the gate is still closed.
     */
    private void safeSwitchLocalTime() {
        if (DebugFlags.enabled) Logger.info("[JING] safeChangeLocalTimeLayout:" + canSwitchLayout);
        if (!canSwitchLayout) {
            ThreadHelper.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    changeLocalTimeLayout(false);
                }
            }, 3000);
        } else {
            changeLocalTimeLayout(false);
        }
    }

    /**
     * The same single delayed retry, for the weather card.
     */
    private void safeSwitchWeather() {
        if (DebugFlags.enabled) Logger.info("[JING] safeChangeWeatherLayout:" + canSwitchLayout);
        if (!canSwitchLayout) {
            ThreadHelper.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    changeWeatherLayout(false);
                }
            }, 3000);
        } else {
            changeWeatherLayout(false);
        }
    }

    public void setLocalTimeClickable(boolean clickable) {
        localTimeButton.setClickable(clickable);
    }

    /**
     * Marks local time ready, restarts the minute refresh from the activity's time text and queues
     * a flip toward the time card.
     */
    @Override
    public void onLocalTimeFormatGot(SimpleDateFormat format) {
        if (DebugFlags.enabled) Logger.info("[JING] calling onLocalTimeFormatGot:" + format);
        localTimeReady = true;
        updateLocalTime();
        safeSwitchLocalTime();
    }

    /**
     * A null entry is ignored and any earlier weather is kept; otherwise the entry replaces the
     * field loaded in loadWeather and a flip is queued.
     */
    @Override
    public void onWeatherGot(WeatherEntry weather) {
        if (weather == null) {
            return;
        }
        if (DebugFlags.enabled) Logger.info("[JING] calling onWeatherGot:" + weather);

        this.weather = weather;
        weatherReady = true;
        safeSwitchWeather();
    }
}
