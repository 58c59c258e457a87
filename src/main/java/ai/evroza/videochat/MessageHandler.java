package ai.evroza.videochat;

public class MessageHandler {
}
