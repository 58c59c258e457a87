package ai.evroza.videochat;

public class VoiceDebug {
}
