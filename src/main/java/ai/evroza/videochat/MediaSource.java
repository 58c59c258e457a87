package ai.evroza.videochat;

public class MediaSource {
}
