package ai.evroza.videochat;

/** The push channel's view of the received-packet ack cache kept by PushPacketAckManager. */
public class PacketAckManager {
    /** Forgets every pending ack; the channel calls it when a new connection starts. */
    public static void clear() {
        PushPacketAckManager.clear();
    }
}
