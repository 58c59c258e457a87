/*
 * Receives the peer's encoded voice packets, puts them back in order and feeds the decoded frames
 * to playback, and bundles locally encoded frames for sending. onFrame and storeFrame file each
 * packet into a 256-entry slot ring keyed by its sequence byte. drainSlots plays the ring in
 * sequence order and skips gaps once too many packets wait, and decodeBundle splits each played
 * bundle into frames on playQueue. encodeAndSend does the reverse on the send side and hands each
 * bundle to the callback. reportStats, onStats and onRtt turn loss, ordering, flow and round-trip
 * figures into codec, reorder-depth and buffer settings. prepare must run before start3, and stop
 * undoes both; the shared state is mostly guarded by this object's monitor.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.dalveno.library.configurations.DeviceConfig;
import com.dalveno.library.jni.VoiceCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most entry points are synchronized on this instance. The ring, the counters and the adaptation
 * state are plain fields shared between the receive path, the stats tasks and the recorder and
 * player threads.
 */
public class JavaAudioVoiceSession implements EncoderControl {

    Random random = new Random();
    public static final int[] timeoutsMs =  {2500, 3000, };
    public static boolean aecDelayDebug = false;
    /**
     * Overwritten by aecListener with the debug extra of every intent it receives, whatever the
     * action.
     */
    static boolean aecDelayFlag = false;
    /**
     * Set to the formatted current time in prepare.
     */
    public String sessionId = "";
    /**
     * stop calls notifyAll on this lock and on recordLock, so any thread waiting on either one
     * wakes up during teardown.
     */
    final Object playLock = new Object();
    final Object recordLock = new Object();
    /**
     * Keeps the last AGC value and DC offset that stop reads from the codec, so prepare can
     * restore them in the next session.
     */
    final CachingPreferences prefs = ServiceLocator.getServiceSettings("dalveno.recorder");
    OpusEncoder codec = null;
    DeviceConfig deviceConfig = null;
    private String codecName;
    private int codecQuality;
    private int networkType;
    RecorderParams options = new RecorderParams();
    /**
     * recvQueue and eventQueue are only cleared and sized here. playQueue receives decoded frames
     * and empty silence packets for the playback side.
     */
    final CellAdapter<PcmBuffer> recvQueue = new CellAdapter<PcmBuffer>();
    final CircularDeque<EncodedPacket> playQueue = new CircularDeque<EncodedPacket>();
    final CircularDeque<PcmBuffer> eventQueue = new CircularDeque<PcmBuffer>();


    /**
     * Frames waiting to be bundled by encodeAndSend; pendingCount is the next free index and
     * pendingBytes sums each frame's length plus 2.
     */
    final EncodedPacket[] pendingPackets = new EncodedPacket[128];
    int pendingCount = 0;
    int pendingBytes = 0;
    /**
     * Stays true while every frame in the batch is 1 byte or shorter. This lets batches of silence
     * collect more frames before a bundle is sent.
     */
    boolean pendingFirst = true;
    boolean sessionActive = false;
    /**
     * Elapsed-realtime of the first accepted voice packet; 0 means none yet. reportStats stays
     * quiet for 3 s after it.
     */
    long firstVoiceTime = 0;

    VoiceSessionManager session = null;
    VoiceRecorder sender = null;
    VoicePlaybackThread receiver = null;
    AudioEncodingThread aecTuner = null;
    AecDelayDetectThread aecDetector = null;
    PlayerStatsSink callback = null;
    /**
     * Timestamps of the last peer stats and delay packets, used to ignore a repeat of the same
     * packet.
     */
    long lastPeerTs = -1;
    long lastRttTs = -1;

    /**
     * Set by fillGap and cleared by decodeBundle, so at most one forced skip happens between two
     * decoded bundles.
     */
    boolean     fillPending = false;
    /**
     * Indexed by the packet's unsigned sequence byte. headSlot is the last sequence played, -1
     * before any, and slotCount counts the filled slots.
     */
    final Slot[] slots = new Slot[256];
    int headSlot = -1;
    int slotCount = 0;
    /**
     * drainSlots skips a gap once more than reorderDepth (plus sideChannelLen) slots wait, and
     * storeFrame does so once more than reorderDepthMax wait. reportStats keeps reorderDepthMax at
     * reorderDepth + 1.
     */
    int reorderDepth = 1;
    int reorderDepthMax = 2;

    /**
     * Per-report window counters; reportStats turns them into percentages and zeroes most of them
     * after each report.
     */
    long lastReportTime = 0;
    long lastPeerNetTime = 0;
    long lastInBytes = 0;
    long lastOutBytes = 0;
    long lastJitterSum = 0;
    int playedCount = 0;
    int missingCount = 0;
    int skipCount = 0;
    int lateCount = 0;
    int queuedCount = 0;
    int maxQueued = 0;
    int noOooCount = 0;
    int dropCount = 0;

    int peerLoss = 0;
    int peerFlag = 0;
    int peerOoo = 0;
    int peerNetFlow = 0;
    NetworkStats peerStats = null;
    long decodeDelaySum = 0;
    int decodeDelayCount = 0;
    /**
     * Smoothed round trip in ms from onRtt; reportStats counts half of it as the network delay.
     */
    float rtt = 0;
    long lastRtt = -1;
    long minRtt = Long.MAX_VALUE;
    long maxRtt = Long.MIN_VALUE;
    /**
     * sideChannelLevel runs 0 to 9 and is stepped by adaptQuality. sideChannelAvg is a 1/50 moving
     * average of side-channel packets per frame, and sideChannelLen is that average rounded and
     * capped at 3.
     */
    int  sideChannelLevel = 0;
    long sideChannelSince = -1;
    float sideChannelAvg = 0;
    int  sideChannelLen = 0;
    boolean peerSideChannel = false;
    /**
     * Frame count of the last bundle that had no silence; it caps how many silence packets one
     * skipped sequence adds.
     */
    int maxBatch = 3;

    int normalFlowCount = 0;
    /**
     * Offset on options.quality, kept between -6 and 1 by adaptQuality and clamped so their sum
     * stays within 0..10.
     */
    int qualityDelta = 0;

    long startTime = 0;
    long jitterSum = 0;
    long extraSum = 0;
    /**
     * reportStats adapts reorder depth and quality only after this elapsed-realtime moment has
     * passed. prepare pushes it 10 hours out, extendDeadline sets it 2 s ahead and
     * triggerReportNow puts it in the past.
     */
    long nextReportDeadline = -1;
    /**
     * Silence packets queued since the last decoded bundle; both skip paths stop adding at 4.
     */
    int packetsInFlight = 0;

    /**
     * Loads the device config on the internal dispatcher thread, where a failure is only logged;
     * prepare fetches the same instance again.
     */
    public JavaAudioVoiceSession() {
        ThreadDispatcher.postToInternal(new Runnable() {
            @Override
            public void run() {
                try {
                    deviceConfig = DeviceConfig.getInstance();
                }catch (Throwable tr) {
                    FileLogger.infoWithThrowable("init failed for recorder", tr);
                }
            }
        });
    }

