package ai.evroza.videochat;

public class RequestCallback {
}
