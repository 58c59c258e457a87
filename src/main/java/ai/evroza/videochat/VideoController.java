package ai.evroza.videochat;

public class VideoController {
}
