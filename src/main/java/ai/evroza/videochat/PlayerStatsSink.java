package ai.evroza.videochat;

/**
 * 统计/事件输出接口
 */
public interface PlayerStatsSink {
    void onState(int state);
    void onEvent(NetworkStats stats);
    /**
     * Called with the decoded frame only after it is released by the player thread; a null packet
     * is never passed here by the shown player code.
     */
    void onFrame(boolean delayed, EncodedPacket packet);
    void onJitter(int netType, float jitter);
    void onNetworkType(int netType);
    /**
     * VoicePlaybackThread passes frameCount × 20 as the time and a 16-entry array that FftProcessor has
     * already transformed.
     */
    void writeSamples(long absTime, double[] realAndImg);
}
