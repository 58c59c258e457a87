package ai.evroza.videochat;

public class TextItem {
}
