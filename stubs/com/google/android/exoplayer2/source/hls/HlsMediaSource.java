// Stand-in for ExoPlayer 2 (not served): HlsMediaSource (an HLS playlist).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends BaseMediaSource {

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler, MediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory, eventHandler, eventListener);
    }
}
