package ai.evroza.videochat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes big-endian data into a caller's byte array region without copying: attach (or
 * setBuffer) the region, write, read the length, then detach or finish. Bytes that do not fit
 * are dropped and the sink counts as overflowed.
 */
public class ByteSink implements DataOutput {

    private byte[] buffer;
    private int start;
    private int end;
    private int position;
    private boolean overflow;

    public ByteSink() {
    }

    public ByteSink(byte[] buffer, int offset, int length) {
        attach(buffer, offset, length);
    }

    public void attach(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.start = offset;
        this.end = offset + length;
        this.position = offset;
        this.overflow = false;
    }

    public void setBuffer(byte[] buffer, int offset, int length) {
        attach(buffer, offset, length);
    }

    public void detach(byte[] buffer) {
        if (this.buffer == buffer) {
            this.buffer = null;
        }
    }

    public void finish(byte[] buffer) {
        detach(buffer);
    }

    public void reset() {
        buffer = null;
        start = end = position = 0;
        overflow = false;
    }

    /** Drops what was written; the region stays attached. */
    public void discard() {
        position = start;
        overflow = false;
    }

    public int length() {
        return position - start;
    }

    public int getLength() {
        return length();
    }

    public int position() {
        return length();
    }

    public boolean isOverflow() {
        return overflow;
    }

    @Override
    public void write(int b) {
        if (buffer == null || position >= end) {
            overflow = true;
            return;
        }
        buffer[position++] = (byte) b;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (buffer == null) {
            overflow = true;
            return;
        }
        final int n = Math.min(len, end - position);
        if (n > 0) {
            System.arraycopy(b, off, buffer, position, n);
            position += n;
        }
        if (n < len) {
            overflow = true;
        }
    }

    @Override
    public void writeBoolean(boolean v) {
        write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) {
        write(v);
    }

    @Override
    public void writeShort(int v) {
        write((v >>> 8) & 0xff);
        write(v & 0xff);
    }

    @Override
    public void writeChar(int v) {
        writeShort(v);
    }

    @Override
    public void writeInt(int v) {
        write((v >>> 24) & 0xff);
        write((v >>> 16) & 0xff);
        write((v >>> 8) & 0xff);
        write(v & 0xff);
    }

    @Override
    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    @Override
    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeBytes(String s) {
        for (int i = 0; i < s.length(); i++) {
            write(s.charAt(i));
        }
    }

    @Override
    public void writeChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    /**
     * A two-byte length and the modified UTF-8 bytes, as DataOutputStream writes them.
     */
    @Override
    public void writeUTF(String s) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length() + 2);
        try {
            new DataOutputStream(bytes).writeUTF(s);
        } catch (IOException e) {
            overflow = true;
            return;
        }
        write(bytes.toByteArray());
    }
}
