package ai.evroza.videochat;

public class BackgroundStyle {
}
