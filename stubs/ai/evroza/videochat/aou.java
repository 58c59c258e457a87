// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultBandwidthMeter (it measures nothing: no media is loaded here).
package ai.evroza.videochat;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

public class aou implements BandwidthMeter, TransferListener {
}
