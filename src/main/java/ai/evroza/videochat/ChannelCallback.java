/*
 * Receives a channel's NAL units, RTP packets, push reports with or without a status code, and
 * errors.
 */
package ai.evroza.videochat;

public interface ChannelCallback {
    void onUnit(NalUnit unit, int parseType);

    void onPacket(RtpPacket packet);

    void onReport(String pushUrlKey, boolean isAudio);

    void onReportCoded(String pushUrlKey, boolean isAudio, int status);

    void onError(String errorInfo, boolean isAudio);
}
