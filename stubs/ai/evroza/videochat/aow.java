// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultDataSourceFactory: data sources reading files, content URIs and http(s) URLs.
package ai.evroza.videochat;

import android.content.Context;
import com.google.android.exoplayer2.upstream.TransferListener;

public class aow implements aop.a {

    private final Context mContext;
    private final String mUserAgent;
    private final TransferListener mListener;
    private final aop.a mBaseFactory;

    public aow(Context context, String userAgent, TransferListener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = userAgent;
        mListener = listener;
        mBaseFactory = null;
    }

    /** Network URLs go to the base factory's sources. */
    public aow(Context context, TransferListener listener, aop.a baseFactory) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = null;
        mListener = listener;
        mBaseFactory = baseFactory;
    }

    @Override
    public aop a() {
        return new UriDataSource(mContext, mUserAgent, mBaseFactory);
    }
}
