package ai.evroza.videochat;

public class EncodedFrame {
}
