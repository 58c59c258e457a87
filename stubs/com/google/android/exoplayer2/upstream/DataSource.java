// Stand-in for ExoPlayer 2 (not served): DataSource and its Factory.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** open: returns the number of bytes that can be read, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** read: bytes read, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** getUri. */
    Uri getUri();

    /** close. */
    void close() throws IOException;

    /** DataSource.Factory. */
    interface Factory {
        /** createDataSource. */
        DataSource createDataSource();
    }
}
