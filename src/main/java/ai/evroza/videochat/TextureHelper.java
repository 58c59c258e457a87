package ai.evroza.videochat;

public class TextureHelper {
}
