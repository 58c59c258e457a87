package ai.evroza.videochat;

public class UdpOverTcpProbe {
}
