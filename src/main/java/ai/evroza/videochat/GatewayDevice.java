package ai.evroza.videochat;

public class GatewayDevice {
}
