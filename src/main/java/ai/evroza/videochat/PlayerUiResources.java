package ai.evroza.videochat;

public class PlayerUiResources {
}
