// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultTrackSelector.
package ai.evroza.videochat;

import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public class aod extends TrackSelector {

    private final TrackSelection.Factory mFactory;

    public aod(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        mFactory = adaptiveTrackSelectionFactory;
    }

    public TrackSelection.Factory getTrackSelectionFactory() {
        return mFactory;
    }
}
