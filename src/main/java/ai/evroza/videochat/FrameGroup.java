package ai.evroza.videochat;

public class FrameGroup {
}
