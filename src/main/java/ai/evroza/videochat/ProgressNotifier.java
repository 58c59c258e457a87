/*
 * Fans transfer progress out to registered listeners and remembers the latest upload and download
 * state, so a newly added listener is brought up to date first. notifyUpload and notifyDownload
 * throttle in-flight progress, store a snapshot, then call every listener, logging and skipping
 * any exception one throws. reset forgets both snapshots.
 */
package ai.evroza.videochat;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressNotifier {

    private final Set<TransferListener> listeners;
    /**
     * Holds the time of the last in-flight notification per thread, starting at -1. Upload and
     * download on the same thread share one timer.
     */
    private final ThreadLocal< Long> lastNotifyTime;

    private volatile ProgressSnapshot uploadSnapshot;
    private volatile ProgressSnapshot downloadSnapshot;

    ProgressNotifier() {
        // A concurrent set lets listeners be added or removed while another thread iterates them
        // during a notify call.
        listeners = Collections.newSetFromMap(new ConcurrentHashMap< TransferListener, Boolean>());
        lastNotifyTime = new ThreadLocal< Long>() {
            @Override protected Long initialValue() {
                return defaultTime();
            }

            protected Long defaultTime() { return -1L; }
        };
    }

    /** 注册时先回调上次的传输进度 */
    public boolean addListener(TransferListener listener) {
        // Each snapshot is read once into a local, so a concurrent reset cannot null it between
        // the check and the callback.
        final ProgressSnapshot upload = this.uploadSnapshot;
        final ProgressSnapshot download = this.downloadSnapshot;

        if (upload != null ) {
            listener.onUploadProgress(upload.key, upload.state);
        }

        if (download != null) {
            listener.onDownloadProgress(download.key, download.state);
        }

        return listeners.add(listener);
    }

    public boolean removeListener(TransferListener listener) {
        return listeners.remove(listener);
    }

    /**
     * 清空当前的进度
     */
    public void reset() {
        uploadSnapshot = null;
        downloadSnapshot = null;
    }

    void notifyUpload(String connId, FileProgress progress) {
        // A throttled update is dropped entirely: neither the snapshot nor any listener sees it.
        if (!shouldNotify(progress)) {
            return;
        }

        uploadSnapshot = new ProgressSnapshot(connId, progress);
        for (TransferListener listener : listeners) {
            try {
                listener.onUploadProgress(connId, progress);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("occur an error in update progress callback", e);
            }
        }
    }

    void notifyDownload(String connId, FileProgress progress) {
        if (!shouldNotify(progress)) {
            return;
        }

        downloadSnapshot = new ProgressSnapshot(connId, progress);
        for (TransferListener listener : listeners) {
            try {
                listener.onDownloadProgress(connId, progress);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("occur an error in download progress callback", e);
            }
        }
    }

    private boolean shouldNotify(FileProgress progress) {
        // 状态2：传输中
        if (progress.state == 2 && progress.progress != progress.total) {
            final long now = System.currentTimeMillis();
            // 前后两次的更新必须间隔大于500ms,但最后100%必须要通知
            if ( (now - lastNotifyTime.get()) < 500) {
                return false;
            }

            lastNotifyTime.set(now);
        }

        return true;
    }

    public interface TransferListener {
        void onUploadProgress(String connId, FileProgress progress);
        void onDownloadProgress(String connId, FileProgress progress);
    }

    static class ProgressSnapshot {
        private final String key;
        private final FileProgress state;

        private ProgressSnapshot(String key, FileProgress state) {
            this.key = key;
            this.state = state;
        }
    }
}
