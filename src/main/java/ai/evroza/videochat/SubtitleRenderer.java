package ai.evroza.videochat;

public interface SubtitleRenderer {
}
