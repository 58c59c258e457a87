/*
 * Converts datagram packets between a pooled in-memory form and wire bytes. Incoming bytes go
 * through decodeAndParse, which strips and undoes a two-byte XOR key prefix when one is present
 * and then hands the rest to parse. Outgoing packets go through toBytes, which picks a random key,
 * may AES-encrypt payload plus extra together, and then writes either the prefixed, masked layout
 * (encodeFull) or the bare layout (encodePlain). A 4-bit version and a 12-bit flag word decide
 * which optional header fields follow, so both encoders and parse must agree on those bits. The
 * AES key, seed, protocol version and XOR key table are static and shared by every packet, and
 * instances come from obtain() and go back through recycle().
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.evbenex.library.securestorage.xor.XorJNI;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable and reused through the pool, so no reference to one may be kept after
 * recycle().
 */
public class DataPacket {
    public InetAddress address;
    public int port;
    public InetSocketAddress remoteAddress;
    // a random xor key sharing no bit with this mask marks an unobfuscated packet
    public static int xorMask = 0xeff0;
    /**
     * When true, toBytes uses the prefixed, XOR-masked layout of encodeFull unless the caller asks
     * for compression.
     */
    public static boolean udpEncrypt = false;
    public static boolean udpCompress = false;
    /**
     * Shared by every packet; toBytes encrypts only when this key is non-empty, and parse decrypts
     * flag-0x40 bodies with it.
     */
    public static byte[] aesKey = null;
    /**
     * Mixed into every IV by buildIv, so sender and receiver need the same seed for decryption to
     * succeed.
     */
    public static String aesSeed = null;
    /**
     * Compared as a string in toBytes: encryption is considered only when this sorts after "1",
     * e.g. "2" or "1.1".
     */
    public static String protocolVersion = null;
    /**
     * Filled lazily from SpellDictionary and shared by the encode and decode paths so both mask
     * with the same table.
     */
    private static byte[] xorKeyTable;

    public int sendMode;
    /**
     * True while the instance sits in the pool; recycle checks it to catch a second recycle of the
     * same packet.
     */
    private boolean recycled = false;
    private boolean closed = false;
    private boolean pending = false;
    /**
     * Counts pooled and live instances: obtain adds one per new object and recycle subtracts one
     * when the pool is full.
     */
    private static int createdCount = 0;

    public byte version = 1;
    /**
     * Bit field: 0x1 string ids, 0x2 app id, 0x8 slices, 0x10 long from id, 0x20 long to id, 0x40
     * encrypted body; only the low 12 bits reach the wire.
     */
    public int flags = 0;
    public int type = 0;
    /**
     * -1 means unset; it is written only when flag 0x2 is set, which setAppId does.
     */
    public int appId = -1;
    public long fromId = 0;
    public long toId = 0;
    /**
     * When set, toBytes uses encodeFull even if udpEncrypt is false or compression was requested.
     */
    public boolean forceEncrypt = false;

    public final PacketBuffer payload = new PacketBuffer();
    public PacketBuffer extra = new PacketBuffer();
    /**
     * EncodedPackets held here belong to this packet; reset releases each of them.
     */
    public final CircularDeque<EncodedPacket> slices = new CircularDeque<>(10);
    public boolean checked = false;

    public int sequence = 1;


    /**
     * Reads the header fields in the order the encoders write them, fills a pooled packet and
     * returns it; version errors, undecryptable bodies and oversize payloads recycle the packet
     * before throwing. xorKey is the prefix value from decodeAndParse and only matters for the IV
     * of an encrypted body.
     */
    public static DataPacket parse(byte[] data, int offset, int dataLen, int xorKey) throws IOException {
        final DataPacket packet = DataPacket.obtain();
        final ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, dataLen);
        final DataInputStream si = new DataInputStream(bais);

        // The top 4 bits hold the version and the low 12 the flags, e.g. 0x100A gives version 1
        // with flags 0x0A (app id and slices).
        final int flagsAndVersion = si.readUnsignedShort() & 0xffff;
        packet.version = (byte) ((flagsAndVersion & 0xf000) >> 12);
        if (packet.version != 1) {
            final byte version = packet.version;
            packet.recycle();
            throw new IOException("bad packet: version error: " + version + ", expecting: 1");
        }

        packet.flags = flagsAndVersion & 0x0fff;
        packet.type = si.readByte() & 0xff;
        if (packet.hasAppId()) {
            packet.appId = si.readInt();
        }

        // Each id is read as a UTF string that may start with "+"; empty or non-numeric text
        // leaves the id at 0 instead of failing the packet.
        if (packet.hasStringAddress()) {
            final String fromField = si.readUTF();
            if (!TextUtils.isEmpty(fromField)) {
                try {
                    if (fromField.startsWith("+")) {
                        packet.fromId = Long.parseLong(fromField.substring(1));
                    } else {
                        packet.fromId = Long.parseLong(fromField);
                    }
                } catch (Throwable t) {
                    packet.fromId = 0L;
                    FileLogger.infoWithThrowable("bad from str: " + fromField, t);
                }
            } else {
                packet.fromId = 0L;
            }

            final String toField = si.readUTF();
            if (!TextUtils.isEmpty(toField)) {
                try {
                    if (toField.startsWith("+")) {
                        packet.toId = Long.parseLong(toField.substring(1));
                    } else {
                        packet.toId = Long.parseLong(toField);
                    }
                } catch (Throwable t) {
                    packet.toId = 0L;
                    FileLogger.infoWithThrowable("bad to str: " + toField, t);
                }
            } else {
                packet.toId = 0L;
            }
        }

