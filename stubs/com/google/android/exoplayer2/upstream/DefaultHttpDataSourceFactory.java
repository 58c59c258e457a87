// Stand-in for ExoPlayer 2 (not served): DefaultHttpDataSourceFactory: data sources reading http(s) URLs.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String mUserAgent;
    private final TransferListener mListener;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        mUserAgent = userAgent;
        mListener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(null, mUserAgent);
    }
}
