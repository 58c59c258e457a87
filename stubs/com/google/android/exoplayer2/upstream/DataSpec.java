// Stand-in for ExoPlayer 2 (not served): DataSpec: the part of a resource to read.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {

    /** uri. */
    public final Uri uri;
    /** postBody. */
    public final byte[] postBody;
    /** absoluteStreamPosition. */
    public final long absoluteStreamPosition;
    /** position. */
    public final long position;
    /** length, or -1 when unbounded. */
    public final long length;
    /** key. */
    public final String key;
    /** flags. */
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0L, -1L, null);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.postBody = null;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = absoluteStreamPosition;
        this.length = length;
        this.key = key;
        this.flags = 0;
    }
}
