package ai.evroza.videochat;

public class VideoRenderView {
}
