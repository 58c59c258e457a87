/*
 * Keeps a pool of reference-counted 4096-byte packet buffers. obtain reuses a pooled packet or
 * allocates a new one and returns it with refCount 1. release decrements the count; when it
 * reaches zero, it clears length, flags and timestamp and puts the packet back in a pool capped at
 * 1024. wrap builds a packet around a caller's array.
 */
package ai.evroza.videochat;

import java.util.HashSet;

///////////////////////////////////////////////////////////////////////////////////////////////////
//class EncodedPacket
//
//wrapper class to reused packet bytes
//
///////////////////////////////////////////////////////////////////////////////////////////////////
public class EncodedPacket {
    static int objCount = 0;
    static final CircularDeque<EncodedPacket> pool = new CircularDeque<EncodedPacket>(1024);
    static final HashSet<EncodedPacket> allocated= new HashSet<EncodedPacket>();

    public final byte[] data;
    public boolean pooled = true;
    public int length = 0;
    public int flags = 0;
    public long timestamp = 0;

    public int refCount = 0;
    private long createdAt = 0, lastUsed = 0;
    @SuppressWarnings("unused")
    private Throwable allocStack = new Throwable();
    @SuppressWarnings("unused")
    private Throwable releaseStack = null;

    private EncodedPacket(int size) {
        super();
        this.data = new byte[size];
    }

    private EncodedPacket(byte[] data) {
        super();
        this.data = data;
    }

    /**
     * A wrapped packet starts with refCount 0, so release returns at once and never pools it.
     */
    public static EncodedPacket wrap(byte[] data) {
        if (data == null) return null;
        return new EncodedPacket(data);
    }

    public static EncodedPacket obtain() {
        EncodedPacket packet = null;
        synchronized (pool) {
            if (!pool.isEmpty()) packet = pool.pollLast();
        }

        // A pooled entry of the wrong size, or one whose count is not zero, is discarded and a new
        // packet is allocated instead.
        if (packet != null && packet.data.length != 4096) {
            packet = null;
            FileLogger.error("ERROR: not prefered size");
        }

        if (packet != null && packet.refCount != 0) {
            packet = null;
            FileLogger.error("ERROR: ref count not 0");
        }

        if (packet == null) {
            packet = new EncodedPacket(4096);
            synchronized (pool) {
                objCount++;
            }
        }

        synchronized (packet) {
            ++packet.refCount;
        }

        return packet;
    }

    /**
     * Empties the pool and zeroes objCount; packets already handed out can still be released back
     * into the pool afterwards.
     */
    public static void prune() {
        synchronized (pool) {
            FileLogger.info("prune: " + pool.size() + " buffer, objCount: " + objCount);
            objCount = 0;
            pool.clear();
        }
    }

    public synchronized void release() {

        if (this.refCount <= 0) return;

        --this.refCount;

        // Only 4096-byte packets are pooled. When the pool is full, the packet is left to the
        // garbage collector and objCount drops.
        if (this.data.length != 4096) return;
        if (this.refCount != 0) return;

        // return to pool
        this.reset();
        synchronized (pool) {
            if (pool.size() < 1024) {
                pool.addLast(this);
            } else {
                --objCount;
            }
        }
    }

    private void reset() {
        this.length = 0;
        this.flags = 0;
        this.timestamp = 0;
    }
}
