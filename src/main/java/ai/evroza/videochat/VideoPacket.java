package ai.evroza.videochat;

public class VideoPacket {
}
