package ai.evroza.videochat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Video packet, pooled and reference counted.
 * <p>
 * Header layout (11 bytes), followed by the payload:
 * psize(short) | mask(byte) | timestamp(int) | fseq(short) | pseq(byte) | psum(byte)
 */
public class Packet implements Comparable {
    /**
     * Counts packets allocated by obtain, less those dropped by recycle when the pool is full.
     * prune resets it to 0.
     */
    public static int objectCount = 0;
    /**
     * Holds at most 1024 idle packets. All access is synchronized on the pool itself.
     */
    static final CircularDeque<Packet> pool = new CircularDeque<Packet>(1024);

    public short fseq; //frame sequence number
    public byte pseq; // piece sequence number
    public byte psum; // total piece count of this frame
    public int timestamp;
    public short psize; // picecSize
    public byte mask;

    public short offset;
    public short length;

    public int refCount = 0;

    private long acquireTime = 0;
    private long releaseTime = 0;
    private Throwable acquireStack = new Throwable();
    private Throwable releaseStack = null;

    @Override
    public int compareTo(Object another) {
        return compareOrder((Packet) another);
    }

    /**
     * header (11 bytes) + payload (up to 2048 bytes)
     */
    private byte[] headerBuf = new byte[2059];
    /**
     * 2059 = 11 header bytes + 2048 payload bytes, so toBytes fits any length up to 2048.
     */
    private ByteBuffer headerBuffer = ByteBuffer.wrap(headerBuf);
    public byte[] payload;
 

    private Packet(int capacity) {
        this.payload = new byte[capacity];
    }

    /**
     * Reads the 11-byte header in big-endian order, the ByteBuffer default. On a bad psize or a
     * short buffer, the pooled packet is recycled and null is returned.
     */
    public static Packet parse(byte[] array, int offset, int length) {
        Packet packet = null;
        final  int PACKET_HEAD_SIZE = 11;
        try {
            packet = obtain();
            ByteBuffer buffer = ByteBuffer.wrap(array, offset, length);
            packet.psize = buffer.getShort();
            packet.mask = buffer.get();
            packet.timestamp = buffer.getInt();
            packet.fseq = buffer.getShort();
            packet.pseq = buffer.get();
            packet.psum = buffer.get();
            // For example, psize 1035 leaves 1024 payload bytes and is accepted, while psize 5
            // gives -6 and is rejected.
            if (packet.psize-PACKET_HEAD_SIZE >2048 || packet.psize-PACKET_HEAD_SIZE < 0)
            {
                Logger.error("recv an invalid video packet: psize:"+packet.psize);
                packet.recycle();
                return null;
            }
            packet.offset = 0;
            // The payload length comes from the input length, not psize. If it is negative or over
            // 2048, get throws and the packet is recycled.
            packet.length = (short) (length - PACKET_HEAD_SIZE);
            buffer.get(packet.payload, packet.offset, packet.length);
        } catch (Exception e) {
            if (packet != null) {
                packet.recycle();
                packet = null;
            }
        }
        return packet;
    }

    @Override
    public String toString() {
        boolean isKeyFrame = (mask&1)!=0;
        boolean isFrontCamera = (mask&(2))!=0;
        boolean isLandscapeMirror = (mask&(4))!=0;
        return "VideoPacket: {" +"psize:" + psize + ", fseq:" + fseq + ", pseq:" + pseq + ", psum:" + psum
                + ", length:" + length +", isIFrame:"+ isKeyFrame +", isFrontCamera:"+isFrontCamera
                +", isLandscapeMirror:"+ isLandscapeMirror+
                '}';
    }

    /**
     * Returns the shared internal array, which the next toBytes call overwrites. Only the first 11
     * + length bytes are the packet, so callers must send or copy them first.
     */
    public byte[] toBytes() {
        ((Buffer) headerBuffer).clear();
        headerBuffer.putShort(psize);
        headerBuffer.put(mask);
        headerBuffer.putInt(timestamp);
        headerBuffer.putShort(fseq);
        headerBuffer.put(pseq);
        headerBuffer.put(psum);

        // head(11byte) + payload(length) = packet(size)
        headerBuffer.put(payload, offset, length);

        return headerBuf;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj instanceof  Packet == false) {
            return false;
        }

        Packet pp = (Packet) obj;

        if (psize != pp.psize) {
            Logger.info("size not equal");
            return false;
        }

        if (fseq != pp.fseq) {
            Logger.info("frameSeq not equal");
            return false;
        }

        if (psum != pp.psum) {
            Logger.info("packetSum not equal");
            return false;
        }

        if (pseq != pp.pseq) {
            Logger.info("packetSeq not equal");
            return false;
        }

        if (mask != pp.mask) {
            Logger.info("mask not equal");
            return false;
        }

