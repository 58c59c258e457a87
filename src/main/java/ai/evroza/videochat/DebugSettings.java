package ai.evroza.videochat;

public class DebugSettings {
}
