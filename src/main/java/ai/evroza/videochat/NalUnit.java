/*
 * Holds one frame's bytes plus decoding metadata, with a reference count and a pool of idle units
 * whose buffers are 51200 bytes. obtain hands out a pooled or new unit of that size, wrap builds
 * an unpooled unit around a given array, and release drops one reference. A pooled-size unit goes
 * back to the pool when its count reaches zero, if the pool has room. writeStartCode overwrites
 * the first four bytes at offset with a start code, once.
 */
package ai.evroza.videochat;

import java.util.HashSet;

public class NalUnit {

    public byte nalType;
    public int type = 0;
    public int refIdc = 0;
    public int length = 0;
    public int offset = 0;
    public long timeStamp = 0;
    /**
     * 1 once writeStartCode has written; the decode paths set 2, which still allows it.
     */
    public short ready = 0;
    public short seq = 0;
    public String name = null;
    public ExtraInfo extra = new ExtraInfo();
    /** Rotation, mirror, camera and key-frame bits of the frame (Packet.PacketFlags). */
    public byte flags = 0;
    public boolean horizontalMirror = false;
    public boolean verticalMirror = false;
    /** 1 for the front camera, 0 for the back. */
    public int cameraFacing = 0;
    public int frameRate = 1;
    public boolean isKeyFrame = false;
    public boolean isLast = false;
    public int refs = 1;
    /**
     * Live references: obtain and wrap start it at 1 and release counts it down.
     */
    public int refCount = 0;
    public final byte[] data;
    private long borrowTime = 0;
    private Throwable allocStack = new Throwable();
    private Throwable releaseStack = null;

    /**
     * Up to 32 idle 51200-byte units, taken from and returned to the tail.
     */
    static final CircularDeque<NalUnit> pool = new CircularDeque<>(32);
    /**
     * Pooled-size units counted as alive: raised on creation, lowered when a released unit finds
     * the pool full, zeroed by prune.
     */
    static int objectCount = 0;
    static final HashSet<NalUnit> allUnits = new HashSet<NalUnit>();

    private NalUnit(int size) {
        this.data = new byte[size];
    }

    private NalUnit(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "NALUnit: {seq:" + this.seq + ", type:" + this.type + ", length:" + this.length + ", offset:" + this.offset + ", timeStamp:" + this.timeStamp + "}";
    }

    /**
     * The array is stored, not copied, and refCount starts at 1; release pools the unit only if
     * the array is exactly 51200 bytes.
     */
    public static NalUnit wrap(byte[] data) {
        if (data == null) {
            return null;
        }
        NalUnit unit = new NalUnit(data);
        unit.reset();
        unit.refCount++;

        return unit;
    }

    /**
     * Reuses the most recently pooled unit only if its buffer is 51200 bytes and it has no
     * references; a rejected unit is dropped and a new one made. The result always has cleared
     * fields and refCount 1.
     */
    public static NalUnit obtain() {
        NalUnit unit = null;
        synchronized (NalUnit.pool) {
            if (!NalUnit.pool.isEmpty()) {
                unit = NalUnit.pool.pollLast();
            }
        }

        if (unit != null && unit.data.length != 51200) {
            Logger.error("ERROR: not prefered size");
            unit = null;
        }

        if (unit != null && unit.refCount != 0) {
            Logger.error("ERROR: ref count not 0");
            unit = null;
        }

        if (unit == null) {
            unit = new NalUnit(51200);
            int count;
            synchronized (NalUnit.pool) {
                count = ++NalUnit.objectCount;
            }
            if (count > 32) {
                Logger.info("create item: " + unit + ", count = " + count);
            }
        }

        synchronized (unit) {
            unit.reset();
            unit.refCount++;
        }

        return unit;
    }

    /**
     * Units already handed out are untouched and may still return to the pool on release.
     */
    public static void prune() {
        synchronized (NalUnit.pool) {
            Logger.info("prune: " + NalUnit.pool.size() + " buffer, " +
                    "objCount: " + NalUnit.objectCount);
            NalUnit.objectCount = 0;
            NalUnit.pool.clear();
        }
    }

    /**
     * Calls after the count reaches 0 do nothing.
     */
    public synchronized void release() {
        if (this.refCount <= 0) {
            return;
        }

        this.refCount--;

        // pooled buffers go back to the pool once no longer referenced
        if (this.data.length == 51200 && this.refCount == 0) {
            this.reset();
            synchronized (NalUnit.pool) {
                // With 32 already idle, the unit is left for the garbage collector and is no
                // longer counted.
                if (NalUnit.pool.size() < 32) {
                    NalUnit.pool.addLast(this);
                } else {
                    NalUnit.objectCount--;
                }
            }
        }
    }

    private void reset() {
        this.type = 0;
        this.refIdc = 0;
        this.length = 0;
        this.offset = 0;
        this.timeStamp = 0;
        this.nalType = 0;
        this.ready = 0;
        this.seq = 0;
        this.name = null;
        this.extra.reset();
        this.flags = 0;
        this.horizontalMirror = false;
        this.verticalMirror = false;
        this.cameraFacing = 0;
        this.frameRate = 1;
        this.isKeyFrame = false;
        this.isLast = false;
        this.refs = 1;
        this.refCount = 0;
    }

    /**
     * Overwrites the bytes at offset with 0 0 0 1 rather than inserting them, and sets ready to 1
     * so repeat calls do nothing; units shorter than 4 bytes are left alone.
     */
    public void writeStartCode() {
        if (this.ready == 1 || this.length < 4) {
            return;
        }
        if (this.data == null) {
            return;
        }
        this.data[this.offset] = 0;
        this.data[this.offset + 1] = 0;
        this.data[this.offset + 2] = 0;
        this.data[this.offset + 3] = 1;
        this.ready = 1;
    }
}
