package ai.evroza.videochat;

public class PlayerTimeline {
}
