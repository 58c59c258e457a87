package ai.evroza.videochat;

public class ShareHelper {
}
