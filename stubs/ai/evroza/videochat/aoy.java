// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultHttpDataSourceFactory: data sources reading http(s) URLs.
package ai.evroza.videochat;

public class aoy implements aop.a {

    private final String mUserAgent;
    private final ape mListener;

    public aoy(String userAgent, ape listener) {
        mUserAgent = userAgent;
        mListener = listener;
    }

    @Override
    public aop a() {
        return new UriDataSource(null, mUserAgent);
    }
}
