package ai.evroza.videochat;

public class CameraSizes {
}
