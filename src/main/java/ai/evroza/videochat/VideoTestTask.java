package ai.evroza.videochat;

public class VideoTestTask {
}
