package ai.evroza.videochat;

public class OutgoingController {
}
