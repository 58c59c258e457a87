// Stand-in for ExoPlayer 2 (not served; shrunk name): DataSpec: the part of a resource to read.
package ai.evroza.videochat;

import android.net.Uri;

public final class aos {

    /** uri. */
    public final Uri a;
    /** postBody. */
    public final byte[] b;
    /** absoluteStreamPosition. */
    public final long c;
    /** position. */
    public final long d;
    /** length, or -1 when unbounded. */
    public final long e;
    /** key. */
    public final String f;
    /** flags. */
    public final int g;

    public aos(Uri uri) {
        this(uri, 0L, -1L, null);
    }

    public aos(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.a = uri;
        this.b = null;
        this.c = absoluteStreamPosition;
        this.d = absoluteStreamPosition;
        this.e = length;
        this.f = key;
        this.g = 0;
    }
}