        // Long ids are read after any string ids, so if both kinds of flag are set the long values
        // win.
        if (packet.hasFromId()) {
            packet.fromId = si.readLong();
        }

        if (packet.hasToId()) {
            packet.toId = si.readLong();
        }

        // encrypted body: payload and extra are sent together as one AES block
        if ((packet.flags & 0x40) != 0) {
            // Layout: 2-byte cipher length, then cipher text; once decrypted, a 2-byte payload
            // length, the payload, and the remaining bytes as extra.
            int available = si.available();
            if (available >= 2) {
                int msg_len = si.readUnsignedShort() & 0xffff;
                if (available < msg_len){
                    throw new IOException("Packet truncated. expect minimal remain: " + packet.payload.length + ", got: " + available);
                }
                byte[] payloadData = new byte[msg_len];
                final int readLen = si.read(payloadData, 0, msg_len);
                if (readLen != msg_len) {
                    throw new IOException("data is truncated: read=" + readLen + ", dataLen=" + msg_len);
                }
                byte[] plainData = null;
                try{
                    // The IV must be rebuilt from the same seed and key the sender used in
                    // toBytes, otherwise decryption fails and plainData stays null.
                    plainData = aesDecrypt(aesKey, buildIv(aesSeed, xorKey), payloadData);
                }catch (Exception e){
                    FileLogger.error("ENCRYPT_UDP decrypt error:" + e.toString());
                }
                if (plainData == null) {
                    packet.recycle();
                    throw new IOException("bad packet: could not decrypt body, length: " + msg_len);
                }
                if(plainData != null) {
                    if (plainData.length < 2) {
                        packet.recycle();
                        throw new IOException("bad packet: decrypted body too short: " + plainData.length);
                    }
                    int payload_len = toUnsignedShort(plainData[0], plainData[1]);
                    // The payload length must fit both the decrypted bytes after the 2-byte length
                    // and the 4096-byte payload buffer.
                    if (payload_len > plainData.length - 2 || payload_len > packet.payload.data.length) {
                        final int plainLen = plainData.length;
                        packet.recycle();
                        throw new IOException("bad packet: payload length " + payload_len + ", body length: " + plainLen);
                    }
                    System.arraycopy(plainData, 2, packet.payload.data, 0, payload_len);
                    packet.payload.length = payload_len;

                    // Whatever follows the payload is extra; fewer than 2 bytes cannot hold a
                    // slice length, so extra is reported empty.
                    int extra_len = plainData.length - 2 - packet.payload.length;
                    if(extra_len < 2) {
                        packet.extra.length = 0;
                        return packet;
                    }
                    if (extra_len > packet.extra.data.length) {
                        FileLogger.error("extra is too long: len=" + extra_len + ", type=" + packet.type);
                        // -1 marks the extra as unusable while the packet itself is still
                        // returned.
                        packet.extra.length = -1;
                        return packet;
                    }
                    System.arraycopy(plainData, payload_len + 2, packet.extra.data, 0, extra_len);
                    packet.extra.length = extra_len;
                    final byte[] edata = packet.extra.data;
                    int len = packet.extra.length;
                    int voff = 0, vlen;
                    byte d1, d2;
                    // Splits extra into slices, each a 2-byte big-endian length and that many
                    // bytes. Example: 00 03 a b c 00 01 d (8 bytes) yields slices "abc" and "d"
                    // and ends with voff 8, len 0. A zero length or one longer than what is left
                    // stops the loop, keeping the slices already found.
                    while (len > 2 && len + voff == packet.extra.length) {
                        d1 = edata[voff + 0];
                        d2 = edata[voff + 1];
                        vlen = (d1 << 8) & 0xFF00 | d2 & 0xff;
                        voff = voff + 2;
                        len -= 2;
                        if (vlen > len || vlen <= 0) {
                            FileLogger.error("error: sliceLen=" + vlen + ", len1=" + d1 + ", len2=" + d2);
                            break;
                        }
                        final EncodedPacket eb = EncodedPacket.obtain();
                        System.arraycopy(edata, voff, eb.data, 0, vlen);
                        eb.length = vlen;
                        packet.slices.addLast(eb);
                        voff = voff + vlen;
                        len -= vlen;
                    }

                }
                return packet;
            } else {
                // Fewer than 2 bytes after the header: the packet is returned with payload and
                // extra both marked -1.
                packet.payload.length = -1;
                packet.slices.clear();
                packet.extra.length = -1;
            }
            return packet;
        }

