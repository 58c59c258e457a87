// Stand-in for ExoPlayer 2 (not served): TrackGroupArray under the name the app uses; akx is its shrunk name.
package ai.evroza.videochat;

public class TrackGroupArray {

    public final int length;

    public TrackGroupArray(int length) {
        this.length = length;
    }
}
