/*
 * Runs file transfer tasks on two single-thread executors, each keyed so that at most one task per
 * key is queued or running at a time. A submitted FileTask is wrapped in a FileTaskFuture and
 * recorded in the executor's key map. afterExecute drops that entry when the future finishes. The
 * cancel calls cancel the future, close the task's resource and pull it from the queue. cancelAll
 * also deletes the stored messages with subType 1 among the keys cancelled in the download
 * executor.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.MessageEntry;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileTaskManager {

    private final FileTaskExecutor               uploadExecutor;
    private final FileTaskExecutor               downloadExecutor;

    FileTaskManager() {
        // submitUpload's queue allows one running task plus 49 queued. The next one is rejected and
        // submitUpload returns false. submitDownload's queue has no bound.
        uploadExecutor   = new FileTaskExecutor(49);
        downloadExecutor = new FileTaskExecutor();
    }

    /**
     * Returns false only when the executor rejects the task, for example when its 49-slot queue is
     * full. A task whose key is already present is ignored and still returns true.
     */
    boolean submitUpload(FileTask task) {
        try {
            uploadExecutor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            FileLogger.infoWithThrowable("failed to execute download file task",e);
            return false;
        }
    }

    boolean submitDownload(FileTask task) {
        try {
            downloadExecutor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            FileLogger.infoWithThrowable("failed to execute download file task",e);
            return false;
        }
    }

    // FileTransferManager queues sends with submitDownload and downloads with submitUpload (cancelAll
    // cleans the sends out of the download executor's keys): each direction is read where it runs.
    public boolean cancelUpload(String key) {
        return downloadExecutor.cancelTask(key);
    }

    public boolean cancelDownload(String key) {
        return uploadExecutor.cancelTask(key);
    }

    public void cancelAll() {
        FileLogger.info("cancel all file task");
        uploadExecutor.cancelAllTasks();
        Set<String> cancel = downloadExecutor.cancelAllTasks();
        // Cleanup uses only the keys cancelled in the download executor. Without a chat manager
        // the tasks are still cancelled, but no message is removed, and only messages of subType 1
        // are deleted.
        MessageStore chatManager = UserDataManager.getChatManager();
        if (chatManager == null) {
            return;
        }
        FileLogger.info("start to clean sending file msg");
        for (String uuid : cancel) {
            MessageEntry message = chatManager.loadMessage(uuid);
            if (message.subType == 1 ){
                chatManager.deleteMessage(message.senderId,message.uuid);
            }
        }
    }


    public boolean isUploading(String connId) {
        return downloadExecutor.isRunning(connId);
    }

    public boolean isDownloading(String connId) {
        return uploadExecutor.isRunning(connId);
    }

    /**
     * 单线程执行文件任务，同一key同时只保留一个任务，可按key取消
     */
    static class FileTaskExecutor extends ThreadPoolExecutor {

        /**
         * Maps each key to the future currently queued or running for it. Every access holds the
         * executor's monitor.
         */
        private final Map<String, FileTaskFuture> tasks;

        /**
         * Core and max size 1 with zero keep-alive, so tasks run strictly one after another in
         * submission order.
         */
        private FileTaskExecutor() {
            super(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue< Runnable>());
            this.tasks = new HashMap<>();
        }

        private FileTaskExecutor(int backlog) {
            super(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue< Runnable>(backlog));
            this.tasks = new HashMap<>();
        }

        @Override
        public void execute(Runnable command) {
            // Anything that is not a FileTask goes to the rejection handler, which by default
            // throws RejectedExecutionException.
            if (command instanceof FileTask) {
                final FileTask task = (FileTask) command;
                synchronized (this) {
                    // 相同的任务已经存在
                    if (tasks.containsKey(task.key)) {
                        return;
                    }

                    final FileTaskFuture future = new FileTaskFuture(task);
                    // super.execute runs before the put, so when the queue is full the exception
                    // leaves this block and no key is recorded.
                    super.execute(future);

                    tasks.put(task.key, future);
                }
            } else {
                getRejectedExecutionHandler().rejectedExecution(command, this);
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);

            if (!(r instanceof FileTaskFuture)) {
                FileLogger.error("file pool executor an error task "+r.getClass().getName());
                return;
            }

            synchronized (this) {
                final String key = ((FileTaskFuture)r).task.key;
                // The identity check removes the entry only while it still maps to this future, so
                // a newer task under the same key, submitted after a cancel, keeps its entry.
                if (this.tasks.get(key) == r) {
                    this.tasks.remove(key);
                }
            }
        }

        private synchronized boolean isRunning(String connId) {
            return tasks.get(connId) != null;
        }

        private synchronized boolean cancelTask(String connId) {
            final FileTaskFuture future = tasks.get(connId);
            if (future == null) {
                return false;
            }

            // cancel(true) interrupts a running task, and remove takes a still-queued future out
            // of the work queue so it is never picked up.
            future.cancel(true);
            // 取消后关闭任务关联的资源
            AppContext.closeQuietly(future.task);
            remove(future);
            tasks.remove(connId);

            FileLogger.info("file pool cancel ok "+connId);
            return true;
        }

        private synchronized Set<String> cancelAllTasks() {
            // A copy is taken because tasks is cleared below; callers get it as an unmodifiable
            // set.
            final Set<String> connIds = Collections.unmodifiableSet(new HashSet<>(tasks.keySet()));

            for (String connId : connIds) {
                final FileTaskFuture future = tasks.get(connId);
                future.cancel(true);
                AppContext.closeQuietly(future.task);
                remove(future);
            }

            tasks.clear();
            return connIds;
        }
    }

    /**
     * Keeps the FileTask next to the FutureTask so afterExecute and the cancel paths can reach its
     * key and resource.
     */
    static class FileTaskFuture extends FutureTask<Void> {

        private final FileTask task;

        private FileTaskFuture(FileTask task) {
            super(task, null);
            this.task = task;
        }
    }

    static abstract class FileTask implements Closeable, Runnable {

        private final String key;
        private final Closeable resource;


        FileTask(String key, Closeable resource) {
            this.key = key;
            this.resource = resource;
        }

        /**
         * Closing a task closes only the resource given at construction; the executor calls this
         * on every cancel.
         */
        @Override
        public final void close() throws IOException {
            resource.close();
        }

        /**
         * Equality and hash use both key and resource, while the executor dedupes by key alone.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final FileTask fileTask = (FileTask) o;

            if (!key.equals(fileTask.key)) return false;
            return resource.equals(fileTask.resource);
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            result = 31*result + resource.hashCode();
            return result;
        }

    }
}
