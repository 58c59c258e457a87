/*
 * Runs the video side of a call as a singleton: it holds one VideoSession per hid and a binder
 * connection to the VoIP service found under "dalveno.voip". startCallAsync spawns a thread that
 * connects, parses CallOptions from the service's peer string, registers this object as the
 * observer, starts BitrateEstimator, and only then sets running and notifies the listener.
 * Outgoing video and NACK data leave through sendRaw, while onRecvPacket routes incoming data by
 * stream type: 20/22 go to the sender's session and 21/23 go to the self session. Peer reports
 * become rate limits through BitrateEstimator.computeRates, and debug text is batched and flushed
 * to a listener.
 */
package ai.evroza.videochat;

import android.os.RemoteException;

import com.dalveno.app.DalvenoApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the video sessions of a call and the connection to the VoIP service.
 */
public class VideoCallManager extends StateObserver.VideoCallback {

  /**
   * Receives the accumulated debug text that appendDebugLog flushes in batches.
   */
  public interface VideoLogListener {
    void onLog(String log);
  }

  public interface VideoCallListener {

    void onCallStarted();    // VoIP call successfully connected

    void onCallStopped();    // VoIP call was stopped

    void onError(int type);  // 1: start exception, 2: start error

  }

  /**
   * volatile is what makes the double-checked locking in getInstance see a fully constructed
   * object on other threads.
   */
  private static volatile VideoCallManager instance;

  private VideoCallManager() {}


  public static VideoCallManager getInstance() {
    if (instance == null) {
      synchronized (VideoCallManager.class) {
        if (instance == null) {
          instance = new VideoCallManager();
        }
      }
    }
    return instance;
  }

  private boolean running = false;
  public String selfHid = null;
  private VoipService voipService = null;
  private VideoCallListener listener = null;
  /**
   * The synchronized map makes single get/put/remove calls atomic, but iteration still needs
   * synchronized(sessions), which every iterating method here takes.
   */
  private final Map<String, VideoSession> sessions = Collections.synchronizedMap(new HashMap<String, VideoSession>());
  /**
   * Guards only startThread, so at most one connect thread is alive at a time.
   */
  private final Object sessionLock = new Object();
  private Thread startThread = null;
  private CallOptions callOptions = null;
  private int callType;
  private boolean enabled = false;
  /**
   * lastPacketTime and networkState are written by onNetworkState and read together by
   * getNetworkState.
   */
  private long lastPacketTime = 0;
  private int networkState = -1;
  private StringBuilder debugLog = new StringBuilder();
  private VideoLogListener logListener = null;
  /**
   * Time of the first entry in the current debug batch; null means the batch is empty.
   */
  private Long debugLogStart = null;

