package ai.evroza.videochat;

public class MediaCodecUtils {
}
