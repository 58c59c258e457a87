// Stand-in for ExoPlayer 2 (not served): ExtractorMediaSource (a plain media file).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource extends BaseMediaSource {

    private final ExtractorsFactory extractorsFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory, Handler eventHandler, MediaSourceEventListener eventListener) {
        super(uri, dataSourceFactory, eventHandler, eventListener);
        this.extractorsFactory = extractorsFactory;
    }
}
