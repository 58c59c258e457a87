package ai.evroza.videochat;

public class BaseState {
}
