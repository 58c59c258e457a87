// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultDataSourceFactory: data sources reading files, content URIs and http(s) URLs.
package ai.evroza.videochat;

import android.content.Context;

public class aow implements aop.a {

    private final Context mContext;
    private final String mUserAgent;
    private final ape mListener;
    private final aop.a mBaseFactory;

    public aow(Context context, String userAgent, ape listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = userAgent;
        mListener = listener;
        mBaseFactory = null;
    }

    /** Network URLs go to the base factory's sources. */
    public aow(Context context, ape listener, aop.a baseFactory) {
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
