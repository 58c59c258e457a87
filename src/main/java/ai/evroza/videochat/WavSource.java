package ai.evroza.videochat;

public class WavSource {
}
