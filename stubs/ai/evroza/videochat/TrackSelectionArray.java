// Stand-in for ExoPlayer 2 (not served): TrackSelectionArray under the name the app uses (one selection, or null, per renderer); aoh is its shrunk name.
package ai.evroza.videochat;

import com.google.android.exoplayer2.trackselection.TrackSelection;

public class TrackSelectionArray {

    public final int length;

    private final TrackSelection[] selections;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections == null ? new TrackSelection[0] : selections;
        this.length = this.selections.length;
    }

    public TrackSelection get(int index) {
        return selections[index];
    }
}
