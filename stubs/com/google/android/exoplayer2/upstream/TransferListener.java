// Stand-in for ExoPlayer 2 (not served): TransferListener.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
