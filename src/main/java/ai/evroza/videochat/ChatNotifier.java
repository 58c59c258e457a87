package ai.evroza.videochat;

public class ChatNotifier {
}
