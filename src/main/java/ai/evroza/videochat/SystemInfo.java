package ai.evroza.videochat;

public class SystemInfo {
}
