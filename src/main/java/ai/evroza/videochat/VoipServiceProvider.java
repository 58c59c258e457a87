package ai.evroza.videochat;

public class VoipServiceProvider {
}
