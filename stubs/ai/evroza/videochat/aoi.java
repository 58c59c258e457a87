// Stand-in for ExoPlayer 2 (not served; shrunk name): TrackSelector.
package ai.evroza.videochat;

public abstract class aoi {
}
