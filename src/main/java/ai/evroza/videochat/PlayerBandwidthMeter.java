package ai.evroza.videochat;

public class PlayerBandwidthMeter {
}
