package ai.evroza.videochat;

public class PacketFlags {
}
