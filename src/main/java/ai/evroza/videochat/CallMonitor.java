package ai.evroza.videochat;

public class CallMonitor {
}
