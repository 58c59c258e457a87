package ai.evroza.videochat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request run with HttpURLConnection on the calling thread. The outcome goes to the
 * listener before run returns: onStatus(0, this) (1 for 304) with the body in stream, or
 * onError(code, this) with code -4 (no network), -10 (timeout), -1 (other I/O error) or the HTTP
 * status. I/O failures are tried again up to `retries` attempts in all.
 */
abstract class BaseRequest extends HttpResponse {
    static final int DEFAULT_CONNECT_TIMEOUT = 15000;

    final DownloadManager manager;
    final DownloadRequestListener listener;
    final NetworkConfig config;
    final long rangeEnd;
    final int flags;
    final int retries;
    final int priority;
    String requestMethod = "GET";
    boolean hasBody = false;
    boolean progressEnabled;
    String progressTarget;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    BaseRequest(DownloadManager manager, String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags, int retries, int priority, NetworkConfig config) {
        this.manager = manager;
        this.url = url;
        this.listener = listener;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.flags = flags;
        this.retries = retries;
        this.priority = priority;
        this.config = config;
        this.progressEnabled = listener != null;
        this.progressTarget = url;
    }

    public abstract void setupConnection(HttpURLConnection conn);

    public abstract void finishConnection(HttpURLConnection conn);

    protected void updateDigest(MessageDigest md) {
    }

    protected void setHeaders(HttpURLConnection conn) {
        if (config != null) {
            String ua = config.getUserAgent();
            if (ua != null) conn.setRequestProperty("User-Agent", ua);
            config.applyHeaders(conn);
        }
        if (rangeStart > 0 || rangeEnd >= 0) {
            conn.setRequestProperty("Range", "bytes=" + Math.max(0, rangeStart) + "-" + (rangeEnd >= 0 ? String.valueOf(rangeEnd) : ""));
        }
        if (referer != null) conn.setRequestProperty("Referer", referer);
    }

    void notifyProgress(String target, int type, long current, long total) {
        if (listener != null) listener.onSegment(target, type, current, total);
    }

    void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) conn.disconnect();
    }

    @Override
    public void run() {
        computeCacheKey();
        int attempts = Math.max(1, retries);
        int code = -1;
        for (int attempt = 1; attempt <= attempts && !cancelled; attempt++) {
            try {
                code = connect();
                break;
            } catch (SocketTimeoutException e) {
                error = e;
                code = -10;
            } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
                error = e;
                code = -4;
            } catch (IOException | RuntimeException e) {
                error = e;
                code = -1;
            }
            responseCode = finalCode = -1; // no HTTP status was received
            closeQuietly();
            if (listener != null && !listener.canRetry(this)) break;
        }
        try {
            if (listener == null) return;
            if ((code >= 200 && code < 300) || code == 304) {
                listener.onStatus(code == 304 ? 1 : 0, this);
            } else {
                listener.onError(code, this);
            }
        } finally {
            closeQuietly();
        }
    }

    private int connect() throws IOException {
        URL target = config != null ? config.rewriteUrl(url) : null;
        if (target == null) target = new URL(url);
        URLConnection opened = config != null ? config.openConnection(target) : null;
        if (opened == null) opened = target.openConnection();
        HttpURLConnection conn = (HttpURLConnection) opened;
        connection = conn;
        int connectTimeout = config != null ? config.getConnectTimeout() : 0;
        int readTimeout = config != null ? config.getReadTimeout() : 0;
        conn.setConnectTimeout(connectTimeout > 0 ? connectTimeout : DEFAULT_CONNECT_TIMEOUT);
        conn.setReadTimeout(readTimeout > 0 ? readTimeout : 45000);
        conn.setInstanceFollowRedirects(config == null || config.isFollowRedirects());
        conn.setUseCaches(false);
        if (conn instanceof HttpsURLConnection && config != null) {
            String host = target.getHost();
            SSLSocketFactory factory = config.createSocketFactory(conn, host);
            if (factory != null) ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
            HostnameVerifier verifier = config.createHostnameVerifier(conn, host);
            if (verifier != null) ((HttpsURLConnection) conn).setHostnameVerifier(verifier);
        }
        setHeaders(conn);
        setupConnection(conn);
        if (hasBody) {
            finishConnection(conn);
        }
        responseCode = conn.getResponseCode();
        finalCode = responseCode;
        responseMessage = conn.getResponseMessage();
        contentLength = conn.getContentLengthLong();
        contentType = conn.getContentType();
        InputStream in;
        if (responseCode >= 200 && responseCode < 300) {
            in = conn.getInputStream();
        } else {
            in = conn.getErrorStream();
        }
        stream = inputStream = in != null ? in : new ByteArrayInputStream(new byte[0]);
        return responseCode;
    }

    private void computeCacheKey() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((requestMethod + " " + url).getBytes(StandardCharsets.UTF_8));
            updateDigest(md);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            cacheKey = sb.toString();
        } catch (Exception e) {
            cacheKey = null;
        }
    }

    private void closeQuietly() {
        InputStream in = stream;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        HttpURLConnection conn = connection;
        if (conn != null) conn.disconnect();
        connection = null;
    }
}
