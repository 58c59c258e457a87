// Stand-in for ExoPlayer 2 (not served; shrunk name): LoadControl.
package ai.evroza.videochat;

public interface agf {
}
