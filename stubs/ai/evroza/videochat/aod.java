// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultTrackSelector.
package ai.evroza.videochat;

public class aod extends aoi {

    private final aog.a mFactory;

    public aod(aog.a adaptiveTrackSelectionFactory) {
        mFactory = adaptiveTrackSelectionFactory;
    }

    public aog.a getTrackSelectionFactory() {
        return mFactory;
    }
}
