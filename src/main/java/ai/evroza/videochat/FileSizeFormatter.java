package ai.evroza.videochat;

public class FileSizeFormatter {
}
