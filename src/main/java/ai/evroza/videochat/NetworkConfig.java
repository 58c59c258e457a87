/*
 * Supplies connection settings and per-host hooks: timeouts, retry count, user agent, redirect and
 * cache flags, URL rewriting and connection opening, TLS verifier, socket factory and certificate
 * lookups, and DNS lifetime and expiry checks.
 */
package ai.evroza.videochat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public interface NetworkConfig {
    int getConnectTimeout();

    int getReadTimeout();

    int getRetryCount();

    String getUserAgent();

    boolean isFollowRedirects();

    boolean isCacheEnabled();

    String getHostOverride(String host);

    String getProxyHost();

    void applyHeaders(URLConnection connection);

    URL rewriteUrl(String url);

    URLConnection openConnection(URL url);

    HostnameVerifier createHostnameVerifier(HttpURLConnection connection, String host);

    SSLSocketFactory createSocketFactory(HttpURLConnection connection, String host);

    Certificate getCertificate(String host);

    long getDnsTtl(String host);

    boolean isExpired(String host, long time);

    boolean isEnabled();

    /**
     * These take only the host, while createSocketFactory and createHostnameVerifier above also
     * receive the connection being set up.
     */
    @Deprecated
    SSLSocketFactory getSocketFactoryForHost(String host);

    @Deprecated
    HostnameVerifier getVerifierForHost(String host);
}
