package ai.evroza.videochat;

public class UdpTunnelManager {
}
