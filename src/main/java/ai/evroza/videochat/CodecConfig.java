package ai.evroza.videochat;

public class CodecConfig {
}
