// Stand-in for ExoPlayer 2 (not served; shrunk name): TransferListener.
package ai.evroza.videochat;

public interface ape {
}
