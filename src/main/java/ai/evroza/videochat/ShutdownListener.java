package ai.evroza.videochat;

/** ShutdownMonitor's listener under its short name. */
public interface ShutdownListener extends ShutdownMonitor.ShutdownListener {
}
