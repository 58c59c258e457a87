package ai.evroza.videochat;

public class TextInfo {
}
