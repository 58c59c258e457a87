/*
 * Holds one process-wide downloader and sends every convenience overload into four abstract
 * download methods that an implementation supplies: a ranged GET, and POSTs with a text,
 * byte-array or stream body. Overloads fill in defaults step by step, so the GET chain ends in the
 * eight-argument form with both timeouts at 5 and the manager's own getConfig() result. The
 * request, get, post, send, submit, upload and requestWithBody methods add no logic and pass their
 * arguments on by position.
 */
package ai.evroza.videochat;

import java.io.InputStream;

public abstract class DownloadManager {
    /**
     * Set once by getInstance and then shared by every caller; nothing in this class resets it.
     */
    private static DownloadManager instance;

    protected DownloadManager() {
    }

    /**
     * Creates the DownloadManagerImpl on the first call; the second null check inside the class
     * lock stops two threads that both saw null from building two instances.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManagerImpl();
                }
            }
        }

        return instance;
    }

    public abstract void download(String url, DownloadRequestListener listener, long rangeEnd, long rangeStart, int retryCount, int connectTimeout, int readTimeout, NetworkConfig config);

    /**
     * The defaults trace as rangeEnd 0, rangeStart -1 and retryCount 0, then timeouts 5 and 5,
     * then getConfig().
     */
    public void download(String url, DownloadRequestListener listener) {
        this.download(url, listener, 0L, -1L, 0);
    }

    public void download(String url, DownloadRequestListener listener, long rangeEnd, long rangeStart, int retryCount) {
        this.download(url, listener, rangeEnd, rangeStart, retryCount, 5, 5);
    }

    public void download(String url, DownloadRequestListener listener, long rangeEnd, long rangeStart, int retryCount, int connectTimeout, int readTimeout) {
        // getConfig() is read at call time, so a setConfig made afterwards does not change the
        // config passed here.
        this.download(url, listener, rangeEnd, rangeStart, retryCount, connectTimeout, readTimeout, this.getConfig());
    }

    public abstract void download(String url, InputStream stream, String contentType, long length, DownloadRequestListener listener, int retryCount, int connectTimeout, int readTimeout);

    public abstract void download(String url, String data, DownloadRequestListener listener, int retryCount, int connectTimeout, int readTimeout);

    public void download(String url, String data, DownloadRequestListener listener, int retryCount) {
        this.download(url, data, listener, retryCount, 5, 5);
    }

    public abstract void download(String url, byte[] data, int offset, int length, String extra, DownloadRequestListener listener, int retryCount, int connectTimeout, int readTimeout);

    public void download(String url, byte[] data, String extra, DownloadRequestListener listener, int retryCount, int connectTimeout, int readTimeout) {
        // Sends the whole array, from offset 0 to data.length; a null data throws
        // NullPointerException here, before the abstract method is reached.
        this.download(url, data, 0, data.length, extra, listener, retryCount, connectTimeout, readTimeout);
    }

    public abstract void cancelAll();

    public abstract long getBufferSize();

    public abstract void shutdown();

    public abstract NetworkConfig getConfig();

    public abstract NetworkConfig setConfig(NetworkConfig config);

    // The names the API classes call: GET forms take (rangeStart, rangeEnd, flags[, retries, priority]),
    // POST forms take a text, byte or stream body. Each runs on the calling thread.

    public void request(String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags) {
        this.download(url, listener, rangeStart, rangeEnd, flags);
    }

    public void request(String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags, int retries, int priority) {
        // Resolves to the seven-argument download, which appends getConfig(), so these calls use
        // the shared config.
        this.download(url, listener, rangeStart, rangeEnd, flags, retries, priority);
    }

    public void get(String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags) {
        this.download(url, listener, rangeStart, rangeEnd, flags);
    }

    public void get(String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags, int retries, int priority) {
        this.download(url, listener, rangeStart, rangeEnd, flags, retries, priority);
    }

    public void submit(String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags, int retries, int priority) {
        this.download(url, listener, rangeStart, rangeEnd, flags, retries, priority);
    }

    /** A POST with an empty body. */
    public void post(String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags) {
        // The range arguments are not used; flags reaches the four-argument text download, which
        // fixes both timeouts at 5.
        this.download(url, "", listener, flags);
    }

    public void request(String url, String body, DownloadRequestListener listener, int flags) {
        // Four-argument form: both timeouts default to 5 through the text-body overload.
        this.download(url, body, listener, flags);
    }

    public void request(String url, String body, DownloadRequestListener listener, int flags, int retries, int priority) {
        // Goes straight to the abstract text-body download, which takes no config argument, unlike
        // the GET chain.
        this.download(url, body, listener, flags, retries, priority);
    }

    public void post(String url, String body, DownloadRequestListener listener, int flags) {
        this.download(url, body, listener, flags);
    }

    public void post(String url, String body, DownloadRequestListener listener, int flags, int retries, int priority) {
        this.download(url, body, listener, flags, retries, priority);
    }

    public void send(String url, String body, DownloadRequestListener listener, int flags, int retries, int priority) {
        this.download(url, body, listener, flags, retries, priority);
    }

    public void submit(String url, String body, DownloadRequestListener listener, int flags, int retries, int priority) {
        this.download(url, body, listener, flags, retries, priority);
    }

    public void requestWithBody(String url, String body, DownloadRequestListener listener, int flags, int retries, int priority) {
        this.download(url, body, listener, flags, retries, priority);
    }

    public void request(String url, InputStream stream, String contentType, long length, DownloadRequestListener listener, int flags, int retries, int priority) {
        // Calls the abstract stream download directly; the stream is not read or closed here.
        this.download(url, stream, contentType, length, listener, flags, retries, priority);
    }

    public void request(String url, byte[] data, int offset, int length, String contentType, DownloadRequestListener listener, int flags, int retries, int priority) {
        this.download(url, data, offset, length, contentType, listener, flags, retries, priority);
    }

    public void request(String url, byte[] data, String contentType, DownloadRequestListener listener, int flags, int retries, int priority) {
        this.download(url, data, contentType, listener, flags, retries, priority);
    }

    public void upload(String url, byte[] data, String contentType, DownloadRequestListener listener, int flags, int retries, int priority) {
        // Takes the same path as the byte request above: the whole array from offset 0.
        this.download(url, data, contentType, listener, flags, retries, priority);
    }
}
