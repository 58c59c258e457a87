package ai.evroza.videochat;

public class VideoCallParams {
}
