/*
 * Passes reads through to the wrapped stream and reports the running total to the callback after
 * each read that returned at least one byte.
 */
package ai.evroza.videochat;

import java.io.IOException;
import java.io.InputStream;

/**
 * 在读取时，获得当前已读取的进度
 */
public class ProgressInputStream extends InputStream {

    private final InputStream source;
    private final ByteProgressCallback listener;

    private long count;

    public ProgressInputStream(InputStream source, ByteProgressCallback listener) {
        this.count = 0;
        this.source = source;
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        final int retval = source.read();
        notifyRead(retval);
        return retval;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        final int retval = source.read(buffer);
        notifyRead(retval);
        return retval;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        final int retval = source.read(buffer, offset, length);
        notifyRead(retval);
        return retval;
    }

    private void notifyRead(int retval) {
        // End of stream (-1) and zero-length reads leave the count as it is and send no callback.
        if (retval < 1) {
            return;
        }

        // The total is cumulative: array reads of 8192 and then 100 bytes report 8192 and then
        // 8292.
        count += retval;
        // 通过偏移类进行报告
        listener.onBytes(count);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
