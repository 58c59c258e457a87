package ai.evroza.videochat;

public class VoipServiceHolder {
}
