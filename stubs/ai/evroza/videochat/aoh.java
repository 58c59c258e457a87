// Stand-in for ExoPlayer 2 (not served; shrunk name): TrackSelectionArray.
package ai.evroza.videochat;

public final class aoh extends TrackSelectionArray {

    public static final aoh EMPTY = new aoh();

    public aoh(DataSourceFactory... selections) {
        super(selections);
    }
}
