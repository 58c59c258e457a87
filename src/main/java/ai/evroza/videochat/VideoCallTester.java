package ai.evroza.videochat;

public class VideoCallTester {
}
