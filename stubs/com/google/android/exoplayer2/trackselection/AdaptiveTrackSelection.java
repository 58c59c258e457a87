// Stand-in for ExoPlayer 2 (not served): AdaptiveTrackSelection and its Factory.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public abstract class AdaptiveTrackSelection implements TrackSelection {

    /** AdaptiveTrackSelection.Factory over a bandwidth meter. */
    public static class Factory implements TrackSelection.Factory {
        private final BandwidthMeter mBandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            mBandwidthMeter = bandwidthMeter;
        }

        public BandwidthMeter getBandwidthMeter() {
            return mBandwidthMeter;
        }
    }
}
