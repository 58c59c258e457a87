// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultLoadControl.
package ai.evroza.videochat;

public class afx implements agf {
}
