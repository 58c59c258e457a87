/*
 * Declares what an encoder controller offers: prepare, start3 and stop; delivery of encoded
 * packets through onFrame together with a queue for deleted ones; integer queries; RTT and
 * statistics input; and switches for processing, mute and hands-free.
 */
package ai.evroza.videochat;

public interface EncoderControl {
    boolean onFrame(int timeoutMs, int sequence, EncodedPacket encodedPacket, CircularDeque<EncodedPacket> deletedQueue);

    int queryInt(int type);

    int queryIntPair(int type, int param);

    int onRtt(DelayPacket delayPacket);

    int onStats(NetworkStats stats);

    float getRtt();

    int start3();

    int stop();

    int prepare(VoiceSessionManager audioSession, PlayerStatsSink statsSink, CallOptions options);

     void triggerReportNow();

     int setCodecParam(int param);

     void setProcessingEnabled(boolean enabled);

     void setSenderMute(boolean mute);

     void setHandsFree(boolean mute);

     int getCodecRate();

     long getJitterSum();
}
