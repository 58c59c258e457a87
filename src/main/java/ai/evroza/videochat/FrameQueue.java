/*
 * Carries one peer's video stream in one of two roles, chosen by whether the peer address is the
 * local user's own. On the local user's own queue, enqueueNalu feeds NAL units to the send thread,
 * which FEC-encodes each unit into a packet group, sends it and keeps the group in groupMap so
 * that the nack thread's handleNack can resend packets and retune the repair rate from the peer's
 * loss reports. On a remote peer's queue, enqueuePacket feeds the same thread, which runs
 * recvLoop. There onPacket sorts packets into sequence-ordered groups in pendingGroups, decodes
 * the head group when it is complete and hands the unit to the FrameCallback. It also requests
 * resends for gaps and asks for I-frames after stalls, while PacketLossReporter periodically sends
 * loss counts back. The constructor, then start(), must run before enqueueing, and stop() ends the
 * loops; listLock guards pendingGroups and mapLock guards groupMap.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FrameQueue {
    /**
     * The peer's hid; compared with the manager's own hid to set isSelfQueue and copied into every
     * NackPacket this queue sends.
     */
    private String peerAddress = null;
    /**
     * International-number form of peerAddress, used in thread names and matched against each
     * incoming nack's converted peer in handleNack.
     */
    private String queueName = null;
    /**
     * Decides which queues start() creates and whether sendThread runs sendLoop or recvLoop;
     * nackThread does work only when this is true.
     */
    private boolean isSelfQueue = false;
    /**
     * Loop flag read by sendLoop, recvLoop and the nack thread; set by start() and cleared by
     * stop().
     */
    private boolean running = false;
    /**
     * Slot counters for the two three-entry rate histories, advanced on each type-2 nack that has
     * a nonzero send rate; movingAverage takes them modulo 3.
     */
    private int sendRateCursor;
    private int recvRateCursor;
    private Thread sendThread;
    /**
     * Created only for the local user's own queue, so enqueueNalu on a peer queue drops every
     * unit.
     */
    private CircularDeque<NalUnit> sendQueue;
    /**
     * mapLock guards groupMap and listLock guards pendingGroups; sendLock, recvLock and nackLock
     * serve only as wait/notify monitors for their queues.
     */
    private final Object mapLock = new Object();
    private final Object listLock = new Object();
    private final Object sendLock = new Object();
    private final Object recvLock = new Object();
    private final Object nackLock = new Object();
    /**
     * Per-report-cycle receive counters: totalPacketCount counts packets placed into groups, and
     * the other two add up per decoded group; PacketLossReporter zeroes all three every cycle.
     */
    private int totalPacketCount;
    private int recvPacketCount;
    private int shouldRecvPacketCount;
    private PacketLossReporter packetLossReporter;
    /**
     * Copied from callManager.isEnabled(); when true, loss reports carry no bitrate or rate fields
     * and type-2 handling falls to the count-based branches.
     */
    private boolean bypassFec = false;
    /**
     * Three-entry windows for movingAverage, holding our send rate and the peer's reported receive
     * rate.
     */
    private int[] sendRateHistory = new int[3];
    private int[] recvRateHistory = new int[3];

    /**
     * Thread that about every 2 seconds sends the peer a type-2 nack with the receive counters and
     * then zeroes them; start() creates it only for a peer queue on stream 20 with the "h264-fec2"
     * codec.
     */
    class PacketLossReporter extends Thread {
        /**
         * A flag separate from the outer running, so the reporter is stopped through stopReporting
         * alone.
         */
        private boolean running = false;
        private final Object lock = new Object();

        public PacketLossReporter(String name) {
            super(name);
        }

        public void startReporting() {
            // Set before start() so reportLoop does not see false and return at once.
            running = true;
            start();
        }

        public void stopReporting() {
            running = false;
            // The interrupt ends the 2-second wait; reportLoop's catch then clears running, so the
            // current pass still finishes (and may send one report) before the loop exits.
            interrupt();
        }

        @Override
        public void run() {
            try {
                reportLoop();
            } catch (Exception e) {
                Logger.errorWithThrowable("PacketLossReporter error", e);
                running = false;
            }
            Logger.info("PacketLossReporter quit!");
        }

        /**
         * Nothing notifies this private lock, so wait(2000) acts as a fixed 2-second period that
         * only an interrupt cuts short.
         */
        public void reportLoop() {
            while (running) {
                synchronized (lock) {
                    try {
                        lock.wait(2000);
                    } catch (InterruptedException e) {
                        Logger.info("InterruptedException");
                        running = false;
                    }
                }
                if (callManager == null) {
                    Logger.error("report packet loss while video call manager is NULL");
                    // Skips the counter reset at the bottom, so counts keep adding up until a
                    // manager is present.
                    continue;
                }
                // These outer diagnostic counters are zeroed once per report cycle.
                dropCount = 0;
                duplicateCount = 0;
                nackRequestCount = 0;
                // Without bypassFec a report is sent every cycle, even with zero packets; with
                // bypassFec only when packets arrived in the cycle.
                if (canReportLoss()) {
                    double estimatedBitrate = 0.0d;
                    if (!bypassFec) {
                        estimatedBitrate = RttEstimator.getInstance().estimateBitrate();
                    }

                    NackPacket nack = NackPacket.obtain();
                    nack.peer = peerAddress;
                    // type 2: packet loss report
                    nack.type = 2;
                    nack.received = recvPacketCount;
                    nack.due = shouldRecvPacketCount;
                    nack.total = totalPacketCount;
                    // Milliseconds since start(); every copy of this report carries the same
                    // value, so the peer's NackFilter acts on the first copy and drops the rest.
                    nack.timestamp = String.valueOf((int) (System.currentTimeMillis() - startTime));

                    if (!bypassFec) {
                        nack.elapsedTime = (int) estimatedBitrate;
                        nack.videoIndex = recvPacketRate;
                    }

                    callManager.sendNack(payloadType, nack.toJson());
                    // Extra copies number repeatRate/20 + 1 because the test is <=; for example a
                    // rate of 45 gives 45/20 = 2, so extraCount runs 0 to 2 and four reports go
                    // out in all.
                    int extraCount = 0;
                    int repeatRate = callManager.getRepairSymbolRate();
                    while (extraCount <= repeatRate / 20) {
                        callManager.sendNack(payloadType, nack.toJson());
                        extraCount++;
                    }
                    nack.recycle();
                }

                // Reset whether or not a report was sent, so each report covers about one 2-second
                // window.
                recvPacketCount = 0;
                shouldRecvPacketCount = 0;
                totalPacketCount = 0;
            }
        }
    }

    /**
     * Writes newVal into slot i % count and returns the integer mean of all slots, counting
     * unfilled zeros; for example the first call on {0,0,0} with 300 gives 300/3 = 100.
     */
    private int movingAverage(int[] arr, int count, int i, int newVal) {
        int k;
        arr[i % count] = newVal;
        int result = 0;
        for (k = 0; k < count; k++) {
            result += arr[k];
        }
        return result / count;
    }

    /**
     * Runs on sendThread for the local user's own queue; a null from takeNalu (interrupt, or
     * nothing after a wake-up) just rechecks running.
     */
    private void sendLoop() {
        while (running) {
            NalUnit frame = takeNalu();
            if (frame == null) {
                continue;
            }
            sendNalu(frame);
        }
    }

    /**
     * takePacket waits at most 200 ms, so running is rechecked at least that often on a peer
     * queue.
     */
    private void recvLoop() {
        while (running) {
            Packet packet = takePacket();
            if (packet != null) {
                onPacket(packet);
            }
        }
    }

    /**
     * Waits with no timeout while the queue is empty; only enqueueNalu's notify or stop()'s
     * interrupt wakes it.
     */
    private NalUnit takeNalu() {
        NalUnit result = null;
        if (sendQueue.isEmpty()) {
            synchronized (sendLock) {
                try {
                    sendLock.wait();
                } catch (InterruptedException e) {
                    Logger.info("FrameQueue send NALU interrupted");
                    return null;
                }
            }
        }
        // with a large backlog, drop units until an IDR/SPS/PPS unit is reached
        if (sendQueue.size() >= (60 * 7 / 15)) {
            while (!sendQueue.isEmpty()) {
                result = sendQueue.pollFirst();
                if (result != null) {
                    if ((result.type != 5)
                            && (result.type != 7)
                            && (result.type != 8)) {
                        result.release();
                        continue;
                    }
                    break;
                }
            }
        }
        if (result != null) {
            return result;
        } else {
            // Normal path: the oldest queued unit in FIFO order.
            return !sendQueue.isEmpty() ? sendQueue.pollFirst() : null;
        }
    }

    /**
     * Polls with a 20 ms timeout, so the nack loop rechecks running often even with no nacks
     * arriving.
     */
    private NackPacket takeNack() {
        if (nackQueue.isEmpty()) {
            synchronized (nackLock) {
                try {
                    nackLock.wait(20);
                } catch (InterruptedException e) {
                    Logger.info("FrameQueue send nack interrupted");
                    return null;
                }
            }
        }
        return !nackQueue.isEmpty() ? nackQueue.pollFirst() : null;
    }

    private Packet takePacket() {
        if (recvPacketQueue.isEmpty()) {
            synchronized (recvLock) {
                try {
                    recvLock.wait(200);
                } catch (InterruptedException e) {
                    Logger.info("FrameQueue get packet to process interrupted");
                    return null;
                }
            }
        }
        return !recvPacketQueue.isEmpty() ? recvPacketQueue.pollFirst() : null;
    }

    /**
     * Takes ownership of frame: it is either queued for sendThread or released here, so the caller
     * must not use it afterwards.
     */
    public void enqueueNalu(NalUnit frame) {
        if (frame == null) {
            return;
        }
        if (sendQueue == null) {
            Logger.error("Send NALU Queue is NOT ready. Queue:" + sendThread.getName() + ", drop data");
            frame.release();
            return;
        }
        // Before start() the thread is not alive, so units given too early are released with an
        // error log.
        if (sendThread.isAlive()) {
            sendQueue.addLast(frame);
            synchronized (sendLock) {
                sendLock.notify();
            }
            return;
        }
        Logger.error(sendThread.getName() + " is NOT start");
        frame.release();
    }

    /**
     * Must be called once after construction, since a Java Thread cannot be started twice; all
     * relative timers begin at the current time.
     */
    public void start() {
        Logger.info("FrameQueue:" + queueName + " start");

        long currentTimer = System.currentTimeMillis();
        startTime = currentTimer;
        lastPacketTime = currentTimer;
        frameDelay = currentTimer;
        lastIFrameAskTime = currentTimer;
        lastAdjustTime = currentTimer;

        // The own queue gets send and nack queues and a peer queue gets only the receive queue, so
        // each enqueue method works on only one kind of queue.
        if (isSelfQueue) {
            sendQueue = new CircularDeque<NalUnit>();
            nackQueue = new CircularDeque<NackPacket>();
        } else {
            recvPacketQueue = new CircularDeque<Packet>();
        }

        // Only stream 20 with the "h264-fec2" codec switches the codec to mode 2 with a zero
        // repair rate, starts the reporter on a peer queue and starts network statistics.
        if (streamId == 20) {
            CallOptions df = callManager.getCallOptions();
            if ((df != null) && (df.videoCodec.equals("h264-fec2"))) {
                fecCodec.fecMode = 2;
                fecCodec.setRepairRate(0);
                maxQueueSize = 60;

                recvPacketCount = 0;
                shouldRecvPacketCount = 0;
                totalPacketCount = 0;
                if (!isSelfQueue) {
                    packetLossReporter = new PacketLossReporter(PACKET_LOSS_REPORTER_NAME
                            + "@" + PhoneNumberHelper.hidToInternationalNumber(peerAddress));
                    packetLossReporter.startReporting();
                }
                callManager.startNetworkStat();
            }
        }

        Logger.info("FrameQueue:" + queueName + " start use fec:" + fecCodec.fecMode);

        // Set before the threads start so their loops do not exit at once; on a peer queue
        // nackThread returns immediately because its body requires isSelfQueue.
        running = true;
        sendThread.start();
        nackThread.start();
    }

    /**
     * Flushes first so queued units, packets and groups are released, then clears running and
     * interrupts both threads to end their waits; the threads are not joined.
     */
    public void stop() {
        if (packetLossReporter != null && packetLossReporter.isAlive()) {
            packetLossReporter.stopReporting();
        }
        flush();
        running = false;
        sendThread.interrupt();
        nackThread.interrupt();
    }

    /**
     * Frames waiting to be sent or decoded.
     */
    public int size() {
        // Counts groups in pendingGroups under listLock, and 0 when the list is absent.
        synchronized (listLock) {
            return pendingGroups == null ? 0 : pendingGroups.size();
        }
    }

    /**
     * Releases every pending group, sent group and queued item, and resets the receive state, so
     * the next packet starts a fresh sequence; stop() calls it, and so does onPacket after a long
     * run of late packets.
     */
    public void flush() {
        if (!(pendingGroups == null || pendingGroups.isEmpty())) {
            synchronized (listLock) {
                Iterator<FrameBuffer> ite = pendingGroups.iterator();
                while (ite.hasNext()) {
                    FrameBuffer f = ite.next();
                    if (f != null) {
                        f.recycle();
                    }
                    ite.remove();
                }
            }
        }
        if (!(groupMap == null || groupMap.isEmpty())) {
            synchronized (mapLock) {
                Iterator<Map.Entry<Short, FrameBuffer>> ite2 = groupMap.entrySet().iterator();
                while (ite2.hasNext()) {
                    FrameBuffer f = ite2.next().getValue();
                    if (f != null) {
                        f.recycle();
                    }
                    ite2.remove();
                }
            }
        }
        if (!(sendQueue == null || sendQueue.isEmpty())) {
            // swapWith moves the contents into a private deque, so the live queue is left empty at
            // once and the items are released from the copy.
            CircularDeque<NalUnit> tmpQueue = new CircularDeque<NalUnit>(sendQueue.size());
            sendQueue.swapWith(tmpQueue);
            while (!tmpQueue.isEmpty()) {
                NalUnit f = tmpQueue.pollFirst();
                if (f != null) {
                    f.release();
                }
            }
        }
        if (!(recvPacketQueue == null || recvPacketQueue.isEmpty())) {
            CircularDeque<Packet> tmpQueue = new CircularDeque<Packet>(recvPacketQueue.size());
            recvPacketQueue.swapWith(tmpQueue);
            while (!tmpQueue.isEmpty()) {
                Packet f = tmpQueue.pollFirst();
                if (f != null) {
                    f.recycle();
                }
            }
        }
        if (!(nackQueue == null || nackQueue.isEmpty())) {
            CircularDeque<NackPacket> tmpQueue = new CircularDeque<NackPacket>(nackQueue.size());
            nackQueue.swapWith(tmpQueue);
            while (!tmpQueue.isEmpty()) {
                NackPacket f = tmpQueue.pollFirst();
                if (f != null) {
                    f.recycle();
                }
            }
        }

        // With waitingIFrame set, onPacket discards everything until an I-frame; with
        // seqInitialized cleared, the next packet defines expectedSeq.
        waitingIFrame = true;
        lossScore = 0;
        smoothedLoss = 0;
        expectedSeq = 0;
        seqInitialized = false;
        outOfOrderStreak = 0;
        stableFrames = 1;

        recvPacketRate = 0;
        sendPacketRate = 0;
        recvCounter = 0;
        sentCounter = 0;
        lastSendRateTime = 0;
        lastRecvTime = 0;
        int i = 0;
        while (i < 3) {
            sendRateHistory[i] = 0;
            recvRateHistory[i] = 0;
            i++;
        }
        sendRateCursor = 0;
        recvRateCursor = 0;
    }

    /**
     * Called on sendThread with each decoded NAL unit; onPacket releases the unit itself only when
     * no callback is set.
     */
    public static interface FrameCallback {
        void onFrame(int streamId, NalUnit nalu);
    }

    private FrameCallback frameCallback;

    public void setFrameCallback(FrameCallback callback) {
        frameCallback = callback;
    }

    /**
     * Remembers the last 50 nack timestamps so that the repeated copies a peer sends of one nack
     * are handled once.
     */
    static class NackFilter {
        private CircularDeque<String> seen;

        private NackFilter() {
            seen = new CircularDeque<String>(50);
        }

        /**
         * Returns true when timestamp is already held; a new non-null one is appended and the
         * oldest dropped beyond 50, while a null is never stored.
         */
        boolean markSeen(String timestamp) {
            for (int i = 0; i < seen.size(); i++) {
                if (seen.get(i).equals(timestamp)) {
                    return true;
                }
            }
            if (timestamp != null) {
                seen.addLast(timestamp);
                if (seen.size() > 50) {
                    seen.pollFirst();
                }
            }
            return false;
        }
    }

    /**
     * Builds the state and both threads but starts nothing; stream 20 gets payload type 21, queue
     * size 60 and window 120, and any other stream gets 23, 30 and 60.
     */
    public FrameQueue(int streamType, int streamId, String peerNum) {
        peerAddress = peerNum;
        queueName = PhoneNumberHelper.hidToInternationalNumber(peerAddress);
        Logger.info("FrameQueue:" + queueName + ", stream:" + streamId + " create");

        this.streamId = streamId;
        this.streamKind = streamType;
        expectedSeq = (byte) 0;
        frameSeq = (byte) 0;
        seqInitialized = false;
        outOfOrderStreak = 0;
        lastIFrameAskTime = 0;
        frameDelay = 0;
        lastPacketTime = (long) 0;
        startTime = (long) 0;
        // The codec starts with symbol size 658 and a zero repair rate; start() may switch it to
        // mode 2.
        fecCodec = new FecCodec(SYMBOL_SIZE, 0);
        pendingGroups = new LinkedList<>();
        groupMap = new EntryLruMap();
        waitingIFrame = true;

        lossScore = 0;
        stableFrames = 0;
        smoothedLoss = 0;
        hasRttReport = false;
        nackSkipCount = 0;
        maxPacketSize = 480;

        dropCount = 0;
        duplicateCount = 0;
        nackRequestCount = 0;

        if (this.streamId == 20) {
            payloadType = 21;
            maxQueueSize = 60;
            maxWindowSize = 120;
        } else {
            payloadType = 23;
            maxQueueSize = 30;
            maxWindowSize = 60;
        }
        nackFilter = new NackFilter();

        callManager = VideoCallManager.getInstance();
        // peerNum must be non-null, since equals is called on it.
        isSelfQueue = peerAddress.equals(callManager.getSelfHid());
        bypassFec = callManager.isEnabled();

        recvPacketRate = 0;
        sendPacketRate = 0;
        recvCounter = 0;
        sentCounter = 0;
        lastSendRateTime = 0;
        lastRecvTime = 0;

        // Handles nacks only on the local user's own queue; an exception ends the thread for good
        // after recycling whatever is still queued.
        nackThread = new Thread(NACK_THREAD_NAME + "@" + queueName + "@" + streamId) {
            @Override
            public void run() {
                try {
                    if (isSelfQueue) {
                        while (running) {
                            NackPacket nack = takeNack();
                            if (nack != null) {
                                handleNack(nack);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (!(nackQueue == null || nackQueue.isEmpty())) {
                        CircularDeque<NackPacket> tmpQueue = new CircularDeque<NackPacket>();
                        tmpQueue.swapWith(nackQueue);
                        while (!tmpQueue.isEmpty()) {
                            tmpQueue.pollFirst().recycle();
                        }
                    }
                }
            }
        };

        // One thread plays both roles: it sends on the own queue and receives on a peer queue; an
        // exception ends it after releasing the queued items.
        sendThread = new Thread(SEND_THREAD_NAME + "@" + queueName + "@" + streamId) {
            @Override
            public void run() {
                try {
                    Logger.info("Queue:" + getName() + " is start. isSelfFrameQueue:" + isSelfQueue);
                    if (isSelfQueue) {
                        sendLoop();
                    } else {
                        recvLoop();
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("Run SendNaluThread Exception", e);
                    if (!(sendQueue == null || sendQueue.isEmpty())) {
                        CircularDeque<NalUnit> tmpIds = new CircularDeque<>();
                        tmpIds.swapWith(sendQueue);
                        while (!tmpIds.isEmpty()) {
                            tmpIds.pollFirst().release();
                        }
                        Logger.info("FrameQueue:" + getName() + " is going to quit");
                    }
                    if (!(recvPacketQueue == null || recvPacketQueue.isEmpty())) {
                        CircularDeque<Packet> tmpQueue = new CircularDeque<Packet>();
                        tmpQueue.swapWith(recvPacketQueue);
                        while (!tmpQueue.isEmpty()) {
                            tmpQueue.pollFirst().recycle();
                        }
                        Logger.info("FrameQueue:" + getName() + " is going to quit");
                    }
                }
            }
        };
    }

    /**
     * True when bypassFec is off; otherwise only when packets were counted in the current cycle.
     */
    private boolean canReportLoss() {
        if (!bypassFec) {
            return true;
        }
        if (totalPacketCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Encodes one unit into a packet group, sends it, stores the group for resends, advances
     * frameSeq and, every 3 seconds, reassesses loss for bitrate and FEC mode.
     */
    private void sendNalu(NalUnit frame) {
        if (frame == null) {
            Logger.error("send frame with NULL unit");
            return;
        } else if (frame.length == 0) {
            frame.release();
            Logger.error("send an empty NALU");
            return;
        }

        long currentTime = System.currentTimeMillis();
        frameDelay = currentTime - startTime;
        ArrayList<Packet> packetsToSend = fecCodec.encode(frame.data, frame.offset, frame.length,
                frameSeq, frame.nalType, frameDelay);
        // The unit is released right after encoding; nothing below uses it.
        frame.release();
        if (packetsToSend == null || packetsToSend.isEmpty()) {
            Logger.error("FEC encode return NULL or is an EMPTY list");
            return;
        }

        // Stored in groupMap under its frameSeq so that handleNack can resend its packets on
        // request.
        FrameBuffer group = FrameBuffer.obtain();
        group.packets = packetsToSend;
        group.frameSeq = frameSeq;
        group.resendTimes = 0;
        group.resendDate = currentTime;

        int rtt = callManager.getNetworkQuality();
        // Without a value in 1..799 the group keeps resendDelay from FrameBuffer.obtain().
        if (rtt > 0 && rtt < 800) {
            // Example: rtt 300 gives 0.01 + 0.1 = 0.11 s. Outside 0 to 800 the value from
            // FrameBuffer.obtain() stays.
            group.resendDelay = 0.01d + (((double) rtt) / 3000.0d);
        }

        for (Packet p : group.packets) {
            if (p != null && callManager != null) {
                byte[] buf = p.toBytes();
                callManager.sendVideoPacket(streamId, buf, 0, p.length + 11);
                sentCounter++;
            }
        }
        // For example 150 packets over 1500 ms gives 100 packets/s; on the first call
        // lastSendRateTime is 0, so the window spans the whole epoch and the rate comes out near
        // 0.
        if (currentTime - lastSendRateTime > 1000) {
            sendPacketRate = (int) (sentCounter * 1.0d * 1000.0d / (currentTime - lastSendRateTime));
            sentCounter = 0;
            lastSendRateTime = currentTime;
        }

        synchronized (mapLock) {
            if (groupMap != null) {
                groupMap.put(group.frameSeq, group);
            }
        }
        // frameSeq is a short and wraps from 32767 to -32768; the receiver compares sequences with
        // short-cast differences to survive this.
        frameSeq++;

        // Every 3 seconds, while no RTT report has arrived or with bypassFec, the level is based
        // on lossScore (one per resend request, plus 10 when 90 or more nacks are queued),
        // smoothed 4:1; for example smoothed 10 and score 5 give (40+5)/5 = 9, which is level 2 at
        // a repair rate of 60 or less.
        if (currentTime - lastAdjustTime > 3000) {
            if (!hasRttReport || bypassFec) {
                if (nackQueue != null && nackQueue.size() >= 90) {
                    lossScore += 10;
                }
                smoothedLoss = ((smoothedLoss * 4) + lossScore) / 5;
                lastAdjustTime = System.currentTimeMillis();
                // map the smoothed loss and repair rate to a level from 0 (good) to 5 (bad)
                if (smoothedLoss <= 20 && fecCodec.repairRate <= 80) {
                    if (smoothedLoss <= 15 && fecCodec.repairRate <= 70) {
                        if (smoothedLoss <= 10 && fecCodec.repairRate <= 60) {
                            if (smoothedLoss <= 5 && fecCodec.repairRate <= 50) {
                                if (smoothedLoss <= 2 && fecCodec.repairRate <= 40) {
                                    callManager.adjustBitrateForNack(0, payloadType);
                                } else {
                                    callManager.adjustBitrateForNack(1, payloadType);
                                }
                            } else {
                                callManager.adjustBitrateForNack(2, payloadType);
                            }
                        } else {
                            callManager.adjustBitrateForNack(3, payloadType);
                        }
                    } else {
                        callManager.adjustBitrateForNack(4, payloadType);
                    }
                } else {
                    callManager.adjustBitrateForNack(5, payloadType);
                }
            } else if (stableFrames == 0) {
                callManager.release();
            }

            // Mode 2 is fixed once start() sets it; otherwise any smoothed loss above 1 selects
            // mode 1.
            if (fecCodec.fecMode != 2) {
                if (smoothedLoss > 1) {
                    fecCodec.fecMode = 1;
                } else {
                    fecCodec.fecMode = 0;
                }
            }
            // Both scores start over for the next 3-second window.
            lossScore = 0;
            stableFrames = 0;
        }
    }

    /**
     * Sends a type-0 nack naming a group and its missing packet numbers; on the seventh ask it
     * adds an mtu (the largest received packet length) that the sender may use to shrink its
     * symbol size.
     */
    public void requestResend(short groupId, byte[] packetSeqs, int askForReSendTimes) {
        if (callManager == null) {
            Logger.debug("video call manger is NULL when request resend packets:" + peerAddress);
            return;
        }

        RttEstimator e = RttEstimator.getInstance();
        boolean networkCongestion = e.suddenlyDrop;

        nackRequestCount++;

        long currentTime = System.currentTimeMillis();
        long relativeTimestamp = currentTime - startTime;
        // Nothing is sent within the millisecond of start(), or when the clock reads earlier than
        // startTime.
        if (relativeTimestamp <= 0) {
            return;
        }

        NackPacket nack = NackPacket.obtain();
        nack.peer = peerAddress;
        // type 0: resend request
        nack.type = 0;
        nack.firstSeq = groupId;
        nack.packetSeqs = packetSeqs;
        nack.timestamp = String.valueOf((int) relativeTimestamp);

        if (askForReSendTimes == 7) {
            nack.mtu = this.maxPacketSize;
        } else {
            nack.mtu = 0;
        }

        callManager.sendNack(payloadType, nack.toJson());

        // In mode 2 the request is repeated repeatRate/20 + 1 extra times, for the same reason as
        // the loss report.
        if ((fecCodec != null) && fecCodec.fecMode == 2) {
            int overheadRate = 0;
            int repeatRate = callManager.getRepairSymbolRate();
            while (overheadRate <= (repeatRate / 20)) {
                callManager.sendNack(payloadType, nack.toJson());
                overheadRate++;
            }
        }

        nack.recycle();
    }

    /**
     * Reports the repair rate only in mode 2 and 0 otherwise.
     */
    public int getFecRate() {
        if (fecCodec.fecMode == 2) {
            return fecCodec.repairRate;
        }
        return 0;
    }

    /**
     * Takes ownership of p: it is queued for recvLoop or recycled here; the queue exists only on a
     * started peer queue.
     */
    public void enqueuePacket(Packet p) {
        if (p == null) {
            return;
        }

        if (recvPacketQueue == null) {
            Logger.error("FrameQueue:" + queueName + "is NOT ready, drop packet!!!");
            p.recycle();
            return;
        }

        // Raises the largest packet length seen, starting from 480, which requestResend sends as
        // mtu.
        maxPacketSize = Math.max(maxPacketSize, p.length);
        recvPacketQueue.addLast(p);
        recvCounter += 1;
        long currentTime = System.currentTimeMillis();
        // The receive rate uses the same one-second window as the send rate; this is the value the
        // reporter sends as videoIndex.
        if (currentTime - lastRecvRateTime > 1000.0d) {
            recvPacketRate = (int) ((((long) (recvCounter * 1000)) / (currentTime - lastRecvRateTime)));
            recvCounter = 0;
            lastRecvRateTime = currentTime;
        }
        synchronized (recvLock) {
            recvLock.notify();
        }
    }

    /**
     * Takes ownership of nack: it is queued for the nack thread or recycled here.
     */
    public void enqueueNack(NackPacket nack) {
        if (nack == null) {
            return;
        }

        if (nackQueue == null) {
            Logger.error("RecvVideoPacket Queue is NOT ready. FrameQueue:" + nackThread.getName() + ", drop packet!!!");
            nack.recycle();
            return;
        }
        // Once more than 100 are queued, the oldest is recycled for each new one, so at most 101
        // remain.
        if (nackQueue.size() > 100) {
            nackQueue.pollFirst().recycle();
            nackQueue.addLast(nack);
        } else {
            nackQueue.addLast(nack);
        }

        synchronized (nackLock) {
            nackLock.notify();
        }
    }

    /**
     * Runs on sendThread for a peer queue: validates, orders and groups each packet, decodes the
     * head group when it can, and manages gaps, resend requests and window overflow.
     */
    public void onPacket(Packet p) {
        if (p == null) {
            return;
        }

        if (!fecCodec.checkPacket(p)) {
            Logger.error("recv an invalid packet check by FEC");
            p.recycle();
            return;
        }

        if (!seqInitialized) {
            seqInitialized = true;
            expectedSeq = p.fseq;
        }

        // Short arithmetic keeps wraparound correct: expected 32767 and fseq -32768 give a
        // difference of 1.
        short seqDiff = (short) (p.fseq - expectedSeq);
        if (seqDiff < 0) {
            dropCount++;
            outOfOrderStreak++;

            // More than 50 late packets in a row, with this one over 50 behind, means the sender
            // restarted its numbering, so flush() lets the next packet set a new base.
            if (outOfOrderStreak > 50 && seqDiff < -50) {
                flush();
            }
            p.recycle();
            return;
        }
        outOfOrderStreak = 0;

        // More than 3 seconds without packets makes the pending groups stale; they are dropped and
        // decoding waits for an I-frame.
        if (lastRecvTime != 0 && System.currentTimeMillis() - lastRecvTime > 3000) {
            synchronized (listLock) {
                if (pendingGroups != null) {
                    Iterator it = pendingGroups.iterator();
                    while (it.hasNext()) {
                        FrameBuffer f = (FrameBuffer) it.next();
                        if (f != null) {
                            f.recycle();
                        }
                        it.remove();
                    }
                }
            }
            waitingIFrame = true;
        }
        lastRecvTime = System.currentTimeMillis();

        // While waiting, non-I-frame packets are discarded and I-frame requests go out at most
        // once per 200 ms; the first I-frame packet sets the new expectedSeq.
        if (waitingIFrame) {
            if (!p.isIFrame()) {
                if (System.currentTimeMillis() - lastIFrameAskTime > 200) {
                    Logger.debug("[VIDEO-RECV]FrameQueue:" + queueName
                            + " unable to get I frame exceed 200ms. Ask for I frame. currentFseq:"
                            + expectedSeq + ", in queue size:" + pendingGroups.size());
                    askForIFrame();
                }
                p.recycle();
                return;
            }
            expectedSeq = p.fseq;
            waitingIFrame = false;
        }

        if (!insertPacket(p)) {
            p.recycle();
            return;
        }

        totalPacketCount++;
        FrameBuffer groupToDecode = null;
        synchronized (listLock) {
            groupToDecode = pendingGroups.peekFirst();
        }
        // Only the head group is decoded, and only when it carries expectedSeq and is complete, so
        // at most one unit is delivered per arriving packet.
        if (groupToDecode != null && groupToDecode.frameSeq == expectedSeq && groupToDecode.isComplete()) {
            NalUnit unit = null;
            try {
                unit = fecCodec.decode(groupToDecode.packets);
            } catch (Exception e) {
                Logger.errorWithThrowable("FrameQueue:" + queueName + " fec decode error", e);
                // The packet stays in its group; a later arrival retries the decode.
                return;
            }

            if (unit != null) {
                shouldRecvPacketCount += groupToDecode.packetSum;
                // receivedNum -1 counts the group as fully received, using packetSum.
                if (groupToDecode.receivedNum == -1) {
                    recvPacketCount += groupToDecode.packetSum;
                } else {
                    recvPacketCount += groupToDecode.receivedNum;
                }
                if (frameCallback != null) {
                    frameCallback.onFrame(streamId, unit);
                } else {
                    Logger.error("video frame callback is NULL when nalu is ready");
                    unit.release();
                }
                expectedSeq++;
                synchronized (listLock) {
                    if (!pendingGroups.isEmpty()) {
                        pendingGroups.removeFirst().recycle();
                        groupToDecode = pendingGroups.peekFirst();
                    }
                }
            } else {
                // The group stays at the head, so the next packet triggers another decode attempt.
                groupToDecode.errorTries++;
            }
        }

        FrameBuffer lastGroup = null;
        synchronized (listLock) {
            lastGroup = pendingGroups.peekLast();
        }
        // The window holds while at most maxQueueSize groups wait and the newest is fewer than
        // maxQueueSize sequences ahead; otherwise the overflow branch below drops groups.
        if (pendingGroups.size() <= maxQueueSize &&
                (lastGroup == null || ((short) (lastGroup.frameSeq - expectedSeq) < maxQueueSize))) {

            // a gap before this packet: fill in placeholder groups and request missing packets
            if ((short) (p.fseq - expectedSeq) > 1 && pendingGroups.size() < (maxQueueSize * 3) / 4) {
                // Places an empty group for expectedSeq at the head so its missing packets can be
                // requested.
                if (groupToDecode == null || groupToDecode.frameSeq != expectedSeq) {
                    FrameBuffer frame = FrameBuffer.obtain();
                    frame.frameSeq = expectedSeq;
                    int rtt = callManager.getNetworkQuality();
                    if (rtt > 0) {
                        frame.resendTimeout = 0.02d + (((double) rtt) / 3000.0d);
                    }
                    synchronized (listLock) {
                        pendingGroups.addFirst(frame);
                    }
                }
                synchronized (listLock) {
                    int count = 0;
                    int i = 0;
                    int queueSize = pendingGroups.size();
                    // Checks the first min(25, size*2/3 + 1) groups, for example 7 of 9 or 25 of
                    // 40, adding placeholders so they run consecutively from expectedSeq, and
                    // requests resends for at most three groups that report missing packets.
                    int T = Math.min(25, ((queueSize * 2) / 3) + 1);
                    while (i < T && i < queueSize) {
                        FrameBuffer f = pendingGroups.get(i);
                        if (f.frameSeq != (short) (expectedSeq + i)) {
                            f = FrameBuffer.obtain();
                            int rtt = callManager.getNetworkQuality();
                            if (rtt > 0) {
                                f.resendTimeout = 0.02d + (((double) rtt) / 3000.0d);
                            }
                            f.frameSeq = (short) (expectedSeq + i);
                            pendingGroups.add(i, f);
                        }
                        if (count < 3) {
                            List<Byte> missingSeqs = f.getMissing();
                            if (!(missingSeqs == null || missingSeqs.isEmpty())) {
                                byte[] missingIds = new byte[missingSeqs.size()];
                                int idx = 0;
                                while (idx < missingSeqs.size()) {
                                    missingIds[idx] = missingSeqs.get(idx).byteValue();
                                    idx++;
                                }
                                requestResend(f.frameSeq, missingIds, f.askForResendTimes);
                                count++;
                            }
                        }
                        i++;
                    }
                }
            }
        } else {
            // Window overflow: the head is dropped, then each following group until one whose
            // isRaptorQ() is true, and decoding resumes there; if none remains, decoding waits for
            // an I-frame.
            FrameBuffer dropFrame = null;
            synchronized (listLock) {
                if (!pendingGroups.isEmpty()) {
                    pendingGroups.removeFirst().recycle();
                    for (dropFrame = pendingGroups.peekFirst();
                         dropFrame != null && !dropFrame.isRaptorQ();
                         dropFrame = pendingGroups.peekFirst()) {
                        pendingGroups.removeFirst().recycle();
                    }
                }
            }
            if (dropFrame != null) {
                expectedSeq = dropFrame.frameSeq;
            } else {
                waitingIFrame = true;
                askForIFrame();
            }
        }
    }

    /**
     * Walks backwards from the newest group: newer groups are skipped, a match takes the packet (a
     * refused add counts as a duplicate), and at an older group it.next() moves the cursor after
     * it so a new group is inserted there, keeping ascending order; with no older group, the new
     * group goes to the front.
     */
    private boolean insertPacket(Packet p) {
        boolean inserted;
        synchronized (listLock) {
            ListIterator<FrameBuffer> it = pendingGroups.listIterator(pendingGroups.size());
            inserted = false;
            // search from the newest group backwards for the packet's group
            while (it.hasPrevious()) {
                FrameBuffer f = it.previous();
                if (((short) (f.frameSeq - p.fseq)) > 0) {
                    continue;
                }
                if (f.frameSeq == p.fseq) {
                    if (!f.addPacket(p)) {
                        duplicateCount++;
                    }
                    inserted = true;
                }
                it.next();
                break;
            }
            if (!inserted) {
                FrameBuffer newGroup = FrameBuffer.obtain();
                int rtt = callManager.getNetworkQuality();
                if (rtt > 0) {
                    newGroup.resendTimeout = 0.02d + (((double) rtt) / 3000.0d);
                }
                newGroup.addPacket(p);
                it.add(newGroup);
            }
        }
        return true;
    }

    /**
     * Runs on the nack thread of the local user's own queue: it checks the sender, drops repeats
     * by timestamp and dispatches on type; every path recycles nack, and true means it was acted
     * on.
     */
    public boolean handleNack(NackPacket nack) {
        if (nack == null) {
            return false;
        }

        String toPhone = PhoneNumberHelper.hidToInternationalNumber(nack.peer);
        if (toPhone == null) {
            Logger.error("toPhone is NULL when receive nack");
            nack.recycle();
            return false;
        }

        if (!toPhone.equals(queueName)) {
            Logger.error("Receive other queue nack: me:" + queueName
                    + ", nack:" + toPhone);
            nack.recycle();
            return false;
        }

        if (!TextUtils.isEmpty(nack.timestamp) && nackFilter.markSeen(nack.timestamp)) {
            nack.recycle();
            return false;
        }

        // Type 0 resend request; each one adds to lossScore for the 3-second reassessment in
        // sendNalu.
        if (nack.type == 0) {
            lossScore++;
            synchronized (mapLock) {
                short fseq = nack.firstSeq;
                FrameBuffer f = groupMap.get(Short.valueOf(fseq));
                if (f != null) {
                    long currentTime = System.currentTimeMillis();
                    // Skipped once a group was resent 4 times, or while its last send is within
                    // resendDelay, for example within 110 ms for a delay of 0.11.
                    if (f.resendTimes >= 4 || currentTime - f.resendDate <= (long) (f.resendDelay * 1000.0d)) {
                        nackSkipCount++;
                        // After 4 resends and more than one skipped request, an mtu smaller than
                        // both the symbol size and the group's first psize becomes the new symbol
                        // size.
                        if (f.resendTimes >= 4 && nackSkipCount > 1 && nack.mtu != null && nack.mtu > 0) {
                            int mtu = nack.mtu;
                            if (!f.packets.isEmpty()) {
                                int psize = f.packets.get(0).psize;
                                if (fecCodec.symbolSize > mtu && psize > mtu) {
                                    fecCodec.symbolSize = mtu;
                                }
                            }
                        }
                    } else {
                        List<Byte> resend = new ArrayList(f.packets.size());
                        for (Packet p : f.packets) {
                            int tmpTotalPacketNum = nack.packetSeqs.length;
                            boolean needResend = false;
                            // a zero entry asks for every source packet
                            for (byte s : nack.packetSeqs) {
                                if (s == (byte) 0) {
                                    tmpTotalPacketNum = p.psum;
                                }
                                // Source packets have positive pseq; a listed number matches
                                // itself, and a 0 matches every source packet.
                                if ((s == (byte) 0 && p.pseq > (byte) 0) || p.pseq == s) {
                                    needResend = true;
                                    break;
                                }
                            }
                            // Repair packets (negative pseq) are resent down to
                            // -(n*99/(100-repairRate)); for example 3 requested packets at rate 50
                            // give 297/50 = 5, so pseq -1 to -4; a 0 entry sets n to the packet's
                            // psum.
                            if (needResend || (p.pseq < (byte) 0 && p.pseq > -((tmpTotalPacketNum * 99) / (100 - fecCodec.repairRate)))) {
                                byte[] buf = p.toBytes();
                                if (callManager != null) {
                                    callManager.sendPacket(streamId, buf, 0, p.length + 11);
                                    f.resendBytes += (long) (p.psize + 64);
                                    sentCounter++;
                                    resend.add(p.pseq);
                                }
                            }
                        }
                        // Counted even when no packet matched, so four requests exhaust a group.
                        f.resendTimes++;
                        f.resendDate = System.currentTimeMillis();
                    }
                }
            }
        } else if (nack.type == 1) {
            if (callManager != null) {
                callManager.forceIFrame(streamId);
            }
        } else if (nack.type == 2) {
            int totalNum = nack.received;
            int expectNum = nack.due;
            int totalNum2 = nack.total;
            Integer roundRTT = nack.elapsedTime;
            Integer videoReceived = nack.videoIndex;
            // videoIndex is the peer's receive rate; comparing it with our own send rate estimates
            // loss.
            if (videoReceived != null && !bypassFec) {
                int idx = sendPacketRate;
                int videoLR = callManager.getNetworkQuality();
                if (idx != 0) {
                    int interLR;
                    int sendAverage = movingAverage(sendRateHistory, 3, sendRateCursor, idx);
                    Integer videoReceived2 = Integer.valueOf(movingAverage(recvRateHistory, 3, recvRateCursor, videoReceived.intValue()));
                    sendRateCursor++;
                    recvRateCursor++;
                    int voiceLR = callManager.getNetworkState();
                    // For example a send average of 200 and a receive average of 180 give 0.10;
                    // with a voice figure of 20 the mean becomes (10+20)/2 = 15, or 0.15.
                    float videoLR2 = (float) ((float) Math.abs((sendAverage - videoReceived2.intValue()) * 100.0d / sendAverage) / 100.0d);
                    if (voiceLR != -1) {
                        videoLR2 = (float) ((float) ((videoLR2 * 100.0f + voiceLR) / 2.0d) / 100.0d);
                    }
                    if (videoLR > 0) {
                        // Network quality divided by 50, capped at 15; for example 300 gives 6.
                        interLR = videoLR / 50;
                        if (interLR > 15) {
                            interLR = 15;
                        }
                    } else {
                        interLR = 0;
                    }
                    // Continuing the example: 110*0.15 gives 16, then 15 + (16+6)*85/100 = 33; at
                    // a previous rate of 0 this jump sets the rate to 33 and forces an I-frame,
                    // and the smoothing below keeps (0*2... no, (33*2+33)/3 = 33.
                    int fec = (int) (110.0f * videoLR2);
                    // Values 3 to 5 pass unchanged, and a value below 3 survives only when interLR
                    // is at least 5.
                    if (fec < 0 || (fec < 3 && interLR < 5)) {
                        fec = 0;
                    } else if (fec > 5) {
                        fec = 15 + (((fec + interLR) * 85) / 100);
                    }
                    if (fec > 85) {
                        fec = 85;
                    }
                    if (fec > 30 && (fec > fecCodec.repairRate * 3 || fec > fecCodec.repairRate + 30)) {
                        fecCodec.repairRate = fec;
                        if (callManager != null) {
                            callManager.forceIFrame(streamId);
                        }
                    }
                    // Increases apply at once, while decreases move a third of the way: 2/3 old
                    // plus 1/3 new.
                    if (fec > fecCodec.repairRate) {
                        fecCodec.repairRate = fec;
                    } else {
                        fecCodec.repairRate = ((fecCodec.repairRate * 2) + fec) / 3;
                    }
                    if (fecCodec.repairRate < 5 && interLR < 5) {
                        fecCodec.repairRate = 0;
                    }
                    if (fecCodec.repairRate < 10 && interLR == 0) {
                        fecCodec.repairRate = 0;
                    }
                    if (callManager != null && DalvenoApplication.debugEnabled) {
                        callManager.appendDebugLog("VoiceLR:" + voiceLR + " VideoLR:" + ((int) (videoLR2 * 100.0f)) + " fecrate:" + fecCodec.repairRate + " rtt:" + videoLR);
                    }
                }
            } else if (totalNum2 == 0) {
                // A report with no packets lowers the rate by 5, with a floor of 0.
                if (fecCodec.repairRate > 0) {
                    fecCodec.repairRate -= 5;
                }
                if (fecCodec.repairRate < 0) {
                    fecCodec.repairRate = 0;
                }
            } else {
                // From counts: for example 90 received of 100 due gives 10*150/100 + 1 = 16; fewer
                // than 2 due gives 50, capped at 85; a rise applies at once, a fall only in steps
                // of 5.
                int ratePercent = -1;
                if (expectNum < 2) {
                    ratePercent = 50;
                } else if (expectNum == totalNum) {
                    ratePercent = 0;
                } else {
                    ratePercent = (((expectNum - totalNum) * 150) / expectNum) + 1;
                }
                if (ratePercent > 85) {
                    ratePercent = 85;
                }
                if (ratePercent > fecCodec.repairRate) {
                    fecCodec.repairRate = ratePercent;
                } else if (ratePercent < fecCodec.repairRate && fecCodec.repairRate > 0) {
                    fecCodec.repairRate -= 5;
                    if (fecCodec.repairRate < 0) {
                        fecCodec.repairRate = 0;
                    }
                }
            }
            if (!(callManager == null || !DalvenoApplication.debugEnabled || !bypassFec)) {
                callManager.appendDebugLog("Received packet loss data: " + queueName
                        + " --> " + toPhone + ", recv:" + totalNum + ", shouldRecv:" + expectNum + ", total:" + totalNum2 + ", repairRate:" + fecCodec.repairRate);
            }
            // Uses the peer's elapsedTime field as rtt; receiving it sets hasRttReport, which
            // stops the loss-score bitrate steps in sendNalu.
            if (!(roundRTT == null || bypassFec)) {
                hasRttReport = true;
                stableFrames++;
                int rtt = roundRTT.intValue();

                if (VideoCallManager.getInstance().getCallOptions().networkType == 1) {
                    if (fecCodec.repairRate > 25) {
                        fecCodec.repairRate = 10;
                    } else {
                        fecCodec.repairRate = 0;
                    }
                } else if (fecCodec.repairRate > rtt / 3) {
                    fecCodec.repairRate = (fecCodec.repairRate + (rtt / 3)) / 2;
                }
                // Under 150 the rate is pinned to 10 if above 25, or to 0, overriding the step
                // above.
                if (rtt < 150) {
                    if (fecCodec.repairRate > 25) {
                        fecCodec.repairRate = 10;
                    } else {
                        fecCodec.repairRate = 0;
                    }
                }
                // kilobits resent during the last 3 seconds
                int videoBitrate = 0;
                // Adds the kilobits of groups resent within the last 3 seconds (bytes*8/1024);
                // divided by 3 this is per second, for example 38400 bytes is 300 kbit and reports
                // 100.
                synchronized (mapLock) {
                    for (Map.Entry<Short, FrameBuffer> e2 : groupMap.entrySet()) {
                        e2.getKey();
                        FrameBuffer f = e2.getValue();
                        if (System.currentTimeMillis() - f.resendDate < 3000 && f.resendTimes > 0) {
                            videoBitrate = (int) (((long) videoBitrate) + ((f.resendBytes * 8) / 1024));
                        }
                    }
                }
                callManager.onPeerReport(rtt, fecCodec.repairRate, 21, videoBitrate / 3);
            }
        } else {
            Logger.error("UNKNOWN NACK TYPE received:" + streamId);
            nack.recycle();
            return false;
        }
        nack.recycle();
        return true;
    }

    /**
     * Drops all pending groups, sends a type-1 nack and sets waitingIFrame; in mode 2 it adds only
     * repeatRate/20 copies because the test is strict, for example 2 for a rate of 45.
     */
    public void askForIFrame() {
        Logger.info("askForIFrame for:" + queueName + ", type:" + streamId);
        synchronized (listLock) {
            for (FrameBuffer f : pendingGroups) {
                f.recycle();
            }
            pendingGroups.clear();
        }

        NackPacket p = NackPacket.obtain();
        p.peer = peerAddress;
        // type 1: I-frame request
        p.type = 1;
        p.timestamp = String.valueOf((int) (System.currentTimeMillis() - startTime));
        if (callManager != null) {
            callManager.sendNack(payloadType, p.toJson());
            if (fecCodec.fecMode == 2) {
                int overheadRate = 0;
                int repeatRate = callManager.getRepairSymbolRate();
                while (overheadRate < (repeatRate / 20)) {
                    callManager.sendNack(payloadType, p.toJson());
                    overheadRate++;
                }
            }
        } else {
            Logger.info("askForIFrame for: " + queueName + ", type:" + streamId + " while Manager is NULL");
        }

        p.recycle();
        // onPacket uses this time to limit its own I-frame requests to one per 200 ms.
        lastIFrameAskTime = System.currentTimeMillis();
        waitingIFrame = true;
    }

    /**
     * Looks up a sent group by its sequence under mapLock; null when the map is absent or has no
     * such entry.
     */
    public FrameBuffer getGroup(short seq) {
        if (groupMap == null) {
            return null;
        }

        synchronized (mapLock) {
            return groupMap.get(Short.valueOf(seq));
        }
    }

    private int streamId;
    private int streamKind;
    /**
     * Next sequence to decode on a peer queue; set from the first packet and again from each
     * awaited I-frame.
     */
    private short expectedSeq;
    /**
     * Next sequence assigned to an outgoing group; wraps as a short.
     */
    private short frameSeq;
    private int outOfOrderStreak;

    private boolean seqInitialized;

    /**
     * Base for every relative timestamp placed in nacks and passed to the encoder; set by start().
     */
    private long startTime;

    private long lastPacketTime;

    private long frameDelay;

    private VideoCallManager callManager;

    private CircularDeque<Packet> recvPacketQueue;

    private CircularDeque<NackPacket> nackQueue;
    private int recvPacketRate;
    private int sendPacketRate;
    private int recvCounter;
    private int sentCounter;

    /**
     * Receive groups kept in ascending sequence order by insertPacket and the gap filling; guarded
     * by listLock.
     */
    private LinkedList<FrameBuffer> pendingGroups;

    /**
     * Sent groups keyed by frameSeq, read by handleNack and getGroup; guarded by mapLock.
     */
    private EntryLruMap groupMap;

    private static final int SYMBOL_SIZE = 658;

    /**
     * While true, onPacket accepts only I-frame packets.
     */
    private boolean waitingIFrame;

    private Thread nackThread;
    private int payloadType;
    private FecCodec fecCodec;
    /**
     * Receive window length in groups: 60 on stream 20 and 30 otherwise.
     */
    private int maxQueueSize;
    private int maxWindowSize;

    private static final String NACK_THREAD_NAME = "FrameQueueNack";
    private static final String SEND_THREAD_NAME = "FrameQueueSend";
    private static final String PACKET_LOSS_REPORTER_NAME = "PacketLossReporter";

    private NackFilter nackFilter;

    private int dropCount;
    private int duplicateCount;
    private int nackRequestCount;
    private long lastRecvRateTime;
    private long lastSendRateTime;
    /**
     * Resend requests counted during the current 3-second window, plus 10 when the nack queue is
     * backed up; sendNalu smooths and resets it.
     */
    private int lossScore;
    private int stableFrames;
    private int smoothedLoss;
    private long lastAdjustTime;
    private boolean hasRttReport;
    private long lastIFrameAskTime;
    private long lastRecvTime;
    /**
     * Counts every skipped resend request; once it exceeds 1, an mtu can shrink the symbol size.
     */
    private int nackSkipCount;
    /**
     * Largest received packet length, starting at 480; sent as mtu on the seventh resend request.
     */
    private int maxPacketSize;
}
