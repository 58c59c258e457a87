package ai.evroza.videochat;

public class CurrentCallHelper {
}
