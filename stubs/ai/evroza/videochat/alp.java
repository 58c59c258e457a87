// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultDashChunkSource and its Factory.
package ai.evroza.videochat;

public class alp {

    /** DefaultDashChunkSource.Factory. */
    public static final class a {
        final aop.a dataSourceFactory;

        public a(aop.a dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
