// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultExtractorsFactory.
package ai.evroza.videochat;

public class ahf implements ahl {
}
