// Stand-in for ExoPlayer 2 (not served; shrunk name): TrackSelection and its Factory.
package ai.evroza.videochat;

public interface aog {

    /** TrackSelection.Factory. */
    interface a {
    }
}
