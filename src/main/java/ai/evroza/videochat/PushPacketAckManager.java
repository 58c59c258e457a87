package ai.evroza.videochat;

public class PushPacketAckManager {
}
