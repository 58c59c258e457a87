/*
 * Runs one two-way voice call over an OpenSL recorder. Recorded frames come back through the
 * recorder callback, and queuePacket batches them into length-prefixed bundles for the listener.
 * Received bundles go through onFrame and putAudio into a 256-slot jitter buffer keyed by an 8-bit
 * sequence; flushReady drains it in order and decodeBundle feeds each frame to the player. Each
 * sequence divisible by 8 triggers reportStats. Its loss and flow figures, peer stats from onStats
 * and round-trip samples from onRtt steer reorder depth, codec quality, a side-channel recovery
 * level and batching. prepare must succeed before start3, and stop releases what prepare set up.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.dalveno.library.configurations.AudioConfig;
import com.dalveno.library.jni.OpenSLRecorder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

public class OpenSlVoiceSession
    implements EncoderControl
{
	static public boolean debugMode;

	/**
	 * Preferences store for two values: the per-device latency measured by the recorder, saved in
	 * stop and setHandsFree and read back in prepare, and the adaptive rate read by getCodecRate.
	 */
	final CachingPreferences prefs = ServiceLocator.getServiceSettings("dalveno.recorder");
	/**
	 * Filled by a background task posted from the constructor and again in prepare. Its record and
	 * play presets, gains and echo-cancellation mode configure the recorder.
	 */
	AudioConfig audioConfig = null;

	/**
	 * Codec and jitter tuning shared by two methods: prepare sets rate, frame size and batch size,
	 * and onRtt rewrites batching and reorder step limits whenever the latency mode changes.
	 */
	final RecorderParams codecOptions = new RecorderParams();
	/**
	 * Encoded frames waiting to be joined into one outgoing bundle, guarded by this array's own
	 * monitor in queuePacket. Only the first pendingCount entries are in use, and with the batch
	 * sizes prepare sets the flush rules keep that count at ten or below.
	 */
	final EncodedPacket[] pendingPackets = new EncodedPacket[128];
    int pendingCount = 0;
    /**
     * Bytes queued so far, counting two prefix bytes per frame; a bundle is flushed once this
     * reaches 192.
     */
    int pendingBytes = 0;
    /**
     * Stays true while every pending frame is at most one byte long, which lets such tiny frames
     * collect up to ten per bundle.
     */
    boolean batchable = true;
    /**
     * Set by prepare and cleared by stop or a failed prepare. Received frames, stats, RTT samples
     * and mute or hands-free changes are ignored while it is false.
     */
    boolean prepared = false;

    /**
     * Last gap value from recorder event 1, cleared when event 2 reports that traffic is back.
     */
    int trafficGap = 0;

    /**
     * elapsedRealtime of the first accepted received packet, or 0 until then; reportStats waits 3
     * s past it before computing any figures.
     */
    long firstVoiceTime = 0;
    VoiceSessionManager transport = null;
    OpenSLRecorder recorder = null;
    PlayerStatsSink listener = null;
    /**
     * Send times of the last peer stats and RTT packets. A repeat of the same value is ignored
     * unless that value is -1.
     */
    long lastRemoteTs = -1;
    long lastRttTs = -1;

	/**
	 * Jitter buffer with one slot per 8-bit sequence number, so a packet's sequence byte is its
	 * index. prepare creates the slots and stop sets them to null.
	 */
	final JitterSlot[] slots = new JitterSlot[256];
	/**
	 * Sequence of the last slot consumed, or -1 before the first. Every step forward goes through
	 * the byte cast and mask, so -1 and 255 both advance to 0.
	 */
	int readIndex = -1;
    /**
     * Count of occupied slots: putAudio increments it and flushReady decrements it as slots are
     * consumed.
     */
    int bufferedCount = 0;
    /**
     * Number of waiting packets beyond which flushReady skips one gap; reorderLimit is the larger
     * count beyond which putAudio jumps over several gaps. Both are raised by scLen, and
     * reportStats keeps the limit one above the depth.
     */
    int reorderDepth = 1;
    int reorderLimit = 2;
    /**
     * Both use elapsedRealtime. After prepare, -1 means no report has run and no peer stats have
     * arrived yet.
     */
    long lastReportTime = 0;
    long lastPeerStateTime = 0;
    long prevInBytes = 0;
    long prevOutBytes = 0;
    long prevJitterTotal = 0;
    /**
     * Counts queued frames of at most one byte that get past the first batch threshold in
     * queuePacket. reportStats divides it by a recorder count for the s percentage, and only
     * prepare and stop reset it.
     */
    int smallPacketCount = 0;
    /**
     * The accepted, missed, out-of-order, late-bundle, bundle, max-queued and dropped counts cover
     * only the current report interval; reportStats clears them after each full report.
     */
    int acceptedCount = 0;
    int missedCount = 0;
    int outOfOrderCount = 0;
    int lateBundles = 0;
    int bundleCount = 0;
    int maxQueued = 0;
    /**
     * Run of qualifying reports with little reordering; three in a row lower reorderDepth by one.
     */
    int noOooCount = 0;
    int droppedCount = 0;

    /**
     * Values taken from the last stats record passed to adaptToPeer. peerLoss is the smoothed loss
     * estimate that also sets the recorder's expected loss.
     */
    int peerLoss = 0;
    int peerPlr = 0;
    int peerOoo = 0;
    int peerNetworkFlow = 0;
    NetworkStats peerState = null;

    /**
     * Sum and count of how long packets sat in jitter slots, added by JitterSlot.release; their
     * ratio is the pD delay in reports.
     */
    long sumDelay = 0;
    int delaySamples = 0;
    /**
     * Smoothed round trip in ms that never falls below the latest sample; onRtt updates it and
     * adaptToPeer and reportStats read it.
     */
    float roundTrip = 0;
    long lastRtt = 0;
    long minRtt = Long.MAX_VALUE;
    long maxRtt = Long.MIN_VALUE;

    /**
     * Recovery level from 0 to 9. Above 0, outgoing frames go one per bundle and codec quality is
     * cut to two thirds.
     */
    int sideChannelLevel = 0;
    long sideChannelTime = -1;
    /**
     * Moving average of side-channel frames per received packet, and that average rounded and
     * capped at 3. scLen widens both reorder thresholds.
     */
    float scLenSmoothed = 0;
    int scLen = 0;
    /**
     * Whether the previous received packet carried side-channel frames, so the rescue in onFrame
     * can fire only on the first packet of such a run.
     */
    boolean wasSideChannel = false;
    /**
     * Frames per bundle in the last decoded bundle that had no tiny frame. It sets how many empty
     * frames stand in for a skipped bundle.
     */
    int bundleSize = 3;
    int normalFlowCount = 0;
    /**
     * Offset added to the configured quality. It stays between -6 and 1 and is clamped so that
     * quality plus offset stays within 0 to 10.
     */
    int qualityOffset = 0;

    /**
     * sessionStart uses uptimeMillis. totalJitter is the recorder's jitter in ms, set when traffic
     * returns, and maxJitter is the longest single gap seen.
     */
    long sessionStart = 0;
    long totalJitter = 0;
    long maxJitter = 0;

	/**
	 * Set when requestCatchUp skips a packet and cleared by decodeBundle, so there is at most one
	 * catch-up skip between decoded bundles.
	 */
	boolean rescheduled = false;
	private int networkType;
	private int bitrate;
	private String codecName;

	/**
	 * Controls whether each full report is also written to the file log; the broadcast goes out
	 * either way.
	 */
	static public boolean reportEnabled = true;

	public OpenSlVoiceSession()
	{
		// AudioConfig is loaded on the internal dispatcher thread. A failure is only logged, and
		// prepare loads it again.
		Runnable runnable = new Runnable()
        {
            public void run()
            {
                try {
                    audioConfig = AudioConfig.getInstance();
				} catch(Throwable e) {
					FileLogger.infoWithThrowable("init failed for recorder", e);
				}
            }
        };
		ThreadDispatcher.postToInternal(runnable);
	}

	/**
	 * Entry point for received media. Flag 0 flushes the player; otherwise only flag 19 packets
	 * with data are taken, and only after prepare. Returns putAudio's result for the main packet,
	 * or false when nothing was taken.
	 */
	@Override
	public synchronized boolean onFrame(int flag, int extra, EncodedPacket data, CircularDeque<EncodedPacket> scFrames) {
		if (flag == 0) {
			if(recorder != null)
				recorder.flush();

			return false;
		}

		if (!prepared)
			return false;

		if (flag != 19) {
			return false;
		}

        if (data == null) {
			return false;
		}

		// Logs the delay from call start to the first received voice once per session; stop resets
		// firstVoiceTime to 0.
		if (firstVoiceTime == 0) {
			firstVoiceTime = SystemClock.elapsedRealtime();
			FileLogger.info("voice delay: " + (SystemClock.elapsedRealtime() - SessionManager.getInstance().state.callStartTime));
		}

		// frames relayed over the side channel are queued before the main packet
		int count = 0;
		if (scFrames != null && !scFrames.isEmpty()) {
            boolean hasSC = wasSideChannel;
            wasSideChannel = true;

            // Rescue case: the peer has started sending side-channel frames, this side has had no
            // peer stats for 5 s and is not on 2G. The level is raised to 1 here without waiting
            // for adaptToPeer. Before any peer stats arrive, lastPeerStateTime is -1, which passes
            // the 5 s test.
            if (sideChannelLevel == 0 && !hasSC) {
                long now = SystemClock.elapsedRealtime();
                if (networkType != 1
                    && now - lastPeerStateTime > 5000
					&& !NetworkChecker.isCached2G()) {
                    FileLogger.info("peer enabled SC while we lost network stat last 5 sec: rescue the link by enable side channel, network stat udp might be lost");
                    sideChannelLevel += 1;
                    sideChannelTime = SystemClock.uptimeMillis();
                    listener.onState(sideChannelLevel);

                    // Same two-thirds cut that adaptToPeer applies when it enables the side
                    // channel: quality 7 with offset 0 gives (7+0+2)*2/3 = 6.
                    int err = (codecOptions.quality + qualityOffset + 2) * 2 / 3;
                    recorder.setConfig(257, err);
                }
            }

			count = scFrames.size();
			// Walks the deque from its last element to its first. A frame of two bytes or less has
			// no room for a flag, a sequence byte and a payload, so it is skipped.
			for (int i = count - 1; i >= 0; i -= 1) {
				EncodedPacket outOfBandData = scFrames.get(i);

				if (outOfBandData == null || outOfBandData.length <= 2) {
					FileLogger.info("error: wrong data");
					continue;
				}
				// Byte 0 tells whether the bundle uses two-byte length prefixes. Setting flags to
				// 1 tells putAudio and decodeBundle that the sequence byte is data[1] and the
				// payload starts at data[2].
				boolean exists = (outOfBandData.data[0] == 1);
                outOfBandData.flags = 1;
				putAudio(exists, outOfBandData);
			}
		}
		else {
            wasSideChannel = false;
		}

        // Averages side-channel frames per packet with weight 1/50. A steady 1 frame per packet
        // settles near 1.0 and gives scLen 1; any average above 2.5 gives 3.
        scLenSmoothed = (scLenSmoothed * 49 + count) / 50;
        scLen = (int) (scLenSmoothed > 2.5f ? 3 : scLenSmoothed + 0.5f);
		// The 4 bit of extra selects two-byte length prefixes for the main packet.
		return putAudio((extra & 4) == 4, data);
	}

	/**
	 * Stores one received bundle in the slot named by its sequence byte at data[flags], then
	 * drains whatever is now in order. It returns true on every path, including when a stale or
	 * duplicate packet is dropped and released.
	 */
	private boolean putAudio(boolean state, EncodedPacket audio) {
		synchronized(this) {
			int sequence = audio.data[audio.flags] & 0xff;
            // The stale test uses the signed 8-bit distance. With readIndex 250, sequence 3 gives
            // (byte)(3-250) = 9 and counts as newer, while sequence 200 gives -50 and counts as
            // old. A sequence equal to readIndex is also old.
            boolean oldData = ((readIndex != -1) && (((byte) (sequence - readIndex)) <= 0));

			if (oldData) {
				droppedCount += 1; //too old data, dropped
                audio.release();
				return true;
			}

			JitterSlot slot = slots[sequence];
			if (slot.isOccupied()) {
				// duplicate sequence, dropped
				droppedCount += 1;
				audio.release();
				return true;
			}

			synchronized(this) {
				slot.fill(state, audio);
				bufferedCount += 1;
			}

			// maxQueued holds the interval peak; the one-line summary in reportStats is logged
			// whenever the peak is anything but 1.
			if (maxQueued < bufferedCount) {
				maxQueued = bufferedCount;
			}

			// Too many packets are waiting, so readIndex jumps over every empty slot up to the
			// next occupied one, and each skipped slot counts as missed and out of order. The slot
			// just filled is occupied, so the loop stops there at the latest.
			if (bufferedCount > reorderLimit + scLen) {
                int saved = readIndex;
				do {
                    int lost = (((byte)readIndex) + 1) & 0xff;
					if (slots[lost].isOccupied()) {
						break;
					}
					readIndex = lost;
					missedCount += 1;
					outOfOrderCount += 1;
				} while(true);
			}

			// hand every frame that is now in order to the player
			flushReady(sequence);
            if (sequence % 8 == 0) { //try report stat every 8 packets
				// reportStats runs on a dispatcher thread and limits itself to one report per 3 s,
				// so most of these calls return at once.
				ThreadDispatcher.execute(new Runnable() {
					public void run() {
						try {
                            if (prepared)
							    reportStats();
						} catch (Throwable e) {
							FileLogger.infoWithThrowable("error send network stats", e);
						}
					}
				});
			}

			return true;
		}
	}

	/**
	 * Consumes slots in sequence order from readIndex+1 and decodes each non-empty bundle,
	 * stopping at an empty slot. If the very first slot is empty and more than reorderDepth+scLen
	 * packets wait, that one sequence is skipped and up to bundleSize empty frames are fed in its
	 * place. Draining then continues; a call never skips more than one gap.
	 */
	private synchronized void flushReady(int wakeup) {
        // hungry stays true until a slot is consumed or a gap is skipped; a gap may only be
        // skipped while it is true.
        boolean hungry = true;
        boolean dataMissed = false;
        while (true) {
			int next = (((byte)readIndex) + 1) & 0xff;
			JitterSlot slot = slots[next];
			if (slot == null || !slot.isOccupied()) {
				if (slot != null && slot.isOccupied()) {
					FileLogger.info("error: pending audio should be cleared");
					slot.release();
				}

				// After a skip, a second empty slot ends the call instead of causing another skip.
				if (dataMissed) {
					hungry = false;
				}

				if (hungry) {
					if (bufferedCount > reorderDepth + scLen) {
                        int saved = readIndex;
						readIndex = (((byte) readIndex) + 1) & 0xff;
						dataMissed = true;
						missedCount += 1;
						outOfOrderCount += 1;

                        // Padding is capped at four frames between decoded bundles, because
                        // decodeBundle resets bundledPending. Each padding frame is a zero-length
                        // offer to the player.
                        for (int si = 0; bundledPending < 4 && si < bundleSize; ++si) {
                            ++bundledPending;
                            EncodedPacket paddingData = EncodedPacket.obtain();
                            paddingData.timestamp = System.currentTimeMillis();
                            paddingData.length = 0;

                            if (recorder != null)
                                recorder.offerPlayData(paddingData.data, 0, paddingData.length);

                            paddingData.release();
                        }

                        continue; //skip the missing slot and feed empty frames instead
                    }

                    // Nothing has been consumed and not enough packets wait, so the gap is left
                    // open for a late packet.
                    if (!dataMissed) {
                        return;
                    }
                }

                if (slot == null || !slot.isOccupied()) {
                    break;
                }
			}

			// Each consumed slot counts as accepted, even one holding an empty packet. The
			// packet's wait time goes into sumDelay only on the first release, because a second
			// release finds the slot empty.
			++acceptedCount;
			if (slot.packet != null) {
				if (slot.packet.length > 0) {
                    // A decoded bundle ends the skip state. slot.marked carries the prefix width
                    // that onFrame chose for this packet.
                    if (dataMissed) { //received data
                        dataMissed = false;//reset OOO flag
                    }

                    decodeBundle(slot.marked, slot.packet);

					slot.release();
				}
			}

			readIndex = next;
            if (slot != null)
			    slot.release();

            --bufferedCount;
            hungry = false;
		}
	}

    /**
     * Builds one statistics interval at most every 3 s, and only once 3 s have passed since the
     * first received voice and while a recorder exists. Those two early exits move lastReportTime
     * forward, so the next interval is measured from them.
     */
    private synchronized void reportStats() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastReportTime < 3000) {
            return;
        }

        if (firstVoiceTime == 0 || now - firstVoiceTime < 3000) {
            lastReportTime = now;
            return;
        }

        OpenSLRecorder player = recorder;

        if (player == null) {
            lastReportTime = now;
            return;
        }

        // Without any accepted or missed packet there is no base for the percentages, so only
        // stale peer state is handled.
        if (acceptedCount + missedCount > 0) {
            long duration = now - lastReportTime;
            lastReportTime = now;

            player.getConfig(196610);
            int pitAllCount = player.getConfig(196609);

            int pQ = player.getConfig(196612);
            int rpOffset = player.getConfig(196613);

            // Share of small frames as a percent with two decimals: 3 small frames out of 200
            // gives 3*10000/200 = 150, shown as 1.5.
            float pitLossAvg = (pitAllCount == 0) ? 0
                    : (smallPacketCount * 10000 / pitAllCount / 100.0f);
            long curJitter = totalJitter - prevJitterTotal;
            prevJitterTotal = totalJitter;
            // Jitter ms gained this interval as a percent of the interval's length: 150 ms over
            // 3000 ms gives 5.
            int recentJitterPercent = (int) (curJitter * 100/ duration);

            // With 145 accepted and 5 missed, loss is 500/150 = 3 after truncation; ooo and dd use
            // the same base.
            int loss = (int) (missedCount * 100.0f / (acceptedCount + missedCount));
            int ooo = (int) (outOfOrderCount * 100.0f / (acceptedCount + missedCount));
            // networkFlow compares decoded frames with one frame per 20 ms of interval. An
            // interval of 3000 ms expects 150, and 135 frames give (135-150)*100/150 = -10; fewer
            // frames than expected give a negative value.
            int bundleDelay = (int) ((lateBundles - duration/ 20) * 100.0f / (duration / 20));

            int dd = (int) (droppedCount * 100.f / (acceptedCount + missedCount));

            float pD = 0;
            if (delaySamples > 0) {
                pD = (float) sumDelay / delaySamples;
            }

            int dD = player.getConfig(196616);
            int livedD = player.getConfig(196616);
            // End-to-end estimate: half the round trip, plus the average jitter-slot wait, plus
            // the player queue at 20 ms per entry, plus device latency.
            float totalDelay = roundTrip / 2 + pD + pQ * 20 + dD;
            NetworkStats stats = new NetworkStats();
            stats.time = System.currentTimeMillis();
            stats.packetLoss = loss;
            stats.outOfOrder = ooo;
            stats.networkFlow = bundleDelay;
            stats.duplicate = dd;
            stats.sideChannel = sideChannelLevel > 0;
            stats.recoveryLevel = sideChannelLevel;
            // The half round trip is rounded up: 301 gives 302/2 = 151. The queue is passed in ms.
            SessionManager.getInstance().updateSession(transport.getPeerLabel(), duration, stats.packetLoss, stats.networkFlow,
                    (int) (roundTrip + 1) / 2, pQ * 20, stats.recoveryLevel, recentJitterPercent);

            ChannelStats channelStats = transport.getTotalStats();
            // The byte counters are cumulative, so interval traffic is the difference from the
            // previous report.
            long recentOutBytes = channelStats.txOut - prevOutBytes;
            prevOutBytes = channelStats.txOut;
            long recentInBytes = channelStats.txIn - prevInBytes;
            prevInBytes = channelStats.txIn;

            StringBuilder report = new StringBuilder();
            report.append(TimeUtils.formatNow()).append(" - " + "OpenSL recorder\n");
            report.append("Traffic: in=").append(channelStats.txIn / 1024).append(" KB, pkt=").append(channelStats.pktIn);
            if (channelStats.pktIn > 0)
                report.append(", avg=").append(channelStats.txIn / channelStats.pktIn).append(" Byte/Pkt\n");
            else report.append('\n');

            report.append("Traffic: out=").append(channelStats.txOut / 1024).append(" KB, pkt=").append(channelStats.pktOut);
            if (channelStats.pktOut > 0)
                report.append(", avg=").append(channelStats.txOut / channelStats.pktOut).append(" Byte/Pkt\n");
            else report.append('\n');

            // Rates print as KB/s with three decimals: 30720 bytes over 3000 ms gives
            // 30720*1000000/(3000*1024) = 10000, shown as 10.0.
            report.append("Recent Traffic: in=").append(((long) (recentInBytes * 1000000L / (duration * 1024.0f))) / 1000.0f)
                    .append(" KB/s, out=").append(((long) (recentOutBytes * 1000000L / (duration * 1024.0f))) / 1000.0f).append(" KB/s\n");

            // Session averages use the whole time since sessionStart, measured with uptimeMillis.
            long dd2 = SystemClock.uptimeMillis() - sessionStart;
            report.append("Avg Traffic: in=").append(((long) (channelStats.txIn * 1000000L / (dd2 * 1024.0f))) / 1000.0f)
                    .append(" KB/s, out=").append(((long) (channelStats.txOut * 1000000L / (dd2 * 1024.0f))) / 1000.0f).append(" KB/s\n");
            report.append("Avg Traffic: all=").append(((long) ((channelStats.txOut + channelStats.txIn) * 1000000L / (dd2 * 1024.0f))) / 1000.0f)
                    .append(" KB/s, duration=").append(dd2).append(" ms\n");

            report.append("Codec Q:").append(player.getConfig(257)).
                    append(", plr:").append(player.getConfig(259)).
                    append(", codec: ").append(codecName).append("\n");
            report.append("Jitter: ").append(totalJitter * 100.0f / dd2).append(" %, recent: ").append(curJitter * 100.0f / duration).append(" %\n");
            report.append("Duration: ").append(dd2 / 1000.0).append(" s").append(" \n");
            report.append("Self: ").append(stats).append(", scLen:").append((int) (scLenSmoothed + 0.5f)).append('\n');
            report.append("Peer: ").append(peerState).append('\t').append(lastPeerStateTime).append('\n');
            report.append("Config: q=").append(codecOptions.quality + qualityOffset)
                    .append(", PL=").append(peerLoss).append('\n');

            report.append("Queue: pM=").append(maxQueued).append(", pQ=").append(pQ)
                    .append(", rpOffset=").append(rpOffset).append("ms\n");
            report.append("UDP: m:").append(missedCount).append(", a:").append(acceptedCount)
                    .append(", o:").append(outOfOrderCount).append(", d:").append(droppedCount).append(", s:")
                    .append(pitLossAvg).append("%\n");
            report.append("Delay nD:").append(roundTrip / 2).append(", pD:").append(pD)
                    .append(", device:").append(dD).append(", live:").append(livedD)
                    .append(", total:").append(totalDelay)
                    .append(" ms").append("\n");
            report.append("Device Config: ").append(audioConfig.match)
                .append(" offset:" + audioConfig.recordPlayOffset)
                .append(" recordPreset:" + audioConfig.record
                    + ", playPreset:" + audioConfig.play)
                .append("\n");
            report.append("Transport: ").append(transport != null ? transport.getPeerLabel() : "unknown").append("\n\n");

            Context context = AppContext.getContext();
            // The report broadcast is limited to this app's own package.
            Intent send = new Intent("dalveno.actions.VOICE_SESSION_REPORT");
            send.setPackage(context.getPackageName());
            send.putExtra("report", report.toString());
            context.sendBroadcast(send);

            if (reportEnabled) {
                FileLogger.info("-------------- report: \n" + report + "---------------- \n\n");
            }

            // Logs the one-line summary only when something was off: loss, flow deviation,
            // reordering, drops, a queue peak other than 1, pQ above 30, or an active side
            // channel.
            if (loss != 0 || bundleDelay != 0 || outOfOrderCount != 0 || dd != 0 || maxQueued != 1 || pQ > 30 || sideChannelLevel > 0) {
                FileLogger.info(TimeUtils.formatNow() + " - " + stats + ", pM=" + maxQueued + ", pQ=" + pQ + ", m:" + missedCount
                        + ", a:" + acceptedCount + ", o:" + outOfOrderCount + ", d:" + droppedCount
                        + ", nD:" + roundTrip + ", pD:" + pD
                        + ", totalDelay:" + totalDelay + " ms"
                        + ", noOOO:" + noOooCount + ", reorderDepth:" + reorderDepth);
            }

            // Interval counters are cleared before adaptation, so the next report starts from
            // zero. smallPacketCount is not part of this reset.
            outOfOrderCount = 0;
            missedCount = 0;
            acceptedCount = 0;
            lateBundles = bundleCount = 0;
            maxQueued = 0;
            droppedCount = 0;
            sumDelay = 0;
            delaySamples = 0;

            final int nn = loss;

            // Reordering above 5 percent breaks the run of quiet reports.
            if (ooo > 5) {
                noOooCount = 0;
            }

            // Adaptation waits for statsDeadline. prepare sets it ten hours ahead, start3 and
            // connectivity changes move it to 2 s ahead, and triggerReportNow puts it just in the
            // past.
            if (statsDeadline < now) {
                // Heavy reordering or loss with a short average wait grows reorderDepth by one
                // while it is below recordStep and below 6. The limit for multi-gap jumps stays
                // one higher.
                if (pD < 100 && (ooo > 20 || loss > 25)) {
                    if (reorderDepth < codecOptions.recordStep && reorderDepth < 6) {
                        ++reorderDepth;
                        reorderLimit = reorderDepth + 1;
                        FileLogger.info("too many OOO found, increase reorder queue depth to: " + reorderDepth + ", outOfOrder: " + ooo);
                    }
                } else if ((pD > 100 && loss < 20) || loss < 3 || ooo < 3) {
                    // Otherwise, three qualifying reports in a row shrink the depth by one, but
                    // only while it is above playbackStep.
                    ++noOooCount;
                    if (noOooCount >= 3) {
                        if (reorderDepth > codecOptions.playbackStep) {
                            --reorderDepth;
                            reorderLimit = reorderDepth + 1;
                            FileLogger.info("NO OOO found, decrease reorder queue depth to: " + reorderDepth);
                        }
                        noOooCount = 0;
                    }
                }

                // With no peer stats for 30 s, or with own loss above 50 percent, this side's
                // stats stand in for the peer's.
                if (now - lastPeerStateTime > 30000 || loss > 50) {
                    FileLogger.info("not receive peer network state too long, or something too worse, use my state ...");
                    adaptToPeer(stats);
                }

                // no peer state for more than 3.1 seconds, clear the network quality
                if (lastPeerStateTime > 0 && now - lastPeerStateTime > 3100) {
                    UdpTunnelManager.getInstance().onNetworkQuality(null);
                }

                // The stats object is handed to the listener on a dispatcher thread rather than on
                // this one.
                ThreadDispatcher.execute(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            try {
                                listener.onEvent(stats);
                            }
                            catch (Throwable e) {
                                FileLogger.errorWithThrowable("error check network stats", e);
                            }
                        }
                        else {
                            FileLogger.info("callback is null: recorded data dropped");
                        }
                    }
                });
            }
            else if (lastPeerStateTime > 0 && now - lastPeerStateTime > 3100) {
                // no peer state for more than 3.1 seconds, clear the network quality
                UdpTunnelManager.getInstance().onNetworkQuality(null);
            }

            // report the network type together with the received percentage
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // Packs the connection type into the high byte and the subtype into the low
                    // byte: type 1 with subtype 0 gives 256, and type 0 with subtype 3 gives 3.
                    int netType = 0;
                    NetworkInfo info = NetworkChecker.getCachedNetworkInfo();
                    if (info != null) {
                        int type = info.getType() << 8;
                        netType = info.getSubtype() | type;
                    }

                    try {
                        // nn is this interval's loss, so 100-nn is the share of packets received.
                        listener.onJitter(netType, 100 - nn);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            FileLogger.info("mAcceptedUDP + mMissedUDP <0. lastState:" + (now - lastPeerStateTime) + ", " + lastPeerStateTime + ", sessionDuration " + (SystemClock.uptimeMillis() - sessionStart));
            if (lastPeerStateTime > 0 && now - lastPeerStateTime > 3100) {
                // no peer state for more than 3.1 seconds, clear the network quality
                UdpTunnelManager.getInstance().onNetworkQuality(null);
            }
        }
    }

    /**
     * Accepts one peer statistics record and drops repeats by their send time. It records the
     * arrival time for the staleness checks in reportStats and onFrame, then applies the record
     * through adaptToPeer. Returns adaptToPeer's result, or -1 when not prepared or when the
     * record is null or repeated.
     */
    @Override
	public int onStats(NetworkStats stats) {
		if (!prepared || stats == null) {
			return -1;
		}

		if (lastRemoteTs == stats.time && stats.time != (-1)) {
			return -1;
		}
		
		lastRemoteTs = stats.time;
		lastPeerStateTime = SystemClock.elapsedRealtime();

        int state = adaptToPeer(stats);
        SessionManager.getInstance().notifyMediaEvent(peerLoss);
        return state;
	}

    /**
     * Turns one loss, reordering, flow and duplicate record, from the peer or from this side's
     * reportStats, into recorder settings: expected loss, side-channel level and quality offset.
     * It uses recorder and listener, so it returns -1 unless prepared, and 0 after updating.
     */
    private int adaptToPeer(NetworkStats state) {
        if (!prepared) {
            return -1;
        }

		int pl = state.packetLoss;
        int pOoo = state.outOfOrder;
        int nf = state.networkFlow;
        int pd = state.duplicate;
        boolean psc = state.sideChannel;
			
		// The loss estimate rises at once and decays by eighths. From 40, a report of 0 gives 35;
		// from 10, a report of 30 gives 30. The recorder is given the estimate plus 5.
		int newPlr = Math.max((peerLoss * 7 + pl) / 8, pl);
        if (peerLoss != newPlr) {
            recorder.setConfig(259, newPlr + 5);
        }

        // toggle side channel in a bit more smooth way
        int toggle = 0;
        // While the side channel is active, loss above 20 raises the level, and loss of 4 to 20
        // with duplicates above 100 lowers it. Loss of 3 or less lowers it when duplicates are
        // above 50 or zero and the estimate is under 20. While it is off, loss above 25 or a round
        // trip above 4000 ms switches it on.
        if (sideChannelLevel > 0) {
            if (pl > 3) {
                if (pl > 20) {
                    FileLogger.info("increase error recovery level by loss=" + pl);
                    toggle = 1;
                }
                else if (pd > 100) {
                    toggle = -1;
                }
            }
            else if (pd > 50 || pd == 0) {
                if (newPlr < 20) {
                    toggle = -1;
                }
            }
        }
        else if (pl > 25 || roundTrip > 4000) {
            FileLogger.info("switch on side channel: round trip time: " + roundTrip + ", loss: " + newPlr);
            toggle = 1;
        }

        // on 2g the side channel is only ever lowered
        int action = -1;
        if (networkType != 1 && !NetworkChecker.isCached2G()) {
            action = toggle;
        }

        // During the first 10 s of the session the level does not change at all; this also
        // overrides the 2G lowering.
        if ((SystemClock.uptimeMillis() - sessionStart) < 10000) {
            action = 0;
        }

        // Enabling cuts quality once, at the step up from level 0, to two thirds of
        // quality+offset+2. The level then climbs to at most 9, and the listener is told each new
        // level.
        if (action > 0) {
            if (sideChannelLevel == 0) {
                FileLogger.info("Side channel mode enabled: peer loss: " + newPlr);
                int re = (codecOptions.quality + qualityOffset + 2) * 2 / 3;
                recorder.setConfig(257, re);
            }

            if (sideChannelLevel < 9) {
                sideChannelLevel += 1;
            }

            sideChannelTime = SystemClock.uptimeMillis();
            listener.onState(sideChannelLevel);
        } else if (action < 0) {
            // Leaving level 1 restores the full quality+offset. The listener is told the level
            // even when it was already 0.
            if (sideChannelLevel == 1) {
                FileLogger.info("Side channel mode disabled");
                sideChannelTime = 0;
                int re = (codecOptions.quality + qualityOffset);
                recorder.setConfig(257, re);
            }

            if (sideChannelLevel > 0) {
                sideChannelLevel -= 1;
            }

            listener.onState(sideChannelLevel);
        }

        if (newPlr != 0 || pl != 0 || sideChannelLevel != 0) {
            FileLogger.info("update expected plr to: " + newPlr + ", pL: " + pl
                    + ", rL: " + sideChannelLevel + ", normalNetworkFlow: " + normalFlowCount);
        }

        // Flow values of -98 or less are ignored. Six counted reports within 15 of zero raise the
        // offset by one, up to 1, and a report at -30 or below lowers it by one, down to -6.
        // Values in between change nothing and do not reset the count. The quality sent is kept
        // within 0 to 10.
        if (nf > -98) {
            if (Math.abs(nf) <= 15) {
                ++normalFlowCount;
                if (normalFlowCount > 5) {
                    normalFlowCount = 0;
                    if (qualityOffset < 1) {
                        ++qualityOffset;
                        // Keeps quality+offset at 10 or less: with quality 10 the offset goes back
                        // to 0.
                        if (qualityOffset + codecOptions.quality >= 10) {
                            qualityOffset = 10 - codecOptions.quality;
                        }

                        int re = codecOptions.quality + qualityOffset;
                        if (sideChannelLevel > 0) {
                            re += 2;
                            // Same side-channel cut as elsewhere: quality 6 with offset 1 sends
                            // (7+2)*2/3 = 6.
                            re = (re * 2) / 3;
                        }

                        FileLogger.info("good network, increase quality to: " + re);

                        if (re <= 10) {
                            recorder.setConfig(257, re);
                        } else {
                            recorder.setConfig(257, 10);
                        }
                    }
                }
            }
            else if (nf <= -30) {
                normalFlowCount = 0;
                if (qualityOffset > -6) {
                    --qualityOffset;
                    // Keeps quality+offset at 0 or more: with quality 3 and offset -3, a further
                    // drop leaves the offset at -3.
                    if (qualityOffset + codecOptions.quality <= 0) {
                        qualityOffset = -codecOptions.quality;
                    }

                    int re = codecOptions.quality + qualityOffset;
                    if (sideChannelLevel > 0) {
                        re += 2;
                        re = (re * 2) / 3;
                    }

                    if (re >= 0) {
                        FileLogger.info("bad network, decrease quality to: " + re + ", networkFlow: " + nf);
                        recorder.setConfig(257, re);
                    }
                    else {
                        FileLogger.info("bad network, decrease quality to minimal, networkFlow: " + nf);
                        recorder.setConfig(257, 0);
                    }
                }
            }
        }

        // The smoothed estimate is stored only here, after the comparisons above have used the
        // previous value.
        peerLoss = newPlr;
        peerOoo = pOoo;
        peerNetworkFlow = nf;

        if (peerLoss != 0 || peerOoo != 0 || peerNetworkFlow != 0 || sideChannelLevel != 0) {
            FileLogger.info("PeerNetwork: pL:" + peerLoss
                + ", ooo:" + peerOoo
                + ", nF:" + peerNetworkFlow + ", "
                + state + "\t"
                + "dl:" + roundTrip
                + ", dMax:" + maxRtt
                + ", dMin:" + minRtt);
        }

		peerState = state;
        return 0;
    }

    /**
     * Takes an echoed send time from this side's uptimeMillis clock and derives the round trip
     * from it. The smoothed value never falls below the newest sample: 400 followed by a 100 ms
     * sample gives max(325, 100) = 325. Crossing 120 ms or 1000 ms switches latency mode, and only
     * a switch rewrites the limits. Returns 0, or -1 for null, repeated or unprepared input.
     */
    @Override
    public int onRtt(DelayPacket delay) {
        if (!prepared || delay == null) {
            return -1;
        }

        if (delay.timestamp == lastRttTs && delay.timestamp != (-1)) {
            return -1;
        }

        lastRttTs = delay.timestamp;
        long rtt = SystemClock.uptimeMillis() - delay.timestamp;

        lastRtt = rtt;
        roundTrip = Math.max((roundTrip * 3 + rtt) / 4, lastRtt);
        minRtt = Math.min(minRtt, rtt);
        maxRtt = Math.max(maxRtt, rtt);

        int mom = codecOptions.audioMode;
        if (roundTrip < 120) {
            codecOptions.audioMode = 0;
        }
        else if (roundTrip >= 120 && roundTrip < 1000) {
            codecOptions.audioMode = 1;
        }
        else {
            codecOptions.audioMode = 2;
        }

        if (mom == codecOptions.audioMode)
            return 0;

        // These are the mode 0 values; modes 1 and 2 widen them below.
        codecOptions.minBatchFrames = 4;
        codecOptions.maxBatchFrames = 4;
        codecOptions.maxQueueFrames = 10;
        codecOptions.maxBufferedFrames = 50;
        codecOptions.dropThresholdFrames = 12;

        // reportStats raises reorderDepth only while it is below recordStep and lowers it only
        // while it is above playbackStep. The pair is 2 and 1 in mode 0, 3 and 1 in mode 1, and 5
        // and 2 in mode 2.
        codecOptions.playbackStep = 1;
        codecOptions.recordStep = 2;

        switch (codecOptions.audioMode) {
            case 0:
                FileLogger.info("now running in normal network mode");
                break;
            case 1:
                FileLogger.info("now running in long latency network mode");
                codecOptions.maxBatchFrames = 8;
                codecOptions.maxQueueFrames = 16;
                codecOptions.dropThresholdFrames = 18;

                codecOptions.playbackStep = 1;
                codecOptions.recordStep = 3;
                break;
            case 2:
                FileLogger.info("now running in extreme long latency network mode");
                codecOptions.maxBatchFrames = 12;
                codecOptions.maxQueueFrames = 24;
                codecOptions.dropThresholdFrames = 24;

                codecOptions.playbackStep = 2;
                codecOptions.recordStep = 5;
                break;
            default:
                break;
        }

        return 0;
    }

	// splits a received bundle into length-prefixed frames and feeds them to the player
	void decodeBundle(boolean state, EncodedPacket rawData) {
		if (rawData == null) {
			FileLogger.info("wrong rawData supplied, ignored");
			return;
		}

		// Each decoded bundle re-enables requestCatchUp and renews the allowance of four padding
		// frames.
		rescheduled = false;
        bundledPending = 0;
		// The payload starts right after the sequence byte at data[flags].
		ByteArrayInputStream bais = new ByteArrayInputStream(rawData.data, rawData.flags + 1, rawData.length - 1 - rawData.flags);
		DataInputStream dais = new DataInputStream(bais);
		EncodedPacket encodedData;
		EncodedPacket localPlayerBuffer = null;
		int bundleCount = 0;
        int hasLowFrame = 0;
		try {
			while (dais.available() > 0) {
				encodedData = EncodedPacket.obtain();
				localPlayerBuffer = encodedData;
				// Each frame is a length, big-endian two bytes when state is set and one byte
				// otherwise, followed by that many bytes; queuePacket writes the same layout.
				encodedData.length = state ? (dais.readShort() & 0xffff) : (dais.readByte() & 0xff);
				// A length larger than the pooled buffer ends the bundle; frames before it have
				// already been played.
				if (encodedData.length < 0 || encodedData.length > encodedData.data.length) {
					FileLogger.info("bad length: drop entire bundle packet");
					break;
				}
				int count = dais.read(encodedData.data, 0, encodedData.length);
				
				if (count == encodedData.length) {
					++bundleCount;

                    if (encodedData.length <= 1) {
                        hasLowFrame = 1;
                    }

					// must be a good frame
					if (recorder != null) {
						recorder.offerPlayData(encodedData.data, 0, encodedData.length);
					}

					encodedData.release();
					localPlayerBuffer = null;

					// A zero-length frame is still offered to the player, and then it ends the
					// bundle.
					if (count <= 0) {
						break;
					}
				}
				else if (count < 0) {
					FileLogger.info("could not read frame, ignored: " + count);
					break;
				}
				else {
					FileLogger.info("invalid frame: truncated: read=" + count + ", expected=" + encodedData.length);
					break;
				}
			}
		}
		catch(Exception e) {
			// Running out of bytes in the middle of a length prefix throws EOFException, which
			// ends the bundle here; finally returns any unplayed buffer.
			e.printStackTrace();
		}
		finally {
			if (localPlayerBuffer != null) {
				localPlayerBuffer.release();
                localPlayerBuffer = null;
			}
		}
		
		// lateBundles counts frames for the networkFlow figure. bundleSize tracks frames per
		// bundle for padding.
		lateBundles += bundleCount;
		this.bundleCount += bundleCount;
        if (hasLowFrame == 0) { //bundles holding small frames keep the previous padding size
            bundleSize = bundleCount;
        }
	}

	// batch encoded frames into one bundle before handing it to the listener
	public void queuePacket(EncodedPacket encodedPacket) {
		// A null argument only flushes leftovers that are no longer batchable. Otherwise the frame
		// is appended, and a bundle is sent once enough frames or bytes are queued; while the side
		// channel is on, each frame goes out alone.
		if ((pendingCount != 0 && !batchable) || encodedPacket != null) {
            int batch = sideChannelLevel > 0 ? 1 : codecOptions.batchSize;

            EncodedPacket joined = null;
            boolean state = false;

            synchronized(this.pendingPackets) {
                if (this.pendingPackets[pendingCount] != null) {
                    FileLogger.error("error: " + pendingCount + " not recycled: " + this.pendingPackets[pendingCount].hashCode());
                }

                if (encodedPacket != null) {
                    // Two prefix bytes are counted per frame, whatever width the bundle ends up
                    // using.
                    pendingBytes += (encodedPacket.length + 2);
                    this.pendingPackets[pendingCount] = encodedPacket;
                    pendingCount += 1;
                    if (encodedPacket.length > 1) {
                        batchable = false;
                    }

                    // First threshold: the batch size or 192 bytes, whichever is reached first.
                    if (pendingCount < batch && pendingBytes < 16 * 12) {
                        return;
                    }

                    if (encodedPacket.length > 1) {
                        batchable = false;
                    }
                    else {
                        ++smallPacketCount; //small packet stats
                    }

                    // A bundle made only of one-byte frames keeps collecting until it has ten
                    // frames or 256 bytes.
                    if (batchable && pendingCount < 10 && pendingBytes < 256) {
                        return;
                    }
                }

                joined = EncodedPacket.obtain();
                joined.length = 0;

                state = false;
                // The whole bundle uses two-byte prefixes if any frame exceeds 255 bytes. Frames
                // of 40 and 300 bytes become 00 28, the 40 bytes, 01 2C, the 300 bytes, 344 bytes
                // in all. The width is passed to the listener as state.
                for (int idx = 0; idx < pendingCount; ++idx) {
                    EncodedPacket pending = this.pendingPackets[idx];
                    if (pending != null && pending.length > 0xff) {
                        state = true;
                        break;
                    }
                }

                for (int idx = 0; idx < pendingCount; ++idx) {
                    EncodedPacket pending = this.pendingPackets[idx];
                    int partLength;
                    if (pending != null && pending.length > 0) {
                        if (state) {
                            partLength = pending.length & 0xffff;
                            joined.data[joined.length ] = (byte)((partLength >> 8) & 0xff);
                            joined.data[joined.length + 1] = (byte)((partLength) & 0xff);
                            joined.length += 2;
                        }
                        else {
                            partLength = pending.length & 0xff;
                            joined.data[joined.length] = (byte) partLength;
                            joined.length += 1;
                        }

                        System.arraycopy(pending.data, 0, joined.data, joined.length, partLength);
                        joined.length += pending.length;
                    }
                    else {
                        FileLogger.error("error: bad encoded buffer: " + pending + ", length = " + (pending != null ? pending.length : 0));
                    }

                    if (pending != null) {
                        pending.release();
                        pending = null;
                    }

                    this.pendingPackets[idx] = null;
                }

                // reset batch condition
                pendingBytes = 0;
                pendingCount = 0;
                batchable = true;
			}

			// The listener gets the bundle and its prefix width outside the pendingPackets lock,
			// and the bundle is released right after the call.
			if (joined != null) {
				if (listener != null)
				{
					try {
						listener.onFrame(state, joined);
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}
				else {
					FileLogger.info("callback is null: recorded data dropped");
				}
				
				joined.release();
        	}
		}
	}

	/**
	 * Forwards a network-type event to the listener on a dispatcher thread. The listener is
	 * captured first, so clearing it in stop does not affect a call already queued; with no
	 * listener the event is dropped and logged.
	 */
	public void notifyEvent(final int state) {
		final PlayerStatsSink callback = listener;
		if (callback != null) {
			ThreadDispatcher.execute(new Runnable() {
				public void run() {
					try {
						callback.onNetworkType(state);
					} catch (Throwable e) {
						FileLogger.infoWithThrowable("failed send event: " + state, e);
					}
				}
			});
		} else {
			FileLogger.info("callback is null: event dropped");
		}
	}

	/**
	 * Sets up one session. It resets adaptive state, picks the batch size by network type, accepts
	 * only two codec names, builds the jitter slots, creates and configures the recorder, and arms
	 * recording with callbacks into this object. Returns 0 when already prepared or on success,
	 * and -1 when a recorder already exists or setup fails. An unknown codec throws after the
	 * receiver registration is undone.
	 */
	@Override
	synchronized public int prepare(VoiceSessionManager transport, PlayerStatsSink playerListener, CallOptions options) {
		if (prepared) {
            FileLogger.error("session already be prepared to start");
            return 0;
        }

		if (recorder != null) {
            FileLogger.error("error: another recording session in progress, could not prepare voice session");
            return -1;
        }

        FileLogger.info("AudioConfig: " + AudioConfig.getInstance().toJsonString());
        prepared = true;
        firstVoiceTime = 0;
        trafficGap = 0;

		this.transport = transport;
		listener = playerListener;
        codecName = options.codec;
        bitrate = options.quality;
        networkType = options.networkType;
        audioConfig = AudioConfig.getInstance();

        BroadcastHelper.register(connectivityReceiver, "android.net.conn.CONNECTIVITY_CHANGE");
		// Holds adaptation in reportStats off for ten hours, until start3 or a connectivity change
		// brings the deadline to 2 s ahead.
		statsDeadline = SystemClock.elapsedRealtime() + 36000000L;

        lastReportTime = -1;
		lastPeerStateTime = -1;
		prevInBytes = 0;
		prevOutBytes = 0;
		prevJitterTotal = 0;

		reorderDepth = 1;
		reorderLimit = 2;

		peerLoss = peerPlr = peerOoo = peerNetworkFlow = 0;
		peerState = null;

		normalFlowCount = 0;
		qualityOffset = 0;

		roundTrip = 0;
		lastRtt = 0;
		minRtt = Long.MAX_VALUE;
		maxRtt = Long.MIN_VALUE;
		sideChannelLevel = 0;
		wasSideChannel = false;
		sumDelay = 0;
		delaySamples = 0;

		FileLogger.info("prepare voice session in recorder");
		codecOptions.quality = bitrate;
		// Per the log lines, type 1 is 2G, 2 is 3G and 3 is Wi-Fi; slower links bundle more
		// frames.
		switch (networkType) {
			case 1:
				FileLogger.info("voice session: 2g");
				codecOptions.batchSize = 5;
				break;
			case 2:
				FileLogger.info("voice session: 3g");
				codecOptions.batchSize = 3;
				break;
			case 3:
				FileLogger.info("voice session: wifi");
				codecOptions.batchSize = 2;
				break;
			default:
				FileLogger.info("voice session: unknown");
				codecOptions.batchSize = 4;
				break;
		}

        FileLogger.info("check codec: " + codecName);
        // Only these two codec names are accepted; both use 20 ms frames and a 200 ms buffer
        // target.
        if ("opus-8k-20".equals(codecName)) {
            codecOptions.sampleRate = 8000;
            codecOptions.frameTimeMs = 20;
            codecOptions.bufferTargetMs = 200;
        } else if ("opus-16k-20".equals(codecName)) {
            codecOptions.sampleRate = 16000;
            codecOptions.frameTimeMs = 20;
            codecOptions.bufferTargetMs = 200;
        }
        else {
            prepared = false;
            BroadcastHelper.unregister(connectivityReceiver);
            throw new RuntimeException("Unsupported codec found: " + codecName);
        }

        // Frame size in samples: 20 ms at 16000 Hz gives 20*16 = 320, and at 8000 Hz it gives 160.
        // The recorder's own frame size is checked against it below, and a mismatch is only
        // logged.
        codecOptions.frameTimeNs = codecOptions.frameTimeMs * 1000000L;
        codecOptions.frameSizeInSamples = (int) (codecOptions.frameTimeMs * (codecOptions.sampleRate / 1000));

        FileLogger.info("Final Options: " + codecOptions);

		if (CallOptions.lowEndDevice) {
			audioConfig.tag.equals("default");
		}

		// Slots are created here because stop sets them to null.
		for (int idx=0; idx<slots.length; ++idx) {
			slots[idx] = new JitterSlot();
		}

		recorder = OpenSLRecorder.createWithConfig(codecOptions.sampleRate, 1/*mono*/,
                audioConfig.record, audioConfig.play, audioConfig.recordPlayOffset);
		if (recorder == null) {
			FileLogger.info("failed to create opensl recorder.");
			prepared = false;
			BroadcastHelper.unregister(connectivityReceiver);
			return -1;
		}

		// Echo cancellation mode from the device config; any other value leaves the recorder's
		// default.
		if ("off".equals(audioConfig.aec)) {
            FileLogger.info("aec is disabled for this device, use system based aec");
            recorder.setConfig(261, 0);
        } else if ("aecm".equals(audioConfig.aec)) {
            FileLogger.info("use aec mobile for low end devices");
            recorder.setConfig(261, 2);
        } else if ("aec".equals(audioConfig.aec)) {
            FileLogger.info("use full feature aec for normal devices");
            recorder.setConfig(261, 1);
        }

		// Device latency saved by an earlier session with the same echo mode and record preset, or
		// 0 if there is none.
		int ld = this.prefs.getInt("dalveno.recorder.device_latency" + audioConfig.aec + audioConfig.record, 0);
		recorder.setConfig(196616, ld);

		// The record level is passed as float bits, and any level within 0.01 of 1 is sent as
		// exactly 1.0.
		if (Math.abs(audioConfig.recordLevel - 1) > 0.01) {
            int data = Float.floatToIntBits((float)audioConfig.recordLevel);
            recorder.setConfig(196614, data);
        }
        else {
            int data = Float.floatToIntBits(1.0f);
            recorder.setConfig(196614, data);
        }

		int capability = CallOptions.capabilityBits & 1;
		capability = CallOptions.capabilityBits & 8;

		if (recorder.getConfig(256) != codecOptions.frameSizeInSamples) {
			FileLogger.error("error: frame size does not match decoder: " + recorder.getConfig(256));
		}

		// The starting quality is the one from the call options; adaptToPeer later adds
		// qualityOffset to it.
		recorder.setConfig(257, codecOptions.quality);
        recorder.setConfig(514, audioConfig.recordGain);
		recorder.setConfig(513, audioConfig.playGain);
		recorder.setConfig(518, audioConfig.recordNR);
		recorder.setConfig(517, audioConfig.playNR);
		recorder.setConfig(516, audioConfig.recordLPF);
		recorder.setConfig(515, audioConfig.playLPF);

        recorder.setConfig(520, 0);
		
		if (SessionManager.getInstance().isAudioSession()) {
			ServiceLocator.getGlobalPreferences().getInt("pref.global.is_howling_detect_used", 0);
        }

		recorder.setConfig(262, 0);

		readIndex = -1;

		smallPacketCount = 0;
        acceptedCount = 0;
        missedCount = 0;
        bufferedCount = 0;
        droppedCount = 0;

        sessionStart = SystemClock.uptimeMillis();
        totalJitter = 0;
        maxJitter = 0;
		pendingCount = 0;

        try {
			// Recorder callbacks: when the player asks for data, a non-aggressive catch-up is
			// tried. Encoded microphone data is copied into a pooled packet for queuePacket, and
			// traffic events drive resets and notifications.
			recorder.prepareRecording(new OpenSLRecorder.RecordCallback() {
				@Override
				public boolean onPlayDataNeeded() {
					return OpenSlVoiceSession.this.requestCatchUp(false);
				}

				@Override
				public void onRecordData(int option, byte[] data, int length) {
					// Ignores empty callbacks and lengths larger than the source array.
					if (length <= 0 || data.length < length) {
						return;
					}

					EncodedPacket encodedPacket = EncodedPacket.obtain();
					if (encodedPacket != null) {
						System.arraycopy(data, 0, encodedPacket.data, 0, length);
						encodedPacket.length = length;
						OpenSlVoiceSession.this.queuePacket(encodedPacket);
					}
				}

				@Override
				public boolean onEvent(int event, int param) {
                    int ret = 1;
                    switch (event) {
                        case 1: {
                            trafficGap = param;
                            FileLogger.info("no traffic for audio: " + trafficGap);
                            // A gap of 5 or more is reported to the listener. A shorter gap clears
                            // the jitter buffer and asks the session manager for a reset, passing
                            // whether the gap exceeded 1.
                            if (trafficGap >= 5) {
                                notifyEvent(1);
                            } else {
                                SessionManager.getInstance().sendReset(trafficGap > 1);
                                OpenSlVoiceSession.this.resetBuffers();
                            }
                        }
                        break;
                        case 2: {
                            notifyEvent(2);

                            trafficGap = 0;
                            OpenSLRecorder player = OpenSlVoiceSession.this.recorder;
                            if (player != null) {
                                // Recorder jitter comes in 20 ms units, so 30 becomes a
                                // totalJitter of 600 ms; param is the latest gap in the same
                                // units.
                                int jitter = player.getConfig(196611);
                                totalJitter = jitter * 20;

                                long curJitter = param * 20;
                                if (curJitter > maxJitter) {
                                    maxJitter = curJitter;
                                }

                                FileLogger.info("traffic restored for audio: recent: " + param + ", total:" + jitter + ", max single: " + maxJitter + " ms");
                            }
                        }
                        break;
                        case 3: {
                            notifyEvent(2);
                        }
                        break;
                        // Unknown events return false to the recorder.
                        default:
                            ret = 0;
                            break;
                    }

					return ret != 0;
				}
			});

            // make sure player is muted.
            setSenderMute(true);

            prepared = true;
            return 0;
        }
        catch (Exception e) {
            // A failure while arming the recorder is torn down through stop, which runs fully
            // because prepared is still true.
            e.printStackTrace();

			stop();
            prepared = false;
            return -1;
        }
	}

    /**
     * Empties the jitter buffer after a short traffic gap. Every slot is released, readIndex goes
     * back to -1 so no incoming sequence counts as stale, and the reorder depth and limit return
     * to 1 and 2.
     */
    synchronized void resetBuffers() {
        readIndex = -1;
        bufferedCount = 0;
        for (int index=0; index<slots.length; ++index) {
            slots[index].release();
        }

        reorderDepth = 1;
        reorderLimit = 2;
    }

	/**
	 * Starts recording and playback on a prepared session, restarts the session clock and jitter
	 * totals, and broadcasts the stream type derived from the play preset to this app. The stats
	 * deadline is pushed 2 s out both before and after startup, so adaptation waits until 2 s
	 * after the recorder has started. Returns -1 when not prepared or when starting throws.
	 */
	@Override
	synchronized public int start3() {
        FileLogger.info("called");
        if (!prepared) {
            FileLogger.error("Error: session could not be started: not be prepared");
            return -1;
        }

        extendDeadline(); //delay stats attempt on start
        try {
            recorder.startRecording();

            totalJitter = 0;
            maxJitter = 0;
            sessionStart = SystemClock.uptimeMillis();

            int mode = OpenSLRecorder.normalizeStreamType(audioConfig.play);
            Context context = AppContext.getContext();
            Intent intent = new Intent("dalveno.actions.AUDIO_STREAM_TYPE");
            intent.putExtra("dalveno.actions.AUDIO_STREAM_TYPE", mode);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            extendDeadline(); //delay stats attempt on start
        }
        catch(Throwable e) {
            FileLogger.infoWithThrowable("failed to start recording", e);
            return -1;
        }
		return 0;
	}
	
	/**
	 * Ends the session. It stores jitter and echo-canceller figures in the session state, stops
	 * and destroys the recorder, and saves the device latency after sessions over 15 s. It then
	 * wakes waiters on both locks and clears buffers and counters. Further calls return 0 once
	 * prepared is false, and it returns -1 when no recorder exists.
	 */
	@Override
	public synchronized int stop()
	{
        if (!prepared) {
            FileLogger.info("already stopped.");
            return 0;
        }

		long dd = SystemClock.uptimeMillis() - sessionStart;
		// Quality is the share of time without jitter: 60000 ms with 1200 ms of jitter gives 98 %,
		// and jitterPermille 20.
		FileLogger.info("stop voice session: quality = " + ((dd - totalJitter) * 100.0f / dd) + " %");

		SessionManager.getInstance().state.jitterPermille = (int)(totalJitter * 1000.0f / dd);
		SessionManager.getInstance().state.maxJitter = maxJitter;

		OpenSLRecorder player = recorder;
        if (player == null) {
            return -1;
        }

        player.setConfig(65539, 1);

        SessionManager.getInstance().state.xdCoherence = player.getConfig(196624);
        SessionManager.getInstance().state.xeCoherence = player.getConfig(196625);
        SessionManager.getInstance().state.howlingDetector = player.getConfig(196626);
        SessionManager.getInstance().state.aecType = player.getConfig(261);
        SessionManager.getInstance().state.handsFree = player.getConfig(65540);

		FileLogger.info("xdCoherence: " + SessionManager.getInstance().state.xdCoherence
						+ ", xeCoherence:" + SessionManager.getInstance().state.xeCoherence
						+ ", TYPE_AEC:" + SessionManager.getInstance().state.aecType
						+ ", isHandsFree:" + SessionManager.getInstance().state.handsFree);

        // With prepared cleared before the recorder stops, later frame, stats, RTT and mute calls
        // return early.
        prepared = false;
        firstVoiceTime = 0;
        trafficGap = 0;
        player.stopRecording();

        long duration = SystemClock.uptimeMillis() - sessionStart;

        int delay = player.getConfig(196616); //save device latency once it was measured over a long enough session
        if (delay >= 0 && duration > 15000) {
            int oldDelay = prefs.getInt("dalveno.recorder.device_latency" + audioConfig.aec + audioConfig.record, 0);
            prefs.putInt("dalveno.recorder.device_latency" + audioConfig.aec + audioConfig.record, delay);
            FileLogger.info("save device latency: " + oldDelay + " --> " + delay);
        }

        synchronized(stopLock) {
            stopLock.notifyAll();
        }

        synchronized(drainLock) {
            drainLock.notifyAll();
        }

		// recorder is cleared before destroy, so accessors that copy the field first see null
		// rather than a destroyed player.
		recorder = null;
		player.destroy();
        try {
			// sleep for a while for opensl player stack to destroy
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        final int bufferSize = slots.length;
        for (int index=0; index<bufferSize; ++index) {
            JitterSlot slot = slots[index];
            if (slot != null) {
				slot.release();
			}
        }

        FileLogger.info("perform final clean up");

        BroadcastHelper.unregister(connectivityReceiver);
        statsDeadline = SystemClock.elapsedRealtime() + 36000000L;
        pendingCount = 0;
        for (int index=0; index<pendingPackets.length; ++index) {
			pendingPackets[index] = null;
		}

        // Once this loop has run, prepare must run again before any slot is touched.
        for (int index=0; index<slots.length; ++index) {
			slots[index] = null;
		}

        codecName = null;
        bitrate = -1;
        networkType = -1;
        EncodedPacket.prune();
        PcmBuffer.prune();

        readIndex = -1;
        smallPacketCount = 0;
        acceptedCount = 0;
        missedCount = 0;
        sessionStart = 0;
        totalJitter = 0;
        maxJitter = 0;
        bufferedCount = 0;

        listener = null;
        transport = null;
		return 0;
	}

    @Override
    public long getJitterSum() {
        return totalJitter;
    }

    /**
     * Sets the recorder's mute switch. It is ignored unless the session is prepared and a recorder
     * exists, and prepare turns muting on before it returns.
     */
    @Override
    public void setSenderMute(boolean state) {
        if (!prepared) {
            FileLogger.info("not prepared, ignore");
            return;
        }

        OpenSLRecorder player = recorder;

        if (player == null) {
            return;
        }

        player.setConfig(65537, (state ? 1 : 0));
    }

    /**
     * Switches speaker mode and sets the matching play gain. Leaving hands-free after 15 s of
     * session also saves the measured device latency, as stop does.
     */
    @Override
    public void setHandsFree(boolean handsFree) {

        if (!prepared) {
            FileLogger.info("not prepared, ignore");
            return;
        }

        OpenSLRecorder player = recorder;

        if (player == null) {
            return;
        }

        player.setConfig(65540, (handsFree ? 1 : 0));

        long dd = SystemClock.uptimeMillis() - sessionStart;
        if (!handsFree && dd > 15000) {
            int delay = player.getConfig(196616); //save device latency once it was measured over a long enough session
            if (delay >= 0) {
                int oldDelay = prefs.getInt("dalveno.recorder.device_latency" + audioConfig.aec + audioConfig.record, 0);
                prefs.putInt("dalveno.recorder.device_latency" + audioConfig.aec + audioConfig.record, delay);
                FileLogger.info("save device latency when switch from hands free mode: " + oldDelay + " --> " + delay);
            }
        }

        if (handsFree) {
            FileLogger.info("set decoder gain for hands free: " + audioConfig.playGainHF);
            recorder.setConfig(513, audioConfig.playGainHF);
        } else {
            FileLogger.info("set decoder gain for earphone: " + audioConfig.playGain);
            recorder.setConfig(513, audioConfig.playGain);
        }
    }

    /**
     * Last adaptive rate from preferences, or 16000 on low-end devices or when none is stored.
     */
    @Override
    public int getCodecRate() {
        int recommended = prefs.getInt("dalveno.recorder.last_adaptive_normal", -1);
        if (CallOptions.lowEndDevice || (recommended <= 0)) {
            recommended = 16000;
        }

        return recommended;
    }

    /**
     * Moves the adaptation gate in reportStats 2 s ahead.
     */
    private void extendDeadline() {
        statsDeadline = SystemClock.elapsedRealtime() + 2000;
    }

    /**
     * Opens the adaptation gate for the next report that gets past the 3 s throttle.
     */
    @Override
    public void triggerReportNow() {
        statsDeadline = SystemClock.elapsedRealtime() - 10;
    }

    /**
     * Called when the player runs dry. It skips the next expected sequence, feeds padding in its
     * place and drains what follows. It refuses when a skip already happened since the last
     * decoded bundle, when one or fewer packets wait, or in the extreme latency mode. Unless
     * aggressive, it skips only when the slot two ahead is filled: with readIndex 10 and slot 12
     * filled, readIndex becomes 11 and flushReady resumes at 12. Returns true when it made a skip.
     */
    public synchronized boolean requestCatchUp(boolean aggressive) {
        if (rescheduled) {
            return false;
        }

        if (bufferedCount <= 1 || codecOptions.audioMode >= 2) {
            return false;
        }

        boolean ret = false;

        do {
            if (bufferedCount < 1)
                return false;

            if (!aggressive) { // we skip a packet only when we have a packet following closely
                int nextReadIndex = (((byte) readIndex) + 2) & 0xff;
                JitterSlot nextSlot = slots[nextReadIndex];
                if (!nextSlot.isOccupied()) {
                    FileLogger.info("skip 1 item will not resolve the lack of " +
                            "data problem, ignored");
                    break;
                }
            }

            rescheduled = true;
            ret = true;

            int saved = readIndex;
            readIndex = (((byte)readIndex) + 1) & 0xff;
            missedCount += 1;
            outOfOrderCount += 1;

            // Uses the same four-frame padding cap as flushReady, counted in the shared
            // bundledPending.
            for (int si = 0; bundledPending < 4 && si < bundleSize; ++si) {
                ++bundledPending;
                EncodedPacket paddingData = EncodedPacket.obtain();
                paddingData.timestamp = System.currentTimeMillis();
                paddingData.length = 0;

                if (recorder != null)
                    recorder.offerPlayData(paddingData.data, 0, paddingData.length);

                paddingData.release();
            }

            flushReady(readIndex);
        } while (false);

        return ret;
    }

    @Override
    public float getRtt() {
        return roundTrip;
    }

    /**
     * Writes a recorder setting and returns the recorder's answer, or 0 when there is no recorder.
     */
    @Override
    public int queryIntPair(int key, int data) {
        OpenSLRecorder recorder = this.recorder;
        if (recorder != null) {
            return recorder.setConfig(key, data);
        }

        return 0;
    }

    /**
     * Reads a recorder setting, or returns 0 when there is no recorder.
     */
    @Override
    public int queryInt(int key) {
        OpenSLRecorder recorder = this.recorder;
        if (recorder != null) {
            return recorder.getConfig(key);
        }

        return 0;
    }

    /**
     * Sets the recorder's processing switch to 1 or 0; nothing happens without a recorder.
     */
    @Override
    public void setProcessingEnabled(boolean force) {
        OpenSLRecorder recorder = this.recorder;
        if (recorder != null) {
            recorder.setConfig(65544, force ? 1 : 0);
        }
    }

    /**
     * Passes the adjustment to the recorder and returns its answer, or 0 when there is no
     * recorder.
     */
    @Override
    public int setCodecParam(int adjust) {
        OpenSLRecorder recorder = this.recorder;
        if (recorder != null) {
            return recorder.setConfig(65545, adjust);
        }

        return 0;
    }

    /**
     * Drains in-order slots from the current readIndex when run.
     */
    final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            flushReady(readIndex);
        }
    };

    /**
     * elapsedRealtime before which reportStats skips adaptation; -1 until prepare sets it.
     */
    long statsDeadline = -1;
    /**
     * Padding frames fed since the last decoded bundle; flushReady and requestCatchUp stop adding
     * them at 4.
     */
    int bundledPending = 0;

	/**
	 * Monitors that stop notifies, so threads waiting on them wake when the session ends.
	 */
	final Object stopLock = new Object();
	final Object drainLock = new Object();

    /**
     * Registered for connectivity changes in prepare and unregistered in stop. Each change holds
     * adaptation off for another 2 s.
     */
    final BroadcastHelper.IntentListener connectivityReceiver = new BroadcastHelper.IntentListener() {
        @Override
        public void onReceive(Intent intent) {
            extendDeadline(); //delay stats attempt by connectivity change
        }
    };

	final Random random = new Random();
    /**
     * One jitter-buffer entry: the received bundle, whether it uses two-byte length prefixes, and
     * when it was stored. Its release adds to the session's delay sums.
     */
    class JitterSlot {
		boolean marked;
		EncodedPacket packet;
        long filledAt;

		/**
		 * Overwriting a packet that is still held logs a stack trace and releases the old packet
		 * first.
		 */
		void fill(boolean mark, EncodedPacket pk) {
			marked =mark;
			if (packet != null) {
				FileLogger.errorWithThrowable("Error: overwrite existing reference", new Exception());
				packet.release();
			}
			packet = pk;

            filledAt = SystemClock.uptimeMillis();
		}

		/**
		 * Does nothing when the slot is empty, so a second release adds nothing. Otherwise it adds
		 * the time since fill to sumDelay and delaySamples for the report's pD.
		 */
		void release() {
			if (packet == null) {
				return;
			}
			marked = false;
			if (packet != null)
				packet.release();
			packet = null;

            long slotLife = SystemClock.uptimeMillis() - filledAt;
            sumDelay += slotLife;
            ++delaySamples;
		}

		boolean isOccupied() {
			return packet != null;
		}
    }
}