        // Compares psize - 11 payload bytes. timestamp, offset and length are not compared.
        for (int i = 0; i < psize-11; ++i) {
            if (payload[i] != pp.payload[i]) {
                Logger.info("payload not equals: " + pp);
                return false;
            }
        }
        return true;
    }

    /**
     * Reuses the most recently pooled packet, or allocates one with a 2048-byte payload. Returns
     * it with refCount 1, so each obtain needs exactly one recycle.
     */
    public static Packet obtain() {
        Packet packet = null;
        synchronized (pool) {
            if (!pool.isEmpty()) {
                packet = pool.pollLast();
            }
        }

        // A pooled packet of the wrong size or with a nonzero refCount is dropped and replaced
        // with a new one.
        if (packet != null && packet.payload.length != 2048) {
            Logger.error("ERROR: not prefered size");
            packet = null;
        }
        if (packet != null && packet.refCount != 0) {
            
            Logger.error("ERROR: ref count not 0");
            packet = null;
        }
        if (packet == null) {
            packet = new Packet(2048);
            ++objectCount;
        }
        synchronized (packet) {
            packet.reset();
            ++packet.refCount;
        }
        return packet;
    }

    /**
     * Clears only idle packets. objectCount goes to 0 even though packets still in use exist.
     */
    public static void prune() {
        synchronized (pool) {
            Logger.info("prune: " + pool.size() + " buffer, objCount: " + objectCount);
            objectCount = 0;
            pool.clear();
        }
    }

    /**
     * A packet has a single owner. A recycle at refCount 0 is ignored, and one that leaves
     * refCount above 0 throws. Once the pool holds 1024 packets, the packet is left to the garbage
     * collector.
     */
    public synchronized void recycle() {
        if (refCount > 0) {
           --refCount;
        } else {
            return;
        }

        if (payload.length != 2048 || refCount != 0) {
            throw new RuntimeException("data.length NOT equeal DATA_BUFFER_SIZE");
        }

        reset();

        synchronized (pool) {
            if (pool.size() < 1024){
                pool.addLast(this);
            } else {
                --objectCount;
            }
        }
    }

    private void reset() {
        psize = 0;
        fseq = 0;
        pseq = 0;
        psum = 0;
        timestamp = 0;
        offset = 0;
        length = 0;
        mask = 0;

        ((Buffer) headerBuffer).clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Sorts by fseq, then pseq, compared as signed values. After fseq wraps from 32767 to -32768,
     * later frames sort first. A pseq of 128 or more is negative.
     */
    public int compareOrder(Packet obj)
    {
        if(obj == null) {
            throw new RuntimeException("compare with null object");
        }
        if (fseq != obj.fseq) {
            return fseq - obj.fseq;
        } else {
            return pseq - obj.pseq;
        }
    }

    public boolean isIFrame() {
        return FrameFlags.isIFrame(mask);
    }

    public static class FrameFlags {
        /**
         * mask bits: bit 0 is the I-frame flag, bit 1 front camera, bit 2 landscape mirror, bits
         * 3-4 rotation, and bits 5-6 the rotation code.
         */
        public static byte setIFrame(byte values, boolean state) {
            return setFlag(values, (byte) 1, state);
        }

        public static byte setFrontCamera(byte values, boolean state) {
            return (byte)setFlag(values, (byte)2, state);
        }

        public static byte setLandscapeMirror(byte values, boolean state) {
            return (byte)setFlag(values, (byte)4, state);
        }

        // rotation code (0..3) is stored in bits 5-6
        public static byte setRotationCode(byte values, byte rotationCode) {
            // A code outside 0..3 leaves the mask unchanged.
            if (rotationCode < 0 || rotationCode > 3) {
                return values;
            } else {
                // Bits 5-6 are ORed in without being cleared, so they must be zero beforehand.
                values = (byte)(values | (rotationCode<<5));
            }
            return values;
        }

        private static byte setFlag(byte values, byte flag, boolean state) {
            if (state == true) {
                values = (byte)(values | flag);
            } else {
                values = (byte)(values & (~flag));
            }
            return values;
        }

        /**
         * Bits 3-4 encode 0→0, 90→3, 180→1 and 270→2. 360 is subtracted once, so 450 becomes 90.
         * Other values such as 45 or 720 leave the bits cleared, which reads back as 0.
         */
        public static byte setRotation(byte values, int rotation) {
            values = (byte)(values & ~(0x03<<3));
            rotation = (rotation>=360?(rotation-360):rotation);
            switch (rotation) {
                case 0: values = (byte)(values|(0x00<<3)); break;
                case 90: values = (byte)(values|(0x03<<3)); break;
                case 180: values = (byte)(values|(0x01<<3)); break;
                case 270: values = (byte)(values|(0x02<<3)); break;
            }
            return values;
        }

        public static boolean isIFrame(byte values) {
            return (values&1)!=0;
        }

        public static boolean isFrontCamera(byte values) {
            return (values&(0x02))!=0;
        }

        public static boolean isLandscapeMirror(byte values) {
            return (values&(0x04))!=0;
        }

        public static int getRotation(byte values) {
            int rotation = 0;
            // This is the inverse of setRotation. For example, mask 0x18 gives (0x18 >> 3) & 3 =
            // 3, which is 90.
            switch ((values>>3)&0x03) {
                case 0: rotation = 0; break;
                case 3: rotation = 90; break;
                case 1: rotation = 180; break;
                case 2: rotation = 270; break;
            }
            return rotation;
        }

    }
}
