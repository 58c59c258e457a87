// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultTrackSelector.
package ai.evroza.videochat;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public class aod extends TrackSelector {

    private final aog.a mFactory;

    public aod(aog.a adaptiveTrackSelectionFactory) {
        mFactory = adaptiveTrackSelectionFactory;
    }

    public aog.a getTrackSelectionFactory() {
        return mFactory;
    }
}
