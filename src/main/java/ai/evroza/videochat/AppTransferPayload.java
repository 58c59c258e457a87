package ai.evroza.videochat;

public class AppTransferPayload {
}
