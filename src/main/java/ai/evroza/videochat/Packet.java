/*
 * Holds two packet shapes in one class. Video packets live in pool and are reference counted:
 * obtain hands out a reset packet with refCount 1, parse fills one from an 11-byte big-endian
 * header plus payload, toBytes writes it back, and recycle returns it once the count reaches zero.
 * Push-channel frames live in POOL: obtainFrame hands one out, the setters turn it from a pulse
 * into a data frame, write encodes it (optionally compressed and encrypted through a PushCipher),
 * and read decodes the same layout. The private frame flag makes recycle, equals and toString
 * choose frame behaviour.
 */
package ai.evroza.videochat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Two kinds of packet share this class. A video packet (obtain/parse), pooled and reference
 * counted, and a push channel frame (obtainFrame/read/write), described after the video part.
 * <p>
 * Header layout (11 bytes), followed by the payload:
 * psize(short) | mask(byte) | timestamp(int) | fseq(short) | pseq(byte) | psum(byte)
 */
public class Packet extends VideoPacket implements Comparable, Serializable {
    /**
     * Counts video packets created by obtain, minus those dropped by recycle because the pool was
     * full; prune resets it to zero. It is read and written under the pool lock.
     */
    public static int objectCount = 0;
    /**
     * Shared across threads, and every access is inside synchronized (pool). It keeps at most 1024
     * packets; extra ones are left to the garbage collector.
     */
    static final CircularDeque<Packet> pool = new CircularDeque<Packet>(1024);

    public short fseq; //frame sequence number
    public byte pseq; // piece sequence number
    public byte psum; // total piece count of this frame
    public int timestamp;
    public byte mask;

    /**
     * Start of the payload within payload; parse and reset both set it to 0.
     */
    public short offset;
    public short dataLength; // payload length as parse found it

    /**
     * Number of holders of a video packet. obtain sets it to 1 and recycle decrements it; the
     * packet goes back into the pool only at 0.
     */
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
     * Writes through to headerBuf, so toBytes fills that array in place and returns it.
     */
    private transient ByteBuffer headerBuffer = ByteBuffer.wrap(headerBuf);
    /**
     * Video packets get a 2048-byte array from their constructor and keep it. Frames start with
     * null and get an array from setPayload or read; resetFrame clears it.
     */
    public byte[] payload;
 

    /**
     * Called only by obtain, and always with 2048. obtain and recycle both check that size so
     * pooled buffers stay interchangeable.
     */
    private Packet(int capacity) {
        this.payload = new byte[capacity];
    }

