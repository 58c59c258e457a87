/*
 * Captures microphone audio at 8000 Hz mono 16-bit and hands each read to a VoiceEncodingThread
 * through a shared chunk queue and lock. When capture ends, it waits for the encoder and writes
 * the result as a VoiceMessage into the caller's buffer. Capture stops on stopRecording, on
 * cancelRecording, after the duration-based number of reads, at a 60-second cap, or when the
 * encoder reports a full buffer. Both stop methods set flags and then block until run finishes,
 * which run signals through finishedLatch. The callback receives onFrame with the written bytes,
 * or onFinish when nothing was encoded, the recorder failed, or recording was cancelled.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;

class VoiceRecorderThread extends Thread {

  public volatile boolean running = true;
  public volatile boolean cancelled = false;
  public final AudioChunkQueue frameQueue = new AudioChunkQueue();
  final Object lock = new Object();

  /**
   * Passed to the encoding thread, which counts it down when its loop ends; the recorder awaits it
   * before reading the encoded results.
   */
  final CountDownLatch encodedLatch = new CountDownLatch(1);
  /**
   * Released in run's finally; stopRecording and cancelRecording block on it.
   */
  final CountDownLatch finishedLatch = new CountDownLatch(1);

  final ByteSink outputWriter;
  final OpusEncoder encoder;
  final long durationMs;

  final EncodedPacket outputBuffer;
  final VoiceMessageManager.RecordCallback callback;
  final VoiceEncodingThread encodingThread;
  final AudioManager audioManager;
  AutomaticGainControl agcControl;

  public VoiceRecorderThread(EncodedPacket buffer, OpusEncoder encoder, long durationMs, VoiceMessageManager.RecordCallback callback) {
    super("VoiceMessageRecorder");
    outputBuffer = buffer;
    outputWriter = new ByteSink(outputBuffer.data, 0, outputBuffer.data.length);
    this.encoder = encoder;
    this.durationMs = durationMs;
    this.callback = callback;
    this.encodingThread = new VoiceEncodingThread(lock, encodedLatch, this.encoder, this.frameQueue);
    audioManager = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
  }

  @Override
  public void run() {
    try {
      // Transient focus is held for the whole capture and is abandoned in finally, error paths
      // included.
      audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      recordLoop();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      audioManager.abandonAudioFocus(null);
      finishedLatch.countDown();
    }
  }

  private void recordLoop() throws InterruptedException {
    // input
    final int recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    frameQueue.setChunkSize(160);
    // Milliseconds of audio per read: bytes divided by 2 give 16-bit samples, then multiplied by
    // 1000 and divided by 8000. A 640-byte minimum buffer gives 320 samples, which is 40 ms, so a
    // 60000 ms duration allows 1500 reads.
    long frameCount = (1000 * (long) recordBufferSize / 2 / (long) 8000);
    long loopCount = durationMs / frameCount;
    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        recordBufferSize);

    enableAgc(recorder);
    // ready
    encodingThread.startEncoding(callback);
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    // Polls the recorder state every 100 ms, for about 10 seconds, before giving up.
    int loop = 100;
    while (recorder.getState() != AudioRecord.STATE_INITIALIZED && loop >= 0) {
      Logger.info("state: " + recorder.getState());
      try {
        sleep(100);
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
      loop--;
    }
    if (loop <= 0) {
      Logger.error("unable to obtain hardware resource to record");
      recorder.release();
      if (agcControl != null) {
        agcControl.release();
      }
      encodingThread.stopEncoding();
      callback.onFinish();
      return;
    }

    long startedAt = SystemClock.elapsedRealtime();
    callback.onStart();
    recorder.startRecording();
    // A hard cap of 60 s that applies whatever durationMs is.
    long timeoutAt = SystemClock.elapsedRealtime() + 60 * 1000;
    while (running && loopCount > 0 && timeoutAt > SystemClock.elapsedRealtime()) {
      long timestamp = SystemClock.elapsedRealtime() - startedAt;
      PcmBuffer record = PcmBuffer.obtain();
      // Asks for half the byte buffer size because each sample is two bytes. The return value is
      // the number of samples read, or a negative error code, in which case the chunk is released.
      record.length = recorder.read(record.samples, 0, recordBufferSize / 2);
      record.timestamp = timestamp;

      // hand to encoder
      if (encodingThread.bufferFull) {
        Logger.info("stop recording due to buffer full ...");
        encodingThread.stopEncoding();
        break;
      }

      if (record.length > 0) {
        // Adds and notifies under the shared lock, so the encoder waiting on that lock wakes for
        // the new chunk.
        synchronized (lock) {
          frameQueue.addChunk(record);
          lock.notify();
        }
      } else {
        record.release();
      }
      loopCount--;
    }

    recorder.stop();
    recorder.release();
    if (agcControl != null) {
      agcControl.release();
    }
    // Clears the encoder's running flag. Chunks it has not yet taken are not encoded.
    encodingThread.stopEncoding();
    // On cancel nothing is written; otherwise onCancel is called and the encoded frames are then
    // packaged and delivered.
    if (cancelled) {
      callback.onCancel();
      callback.onFinish();
      return;
    } else {
      callback.onCancel();
      Logger.info("record stop, wait encoding done ...");
      // Blocks until the encoder loop exits, so encodedBuffer and frameCount are final.
      encodedLatch.await();
      Logger.info("write to file ...");

      VoiceMessage msg = new VoiceMessage();
      msg.audioData = encodingThread.encodedBuffer;
      msg.codec = "opus-8k-20";
      msg.channels = 1;

      // Each encoded frame is 20 ms, so 150 frames give 3000 ms.
      int ms = encodingThread.frameCount * 20;
      msg.duration = ms;
      Logger.info("prepare file header done");
      if (msg.audioData.length > 0) {
        try {
          // Write errors are ignored. The length below is wherever the writer stopped.
          msg.write(outputWriter);
        } catch (Exception e) {
          // ignore
        }
        outputBuffer.length = outputWriter.position();
        callback.onFrame(msg, msg.duration, outputBuffer.data, 0, outputBuffer.length);
      } else {
        callback.onFinish();
      }
    }
    Logger.info("all finished");
  }

  /**
   * Turns on the platform's automatic gain control for the recorder's audio session on API 16 and
   * later, when the device offers it. The control is kept so it can be released along with the
   * recorder.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  void enableAgc(AudioRecord recorder) {
    // enable AGC
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      int audioSessionId = recorder.getAudioSessionId();
      if (AutomaticGainControl.isAvailable()) {
        AutomaticGainControl control = AutomaticGainControl.create(audioSessionId);
        if (control != null) {
          control.setEnabled(true);
          agcControl = control;
          Logger.info("enable agc for voice messaging");
        }
      }
    }
  }

  public void startRecording() {
    running = true;
    this.start();
  }

  /**
   * Ends capture but still encodes and delivers what was recorded. It blocks the caller until run
   * has finished.
   */
  public void stopRecording() {
    running = false;
    cancelled = false;
    try {
      finishedLatch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Ends capture and discards the recording. It also blocks until run has finished.
   */
  public void cancelRecording() {
    running = false;
    cancelled = true;
    try {
      finishedLatch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