    @Override
    public synchronized boolean onFrame(int param, int flags, EncodedPacket data, CircularDeque<EncodedPacket> queue) {
        if (param == 0) {
            VoicePlaybackThread player = receiver;
            if (player != null) {
                player.flush();
            }
            return false;
        }
        if (!sessionActive || param != 19) {
            return false;
        }
        if (data == null) {
            return false;
        }
        // Logs, once per session, the time from session start to the first voice packet.
        if (firstVoiceTime == 0) {
            firstVoiceTime = SystemClock.elapsedRealtime();
            FileLogger.info("voice delay: " + (SystemClock.elapsedRealtime() - SessionManager.getInstance().state.sessionStart));
        }
        // With no side-channel packets, the average decays by 1/50 toward 0. For example, 3.0
        // falls to 2.94, which still gives a length of 3 because it is above 2.5, while 2.0 gives
        // (int)2.5 = 2.
        if (queue == null || queue.isEmpty()) {
            peerSideChannel = false;
            sideChannelAvg = (sideChannelAvg * 49 + 0) / 50;
            sideChannelLen = (sideChannelAvg > 2.5f ? 3 : (int)(sideChannelAvg + 0.5f));
            // Bit 4 of flags travels with the packet as the slot's flag, which decodeBundle later
            // reads as "two-byte length prefixes".
            return storeFrame((flags & 4) == 4, data);
        }
        boolean old = peerSideChannel;
        peerSideChannel = true;
        // This rescue runs only on the first side-channel packet while our level is 0, off network
        // type 1 and off cached 2G, and only when no peer stats arrived in the last 5 s. After
        // prepare lastPeerNetTime is -1, so that gap always counts as over 5 s.
        if (sideChannelLevel == 0 && !old) {
            long tt = SystemClock.elapsedRealtime();
            if (networkType != 1 && tt - lastPeerNetTime > 5000  && !NetworkMonitor.isCached2G()) {
                FileLogger.info("peer enabled SC while we lost network stat last 5 sec: rescue the link by enable side channel, network stat udp might be lost");
                ++sideChannelLevel;
                sideChannelSince = SystemClock.uptimeMillis();
                callback.onState(sideChannelLevel);
                // Quality is scaled down for side-channel mode as (q + 2) * 2 / 3; for example, q
                // = 7 gives 9 * 2 / 3 = 6.
                int q = ((options.quality + qualityDelta) + 2) * 2 / 3;
                if (codec != null) {
                    codec.setParam(257, q);
                }
            }
        }
        int i = 0;
        int n = queue.size();
        // Side-channel packets are stored from the last to the first. Packets of 2 bytes or less
        // carry no payload and are skipped.
        for (i = n - 1; i >= 0; --i) {
            EncodedPacket qp = queue.get(i);
            if (qp == null || qp.length <= 2) {
                FileLogger.info("error: wrong data");
                continue;
            }
            // Byte 0 marks a recovery bundle. Setting flags to 1 tells storeFrame and decodeBundle
            // that the sequence byte sits at offset 1.
            boolean sideChannel = (qp.data[0] == 1);
            qp.flags = 1;
            storeFrame(sideChannel, qp);
        }

        // The moving average takes in how many side-channel packets came with this frame. For
        // example, avg 0 with n = 3 gives 0.06.
        sideChannelAvg = (sideChannelAvg * 49 + n) / 50;
        sideChannelLen = (sideChannelAvg > 2.5f ? 3 : (int)(sideChannelAvg + 0.5f));
        return storeFrame((flags & 4) == 4, data);
    }

