package ai.evroza.videochat;

/**
 * Remembers the group (or room) whose call the call page shows.
 */
public class CurrentCallHelper {

    private static volatile String groupCallPeer;

    public static void setGroupCallPeer(String peerHid) {
        groupCallPeer = peerHid;
    }
}
