// Stand-in for ExoPlayer 2 (not served): the common part of the media sources (ExtractorMediaSource, HlsMediaSource, DashMediaSource, SsMediaSource).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import com.google.android.exoplayer2.upstream.DataSource;

public abstract class BaseMediaSource implements MediaSource {

    protected final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    protected final Handler eventHandler;
    protected final MediaSourceEventListener eventListener;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, MediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + uri + "}";
    }
}
