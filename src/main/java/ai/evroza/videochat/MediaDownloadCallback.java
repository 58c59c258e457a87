package ai.evroza.videochat;

public interface MediaDownloadCallback {
}
