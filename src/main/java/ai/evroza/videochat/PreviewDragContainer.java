package ai.evroza.videochat;

public class PreviewDragContainer {
}
