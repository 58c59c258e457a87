// Stand-in for ExoPlayer 2's Format (not served): a track's format; only its metadata is read here.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.metadata.Metadata;

public final class Format {

    public final String sampleMimeType;
    public final Metadata metadata;

    public Format(String sampleMimeType, Metadata metadata) {
        this.sampleMimeType = sampleMimeType;
        this.metadata = metadata;
    }
}
