package ai.evroza.videochat;

public class StateObserver {
}
