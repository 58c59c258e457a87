package ai.evroza.videochat;

public class SessionMonitor {
}
