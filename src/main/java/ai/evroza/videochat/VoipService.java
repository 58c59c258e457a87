package ai.evroza.videochat;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The call engine's service interface ("dalveno.voip"), implemented by VoipServiceStub. Callers
 * use other names for several of its methods; those are the default methods at the end, each
 * handing on to the method that does the work.
 */
public interface VoipService extends IInterface {

    // --- calls ---

    int login(String peerHid, int callType, String extraUri) throws RemoteException;

    int setMode(String peerHid, int callType, boolean agreed) throws RemoteException;

    /** Action 1 hangs up, 2 rejects, 3 cancels. */
    int queryStatus(int action) throws RemoteException;

    int getStatus() throws RemoteException;

    int getSampleRate() throws RemoteException;

    int getPort() throws RemoteException;

    int getVolume() throws RemoteException;

    String getServerAddress() throws RemoteException;

    String getAddress(int id) throws RemoteException;

    String getSessionId() throws RemoteException;

    String getRegion() throws RemoteException;

    boolean isRecording() throws RemoteException;

    long getDuration() throws RemoteException;

    int prepareSeek(long interval) throws RemoteException;

    /** Sets or clears the call flags in the bit set sflag. */
    int setPosition(long sflag, boolean interval) throws RemoteException;

    void setListener(SessionMonitor callback) throws RemoteException;

    void start() throws RemoteException;

    void release() throws RemoteException;

    void setQuality(int level) throws RemoteException;

    void setupData(String data) throws RemoteException;

    int setParameter(int key, int value, String extra) throws RemoteException;

    int getParameter(int key) throws RemoteException;

    int computeRate(int key, int iv) throws RemoteException;

    int getIndex(int position) throws RemoteException;

    int getProtocol() throws RemoteException;

    void resetRecorder() throws RemoteException;

    float getRecorderLevel() throws RemoteException;

    String getSessionInfo() throws RemoteException;

    String getDeviceConfig() throws RemoteException;

    boolean isAvailable() throws RemoteException;

    // --- packets ---

    boolean sendPacket(int appId, String payload, byte[] extras) throws RemoteException;

    boolean sendRequest(int appId, String content, byte[] extras, String uuid, RequestCallback callback) throws RemoteException;

    boolean sendPush(String peer, int appId, int type, String payload, byte[] extra) throws RemoteException;

    boolean sendData(String peer, int appId, int type, String payload, byte[] extra) throws RemoteException;

    boolean writeFrame(int appId, int type, int rateToUse, byte[] data) throws RemoteException;

    void bindCallback(int appId, int type, VoipCallback callback) throws RemoteException;

    void setSize(int appId, int type) throws RemoteException;

    void registerHandler(String typename, MessageHandler callback) throws RemoteException;

    void dial(String typename) throws RemoteException;

    boolean verify(String category, String uuid, String peer) throws RemoteException;

    // --- video ---

    boolean startVideoCall(VideoCallParams params) throws RemoteException;

    void stopVideoCall() throws RemoteException;

    void sendVideoData(int appId, int type, int priority, byte[] data, int offset, int length) throws RemoteException;

    int getVideoMode() throws RemoteException;

    String getVideoConfig() throws RemoteException;

    int getDefaultVideoMode() throws RemoteException;

    void requestKeyFrame(int appId, String peer) throws RemoteException;

    void setVideoFlag(boolean enabled) throws RemoteException;

    boolean getVideoFlag() throws RemoteException;

    void applyOption(String option) throws RemoteException;

    void revokeOption(String option) throws RemoteException;

    // --- the names callers use ---

    default int startCall(String peerHid, int callType, String extra) throws RemoteException {
        return login(peerHid, callType, extra);
    }

    default int invite(String peerHid, int appId, String extra) throws RemoteException {
        return login(peerHid, appId, extra);
    }

    default int accept(String peerHid, int appId, boolean withVideo) throws RemoteException {
        return setMode(peerHid, appId, withVideo);
    }

    default int hangup(int action) throws RemoteException {
        return queryStatus(action);
    }

    default int getState() throws RemoteException {
        return getStatus();
    }

    default int getStartupType() throws RemoteException {
        return getStatus();
    }

    default String getActivePeer() throws RemoteException {
        return getServerAddress();
    }

    default String getPeerName() throws RemoteException {
        return getServerAddress();
    }

    default String getAccountId() throws RemoteException {
        return getRegion();
    }

    default String getSenderHid() throws RemoteException {
        return getRegion();
    }

    default int getAppType() throws RemoteException {
        return getSampleRate();
    }

    default int getCurrentAppId() throws RemoteException {
        return getSampleRate();
    }

    default int getCallType() throws RemoteException {
        return getPort();
    }

    default void setCurrentApp(int appId) throws RemoteException {
        setQuality(appId);
    }

    default void setUserId(int appId) throws RemoteException {
        setQuality(appId);
    }

    default int getLevel(int key) throws RemoteException {
        return getParameter(key);
    }

    default int sendText(int key, int value, String extra) throws RemoteException {
        return setParameter(key, value, extra);
    }

    default int setAudioFlag(long flags, boolean on) throws RemoteException {
        return setPosition(flags, on);
    }

    default int setFlag(long flags, boolean on) throws RemoteException {
        return setPosition(flags, on);
    }

    /** Clears the push-ringing flag (0x20). */
    default int stopRinging() throws RemoteException {
        return setPosition(0x20L, false);
    }

    default void setNickname(String data) throws RemoteException {
        setupData(data);
    }

    /** Drops the session callback set with setListener. */
    default void stop() throws RemoteException {
        start();
    }

    default boolean sendMessage(String typeName, int cmd, int appId, String payload, byte[] extra) throws RemoteException {
        return sendPush(typeName, cmd, appId, payload, extra);
    }

    default boolean postMessage(String typeName, int cmd, int appId, String payload, byte[] extra) throws RemoteException {
        return sendData(typeName, cmd, appId, payload, extra);
    }

    default void pushAudio(int appId, int type, int priority, byte[] data, int offset, int length) throws RemoteException {
        sendVideoData(appId, type, priority, data, offset, length);
    }

    default boolean registerObserver(VideoCallParams callback) throws RemoteException {
        return startVideoCall(callback);
    }

    default void hangUp() throws RemoteException {
        stopVideoCall();
    }

    default void setLabel(int appId, String payload) throws RemoteException {
        requestKeyFrame(appId, payload);
    }

    default float getScale() throws RemoteException {
        return getRecorderLevel();
    }

    default void reset() throws RemoteException {
        resetRecorder();
    }

    default boolean isConnected() throws RemoteException {
        return isAvailable();
    }

    /** The audio route bits (1 muted, 8 speaker, 0x40 bluetooth, 0x100 wired headset). */
    long getAudioMode() throws RemoteException;

    default int getPeerVideoSupport() throws RemoteException {
        return getVideoMode();
    }

    default int getVideoSupportState() throws RemoteException {
        return getDefaultVideoMode();
    }

    default boolean hasVideoOverride() throws RemoteException {
        return getVideoFlag();
    }

    final class Stub {
        public static VoipService asInterface(IBinder binder) {
            return VoipStub.asInterface(binder);
        }
    }

    /** The service when it lives in this process (the binder is a VoipService), else null. */
    final class VoipStub {
        public static VoipService asInterface(IBinder binder) {
            return binder instanceof VoipService ? (VoipService) binder : null;
        }
    }
}
