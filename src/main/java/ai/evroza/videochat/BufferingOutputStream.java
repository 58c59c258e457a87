/*
 * Collects bytes in a fixed-size array and passes them to the wrapped stream in larger writes.
 * Single-byte and array writes fill the array, and flush empties it before flushing the wrapped
 * stream.
 */
package ai.evroza.videochat;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BufferingOutputStream extends FilterOutputStream {
    protected int count;
    protected byte buffer[];

    public BufferingOutputStream(OutputStream out, int size) {
        super(out);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buffer = new byte[size];
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    public synchronized void write(int b) throws IOException {
        if (count >= buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (byte)b;
    }

    public synchronized void write(byte b[], int off, int len) throws IOException {
        // A write of at least the buffer's length skips the copy. Pending bytes go out first so
        // their order is kept, then the caller's array is written straight through.
        if (len >= buffer.length) {
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        if (len > buffer.length - count) {
            flushBuffer();
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    public synchronized void flush() throws IOException {
        flushBuffer();
        out.flush();
    }
}
