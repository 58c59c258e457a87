package ai.evroza.videochat;

public class VideoPreviewFragment {
}
