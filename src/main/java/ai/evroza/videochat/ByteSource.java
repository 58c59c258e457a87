package ai.evroza.videochat;

public class ByteSource {
}
