package ai.evroza.videochat;

public class AudioRouteController {
}
