/*
 * Plays a voice message held in a byte array on its own thread. It decodes frames through
 * VoiceMessage and writes the PCM to a streaming AudioTrack at 8000 Hz mono 16-bit on the
 * voice-call stream. The VoiceRouter it owns picks speaker, earpiece or headset and calls
 * pausePlayback, restartPlayback and resumePlayback on proximity and headset events. Those methods
 * only set volatile flags, which playLoop polls before each frame. A proximity wake lock is held
 * while playing, and stopPlayback clears playing, interrupts the thread and blocks until
 * finishedLatch is released.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
class VoicePlayerThread extends Thread {

  public volatile boolean playing = true;
  public volatile boolean paused = false;
  public volatile boolean resumeRequested = false;
  public volatile boolean restartRequested = false;
  final CountDownLatch finishedLatch = new CountDownLatch(1);
  /**
   * The original buffer window is kept so that restart and resume can re-parse the message from
   * its start.
   */
  byte[] data = null;
  int offset = 0;
  int length = 0;
  /**
   * Frames read since the message was last parsed; resume uses it to seek back.
   */
  int frameIndex = 0;

  private VoiceRouter router = new VoiceRouter(AppContext.get(), this);
  private PowerManager powerManager = null;
  private PowerManager.WakeLock wakeLock = null;

  final VoiceMessageManager.PlayCallback callback;
  ByteSource source;

  public VoicePlayerThread(byte[] buffer, int offset, int length, VoiceMessageManager.PlayCallback callback) {
    super("VoiceMessagePlayer");
    this.source = new ByteSource(buffer, offset, length);
    this.callback = callback;
    this.data = buffer;
    this.offset = offset;
    this.length = length;
    powerManager = (PowerManager) AppContext.get().getSystemService(Context.POWER_SERVICE);
    // This wake lock type turns the screen off while the proximity sensor reports something near.
    wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Sampleapp proximity");
  }

  @Override
  public void run() {
    Logger.info("VoiceMessagePlayer play start");
    try {
      playing = true;
      frameIndex = 0;
      acquireWakeLock();
      router.startRouting();
      playLoop();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      finishedLatch.countDown();
      releaseWakeLock();
      router.stopRouting();
    }
    Logger.info("VoiceMessagePlayer play end");
  }

  private void playLoop() {
    VoiceMessage mediaMessage = VoiceMessage.read(source);
    // A message that fails to parse is reported as cancelled, and no AudioTrack is created.
    if (mediaMessage == null) {
      callback.onCancel();
      return;
    }
    final int MinBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioTrack player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, MinBufferSize * 2,
        AudioTrack.MODE_STREAM);
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    // If play or onStart throws, the track is released here, because the cleanup at the end of the
    // method is never reached.
    try {
      player.play();
      callback.onStart();
    } catch (RuntimeException e) {
      player.release();
      throw e;
    }
    try {
      while (playing && mediaMessage.hasMoreFrames()) {
        // While paused the thread idles in 100 ms steps. It stops and flushes the track on each
        // step, so no buffered audio keeps sounding.
        if (paused && !resumeRequested) {
          sleep(100L);
          player.stop();
          player.flush();
          continue;
        }
        // Reached only when not paused, or once a resume has been requested. The router's near
        // event sets pause and restart together, so the following resume block starts from frame
        // zero.
        if (restartRequested) {
          restartRequested = false;
          source = new ByteSource(data, offset, length);
          mediaMessage = VoiceMessage.read(source);
          frameIndex = 0;
        }
        // Resume re-parses from the start and skips to 50 frames before the stop point. At
        // frameIndex 120 it skips 70 frames; below 50 it starts over.
        if (resumeRequested) {
          paused = false;
          player.play();
          source = new ByteSource(data, offset, length);
          mediaMessage = VoiceMessage.read(source);
          if (frameIndex >= 50) {
            frameIndex -= 50;
          } else {
            frameIndex = 0;
          }
          for (int i = frameIndex; i > 0; i--) {
            mediaMessage.readFrame();
          }
          resumeRequested = false;
        }

        PcmBuffer record = mediaMessage.readFrame();
        frameIndex++;
        if (record != null && record.length > 0) {
          player.write(record.samples, 0, record.length);
          record.release();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // playing is still true only when the frames ran out. A stop through stopPlayback clears it
      // and is reported as onError.
      if (this.playing) {
        callback.onComplete();
      } else {
        callback.onError();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    finishedLatch.countDown();
    player.stop();
    player.release();
  }

  public void startPlayback() {
    this.start();
  }

  public void stopPlayback() {
    Logger.info("request playing stop: " + this);
    router.stopRouting();
    playing = false;
    // The interrupt breaks a pause sleep; the InterruptedException is caught around the frame loop
    // and ends it.
    this.interrupt();
    try {
      // Waits at most 60 s for the playback loop to signal the latch.
      finishedLatch.await(60, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Logger.info("play ended");
  }

  public void pausePlayback() {
    this.paused = true;
  }

  public void resumePlayback() {
    this.resumeRequested = true;
  }

  public void restartPlayback() {
    this.restartRequested = true;
  }

  /**
   * Checks isHeld so repeated calls neither stack acquisitions nor release a lock that is not
   * held.
   */
  public synchronized void acquireWakeLock() {
    PowerManager.WakeLock wl = wakeLock;
    if (wl != null && !wl.isHeld()) {
      wl.acquire();
    }
  }

  public synchronized void releaseWakeLock() {
    PowerManager.WakeLock wl = wakeLock;
    if (wl != null && wl.isHeld()) {
      wl.release();
    }
  }

  public boolean isPhoneNear() {
    return router.isPhoneNear();
  }

  /**
   * Sets the router's forced-earpiece flag, which keeps the speaker off while the phone is away
   * from the face. It takes effect on the router's next route update.
   */
  public void setHandsFree(boolean flag) {
    router.setForcedEarpiece(flag);
  }

  public boolean isScoOn() {
    return router.isScoOn();
  }

}
