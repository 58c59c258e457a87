package ai.evroza.videochat;

public class RtpPacket {
}
