/*
 * Callbacks for call state changes, peer joins, mute changes, hangups, invites and reconnects,
 * plus a query for whether the call is connected.
 */
package ai.evroza.videochat;

public interface CallStateListener {
    public void onCallStateChanged(boolean isIncoming, long requestId, String peerId, String token);
    public void onPeerJoined(long requestId);
    public void onMuteChanged(boolean incoming, long requestId);
    public void onCallHangup();
    public void onCallInvite(long requestId, String peerId, String token);
    public void onCallReconnect();
    public boolean isConnected();
}
