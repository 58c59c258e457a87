package ai.evroza.videochat;

public class FileUtil {
}