  /**
   * Releases and removes every session and clears running, but unlike stopCall it does not hang up
   * the VoIP service.
   */
  public boolean releaseAllSessions() {
    synchronized (sessions) {
      // stop all sessions
      for (Iterator<Map.Entry<String, VideoSession>> iterator = sessions.entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry<String, VideoSession> entry = iterator.next();
        entry.getValue().releaseSession();
        iterator.remove();
      }
    }
    running = false;
    return true;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setCallTypeAndStart(int type) {
    callType = type;
    startCallAsync();
  }

  /** Starts the call on a background thread unless it is already running or starting */
  public void startCallAsync() {
    // This check runs outside the lock; a second start is blocked by the alive-thread check under
    // sessionLock instead.
    if (running) {
      return;
    }

    DeviceOrientationManager.startListening();

    synchronized (sessionLock) {
      if (startThread != null && startThread.isAlive()) {
        return;
      }
      startThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            connectAndStart();
          } catch (Exception e) {
            Logger.errorWithThrowable("start video call exception", e);
          } finally {
            // Cleared under the lock in finally, whether the connect succeeded, failed or threw,
            // so a later start can spawn a new thread.
            synchronized (sessionLock) {
              startThread = null;
            }
          }
        }
      });
      startThread.start();
    }
  }

  /** Should only be called on a background thread */
  private void connectAndStart() {
    voipService = VoipService.VoipStub.asInterface(BinderLookup.getBinder("dalveno.voip"));
    // The initial rate is 48000, or 350000 when networkType is 2; it becomes BitrateEstimator's
    // lastRate, which is compared with the first estimates when jitter is computed.
    int initialBitrate = 48000;
    CallOptions options = VideoCallManager.getInstance().getCallOptions();
    if(null != options) {
      if (options.networkType == 2) {
        initialBitrate = 350000;
      }
    }
    // On failure voipService is set to null, so sendRaw refuses to send until a later start
    // succeeds.
    if (voipService == null || !voipService.asBinder().pingBinder()) {
      Logger.error("unable to connect to evbenex service");
      if (listener != null) {
        listener.onError(2);
      }
      voipService = null;
      return;
    }

    try {
      String peerOption = voipService.getPeerName();
      // A missing or unparsable peer string returns without notifying the listener, and running
      // stays false.
      if (peerOption == null) {
        Logger.error("unable to get call options");
        return;
      }

      callOptions = CallOptions.fromJson(new JSONObject(peerOption));
      if (callOptions == null) {
        Logger.error("Parse CallOption json error");
        return;
      }

      // Registration is what routes onRecvPacket and onNetworkState to this object; the estimator
      // is started whether or not it succeeds.
      boolean result = voipService.registerObserver(this);

      // BitrateEstimator.start reads getCallOptions(), which returns the callOptions parsed just
      // above, to choose its sample interval.
      BitrateEstimator.getInstance().start(initialBitrate);
      Logger.info("start video call result:" + result);
      if (result) {
        running = true;
        if (listener != null) {
          listener.onCallStarted();
        }
      } else {
        if (listener != null) {
          listener.onError(2);
        }
      }
    } catch (RemoteException e) {
      Logger.error("VideoCallManager start error:" + e);
      if (listener != null) {
        listener.onError(2);
      }
    } catch (Exception e) {
      Logger.errorWithThrowable("VideoCallManager start exception", e);
      if (listener != null) {
        listener.onError(1);
      }
    }
  }

  public boolean isRunning() {
    return running;
  }

  public void stopForType(int type) {
    if (callType == type) {
      stopCall();
    }
  }

  public void stopCall() {
    DeviceOrientationManager.clearListeners();
    DeviceOrientationManager.stopListening();

    // running is cleared first, so startCallAsync can begin a new call at once, while the hang-up
    // below is still pending.
    running = false;

    // talk to the VoIP service on a background thread
    new Thread(new Runnable() {
      @Override
      public void run() {
        Logger.info("stop video call in manager");
        // The service reference is read once into a local, so the ping and hangUp use the same
        // stub.
        VoipService stub = voipService;
        if (stub != null && stub.asBinder().pingBinder()) {
          try {
            stub.hangUp();
          } catch (RemoteException e) {
            Logger.errorWithThrowable("stop video call error", e);
          }
        } else {
          Logger.error("stop video call while SvcVoIP unavailable");
        }
      }
    }).start();

    // The listener hears about the stop without waiting for the hang-up thread to finish.
    if (listener != null) {
      listener.onCallStopped();
    }

    // Sessions are only stopped here and stay in the map; removeAllSessions or releaseSession
    // removes them.
    synchronized (sessions) {
      for (Map.Entry<String, VideoSession> entry : sessions.entrySet()) {
        entry.getValue().stopSession();
      }
    }

    // Also calls clear or prune on RtpPacket, NalUnit and Packet and empties the debug buffer; all
    // of this runs for every call type.
    BitrateEstimator.getInstance().stop();
    RtpPacket.clear();
    NalUnit.prune();
    Packet.prune();
    clearDebugLog();
  }

  /**
   * Only the call type given to setCallTypeAndStart matches; any other type leaves the sessions in
   * place.
   */
  public void removeSessionsForType(int type) {
    if (callType == type) {
      removeAllSessions();
    }
  }

  public void removeAllSessions() {
    synchronized (sessions) {
      Iterator<HashMap.Entry<String, VideoSession>> itr = sessions.entrySet().iterator();
      while (itr.hasNext()) {
        HashMap.Entry<String, VideoSession> thisEntry = itr.next();
        thisEntry.getValue().releaseSession();
        itr.remove();
      }
    }
  }

  public void setListener(VideoCallListener newListener) {
    this.listener = newListener;
  }

  public VideoSession getSession(String hid) {
    return sessions.get(hid);
  }

  /** Get existing session or create a new one */
  public VideoSession createSession(String hid, boolean isSelfHid) {
    if (hid == null) {
      Logger.error("unable to create session which mHid is NULL");
      return null;
    }
    VideoSession session;
    // Locked lookup first; the key is checked again under the lock so two callers for the same hid
    // get one session. An existing session is returned as is and selfHid is left unchanged.
    synchronized (sessions) {
      session = sessions.get(hid);
    }
    if (session == null) {
      synchronized (sessions) {
        if (!sessions.containsKey(hid)) {
          session = VideoSession.createSession(hid, isSelfHid);
          if (session != null) {
            sessions.put(hid, session);
          }
          // selfHid is set whenever a new entry is attempted with isSelfHid, even when
          // VideoSession.createSession returned null.
          if (isSelfHid) {
            selfHid = hid;
          }
        } else {
          session = sessions.get(hid);
        }
      }
    }
    Logger.info("Success to create session: " + session + ", manager:" + this.hashCode());
    return session;
  }

  /**
   * A null hid is logged but processing continues; the session is released outside the lock and
   * then removed under it.
   */
  public void releaseSession(String hid) {
    if (hid == null) {
      Logger.error("release session mHid NULL");
    }
    if (sessions != null) {
      VideoSession session = sessions.get(hid);
      if (session != null) {
        session.releaseSession();
      }
      synchronized (sessions) {
        sessions.remove(hid);
      }
      Logger.info("success to release session: {mHid:" + hid + ", session:" + session + "}");
    } else {
      Logger.error("release session when session map is NULL");
    }
  }

  /**
   * Returns null, not an empty list, when the type does not match.
   */
  public List<VideoSession> getSessionsForType(int checkType) {
    if (callType == checkType) {
      return getSessions();
    }
    return null;
  }

  public List<VideoSession> getSessions() {
    synchronized (sessions) {
      // The copy is taken under the lock, so callers can iterate over it without holding the map.
      return new ArrayList<VideoSession>(sessions.values());
    }
  }

  /**
   * Must run off the UI thread because it may make binder calls. The result is cached once
   * non-null, and a failure leaves it null so the next call retries the lookup.
   */
  public CallOptions getCallOptions() {
    ThreadUtils.ensureNonUiThread();
    if(null == callOptions) {
      try {
        if(null == voipService) {
          voipService = VoipService.VoipStub.asInterface(BinderLookup.getBinder("dalveno.voip"));
        }
        if (voipService != null && voipService.asBinder().pingBinder()) {
          String peerOption = voipService.getPeerName();
          if (peerOption != null) {
            callOptions = CallOptions.fromJson(new JSONObject(peerOption));
          }
        }
      } catch (Exception e) {
        callOptions = null;
        Logger.errorWithThrowable("Get call Options error", e);
      }
    }
    return callOptions;
  }

  public String getSelfHid() {
    return selfHid;
  }

  public boolean forceIFrame(int streamType) {
    if (selfHid == null) {
      Logger.error("Myself mHid is NULL when force I frame");
      return false;
    }
    // 20: camera stream, 22: screen sharing stream
    if (streamType != 20 && streamType != 22) {
      throw new RuntimeException("Not a valid force I frame stream type:" + streamType);
    }
    Logger.info("force I frame in manager at: " + System.currentTimeMillis());
    VideoSession session = sessions.get(selfHid);
    if (session != null) {
      return session.forceIFrame(streamType);
    } else {
      Logger.error("unable to find self session when force I frame");
      return false;
    }
  }

  public boolean sendPacket(int type, byte[] data, int start, int length) {
    boolean result = sendVideoPacket(type, data, start, length);
    return result;
  }

  public boolean sendVideoPacket(int packetType, byte[] data, int start, int length) {
    // Only the upper bound is checked: for example, start 4 and length 6 pass for a 10-byte array
    // because 10 >= 4 + 6.
    boolean valid = null != data && data.length >= start + length;
    if(valid && (20 == packetType || 22 == packetType)) {
      // Video payloads go out as packet type 4 and NACKs as type 6; both keep their own stream
      // type.
      return sendRaw(packetType, 4, data, start, length);
    }
    Logger.error("video packet is not valid");
    return false;
  }

  public boolean sendNack(int packetType, JSONObject nack) {
    if (null == nack || (21 != packetType && 23 != packetType)) {
      Logger.error("send video nack with invalid parameters: {nackType:" + packetType + ", nack: " + nack + "}");
      return false;
    }
    String nackStr = nack.toString();
    // The JSON is encoded with the platform default charset, the same charset onRecvPacket uses to
    // decode NACK bytes.
    byte[] nackBytes = nackStr.getBytes();
    return sendRaw(packetType, 6, nackBytes, 0, nackBytes.length);
  }

  /**
   * Video and NACK data both go through pushAudio with media type 7. It returns false when no
   * service is connected or the binder call throws.
   */
  private boolean sendRaw(int streamType, int packetType, byte[] data, int start, int len) {

    if(null == voipService) {
      Logger.error("SvcVoIP is not create");
      return false;
    }

    int mediaType = 7;
    try {
      voipService.pushAudio(mediaType, streamType, packetType, data, start, len);
    } catch (RemoteException e) {
      Logger.errorWithThrowable("send video packet to peer error", e);
      return false;
    }
    return true;
  }

  public void adjustBitrateForNack(int packetType, int bitrate) {
    // Reads with selfHid directly; a null selfHid simply finds no session.
    VideoSession session = sessions.get(selfHid);
    if (session == null) {
      Logger.info("unable to get self session when adjustBitrateForNackSummary");
      return;
    }
    session.onBitrateAdjust(bitrate, packetType);
  }

  /**
   * Worked example: traffic 400, repairRate 10 and resend 20, with getMaxRate at least 360, give
   * multiFactor 1 - 100/1000 = 0.9 and useableRate 360. Then (360 - 24 - 20) * 0.9 * 0.9 = 255.96,
   * and times 0.8 that is 204.768 Kbps, so the result is level 0 with usableRate 204768 bps.
   */
  public void onPeerReport(double traffic, int repairRate, int streamType, int resendRateInKbps) {
      // ********** Calculate max usableRate based on traffic
      BitrateEstimator.RateResult rateResult = BitrateEstimator.getInstance().computeRates(traffic,
          repairRate, resendRateInKbps);
      Locale locale = Locale.US;
      String logFormat = "######VIDEO######: userableRate=%d, frameDiscardForTraffic=%d," +
          " traffic=%f, repairRate=%d, resendKbps:%d";
      Logger.info(String.format(locale, logFormat, rateResult.usableRate, rateResult
          .frameDiscardLevel, traffic, repairRate, resendRateInKbps));
      if (DalvenoApplication.debugEnabled) {
        String logMsg = "PeerReport:userableRate=" + rateResult.usableRate / 1000 +
            " traffic=" + (int) traffic + " repairRate=" + repairRate + " resendkbps=" + resendRateInKbps;
        appendDebugLog(logMsg);
      }
      // ********** Set frame discard and video rate limit to VideoSession.
      VideoSession session = getSession(selfHid);
      if (session != null) {
        // frameDiscardLevel is only logged here; stream 21 passes usableRate in bits per second,
        // stream 23 resets its level to 0, and other types change nothing.
        if (streamType == 21) {
          session.onBitrateAdjust(rateResult.usableRate, streamType);
        } else if (streamType == 23) {
          session.onBitrateAdjust(0, streamType);
        }
      }
  }

  /** This sends some sort of message to the peer, asking for an I frame */
  public void askForIFrame(String hid, int type) {
    if (type != 20 && type != 22) {
      Logger.error("invalid streamType:" + type + " when hid:" + hid + " askForIFrame");
      return;
    }

    if (voipService == null || !voipService.asBinder().pingBinder()) {
      return;
    }
    // A camera stream (20) maps to label 21 and a screen stream (22) maps to 23, the same pairing
    // sendNack and onRecvPacket use for NACK streams.
    int clrType = (type == 20 ? 21 : 23);
    try {
      // The request is a pooled NackPacket of type 1; it is sent as text through setLabel rather
      // than sendRaw, then returned with recycle().
      NackPacket nack = NackPacket.obtain();
      nack.peer = hid;
      nack.type = 1;
      nack.timestamp = String.valueOf(System.currentTimeMillis());
      String payload = nack.toString();
      voipService.setLabel(clrType, payload);
      nack.recycle();
    } catch (RemoteException e) {
      Logger.errorWithThrowable("failed to ask for I frame for user:" + hid, e);
    }
  }

  /**
   * Reports the self session's buffered count, or 0 when selfHid or its session is missing.
   */
  public int getRepairSymbolRate() {
    if (null == selfHid) {
      Logger.error("self hid is NULL when getRepairSymbolRateOfSendQueue");
      return 0;
    }
    VideoSession session = sessions.get(selfHid);
    if (null != session) {
      return session.getBufferedCount();
    } else {
      Logger.error("unable to find SELF Session");
    }
    return 0;
  }

  @Override
  public void onRecvPacket(final String hid, int streamType, byte[] data, int start, int length) {
    if(null == hid || null == data) {
      return;
    }

    if (20 == streamType || 22 == streamType) {
      // Video data is looked up by the sender's hid; data from a peer without a session is
      // dropped.
      VideoSession session = sessions.get(hid);
      if (session == null) {
        Logger.error("hid:" + hid + ", number:" + IdUtils.hidToInternationalNumber(hid) + " is not in session map");
        return;
      }
      Packet p = Packet.parse(data, start, length);
      session.onVideoPacket(hid, streamType, p);
    } else if (21 == streamType || 23 == streamType) {
      // NACKs are handed to the local user's session, with the sender's hid passed along, no
      // matter which peer sent them.
      VideoSession session = sessions.get(selfHid);
      if (session == null) {
        Logger.error("hid:" + selfHid + ", number:" + IdUtils.hidToInternationalNumber(selfHid) + " is not in session map when recv NACK");
        return;
      }

      NackPacket nack;
      try {
        String str = new String(data, start, length);
        nack = NackPacket.parse(hid, new JSONObject(str));
      } catch (JSONException e) {
        Logger.error("unable to parse video nack packet hid:" + hid);
        return;
      }

      if (nack != null) {
        session.onNackPacket(hid, streamType, nack);
      } else {
        Logger.info("RECV NACK BUT THE video nack is null");
      }
    } else {
      Logger.error("recv an invalid video packet type:" + streamType + ", hid:" + hid);
    }
  }

  @Override
  public void onNetworkState(int state) {
    // Each update refreshes the timestamp, so getNetworkState reports this state for the next 3000
    // ms.
    lastPacketTime = System.currentTimeMillis();
    networkState = state;
  }

  public boolean sendAppTransfer() {
    if(null == selfHid) {
      return false;
    }
    // Needs a non-UI thread, but this is checked only after a null selfHid has already returned
    // false.
    ThreadUtils.ensureNonUiThread();
    VideoSession session = sessions.get(selfHid);
    if (null == session) {
      Logger.error("unable to get self session when send apptransfer");
      return false;
    }
    VideoSessionActions action = new VideoSessionActions();
    action.action = 10;
    action.effectMask = session.getEffectValue();
    action.contactId = IdUtils.hidToInternationalNumber(session.hid);
    // The payload carries action 10, the self session's effect mask and the international number
    // derived from its hid.
    boolean ret = PushDispatcher.sendRemotePacket("AppTransfer", 7, 6, action.toPayload(), null);
    if (ret) {
      Logger.info("Success to send video app transfer:" + session.phoneNumber);
    } else {
      Logger.error("Failed to send video app transfer:" + session.phoneNumber);
    }
    return ret;
  }


  //******************** NETWORK STAT FUNCTIONS START *********************************//

  public void startNetworkStat() {
    // The next three methods need voipService from an earlier connect; only RemoteException is
    // caught.
    try {
      voipService.reset();
    } catch (RemoteException e) {
      Logger.errorWithThrowable("start network stat failed", e);
    }
  }

  public int getNetworkQuality() {
    float quality = 0.0f;
    try {
      quality = voipService.getScale();
    } catch (RemoteException e) {
      Logger.errorWithThrowable("start network stat failed", e);
    }
    // The float scale is truncated toward zero, so for example 2.9 is reported as 2.
    return (int) quality;
  }

  /**
   * BitrateEstimator.getMaxRate uses this result to cap its maximum rate at 800 Kbps.
   */
  public boolean isNetworkStatAvailable() {
    boolean available = false;
    try {
      available = voipService.isConnected();
    } catch (RemoteException e) {
      Logger.errorWithThrowable("start network stat failed", e);
    }
    return available;
  }

  /**
   * If more than 3000ms has passed since last network state update, this function will return
   * -1, otherwise, it will return last received state.
   * @return last network state, or -1 if more than 3000 ms has passed.
   */
  public int getNetworkState() {
    if (System.currentTimeMillis() - lastPacketTime > 3000.0) {
      return -1;
    }
    return networkState;
  }

  //********************* NETWORK STAT FUNCTIONS END *************************************//

  public void release() {
  }

  /**
   * Does nothing unless debug is enabled and a listener is set; it asserts the main process first.
   */
  public void appendDebugLog(String log) {
    if (!DalvenoApplication.debugEnabled) {
      return;
    }
    ProcessUtils.ensureMainProcess();

    synchronized (debugLog) {
      if (logListener == null) {
        return;
      }
      if (debugLogStart == null) {
        debugLogStart = System.currentTimeMillis();
      }
      // The buffer is flushed only by an append that arrives 2000 ms or more after the batch
      // began, so trailing entries wait for the next append or are dropped by clearDebugLog.
      debugLog.append('\n').append("** ").append(log);
      if (System.currentTimeMillis() - debugLogStart >= 2000) {
        logListener.onLog(debugLog.toString());
        // clearDebugLog takes the same monitor again here, which is allowed because Java monitors
        // are reentrant.
        clearDebugLog();
      }
    }
  }

  public void clearDebugLog() {
    if (!DalvenoApplication.debugEnabled) {
      return;
    }
    synchronized (debugLog) {
      debugLog.delete(0, debugLog.length());
      debugLogStart = null;
    }
  }

  /**
   * Ignored when debug is disabled, so a listener set then is never stored.
   */
  public void setDebugLogListener(VideoLogListener listener) {
    if (!DalvenoApplication.debugEnabled) {
      return;
    }
    synchronized (debugLog) {
      this.logListener = listener;
    }
  }
}
