package ai.evroza.videochat;

public class ShaderUtils {
}
