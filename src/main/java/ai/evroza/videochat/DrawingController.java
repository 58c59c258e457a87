package ai.evroza.videochat;

public class DrawingController {
}
