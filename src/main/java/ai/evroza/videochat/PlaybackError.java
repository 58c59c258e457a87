package ai.evroza.videochat;

public class PlaybackError {
}
