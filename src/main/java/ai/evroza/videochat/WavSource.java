package ai.evroza.videochat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 16-bit PCM samples read from a WAV file, e.g. a test recording played into a call instead of
 * the microphone.
 */
public class WavSource {

    private final RandomAccessFile file;
    private int sampleRate;
    private int channelCount;
    private long dataStart;
    private long dataLength;
    private long position;

    public WavSource(File wav) throws IOException {
        file = new RandomAccessFile(wav, "r");
        readHeader();
    }

    private int readLeInt() throws IOException {
        return Integer.reverseBytes(file.readInt());
    }

    private short readLeShort() throws IOException {
        return Short.reverseBytes(file.readShort());
    }

    private void readHeader() throws IOException {
        file.seek(12);
        while (file.getFilePointer() + 8 <= file.length()) {
            final byte[] id = new byte[4];
            file.readFully(id);
            final long size = readLeInt() & 0xffffffffL;
            final String chunk = new String(id, "US-ASCII");
            if ("fmt ".equals(chunk)) {
                final long next = file.getFilePointer() + size;
                readLeShort();
                channelCount = readLeShort();
                sampleRate = readLeInt();
                file.seek(next);
            } else if ("data".equals(chunk)) {
                dataStart = file.getFilePointer();
                dataLength = Math.min(size, file.length() - dataStart);
                break;
            } else {
                file.seek(file.getFilePointer() + size);
            }
        }
        if (sampleRate <= 0 || channelCount <= 0 || dataStart == 0) {
            throw new IOException("not a PCM wav file");
        }
        rewind();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public long getDataLength() {
        return dataLength;
    }

    /**
     * Reads up to count samples; 0 at the end of the data.
     */
    public int read(short[] samples, int count) throws IOException {
        final int n = (int) Math.min(Math.min(count, samples.length), (dataLength - position) / 2);
        if (n <= 0) {
            return 0;
        }
        final byte[] bytes = new byte[n * 2];
        file.readFully(bytes);
        for (int i = 0; i < n; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        position += n * 2L;
        return n;
    }

    public void rewind() throws IOException {
        file.seek(dataStart);
        position = 0;
    }

    public void close() throws IOException {
        file.close();
    }
}
