package ai.evroza.videochat;

public class MediaDownloader {
}
