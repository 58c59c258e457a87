package ai.evroza.videochat;

public class VideoCapability {
}
