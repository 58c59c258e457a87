package ai.evroza.videochat;

import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Runs each request on the caller's thread with HttpURLConnection; see BaseRequest. */
class DownloadManagerImpl extends HttpClient {
    private final Set<BaseRequest> running = ConcurrentHashMap.newKeySet();
    private volatile NetworkConfig config = new DefaultNetConfig();
    private volatile boolean shutdown;

    @Override
    public void download(String url, DownloadRequestListener listener, long rangeStart, long rangeEnd, int flags, int retries, int priority, NetworkConfig config) {
        execute(new GetRequest(this, url, listener, rangeStart, rangeEnd, flags, retries, priority, config));
    }

    @Override
    public void download(String url, InputStream stream, String contentType, long length, DownloadRequestListener listener, int flags, int retries, int priority) {
        execute(PostRequest.createStream(this, url, stream, contentType, length, listener, flags, retries, priority, config));
    }

    @Override
    public void download(String url, String data, DownloadRequestListener listener, int flags, int retries, int priority) {
        execute(PostRequest.createText(this, url, data == null ? "" : data, listener, flags, retries, priority, config));
    }

    @Override
    public void download(String url, byte[] data, int offset, int length, String contentType, DownloadRequestListener listener, int flags, int retries, int priority) {
        execute(PostRequest.createBytes(this, url, data, offset, length, contentType, listener, flags, retries, priority, config));
    }

    private void execute(BaseRequest request) {
        if (shutdown) {
            if (request.listener != null) request.listener.onError(-1, request);
            return;
        }
        running.add(request);
        try {
            request.run();
        } finally {
            running.remove(request);
        }
    }

    @Override
    public void cancelAll() {
        for (BaseRequest request : running) {
            request.cancel();
        }
    }

    @Override
    public long getBufferSize() {
        return 131072L;
    }

    @Override
    public void shutdown() {
        shutdown = true;
        cancelAll();
    }

    @Override
    public NetworkConfig getConfig() {
        return config;
    }

    @Override
    public NetworkConfig setConfig(NetworkConfig config) {
        NetworkConfig old = this.config;
        this.config = config;
        return old;
    }
}
