/*
 * Chooses where VoicePlayerThread's audio goes and reacts to route changes while it plays.
 * updateSpeakerRoute turns the speaker on only when no wired or bluetooth headset is active, the
 * phone is not near the face and forcedEarpiece is false. Bluetooth output goes through the A2DP
 * profile proxy plus SCO. The proximity listener and HeadsetReceiver update the shared state flags
 * and call the player to pause, restart or resume it, with a proximity resume deferred by 1500 ms.
 * startRouting sets the first route and registers the listener and receiver, and stopRouting
 * undoes both. Sensor and broadcast callbacks arrive on the main thread, while startRouting runs
 * on the player thread.
 */
package ai.evroza.videochat;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

public class VoiceRouter {
  // bluetooth
  private BluetoothA2dp a2dpProfile;

  // state
  private boolean wiredHeadsetOn = false;
  private boolean bluetoothOn = false;
  /**
   * Whether SCO audio is connected, as reported by ACTION_SCO_AUDIO_STATE_UPDATED broadcasts.
   */
  private boolean scoOn = false;

  VoicePlayerThread player;
  private BluetoothAdapter bluetoothAdapter;
  final AudioManager audioManager;
  private SensorManager sensorManager;
  private Sensor proximitySensor;

  public boolean isScoOn() {
    return scoOn;
  }

