package ai.evroza.videochat;

public class InputResponder {
}
