package ai.evroza.videochat;

public class VoipCallback {
}
