package ai.evroza.videochat;

public interface CallListenerRegistry {
}
