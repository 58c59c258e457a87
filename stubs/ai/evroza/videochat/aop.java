// Stand-in for ExoPlayer 2 (not served; shrunk name): DataSource and its Factory.
package ai.evroza.videochat;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;

public interface aop {

    /** open: returns the number of bytes that can be read, or -1 when unknown. */
    long a(DataSpec dataSpec) throws IOException;

    /** read: bytes read, or -1 at the end. */
    int a(byte[] buffer, int offset, int readLength) throws IOException;

    /** getUri. */
    Uri b();

    /** close. */
    void a() throws IOException;

    /** DataSource.Factory. */
    interface a {
        /** createDataSource. */
        aop a();
    }
}
