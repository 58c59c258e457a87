/*
 * Callbacks a caller supplies for a transfer: progress, errors and status, plus yes-or-no hooks
 * for cache hits, retries, cancelling and tracking the submitted Future.
 */
package ai.evroza.videochat;

import java.util.concurrent.Future;

public interface DownloadRequestListener {
    void onSegment(String url, int type, long current, long total);

    void onError(int code, DownloadRequest request);

    void onStatus(int code, DownloadRequest request);

    boolean isCached(String url, String key, int mode);

    boolean canRetry(DownloadRequest request);

    boolean cancelTask(DownloadRequest request);

    void track(Future<?> future);

    boolean shouldRetryCode(int code);
}
