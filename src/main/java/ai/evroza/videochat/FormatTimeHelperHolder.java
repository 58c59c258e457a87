package ai.evroza.videochat;

public class FormatTimeHelperHolder {
}
