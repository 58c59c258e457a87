// Stand-in for ExoPlayer 2 (not served): DefaultDataSource, the DataSource behind DefaultDataSourceFactory and DefaultHttpDataSourceFactory: reads a file, a content URI or an http(s) URL.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

final class DefaultDataSource implements DataSource {

    private final Context mContext;
    private final String mUserAgent;
    private final DataSource.Factory mNetworkFactory;
    private DataSource mDelegate;
    private InputStream mStream;
    private Uri mUri;
    private long mRemaining;

    DefaultDataSource(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    DefaultDataSource(Context context, String userAgent, DataSource.Factory networkFactory) {
        mContext = context;
        mUserAgent = userAgent;
        mNetworkFactory = networkFactory;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mUri = dataSpec.uri;
        String scheme = mUri.getScheme();
        boolean network = "http".equals(scheme) || "https".equals(scheme);
        if (network && mNetworkFactory != null) {
            mDelegate = mNetworkFactory.createDataSource();
            return mDelegate.open(dataSpec);
        }
        long length = -1;
        if (scheme == null || "file".equals(scheme)) {
            FileInputStream in = new FileInputStream(mUri.getPath());
            length = in.getChannel().size();
            mStream = in;
        } else if ("content".equals(scheme) && mContext != null) {
            mStream = mContext.getContentResolver().openInputStream(mUri);
        } else if (network) {
            URLConnection connection = new URL(mUri.toString()).openConnection();
            if (mUserAgent != null) {
                connection.setRequestProperty("User-Agent", mUserAgent);
            }
            if (dataSpec.position > 0) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            }
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + ": " + mUri);
            }
            length = connection.getContentLengthLong();
            mStream = connection.getInputStream();
        }
        if (mStream == null) {
            throw new IOException("unsupported uri: " + mUri);
        }
        if (dataSpec.position > 0 && !network) {
            long skipped = 0;
            while (skipped < dataSpec.position) {
                long n = mStream.skip(dataSpec.position - skipped);
                if (n <= 0) {
                    throw new EOFException();
                }
                skipped += n;
            }
            if (length >= 0) {
                length -= dataSpec.position;
            }
        }
        mRemaining = dataSpec.length != -1 ? dataSpec.length : length;
        return mRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (mDelegate != null) {
            return mDelegate.read(buffer, offset, readLength);
        }
        if (readLength == 0) {
            return 0;
        }
        if (mRemaining == 0) {
            return -1;
        }
        int toRead = mRemaining > 0 ? (int) Math.min(readLength, mRemaining) : readLength;
        int n = mStream.read(buffer, offset, toRead);
        if (n > 0 && mRemaining > 0) {
            mRemaining -= n;
        }
        return n;
    }

    @Override
    public Uri getUri() {
        return mDelegate != null ? mDelegate.getUri() : mUri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (mDelegate != null) {
                mDelegate.close();
            }
            if (mStream != null) {
                mStream.close();
            }
        } finally {
            mDelegate = null;
            mStream = null;
            mUri = null;
        }
    }
}
