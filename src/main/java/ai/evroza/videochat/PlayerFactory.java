package ai.evroza.videochat;

public class PlayerFactory {
}
