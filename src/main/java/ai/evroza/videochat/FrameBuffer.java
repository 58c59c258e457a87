/*
 * Collects one frame's packets as they arrive, keeps them in pseq order, tracks which indexes
 * 1..psum are still missing, and paces resend requests. The first addPacket sets the frame number,
 * packet count, attribute and missing set from that packet. Later packets remove their index from
 * the set and, while no resend has been asked for, feed RttEstimator with their size and the
 * seconds since the previous packet. getMissing spaces its requests with a growing timeout.
 * Buffers are pooled through obtain and recycle, both of which return held packets to their pool.
 */
package ai.evroza.videochat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameBuffer {
    private static final ObjectPools.ObjectPool<FrameBuffer> pool = new ObjectPools.ObjectPool<>(64);

    /**
     * Takes a pooled buffer or makes one, then resets it, so callers always get cleared counters
     * and no packets.
     */
    public static FrameBuffer obtain() {
        FrameBuffer frame = pool.acquire();
        if (frame == null) {
            synchronized (FrameBuffer.class) {
                frame = new FrameBuffer();
            }
        }
        frame.reset();

        return frame;
    }

    /**
     * Sorted by pseq: negative repair packets first, data 1..psum next, parity 0x7F last; null
     * until the first packet arrives.
     */
    public ArrayList<Packet> packets;
    short frameSeq;
    short packetSum;
    byte extraAttribute;
    short resendTimes;
    /**
     * Resend requests made so far; getMissing stops after 8.
     */
    short askForResendTimes;
    /**
     * Time of the last request, or of reset; the next request waits resendTimeout seconds from
     * here.
     */
    long askForResendDate;
    long resendDate;
    /**
     * Seconds to wait before the next request: 0.2 at reset, growing by 1.5 per request to 0.3,
     * 0.45 and so on.
     */
    double resendTimeout;
    double resendDelay;
    long resendBytes;
    /**
     * Each unit raises the number of packets isComplete waits for by one.
     */
    byte errorTries;
    /**
     * -1 until the first resend request, then the number of data packets held at that moment.
     */
    short receivedNum;
    long lastTime;
    /**
     * Data indexes 1..psum not yet received; repair and parity pseq values are never in it.
     */
    HashSet<Byte> missingIndexes;

    public FrameBuffer() {
    }

    /**
     * missingIndexes is left as it is; the first addPacket replaces it.
     */
    public void reset() {
        this.frameSeq = 0;
        this.packetSum = 0;
        this.extraAttribute = 0;
        this.resendTimes = 0;
        this.askForResendTimes = 0;
        // Stamping the current time makes the first getMissing wait a full resendTimeout.
        this.askForResendDate = System.currentTimeMillis();
        this.resendDate = 0;
        this.resendTimeout = 0.2;
        this.resendDelay = 0.2;
        this.resendBytes = 0;

        if (this.packets != null) {
            for (Packet packet : this.packets) {
                packet.recycle();
            }
            this.packets.clear();
            this.packets = null;
        }

        this.errorTries = 0;
        this.receivedNum = -1;
        this.lastTime = 0;
    }

    /**
     * Fields are cleared on the next obtain, not here.
     */
    public void recycle() {
        if (this.packets != null) {
            for (Packet packet : this.packets) {
                packet.recycle();
            }
            this.packets.clear();
            this.packets = null;
        }

        pool.release(this);
    }

    @Override
    public String toString() {
        JSONObject data = new JSONObject();
        try {
            data.put("fseq", this.frameSeq);
            data.put("psum", this.packetSum);
            data.put("extraAttribute", this.extraAttribute);
            data.put("resendTimes", this.resendTimes);
            data.put("askForResendTimes", this.askForResendTimes);
            data.put("askForResendDate", this.askForResendDate);
            data.put("resendDate", this.resendDate);
            data.put("packetsSize", this.packets == null ? 0 : this.packets.size());
            data.put("errorTries", this.errorTries);
            data.put("receivedNum", this.receivedNum);
            data.put("resendDelay", this.resendDelay);
            data.put("resendBytes", this.resendBytes);

            return "Frame: " + data.toString();
        } catch (JSONException e) {
            Logger.errorWithThrowable("create frame json error", e);
            return "Frame:{}";
        }
    }

    /**
     * Stores packet in pseq order and returns true. Returns false for null or for a pseq already
     * held; such a packet is not stored and stays the caller's.
     */
    public boolean addPacket(Packet packet) {
        if (packet == null) {
            return false;
        }
        if (this.packets != null) {
            if (this.askForResendTimes == 0) {
                long now = System.currentTimeMillis();
                double delay = (now - this.lastTime) * 1.0 / 1000;
                this.lastTime = now;
                RttEstimator.getInstance().recordSample(packet.psize, delay);
            }
            // insert keeping the packets ordered by pseq
            ListIterator<Packet> it = this.packets.listIterator(this.packets.size());
            boolean inserted = false;
            while (it.hasPrevious()) {
                Packet p = it.previous();
                if ((short) (p.pseq - packet.pseq) <= 0) {
                    if (p.pseq == packet.pseq) {
                        return false;
                    }
                    // insert after p
                    it.next();
                    it.add(packet);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                it.add(packet);
            }
            // for repair packets, drop the oldest once more than psum + 3 are held
            if (packet.pseq < 0 && this.packets.size() > packet.psum + 3) {
                // Index 0 holds the lowest pseq, which here is a repair packet because the new
                // packet is negative.
                Packet removed = this.packets.remove(0);
                removed.recycle();
            }
            this.missingIndexes.remove(packet.pseq);
        } else {
            this.packets = new ArrayList<>();
            this.packets.add(packet);
            this.lastTime = System.currentTimeMillis();
            this.frameSeq = packet.fseq;
            this.packetSum = (short) packet.psum;
            this.extraAttribute = packet.mask;
            // Example: psum 3 with pseq 2 arriving first leaves {1, 3}; a repair packet arriving
            // first leaves {1, 2, 3}.
            this.missingIndexes = new HashSet<>(packet.psum);
            int i = 1;
            while (i <= packet.psum) {
                if (i != packet.pseq) {
                    this.missingIndexes.add((byte) i);
                }
                i++;
            }
        }
        return true;
    }

    /**
     * Repair and parity packets count too, e.g. psum 3 with two data packets and a parity counts
     * as complete.
     */
    public boolean isComplete() {
        return !(this.packets == null || this.packets.isEmpty()) &&
                (this.packets.size() >= this.packetSum + (short) this.errorTries);
    }

    /**
     * Returns the indexes to request again, or null while the timeout runs, after 8 requests, or
     * when nothing is missing. Each call past the timeout counts as a request and lengthens the
     * timeout, even when it then returns null.
     */
    public List<Byte> getMissing() {
        if (this.askForResendTimes > 7) {
            return null;
        }
        if (System.currentTimeMillis() - this.askForResendDate < this.resendTimeout * 1000) {
            return null;
        }
        this.askForResendTimes++;
        this.resendTimeout *= 1.5;
        this.askForResendDate = System.currentTimeMillis();
        // Before any packet has arrived, the list [0] is returned and receivedNum becomes 0.
        if (this.packets == null) {
            if (this.receivedNum == -1) {
                this.receivedNum = 0;
            }
            List<Byte> list = new ArrayList<>(1);
            list.add((byte) 0);
            return list;
        }
        List<Byte> list = new ArrayList<>(this.missingIndexes);
        if (list.size() > 0) {
            if (this.receivedNum == -1) {
                this.receivedNum = (short) (this.packetSum - list.size());
            }
            return list;
        }
        return null;
    }

    /**
     * True exactly when the first packet's attribute is flagged as an I-frame; no packet content
     * is examined.
     */
    public boolean isRaptorQ() {
        return Packet.Flags.isIFrame(this.extraAttribute);
    }
}
