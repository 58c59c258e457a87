// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultSsChunkSource and its Factory.
package ai.evroza.videochat;

public class amo {

    /** DefaultSsChunkSource.Factory. */
    public static final class a {
        final aop.a dataSourceFactory;

        public a(aop.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
