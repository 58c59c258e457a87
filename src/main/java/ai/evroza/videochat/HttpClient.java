package ai.evroza.videochat;

/** The shared HTTP requester under the name most API classes use; the same object as DownloadManager.getInstance(). */
public abstract class HttpClient extends DownloadManager {

    protected HttpClient() {
    }

    public static HttpClient getInstance() {
        return (HttpClient) DownloadManager.getInstance();
    }
}
