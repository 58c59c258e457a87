package ai.evroza.videochat;

public class ServiceHelper {
}
