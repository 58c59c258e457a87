package ai.evroza.videochat;

public class ExtraInfo {
}
