package ai.evroza.videochat;

public class DownloadCallbacks {
}
