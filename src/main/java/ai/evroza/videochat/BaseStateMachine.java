package ai.evroza.videochat;

public class BaseStateMachine {
}
