package ai.evroza.videochat;

import java.util.concurrent.Future;

/**
 * Listener of one HTTP request. The transport calls onStatus on success (code 0, or 1 for 304) and
 * onError on failure (code -4 no network, -10 timeout, -1 other I/O error, else the HTTP status).
 * Callers override whichever of the named hooks below they use; each hook is empty by default.
 */
public abstract class ResponseCallback implements DownloadRequestListener {

    @Override
    public void onStatus(int code, DownloadRequest request) {
        HttpResponse response = (HttpResponse) request;
        onSuccess(code, request);
        onSuccess(code, response);
        onResponse(code, request);
        onResponse(code, response);
        onComplete(code, request);
        onFinished(code, request);
        onResult(code, response);
    }

    @Override
    public void onError(int code, DownloadRequest request) {
        HttpResponse response = (HttpResponse) request;
        onFail(code, request);
        onFail(code, response);
        onFailure(code, request);
        onFailure(code, response);
        onFailed(code, request);
        onError(code, response);
    }

    @Override
    public void onSegment(String url, int type, long current, long total) {
        onProgress(url, type, current, total);
    }

    public void onSuccess(int code, DownloadRequest request) {
    }

    public void onSuccess(int code, HttpResponse response) {
    }

    public void onResponse(int code, DownloadRequest request) {
    }

    public void onResponse(int code, HttpResponse response) {
    }

    public void onComplete(int code, DownloadRequest request) {
    }

    public void onFinished(int code, DownloadRequest request) {
    }

    public void onResult(int code, HttpResponse response) {
    }

    public void onFail(int code, DownloadRequest request) {
    }

    public void onFail(int code, HttpResponse response) {
    }

    public void onFailure(int code, DownloadRequest request) {
    }

    public void onFailure(int code, HttpResponse response) {
    }

    public void onFailed(int code, DownloadRequest request) {
    }

    public void onError(int code, HttpResponse response) {
    }

    public void onProgress(String url, int type, long current, long total) {
    }

    @Override
    public boolean isCached(String url, String key, int mode) {
        return false;
    }

    @Override
    public boolean canRetry(DownloadRequest request) {
        return true;
    }

    @Override
    public boolean cancelTask(DownloadRequest request) {
        return false;
    }

    @Override
    public void track(Future<?> future) {
    }

    @Override
    public boolean shouldRetryCode(int code) {
        return false;
    }
}
