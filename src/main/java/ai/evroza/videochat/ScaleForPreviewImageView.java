package ai.evroza.videochat;

public class ScaleForPreviewImageView {
}
