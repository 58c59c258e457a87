package ai.evroza.videochat;

public class SessionCallback {
}
