package ai.evroza.videochat;

public class VideoSessionActions {
}
