// Stand-in for ExoPlayer 2 (not served; shrunk name): a media source's event listener.
package ai.evroza.videochat;

public interface akm {
}
