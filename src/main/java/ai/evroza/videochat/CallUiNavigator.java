package ai.evroza.videochat;

public class CallUiNavigator {
}
