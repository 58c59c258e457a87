// Stand-in for ExoPlayer 2 (not served; shrunk name): TrackSelectionArray.
package ai.evroza.videochat;

import com.google.android.exoplayer2.trackselection.TrackSelection;

public final class aoh extends TrackSelectionArray {

    public static final aoh EMPTY = new aoh();

    public aoh(TrackSelection... selections) {
        super(selections);
    }
}
