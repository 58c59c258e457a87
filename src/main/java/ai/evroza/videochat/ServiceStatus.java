package ai.evroza.videochat;

public class ServiceStatus {
}
