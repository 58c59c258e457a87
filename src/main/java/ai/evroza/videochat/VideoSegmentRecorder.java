package ai.evroza.videochat;

public class VideoSegmentRecorder {
}
