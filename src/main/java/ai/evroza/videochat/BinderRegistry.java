package ai.evroza.videochat;

public class BinderRegistry {
}
