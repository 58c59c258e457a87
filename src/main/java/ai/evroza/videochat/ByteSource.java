package ai.evroza.videochat;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian data from a caller's byte array region without copying, both as a stream and
 * as DataInput. attach sets the region; detach lets the array go.
 */
public class ByteSource extends InputStream implements DataInput {

    private byte[] buffer;
    private int position;
    private int end;
    private final DataInputStream data = new DataInputStream(this);

    public ByteSource() {
    }

    public ByteSource(byte[] buffer, int offset, int length) {
        attach(buffer, offset, length);
    }

    public void attach(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.end = offset + length;
    }

    public void detach(byte[] buffer) {
        if (this.buffer == buffer) {
            this.buffer = null;
            this.position = this.end = 0;
        }
    }

    @Override
    public int read() {
        if (buffer == null || position >= end) {
            return -1;
        }
        return buffer[position++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (buffer == null || position >= end) {
            return -1;
        }
        final int n = Math.min(len, end - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public int available() {
        return buffer == null ? 0 : end - position;
    }

    @Override
    public long skip(long n) {
        final int k = (int) Math.max(0, Math.min(n, available()));
        position += k;
        return k;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        data.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        data.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) {
        return (int) skip(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return data.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return data.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return data.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return data.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return data.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return data.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return data.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return data.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return data.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return data.readDouble();
    }

    @Override
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException {
        return data.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        return data.readUTF();
    }
}
