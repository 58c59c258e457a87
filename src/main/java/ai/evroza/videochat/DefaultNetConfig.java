/*
 * Supplies a fixed NetworkConfig: enabled, no proxy, hosts unchanged, no custom certificate,
 * socket factory, verifier or connection, a 45-second read timeout, and caching and redirects on.
 * The computed answers are a size bounded by free disk space, an expiry test against
 * DEFAULT_EXPIRE_MILLIS and URL parsing. applyHeaders copies the stored header map onto a
 * connection.
 */
package ai.evroza.videochat;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class DefaultNetConfig implements NetworkConfig {
    public static final long DEFAULT_EXPIRE_MILLIS;
    /**
     * Null unless set elsewhere; applyHeaders does nothing while it is null or empty.
     */
    protected Map<String, String> headers;

    public DefaultNetConfig() {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getProxyHost() {
        return null;
    }

    @Override
    public String getHostOverride(String host) {
        return host;
    }

    @Override
    public Certificate getCertificate(String domain) {
        return null;
    }

    @Override
    public SSLSocketFactory createSocketFactory(HttpURLConnection connection, String host) {
        return null;
    }

    @Override
    public HostnameVerifier createHostnameVerifier(HttpURLConnection connection, String host) {
        return null;
    }

    @Override
    public SSLSocketFactory getSocketFactoryForHost(String host) {
        return null;
    }

    @Override
    public HostnameVerifier getVerifierForHost(String host) {
        return null;
    }

    @Override
    public int getConnectTimeout() {
        return 0;
    }

    @Override
    public int getReadTimeout() {
        return 45000;
    }

    @Override
    public int getRetryCount() {
        return 30000;
    }

    @Override
    public String getUserAgent() {
        return "acme-user-agent";
    }

    @Override
    public void applyHeaders(URLConnection conn) {
        if(this.headers != null && this.headers.size() != 0) {
            for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                // setRequestProperty replaces any value already set for the same key.
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

        }
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    public long getDnsTtl(String path) {
        // A quarter of the free space, kept between 512 KiB and 32 MiB
        long freeSpace = new File(path).getFreeSpace() / 4L;
        // Example: 40 MiB free gives 10 MiB, and 1 GiB free gives 256 MiB, capped to 32 MiB. A
        // path that names no partition reports 0 free and gets the 512 KiB floor. The logged
        // freeSpace is already the quarter.
        long size = Math.min(33554432L, Math.max(524288L, freeSpace));
        if(DebugFlags.enabled) {
            FileLogger.info("cacheSize=" + size + ", freeSpace=" + freeSpace);
        }

        return size;
    }

    @Override
    public boolean isFollowRedirects() {
        return true;
    }

    @Override
    public synchronized boolean isExpired(String uri, long elapsed) {
        long now = System.currentTimeMillis();
        // elapsed is a wall-clock timestamp in milliseconds. A time in the future counts as
        // expired; otherwise it expires once it is older than DEFAULT_EXPIRE_MILLIS. Example
        // without debug: stored 31 minutes ago gives 1,860,000 > 1,800,000, so it is expired.
        return elapsed > now?true:now - elapsed > DEFAULT_EXPIRE_MILLIS;
    }

    @Override
    public URL rewriteUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL yields null after the stack trace is printed, so callers must check
            // for null.
            return null;
        }
    }

    @Override
    public URLConnection openConnection(URL url) {
        return null;
    }

    static {
        // 3 minutes with debug logging on, 30 minutes otherwise.
        DEFAULT_EXPIRE_MILLIS = DebugFlags.enabled? 180000L : 1800000L;
    }
}
