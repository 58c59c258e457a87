package ai.evroza.videochat;

public class PushPayload {
}
