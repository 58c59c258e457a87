// Stand-in for ExoPlayer 2 (not served): TrackSelectionArray under the name the app uses (one selection, or null, per renderer); aoh is its shrunk name.
package ai.evroza.videochat;

public class TrackSelectionArray {

    public final int length;

    private final DataSourceFactory[] selections;

    public TrackSelectionArray(DataSourceFactory... selections) {
        this.selections = selections == null ? new DataSourceFactory[0] : selections;
        this.length = this.selections.length;
    }

    public DataSourceFactory get(int index) {
        return selections[index];
    }
}
