/*
 * Runs the receive-side audio loop on its own thread. Each pass takes one encoded packet from the
 * session's play queue, or makes a silence or concealment packet when none is ready. It decodes
 * the packet with the session codec, checks the length against RecorderParams.frameSizeInSamples
 * and writes the PCM to an AudioTrack. startPlayback must come first because it stores the params,
 * sizes the buffer and starts the thread; startSession then turns on per-frame jitter timing, and
 * stopPlayback clears running so that run can release the track. Played frames go on to the
 * session's event queue and wake the record lock, and long gaps lead to fillGap, periodic events,
 * transport resets and finally a stop.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Because Thread.start may run only once, startPlayback can be called only once per instance.
 */
public class VoicePlaybackThread extends Thread {

	/**
	 * 抖动控制暂停的剩余帧数
	 */
	public int jitterHoldFrames;

	/**
	 * Volatile because stopPlayback clears it from another thread; the loop also clears it itself
	 * after 30 s without packets.
	 */
	public volatile boolean running = true;
	/**
	 * Minimum buffer size in bytes from AudioTrack.getMinBufferSize; initAudioTrack multiplies it
	 * by sampleDepth.
	 */
	private int bufferSize;
	private int halfBufferSize;
	/**
	 * sampleRate * 8 / 8000, so 8 at 8 kHz and 16 at 16 kHz; shouldDropFrame compares packet
	 * lengths against it.
	 */
	private int maxQueueFrames;

	Random random = new Random();
	long totalSamples = 0;
	final Object waitLock = new Object();

	private AudioTrack audioTrack = null;
	RecorderParams params = null;
	/**
	 * nanoTime at which the current run of missing packets began, or -1 while packets arrive; the
	 * 300 ms, 6 s and 30 s gap checks are measured from it.
	 */
	private long lastVoiceTime = -1;
	/**
	 * Keeps dispatchEvent(2) to at most once per second.
	 */
	private long lastReportTime = -1;
	/**
	 * Goes up on each decode from null data and down, never below 0, on each dropped packet.
	 */
	private int missCount = 0;
	boolean speakerphoneOn = false;

	StopwatchGroup pendingQueue = new StopwatchGroup(1);
	boolean recycleFrames = true;

	/**
	 * Counts frames that passed the size check while running; times 20 it becomes the time handed
	 * to writeSamples.
	 */
	private int frameCount = 0;

	// for AEC delay detection ...
	private boolean aecDelayPending = false;
	/**
	 * Set just before the probe tone is written, so callers can compare it with the recorded side.
	 */
	private long aecStartTime = 0L;
	// one audio frame 20 ms for 16 kHz, size: 320, unit: short
	private short[] silenceFrame = new short[320];

	private boolean enabled = true;
	/**
	 * Read by initAudioTrack; the delayed runnable reads the field again when it runs.
	 */
	private boolean speakerphone = false;

	/**
	 * Created only when aecDelayDebug is set, and finished in run's finally block.
	 */
	WavRecorder fileWriter = null;

	/**
	 * 会话是否已开始
	 */
	boolean sessionActive = false;

	// read-write locks and queues
	private final JavaAudioVoiceSession session;
	/**
	 * Held by flush while it empties the play queue.
	 */
	private final Object readLock;
	/**
	 * Notified after every played frame.
	 */
	private final Object writeLock;
	private final CircularDeque<EncodedPacket> playQueue;
	private final CircularDeque<PcmBuffer> recycleQueue;
	private final OpusEncoder decoder;

	final PlayerStatsSink statsListener;	// 播放侧统计回调
	final boolean statsEnabled;		// 是否有统计的输出
	/**
	 * Target length of one loop pass, in ns. The config value is multiplied by 1000, so 20000
	 * becomes 20,000,000 ns (20 ms). Each jitter failure lowers it by 1 ms.
	 */
	private long jitterDelayNs;	// 当前的 jitter 值

