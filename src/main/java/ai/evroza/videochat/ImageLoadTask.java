/*
 * Runs one ImageDownloadTask for a message and passes its callbacks on to every listener attached
 * to it. The task is the downloader's listener, and it forwards each onStart, onProgress and
 * onResult under lock to its listener set. Stopping the task sets the downloader's cancelled flag,
 * and adding a listener to a stopped task starts it again. run registers the uuid as loading with
 * its ImageLoadManager, downloads, then unregisters and removes itself. When the download was
 * cancelled, run also calls the LoadDoneCallback.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;

import com.dalveno.library.entry.MessageEntry;

import java.util.HashSet;
import java.util.Set;

public class ImageLoadTask extends StoppableRunnable implements ImageDownloadTask.ImageLoadListener {
    final ImageDownloadTask loader = new ImageDownloadTask();
    private MessageEntry entry;
    /**
     * A HashSet, so adding the same listener twice keeps one copy.
     */
    Set<ImageDownloadTask.ImageLoadListener> listeners = new HashSet<>();
    private Object lock = new Object();
    private AccountListener imageStore = null;
    ImageLoadManager manager = null;
    private String cacheKey;
    private LoadDoneCallback callback = null;
    public ImageLoadTask(AccountListener store, ImageLoadManager manager, MessageEntry msgEntry, String key) {
        this.imageStore = store;
        this.manager = manager;
        this.entry = msgEntry;
        this.cacheKey = key;
    }

    public void addListener(ImageDownloadTask.ImageLoadListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            // Adding any listener clears a stop, so a load request that arrives after cancelTask,
            // but before the task leaves the manager, revives it.
            if (listeners.size() > 0 && getStopped()) {
                setStopped(false);
            }
        }
    }

    public void removeListener(ImageDownloadTask.ImageLoadListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public void setLoadDoneCallback(LoadDoneCallback cb) {
        this.callback = cb;
    }

    @Override
    public void setStopped(boolean stop) {
        super.setStopped(stop);
        if (stop) {
            Logger.info("cancel loading task for uuid:" + (entry != null ? entry.uuid : ""));
            // Setting cancelled makes the downloader's next progress report throw, which ends the
            // running transfer.
            loader.cancelled = true;
        }
    }

    @Override
    public void run() {
        // A task stopped before the executor reaches it only leaves the manager and does not
        // download.
        if (getStopped()) {
            manager.removeTask(entry.uuid);
            return;
        }
        manager.markLoading(entry.uuid);
        Logger.info("mEntry.uuid:" + entry.uuid + " start load image.");
        // Cleared again because setStopped may have set it before run started; load resets it as
        // well.
        loader.cancelled = false;
        boolean rel = loader.load(imageStore, entry, cacheKey, this, PictureMessageCell.maxCellSize);
        Logger.info("mEntry.uuid:" + entry.uuid + " has loaded image. rel load : " + rel);
        manager.unmarkLoading(entry.uuid);
        manager.removeTask(entry.uuid);
        // The callback is called only when the download was cancelled, and is then cleared so it
        // fires at most once.
        if (loader.cancelled && callback != null) {
            callback.onLoadDone();
            callback = null;
        }
    }

    @Override
    public void onStart() {
        synchronized (lock) {
            for (ImageDownloadTask.ImageLoadListener listener : listeners) {
                if (listener != null) {
                    listener.onStart();
                }
            }
        }
    }

    @Override
    public void onProgress(boolean success, long read, long total) {
        synchronized (lock) {
            for (ImageDownloadTask.ImageLoadListener listener : listeners) {
                if (listener != null) {
                    listener.onProgress(success, read, total);
                }
            }
        }
    }

    @Override
    public void onResult(boolean success, Bitmap bm, MessageEntry entry) {
        synchronized (lock) {
            for (ImageDownloadTask.ImageLoadListener listener : listeners) {
                if (listener != null) {
                    listener.onResult(success, bm, entry);
                }
            }
        }
    }

    public interface LoadDoneCallback {
        void onLoadDone();
    }
}
