/*
 * Splits a frame's bytes into numbered packets for sending and joins received packets back into a
 * NalUnit, with loss recovery chosen by fecMode: none, one XOR parity packet that can rebuild a
 * single lost piece, or RaptorQ repair symbols made and consumed through a native codec. In mode 2
 * encode always takes the RaptorQ path. decode takes it only when the first packet has the high
 * bit of timestamp set, which encodeRaptorQ sets only on repair packets; the bits below hold the
 * frame length that decodeRaptorQ sizes its decoder with. Packets come from Packet's pool, so each
 * failing path recycles what it built, and decode edits the list it is given.
 */
package ai.evroza.videochat;

import com.dalveno.video.DalvenoRaptorQ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FecCodec {

    /**
     * Target piece size in bytes; the piece count is dataLen / symbolSize + 1, so pieces come out
     * no larger than symbolSize until the cap of 126 pieces is reached.
     */
    int symbolSize = 658;
    /**
     * 1 appends one XOR parity packet per frame, 2 uses RaptorQ, and any other value sends the
     * pieces with no recovery data.
     */
    int fecMode = 0;
    /**
     * Percentage used only by encodeRaptorQ: 0 sends no repair packets and 100 asks for the
     * maximum of 127.
     */
    int repairRate = 0;
    /**
     * Scratch space, allocated on first need and reused across decodeRaptorQ calls, for padding
     * pieces shorter than the decoder's symbol size.
     */
    byte[] padBuffer;
    private DalvenoRaptorQ raptorQ = new DalvenoRaptorQ();

    public FecCodec(int symbolSize, int fecMode) {
        this.symbolSize = symbolSize;
        this.fecMode = fecMode;
    }

    /**
     * Values outside 0..100 are ignored and the previous rate stays.
     */
    public void setRepairRate(int rate) {
        if (rate >= 0 && rate <= 100) {
            repairRate = rate;
        }
    }

    /**
     * Requires psize minus 11 to lie in 1..1316 and to match the data length. Data packets must
     * match exactly, but the parity packet's length is a full unitSize while its psize gives the
     * last piece, so its length may exceed that value by 0..psum. Example: 1000 bytes in 3 pieces
     * gives unitSize 334 and a last piece of 332, a difference of 2.
     */
    boolean checkPacket(Packet p) {
        short plen = p.length;
        short pheadLen = (short) (p.psize - 11);
        if (pheadLen > 1316 || pheadLen < 1) {
            Logger.error("packet length is WRONG: plen:" + pheadLen);
            return false;
        }
        if (p.pseq == (byte)0x7F) {
            int diff = plen - pheadLen;
            if (diff < 0 || diff > p.psum) {
                Logger.error("check packet length is wrong: plen:" +
                        pheadLen + ", dataLen:" + plen);
                return false;
            }
        } else {
            if (plen != pheadLen) {
                Logger.error("packet length NOT Equals to dataLen: plen:" +
                        pheadLen + ", dataLen:" + plen);
                return false;
            }
        }
        return true;
    }

    /**
     * Splits dataLen bytes from offset into pieces of unitSize, with the last piece taking the
     * remainder. Example: symbolSize 658 and dataLen 1500 give 3 pieces of 500, and dataLen 1000
     * gives 2 pieces of 500. In mode 1 the returned list ends with one parity packet; a failed
     * copy returns null.
     */
    public ArrayList<Packet> encode(byte[] data, int offset, int dataLen, short frameSeq, byte attribute, long timeMillis) {
        if (this.fecMode == 2) {
            return encodeRaptorQ(data, offset, dataLen, frameSeq, attribute, timeMillis);
        }
        // pseq is one signed byte and 0x7F marks the parity packet: a larger frame gets larger pieces
        int packetNum = Math.min(dataLen / this.symbolSize + 1, 126);
        // With a single piece, mode 1 still splits the frame in two, so the parity packet always
        // covers at least two pieces.
        if ((this.fecMode == 1) && (packetNum == 1)) {
            packetNum = 2;
        }
        // Ceiling of dataLen / packetNum, so packetNum pieces of unitSize cover the whole frame.
        short unitSize = (short) (((dataLen - 1) / packetNum) + 1);
        int length = unitSize;
        // c collects the XOR of every piece; a shorter last piece leaves the tail of c unchanged,
        // as if that piece were padded with zeros.
        byte[] c = new byte[unitSize];
        if (this.fecMode == 1) {
            for (int i = 0; i < c.length; i++) {
                c[i] = 0;
            }
        }
        ArrayList<Packet> packets = new ArrayList<>(packetNum + 1);
        try {
            int i = 0;
            while (i < packetNum) {
                if (i == packetNum - 1) {
                    // Remainder after the full pieces, e.g. 1000 bytes split three ways at 334
                    // leaves 332.
                    length = (short) (dataLen - (packetNum - 1) * unitSize);
                }

                Packet packet = Packet.obtain();
                packet.psize = (short) (length + 11);
                packet.mask = attribute;
                // Keeps only the low 32 bits of timeMillis.
                packet.timestamp = (int) timeMillis;
                packet.fseq = frameSeq;
                // pseq runs 1..packetNum, at most 126, so it never reaches the parity marker.
                packet.pseq = (byte) (i + 1);
                packet.psum = (byte) packetNum;
                packet.length = (short) length;
                packet.offset = 0;
                System.arraycopy(data, offset + i * unitSize, packet.payload, packet.offset, length);
                packets.add(packet);
                if (this.fecMode == 1) {
                    for (int j = 0; j < length; j++) {
                        c[j] = (byte) (c[j] ^ data[offset + (i * unitSize) + j]);
                    }
                }
                i++;
            }
            if (this.fecMode == 1) {
                Packet p = Packet.obtain();
                // the parity packet's psize carries the length of the last data packet
                p.psize = (short) (length + 11);
                p.mask = attribute;
                p.timestamp = 0;
                p.fseq = frameSeq;
                p.pseq = (byte) 0x7F;
                p.psum = (byte) packetNum;
                // The parity holds a full unitSize of XOR even when the last piece is shorter.
                p.length = unitSize;
                p.offset = 0;
                System.arraycopy(c, 0, p.payload, p.offset, unitSize);
                packets.add(p);
            }
            return packets;
        } catch (IndexOutOfBoundsException e) {
            Logger.errorWithThrowable("FEC encode exception:", e);
            for (Packet packet : packets) {
                packet.recycle();
            }
            return null;
        }
    }

    /**
     * Joins the pieces of one frame, in list order, into a NalUnit, first rebuilding one lost
     * piece when a parity packet ends the list. The caller's list is changed: a rebuilt piece is
     * inserted and a trailing parity packet is removed and recycled, while the data packets stay
     * in the list. Returns null for a null or empty list, or when nothing but the parity remains.
     */
    public NalUnit decode(List<Packet> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        NalUnit unit = null;
        Packet first = list.get(0);
        // FrameBuffer.addPacket keeps negative repair pseq values at the front, so a list built
        // there starts with a repair packet whenever one has arrived.
        if (this.fecMode == 2 && (first.timestamp & 0x80000000) != 0) {
            return this.decodeRaptorQ(list);
        }
        try {
            Packet packet2 = list.get(list.size() - 1);
            if (packet2.pseq == (byte)0x7F) {
                // psum equal to the list size means psum - 1 data packets plus the parity, i.e.
                // exactly one piece missing. With none or several missing, the parity is just
                // dropped below and the pieces present are joined.
                if (packet2.psum == list.size()) {
                    int n = packet2.length;
                    byte[] data = new byte[n];
                    for (int i = 0; i < data.length; i++)
                        data[i] = 0;
                    Packet newPacket = null;
                    int j = 0;
                    // seq becomes the index of the first packet whose pseq breaks the run 1, 2,
                    // 3..., which is where the lost piece belongs. Example: pseq 1, 3 and parity
                    // give seq 1, and the XOR of piece 1, piece 3 and the parity yields piece 2.
                    // If every data piece is in place, the parity itself breaks the run and seq is
                    // the last index.
                    int seq = -1;
                    while (j < list.size()) {
                        Packet packet = list.get(j);
                        if (packet.pseq != (short)(j + 1) && seq == -1) {
                            seq = j;
                        }
                        for (int i = 0; i < packet.length; i++)
                            data[i] = (byte)(data[i] ^ packet.payload[i + packet.offset]);
                        j++;
                    }
                    if (seq != list.size() - 1) {
                        // the lost packet is not the last one
                        n = packet2.length;
                        newPacket = Packet.obtain();
                        Packet packet = list.get(0);
                        newPacket.length = (short) n;
                        newPacket.offset = 0;
                        newPacket.psize = packet.psize;
                        newPacket.mask = packet.mask;
                        newPacket.fseq = packet.fseq;
                        newPacket.pseq = (byte) seq;
                        newPacket.psum = packet.psum;
                        newPacket.timestamp = packet.timestamp;
                        System.arraycopy(data, 0, newPacket.payload, newPacket.offset, n);
                    } else {
                        // the lost packet is the last one
                        n = (short) (packet2.psize - 11);
                        newPacket = Packet.obtain();
                        Packet packet = list.get(0);
                        newPacket.length = (short) n;
                        newPacket.offset = 0;
                        newPacket.psize = packet.psize;
                        newPacket.mask = packet.mask;
                        newPacket.fseq = packet.fseq;
                        newPacket.pseq = (byte) seq;
                        newPacket.psum = packet.psum;
                        newPacket.timestamp = packet.timestamp;
                        System.arraycopy(data, 0, newPacket.payload, newPacket.offset, n);
                    }
                    // Inserting at seq restores pseq order and leaves the parity last, where the
                    // next step removes it.
                    list.add(seq, newPacket);
                }
                Packet p = list.remove(list.size() - 1);
                if (p != null)
                    p.recycle();
            }
            if (list.size() == 0) {
                return null;
            } else {
                int totalLength = 0;
                for (int i = 0; i < list.size(); i++) {
                    Packet packet = list.get(i);
                    totalLength += packet.length;
                }
                // Frames larger than the 51200-byte pooled buffer get an unpooled unit of exact
                // size.
                if (totalLength > 51200) {
                    unit = NalUnit.wrap(new byte[totalLength]);
                } else {
                    unit = NalUnit.obtain();
                }
                unit.offset = 0;
                Packet packet = list.get(0);
                if (Packet.Flags.isIFrame(packet.mask)) {
                    // refIdc is 1 for a mask flagged as an I-frame and 2 for anything else.
                    unit.refIdc = 1;
                } else {
                    unit.refIdc = 2;
                }
                // ready 2 is not 1, so writeStartCode will still write a start code into this
                // unit.
                unit.ready = 2;
                int offset = 0;
                for (int i = 0; i < list.size(); i++) {
                    Packet p = list.get(i);
                    if (p.length == 0)
                        continue;
                    System.arraycopy(p.payload, p.offset, unit.data, offset, p.length);
                    offset += p.length;
                }
                unit.seq = packet.fseq;
                unit.length = offset;
                // Sequence, timestamp and mask all come from the first packet in the list.
                unit.timeStamp = packet.timestamp;
                unit.nalType = packet.mask;
            }
        } catch (IndexOutOfBoundsException e) {
            // An index outside the list, a payload or the unit's buffer ends here; a half-built
            // unit is released and null is returned.
            Logger.infoWithThrowable("ERROR:", e);
            if (unit != null)
                unit.release();
            unit = null;
        }
        return unit;
    }

    /**
     * Feeds every packet in the list, source and repair alike, to a native RaptorQ decoder and
     * returns the recovered frame, or null on any failure. The symbol size comes from a packet's
     * psize and the frame length from the low 24 bits of its timestamp; every exit after the
     * decoder is created frees it.
     */
    public NalUnit decodeRaptorQ(List<Packet> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        Packet packet = list.get(0);
        // The last source piece has pseq equal to psum and may be shorter than the rest, so the
        // symbol size is taken from the next packet.
        if (packet.pseq == packet.psum) {
            if (list.size() > 1) {
                packet = list.get(1);
            } else {
                Logger.error("raptor decode: packets received error，unable to get symbol size");
                return null;
            }
        }
        int n = packet.psize - 11;
        // Repair packets from encodeRaptorQ hold the frame length in these bits; source packets
        // carry timestamp 0.
        int frameLen = packet.timestamp & 0x00FFFFFF;
        // The frame must fit in psum symbols, e.g. 1500 bytes against 3 symbols of 500.
        if (n < 1 || n > 1316 || frameLen > (packet.psum & 0xFF) * n) {
            Logger.error("raptor decode: invalid symbol size or frame length: " + n + ", " + frameLen);
            return null;
        }
        // The frame length goes above bit 24 and the symbol size into the low bits of a single
        // parameter.
        long codParam = ((long) frameLen) << 24;
        long dec = this.raptorQ.nativeRaptorQDec(5, codParam + (long) n, 0x01000101);
        // A zero handle means no decoder was created, so there is nothing to free.
        if (dec == 0) {
            Logger.error("raptor decode: Could not initialize decoder");
            return null;
        }
        for (Packet p : list) {
            byte[] data = p.payload;
            int padLength = this.raptorQ.nativeRaptorQSymbolSize(dec);
            long offset = 0;
            long length = p.length;
            // Pieces of another length, such as a short last source piece, are copied to padBuffer
            // and zero-filled up to the decoder's symbol size; for example, 332 bytes against 334
            // get two zero bytes.
            if (length != padLength) {
                if (padBuffer == null) {
                    padBuffer = new byte[1316];
                }
                if (length > 1316 || length < 0 || padLength > padBuffer.length) {
                    this.raptorQ.nativeRaptorQFree(dec, 0, null);
                    return null;
                }
                System.arraycopy(data, p.offset, padBuffer, 0, p.length);
                for (int i = p.length; i < padLength; i++) {
                    padBuffer[i] = 0;
                }
                data = padBuffer;
                length = padLength;
            } else {
                offset = p.offset;
            }
            // symbol index: source packets use pseq - 1, repair packets follow after psum
            int decIndex = (p.pseq < 0) ? (-p.pseq + p.psum - 1) : (p.pseq - 1);
            // decIndex retraces the encoder's symbol id. With k 3, the first repair packet has
            // pseq -1 and psum 3, giving 1 + 3 - 1 = 3, and source pseq 2 gives 1.
            int esi = this.raptorQ.nativeRaptorQId(decIndex, 0);
            if (!this.raptorQ.nativeRaptorQAddSymbolId(dec, data, offset, length, 5, esi)) {
                this.raptorQ.nativeRaptorQFree(dec, 0, null);
                return null;
            }
        }
        NalUnit unit;
        long bytes = this.raptorQ.nativeRaptorQBytes(dec);
        // The decoded length must lie in 0..frameLen before a buffer is chosen for it.
        if (bytes < 0 || bytes > frameLen) {
            Logger.error("raptor decode: invalid decoded length: " + bytes);
            this.raptorQ.nativeRaptorQFree(dec, 0, null);
            return null;
        }
        // The same threshold as in decode: above 51200 bytes the unit gets an exact-size unpooled
        // array.
        if (bytes > 51200) {
            unit = NalUnit.wrap(new byte[(int)bytes]);
        } else {
            unit = NalUnit.obtain();
        }
        unit.offset = 0;
        unit.length = (int)bytes;
        if (Packet.Flags.isIFrame(packet.mask)) {
            unit.refIdc = 1;
        } else {
            unit.refIdc = 2;
        }
        unit.seq = packet.fseq;
        unit.ready = 2;
        // The timestamp stays 0 because repair packets use that field for the frame length.
        unit.timeStamp = 0;
        unit.nalType = packet.mask;
        // The native decode must fill exactly bytes bytes; otherwise the unit is released.
        if (this.raptorQ.nativeRaptorQDecode(dec, unit.data, unit.offset, unit.length, 5) != bytes) {
            unit.release();
            this.raptorQ.nativeRaptorQFree(dec, 0, null);
            return null;
        } else {
            unit.type = unit.data[32] & 0x1F;
        }
        this.raptorQ.nativeRaptorQFree(dec, 0, null);
        return unit;
    }

    /**
     * Splits a frame into at least two source pieces like encode, each with timestamp 0, then,
     * when repairRate is not 0, appends RaptorQ repair packets from a native encoder. A failed
     * copy yields an empty list, while a native failure recycles all packets and yields null, so
     * callers must handle both.
     */
    public ArrayList<Packet> encodeRaptorQ(byte[] data, int offset, int dataLen, short frameSeq, byte attribute, long timeMillis) {
        ArrayList<Packet> packets = new ArrayList<Packet>();
        int packetSize = this.symbolSize;
        // pseq is one signed byte and 0x7F marks the parity packet: a larger frame gets larger pieces
        int packetNum = Math.min(dataLen / packetSize + 1, 126);
        if (packetNum == 1) {
            packetNum = 2;
        }
        int realPacketSize = ((dataLen - 1) / packetNum) + 1;
        int length = realPacketSize;
        for (int i = 0; i < packetNum; i++) {
            if (i == packetNum - 1) {
                length = dataLen - (packetNum - 1) * realPacketSize;
            }
            try {
                Packet packet = Packet.obtain();
                packet.offset = 0;
                packet.length = (short) length;
                packet.psize = (short) (length + 11);
                packet.mask = attribute;
                packet.timestamp = 0;
                packet.fseq = frameSeq;
                packet.pseq = (byte) (i + 1);
                packet.psum = (byte) packetNum;
                System.arraycopy(data, offset + i * realPacketSize, packet.payload, 0, length);
                packets.add(packet);
            } catch (IndexOutOfBoundsException e) {
                Logger.errorWithThrowable("encode by raptorQ exception", e);
                for (Packet p : packets) {
                    if (p != null) {
                        p.recycle();
                    }
                }
                packets.clear();
                return packets;
            }
        }
        if (this.repairRate == 0) {
            return packets;
        }
        // params[0] is the encoder handle for the calls below, and params[1] goes with it to
        // nativeRaptorQFree on every later exit.
        long[] params = this.raptorQ.nativeRaptorQEnc(1, data, offset, dataLen, realPacketSize, realPacketSize, 1000000);
        if (params == null) {
            Logger.error("raptor encode: Could not initialize encoder.");
            for (Packet p : packets) {
                p.recycle();
            }
            return null;
        }
        int error = this.raptorQ.nativeRaptorQPrecompute(params[0], 1, false);
        if (error != 0) {
            Logger.error("RaptorQ precompute error");
            this.raptorQ.nativeRaptorQFree(params[0], params[1], data);
            for (Packet p : packets) {
                p.recycle();
            }
            return null;
        }
        // k is the number of source symbols the encoder reports; it is compared with packetNum
        // only for the log line at the end.
        int k = this.raptorQ.nativeRaptorQSymbols(params[0], 0);
        int n = 0;
        if (this.repairRate > 0) {
            // Integer arithmetic: rate 20 with k 3 gives 40 * 3 / 80 = 1, plus 1 = 2 repair
            // packets; rate 50 with k 3 gives 210 / 50 = 4, plus 1 = 5.
            n = (this.repairRate >= 100) ? 127 : ((this.repairRate + 20) * k / (100 - this.repairRate)) + 1;
            if (n == 0) {
                n = 1;
            }
            // The cap keeps repair pseq values within -1..-127 of a signed byte.
            if (n > 127) {
                n = 127;
            }
        }
        int seq = 0;
        int max = (int) this.raptorQ.nativeRaptorQMaxRepair(params[0], 0);
        // Repair symbol ids run upward from k and stop at the encoder's max, even if n is not yet
        // used up.
        seq = k;
        while (n > 0 && seq < max) {
            n--;
            Packet packet = Packet.obtain();
            Arrays.fill(packet.payload, (byte) 0x00);
            if ((int) this.raptorQ.nativeRaptorQEncode(params[0], packet.payload, 0, realPacketSize, 1, seq, 0) == realPacketSize) {
                packet.offset = 0;
                packet.length = (short) realPacketSize;
                packet.psize = (short) (realPacketSize + 11);
                packet.mask = attribute;

                // repair packets carry the frame length with the high bit set
                packet.timestamp = 0x80000000 | dataLen;
                packet.fseq = frameSeq;
                // Symbol ids k, k+1, ... become pseq -1, -2, ...; decodeRaptorQ maps them back
                // using psum = k.
                packet.pseq = (byte) -(seq - k + 1);
                packet.psum = (byte) k;
                packets.add(packet);
            } else {
                Logger.error("raptor encode: Error in getting repair symbol");
                packet.recycle();
                for (Packet p : packets) {
                    p.recycle();
                }
                this.raptorQ.nativeRaptorQFree(params[0], params[1], data);
                return null;
            }
            seq++;
        }
        // A mismatch is only logged; the packets are still returned.
        if (k != packetNum) {
            Logger.error("SYM_FOR_BLK: {" + k + ", " + packetNum + "}");
        }
        // seq reaching max means the repair ids ran out, possibly before all n packets were made.
        if (seq == max) {
            Logger.info("NOTICE: maybe loss too much data:" + repairRate + ", repair:" + n);
        }
        this.raptorQ.nativeRaptorQFree(params[0], params[1], data);
        return packets;
    }
}
