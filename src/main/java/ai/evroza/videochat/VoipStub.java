package ai.evroza.videochat;

public class VoipStub {
}
