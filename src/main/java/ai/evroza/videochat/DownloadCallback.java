package ai.evroza.videochat;

public class DownloadCallback {
}