        int available = si.available();
        if (available >= 2) {
            // Plain body: a 2-byte payload length, the payload bytes, then all remaining bytes as
            // extra.
            packet.payload.length = si.readUnsignedShort() & 0xffff;
            if (available < packet.payload.length) {
                throw new IOException("Packet truncated. expect minimal remain: " + packet.payload.length + ", got: " + available);
            }
            // The payload buffer is fixed at 4096 bytes, so a larger declared length is rejected.
            if (packet.payload.length > packet.payload.data.length) {
                final int payloadLen = packet.payload.length;
                packet.recycle();
                throw new IOException("bad packet: payload length " + payloadLen + " exceeds buffer");
            }
            if (packet.payload.length > 0) {
                final int readLen = si.read(packet.payload.data, 0, packet.payload.length);
                if (readLen != packet.payload.length) {
                    throw new IOException("data is truncated: read=" + readLen + ", dataLen=" + packet.payload.length + ", type=" + packet.type);
                }
            } else {
                packet.payload.length = 0;
            }
        }

        // if has slices is accepted,  slices-len MUST be a valid value
        available = si.available();
        if (available >= 2) {
            // Extra has no length field of its own; it takes every remaining byte, up to the
            // 4096-byte buffer.
            if (available > packet.extra.data.length) {
                FileLogger.error("extra is too long: len=" + available + ", type=" + packet.type);
                packet.extra.length = -1;
                return packet;
            }
            packet.extra.length = si.read(packet.extra.data, 0, available);
            if (packet.extra.length != available) {
                FileLogger.error("extra is truncated: read=" + packet.extra.length + ", expected="
                        + available + ", type=" + packet.type);
                packet.extra.length = -1;
                return packet;
            }
            final byte[] edata = packet.extra.data;
            int len = packet.extra.length;
            int voff = 0, vlen;
            byte d1, d2;
            while (len > 2 && len + voff == packet.extra.length) {
                d1 = edata[voff + 0];
                d2 = edata[voff + 1];
                vlen = (d1 << 8) & 0xFF00 | d2 & 0xff;
                voff = voff + 2;
                len -= 2;
                if (vlen > len || vlen <= 0) {
                    FileLogger.error("error: sliceLen=" + vlen + ", len1=" + d1 + ", len2=" + d2);
                    break;
                }
                final EncodedPacket eb = EncodedPacket.obtain();
                System.arraycopy(edata, voff, eb.data, 0, vlen);
                eb.length = vlen;
                packet.slices.addLast(eb);
                voff = voff + vlen;
                len -= vlen;
            }
        } else {
            // Fewer than 2 trailing bytes means no extra; -1 marks it absent.
            packet.slices.clear();
            packet.extra.length = -1;
        }
        return packet;
    }

    /**
     * Gives each thread its own reusable ByteSink, so encoding allocates no writer after a
     * thread's first call.
     */
    static ThreadLocal<ByteSink> threadWriter = new ThreadLocal<ByteSink>();

    /**
     * Writes a 2-byte key slot, the header, the long ids and either the cipher text or the clear
     * payload and extra into eb. It then XOR-masks every byte after the slot, starting in the key
     * table at an offset derived from the packet length and xorKey. decodeAndParse repeats that
     * derivation with the same values to undo the mask.
     */
    EncodedPacket encodeFull(EncodedPacket eb, boolean isEncrypt, byte[] payloadData, int xorKey) throws IOException {
        ByteSink writer;
        synchronized (threadWriter) {
            writer = threadWriter.get();
            if (writer == null) {
                writer = new ByteSink();
                threadWriter.set(writer);
            } else {
                writer.reset();
            }
        }

        // Clears the string-id and long-id bits so that only the ids present in this packet are
        // flagged; string ids are never written in this layout.
        flags &= ~0x31;
        if (this.fromId > 0 || this.toId > 0) {
            if (this.fromId > 0) {
                flags |= 0x10;
            }
            if (this.toId > 0) {
                flags |= 0x20;
            }
        }

        if (isEncrypt) {
            // Tells parse that the body is one AES block rather than a separate payload and extra.
            flags |= 0x40;
        }

        writer.setBuffer(eb.data, 0, eb.data.length);
        // placeholder for the xor key prefix
        writer.writeShort(0);
        writer.writeShort((short) (((version & 0x0f) << 12) | (flags & 0x0fff)));
        writer.writeByte(this.type);

        if (this.hasAppId()) {
            writer.writeInt(this.appId);
        }

        if (this.hasFromId()) {
            writer.writeLong(this.fromId);
        }

        if (this.hasToId()) {
            writer.writeLong(this.toId);
        }

        if (isEncrypt) {
            // payloadData already holds the payload length, payload and extra, so extra is not
            // written again here.
            if (payloadData != null) {
                writer.writeShort(payloadData.length);
                writer.write(payloadData, 0, payloadData.length);
            } else {
                writer.writeShort(0);
            }
        } else {
            if (payload.length > 0) {
                writer.writeShort(payload.length);
                writer.write(payload.data, 0, payload.length);
            } else {
                writer.writeShort(0);
            }

            if (extra.length > 0) {
                writer.write(extra.data, 0, extra.length);
            }
        }
        eb.length = writer.getLength();
        writer.finish(eb.data);

        // The key goes in the clear into the first two bytes; decodeAndParse reads it back as the
        // prefix to find the mask start and the IV.
        final byte len1 = (byte) ((xorKey & 0xff00) >> 8);
        final byte len2 = (byte) (xorKey & 0xff);
        eb.data[0] = len1;
        eb.data[1] = len2;
        if (xorKeyTable == null) {
            xorKeyTable = SpellDictionary.copyDictionary();
        }
        final byte[] dict = xorKeyTable;
        // Both sides pass the full length including the 2-byte prefix, so the offsets match as
        // long as the datagram arrives unchanged.
        final int keyOfs = SpellDictionary.mixLength(eb.length, xorKey);
        XorJNI.xor(
                eb.data,
                2,
                eb.length - 2,
                dict,
                keyOfs,
                dict.length);
        eb.data[0] = len1;
        eb.data[1] = len2;
        return eb;
    }

    /**
     * Writes the header with no key prefix and no masking. Because decodeAndParse treats a leading
     * word that shares a bit with xorMask as a key, this form is only recognised when the flag
     * word has no masked bit set (version 1 and flags below 0x10).
     */
    EncodedPacket encodePlain(EncodedPacket eb) throws IOException {
        ByteSink writer;
        synchronized (threadWriter) {
            writer = threadWriter.get();
            if (writer == null) {
                writer = new ByteSink();
                threadWriter.set(writer);
            } else {
                writer.reset();
            }
        }

        writer.setBuffer(eb.data, 0, eb.data.length);
        // Ids are carried as "+id" strings under flag 0x1; the long-id bits are cleared because
        // this layout never writes long ids.
        flags &= ~0x31;
        if (this.fromId > 0 || this.toId > 0) {
            flags |= 1;
        }
        writer.writeShort((short) (((version & 0x0f) << 12) | (flags & 0x0fff)));
        writer.writeByte(this.type);

        if (this.hasAppId()) {
            writer.writeInt(this.appId);
        }

        if (this.hasStringAddress()) {
            // An id of 0 is sent as an empty string, which parse turns back into 0.
            writer.writeUTF(this.fromId > 0 ? "+" + this.fromId : "");
            writer.writeUTF(this.toId > 0 ? "+" + this.toId : "");
        }

        if (payload.length > 0) {
            writer.writeShort(payload.length);
            writer.write(payload.data, 0, payload.length);
        } else {
            writer.writeShort(0);
        }

        if (extra.length > 0) {
            writer.write(extra.data, 0, extra.length);
        }
        eb.length = writer.getLength();
        writer.finish(eb.data);
        return eb;
    }

    /**
     * The flag tests below read the bits that decide which optional fields parse expects and the
     * encoders write.
     */
    public boolean hasStringAddress() {
        return (flags & 1) == 1;
    }

    public boolean hasFromId() {
        return (flags & 0x10) == 16;
    }

    public boolean hasToId() {
        return (flags & 0x20) == 32;
    }

    public boolean hasAppId() {
        return (flags & 2) == 2;
    }

    public boolean hasSlices() {
        return (flags & 8) == 8;
    }

    public boolean hasPayload() {
        // A length of 0 or -1 (reset state) both count as no payload.
        return payload.length > 0;
    }

    // low performance method!
    @Deprecated
    public void setFromToStrings(final String from, final String to) {
        FileLogger.infoWithThrowable("low performance set addr used", new Throwable());
        if (!TextUtils.isEmpty(from)) {
            try {
                if (from.startsWith("+")) {
                    this.fromId = Long.parseLong(from.substring(1));
                } else {
                    this.fromId = Long.parseLong(from);
                }
            } catch (Throwable t) {
                this.fromId = 0L;
                FileLogger.infoWithThrowable("bad from str: " + from, t);
            }
        } else {
            this.fromId = 0L;
        }

        if (!TextUtils.isEmpty(to)) {
            try {
                if (to.startsWith("+")) {
                    this.toId = Long.parseLong(to.substring(1));
                } else {
                    this.toId = Long.parseLong(to);
                }
            } catch (Throwable t) {
                this.toId = 0L;
                FileLogger.infoWithThrowable("bad to str: " + to, t);
            }
        } else {
            this.toId = 0L;
        }
    }

    /**
     * Non-positive ids become 0, and the encoders leave out any id that is 0.
     */
    public void setFromTo(final long from, final long to) {
        if (from > 0) {
            this.fromId = from;
        } else {
            this.fromId = 0;
        }
        if (to > 0) {
            this.toId = to;
        } else {
            this.toId = 0;
        }
    }

    public void setAppId(int appId) {
        // Sets flag 0x2 as well, otherwise the encoders would not write the app id.
        flags |= 2;
        this.appId = appId;
    }

    public void addFlags(final int f) {
        flags = flags | f;
    }

    /**
     * Builds a type-19 packet whose payload is the sequence byte followed by the data, then packs
     * earlier queued buffers into extra with whatever room is left under maxPacketLen.
     */
    public static DataPacket obtainData(long from, long to, byte sequence, EncodedPacket dataBuffer, boolean extraFlag, CircularDeque<VoiceSessionManager.PacketBuffer> queue, int maxPacketLen, int maxArraySize, boolean markSliceLen, boolean encryptNds) {
        final DataPacket p = DataPacket.obtain();
        p.type = 19;
        if (from > 0 || to > 0) {
            p.setFromTo(from, to);
        }

        if (extraFlag) {
            p.addFlags(4);
        }

        p.setPayload(sequence, dataBuffer.data, 0, dataBuffer.length);

        if (queue != null && maxArraySize > 0 && !queue.isEmpty()) {
            // Room for extra is what the payload leaves of maxPacketLen; e.g. 1200 minus a
            // 201-byte payload leaves 999.
            int byteLeft = maxPacketLen - p.payload.length;
            p.fillExtra(sequence, queue, byteLeft, maxArraySize, markSliceLen);
        }

        return p;
    }

    public static DataPacket obtainFromStats(long from, long to, NetworkStats msg) {
        final DataPacket p = DataPacket.obtain();
        p.type = msg.type;
        if (from > 0 || to > 0) {
            p.setFromTo(from, to);
        }
        p.setData(msg.toBytes());
        return p;
    }

    public static DataPacket obtainFromUsePacket(long from, long to, UsePacket msg) {
        final DataPacket p = DataPacket.obtain();
        p.type = msg.type;
        // Unlike the sibling factories this tests for non-zero ids, but setFromTo still turns
        // negative ids into 0.
        if (from != 0 || to != 0) {
            p.setFromTo(from, to);
        }
        p.setData(msg.toBytes());
        return p;
    }

    public static DataPacket obtainFromDelayPacket(long from, long to, DelayPacket msg) {
        final DataPacket p = DataPacket.obtain();
        p.type = msg.type;
        if (from > 0 || to > 0) {
            p.setFromTo(from, to);
        }
        p.setData(msg.toBytes());
        return p;
    }

    public static DataPacket obtainBytes(long from, long to, int appId, int type,
                                         byte[] buffer, int off, int len) {
        final DataPacket p = DataPacket.obtain();
        p.type = type;
        p.setAppId(appId);
        if (from > 0 || to > 0) {
            p.setFromTo(from, to);
        }
        p.setDataRange(buffer, off, len);
        return p;
    }

    public static DataPacket obtainString(long from, long to, int appId, int type, final String data) {
        final DataPacket p = DataPacket.obtain();
        p.type = type;
        p.setAppId(appId);
        if (from > 0 || to > 0) {
            p.setFromTo(from, to);
        }
        // String.getBytes uses the platform default charset, while getPayloadString decodes as
        // UTF-8.
        p.setData(data.getBytes());
        return p;
    }

    public static DataPacket obtainFromMessage(long from, long to, BaseMessage msg) {
        final DataPacket p = DataPacket.obtain();
        p.type = msg.type;
        if (from > 0 || to > 0) {
            p.setFromTo(from, to);
        }
        p.setData(msg.toBytes());
        return p;
    }

    /**
     * Carries only ids; the payload is whatever length the obtained instance holds.
     */
    public static DataPacket obtainBasic(long from, long to) {
        final DataPacket p = DataPacket.obtain();
        p.version = 1;
        p.type = 0;
        p.setFromTo(from, to);
        return p;
    }

    /**
     * The payload becomes size + 1 bytes: the sequence byte at index 0, then the data.
     */
    public void setPayload(byte sequence, byte[] payloadBuffer, int offset, int size) {
        payload.length = size + 1;
        payload.data[0] = sequence;
        System.arraycopy(payloadBuffer, offset, payload.data, 1, size);
    }

    /**
     * Packs queued buffers into extra as entries of a 2-byte length, a marker byte, a sequence
     * byte and the data. With markSliceLen, flag 0x8 is set and the entries sit behind a 2-byte
     * total length, so parse stores the whole block as one slice and fetchSlices later splits it.
     * Without it, at most one entry is written and there is no outer length.
     */
    public void fillExtra(byte sequence, CircularDeque<VoiceSessionManager.PacketBuffer> queue, int byteLeft, int maxArraySize, boolean markSliceLen) {
        final PacketBuffer eb = this.extra;
        boolean hasSlices = markSliceLen;
        int size = queue.size();
        int vlen, remain = byteLeft, count = maxArraySize;
        if (!hasSlices) {
            eb.length = 0;
            count = 1;
        } else {
            eb.length = 2;
            flags |= 8;
        }
        // Stops at the byte budget, at maxArraySize entries, or at the end of the queue; a null
        // element clears the whole queue.
        for (int i = 0; remain > eb.length && count > 0 && size > i; i++) {
            count -= 1;
            VoiceSessionManager.PacketBuffer s = queue.get(i);
            if (s == null) {
                queue.clear();
                break;
            }
            // The entry length counts the marker and sequence bytes, so a 3-byte buffer gives an
            // entry length of 5.
            vlen = s.length + 2;
            // Each entry needs its 2 length bytes plus vlen, and must fit both the budget and the
            // 4096-byte extra buffer.
            if (eb.length + 2 + vlen > remain || eb.length + 2 + vlen > eb.data.length) {
                break;
            }
            eb.data[eb.length] = (byte) ((vlen & 0xff00) >> 8);
            eb.data[eb.length + 1] = (byte) (vlen & 0xff);
            eb.length += 2;
            eb.data[eb.length] = (byte) (s.marked ? 1 : 0);
            eb.length += 1;
            // earlier sequence numbers, counting down and wrapping below 0
            eb.data[eb.length] = (byte) (sequence - 1 - i);
            eb.length += 1;
            System.arraycopy(s.data, 0, eb.data, eb.length, s.length);
            eb.length += s.length;
        }
        if (hasSlices) {
            // The total excludes the 2-byte header. Example: one 3-byte buffer at sequence 10
            // gives 00 07 00 05 marker 09 d d d, with extra.length 9 and a total of 7.
            vlen = eb.length - 2;
            if (vlen > 2) {
                eb.data[0] = (byte) ((vlen & 0xff00) >> 8);
                eb.data[1] = (byte) (vlen & 0xff);
            } else {
                // A total of 2 or less means no entry fitted, because any entry takes at least 4
                // bytes, so extra is marked absent.
                eb.length = -1;
            }
        }
    }

    // copies the bytes into the packet's own payload buffer
    public void setData(byte[] buffer) {
        if (buffer == null) {
            throw new NullPointerException("buffer == null");
        }
        setDataRange(buffer, 0, buffer.length);
    }

    /**
     * Rejects negative values and ranges past the end of buffer; a length above the 4096-byte
     * payload buffer makes System.arraycopy throw.
     */
    public void setDataRange(byte[] buffer, int off, int len) {
        if (buffer == null) {
            throw new NullPointerException("buffer == null");
        }
        if (off < 0 || len < 0 || buffer.length < off + len) {
            throw new IllegalArgumentException();
        }
        payload.length = len;
        System.arraycopy(buffer, off, payload.data, 0, len);
    }

    /**
     * Holds up to 64 recycled instances; recycle drops any extra beyond that.
     */
    static CircularDeque<DataPacket> pool = new CircularDeque<>();

    /**
     * Takes the most recently recycled instance, or allocates one when the pool is empty.
     * Recording a creation stack each time lets finalize report where a leaked packet came from.
     */
    public static DataPacket obtain() {
        DataPacket r = null;
        synchronized (pool) {
            if (!pool.isEmpty()) {
                r = pool.pollLast();
            }
        }
        if (r == null) {
            r = new DataPacket();
            synchronized (DataPacket.class) {
                createdCount += 1;
            }
        }
        r.recycled = false;
        r.creationStack = new Throwable("create DataPacket stack");
        return r;
    }

    public static int getCreatedCount() {
        return createdCount;
    }

    /**
     * Synchronized on the instance so that concurrent recycles cannot both pass the recycled check
     * and add the same object to the pool twice.
     */
    public synchronized void recycle() {
        if (!this.recycled) {
            reset();
            recycled = true;

            synchronized (pool) {
                if (pool.size() < 64) {
                    pool.addLast(this);
                } else {
                    // An instance dropped instead of pooled is no longer counted, so createdCount
                    // tracks pooled plus live objects.
                    synchronized (DataPacket.class) {
                        createdCount -= 1;
                    }
                }
            }
        } else {
            FileLogger.errorWithThrowable("error: already recycled", new Exception());
        }
    }

    /**
     * Restores the state obtain callers rely on: flags 0, appId -1, payload and extra -1, sendMode
     * 4, and slices emptied with each buffer released.
     */
    private void reset() {
        recycled = true;
        closed = false;
        pending = false;
        forceEncrypt = false;
        version = 1;
        flags = 0;
        type = 0;
        appId = -1;
        fromId = 0;
        toId = 0;
        payload.length = -1;
        extra.length = -1;
        remoteAddress = null;
        address = null;
        port = -1;
        sendMode = 4;
        checked = false;
        sequence = 1;
        try {
            while(!this.slices.isEmpty()) {
                final EncodedPacket eb = this.slices.pollFirst();
                eb.release();
            }
        } catch (Throwable t) {
            this.slices.clear();
        }
    }

    Throwable creationStack;

    @Override
    protected void finalize() throws Throwable {
        if (!this.recycled) {
            if (DebugFlags.debug) {
                if (this.creationStack != null) {
                    FileLogger.errorWithThrowable("not recycled: " + this, this.creationStack);
                } else {
                    FileLogger.error("not recycled: " + this);
                }
            }
        }
        super.finalize();
    }

    /**
     * Decodes as UTF-8, falling back to the platform charset; returns null when there is no
     * payload.
     */
    public String getPayloadString() {
        String s;
        if (hasPayload()) {
            try {
                s = new String(payload.data, 0, payload.length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                s = new String(payload.data, 0, payload.length);
            }
        } else {
            s = null;
        }
        return s;
    }

    /**
     * Returns null for an empty payload or text that is not valid JSON; parse errors are
     * swallowed.
     */
    public JSONObject getPayloadJson() {
        final String data = getPayloadString();
        JSONObject obj = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                obj = new JSONObject(data);
            } catch (JSONException e) {

            }
        }
        return obj;
    }

    /**
     * Fills out with this packet's slices and returns how many were added. Without flag 0x8 the
     * first slice is moved out, so this packet no longer releases it. With the flag, slice 0 is
     * split into newly obtained buffers that the caller must release, while slice 0 stays here.
     */
    public int fetchSlices(CircularDeque<EncodedPacket> out) {
        out.clear();
        if (!hasSlices()) {
            if (!slices.isEmpty()) {
                final EncodedPacket eb = slices.pollFirst();
                if(eb != null) {
                    out.addLast(eb);
                    return 1;
                }
            }
            return 0;
        } else {
            final EncodedPacket block1 = slices.get(0);
            if (block1 != null && block1.length > 2) {
                final byte[] edata = block1.data;
                int len = block1.length;
                int voff = 0, vlen;
                byte d1, d2;
                // Same length-prefixed walk as in parse, run over the outer block; each result is
                // a marker byte, a sequence byte and the data.
                while (len > 2 && len + voff == block1.length) {
                    d1 = edata[voff + 0];
                    d2 = edata[voff + 1];
                    vlen = (d1 << 8) & 0xFF00 | d2 & 0xff;
                    voff = voff + 2;
                    len -= 2;
                    if (vlen > len || vlen <= 0) {
                        FileLogger.error("error: sliceLen=" + vlen + ", len1=" + d1 + ", len2=" + d2);
                        break;
                    }
                    final EncodedPacket eb = EncodedPacket.obtain();
                    System.arraycopy(edata, voff, eb.data, 0, vlen);
                    eb.length = vlen;
                    out.addLast(eb);
                    voff = voff + vlen;
                    len -= vlen;
                }
                return out.size();
            }
            return 0;
        }
    }

    /**
     * Returns null after logging if anything fails, having released the buffer it obtained, so
     * callers must check for null.
     */
    public EncodedPacket toBytes(boolean compress) {
        final EncodedPacket encodedPacket = EncodedPacket.obtain();
        try {
            final int rand = SpellDictionary.randomShort();
            int xorKey = rand;
            // Forces a bit inside xorMask so the receiver sees a key prefix; e.g. 0x0005 has no
            // masked bit and becomes 0x0015.
            if ((xorKey & xorMask) == 0) {
                xorKey |= 0x10;
            }
            boolean isEncrypt = !TextUtils.isEmpty(protocolVersion)
                    && protocolVersion.compareTo("1") > 0
                    && aesKey != null
                    && aesKey.length > 0;
            if (isEncrypt) {
                // extra.length may be -1 here, so a 9-byte payload with no extra totals 8 and
                // stays unencrypted.
                if (this.payload.length + this.extra.length <= 8) {
                    isEncrypt = false;
                }else{
                    // Only types 19, 20 and 22 are encrypted; every other type goes out clear.
                    switch (this.type) {
                        case 19:
                        case 20:
                        case 22:
                            break;
                        default:
                            isEncrypt = false;
                            break;
                    }
                }
            }
            byte[] payloadData = null;
            if (isEncrypt) {
                final byte[] pdata = this.payload.data;
                final byte[] edata = this.extra.data;
                // Plain text is a 2-byte payload length, the payload, then extra if present;
                // AES/CBC with PKCS5 padding rounds this up to the next multiple of 16, e.g. 30
                // bytes to 32 and 32 bytes to 48.
                byte[] plain = new byte[2 + this.payload.length + (this.extra.length > 0 ? this.extra.length : 0)];
                byte[] payload_len = new byte[]{(byte) ((this.payload.length & 0xff00) >> 8), (byte) (this.payload.length & 0xff)};
                System.arraycopy(payload_len, 0, plain, 0, payload_len.length);
                System.arraycopy(pdata, 0, plain, 2, this.payload.length);
                if (this.extra.length > 0) {
                    System.arraycopy(edata, 0, plain, 2 + this.payload.length, this.extra.length);
                }
                final byte sequence1 = (byte) ((xorKey & 0xff00) >> 8);
                final byte sequence2 = (byte) (xorKey & 0xff);
                // The IV sequence is the low 16 bits of xorKey, the same value the receiver reads
                // from the prefix.
                payloadData = aesEncrypt(aesKey, buildIv(aesSeed, toUnsignedShort(sequence1, sequence2)), plain);
            }
            // The cipher text reaches the wire only through encodeFull; encodePlain writes payload
            // and extra as they are.
            if ((udpEncrypt && !compress) || forceEncrypt) {
                encodeFull(encodedPacket, isEncrypt, payloadData, xorKey);
            } else {
                encodePlain(encodedPacket);
            }
            return encodedPacket;
        } catch (Throwable t) {
            encodedPacket.release();
            FileLogger.errorWithThrowable("error covert to bytes", t);
            return null;
        }
    }

    public AudioVolumeMessage toAudioVolume() {
        AudioVolumeMessage msg = null;
        if (this.payload.length > 0) {
            msg = AudioVolumeMessage.parse(this.payload.data, 0, this.payload.length);
        }
        return msg;
    }

    public TypedPacket getPayload() {
        return toTypedBody();
    }

    public AudioVolumeMessage getStatusMessage() {
        return toAudioVolume();
    }

    public VideoPacket getVideoPacket() {
        return toVideoPacket();
    }

    /**
     * Returns null when the payload is empty; otherwise the result is whatever VideoPacket.parse
     * gives.
     */
    public VideoPacket toVideoPacket() {
        VideoPacket msg = null;
        if (this.payload.length > 0) {
            msg = VideoPacket.parse(this.payload.data, 0, this.payload.length);
        }
        return msg;
    }

    /**
     * Fills the payload with a random string of the given size, as type 0.
     */
    public static DataPacket obtainText(int size) {
        final DataPacket p = DataPacket.obtain();
        p.type = 0;
        p.setData(SpellDictionary.randomString(size).getBytes());
        return p;
    }

    /**
     * Picks a parser by packet type; types 0, 10, 11, 19 and any unlisted type return null.
     */
    public TypedPacket toTypedBody() {
        TypedPacket vp = null;
        switch (this.type) {
            case 0:
                vp = null;
                break;
            case 1:
                vp = RegisterMessage.parse(this);
                break;
            case 2:
                vp = OuterTunnelMessage.parse(this);
                break;
            case 3:
                vp = InnerTunnelMessage.parse(this);
                break;
            case 4:
                vp = TurnInfoMessage.parse(this);
                break;
            case 5:
                vp = InnerTunnelAckMessage.parse(this);
                break;
            case 6:
                vp = PeerTunnelMessage.parse(this);
                break;
            case 7:
                vp = PeerTunnelAckMessage.parse(this);
                break;
            case 8:
                vp = SequencePacket.parse(this);
                break;
            case 10:
                vp = null;
                break;
            case 11:
                vp = null;
                break;
            case 19:
                vp = null;
                break;
            case 30:
                vp = NetworkStats.parse(this);
                break;
            case 31:
                    vp = DelayPacket.parse(this);
                break;
            case 32:
                    vp = TurnInfoAckMessage.parse2(this);
                break;
            case 33:
                    vp = UsePacket.parse(this);
                break;
            default:
                vp = null;
                break;
        }
        return vp;
    }

    @Override
    public String toString() {
        return "DataPacket: [" + "version:" + version + ", flag:" + flags + ", type:" + type + ", appId:" + appId
                + ", from:" + fromId + ", to:" + toId + "]";
    }

    /**
     * Fixed 4096-byte storage reused across pool cycles; length -1 marks it absent after reset.
     */
    public static class PacketBuffer {
        public final byte[] data = new byte[4096];
        public int length = 0;
    }

    /**
     * Private so that instances only come from obtain() and the pool.
     */
    private DataPacket() {
    }

    /**
     * Needs at least 2 bytes at offset. A leading word that shares a bit with xorMask is the key:
     * the bytes after it are unmasked in place in src and parsed with that key. Any other word is
     * the version and flag word of an unprefixed packet, parsed from offset with key 0.
     */
    public static DataPacket decodeAndParse(final byte[] src, int offset, int length) throws IOException {
        final int prefix = ((src[offset] & 0xff) << 8) | (src[offset + 1] & 0xff);
        if ((xorMask & prefix) != 0) {
            if (xorKeyTable == null) {
                xorKeyTable = SpellDictionary.copyDictionary();
            }
            final byte[] dict = xorKeyTable;
            final int keyOfs = SpellDictionary.mixLength(length, prefix);
            final int xorLen = XorJNI.xor(src, offset + 2, length - 2, dict, keyOfs, dict.length);
            // The native XOR returns how many bytes it processed; a short count means the packet
            // is dropped with a hex dump logged, and null is returned instead of an exception.
            if (xorLen != length - 2) {
                FileLogger.info("could not restore udps packet: offset=" + offset + ", len=" + length
                        + ", keyOffset=" + keyOfs
                        + ", xorResult=" + xorLen
                        + ", " + HexCodec.intToHex(prefix)
                        + " " + HexCodec.toHexString(src, offset, Math.min(length, 64)));
                return null;
            }
            return DataPacket.parse(src, offset + 2, length - 2, toUnsignedShort(src[offset], src[offset + 1]));
        } else {
            return DataPacket.parse(src, offset, length, 0);
        }
    }

    /**
     * Returns null on any failure, including an AES key length the cipher does not accept or an IV
     * that is not 16 bytes.
     */
    private static byte[] aesEncrypt(byte[] key, byte[] iv, byte[] plainData) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] encryptedbytes = cipher.doFinal(plainData);
            return encryptedbytes;
        } catch (Exception e) {
            FileLogger.error("ENCRYPT_UDP encrypt error: " + e.toString());
        }
        return null;
    }

    /**
     * Returns null on a wrong key, wrong IV or bad padding, which parse turns into an IOException.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] iv, byte[] encryptData) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] decryptedbytes = cipher.doFinal(encryptData);
            return decryptedbytes;
        } catch (Exception e) {
            FileLogger.error("ENCRYPT_UDP decrypt error: " + e.toString());
        }
        return null;
    }

    /**
     * Hashes "udpiv-<seed>-<sequence>" as UTF-8 and keeps the first 16 bytes as the AES IV. The
     * empty array returned on failure makes the later cipher init fail, so the AES call returns
     * null.
     */
    private static byte[] buildIv(String uniq, int sequence) {
        try {
            byte[] s = DigestUtil.sha1Raw(String.format(Locale.US, "udpiv-%s-%s", uniq, String.valueOf(sequence)).getBytes("UTF-8"));
            byte[] iv = new byte[16];
            System.arraycopy(s, 0, iv, 0, iv.length);
            return iv;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("ENCRYPT_UDP getIv error!", e);
            return new byte[]{};
        }
    }

    /**
     * Joins two bytes big-endian as an unsigned value, e.g. 0x12 and 0xF4 give 0x12F4, and 0xFF
     * 0xFF gives 65535 rather than -1.
     */
    private static int toUnsignedShort(byte data1, byte data2) {
        int high = (data1 & 0xff) << 8;
        int low = data2 & 0xff;
        return high | low;
    }

}
