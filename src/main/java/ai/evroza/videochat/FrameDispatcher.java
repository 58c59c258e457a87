package ai.evroza.videochat;

public class FrameDispatcher {
}
