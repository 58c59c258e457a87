package ai.evroza.videochat;

public class CallNotifier {
}
