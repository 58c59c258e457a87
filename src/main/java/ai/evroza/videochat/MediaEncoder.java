package ai.evroza.videochat;

public class MediaEncoder {
}
