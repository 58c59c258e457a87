package ai.evroza.videochat;

public class SubtitleCue {
}
