// Stand-in for ExoPlayer 2 (not served): DefaultDataSourceFactory: data sources reading files, content URIs and http(s) URLs.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context mContext;
    private final String mUserAgent;
    private final TransferListener mListener;
    private final DataSource.Factory mBaseFactory;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = userAgent;
        mListener = listener;
        mBaseFactory = null;
    }

    /** Network URLs go to the base factory's sources. */
    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseFactory) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUserAgent = null;
        mListener = listener;
        mBaseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(mContext, mUserAgent, mBaseFactory);
    }
}
