// Stand-in for ExoPlayer 2 (not served; shrunk name): ExtractorMediaSource (a plain media file).
package ai.evroza.videochat;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

public final class akq extends BaseMediaSource {

    private final ExtractorsFactory extractorsFactory;

    public akq(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory, Handler eventHandler, MediaSourceEventListener eventListener) {
        super(uri, dataSourceFactory, eventHandler, eventListener);
        this.extractorsFactory = extractorsFactory;
    }
}
