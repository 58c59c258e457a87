package ai.evroza.videochat;

public class MediaSourceFactory2 {
}
