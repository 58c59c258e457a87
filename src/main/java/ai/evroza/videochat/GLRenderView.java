package ai.evroza.videochat;

public class GLRenderView {
}
