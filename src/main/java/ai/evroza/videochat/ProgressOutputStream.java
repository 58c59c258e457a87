/*
 * Counts bytes written to the wrapped stream and reports the running total only once it exceeds
 * the level set through reportUpTo. A resumed transfer therefore never reports progress below what
 * was already announced.
 */
package ai.evroza.videochat;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

    private final OutputStream sink;
    private final ByteProgressCallback listener;

    /**
     * 设计思路：
     *      1. 可以通过reportUpTo来告知已完成的长度
     *      2. 后续传输动作完成时，会将已传送数据量的变化进度，传递给外部
     */
    private long written;
    private long reported;

    public ProgressOutputStream(OutputStream sink, ByteProgressCallback listener) {
        this.written = 0;
        this.reported = this.written;
        this.sink = sink;
        this.listener = listener;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The byte is counted and reported before it reaches the sink, so a write that then fails
        // has already been counted.
        onWrite(1);
        sink.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        onWrite(buffer.length);
        sink.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // The count is capped at the bytes left in the buffer after offset; for example, length
        // 10, offset 4 and count 100 counts 6.
        onWrite(Math.min(buffer.length - offset, count));
        sink.write(buffer, offset, count);
    }

    /**
     * 设置已报告的进度，超过已写入量时立即报告
     */
    public void reportUpTo(long upTo) {
        this.reported = upTo;
        if (this.reported > written) {
            listener.onBytes(this.reported);
        }
    }

    private void onWrite(int bytes) {
        if (bytes < 1) {
            return;
        }

        written += bytes;
        if (written > reported) {
            listener.onBytes(written);
        }
    }

    @Override
    public void close() throws IOException {
        sink.close();
    }

}
