package ai.evroza.videochat;

public class GatewayDiscovery {
}
