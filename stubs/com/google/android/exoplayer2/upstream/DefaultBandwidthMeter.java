// Stand-in for ExoPlayer 2 (not served): DefaultBandwidthMeter (it measures nothing: no media is loaded here).
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
}
