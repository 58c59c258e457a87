// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultDataSourceFactory: data sources reading files, content URIs and http(s) URLs.
package ai.evroza.videochat;

import android.content.Context;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class aow implements DataSource.Factory {

    private final Context mContext;
    private final String mUserAgent;
    private final TransferListener mListener;
    private final DataSource.Factory mBaseFactory;

    public aow(Context context, String userAgent, TransferListener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = userAgent;
        mListener = listener;
        mBaseFactory = null;
    }

    /** Network URLs go to the base factory's sources. */
    public aow(Context context, TransferListener listener, DataSource.Factory baseFactory) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = null;
        mListener = listener;
        mBaseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new UriDataSource(mContext, mUserAgent, mBaseFactory);
    }
}
