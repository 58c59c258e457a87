package ai.evroza.videochat;

public class PushDispatcher {
}
