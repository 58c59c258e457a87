package ai.evroza.videochat;

public class RequestPermissionHelper {
}
