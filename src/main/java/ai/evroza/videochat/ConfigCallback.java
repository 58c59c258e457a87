package ai.evroza.videochat;

public class ConfigCallback {
}
