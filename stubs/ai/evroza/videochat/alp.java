// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultDashChunkSource and its Factory.
package ai.evroza.videochat;

import com.google.android.exoplayer2.upstream.DataSource;

public class alp {

    /** DefaultDashChunkSource.Factory. */
    public static final class a {
        final DataSource.Factory dataSourceFactory;

        public a(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
