package ai.evroza.videochat;

public class Rotation {
}
