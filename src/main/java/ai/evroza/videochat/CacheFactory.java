package ai.evroza.videochat;

public class CacheFactory {
}
