package ai.evroza.videochat;

public class SessionController {
}