	public VoicePlaybackThread(JavaAudioVoiceSession session) {
		super("DalvenoVoicePlayer");
		this.session = session;
		this.readLock = session.playLock;
		this.writeLock = session.recordLock;
		this.playQueue = session.playQueue;
		this.recycleQueue = session.eventQueue;
		this.decoder = session.codec;
		this.statsListener = session.callback;
		this.jitterDelayNs = 1000L * session.deviceConfig.playJitterCtrl;

		// Stats are published only on devices whose performance level is above 1.
		int deviceLevel = BuildChecker.getPerformanceLevel();
		if (deviceLevel > 1) {
			this.statsEnabled = true;
			FileLogger.info("send recording stat to: " + statsListener);

		} else {
			this.statsEnabled = false;
			FileLogger.info("run on low end devices, do not publish recording stats");
		}
	}

	/**
	 * Any Throwable from playLoop, including a track that cannot be created or 100 bad frames in a
	 * row, is logged, and error 10029 plus session.stop are then posted to the dispatcher thread.
	 * The finally block moves the track and effects into locals and nulls the fields, and they are
	 * disabled and released after it.
	 */
	@Override
	public void run() {
		FileLogger.info("VoicePlayingThread started: " + getId());
		speakerphoneOn = NetworkMonitor.is2G();
		aecDelayPending = false;
		AudioTrack track;
		EnvironmentalReverb reverb;
		Equalizer equalizer;
		try {
			this.running = true;
			playLoop();

		} catch (Throwable ex) {
			FileLogger.infoWithThrowable("failed with error", ex);
			// mark the error
			ThreadDispatcher.execute(new Runnable() { public void run() {
				SessionManager.getSession().reportError(10029);
				session.stop();
			}});

		} finally {
			this.running = false;
			track = audioTrack;
			audioTrack = null;
			reverb = this.reverb;
			this.reverb = null;
			equalizer = this.equalizer;
			this.equalizer = null;
			if (fileWriter != null) {
				try {
					fileWriter.finishWriting();

				} catch (IOException ex) {
					ex.printStackTrace();
				}
				fileWriter = null;
			}
		}

		if (reverb != null) {
			reverb.setEnabled(false);
		}
		if (equalizer != null) {
			equalizer.setEnabled(false);
		}
		// An uninitialized track is neither stopped nor released here.
		if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED) {
			track.stop();
			track.release();
		}
		FileLogger.info("VoicePlayingThread stopped: " + getId());
	}

	/**
	 * One pass per frame: pick a packet, decode, check its size, publish stats, pace, then write
	 * and hand the frame on.
	 */
	private void playLoop() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Throws if no stream type yields an initialized track, so play() is never reached without
		// one.
		initAudioTrack();

		long repeatLastWarning = -1;

		// Holds the first 16 samples of a frame scaled into [-1, 1) for the FFT.
		double[] realAndImg = new double[16];
		RealFft fftProc = new RealFft(16);
		audioTrack.play();

		long silenceStart = -1;
		long badNetworkWarning = -1;
		final EncodedPacket reusePacket = EncodedPacket.obtain();
		long delayNs2 = System.nanoTime();

		// 抖动控制
		final long beginNs = System.nanoTime();
		// Jitter pacing is only used when the target exceeds 3 ms, the same floor the wait below
		// applies.
		boolean jitterCtrlEnabled = jitterDelayNs > 3000000L;
		long jitterEwmaNs = 20000000L;	// initial 20 ms value; EWMA
		int playFrameCount = 0;

		long lastPlayNs = beginNs;
		FileLogger.info("play jitter control: " + jitterDelayNs);

		boolean started = true;
		int stable = 0;
		byte b1 = 0x00;
		long lastFillGap = -1;
		// Starts at 50, so the first 50 passes play generated silence unless the queue reaches
		// params.maxQueueFrames first.
		int endSilenceFrames = 50;
		int goodSilenceFrames = -1;
		int fakeFrames = 0;
		int badFrames = 0;	// 连续解码出错的帧数
		while (running) {
			delayNs2 = System.nanoTime();

			if (sessionActive) {

				final long playNs = System.nanoTime();
				++playFrameCount;
				// Exponential average of the pass interval with weight 1/100: an old value of 20
				// ms and a 40 ms pass give (20*99 + 40)/100 = 20.2 ms.
				jitterEwmaNs = (jitterEwmaNs * 99 + (playNs - lastPlayNs)) / 100L;
				if (jitterCtrlEnabled && jitterHoldFrames <= 0) {
					final long delay = jitterEwmaNs;
					final long cutEstLimit = 22000000L;
					// Above 22 ms the target drops by 1 ms and checks pause for 30 frames.
					// Starting at 20 ms, after 17 steps the target is 3 ms, and the next failure
					// turns pacing off for the rest of the loop.
					boolean warning = delay > cutEstLimit;
					if (warning) {
						if (jitterDelayNs > 3000000L) {
							FileLogger.error("error: jitter control in playing failed, reduce waiting to restore voice quality ... " + delay + " ns, jitterCtrl: " + jitterDelayNs);
							jitterDelayNs -= 1000000L;
							jitterHoldFrames = 30;	// 600 ms (by default)
						} else {
							FileLogger.error("error: jitter control in playing failed, fully disable to restore voice quality ... " + delay + " ms");
							jitterCtrlEnabled = false;
						}
					}
				}
				if (jitterHoldFrames > 0) --jitterHoldFrames;
				lastPlayNs = playNs;
			}

			// An empty queue during a gap longer than 300 ms asks the session to fill the gap, at
			// most once per 300 ms.
			if (session.playQueue.size() == 0) {
				if (lastVoiceTime > 0 && (delayNs2 - lastVoiceTime) > 300000000L && (delayNs2 - lastFillGap) > 300000000L) {
					this.session.fillGap(false);
					lastFillGap = delayNs2;
				}
			}

			EncodedPacket packet = null;
			int queueSize = -1;
			if (endSilenceFrames <= 0) {
				if (!playQueue.isEmpty()) {
					try {
						packet = playQueue.pollFirst();
					} catch (Exception ex) {
						// A failing poll skips the rest of the pass and starts the next one.
						continue;
					}
					queueSize = playQueue.size();
					// At most one packet is dropped per pass; the following packet replaces it.
					if (packet != null && shouldDropFrame(packet, queueSize, started)) {
						missCount = missCount < 1 ? 0 : missCount - 1;
						if (packet != null) packet.release();
						packet = playQueue.pollFirst();
						queueSize = playQueue.size();
					}
				} else {
					queueSize = 0;
					packet = null;
				}

				// One-byte packets count as silence, and stable counts them in a row. With the
				// defaults, 4 silence packets and a queue of 6 make enoughSilence true; this
				// schedules params.silenceFrames extra frames and clears started.
				if (packet != null && packet.length == 1) {
					// 静音包：满足条件时插入额外的静音帧
					b1 = packet.data[0];
					boolean enoughSilence = stable >= params.minBatchFrames && queueSize < params.maxBatchFrames && endSilenceFrames <= 0;
					boolean queueDraining = queueSize <= stable && stable >= 1 && queueSize < 10 && endSilenceFrames <= 0;
					if (!enoughSilence && !queueDraining) {
						++stable;
					} else {
						endSilenceFrames = params.silenceFrames;
						stable = 0;
						started = false;
					}
				} else {
					// Any other packet, or none, ends the silence run.
					endSilenceFrames = 0;
					stable = 0;
				}
			} else {
				// The queue reaching params.maxQueueFrames ends the inserted silence early and
				// marks playback as started.
				--endSilenceFrames;

				// insert a fake silence frame
				if (playQueue.size() >= params.maxQueueFrames) {
					started = true;
					endSilenceFrames = 0;
				}
				packet = EncodedPacket.obtain();
				packet.length = 1;
				// The byte is copied from the last silence packet seen; before one arrives, a
				// fixed byte chosen by sample rate is used.
				if (b1 == 0x00) {
					if (params.sampleRate == 8000) {
						packet.data[0] = 0x08;
					} else {
						packet.data[0] = 0x48;
					}
				} else {
					packet.data[0] = b1;
				}
				stable = 0;
			}

			// When no packet was taken, a copy of reusePacket's bytes is played if it holds any;
			// either way it is emptied, so the same bytes are used at most once.
			if (packet != null) {
				reusePacket.length = 0;

			} else if (packet == null && reusePacket.length > 0) {
				// 补丁，首先试用上一次的语音包数据
				packet = EncodedPacket.obtain();
				packet.length = reusePacket.length;
				System.arraycopy(reusePacket.data, 0, packet.data, 0, reusePacket.length);
				reusePacket.length = 0;
			}

			PcmBuffer frame = PcmBuffer.obtain();
			if (packet == null) {
				// A packet may have arrived since the poll, so the pass restarts and plays it
				// instead of concealment.
				if (!playQueue.isEmpty()) {
					FileLogger.info("play queue not empty, retry ... " + playQueue.size());
					frame.release();
					continue;
				}
				// 还是找不到就准备补丁
				++fakeFrames;
				// The first missing frame of a gap records its start and clears started.
				if (lastVoiceTime < 0) {
					lastVoiceTime = System.nanoTime();
					started = false;
					goodSilenceFrames = 0;
				}
				if (goodSilenceFrames >= 0) {
					--goodSilenceFrames;
					silenceStart = -1;
				}
				if (goodSilenceFrames < 0 && silenceStart < 0) {
					silenceStart = lastVoiceTime;
				}
				// After 30 s without packets, event 1 is sent and running is cleared; this frame
				// still plays and the loop then exits. Otherwise event 2 is sent once per second.
				if ((delayNs2 - lastVoiceTime) > 30000000000L) {
					// 超时终止播放
					session.dispatchEvent(1);
					FileLogger.error("ERROR: no traffic. terminate playing");
					lastVoiceTime = delayNs2;
					this.running = false;

				} else if ((delayNs2 - lastReportTime) > 1000000000L) {
					lastReportTime = delayNs2;
					session.dispatchEvent(2);
				}

				// The first reset of a gap comes at 6 s; badNetworkWarning stores the gap start,
				// so it happens only once per gap.
				if ((delayNs2 - lastVoiceTime) > 6000000000L && badNetworkWarning != lastVoiceTime) {
					// 6*1000000000L = 6000000000 ns = 6 seconds
					badNetworkWarning = lastVoiceTime;
					FileLogger.info("bad network too long: "
							+ "BAD_NETWORK_INTERVAL=6000000000, "
							+ "start=" + delayNs2 + ", "
							+ "noVoice=" + lastVoiceTime);
					reportJitter(0);
					FileLogger.info("send inital transport reset: " + repeatLastWarning);
					SessionManager.getInstance().sendReset(false);
					session.resetSlots();
					repeatLastWarning = delayNs2;
				}

				// Further resets follow every 6 s while the gap lasts.
				if (repeatLastWarning > 0 && (delayNs2 - repeatLastWarning) > 6000000000L) {
					FileLogger.info("send transport reset again: " + repeatLastWarning);
					SessionManager.getInstance().sendReset(true);
					session.resetSlots();
					repeatLastWarning = delayNs2;
				}
				if ((delayNs2 - lastVoiceTime) > 300000000L && (delayNs2 - lastFillGap) > 300000000L) {
					this.session.fillGap(false);
					lastFillGap = delayNs2;
				}

				// decode from the next queued packet, or use a null data for silence
				EncodedPacket backup = null;
				// With the queue empty, this decodes from null data in concealment mode and counts
				// a miss.
				if (!playQueue.isEmpty()) {
					backup = playQueue.peekFirst();
				}
				if (backup != null && backup.length > 0) {
					frame.length = decoder.decode(backup.data, 0, backup.length, frame.samples, true);
					frame.voiced = false;
				} else {
					++missCount;
					frame.length = decoder.decode(null, 0, 0, frame.samples, true);
					frame.voiced = true;
				}

			} else {

				// 前面指定进入了等待对方语音状态
				if (lastVoiceTime > 0) {
					float lastJitter = (System.nanoTime() - lastVoiceTime) / 1e6f;
					JavaAudioVoiceSession session = this.session;
					session.jitterSum += lastJitter;
					if (lastJitter > session.extraSum) {
						session.extraSum = (long) lastJitter;
					}
					long totalTime = SystemClock.uptimeMillis() - session.startTime;
					FileLogger.info("PLAY: last jitter = " + lastJitter + " ms, jitter = " + (session.jitterSum * 100f / totalTime) + " %, "
						 + "playQueue = " + playQueue.size() + ", "
						 + "recordQueue = " + session.recvQueue.size() + ", "
						 + "echoQueue = " + session.eventQueue.size() + ", "
						 + "fake frames: " + fakeFrames + ", "
						 + "additionalSilence:" + endSilenceFrames + ", "
						 + "queue: " + playQueue.size() + ", "
						 + "len=" + packet.length + ", "
						 + "pending=" + session.slotCount
					);
					lastVoiceTime = -1;
					repeatLastWarning = -1;
					fakeFrames = 0;
					goodSilenceFrames = -1;
				}

				if (delayNs2 - lastReportTime > 1000000000L) {
					lastReportTime = delayNs2;
					session.dispatchEvent(2);
				}

				// Once more than dropThresholdFrames packets are queued, voice packets also become
				// eligible for dropping.
				if (!started && playQueue.size() > params.dropThresholdFrames) {
					started = true;
				}

				// 有语音数据，立即解码
				if (packet.length > 0) {
					frame.length = decoder.decode(packet.data, 0, packet.length, frame.samples, false);
					frame.voiced = packet.length == 1;
				} else {
					EncodedPacket backup = null;
					if (!playQueue.isEmpty()) {
						backup = playQueue.peekFirst();
					}
					if (backup != null && backup.length > 0) {
						frame.length = decoder.decode(backup.data, 0, backup.length, frame.samples, true);
					} else {
						frame.length = decoder.decode(null, 0, 0, frame.samples, true);
					}
				}

				packet.release();
				packet = null;
			}

			// 进行语音解码播放 ...
			if (frame.length <= 0 || frame.length != params.frameSizeInSamples) {
				FileLogger.error("error: not a expected frame size! get = " + frame.length
						+ ", expected = " + params.frameSizeInSamples);
				++badFrames;
				frame.release();
				if (badFrames > 100) {
					throw new RuntimeException("unable to decode playing audio: too many errors!");
				}
				continue;
			}

			if (statsEnabled && running) {
				// Frames 9, 39, 69 and so on are sampled, so frame 39 is reported at time 780.
				if (statsListener != null && frameCount % 30 == 9) {
					for (int i = 0; i < realAndImg.length && i < frame.length; ++i) {
						realAndImg[i] = (double) frame.samples[i] / 32768.0;
					}
					fftProc.transform(realAndImg);
					try {
						statsListener.writeSamples(frameCount * 20, realAndImg);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			if (running) ++frameCount;

			if (running && frame != null && fileWriter != null) {
				fileWriter.writeSamples(frame.samples, 0, frame.length);
			}

			// Waits whatever is left of the target since the pass began: with a 20 ms target and 2
			// ms spent, it waits 18 ms. Waits of 3 ms or less are skipped.
			final long alertNs = System.nanoTime();
			if (jitterCtrlEnabled && jitterHoldFrames <= 0) {
				// 等待剩余的抖动控制时间
				long ns = jitterDelayNs - (alertNs - delayNs2);
				// 注意：提前量延时一定要大于某个时间，否则不执行 ...
				if (ns > 3000000L) {
					try {
						synchronized (waitLock) {
							waitLock.wait(ns / 1000000L, (int) (ns % 1000000L));
						}
					} catch (InterruptedException ex) { ; }
				}
			}

			// The probe tone is written just before the frame, and its start time is recorded.
			if (aecDelayPending && running) {
				if (audioTrack != null) {
					aecStartTime = System.nanoTime();
					FileLogger.info("AEC_DELAY_DETECT: start play voice: " + aecStartTime);
					audioTrack.write(silenceFrame, 0, silenceFrame.length);
					aecDelayPending = false;
				}
			}

			// 写入音频输出 ...
			if (running && frame != null) {
				if (audioTrack != null) {
					// as MONO, not as STEREO ...
					audioTrack.write(frame.samples, 0, frame.length);
				}

				frame.timestamp = System.nanoTime();
				totalSamples += frame.length;
				// recycleFrame takes ownership, so frame is nulled and the release below is
				// skipped.
				recycleFrame(frame);
				// 通知收发线程数据处理结束
				synchronized (writeLock) {
					writeLock.notify();
					frame = null;
				}
			}

			// Frames not handed on because running was cleared are returned to the pool here.
			if (frame != null) {
				frame.release();
				frame = null;
			}
			badFrames = 0;
		}
		FileLogger.info("average frame time for record: "
				+ (playFrameCount > 0 ? (System.nanoTime() - beginNs) / (playFrameCount * 1E06F) : 0.0F)
				+ " ms, recent frame time: " + jitterEwmaNs / 1E06F + " ms, jitterCtrlEnabled: " + jitterCtrlEnabled
				+ ", final ctrl: " + jitterDelayNs);
	}
	
	/**
	 * Tries each stream type in turn: the configured override if any, then three fixed types, then
	 * the last type that worked, as stored in prefs.
	 */
	private void initAudioTrack() {
		CachingPreferences prefs = this.session.prefs;
		int prevStream = prefs.getInt("dalveno.recorder.playing.previous_stream", AudioManager.STREAM_VOICE_CALL);
		final AudioManager audioManager = ((AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE));
		final int[] streams;
		if (this.session.deviceConfig.playStream >= 0) {
			FileLogger.info("override play stream: " + this.session.deviceConfig.playStream);
			streams = new int[] { this.session.deviceConfig.playStream, 0, 3, 1, prevStream };
		} else {
			streams = new int[] { 0, 3, 1, prevStream };
		}

		// In-call mode turns the speaker on and turns it off again 300 ms later on the dispatcher.
		if (BuildChecker.needsInCallMode()) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setSpeakerphoneOn(true);
			// 强制可能影响播放，所以延时一段时间之后再取消 ...
			ThreadDispatcher.postToInternalDelayed(new Runnable() {
				@Override
				public void run() {
					audioManager.setSpeakerphoneOn(false);
				}
			}, 300);

		} else {
			int audioMode = this.session.deviceConfig.defaultAudioMode;
			FileLogger.info("set audio mode by device config: " + audioMode);
			audioManager.setMode(audioMode);
			if (speakerphone && BuildChecker.supportsSpeakerSwitch()) {
				ThreadDispatcher.postToInternalDelayed(new Runnable() {
					@Override
					public void run() {
						audioManager.setSpeakerphoneOn(speakerphone);
					}
				}, 200);
			}
		}

		for (int i = 0; i < streams.length; ++i) {
			int stream = streams[i];
			// The size is in bytes: a minimum of 1280 gives a 2560-byte buffer.
			audioTrack = new AudioTrack(stream, params.sampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize * params.sampleDepth,  AudioTrack.MODE_STREAM);
	
			// A failed stream is released, and the next is tried after 10 ms.
			if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				FileLogger.info("could not initialized audioTrack with: " + stream + ", wait for retry");
				// audioTrack 初始化失败
				try {
					audioTrack.release();
					audioTrack = null;
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				try {
					sleep(10L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			} else {
				// On success, the stream type is broadcast to this app's package and saved as the
				// last entry for the next call.
				Context context = AppContext.get();
				Intent intent = new Intent("dalveno.actions.AUDIO_STREAM_TYPE");
				intent.putExtra("dalveno.actions.AUDIO_STREAM_TYPE", stream);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
				if (BuildChecker.needsInCallMode()) {
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				} else {
					if (stream != AudioManager.STREAM_VOICE_CALL) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
					}
				}
				FileLogger.info("audioTrack created: state = " + audioTrack.getState() + ", stream = " + stream);
				prefs.putInt("dalveno.recorder.playing.previous_stream", stream);
				return;
			}
		}

		// 所有 stream 都失败，直接抛出异常 ...
		FileLogger.info("unable to initialize audioTrack, abort...");
		// Thrown to run, which reports it as a playback error.
		throw new RuntimeException("AudioTrack could not be initialized");
	}

	/**
	 * The caller gives up the buffer: with system AEC on, or recycling off, it is released.
	 * Otherwise it is added to the event queue, and the oldest entry is dropped first once the
	 * queue holds more than 64, so it never exceeds 65. Always returns true.
	 */
	boolean recycleFrame(PcmBuffer buffer) {
		if (params.systemAec || !recycleFrames) {
			buffer.release();
			buffer = null;
			return true;
		}
		if (recycleQueue.size() > 64) {
			PcmBuffer dropped = recycleQueue.pollFirst();
			if (dropped != null) dropped.release();
		}
		recycleQueue.addLast(buffer);
		return true;
	}

	void reportJitter(float jitter) {
		if (statsListener == null) return;
		NetworkInfo netInfo = NetworkMonitor.getCachedNetworkInfo();
		// Packs the network type above the low 8 bits and the subtype in them: type 1 with subtype
		// 0 gives 256, and no network info gives 0.
		int netType = netInfo != null ? ((netInfo.getType() << 8) | netInfo.getSubtype()) : 0;
		try {
			statsListener.onJitter(netType, jitter);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Before started, voice packets are always kept. Packets longer than maxQueueFrames are kept
	 * while the queue is under 25, and queues of 5 or fewer drop nothing. Above that the chance
	 * rises: above 100 always, above 80 one in 5, above 50 one in 7, above 30 one in 33. Short
	 * packets of 4 bytes or less with more than 20 queued also get one in 5. On a low-end device a
	 * queue of 40 scales to 30 and is kept unless the packet is short.
	 */
	boolean shouldDropFrame(EncodedPacket packet, int queueSize, boolean started) {
		if (!started && packet.length > 1) {
			return false;
		}
		if (packet.length > maxQueueFrames && queueSize < 25) {
			return false;
		}

		int p = queueSize;
		if (CallOptions.lowEndDevice) p = (int) (p * 0.75);
		if (p <= 5) return false;

		int mod = random.nextInt();
		if (p > 100) mod = 0;
		else if (p > 80) mod = mod % 5;
		else if (packet.length <= 4 && p > 20) mod = mod % 5;
		else if (p > 50) mod = mod % 7;
		else if (p > 30) mod = mod % 33;
		else mod = 1;
		return mod == 0;
	}

	private EnvironmentalReverb reverb = null;
	private Equalizer equalizer = null;

	/**
	 * Throws if no minimum buffer size is available, before the thread is started; the WAV writer
	 * is optional, and failing to create it only leaves it null.
	 */
	public void startPlayback(RecorderParams params) {
		this.params = params;
		jitterHoldFrames = 100;
		final int playBufferSize = AudioTrack.getMinBufferSize(this.params.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		bufferSize = playBufferSize;
		halfBufferSize = bufferSize / 2;
		FileLogger.info("desired playing buffer: " + playBufferSize);
		if (playBufferSize <= 0) {
			FileLogger.info("Unable to get minimum buffer size");
			throw new RuntimeException("unable to start playing"); 
		}
		

		FileLogger.info("player buffer: " + playBufferSize + ", sampleRate=" + this.params.sampleRate + ", depth=" + this.params.sampleDepth);
		maxQueueFrames = this.params.sampleRate * 8 / 8000;
		if (JavaAudioVoiceSession.aecDelayDebug) {
			FileLogger.info("saving played audio ...");
			try {
				File dir = StorageDirs.getAppDir();
				fileWriter = new WavRecorder(new File(dir, "playing_" + session.sessionId + ".wav"), params.sampleRate);

			} catch (Throwable ex) {
				ex.printStackTrace();
				fileWriter = null;
			}
		}
		running = true;
		start();
	}

	public void stopPlayback() {
		running = false;
	}

	/**
	 * While in a gap this moves lastVoiceTime to now, which postpones the 6 s and 30 s gap
	 * actions.
	 */
	public boolean isPlaying() {
		if (running && lastVoiceTime > 0) {
			lastVoiceTime = System.nanoTime();
		}
		return running;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSpeakerphone(boolean speakerphone) {
		this.speakerphone = speakerphone;
	}

	/**
	 * Turns on per-frame jitter tracking; pacing itself waits another 100 frames.
	 */
	public void startSession() {
		sessionActive = true;
		totalSamples = 0;
		jitterHoldFrames = 100;	// hold jitter control for 100 frames
		FileLogger.info("session started");
	}

	/**
	 * The next frame the loop plays writes the probe tone ahead of it.
	 */
	public void requestAecDelayDetect() {
		if (fillComfortNoise()) {
			aecDelayPending = true;
		}
	}

	public long getAecStartTime() { return aecStartTime; }

	/** Drops the frames waiting to be played. */
	public void flush() {
		// Every removed packet is returned to its pool.
		synchronized (readLock) {
			while (!playQueue.isEmpty()) {
				EncodedPacket packet = playQueue.pollFirst();
				if (packet != null) {
					packet.release();
				}
			}
		}
	}

	/** The encoder has lined up the played and recorded frames; a pending delay probe is no longer needed. */
	public void onSyncComplete() {
		FileLogger.info("aec sync complete");
		// Clearing the flag stops a probe that has not yet been written.
		aecDelayPending = false;
	}

	// one audio frame 20 ms for 16 kHz ...
	private boolean fillComfortNoise() {
		final int[] timeouts = JavaAudioVoiceSession.timeoutsMs;
		final float[] thetas = new float[timeouts.length];
		for (int i = 0; i < thetas.length; ++i) {
			// Phase step per sample is 2πf / sampleRate, so 1000 Hz at 16 kHz gives about 0.393
			// rad.
			thetas[i] = timeouts[i] * 2 * (float) Math.PI / params.sampleRate;
		}
		float[] angles = new float[thetas.length];
		for (int i = 0; i < angles.length; ++i) {
			angles[i] = 0;
		}

		float ampfactor = 1f;
		final AudioManager am = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
		if (am != null && am.isSpeakerphoneOn()) {
			ampfactor = 0.5f;
		} else {
			ampfactor = 0.8f;
		}

		for (int i = 0; i < silenceFrame.length; ++i) {
			silenceFrame[i] = 0;
			for (int t = 0; t < thetas.length; ++t) {
				// Each tone's share is amp / count of full scale, truncated per term, so the sum
				// stays within the short range.
				silenceFrame[i] += (int) (ampfactor * 1.0 / thetas.length * Short.MAX_VALUE * (float) Math.sin(angles[t]));
				angles[t] += thetas[t];
			}
		}
		return true;
	}
}
