package ai.evroza.videochat;

public class TextRenderer {
}
