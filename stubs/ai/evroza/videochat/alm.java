// Stand-in for ExoPlayer 2 (not served; shrunk name): DashMediaSource (a DASH manifest).
package ai.evroza.videochat;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class alm extends BaseMediaSource {

    private final DefaultDashChunkSource.Factory chunkSourceFactory;

    public alm(Uri manifestUri, DataSource.Factory manifestDataSourceFactory, DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler, MediaSourceEventListener eventListener) {
        super(manifestUri, manifestDataSourceFactory, eventHandler, eventListener);
        this.chunkSourceFactory = chunkSourceFactory;
    }
}
