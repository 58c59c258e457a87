// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultBandwidthMeter (it measures nothing: no media is loaded here).
package ai.evroza.videochat;

public class aou implements aon, ape {
}
