package ai.evroza.videochat;

public interface MediaPlayer2 {
}
