/*
 * Keeps at most one ImageLoadTask per message uuid and runs the tasks on a TaskExecutor. load
 * either creates, registers and submits a task, or adds the listener to the task already
 * registered for that uuid. Tasks call back into markLoading, unmarkLoading and removeTask while
 * they run, so the task map and the loading list are guarded by separate locks. cancelTask does
 * not remove a task; it stops the task, and the task removes itself when it runs.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageLoadManager {
    private AccountListener imageStore = null;
    private TaskExecutor executor = null;
    /**
     * Keyed by message uuid; an entry stays until its task calls removeTask at the end of run.
     */
    private Map<String, ImageLoadTask> tasks = new HashMap<>();
    private Object tasksLock = new Object();

    /**
     * Holds the uuids whose task is inside run, filled by ImageLoadTask; this differs from tasks,
     * which also holds queued tasks.
     */
    private List<String> loadingUuids = new ArrayList<>();
    private Object loadingLock = new Object();

    public ImageLoadManager(AccountListener store) {
        this.imageStore = store;
        executor = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 5);
    }

    public void load(String entryUuid, String key, ImageDownloadTask.ImageLoadListener listener, MessageEntry entry) {
        if (TextUtils.isEmpty(entryUuid)) {
            Logger.info("uuid cant be null.");
            return;
        }
        ImageLoadTask task;
        synchronized (tasksLock) {
            // A second load for the same uuid before the first task finishes only adds the
            // listener, so both callers get the same result.
            if (!tasks.containsKey(entryUuid)) {
                task = new ImageLoadTask(imageStore, this, entry, key);
                task.addListener(listener);
                tasks.put(entryUuid, task);
                executor.execute(task);
                Logger.info("add loading task for uuid:" + entryUuid);
            } else {
                task = tasks.get(entryUuid);
                if (task != null) {
                    task.addListener(listener);
                }
            }
        }
    }

    public void removeListenerFromAll(ImageDownloadTask.ImageLoadListener listener) {
        synchronized (tasksLock) {
            Set<String> keys = tasks.keySet();
            for (String key : keys) {
                ImageLoadTask task = tasks.get(key);
                if (task != null) {
                    task.removeListener(listener);
                }
            }
        }
    }

    /**
     * The callback is stored before stopping, so it is in place when run checks it. An unknown
     * uuid does nothing, and uuid must not be null.
     */
    public void cancelTask(String uuid, ImageLoadTask.LoadDoneCallback cb) {
        synchronized (tasksLock) {
            Set<String> keys = tasks.keySet();
            ImageLoadTask task;
            for (String key : keys) {
                task = tasks.get(key);
                if (task != null) {
                    if (uuid.equals(key)) {
                        Logger.info("cancel task for uuid:" + key);
                        task.setLoadDoneCallback(cb);
                        task.setStopped(true);
                    }
                }
            }
        }
    }

    public boolean isLoading(String uuid) {
        synchronized (loadingLock) {
            return loadingUuids.contains(uuid);
        }
    }

    public void markLoading(String uuid) {
        synchronized (loadingLock) {
            // The contains check keeps each uuid at most once, so a single unmarkLoading clears
            // it.
            if (!loadingUuids.contains(uuid)) {
                loadingUuids.add(uuid);
            }
        }
    }

    public void unmarkLoading(String uuid) {
        synchronized (loadingLock) {
            loadingUuids.remove(uuid);
        }
    }

    public void removeTask(String uuid) {
        synchronized (tasksLock) {
            if (tasks.containsKey(uuid)) {
                tasks.remove(uuid);
            }
        }
    }
}
