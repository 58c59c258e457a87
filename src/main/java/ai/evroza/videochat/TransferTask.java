/*
 * Base for cancellable transfers. close() marks the task closed under a lock and closes the one
 * resource attached with attach(). Subclasses poll isCancelled between steps and send every state
 * through reportStatus. wrapInput and wrapOutput add a byte offset so that per-stream counts
 * become whole-file progress.
 */
package ai.evroza.videochat;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

abstract class TransferTask implements Closeable {

    private volatile Closeable closeable;

    private final Lock lock;
    private volatile boolean closed;

    TransferTask() {
        this.lock = new ReentrantLock();
        this.closed = false;
    }

    /**
     * 绑定需要在关闭时一起关闭的资源
     * 如果已经发生了close，那么绑定动作会立刻失败
     */
    final boolean attach(Closeable closeable) {
        // Sharing the lock with close() means a resource is either attached before close and
        // closed by it, or refused afterwards; it cannot be attached and left open.
        lock.lock();
        try {
            if (closed) {
                // 状态5：已取消
                reportStatus(new FileProgress(5));
                return false;
            }

            // Only one resource is held; attaching another replaces the reference without closing
            // the previous one.
            this.closeable = closeable;
            return true;
        } finally {
            lock.unlock();
        }
    }

    final boolean isCancelled() {
        // Every call that finds the task closed reports state 5 again, so repeated checks repeat
        // the notification.
        final boolean closed = this.closed;
        if (closed) {
            reportStatus(new FileProgress(5));
        }

        return closed;
    }


    // CHECKSTYLE:OFF
    /**
     * 报告指定大小的进度
     *
     * @param progress 当前进度
     * @param total    文件总大小
     */
    void reportProgress(long progress, long total) {
        reportStatus(new FileProgress(2, 0, progress, total));
    }
    // CHECKSTYLE:ON

    /**
     * 报告结果，subclass需要实现此方法
     */
    abstract void reportStatus(FileProgress result);

    /**
     * 封装计算偏移进度的输入流
     *
     * @param upload 待包装的输入流
     * @param prefix 已完成的长度
     * @param total  上传的总大小
     */
    final ProgressInputStream wrapInput(InputStream upload, long prefix, long total) {
        return upload == null ? null : new ProgressInputStream(upload, new OffsetProgress(prefix, total));
    }

    final ProgressOutputStream wrapOutput(OutputStream download, long prefix, long total) {
        return download == null ? null : new ProgressOutputStream(download, new OffsetProgress(prefix, total));
    }



    /** True once the task was closed, i.e. cancelled or deleted. */
    final boolean isDeleted() {
        return closed;
    }

    @Override
    public final void close() {
        lock.lock();
        try {
            closed = true;
            AppContext.closeQuietly(closeable);
        } finally {
            lock.unlock();
        }
    }

    boolean isClosed() {
        return closed;
    }

    // CHECKSTYLE:OFF
    // 将流内的字节数加上偏移后报告进度
    class OffsetProgress implements ByteProgressCallback {

        private final long base;
        private final long limit;

        private OffsetProgress(long base, long limit) {
            this.base = base;
            this.limit = limit;
        }

        @Override
        public void onBytes(long bytes) {
            // For example, base 4096 and 100 bytes counted in this stream report 4196 of limit.
            reportProgress(base + bytes, limit);
        }
    }
    // CHECKSTYLE:ON
}
