// Stand-in for ExoPlayer 2 (not served): DefaultTrackSelector.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    private final TrackSelection.Factory mFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        mFactory = adaptiveTrackSelectionFactory;
    }

    public TrackSelection.Factory getTrackSelectionFactory() {
        return mFactory;
    }
}
