/*
 * Loads one sticker key for a set of StickerMessageView listeners and passes the load callbacks on
 * to them on the main thread. Each loader puts itself in the static loaders map when built, so
 * findLoader can hand a view an unfinished loader to join through addListener. run starts the
 * download only if some view is listening. run's finally block and onDone both remove the map
 * entry, but only while it still points to this loader. Each pass over the listeners drops views
 * whose isBoundTo(key) is false, collected in the reused staleListeners set.
 */
package ai.evroza.videochat;

import java.util.HashMap;
import java.util.HashSet;

/**
 * the loader between StickerManager and StickerMessageView
 *
 */
final class StickerMessageLoader extends StoppableRunnable implements StickerManager.StickerCallback {
    /**
     * Shared across threads and guarded by its own monitor; addListener takes this lock while
     * already holding the listeners lock.
     */
    static final HashMap<String, StickerMessageLoader> loaders = new HashMap<String, StickerMessageLoader>();

    final StickerManager source;
    final HashSet<StickerMessageView> listeners = new HashSet<StickerMessageView>();
    /**
     * Scratch set reused by each pass over the listeners to collect views to remove; it is only
     * touched while holding the listeners lock.
     */
    final HashSet<StickerMessageView> staleListeners = new HashSet<StickerMessageView>();

    final String key;
    final boolean forceReload;

    // current load state, progress, etc.
    int loadState = -1;
    boolean fromCache = true;
    /**
     * A value of -1 means unknown; load resets these progress fields before each download, and
     * addListener replays progress to a new view only once total is positive.
     */
    long offset = -1;
    long total = -1;
    boolean finished = false;

    StickerMessageLoader(StickerManager source, String key, boolean forceReload) {
        this.source = source;
        this.forceReload = forceReload;
        this.key = key;

        synchronized (loaders) {
            loaders.put(this.key, this);
        }
    }

    /**
     * True once the loader finished or was stopped; findLoader never hands out a loader in that
     * state.
     */
    public boolean isDone() {
        return finished || stopped;
    }

    @Override
    public void run() {
        try {
            if (getStopped() || isDone()) {
                return;
            }

            startLoadIfNeeded();
        } catch (Throwable tr) {
            FileLogger.infoWithThrowable("failed to run sticker loader", tr);
        } finally {
            // finished is set however run ends, so no view can join afterward. The map entry is
            // removed only if it still maps to this loader, because a newer loader for the key may
            // have replaced it.
            finished = true;
            synchronized (loaders) {
                StickerMessageLoader loader1 = loaders.get(this.key);
                if (loader1 != null) {
                    if (loader1 == this) {
                        loaders.remove(this.key);
                    } else {
                        FileLogger.info("another loader for: " + this.key + " added, do not remove");
                    }
                }
            }
        }
    }

    void startLoadIfNeeded() {
        synchronized (listeners) {
            // With no listening view nothing is loaded, yet the loader still ends as finished.
            if (listeners.isEmpty()) {
                return;
            }
        }

        load(this.forceReload);
    }

    boolean load(boolean reload) {
        final StickerManager source = this.source;
        if (source == null) {
            return false;
        }

        this.loadState = -1;
        this.fromCache = true;
        this.offset = -1;
        this.total = -1;

        // A reload requests kind 2 with this loader as callback. Otherwise, when neither kind 1
        // nor kind 2 is stored, kind 2 is requested without a callback and bound views are told,
        // at the front of the main queue, to start loading. Kind 4 is then requested with this
        // loader as callback.
        boolean cacheExist = source.hasBytes(1, this.key);
        boolean hiResExist = source.hasBytes(2, this.key);
        //用来判断是否为重新下载
        if (reload) {
            return source.downloadIfMissing(2, this.key, this);
        } else {
            if (!cacheExist && !hiResExist) {
                source.downloadIfMissing(2, this.key, null);

                ThreadDispatcher.postToMainFront(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            staleListeners.clear();
                            for (final StickerMessageView ev : listeners) {
                                if (ev != null) {
                                    if (ev.isBoundTo(key)) {
                                        ev.startLoadTask(true);
                                    } else {
                                        staleListeners.add(ev);
                                    }
                                }
                            }

                            listeners.removeAll(staleListeners);
                        }
                    }
                });
            }

            return source.downloadIfMissing(4, this.key, this);
        }
    }

    /**
     * progress of loading
     */
    @Override
    public void onProgress(Object cancellationSignal, int loadState, boolean fromCache, long offset, long total) {
        // Stores the latest progress so a view joining later can replay it, then forwards it to
        // each view still bound to the key.
        ThreadUtils.ensureUiThread();
        this.loadState = loadState;
        this.fromCache = fromCache;
        this.offset = offset;
        this.total = total;

        synchronized (listeners) {
            staleListeners.clear();

            for (final StickerMessageView ev : listeners) {
                if (ev != null) {
                    if (ev.isBoundTo(key)) {
                        ev.updateProgress(fromCache, offset, total);
                    } else {
                        staleListeners.add(ev);
                    }
                }
            }

            listeners.removeAll(staleListeners);
        }
    }

    /**
     * Done of loading
     */
    @Override
    public void onDone(Object cancellationSignal, int loadState, boolean fromCache) {
        // Removes the map entry if it still points here, then each still-bound view starts its
        // load task with the reported fromCache flag.
        ThreadUtils.ensureUiThread();
        this.finished = true;
        synchronized (loaders) {
            StickerMessageLoader loader1 = loaders.get(this.key);
            if (loader1 != null) {
                if (loader1 == this) {
                    loaders.remove(this.key);
                } else {
                    FileLogger.info("another loader for: " + this.key + " added, do not remove");
                }
            }
        }

        synchronized (listeners) {
            staleListeners.clear();
            for (final StickerMessageView ev : listeners) {
                if (ev != null) {
                    if (ev.isBoundTo(key)) {
                        ev.startLoadTask(fromCache);
                    } else {
                        staleListeners.add(ev);
                    }
                }
            }

            listeners.removeAll(staleListeners);
        }
    }

    @Override
    public boolean isCancelled(Object cancellationSignal) {
        // Loads are never cancelled through this callback.
        return false;
    }

    public boolean addListener(final StickerMessageView listener) {
        synchronized (listeners) {
            // Returns false once finished. Otherwise it also maps the view's stickerId to this
            // loader, so findLoader by that id joins the same load, and posts a progress replay
            // for the new view.
            if (finished) {
                // done, cannot listen anymore
                return false;
            }
            synchronized (loaders) {
                StickerMessageLoader.loaders.put(listener.stickerId, this);
            }
            listeners.add(listener);
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (total > 0 && total > 0) {
                        listener.updateProgress(fromCache, offset, total);
                    }
                }
            });

            return true;
        }
    }

    public void removeListener(StickerMessageView listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static StickerMessageLoader findLoader(String key) {
        synchronized (loaders) {
            StickerMessageLoader loader = loaders.get(key);
            // Stopped or finished loaders are hidden, so callers create a new one instead.
            if (loader != null && loader.isDone() == false) {
                return loader;
            }

            return null;
        }
    }
}
