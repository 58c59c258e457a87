package ai.evroza.videochat;

public class AvcVideoEncoder {
}