    /**
     * data.flags holds the offset of the sequence byte inside data.data, and the bundle body
     * follows that byte. A packet whose offset falls outside its length or buffer is counted as a
     * drop and released.
     */
    private boolean storeFrame(boolean recovery, EncodedPacket data) {
        synchronized (this) {
            if (data.data == null || data.flags < 0 || data.flags >= data.length || data.flags >= data.data.length) {
                FileLogger.info("error: bad frame offset, dropped");
                ++dropCount;
                data.release();
                return true;
            }
            final int seq = ((int)(data.data[data.flags])) & 0xff;
            // A signed byte difference compares sequences across the 255-to-0 wrap. With head 250
            // and seq 3, 3 - 250 = -247 becomes byte 9, so the packet is ahead and kept. With head
            // 10 and seq 5 the difference is -5, so the packet is late and dropped. Before the
            // first play (head -1) every packet is kept.
            boolean out =
                    (headSlot == -1)? false : ((byte)(seq - headSlot) <= 0);
            if (!out) {
                Slot slot = slots[seq];
                // A second packet with the same sequence while the first still waits is dropped.
                if (slot.isFull()) {
                    ++ dropCount;
                    data.release();
                    return true;
                }
                // This nested lock on the same monitor is already held, so it adds nothing to the
                // outer block.
                synchronized (this) {
                    slot.put(recovery, data);
                    ++ slotCount;
                }
                if (maxQueued < slotCount) {
                    maxQueued = slotCount;
                }
                // Once more packets wait than reorderDepthMax plus sideChannelLen, the head jumps
                // over every empty slot in front of the next filled one, and each empty slot
                // counts as missing and skipped. The loop always ends because the slot just filled
                // stays full. For example, depth max 2 with len 0 and 3 waiting forces the jump.
                if (slotCount > reorderDepthMax + sideChannelLen) {
                    int p = headSlot;
                    while (true) {
                        // The cast through byte turns head -1 into -1, so the next index is 0; 255
                        // wraps to 0 through the mask.
                        int i = ((((int) (byte) headSlot) + 1) & 0xff);
                        Slot slot2 = slots[i];
                        if (slot2.isFull()) {
                            break;
                        }
                        headSlot = i;
                        ++ missingCount;
                        ++ skipCount;

                    }
                }
                // After storing, the ring is played forward from the head; see drainSlots.
                drainSlots(seq);
                // Every eighth sequence number posts a stats pass to the dispatcher. reportStats
                // itself runs at most once per 3 s, so most of these posts return early.
                if (((0xff & seq) % 8) == 0) {
                    ThreadDispatcher.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (sessionActive) {
                                    reportStats();
                                }
                            } catch (Throwable tr) {
                                FileLogger.infoWithThrowable("error send network stats", tr);
                            }
                        }
                    });
                }
            } else {
                ++dropCount;
                data.release();
            }
            return true;
        }
    }

    /**
     * Plays filled slots in order from head + 1 and stops at the first gap once anything has
     * played. If nothing played and more than reorderDepth + sideChannelLen packets wait, it skips
     * exactly one missing sequence, queues silence for it and tries again. myseq is not read.
     */
    private synchronized void drainSlots(int myseq) {
        // skipped: a missing slot was skipped in this pass; idle: nothing has been played yet
        boolean skipped = false;
        boolean idle = true;
        while (true) {
            int idx = (((int)(byte)headSlot) + 1) & 0xff;
            Slot slot = slots[idx];
            // Each played slot is passed to decodeBundle with its flag and then released.
            // Releasing fills decodeDelaySum with the time the packet spent in the ring. The
            // second release on the same slot finds it empty and returns at once.
            if (slot != null && slot.isFull()) {
                ++playedCount;
                if (slot.packet != null && slot.packet.length > 0) {
                    if (skipped) {
                        skipped = false;
                    }
                    decodeBundle(slot.valid, slot.packet);
                    slot.release();
                }
                headSlot = idx;
                Slot slot2 = slots[idx];
                if (slot2 != null) {
                    slot2.release();
                }
                --slotCount;
                idle = false;
                continue;
            }
            Slot slot3 = slots[idx];
            if (slot3 != null && slot3.isFull()) {
                FileLogger.info("error: pending audio should be cleared");
                slot3.release();

            }
            // After a skip, the next gap ends the pass, so one call skips at most one sequence
            // unless slots then play.
            if (skipped) {
                idle = false;
            }
            if (idle) {
                // For example, with reorderDepth 1 and sideChannelLen 0, two waiting packets
                // behind a gap are enough to skip it. The silence count is min(maxBatch, 4 -
                // packetsInFlight), so a skip roughly stands in for one bundle of frames.
                if (slotCount > reorderDepth + sideChannelLen) {
                    int p = headSlot;
                    int h = ((((int)(byte)headSlot) + 1) & 0xff);
                    headSlot = h;
                    ++missingCount;
                    ++ skipCount;
                    for (int i = 0; i < maxBatch && packetsInFlight < 4; ++i) {
                        ++packetsInFlight;
                        EncodedPacket silence = EncodedPacket.obtain();
                        silence.timestamp = System.currentTimeMillis();
                        silence.length = 0;
                        playQueue.addLast(silence);
                    }
                    skipped = true;
                } else if (!skipped) {
                    return;
                }
            }
            if (!idle) {
                return;
            }
        }
    }

    /**
     * Runs at most once per 3 s of elapsed realtime. For the first 3 s after the first voice
     * packet it only moves the timer forward, so the early packets do not skew the first report.
     */
    private synchronized void reportStats() {
        final long recnow = SystemClock.elapsedRealtime();
        if (recnow - lastReportTime < 3000) {
            return;
        }
        if(firstVoiceTime == 0 || recnow - firstVoiceTime < 3 * 1000){
            //first voice stat will not be shown/
            lastReportTime = recnow;
            return;
        }

        // With nothing played or missing, lastReportTime stays unchanged, so the next report
        // covers the longer window.
        if (!(playedCount + missingCount <= 0)) {
            final long durationMs = recnow - lastReportTime;
            lastReportTime = recnow;


            // jitter is the share of the window, in percent, by which jitterSum grew.
            final long jdelta = jitterSum - lastJitterSum;
            lastJitterSum = jitterSum;
            final int jitter = (int)(100 * jdelta / durationMs);
            // Loss and out-of-order figures are percentages of the sequences handled. For example,
            // 140 played and 10 missing give plr = (int)6.67 = 6.
            final int plr = (int)(missingCount * 100.0f / (playedCount + missingCount));
            final int ooo = (int)(skipCount * 100.0f / (playedCount + missingCount));
            // Compares the frames decoded (lateCount) with the 20 ms frames the window should
            // hold. For example, a 3000 ms window expects 150 frames, and 135 decoded gives -10 %.
            final int nflow = (int)(((lateCount - (durationMs / 20)) * 100.0f) / (durationMs / 20));
            final int dq = (int)(dropCount * 100.0f / (playedCount + missingCount));
            final float rD = rtt / 2;
            final float pD = decodeDelayCount > 0 ? (float)decodeDelaySum / (float)decodeDelayCount : 0;

            final float nD = rD;
            // Total delay adds the mean ring wait, half the round trip and 20 ms for each packet
            // waiting in playQueue.
            final float totalDelay = pD + nD + playQueue.size() * 20;

            final NetworkStats stats = new NetworkStats();
            stats.time = System.currentTimeMillis();
            stats.packetLoss = plr;
            stats.outOfOrder = ooo;
            stats.networkFlow = nflow;
            stats.duplicate = dq;
            stats.sideChannel = (sideChannelLevel > 0);
            stats.recoveryLevel = sideChannelLevel;

            // Passes the one-way delay as (rtt + 1) / 2 truncated, plus the play-queue length in
            // ms.
            SessionManager.getInstance().updateSession(session.getPeerLabel(), durationMs, stats.packetLoss, stats.networkFlow, (int) (rtt + 1.0f) / 2, playQueue.size() * 20 , stats.recoveryLevel , jitter);
            ChannelStats totalStats = session.getTotalStats();
            // Byte deltas since the previous report give the recent in and out rates below.
            final long deltaOut = totalStats.txOut - lastOutBytes; lastOutBytes = totalStats.txOut;
            final long deltaInt = totalStats.txIn - lastInBytes; lastInBytes = totalStats.txIn;

            StringBuilder builder = new StringBuilder();
            builder.append(TimeUtils.formatNow()).append('\n');
            builder.append("Traffic: in=").append(totalStats.txIn / 1024).append(" KB, pkt=").append(totalStats.pktIn);
            if (totalStats.pktIn > 0) {
                builder.append(", avg=").append(totalStats.txIn / totalStats.pktIn).append(" Byte/Pkt\n");
            } else {
                builder.append('\n');
            }
            builder.append("Traffic: out=").append(totalStats.txOut / 1024).append(" KB, pkt=").append(totalStats.pktOut);
            if (totalStats.pktOut > 0) {
                builder.append(", avg=").append(totalStats.txOut / totalStats.pktOut).append(" Byte/Pkt\n");
            } else {
                builder.append('\n');
            }
            // Rates are shown in KB/s with three decimals: bytes * 1000 / ms, divided by 1024 and
            // truncated to thousandths.
            builder.append("Recent Traffic: in=").append((long)(deltaInt * 1000000L / (durationMs * 1024.0f)) / 1000.0f).append(" KB/s, out=").append((long)(deltaOut * 1000000L / (durationMs * 1024.0f)) / 1000.0f).append(" KB/s\n");
            long duration = (SystemClock.uptimeMillis() - startTime);
            builder.append("Avg Traffic: in=").append((long)(totalStats.txIn * 1000000L / (duration * 1024.0f)) / 1000.0f).append(" KB/s, out=").append((long)(totalStats.txOut * 1000000L / (duration * 1024.0f)) / 1000.0f).append(" KB/s\n");
            builder.append("Avg Traffic: all=").append((long)(1000000L * (totalStats.txOut + totalStats.txIn) / (duration * 1024.0f)) / 1000.0f).append(" KB/s, duration=").append(duration).append(" ms\n");
            builder.append("Codec Q:").append(codec.getParam(257)).append(", plr:").append(codec.getParam(259)).append(", codec: ").append(codecName).append("\n");
            builder.append("Jitter: ").append(jitterSum * 100.0f / duration).append(" %, recent: ").append(jdelta * 100.0f / (durationMs)).append(" %\n");
            builder.append("Self: ").append(stats).append(", scLen:").append((int) (sideChannelAvg + 0.5f)).append('\n');
            builder.append("Peer: ").append(peerStats).append('\n');
            builder.append("Config: q=").append(options.quality + qualityDelta).append(", PL=").append(peerLoss).append('\n');
            builder.append("Queue: pM=").append(maxQueued).append(", pQ=").append(playQueue.size()).append(", rQ=").append(recvQueue.size()).append(", eQ=").append(eventQueue.size()).append('\n');
            builder.append("UDP: m:").append(missingCount).append(", a:").append(playedCount).append(", o:").append(skipCount).append(", d:").append(dropCount).append('\n');
            builder.append("Delay nD:").append(nD).append(", pD:").append(pD).append(", total:").append(totalDelay).append(" ms").append("\n");

            builder.append("Device Config: ");
            builder.append(deviceConfig.matchType);
            builder.append(" offset:" + deviceConfig.defaultRecordPlayOffset);
            builder.append(" tol:" + deviceConfig.defaultRecordPlayTolerance);
            builder.append(" mode:" + deviceConfig.defaultAudioMode + "," + deviceConfig.recordStream);
            builder.append("\n");
            if (aecDetector != null) {
                builder.append("Detect: delay:").append(aecDetector.aecDelay);
                builder.append(", tol:" + aecDetector.detectTolerance);
            }
            builder.append("\n\n");
            final Context context = AppContext.getContext();
            // The text report is broadcast only to this app's own package, through setPackage.
            final Intent stats2 = new Intent("dalveno.actions.VOICE_SESSION_REPORT");
            stats2.setPackage(context.getPackageName());
            stats2.putExtra("report", builder.toString());
            context.sendBroadcast(stats2);
            if (DebugFlags.enabled) FileLogger.info("-------------- report: \n" + builder + "---------------- \n\n");
            // The one-line log is written only when something is off normal, such as loss, flow
            // drift, skips, drops, a ring peak other than 1, more than 30 queued frames or an
            // active side channel.
            if (plr != 0 || nflow != 0 || skipCount != 0 || dq != 0
                    || maxQueued != 1 || playQueue.size() > 30 || sideChannelLevel > 0) {
                FileLogger.info(TimeUtils.formatNow() + " - " + stats + ", pM=" + maxQueued + ", pQ=" + playQueue.size()
                        + ", rQ=" + recvQueue.size() + ", eQ=" + eventQueue.size() + ", m:" + missingCount + ", a:" + playedCount + ", o:" + skipCount
                        + ", d:" + dropCount + ", nD:" + rtt + ", pD:" + pD + ", totalDelay:" + totalDelay + " ms, noOOO:" + noOooCount + ", reorderDepth:" + reorderDepth);

            }
            // Window counters restart at zero. noOooCount is kept unless out-of-order was above 5
            // %, so it can count quiet reports in a row.
            skipCount = 0;
            missingCount = 0;
            playedCount = 0;
            lateCount = 0;
            queuedCount = 0;
            maxQueued = 0;
            dropCount = 0;
            decodeDelaySum = 0;
            decodeDelayCount = 0;
            if (ooo > 5) {
                noOooCount = 0;
            }
            // Depth and quality adapt only after the deadline has passed. prepare puts it 10 hours
            // out, and start3 and connectivity changes set it 2 s ahead.
            if (nextReportDeadline < recnow) {
                // Heavy reordering or loss (ooo > 20 or plr > 25) while the mean ring wait is
                // below 100 ms deepens the reorder window by one, up to the option maximum and
                // never beyond 6.
                if (pD < 100 && (ooo > 20 || plr > 25)) {
                    if (reorderDepth < options.maxReorderDepth && reorderDepth < 6) {
                        ++reorderDepth;
                        reorderDepthMax = reorderDepth + 1;
                        FileLogger.info("too many OOO found, increase reorder queue depth to: " + reorderDepth + ", outOfOrder: " + ooo);
                    }
                } else if (pD > 100 && plr < 20 || plr < 3
                        || ooo < 3) {
                    ++noOooCount;
                    if (noOooCount >= 3) {
                        if (reorderDepth > options.minReorderDepth) {
                            --reorderDepth;
                            reorderDepthMax = reorderDepth + 1;
                            FileLogger.info("NO OOO found, decrease reorder queue depth to: " + reorderDepth);
                        }
                        noOooCount = 0;
                    }
                }

                // When peer stats are older than 30 s, or local loss is above 50 %, the local
                // stats drive adaptQuality instead. lastPeerNetTime starts at -1, so this holds
                // until the first peer stats arrive.
                if (recnow - lastPeerNetTime > 30000 || plr > 50) {
                    FileLogger.info("not receive peer network state too long, or something too worse, use my state ...");
                    adaptQuality(stats);
                }
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            try {
                                callback.onEvent(stats);
                            } catch (Throwable tr) {
                                FileLogger.errorWithThrowable("error check network stats", tr);
                            }
                        } else {
                            FileLogger.info("callback is null: recorded data dropped");
                        }
                    }
                });
            }
            // Every report sends the network as type << 8 | subtype (type 1 and subtype 3 give
            // 259), with 100 - plr as the second value.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    NetworkInfo info = NetworkMonitor.getCachedNetworkInfo();
                    int networkInfo = 0;
                    if (info != null) {
                        networkInfo = (info.getType() << 8) | info.getSubtype();
                    }
                    try {
                        callback.onJitter(networkInfo, 100 - plr);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Peer stats arrive here. Null input, or the same non-(-1) timestamp as last time, returns -1
     * without changes. Otherwise the receipt time is stored for the 5 s and 30 s staleness checks.
     */
    @Override
    public int onStats(NetworkStats st) {
        if (sessionActive) {
            if (st == null) {
                return -1;
            }
            final long oldPeerTs = lastPeerTs;
            if (oldPeerTs == st.time && st.time != -1) {
                return -1;
            }
            lastPeerTs = st.time;
            lastPeerNetTime = SystemClock.elapsedRealtime();
            int result =  adaptQuality(st);
            SessionManager.getInstance().notifyMediaEvent(peerLoss);
            return  result;
        } else {
            return -1;
        }
    }

    /**
     * expectedPlr falls slowly and rises at once, because it takes the larger of a 7/8 moving
     * average and the new value. For example, with peerLoss 16, pL 0 gives 14, while pL 30 gives
     * max(17, 30) = 30. Codec parameter 259 is set to that value plus 5 whenever it changes.
     */
    private int adaptQuality(NetworkStats st) {
        if (!sessionActive) return -1;
        final int pL = st.packetLoss;
        final int pOoo = st.outOfOrder;
        final int pNF = st.networkFlow;
        // This local named plr holds the peer's duplicate percentage, not its loss.
        final int plr = st.duplicate;
        final boolean supportSideChannel = st.sideChannel;
        int expectedPlr = Math.max((peerLoss * 7 + pL) / 8, pL);
        if (peerLoss != expectedPlr) {
            codec.setParam(259, expectedPlr + 5);
        }
        int sideChannelOp = 0;
        // With the side channel on, low loss steps it down when the duplicate figure is 0 or above
        // 50 and expected loss is under 20. Loss above 20 steps it up. Off, loss above 25 or a
        // round trip above 4 s switches it on.
        if (sideChannelLevel > 0) {
            if (pL <= 3) {
                if ((plr > 50 || plr == 0) && expectedPlr < 20) {
                    sideChannelOp = -1;
                }
            } else if (pL > 3 && pL <= 20) {
                if (plr > 100) {
                    sideChannelOp = -1;
                }
            } else {
                FileLogger.info("increase error recovery level by loss=" + pL);
                sideChannelOp = 1;
            }
        } else {
            if (pL > 25 || rtt > 4000) {
                FileLogger.info("switch on side channel: round trip time: " + rtt + ", loss: " + expectedPlr);
                sideChannelOp = 1;
            }
        }
        // on 2G the side channel is always stepped down
        int sideChannelAction = -1;
        // On network type 1 or cached 2G the step is always down. During the first 10 s after
        // start no step is taken.
        if (networkType != 1 && !NetworkMonitor.isCached2G()) {
            sideChannelAction = sideChannelOp;
        }
        if (SystemClock.uptimeMillis() - startTime < 10000) {
            sideChannelAction = 0;
        }
        // Going from level 0 to 1 scales quality by (q + 2) * 2 / 3, and the level stops at 9.
        // Dropping from 1 to 0 restores the unscaled quality. Every step up or down is reported
        // through callback.onState.
        if (sideChannelAction > 0) {
            if ((sideChannelLevel == 0)) {
                FileLogger.info("Side channel mode enabled: peer loss: " + expectedPlr);
                int q = ((options.quality + qualityDelta) + 2) * 2 / 3;
                codec.setParam(257, q);
            }
            if (sideChannelLevel < 9) {
                ++sideChannelLevel;
            }
            sideChannelSince = SystemClock.uptimeMillis();
            callback.onState(sideChannelLevel);
        } else if (sideChannelAction < 0) {
            if ((sideChannelLevel == 1)) {
                FileLogger.info("Side channel mode disabled");
                sideChannelSince = 0;
                int q = ((options.quality + qualityDelta));
                codec.setParam(257, q);
            }
            if (sideChannelLevel > 0) {
                --sideChannelLevel;
            }
            callback.onState(sideChannelLevel);
        }

        if (expectedPlr != 0 || pL != 0 || sideChannelLevel != 0) {
            FileLogger.info("update expected plr to: " + expectedPlr + ", pL: " + pL + ", rL: " + sideChannelLevel + ", normalNetworkFlow: " + normalFlowCount);
        }

        // Flow readings of -98 or below are ignored. Readings within ±15 count as normal, and the
        // sixth normal one in a row raises qualityDelta by one, to at most 1 and never past a
        // total of 10. Readings of -30 or below lower it by one, to at least -6 and never below 0.
        // Readings in between change nothing and keep the count.
        if (pNF > -98) {
            if (Math.abs(pNF) <= 15) {
                if (++normalFlowCount > 5) {
                    normalFlowCount = 0;
                    if (qualityDelta < 1) {
                        ++qualityDelta;
                        if (qualityDelta + options.quality >= 10) {
                            qualityDelta = 10 - options.quality;
                        }
                        // With the side channel on, the raised value is scaled again. For example,
                        // quality 8 and delta 1 give 9, then (9 + 2) * 2 / 3 = 7.
                        int quality = options.quality + qualityDelta;
                        if (sideChannelLevel > 0) {
                            quality += 2;
                            quality = quality * 2 / 3;
                        }
                        FileLogger.info("good network, increase quality to: " + quality);
                        if (quality <= 10) {
                            codec.setParam(257, quality);
                        } else {
                            codec.setParam(257, 10);
                        }
                    }
                }
            } else if (pNF <= -30) {
                normalFlowCount = 0;
                if (qualityDelta > -6) {
                    --qualityDelta;
                    if (qualityDelta + options.quality <= 0) {
                        qualityDelta = -options.quality;
                    }
                    int quality = options.quality + qualityDelta;
                    if (sideChannelLevel > 0) {
                        quality += 2;
                        quality = quality * 2 / 3;
                    }
                    if (quality >= 0) {
                        FileLogger.info("bad network, decrease quality to: " + quality + ", networkFlow: " + pNF);
                        codec.setParam(257, quality);
                    } else {
                        FileLogger.info("bad network, decrease quality to minimal, networkFlow: " + pNF);
                        codec.setParam(257, 0);
                    }
                }
            }
        }
        // The blended loss is stored as the new baseline for the next average.
        peerLoss = expectedPlr;
        peerOoo = pOoo;
        peerNetFlow = pNF;
        if (peerLoss != 0 || peerOoo != 0 || peerNetFlow != 0 || sideChannelLevel != 0) {
            FileLogger.info("PeerNetwork: pL:" + peerLoss + ", ooo:" + peerOoo + ", nF:" + peerNetFlow + ", " + st + "\tdl:" + rtt + ", dMax:" + maxRtt + ", dMin:" + minRtt);
        }
        peerStats = st;
        return 0;
    }

    @Override
    public int onRtt(final DelayPacket dp) {
        if (sessionActive) {
            if (dp == null) {
                return -1;
            }
            final long oldTs = lastRttTs;
            if (oldTs == dp.timestamp && dp.timestamp != -1) {
                return -1;
            }
            lastRttTs = dp.timestamp;
            final long rttValue = (SystemClock.uptimeMillis() - dp.timestamp);
            lastRtt = rttValue;
            // A rise is taken at once and a fall is damped. For example, rtt 100 and a sample of
            // 300 give max(150, 300) = 300, while rtt 300 and a sample of 100 give max(250, 100) =
            // 250.
            rtt = Math.max((rtt * 3.0f + rttValue) / 4, lastRtt); // keep respond agile to high rtt, but dampen low rtt
            minRtt = Math.min(minRtt, rttValue);
            maxRtt = Math.max(maxRtt, rttValue);
            final int oldFlag = options.latencyMode;
            // Below 120 ms the mode is normal, up to 1000 ms it is long and beyond that extreme.
            // Buffer options change only when the mode changes.
            if (rtt < 120) {
                options.latencyMode = 0;
            } else if (rtt >= 120 && rtt < 1000) {
                options.latencyMode = 1;
            } else {
                options.latencyMode = 2;
            }
            if (oldFlag == options.latencyMode) {
                return 0;
            }
            // Defaults are reset first, so each mode only overrides its own fields. Switching back
            // to mode 0 leaves these values.
            options.bufferLow = 4;
            options.bufferTarget = 4;
            options.bufferHigh = 10;
            options.bufferDropLimit = 50;
            options.bufferMax = 12;
            options.minReorderDepth = 1;
            options.maxReorderDepth = 2;
            switch (options.latencyMode) {
                case 0: {
                    FileLogger.info("now running in normal network mode");
                    break;
                }
                case 1: {
                    FileLogger.info("now running in long latency network mode");
                    options.bufferTarget = 8;
                    options.bufferHigh = 16;
                    options.bufferMax = 18;
                    options.minReorderDepth = 1;
                    options.maxReorderDepth = 3;
                    break;
                }
                case 2: {
                    FileLogger.info("now running in extreme long latency network mode");
                    options.bufferTarget = 12;
                    options.bufferHigh = 24;
                    options.bufferMax = 24;
                    options.minReorderDepth = 2;
                    options.maxReorderDepth = 5;
                    break;
                }
            }
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * The body starts after the sequence byte, at flags + 1. It holds frames with a length prefix,
     * two bytes big-endian when bEnc7bit is set and one byte otherwise. This is the format
     * encodeAndSend writes. Playing a bundle re-arms fillGap and clears the count of silence
     * packets in flight.
     */
    void decodeBundle(boolean bEnc7bit, EncodedPacket bundle) {
        if(bundle == null){
            FileLogger.info("wrong rawData supplied, ignored");
            return;
        }

        fillPending = false;
        packetsInFlight = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(bundle.data, bundle.flags + 1, bundle.length - 1 - bundle.flags);
        DataInputStream dis = new DataInputStream(bais);
        // distribute bundled frames to queue to player
        EncodedPacket src = null;
        int c = 0;
        int q = 0;
        boolean hasSilence = false;
        try {
            while (true) {
                int n = 0;
                try {
                    if (dis.available() <= 0) {
                        break;
                    }
                    src = EncodedPacket.obtain();
                    // The prefix is read unsigned, so a two-byte length can be up to 65535.
                    // Anything longer than the pooled buffer ends parsing.
                    int data = (bEnc7bit ? dis.readShort() & 0xFFFF : dis.readByte() & 0xFF);
                    src.length = data;
                    if (src.length < 0 || src.length > src.data.length) {
                        FileLogger.info("bad length: drop entire bundle packet");
                        break;
                    }
                    // A short read ends the whole bundle, and the finally block releases the
                    // partly filled packet. A zero-length frame reads 0 bytes, so the n <= 0 check
                    // stops parsing right after that frame.
                    n = dis.read(src.data, 0, src.length);
                    if (n != src.length) {
                        if (n < 0) {
                            FileLogger.info("could not read frame, ignored: " + n);
                            break;
                        }
                        FileLogger.info("invalid frame: truncated: read=" + n + ", expected=" + src.length);
                        break;
                    }
                    ++c;
                    // Frames of 1 byte or less count as silence. They are queued only while
                    // playQueue holds no more than silenceQueueLimit, while real frames are always
                    // queued.
                    if (src.length <= 1) {
                        hasSilence = true;
                    }
                    if (src.length > 1 || playQueue.size() <= options.silenceQueueLimit) {
                        // When playQueue is over playQueueLimit, frames are dropped from the front
                        // until it holds playQueueLimit - 50.
                        if (playQueue.size() > options.playQueueLimit) {
                            FileLogger.info("drop queue in front due to playQueueLimit limit: " + playQueue.size());
                            int total = options.playQueueLimit - 50;
                            while (playQueue.size() > total) {
                                EncodedPacket dropped = playQueue.pollFirst();
                                if (dropped == null) {
                                    break;
                                }
                                dropped.release();
                            }
                        }
                        playQueue.addLast(src);
                        src = null;
                        ++q;
                    }
                    if (src != null) {
                        src.release();
                        src = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
                if (n <= 0) {
                    break;
                }
            }
        } finally {
            if (src != null) {
                src.release();
            }
        }

        // lateCount counts the frames parsed, which reportStats compares against the 20 ms frame
        // count for network flow. maxBatch follows the size of the last bundle with no silence.
        lateCount += c;
        queuedCount += q;
        if (!hasSilence) {
            maxBatch = c;
        }
}

    /**
     * A null frame flushes the batch, but only if it already holds a frame longer than 1 byte. A
     * frame is added to the batch, and the batch is sent once frameMul frames or 192 bytes are
     * reached. A batch of silence alone waits for 10 frames or 256 bytes. With the side channel
     * on, every frame is sent alone.
     */
    public void encodeAndSend(EncodedPacket frame){
        if ((pendingCount != 0 && !pendingFirst) || frame != null) {
            int frameMul;
            if (sideChannelLevel > 0) {
                frameMul = 1;
            } else {
                frameMul = options.batchSize;
            }
            EncodedPacket dst;
            boolean bEnc7Bits = false;
            synchronized (pendingPackets) {
                if (pendingPackets[pendingCount] != null) {
                    FileLogger.error("error: " + pendingCount + " not recycled: " + pendingPackets[pendingCount].hashCode());
                }
                if (frame != null) {
                    pendingBytes += (frame.length + 2);
                    pendingPackets[pendingCount] = frame;
                    ++pendingCount;
                    if (frame.length > 1) {
                        pendingFirst = false;
                    }
                    // For example, with batchSize 3 and 40-byte frames, the counts run 42 and 84
                    // bytes, and the third frame makes the count 3 and sends the bundle.
                    if (pendingCount < frameMul && pendingBytes < 192) {
                        return;
                    }
                    if (pendingFirst == true && pendingCount < 10 && pendingBytes < 256) {
                        return;
                    }
                } else {
                    FileLogger.info("encoded data: " + pendingCount);
                }

                dst = EncodedPacket.obtain();
                dst.length = 0;
                int i = 0;
                // If any frame is longer than 255 bytes, every frame in the bundle gets a two-byte
                // prefix; otherwise one byte each. The same flag goes to the callback.
                while (i < pendingCount) {
                    EncodedPacket pending = pendingPackets[i];
                    if (pending == null || pending.length <= 255) {
                        ++i;
                        continue;
                    }
                    bEnc7Bits = true;
                    break;
                }
                i = 0;
                while (i < pendingCount) {
                    EncodedPacket pending = pendingPackets[i];
                    // Zero-length frames get no prefix and are left out of the bundle, but they
                    // are still released.
                    if (pending != null && pending.length > 0) {
                        if (bEnc7Bits) {
                            final int value = (pending.length & 0xFFFF);
                            dst.data[dst.length] = (byte)((value >> 8) & 0xFF);
                            dst.data[dst.length + 1] = (byte)(value & 0xFF);
                            dst.length += 2;
                            System.arraycopy(pending.data, 0, dst.data, dst.length, value);
                            dst.length += pending.length;
                        } else {
                            final int value = pending.length & 0xff;
                            dst.data[dst.length] = (byte)(value);
                            dst.length += 1;
                            System.arraycopy(pending.data, 0, dst.data, dst.length, value);
                            dst.length += pending.length;
                        }
                    } else {
                        FileLogger.error("error: bad encoded buffer: " + pending + ", length = " + (pending != null ? pending.length : 0));
                    }
                    if (pending != null) {
                        pending.release();
                    }
                    pendingPackets[i] = null;
                    ++i;
                }
                // The batch is emptied and pendingFirst reset, whether or not frames were copied,
                // so the next frame starts a new bundle.
                pendingBytes = 0;
                pendingCount = 0;
                pendingFirst = true;
            }

            // The bundle is released as soon as onFrame returns, so the callback must finish with
            // it or copy it within the call.
            if (dst != null) {
                if (callback != null) {
                    try {
                        callback.onFrame(bEnc7Bits, dst);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                } else {
                    FileLogger.info("callback is null: recorded data dropped");
                }
                dst.release();
            }
        }
    }

    public void dispatchEvent(final int id) {
        // The callback is read once into a local, so the posted task still has a sink if stop
        // clears the field before the task runs.
        final PlayerStatsSink sink = callback;
        if (sink != null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sink.onNetworkType(id);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            });
        } else {
            FileLogger.info("callback is null: event dropped");
        }
    }

    @Override
    public synchronized int prepare(VoiceSessionManager setting, PlayerStatsSink callback2, CallOptions settings) {
        if (sessionActive) {
            FileLogger.error("session already be prepared to start");
            return 0;
        } else {
            BroadcastHelper.register(aecListener, JavaAudioVoiceSession.ACTION_AEC_DETECTED);
            BroadcastHelper.register(aecListener, JavaAudioVoiceSession.ACTION_UPDATE_AEC_OFFSET);
            BroadcastHelper.register(aecListener, JavaAudioVoiceSession.ACTION_UPLOAD_AEC_DEBUG);

            if (sender != null) {
                FileLogger.error("error: another recording session in progress, could not prepare voice session");
                return -1;
            } else {

                FileLogger.info("DeviceConfig: " + DeviceConfig.getInstance().toJsonString());

                // The flag is set early, so the stop() in the catch below runs its full cleanup.
                sessionActive = true;
                firstVoiceTime = 0;
                session = setting;
                callback = callback2;
                codecName = settings.codec;
                codecQuality = settings.quality;
                networkType = settings.networkType;
                deviceConfig = DeviceConfig.getInstance();
                BroadcastHelper.register(connectivityListener, ConnectivityManager.CONNECTIVITY_ACTION);
                // The 10-hour deadline holds back adaptation until start3 sets a 2 s deadline.
                nextReportDeadline = SystemClock.elapsedRealtime() + 3600000 * 10;
                lastReportTime = -1;
                lastPeerNetTime = -1;
                lastInBytes = 0;
                lastOutBytes = 0;
                lastJitterSum = 0;
                reorderDepth = 1;
                reorderDepthMax = 2;
                peerLoss = 0;
                peerFlag = 0;
                peerOoo = 0;
                peerNetFlow = 0;
                normalFlowCount = 0;
                qualityDelta = 0;
                rtt = 0;
                lastRtt = 0;
                minRtt = Long.MAX_VALUE;
                maxRtt = Long.MIN_VALUE;
                sideChannelLevel = 0;
                peerSideChannel = false;
                decodeDelaySum = 0;
                decodeDelayCount = 0;
                FileLogger.info("prepare voice session in recorder");
                options.quality = codecQuality;
                // Network type 1 bundles 5 frames, type 2 bundles 3, type 3 bundles 2 and any
                // other type bundles 4.
                switch (networkType) {
                    case 1: {
                        FileLogger.info("voice session: 2g");
                        options.batchSize = 5;
                        break;
                    }
                    case 2: {
                        FileLogger.info("voice session: 3g");
                        options.batchSize = 3;
                        break;
                    }
                    case 3: {
                        FileLogger.info("voice session: wifi");
                        options.batchSize = 2;
                        break;
                    }
                    default: {
                        FileLogger.info("voice session: unknown");
                        options.batchSize = 4;
                        break;
                    }
                }

                FileLogger.info("check codec: " + codecName);
                // Only the two codec names below are accepted; any other name throws and leaves
                // the session marked active.
                if ("opus-8k-20".equals(codecName)) {
                    codec = new VoiceCodec();
                    options.sampleRate = 8000;
                    options.frameTimeMs = 20;
                    options.silenceQueueLimit = 200;

                } else if ("opus-16k-20".equals(codecName)) {
                    codec = new VoiceCodec();
                    options.sampleRate = 16000;
                    options.frameTimeMs = 20;
                    options.silenceQueueLimit = 200;
                } else {
                    throw new RuntimeException("Unsupported codec found: " + codecName);
                }
                options.frameTimeNs = options.frameTimeMs * 1000000L;
                // For example, 20 ms at 8000 Hz gives 20 * 8 = 160 samples, and at 16000 Hz it
                // gives 320.
                options.frameSizeInSamples = (int) (options.frameTimeMs * (options.sampleRate / 1000));
                FileLogger.info("Final Options: " + options);
                boolean aecMode = (CallOptions.lowEndDevice && deviceConfig.tag.equals("default"));

                // The slot ring is allocated here and nulled again by stop, so storeFrame, fillGap
                // and resetSlots need a prepared session.
                for (int i = 0; i < slots.length; ++i) {
                    slots[i] = new Slot();
                }
                codec.init(1, options.sampleRate, 0);

                // set-up aec strategy
                if ("off".equals(deviceConfig.defaultAEC)) {
                    FileLogger.info("aec is disabled for this device, use system based aec");
                    codec.setParam(261, 0);
                    options.fadeMs = deviceConfig.defaultAecDelay;
                } else if (aecMode || "aecm".equals(deviceConfig.defaultAEC)) {
                    FileLogger.info("use aec mobile for low end devices");
                    codec.setParam(261, 2);
                    options.fadeMs = deviceConfig.defaultAecDelay;
                } else if ("aec".equals(deviceConfig.defaultAEC)) {
                    FileLogger.info("use full feature aec for normal devices");
                    codec.setParam(261, 1);
                    options.fadeMs = deviceConfig.defaultAecDelay;
                } else if ("system".equals(deviceConfig.defaultAEC)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        options.systemAgc = true;
                        codec.setParam(261, 0);
                        options.fadeMs = deviceConfig.defaultAecDelay;
                        FileLogger.info("use system agc: " + options.systemAgc);
                    } else {
                        FileLogger.info("hardware aec not available, set as aecm");
                        codec.setParam(261, 2);
                        options.fadeMs = deviceConfig.defaultAecDelay;
                    }
                }

                // set-up hw agc and dc removal
                boolean hasHwAgc = (CallOptions.capabilityBits & 1) == 1;
                boolean hasHwAec = (CallOptions.capabilityBits & 8) == 8;
                boolean aecSystem = "system".equals(deviceConfig.defaultAEC);
                boolean aecModeFeasible = aecMode;
                // Low-end devices and devices with hardware AGC and system AEC set parameter 258
                // to 0. All others restore the value saved by stop. It defaults to 16000 on
                // unverified devices or the "aries" device and 8000 otherwise, and any stored
                // value outside 1..32767 is removed and replaced by 16000.
                if (aecModeFeasible) {
                    FileLogger.info("device is low end, do agc if hw support it");
                    codec.setParam(258, 0);
                } else {
                    if (hasHwAgc && aecSystem) {
                        FileLogger.info("device has hw agc, no digital agc enabled");
                        codec.setParam(258, 0);
                    } else {
                        FileLogger.info("enable digital agc in encoder for all verified device");
                        int defaultAgc = (!DeviceInfo.isVerified() || Build.DEVICE.equals("aries") ? 16000 : 8000);
                        int lastAdaptiveNormal = prefs.getInt("dalveno.recorder.last_adaptive_normal", defaultAgc);
                        if (lastAdaptiveNormal <= 0 || lastAdaptiveNormal >= 32768) {
                            prefs.remove("dalveno.recorder.last_adaptive_normal");
                            lastAdaptiveNormal = 16000;
                        }
                        codec.setParam(258, lastAdaptiveNormal);
                        FileLogger.info("restore last agc: " + lastAdaptiveNormal);
                        int dcOffset = prefs.getInt("dalveno.recorder.last_dc_offset", 0);
                        // A saved DC offset is restored only when it is nonzero and under 100 in
                        // size; otherwise the stored key is removed.
                        if (dcOffset != 0 && Math.abs(dcOffset) < 100) {
                            codec.setParam(260, dcOffset);
                            FileLogger.info("restore last dc offset: " + dcOffset);
                        } else {
                            prefs.remove("dalveno.recorder.last_dc_offset");
                        }
                    }
                }

                // A mismatch between the codec's parameter 256 and the computed frame size is
                // logged but does not stop prepare.
                if (codec.getParam(256) != options.frameSizeInSamples) {
                    FileLogger.error("error: frame size does not match decoder: " + codec.getParam(256));
                }
                codec.setParam(257, options.quality);
                codec.setParam(514, deviceConfig.recordGain);
                codec.setParam(513, deviceConfig.playGain);
                codec.setParam(518, deviceConfig.recordNR);
                codec.setParam(517, deviceConfig.playNR);
                codec.setParam(516, deviceConfig.recordLPF);
                codec.setParam(515, deviceConfig.playLPF);
                codec.setParam(520, 0);
                if (SessionManager.getInstance().isAudioSession()) {
                    ServiceLocator.getGlobalPreferences().getInt("pref.global.is_howling_detect_used", 0);
                }
                codec.setParam(262, 0);
                headSlot = -1;
                playedCount = 0;
                missingCount = 0;
                slotCount = 0;
                dropCount = 0;
                startTime = SystemClock.uptimeMillis();
                jitterSum = 0;
                extraSum = 0;
                recvQueue.clear();
                playQueue.clear();
                eventQueue.clear();
                pendingCount = 0;
                sessionId = TimeUtils.formatNow();
                // The encoding thread starts before the recorder, and the recorder starts muted.
                // Any failure runs stop() and returns -1.
                try {
                    sender = new VoiceRecorder(this);
                    aecTuner = new AudioEncodingThread(this);
                    aecTuner.startEncoding(options);
                    sender.startRecording(options);
                    setSenderMute(true);
                    sessionActive = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stop();
                    sessionActive = false;
                    return -1;
                }
                return 0;
            }
        }
    }

    @Override
    public synchronized int start3() {
        FileLogger.info("called");
        if (!sessionActive) {
            FileLogger.error("Error: session could not be started: not be prepared");
            return -1;
        }
        extendDeadline();
        recvQueue.clear();
        eventQueue.clear();
        playQueue.clear();
        try {
            receiver = new VoicePlaybackThread(this);
            receiver.startPlayback(options);
            receiver.setEnabled(false);
            sender.samplesRecorded = 0;
            receiver.totalSamples = 0;
            aecTuner.totalSamples = 0;
            aecTuner.startSession();
            sender.beginSession();
            receiver.startSession();
            jitterSum = 0;
            extraSum = 0;
            startTime = SystemClock.uptimeMillis();
            sendAecDetect(1);
            extendDeadline();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public synchronized int stop() {
        if (!sessionActive) {
            FileLogger.info("already stopped.");
            return 0;
        } else {
            BroadcastHelper.unregister(aecListener);
            final long duration = (SystemClock.uptimeMillis() - startTime);
            // For example, 600 ms of jitterSum over 60000 ms logs 99 % and stores (int)(1000 * 600
            // / 60000) = 10.
            FileLogger.info("stop voice session: quality = " + ((duration - jitterSum) * 100.0f / duration) + " %");
            SessionManager.getInstance().state.qualityPercent = (int)(1000.0f * jitterSum / duration);
            SessionManager.getInstance().state.totalDelay = (extraSum);
            // The sender is muted and the player enabled before the flag drops and the threads are
            // stopped.
            if (sender != null) {
                sender.setMuted(true);
            }
            if (receiver != null) {
                receiver.setEnabled(true);
            }
            sessionActive = false;
            firstVoiceTime = 0;

            if (sender != null) {
                sender.stopRecording();
            }
            if (receiver != null) {
                receiver.stopPlayback();
            }
            if (aecTuner != null) {
                aecTuner.stopEncoding();
            }
            // Waking waiters on both locks, then interrupting, lets threads blocked in wait or
            // sleep see the stopped state.
            synchronized (playLock) {
                playLock.notifyAll();
            }
            synchronized (recordLock) {
                recordLock.notifyAll();
            }
            if (sender != null) {
                sender.interrupt();
            }
            if (receiver != null) {
                receiver.interrupt();
            }
            if (aecTuner != null) {
                aecTuner.interrupt();
            }
            sender = null;
            receiver = null;
            aecTuner = null;
            // Gives the stopped threads 200 ms before the codec they use is destroyed.
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {}
            if (session != null) {
                if (session.isHandsFree()) {
                    SessionManager.getInstance().state.handsFree = (1);
                } else {
                    SessionManager.getInstance().state.handsFree = (0);
                }
            }

            if (codec != null) {
                final int adaptive = codec.getParam(258);
                final int dcOffset = codec.getParam(260);
                SessionManager.getInstance().state.xdCoherence = (codec.getParam(196624));
                SessionManager.getInstance().state.xeCoherence = (codec.getParam(196625));
                SessionManager.getInstance().state.thirdCoherence = (codec.getParam(196626));
                SessionManager.getInstance().state.aecType = (codec.getParam(261));
                FileLogger.info("xdCoherence: " + SessionManager.getInstance().state.xdCoherence + ", xeCoherence:" + SessionManager.getInstance().state.xeCoherence + ", TYPE_AEC:" + SessionManager.getInstance().state.aecType + ",isHandsFree: " + SessionManager.getInstance().state.handsFree);
                // A positive AGC value is saved for the next prepare, and zero or negative removes
                // it. The DC offset is saved only when under 100 in size.
                if (adaptive > 0) {
                    prefs.putInt("dalveno.recorder.last_adaptive_normal", adaptive);
                } else {
                    prefs.remove("dalveno.recorder.last_adaptive_normal");
                }
                if (Math.abs(dcOffset) < 100) {
                    prefs.putInt("dalveno.recorder.last_dc_offset", dcOffset);
                }
                FileLogger.info("save last agc: " + adaptive + ", dc offset: " + dcOffset);
                codec.destroy();
                codec = null;
            }
            for (int i = 0; i < slots.length; ++i) {
                Slot slot = slots[i];
                if (slot != null) {
                    slot.release();
                }
            }
            FileLogger.info("perform final clean up");
            BroadcastHelper.unregister(connectivityListener);
            nextReportDeadline = SystemClock.elapsedRealtime() + 3600000 * 24;
            recvQueue.clear();
            playQueue.clear();
            eventQueue.clear();
            pendingCount = 0;
            for(int i = 0; i < pendingPackets.length; i++){
                pendingPackets[i] = null;
            }
            for (int i = 0; i < slots.length; ++i) {
                slots[i] = null;
            }
            codecName = null;
            codecQuality = -1;
            networkType = -1;
            EncodedPacket.prune();
            PcmBuffer.prune();
            sender = null;
            receiver = null;
            aecTuner = null;
            headSlot = -1;
            playedCount = 0;
            missingCount = 0;
            startTime = 0;
            jitterSum = 0;
            extraSum = 0;
            slotCount = 0;
            callback = null;
            session = null;

            // Device details are sent from a new thread after cleanup. It reads deviceConfig,
            // which stop does not clear.
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("package", PackageHelper.getPackageName2());
                        jo.put("deviceModule", deviceConfig.deviceModel);
                        jo.put("deviceName", deviceConfig.deviceName);
                        jo.put("osFingerPrint", deviceConfig.osFingerPrint);
                        jo.put("tag", deviceConfig.tag);
                        jo.put("manufacturer", Build.MANUFACTURER);
                        jo.put("versionSdkInt", Build.VERSION.SDK_INT);
                        jo.put("deviceFingerKey", DeviceConfigLoader.getSanitizedFingerprint());
                        jo.put("deviceConfig", deviceConfig.toJsonString());
                        ConfigApi.checkLegal("AEC_DEVICE_INFO", "body=" + jo.toString());
                    } catch (Exception ex) {
                        FileLogger.infoWithThrowable("error upload aec info", ex);
                    }
                }
            }.start();
            return 0;
        }
    }

    @Override
    public long getJitterSum() {
        return jitterSum;
    }

    @Override
    public void setSenderMute(boolean mute) {
        VoiceRecorder recorder = sender;
        if (recorder != null) {
            recorder.setMuted(mute);
        }
    }

    @Override
    public void setHandsFree(boolean enabled) {
        if (!sessionActive) {
            FileLogger.info("not prepared, ignore");
            return;
        }
        VoicePlaybackThread player = receiver;
        if (player != null) {
            player.jitterHoldFrames = 100;
            player.setSpeakerphone(enabled);
        }
        VoiceRecorder recorder = sender;
        if (recorder != null) {
            recorder.recoveryFrames = 100;
        }
        OpusEncoder encoder = codec;
        if (encoder != null) {
            if (enabled) {
                FileLogger.info("set decoder gain for hands free: " + deviceConfig.playGainHF);
                encoder.setParam(513, deviceConfig.playGainHF);
            } else {
                FileLogger.info("set decoder gain for earphone: " + deviceConfig.playGain);
                encoder.setParam(513, deviceConfig.playGain);
            }
        }
        if (enabled) {
            sendAecDetect(3);
        }
    }

    @Override
    public int getCodecRate() {
        int lastAgc = prefs.getInt("dalveno.recorder.last_adaptive_normal", -1);
        if (!CallOptions.lowEndDevice && lastAgc > 0) {
            return lastAgc;
        } else {
            return 16000;
        }
    }

    private void extendDeadline() {
        nextReportDeadline = SystemClock.elapsedRealtime() + 2000;
    }

    @Override
    public void triggerReportNow() {
        // A deadline 10 ms in the past lets the next reportStats run the adaptation step.
        nextReportDeadline = SystemClock.elapsedRealtime() - 10;
    }

    /**
     * Skips one missing sequence on demand, at most once per decoded bundle. This happens only
     * when more than one packet waits and latency mode is below extreme. Without urgent, it does
     * so only if the slot two past the head is filled, so exactly one gap stands in front of a
     * ready packet. The skip queues up to maxBatch silence packets, with at most 4 in flight, then
     * drains the ring.
     */
    public void fillGap(boolean urgent) {
        if (fillPending) {
            return;
        }
        if (slotCount > 1 && options.latencyMode < 2) {
            if (slotCount >= 1) {
                if (!urgent) {
                    int tag = ((((int) (byte) headSlot) + 2) & 0xff);
                    Slot slot = slots[tag];
                    if (slot.isFull() == false) {
                        return;
                    }
                }

                fillPending = true;
                int p = headSlot;
                int h = ((((int) (byte) headSlot) + 1) & 0xff);
                headSlot = h;
                ++missingCount;
                ++skipCount;
                for (int i = 0; i < maxBatch && packetsInFlight < 4; ++i) {
                    ++packetsInFlight;
                    EncodedPacket silence = EncodedPacket.obtain();
                    silence.timestamp = System.currentTimeMillis();
                    silence.length = 0;
                    playQueue.addLast(silence);
                }
                drainSlots(headSlot);
            }
        } else {
            return;
        }
    }

    @Override
    public int queryInt(int id) {
        return 0;
    }

    @Override
    public int queryIntPair(int id, int value) {
        return 0;
    }

    @Override
    public float getRtt(){
        return rtt;
    }

    @Override
    public void setProcessingEnabled(boolean proc){
        if(codec != null){
            codec.setParam(264, proc ? 1 : 0);
        }
    }

    @Override
    public int setCodecParam(int id){
        if(codec != null){
            return codec.setParam(265, id);
        } else {
            return 0;
        }
    }

    /**
     * Empties every slot and returns head and reorder depths to their prepare values. The ring has
     * to be allocated, that is, between prepare and stop.
     */
    public void resetSlots() {
        headSlot = -1;
        slotCount = 0;
        for (int i = 0; i < slots.length; ++i) {
            Slot slot = slots[i];
            slot.release();
        }
        reorderDepth = 1;
        reorderDepthMax = 2;
    }

    /**
     * Holds one waiting packet per sequence number and the time it arrived. As an inner class it
     * adds to the session's ring-wait sums directly.
     */
    class Slot {

        /**
         * The flag from storeFrame, which drainSlots passes on as decodeBundle's two-byte-prefix
         * switch.
         */
        boolean valid;
        EncodedPacket packet;
        long stamp;

        /**
         * Overwriting a filled slot logs the caller's stack and releases the old packet first.
         */
        void put(boolean valid, EncodedPacket packet) {
            this.valid = valid;
            if (this.packet != null) {
                FileLogger.errorWithThrowable("Error: overwrite existing reference", new Exception());
                this.packet.release();
            }
            this.packet = packet;
            this.stamp = SystemClock.uptimeMillis();
        }

        /**
         * Releasing an empty slot does nothing. Otherwise the time since put goes into
         * decodeDelaySum, which reportStats averages as pD.
         */
        void release() {
            if (this.packet == null) {
                return;
            }
            this.valid = false;
            if (this.packet != null) {
                this.packet.release();
            }
            this.packet = null;
            long duration = (SystemClock.uptimeMillis() - this.stamp);
            decodeDelaySum += duration;
            ++decodeDelayCount;
        }

        boolean isFull() {
            return this.packet != null;
        }

        Slot() {
        }

    }

    /**
     * Each connectivity change moves the adaptation deadline 2 s ahead.
     */
    final BroadcastHelper.IntentListener connectivityListener = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            extendDeadline();
        }
    };

    /**
     * Broadcasts an AEC detection request for one run with the given event code; aecListener
     * receives it.
     */
    private void sendAecDetect(int events) {
        Intent intent1 = new Intent(ACTION_AEC_DETECTED);
        intent1.putExtra("dalveno.recorder.key.aec_detected_times", 1);
        intent1.putExtra("dalveno.recorder.key.aec_detected_events", events);
        BroadcastHelper.send(intent1);
    }
    /**
     * Registered in prepare and unregistered in stop. A detection request starts a detector thread
     * only when none exists yet. An offset update goes to the encoding thread, and an upload
     * request posts the body from buildAecDebugBody.
     */
    final BroadcastHelper.IntentListener aecListener = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            aecDelayFlag = intent.getBooleanExtra("dalveno.recorder.key.aec_delay_debug", false);
            switch (action) {
                case JavaAudioVoiceSession.ACTION_AEC_DETECTED:
                    final int times = intent.getIntExtra("dalveno.recorder.key.aec_detected_times", 1);
                    final int events = intent.getIntExtra("dalveno.recorder.key.aec_detected_events", 0);
                    if (aecDetector != null) {
                        break;
                    }
                    aecDetector = new AecDelayDetectThread(JavaAudioVoiceSession.this, times, events);
                    aecDetector.start();
                    break;
                case JavaAudioVoiceSession.ACTION_UPDATE_AEC_OFFSET:
                    final int offset = intent.getIntExtra("dalveno.recorder.key.aec_offset_value", 0);
                    aecTuner.adjustAecOffset(offset);
                    break;
                case JavaAudioVoiceSession.ACTION_UPLOAD_AEC_DEBUG:
                    final String body = buildAecDebugBody();
                    if (body == null) {
                        break;
                    }
                    try {
                        ConfigApi.checkLegal("aec_debug_manual", "body=" + body);
                    } catch (ApiException ex) {
                        FileLogger.error("Failed to post aec_debug_manaul");
                    }
                    break;
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Returns null when config, encoding thread, recorder or its AudioRecord is missing, or when
     * JSON building fails. The do/while(false) block lets each of those checks leave early with
     * break.
     */
    protected String buildAecDebugBody() {
        String body = null;
        do {
            if (deviceConfig == null || aecTuner == null || sender == null || sender.audioRecord == null) {
                break;
            }
            JSONObject jo = new JSONObject();
            try {
                jo.put("package", PackageHelper.getPackageName2());
                jo.put("device_name", deviceConfig.deviceName);
                jo.put("device_module", deviceConfig.deviceModel);
                jo.put("os_fingerprint", deviceConfig.osFingerPrint);
                jo.put("aec_offset", aecTuner.aecOffset);
                jo.put("aec_tolerance", aecTuner.aecTolerance);
                final AudioManager am = (AudioManager)AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
                jo.put("audio_mode", am != null ? am.getMode() : -1);
                jo.put("record_stream", sender.audioRecord.getAudioSource());
                jo.put("device_fingerkey", DeviceConfigLoader.getSanitizedFingerprint());
                jo.put("device_config", deviceConfig.toJsonString());
            } catch (JSONException e) {
                break;
            }
            body = jo.toString();
        } while (false);
        return body;
    }

    /**
     * Drains the ring from the current head when run, for callers that schedule draining as a
     * task.
     */
    final Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drainSlots(headSlot);
        }
    };

    /**
     * Action names shared by sendAecDetect, the listener registration in prepare and the
     * listener's switch.
     */
    private static final String ACTION_AEC_DETECTED = "dalveno.actions.recorder.auto_aec_detected";
    private static final String ACTION_UPDATE_AEC_OFFSET = "dalveno.actions.recorder.aec_update_aec_offset";
    private static final String ACTION_UPLOAD_AEC_DEBUG = "dalveno.actions.recorder.upload_aec_data";

}