    /**
     * Decodes one video packet from array[offset, offset+length). The returned packet holds one
     * reference and must be recycled. It returns null, after recycling the packet, when the header
     * does not fit, when psize puts the payload part outside 0..2048, or when the payload is too
     * large for the 2048-byte buffer.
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
            // psize includes the 11-byte header, so psize 1011 means 1000 payload bytes. A psize
            // below 11 or above 2059 is rejected.
            if (packet.psize-PACKET_HEAD_SIZE >2048 || packet.psize-PACKET_HEAD_SIZE < 0)
            {
                Logger.error("recv an invalid video packet: psize:"+packet.psize);
                packet.recycle();
                return null;
            }
            packet.offset = 0;
            // The payload length comes from the received length, not from psize: a 1011-byte input
            // gives length 1000. A length above 2059 makes the get below overrun payload, and the
            // exception ends in the catch.
            packet.length = (short) (length - PACKET_HEAD_SIZE);
            packet.dataLength = packet.length;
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
        if (frame) {
            return frameToString();
        }
        // Mask bit 0 marks a key frame, bit 1 the front camera and bit 2 landscape mirroring, the
        // same bits FrameFlags uses.
        boolean isKeyFrame = (mask&1)!=0;
        boolean isFrontCamera = (mask&(2))!=0;
        boolean isLandscapeMirror = (mask&(4))!=0;
        return "VideoPacket: {" +"psize:" + psize + ", fseq:" + fseq + ", pseq:" + pseq + ", psum:" + psum
                + ", length:" + length +", isIFrame:"+ isKeyFrame +", isFrontCamera:"+isFrontCamera
                +", isLandscapeMirror:"+ isLandscapeMirror+
                '}';
    }

    /**
     * Returns headerBuf itself, which is 2059 bytes long, with the header and payload at its
     * start. Only the first 11 + length bytes are meaningful, and the next call on this packet
     * overwrites them.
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
        // A frame equals only itself. Video packets compare psize, fseq, psum, pseq, mask and the
        // first psize - 11 payload bytes, logging the first field that differs; timestamp and
        // offset are not compared.
        if (obj == null || obj instanceof  Packet == false) {
            return false;
        }

        Packet pp = (Packet) obj;
        if (frame || pp.frame) {
            return this == pp;
        }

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

        for (int i = 0; i < psize-11; ++i) {
            if (payload[i] != pp.payload[i]) {
                Logger.info("payload not equals: " + pp);
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the most recently pooled packet, or allocates a new one. A pooled packet with a
     * different buffer size or a nonzero count is discarded instead of reused. The result is reset
     * and has refCount 1.
     */
    public static Packet obtain() {
        Packet packet = null;
        synchronized (pool) {
            if (!pool.isEmpty()) {
                packet = pool.pollLast();
            }
        }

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
            synchronized (pool) {
                ++objectCount;
            }
        }
        // The reset and increment run under the packet's own lock, the same lock that recycle
        // holds.
        synchronized (packet) {
            packet.reset();
            ++packet.refCount;
        }
        return packet;
    }

    /**
     * Drops every pooled packet and restarts objectCount at 0. Packets still held elsewhere can
     * later be recycled into the emptied pool.
     */
    public static void prune() {
        synchronized (pool) {
            Logger.info("prune: " + pool.size() + " buffer, objCount: " + objectCount);
            objectCount = 0;
            pool.clear();
        }
    }

    /**
     * Frames are handed to recycleFrame. For a video packet, a call with refCount 0 does nothing,
     * so a repeated recycle is ignored. Otherwise the count is decremented and must then be 0, or
     * a RuntimeException is thrown.
     */
    public synchronized void recycle() {
        if (frame) {
            recycleFrame();
            return;
        }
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
            // If the pool already holds 1024 packets, this one is not kept and objectCount goes
            // down by one.
            if (pool.size() < 1024){
                pool.addLast(this);
            } else {
                --objectCount;
            }
        }
    }

    /**
     * Clears the header fields and lengths but leaves the payload bytes and refCount as they are.
     */
    private void reset() {
        psize = 0;
        fseq = 0;
        pseq = 0;
        psum = 0;
        timestamp = 0;
        offset = 0;
        length = 0;
        dataLength = 0;
        mask = 0;

        ((Buffer) headerBuffer).clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns a negative, zero or positive result, first by fseq and then by pseq. The fields are
     * widened to int, so the subtraction cannot overflow. For example, fseq 5 against 7 gives -2,
     * and equal fseq with pseq 3 against 1 gives 2.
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

    /** Same as recycle. */
    public void release() {
        recycle();
    }

    /** FrameFlags under the names the video code uses. */
    public static class Flags extends FrameFlags {
    }

    /**
     * Another alias of FrameFlags.
     */
    public static class PacketFlags extends FrameFlags {
    }

    /**
     * Static helpers that read and update the video mask byte. Bits 0-2 are on/off flags, bits 3-4
     * hold the rotation and bits 5-6 hold a rotation code.
     */
    public static class FrameFlags {
        public static byte setIFrame(byte values, boolean state) {
            return setFlag(values, (byte) 1, state);
        }

        public static byte setFrontCamera(byte values, boolean state) {
            return setFlag(values, (byte)2, state);
        }

        public static byte setLandscapeMirror(byte values, boolean state) {
            return setFlag(values, (byte)4, state);
        }

        // rotation code (0..3) is stored in bits 5-6
        public static byte setRotationCode(byte values, byte rotationCode) {
            // A code outside 0..3 leaves values unchanged. Otherwise the code is ORed in; code 2,
            // for example, sets 0x40.
            if (rotationCode < 0 || rotationCode > 3) {
                return values;
            } else {
                values = (byte)(values | (rotationCode<<5));
            }
            return values;
        }

        /**
         * Sets or clears the given bit: values 0x05 with flag 2 turned on gives 0x07, and with
         * flag 1 turned off gives 0x04.
         */
        private static byte setFlag(byte values, byte flag, boolean state) {
            if (state == true) {
                values = (byte)(values | flag);
            } else {
                values = (byte)(values & (~flag));
            }
            return values;
        }

        /**
         * Clears bits 3-4, then stores 0 degrees as 0, 90 as 3, 180 as 1 and 270 as 2. One full
         * turn is subtracted first, so 450 becomes 90 and stores 3 (0x18). Any other angle,
         * including a negative one, leaves the bits at 0.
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

        /**
         * The inverse of setRotation: a value of 3 in bits 3-4 gives 90, 1 gives 180, 2 gives 270
         * and 0 gives 0.
         */
        public static int getRotation(byte values) {
            int rotation = 0;
            switch ((values>>3)&0x03) {
                case 0: rotation = 0; break;
                case 3: rotation = 90; break;
                case 1: rotation = 180; break;
                case 2: rotation = 270; break;
            }
            return rotation;
        }

    }

    /*
    ========================================
    ======== Push channel frame
    ========================================
    */


    private static final long serialVersionUID = 7772223629558484207L;

    /**
     * The owner's user id; resetFrame clears it.
     */
    public String userId;

    /**
     * A frame starts as a pulse. setSequence, setAck, setExtra and setPayload clear this flag, and
     * write then sends a full frame instead of a 3-byte pulse.
     */
    private boolean pulse = true;
    /**
     * Keeps recycleFrame from pooling the same frame twice; obtainFrame clears it.
     */
    private boolean recycled = false;
    /**
     * read sets this and compressed from the 0x10 and 0x20 flags. frameToString prints the payload
     * as text only when both are false.
     */
    private boolean encrypted = false;
    private boolean compressed = false;

    public long sendTime = 0;
    public long lastSendTime = 0;
    public long ttl = 32;

    public int packetLen = -1;
    public byte version = 1;
    /**
     * Twelve wire flag bits: 0x02 sequence, 0x04 ack, 0x08 extra, 0x10 encrypted and 0x20
     * compressed.
     */
    public int flags = 0;;
    public short sequence = -1;
    public short ackId = -1;
    public int extraLen = -1;
    public byte[] extra = null;
    public int payloadLen = -1;
    /**
     * The end marker. Every frame ends with 9999, and read returns null when another value
     * arrives.
     */
    public short magic = 9999;
    public int pulseValue = 0;
    public SendResultListener listener = null;
    public Object listenerToken = null;
    public String note = "";
    public long sentAt = 0;
    public long receivedAt = 0;
    public transient String tag = null;
    // fields the push channel and dispatcher keep on a frame: kind (0 pulse, 1 data), connection
    // epoch, receive bookkeeping and a test id for logs
    public int type = 1;
    public int epoch = 0;
    public long receiveTime = 0;
    public String receiveTimeText = "";
    public int receiveSerial = 0;
    public String testId = "";
    private boolean frame = false;
    
    /**
     * The only constructor that makes a frame. Video packets come from the other constructor and
     * keep frame false.
     */
    private Packet() {
        this.frame = true;
    }
    
    /**
     * ORs bits into flags; for example, 0x10 | 0x20 asks write to encrypt and compress. The pulse
     * state is not changed, so flags alone do not make a data frame.
     */
    public void addFlags(int flags) {
        this.flags = this.flags | flags;
    }
    
    public void setSequence(short seq) {
        this.pulse = false;
        this.flags |= 2;
        this.sequence = seq;
    }
    
    public void setAck(short ack) {
        this.pulse = false;
        this.flags |= 4;
        this.ackId = ack;
    }
    
    /**
     * Rejects null and arrays longer than 64 KiB. The array is stored by reference, not copied.
     */
    public void setExtra(byte[] data) throws IOException {
        if (data == null || data.length > 64 * 1024) {
            throw new IOException("extra too large to transfer");
        }
        this.pulse = false;
        this.flags |= 8;
        this.extra = data;
        this.extraLen = this.extra.length;
    }
    
    /**
     * Rejects null and arrays longer than 64 KiB. The array is stored by reference, and payloadLen
     * is set to its length.
     */
    public void setPayload(byte[] data) throws IOException {
        if (data == null || data.length > 64 * 1024) {
            throw new IOException("payload too large to transfer");
        }
        this.pulse = false;
        this.payload = data;
        this.payloadLen = this.payload.length;
    }
    
    public boolean hasSequence() {
        return (this.flags & 2) == 2;
    }
    
    public boolean hasAck() {
        return (this.flags & 4) == 4;
    }
    
    /**
     * Resets the frame and returns it to POOL, which keeps at most 32 frames. A frame that is
     * already recycled is skipped.
     */
    private synchronized void recycleFrame() {
        if (this.recycled) {
            return;
        }
        this.resetFrame();
        this.recycled = true;
        synchronized (POOL) {
            if (POOL.size() < 32) {
                POOL.addLast(this);
            }
        }
    }
    
    private void resetFrame() {
        // reset the wire-level fields and the owner's listener, token and user id; note and the other time fields are kept
        this.listener = null;
        this.listenerToken = null;
        this.userId = null;
        this.pulse = true;
        this.recycled = false;
        this.encrypted = false;
        this.compressed = false;
        this.lastSendTime = 0;
        this.packetLen = -1;
        this.version = 1;
        this.flags = 0;
        this.sequence = -1;
        this.ackId = -1;
        this.extraLen = -1;
        this.extra = null;
        this.payloadLen = -1;
        this.payload = null;
        this.magic = 9999;
        this.pulseValue = 0;
    }
    
    /**
     * The payload is appended as UTF-8 text only for frames read without encryption or
     * compression. Decoding errors are swallowed.
     */
    private String frameToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Packet [pL=");
        sb.append(packetLen);
        sb.append(", v=");
        sb.append(version);
        sb.append(", f=");
        sb.append(flags);
        sb.append(", s=");
        sb.append(sequence);
        sb.append(", a=");
        sb.append(ackId);
        sb.append(", eLen=");
        sb.append(extraLen);
        sb.append(", len=");
        sb.append(payload == null ? 0 : payload.length);
        sb.append(", p=");
        sb.append(pulseValue);
        sb.append("]");
        if (!this.encrypted && !this.compressed) {
            try {
                sb.append(", s=" + (payload != null ? (new String(payload, "UTF-8")) : "null"));
            } catch (Throwable t) {
            }
        }
        return sb.toString();
    }
    
    /**
     * Reads a big-endian 16-bit value from 0 to 65535: bytes 0x27 0x0F give 9999. If either byte
     * is missing at end of stream, it throws.
     */
    static int readUnsignedShort(InputStream is) throws IOException {
        // read two bytes
        int tmp1 = is.read();
        int tmp2 = is.read();
        if (tmp1 < 0 || tmp2 < 0) {
            throw new IOException("end of stream: tmp1=" + tmp1 + ", tmp2=" + tmp2);
        }
        // convert to number
        return ((tmp1 << 8) & 0xFF00) | (tmp2 & 0xFF);
    }
    
    /**
     * Writes the low 16 bits big-endian, so -1 goes out as 0xFFFF and readUnsignedShort returns it
     * as 65535.
     */
    static void writeUnsignedShort(OutputStream os, int data) throws IOException {
        // convert to bytes
        byte[] tmp = new byte[2];
        tmp[0] = (byte)((data & 0xFF00) >> 8);
        tmp[1] = (byte)(data & 0xFF);
        // write them
        os.write(tmp);
    }
    
    /**
     * Keeps reading until buf is full, because one read may return fewer bytes than asked.
     * Reaching end of stream first throws.
     */
    static void readFully(InputStream is, byte[] buf) throws IOException {
        int len = buf.length;
        int off = 0;
        do {
            int nr = is.read(buf, off, len);
            if (nr < 0) {
                throw new IOException("end of stream");
            } else {
                off += nr;
                len -= nr;
            }
        } while (len > 0);
    }
    
    static void writeBytes(OutputStream os, byte[] data) throws IOException {
        os.write(data);
    }
    
    /**
     * Decodes one frame into a pooled frame. It reads the length, then a one-byte pulse body if
     * the length is 3 or 0. Otherwise it reads version and flags, an optional sequence and ack,
     * then either a compressed or encrypted block or plain extra and payload, and finally the 9999
     * magic. remainLen tracks how many of the packetLen bytes are still unread. It returns null on
     * bad magic, a failed cipher setup or an empty decoded block; malformed lengths throw
     * IOException.
     */
    public static Packet read(InputStream is, PushCipher pushCipher) throws IOException {
        // make empty packet
        Packet data = Packet.obtainFrame();
        
        // packet length
        data.packetLen = readUnsignedShort(is);
        if (data.packetLen < 0) {
            throw new IOException("bad packet: len: " + data.packetLen);
        }
        // packetLen counts its own two bytes, so 2 is taken off straight away.
        int remainLen = data.packetLen - 2;
        
        // is pulse packet ?
        if (data.packetLen == 3 || data.packetLen == 0) {
            data.pulse = true;
            data.type = 0;
            data.flags = 0;
            data.pulseValue = is.read() & 0xFF;
            return data;
        }
        if (data.packetLen < 6) {
            FileLogger.error("possible error here!!! packetLen=" + data.packetLen);
        }
        
        // version and flags
        int vf = readUnsignedShort(is);
        // The top 4 bits are the version, which must be 1; the low 12 bits are the flags.
        remainLen -= 2;
        data.version = (byte)((vf & 0xF000) >> 12);
        if (data.version != 1) {
            throw new IOException("bad packet: version error: " + data.version + ", expecting: 1");
        }
        data.flags = vf & 0x0FFF;
        data.type = 1;
        
        // sequence
        if ((data.flags & 0x02) == 0x02) {
            data.sequence = (short) readUnsignedShort(is);
            remainLen -= 2;
        }
        
        // ack
        if ((data.flags & 0x04) == 0x04) {
            data.ackId = (short) readUnsignedShort(is);
            remainLen -= 2;
        }
        
        // encrypted and/or compressed ?
        boolean isCompressed = (data.flags & 0x20) == 0x20;
        boolean isEncrypted = (data.flags & 0x10) == 0x10;
        
        // The block is everything left before the 2-byte magic. For packetLen 40 with a sequence,
        // 40 - 2 - 2 - 2 leaves 34, so the block is 32 bytes.
        if (isCompressed || isEncrypted) {
            // read rest to block bytes
            if (remainLen < 0 || remainLen > (64 * 1024)) {
                throw new IOException("bad packet: combined payload error: " + remainLen);
            }
            int blockLen = remainLen - 2;
            if (blockLen < 0 || blockLen > (64 * 1024)) {
                throw new IOException("bad packet: raw payload error: " + blockLen);
            }
            byte[] block = new byte[blockLen];
            readFully(is, block);
            
            // only the magic remains now
            remainLen -= block.length;
            
            // is encrypted ?
            if (isEncrypted && pushCipher != null) {
                // create in stream
                ByteArrayInputStream bais = new ByteArrayInputStream(block);
                InputStream in = bais;
                try {
                    // wrap it with internal decryptions stream
                    in = pushCipher.createDecryptingStream(in);
                } catch (Exception e) {
                    FileLogger.error("failed to decrypt packet");
                    return null;
                }
                // read all bytes from it
                block = StreamUtils.readAll(in);
                // before close, update digest of decrypted block
                // to make sure read digest *synchronized* with write digest
                // strategy: each packet *sync*'s all digest info!!!
                pushCipher.updateReadDigest(block);
                // close all
                AppContext.closeStream(in);
            }
            
            // is compressed ?
            if (isCompressed) {
                // create in stream
                ByteArrayInputStream bais = new ByteArrayInputStream(block);
                // Raw deflate with no zlib header, matching the nowrap Deflater in write.
                // Decryption runs before this step because write compresses before it encrypts.
                Inflater infer = new Inflater(true);
                InflaterInputStream in = new InflaterInputStream(bais, infer);
                // read all bytes from it
                block = StreamUtils.readAll(in);
                // close all
                AppContext.closeStream(in);
                infer.end();
            }
            
            // check block
            if (block == null || block.length == 0) {
                // decrypt failed, return null
                return null;
            }
            
            // extract block
            int dataOff = 0;
            int dataSize = 0;
            int innerLen = 0;;
            if (block.length < 4) {
                throw new IOException("bad packet: block too short: " + block.length);
            }
            // Decoded block layout: innerLen, payloadLen, the payload, then optionally extraLen
            // and the extra. All lengths are big-endian 16-bit, and innerLen counts everything,
            // including its own 2 bytes.
            innerLen = ((block[dataOff++] << 8) & 0xFF00) | (block[dataOff++] & 0xFF);
            data.payloadLen = ((block[dataOff++] << 8) & 0xFF00) | (block[dataOff++] & 0xFF);
            dataSize = innerLen - 2 - 2;
            if (data.payloadLen < 0 || data.payloadLen > (64 * 1024) || data.payloadLen > block.length - 4) {
                throw new IOException("bad packet: decode payload error: " + data.payloadLen);
            }
            data.payload = new byte[data.payloadLen];
            System.arraycopy(block, 4, data.payload, 0, data.payloadLen);
            dataOff += data.payloadLen;
            dataSize -= data.payloadLen;
            // More than 2 bytes left means an extra section follows. A 10-byte payload with a
            // 5-byte extra gives innerLen 21, which leaves 21 - 4 - 10 = 7, and then 5 once
            // extraLen is read.
            if (dataSize > 2) {
                if (dataOff + 2 > block.length) {
                    throw new IOException("bad packet: extra error: block too short: " + block.length);
                }
                data.extraLen = ((block[dataOff++] << 8) & 0xFF00) | (block[dataOff++] & 0xFF);
                dataSize -= 2;
                if (data.extraLen < 0 || data.extraLen > (64 * 1024)) {
                    throw new IOException("bad packet: extra error: " + data.extraLen);
                }
                if (dataSize > 0) {
                    if (data.extraLen > block.length - dataOff) {
                        throw new IOException("bad packet: extra error: " + data.extraLen);
                    }
                    data.extra = new byte[data.extraLen];
                    System.arraycopy(block, dataOff, data.extra, 0, data.extraLen);
                    dataSize -= data.extra.length;
                    dataOff += data.extra.length;
                }
            }
            if (dataSize != 0) {
                // this should not happen ...
                FileLogger.info("remains in compressed/encrypted block: " + dataSize + ", total: " + innerLen + ", payload: " + data.payloadLen + ", extra; " + data.extraLen + ", block: " + block.length);
            }
        } else {
            // extra
            if ((data.flags & 0x08) == 0x08) {
                data.extraLen = readUnsignedShort(is);
                remainLen -= 2;
                if (data.extraLen < 0 || data.extraLen > (64 * 1024)) {
                    throw new IOException("bad packet: extra error: " + data.extraLen);
                }
                data.extra = new byte[data.extraLen];
                readFully(is, data.extra);
                remainLen -= data.extra.length;
            }
            
            // data
            if (remainLen < 0 || remainLen > (64 * 1024)) {
                throw new IOException("bad packet: remaind len error: " + remainLen);
            }
            // Example: packetLen 18 with a sequence and no extra leaves 12 here, so the payload is
            // 10 bytes.
            data.payloadLen = remainLen - 2;
            if (data.payloadLen < 0 || data.payloadLen > (64 * 1024)) {
                throw new IOException("bad packet: payload error: " + data.payloadLen);
            }
            data.payload = new byte[data.payloadLen];
            readFully(is, data.payload);
            remainLen -= data.payload.length;
        }
        
        // magic
        data.magic = (short)readUnsignedShort(is);
        remainLen -= 2;
        if (data.magic != 9999) {
            FileLogger.error("bad packet: bad magic: " + data.magic + ", expect=" + 9999 + ", " + data.toString());
            return null;
        }
        
        // save compressed/encrypted flags
        data.compressed = (data.flags & 0x20) == 0x20;
        data.encrypted = (data.flags & 0x10) == 0x10;
        
        // end of packet
        if (remainLen != 0) {
            // this should not happen ...
            FileLogger.error("warning: remaining: " + remainLen);
        }
        
        // finished
        return data;
    }
    
    /** Writes the frame into a DataOutput such as the channel's ByteSink. */
    public void write(final java.io.DataOutput out, PushCipher pushCipher) throws IOException {
        // Adapts the DataOutput to an OutputStream so that both entry points share one encoder.
        write(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }
        }, pushCipher);
    }

    /**
     * Encodes this frame after normalising it in place. A flagged extra that does not match
     * extraLen is dropped, and a missing or mismatched payload drops the extra as well. A frame
     * with no payload also loses its compress and encrypt flags and goes out as a control frame
     * carrying only sequence and/or ack. The call changes the frame's fields, including packetLen.
     */
    public void write(OutputStream os, PushCipher pushCipher) throws IOException {
        // must be pulse ?
        if (this.pulse) {
            // yes, pulse only
            writeUnsignedShort(os, 3);
            os.write(this.pulseValue);
            return;
        }
        
        // extra data and extra flag must contain or not contain or exactly match
        if ((this.flags & 8) == 8) {
            if (this.extra == null || this.extra.length != this.extraLen) {
                this.extra = null;
                this.extraLen = -1;
                this.flags &= ~8;
            }
        }
        
        // payload must == data length
        if (this.payload == null || this.payload.length != this.payloadLen) {
            this.payload = null;
            this.payloadLen = -1;
            
            // drop all extra data
            if (this.extra != null || (this.flags & 8) == 8) {
                this.extra = null;
                this.extraLen = -1;
                this.flags &= ~8;
                FileLogger.info("a packet without payload could not be sent, convert to pulse packet");
            }
        }
        
        // pure control packet
        if (this.payload == null) {
            // un-flag compressed and encrypted flags
            this.flags &= ~0x20;
            this.flags &= ~0x10;
        }
        
        // extract some flags (must after above flag force to false)
        boolean includeExtra = (this.flags & 0x08) == 0x08;
        boolean shouldCompress = (this.flags & 0x20) == 0x20;
        boolean shouldEncrypt = (this.flags & 0x10) == 0x10;
        
        byte[] block = null;
        // The block is built through a deflater over the cipher stream over a byte array, so data
        // is compressed first and encrypted second. read undoes this in reverse order.
        if (shouldCompress || shouldEncrypt) {
            // make output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream(32 * 1024);
            // wrap output with encryption stream ?
            OutputStream out = baos;
            // Each encrypted frame advances the cipher's digest: updateWriteDigest here and
            // updateReadDigest in read. Encrypted frames therefore have to pass through write and
            // read in the same order.
            if (shouldEncrypt && pushCipher != null) {
                try {
                    out = pushCipher.createEncryptingStream(out);
                } catch (Exception e) {
                    FileLogger.error("failed to encrypt packet");
                    throw new IOException("failed to encrypt packet", e);
                }
            }
            // wrap output with compression stream ?
            DeflaterOutputStream deflater = null;
            Deflater def = null;
            if (shouldCompress) {
                def = new Deflater(4, true);
                deflater = new DeflaterOutputStream(out, def);
                out = deflater;
            }
            // write all things in output
            int innerLen = 4 + this.payloadLen;
            if (includeExtra) {
                innerLen += 2 + this.extraLen;
            }
            writeUnsignedShort(out, innerLen);
            writeUnsignedShort(out, this.payloadLen);
            out.write(this.payload, 0, this.payloadLen);
            if (includeExtra) {
                writeUnsignedShort(out, this.extraLen);
                out.write(this.extra, 0, this.extraLen);
            }
            // flush and close the wrapping streams
            out.flush();
            // Closing finishes the deflate stream; the byte array is read only after this.
            out.close();
            if (def != null) {
                def.end();
            }
            // after close, update digest of encrypted block
            // to make sure write digest *synchronized* with read digest
            // strategy: each packet *sync*'s all digest info!!!
            if (shouldEncrypt && pushCipher != null) {
                pushCipher.updateWriteDigest();
            }
            // get output blocks
            block = baos.toByteArray();
        }
        
        // compute packet length
        this.packetLen = 4; // 2 bytes packet length + 2 bytes magic
        
        // sequence flag
        if ((this.flags & 0x02) == 0x02) {
            this.packetLen += 2;
        } else {
            // An unflagged sequence or ack is reset to -1 so the fields match what was sent.
            this.sequence = -1;
        }
        
        // ack flag
        if ((this.flags & 0x04) == 0x04) {
            this.packetLen += 2;
        } else {
            this.ackId = -1;
        }
        
        // compressed/encrypted
        if (shouldCompress || shouldEncrypt) {
            this.packetLen += block.length;
        } else {
            // extra flag
            if ((this.flags & 0x08) == 0x08) {
                if (this.extra == null || this.extra.length != this.extraLen) {
                    // drop bad extra
                    FileLogger.info("drop bad extra data ...");
                    this.extra = null;
                    this.extraLen = -1;
                    this.flags &= ~8;
                } else {
                    this.packetLen += 2 + this.extraLen;
                }
            } else {
                this.extra = null;
                this.extraLen = -1;
            }
            
            // data
            if (this.payload == null || this.payloadLen != this.payload.length) {
                // drop bad payload
                this.payload = null;
                this.payloadLen = -1;
            } else {
                this.packetLen += this.payloadLen;
            }
        }
        
        // write packet length
        this.packetLen += 2; // version and flags
        // packetLen is the total on the wire: 2 for the length, 2 for the magic, 2 for version and
        // flags, 2 each for sequence and ack, then the block, or 2 + extraLen plus the payload.
        // Example: a sequence, no extra and a 10-byte payload give 4 + 2 + 10 + 2 = 18.
        writeUnsignedShort(os, this.packetLen);
        
        // write version and flags
        int vf = 0;
        vf = ((this.version & 0x0F) << 12) | (this.flags & 0x0FFF);
        // Inside the block, read finds the extra section from innerLen, so the 0x08 bit is cleared
        // on the wire while this.flags keeps it.
        if (shouldCompress || shouldEncrypt) {
            // note: extra flag be cleared
            vf = ((this.version & 0x0F) << 12) | (this.flags & ~8 & 0x0FFF);
        }
        writeUnsignedShort(os, vf);
        
        // sequence flag
        if ((this.flags & 0x02) == 0x02) {
            writeUnsignedShort(os, this.sequence);
        }
        
        // ack flag
        if ((this.flags & 0x04) == 0x04) {
            writeUnsignedShort(os, this.ackId);
        }
        
        // compressed/encrypted
        if (shouldCompress || shouldEncrypt) {
            if (block != null && block.length > 0) {
                writeBytes(os, block);
            }
        } else {
            // extra flag
            if ((this.flags & 0x08) == 0x08) {
                writeUnsignedShort(os, this.extraLen);
                writeBytes(os, this.extra);
            }
            
            // data
            if (this.payload != null && this.payloadLen > 0) {
                writeBytes(os, this.payload);
            }
        }
        
        // be sure to write magic at end
        writeUnsignedShort(os, 9999);
    }
    
    /**
     * Reuses the most recently recycled frame or makes a new one. A pooled frame was already reset
     * by recycleFrame, and the caller hands it back through recycle.
     */
    public static Packet obtainFrame() {
        Packet pkt = null;
        synchronized (POOL) {
            if (!POOL.isEmpty()) {
                pkt = POOL.pollLast();
            }
        }
        if (pkt == null) {
            pkt = new Packet();
        }
        pkt.recycled = false;
        pkt.pulse = true;
        return pkt;
    }
    
    /*
    ========================================
    ======== Pool Manager Routines
    ========================================
    */
    
    static CircularDeque<Packet> POOL = new CircularDeque<Packet>();
}
