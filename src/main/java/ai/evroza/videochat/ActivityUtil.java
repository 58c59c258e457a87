package ai.evroza.videochat;

public class ActivityUtil {
}
