// Stand-in for ExoPlayer 2 (not served; shrunk name): AdaptiveTrackSelection and its Factory.
package ai.evroza.videochat;

import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class aob implements TrackSelection {

    /** AdaptiveTrackSelection.Factory over a bandwidth meter. */
    public static class a implements TrackSelection.Factory {
        private final BandwidthMeter mBandwidthMeter;

        public a(BandwidthMeter bandwidthMeter) {
            mBandwidthMeter = bandwidthMeter;
        }

        public BandwidthMeter getBandwidthMeter() {
            return mBandwidthMeter;
        }
    }
}
