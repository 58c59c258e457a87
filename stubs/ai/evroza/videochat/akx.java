// Stand-in for ExoPlayer 2 (not served; shrunk name): TrackGroupArray.
package ai.evroza.videochat;

public final class akx extends TrackGroupArray {

    public static final akx EMPTY = new akx();

    public akx() {
        super(0);
    }
}
