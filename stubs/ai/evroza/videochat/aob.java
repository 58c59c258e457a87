// Stand-in for ExoPlayer 2 (not served; shrunk name): AdaptiveTrackSelection and its Factory.
package ai.evroza.videochat;

public class aob implements aog {

    /** AdaptiveTrackSelection.Factory over a bandwidth meter. */
    public static class a implements aog.a {
        private final aon mBandwidthMeter;

        public a(aon bandwidthMeter) {
            mBandwidthMeter = bandwidthMeter;
        }

        public aon getBandwidthMeter() {
            return mBandwidthMeter;
        }
    }
}
