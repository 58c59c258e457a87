// Stand-in for ExoPlayer 2 (not served; shrunk name): BandwidthMeter.
package ai.evroza.videochat;

public interface aon {
}
