package ai.evroza.videochat;

public class VideoDecoder {
}
