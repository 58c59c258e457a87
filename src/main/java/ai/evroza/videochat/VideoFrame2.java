package ai.evroza.videochat;

public class VideoFrame2 {
}
