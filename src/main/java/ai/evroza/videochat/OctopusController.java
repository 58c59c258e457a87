package ai.evroza.videochat;

public class OctopusController {
}
