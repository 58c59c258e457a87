package ai.evroza.videochat;

public class MessageMenu {
}
