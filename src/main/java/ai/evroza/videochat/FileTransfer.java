package ai.evroza.videochat;

public class FileTransfer {
}
