package ai.evroza.videochat;

public class AppType {
}
