/*
 * Pools reference-counted buffers of 4096 16-bit samples. obtain takes the most recently released
 * buffer or allocates one, and returns it with refCount 1. release decrements the count and puts
 * the buffer back in a pool capped at 512 once the count reaches zero. Every obtain, copy or clone
 * must be matched by one release.
 */
package ai.evroza.videochat;

import java.util.HashSet;

///////////////////////////////////////////////////////////////////////////////////////////////////
//class PcmBuffer
//
//a reused buffer info
//
///////////////////////////////////////////////////////////////////////////////////////////////////
public class PcmBuffer {
    static int objCount = 0;
    static final CircularDeque<PcmBuffer> pool = new CircularDeque<PcmBuffer>(512);
    static final HashSet<PcmBuffer> allocated = new HashSet<PcmBuffer>();

    public final short[] samples;
    public boolean pcmFlag = true;
    public int length = 0; // buffer length
    public long timestamp = 0;
    /**
     * Not cleared by reset, so a reused buffer keeps its previous duration until a producer sets
     * it.
     */
    public long duration = 0; // duration of the buffer
    public boolean voiced = false; // is voice sample or not

    // the buffer goes back to the pool when its reference count drops to zero
    public int refCount = 0;
    private long createdAt = 0, lastUsed = 0;
    @SuppressWarnings("unused")
    private Throwable allocStack = new Throwable();
    boolean isCopy = false;
    private Throwable releaseStack = null;
    public int copyOffset = 0;

    /**
     * Returns a pooled buffer from copy rather than a plain Object clone, so the caller owns a
     * reference that it must release.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    private PcmBuffer(int size) {
        super();
        samples = new short[size];
    }

    public static PcmBuffer obtain() {
        PcmBuffer buffer = null;
        synchronized (pool) {
            if (!pool.isEmpty()) buffer = pool.pollLast();
        }

        if (buffer != null && buffer.samples.length != 4096) {
            buffer = null;
            FileLogger.error("ERROR: not prefered size");
        }

        if (buffer != null && buffer.refCount != 0) {
            buffer = null;
            FileLogger.error("ERROR: ref count not 0");
        }

        if (buffer == null) {
            buffer = new PcmBuffer(4096);
            synchronized (pool) {
                objCount++;
            }
        }

        synchronized (buffer) {
            ++buffer.refCount;
        }

        return buffer;
    }

    public static void prune() {
        synchronized (pool) {
            FileLogger.info("prune: " + pool.size() + " buffer, objCount: " + objCount);
            objCount = 0;
            pool.clear();
        }
    }

    public synchronized void release() {
        // Extra releases are ignored once the count is zero.
        if (this.refCount <= 0) return;

        --this.refCount;

        if (this.samples.length != 4096) return;
        if (this.refCount != 0) return;

        // return to pool
        this.reset();
        synchronized (pool) {
            if (pool.size() < 512) {
                pool.addLast(this);
            } else {
                --objCount;
            }
        }
    }

    private void reset() {
        this.length = 0;
        this.timestamp = 0;
        this.voiced = false;
        this.isCopy = false;
        this.copyOffset = 0;
    }

    /**
     * Copies only the first length samples, plus length, voiced and timestamp; duration is not
     * carried over. The copy has its own reference count, separate from this buffer's.
     */
    public PcmBuffer copy() {
        PcmBuffer buffer = PcmBuffer.obtain();
        System.arraycopy(this.samples, 0, buffer.samples, 0, this.length);
        buffer.length = this.length;
        buffer.voiced = this.voiced;
        buffer.timestamp = this.timestamp;
        buffer.isCopy = true;
        buffer.copyOffset = 0;
        return buffer;
    }
}
