// Stand-in for ExoPlayer 2 (not served): BandwidthMeter.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
