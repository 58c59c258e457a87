package ai.evroza.videochat;

public class CameraCapture {
}
