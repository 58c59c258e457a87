// Stand-in for ExoPlayer 2 (not served): a media source's event listener.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
