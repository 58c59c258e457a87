package ai.evroza.videochat;

public class IncomingController {
}