  /**
   * Receives the proxy requested in connectBluetoothProfile. SCO is started even when A2DP is not
   * reported as on.
   */
  private BluetoothProfile.ServiceListener a2dpListener = new BluetoothProfile.ServiceListener() {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
      Logger.info("a2dp service connected. profile = " + profile);
      if (profile == BluetoothProfile.A2DP) {
        a2dpProfile = (BluetoothA2dp)bluetoothProfile;
        if (audioManager.isBluetoothA2dpOn()) {
          bluetoothOn = true;
        } else {
          Logger.info("bluetooth a2dp is not on while service connected");
        }
        try {
          audioManager.startBluetoothSco();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onServiceDisconnected(int i) {
      // Losing the service clears the bluetooth flag, then closes the proxy and stops SCO.
      bluetoothOn = false;
      disconnectBluetoothProfile();
    }
  };

  public boolean isPhoneNear() {
    return phoneNear;
  }

  // proximity sensor

  boolean forcedEarpiece = false;
  /**
   * Last proximity result. updateSpeakerRoute sets it before its headset check, so it stays
   * current even while a headset carries the audio.
   */
  boolean phoneNear = false;

  SensorEventListener proximityListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      float value = event.values[0];
      Logger.info("onSensorChanged value:" + value + ", mSensor.getMaximumRange():" + proximitySensor.getMaximumRange());
      // Readings at or above the smaller of the sensor's maximum range and 5 count as far. With a
      // maximum of 8 the threshold is 5; with a maximum of 1, a reading of 1 is far. Each branch
      // checks the previous phoneNear, so only transitions act.
      if (value >= (proximitySensor.getMaximumRange() > 5.0f ? 5.0f : proximitySensor.getMaximumRange())) {
        if (phoneNear) {
          Logger.info("PhoneCloseToFace false");
          updateSpeakerRoute(false);
          if (bluetoothOn || wiredHeadsetOn) {
            Logger.info("bluetooth on, don't response sensor event."); // only processing speaker when earphone off
            return;
          }
          // Moving away pauses playback and schedules a resume 1500 ms later, replacing any
          // pending one, so quick changes resume only once. The resume rewinds the player by up to
          // 50 frames.
          player.pausePlayback();
          ThreadHelper.getInternalHandler().removeCallbacks(proximityRunnable);
          ThreadHelper.getInternalHandler().postDelayed(proximityRunnable, 1500L);
        }
      } else {
        if (!phoneNear) {
          Logger.info("PhoneCloseToFace true");
          updateSpeakerRoute(true);
          if (bluetoothOn || wiredHeadsetOn) {
            Logger.info("bluetooth on, don't response sensor event."); // only processing speaker when earphone off
            return;
          }
          // Moving close also requests a restart, so the delayed resume replays the message from
          // its start through the earpiece.
          player.pausePlayback();
          player.restartPlayback();
          ThreadHelper.getInternalHandler().removeCallbacks(proximityRunnable);
          ThreadHelper.getInternalHandler().postDelayed(proximityRunnable, 1500L);
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
  };

  /**
   * Records the proximity state. When no headset is active, it keeps the speaker off if the phone
   * is near or forcedEarpiece is set, and turns it on otherwise.
   */
  void updateSpeakerRoute(boolean near) {
    phoneNear = near;
    if (bluetoothOn || wiredHeadsetOn) {
      Logger.info("bluetooth on, don't response sensor event."); // only processing speaker when earphone off
      return;
    }
    if (phoneNear) {
      setSpeakerOn(false);
    } else {
      if (forcedEarpiece) {
        setSpeakerOn(false);
      } else {
        setSpeakerOn(true);
      }
    }
  }

  /**
   * Compares first, so the audio manager is changed only when the state differs.
   */
  void setSpeakerOn(boolean isOn) {
    Logger.info("isOn:" + isOn);
    if (audioManager.isSpeakerphoneOn() != isOn) {
      audioManager.setSpeakerphoneOn(isOn);
    }
  }

  Runnable proximityRunnable = new Runnable() {
    @Override
    public void run() {
      player.resumePlayback();
    }
  };

  IntentFilter headsetIntentFilter;
  private HeadsetReceiver headsetReceiver;

  /**
   * Builds the broadcast filter for startRouting but registers nothing. The wired headset state is
   * read once here; after that the receiver keeps it current.
   */
  public VoiceRouter(Context context, VoicePlayerThread player) {
    this.player = player;
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    audioManager = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
    sensorManager = (SensorManager) AppContext.get().getSystemService(Context.SENSOR_SERVICE);
    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    // broadcast
    headsetReceiver = new HeadsetReceiver();
    headsetIntentFilter = new IntentFilter();
    headsetIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
    headsetIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    headsetIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    headsetIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    headsetIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // detection
    wiredHeadsetOn = audioManager.isWiredHeadsetOn();
  }

  /**
   * Call before stopRouting. Any probe result other than -1 counts as bluetooth on.
   */
  public void startRouting() {
    // bluetooth
    bluetoothOn = AudioRouteManager.BluetoothProfileProbe.getProfileState(bluetoothAdapter) != -1;
    Logger.info("mStateBluetooth:" + bluetoothOn + ", mStateHandsFree:" + phoneNear);
    // bluetooth on: route to bluetooth
    if (bluetoothOn) {
      audioManager.setSpeakerphoneOn(false);
      connectBluetoothProfile();
    } else {
      // bluetooth off: follow proximity sensor result
      if (audioManager.isSpeakerphoneOn() == phoneNear) {
        audioManager.setSpeakerphoneOn(!phoneNear);
      }
    }
    // audioManager
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    // This runs after both branches above and decides the final speaker state from the headset
    // state, proximity and forcedEarpiece.
    updateSpeakerRoute(phoneNear);
    // The focus is transient and is abandoned again in stopRouting.
    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    // Proximity sensor
    sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    // broadcast
    AppContext.get().registerReceiver(headsetReceiver, headsetIntentFilter);
  }

  /**
   * Can run twice per playback, once from stopPlayback and once from the player's finally.
   * unregisterReceiver throws for a receiver that is not registered, so that error is swallowed.
   */
  public void stopRouting() {
    audioManager.abandonAudioFocus(null);
    audioManager.setMode(AudioManager.MODE_NORMAL);
    // Proximity sensor
    sensorManager.unregisterListener(proximityListener);
    // broadcast
    try {
      AppContext.get().unregisterReceiver(headsetReceiver);
    } catch (Exception e) {
    }
    disconnectBluetoothProfile();
  }

  public void setForcedEarpiece(boolean forced) {
    this.forcedEarpiece = forced;
  }

  // inner classes
  class HeadsetReceiver extends BroadcastReceiver {

    private HeadsetReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        // Audio becoming noisy, as when a headset is pulled, forces the speaker on and pauses
        // playback. No resume is scheduled here.
        case AudioManager.ACTION_AUDIO_BECOMING_NOISY: {
          wiredHeadsetOn = false;
          setSpeakerOn(true);
          player.pausePlayback();
          break;
        }
        case "android.intent.action.HEADSET_PLUG": {
          // State 1 means plugged and 0 unplugged. Unplugging resumes the player, which rewinds it
          // by up to 50 frames.
          int state = intent.getIntExtra("state", 0);
          if (state == 1) {
            wiredHeadsetOn = true;
            setSpeakerOn(false);
          } else if (state == 0) {
            wiredHeadsetOn = false;
            player.resumePlayback();
          }
          break;
        }
        case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
          int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
          if (state == BluetoothHeadset.STATE_CONNECTED) {
            Logger.info("bluetooth connection state change to STATE_CONNECTED");
            onBluetoothStateChanged(true);
          } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
            Logger.info("bluetooth connection state change to STATE_DISCONNECTED");
            onBluetoothStateChanged(false);
            // After a headset disconnect the speaker follows proximity alone.
            setSpeakerOn(!phoneNear);
          }
          break;
        }
        case "android.bluetooth.adapter.action.STATE_CHANGED": {
          int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
          if (state == BluetoothAdapter.STATE_OFF) {
            Logger.info("adapter state changed, state off");
            onBluetoothStateChanged(false);
            setSpeakerOn(!phoneNear);
          }
          break;
        }
        case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: {
          // Any state other than connected, including the -1 default, counts as SCO off.
          int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
          Logger.info("scoState:" + state);
          if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            scoOn = true;
          } else {
            scoOn = false;
          }
          break;
        }
      }
    }
  }

  /**
   * The proxy arrives asynchronously in a2dpListener; the immediate boolean result is not acted
   * on.
   */
  public void connectBluetoothProfile() {
    if (bluetoothAdapter != null && audioManager.isBluetoothScoAvailableOffCall()) {
      if (bluetoothAdapter.getProfileProxy(AppContext.get(), a2dpListener, BluetoothProfile.A2DP)) {
      }
    }
  }

  /**
   * Releases the A2DP proxy and stops SCO; errors from stopping SCO are printed and ignored.
   */
  public void disconnectBluetoothProfile() {
    if (bluetoothAdapter != null) {
      bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
      try {
        audioManager.stopBluetoothSco();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void onBluetoothStateChanged(boolean on) {
    // Repeated reports of the same state are ignored. While a wired headset is in, the flag is
    // updated but the route is left alone.
    if (bluetoothOn == on) {
      Logger.info("bluetooth state not changed. mStateBluetooth:" + bluetoothOn);
      return;
    }
    bluetoothOn = on;
    Logger.info("mStateBluetooth changed:" + on);
    if (wiredHeadsetOn) {
      return;
    }
    if (on) {
      audioManager.setSpeakerphoneOn(false);
    }
    if (on) {
      connectBluetoothProfile();
    } else {
      disconnectBluetoothProfile();
    }
  }
}
