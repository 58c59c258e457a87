package ai.evroza.videochat;

import java.io.InputStream;

public abstract class DownloadManager {
    private static DownloadManager instance;

    protected DownloadManager() {
    }

    /**
     * Lazily creates one shared DownloadManagerImpl; the second null check, inside the lock, stops
     * two threads that both passed the first from each creating one.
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

    public abstract void download(String url, DownloadListener2 listener, long rangeEnd, long rangeStart, int retryCount, int connectTimeout, int readTimeout, NetworkConfig config);

    public void download(String url, DownloadListener2 listener) {
        // Defaults: rangeEnd 0, rangeStart -1 and no retries.
        this.download(url, listener, 0L, -1L, 0);
    }

    public void download(String url, DownloadListener2 listener, long rangeEnd, long rangeStart, int retryCount) {
        // Both timeouts default to 5.
        this.download(url, listener, rangeEnd, rangeStart, retryCount, 5, 5);
    }

    public void download(String url, DownloadListener2 listener, long rangeEnd, long rangeStart, int retryCount, int connectTimeout, int readTimeout) {
        // Uses the manager's config as it stands at call time, not at construction.
        this.download(url, listener, rangeEnd, rangeStart, retryCount, connectTimeout, readTimeout, this.getConfig());
    }

    public abstract void download(String url, InputStream stream, String contentType, long length, DownloadListener2 listener, int retryCount, int connectTimeout, int readTimeout);

    public abstract void download(String url, String data, DownloadListener2 listener, int retryCount, int connectTimeout, int readTimeout);

    public void download(String url, String data, DownloadListener2 listener, int retryCount) {
        this.download(url, data, listener, retryCount, 5, 5);
    }

    public abstract void download(String url, byte[] data, int offset, int length, String extra, DownloadListener2 listener, int retryCount, int connectTimeout, int readTimeout);

    public void download(String url, byte[] data, String extra, DownloadListener2 listener, int retryCount, int connectTimeout, int readTimeout) {
        // Sends the whole array from offset 0, so data must not be null.
        this.download(url, data, 0, data.length, extra, listener, retryCount, connectTimeout, readTimeout);
    }

    public abstract void cancelAll();

    public abstract long getBufferSize();

    public abstract void shutdown();

    public abstract NetworkConfig getConfig();

    public abstract NetworkConfig setConfig(NetworkConfig config);
}
