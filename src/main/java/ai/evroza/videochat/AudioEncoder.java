package ai.evroza.videochat;

public class AudioEncoder {
}
