package ai.evroza.videochat;

public class DebugConfigService {
}
