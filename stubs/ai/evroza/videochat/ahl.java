// Stand-in for ExoPlayer 2 (not served; shrunk name): ExtractorsFactory.
package ai.evroza.videochat;

public interface ahl {
}
