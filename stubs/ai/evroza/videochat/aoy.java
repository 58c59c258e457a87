// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultHttpDataSourceFactory: data sources reading http(s) URLs.
package ai.evroza.videochat;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class aoy implements DataSource.Factory {

    private final String mUserAgent;
    private final TransferListener mListener;

    public aoy(String userAgent, TransferListener listener) {
        mUserAgent = userAgent;
        mListener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new UriDataSource(null, mUserAgent);
    }
}
