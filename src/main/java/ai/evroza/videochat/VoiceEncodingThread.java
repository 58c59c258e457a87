/*
 * Encodes the PCM chunks that the recorder thread queues into one packed buffer of length-prefixed
 * encoded frames, on its own audio-priority thread. The recorder and this thread share one lock:
 * the recorder adds a chunk and notifies, and this thread takes chunks and waits on the lock while
 * the queue is empty. startEncoding starts the thread once, and stopEncoding clears running and
 * wakes the wait. When the loop ends, doneLatch is counted down; after that, encodedBuffer and
 * frameCount hold the result and bufferFull tells whether capacity ran out.
 */
package ai.evroza.videochat;

import java.util.concurrent.CountDownLatch;

class VoiceEncodingThread extends Thread {

  public boolean running = true;
  /**
   * Space left in encodedBuffer. Added to the buffer's length it should equal the starting
   * capacity, and the check after each append logs an error when it does not.
   */
  private long remainingBytes = 60416L;
  public EncodedPacket encodedBuffer = EncodedPacket.wrap(new byte[60416]);
  public boolean finished = false;
  /**
   * Set when the next frame would not fit; the recorder polls it to stop capturing.
   */
  public boolean bufferFull = false;
  /**
   * Frames appended so far. Each covers 20 ms, so 150 frames make a 3000 ms message.
   */
  public int frameCount = 0;
  private final CountDownLatch doneLatch;
  private VoiceMessageManager.RecordCallback callback = null;

  private final AudioChunkQueue frameQueue;
  private final Object lock;
  final OpusEncoder encoder;

  public VoiceEncodingThread(Object lock, CountDownLatch doneLatch, OpusEncoder encoder, AudioChunkQueue frameQueue) {
    super("VoiceMessageEncoder");
    this.lock = lock;
    this.doneLatch = doneLatch;
    this.encoder = encoder;
    this.frameQueue = frameQueue;
  }

  public void startEncoding(VoiceMessageManager.RecordCallback callback) {
    running = true;
    this.callback = callback;
    start();
  }

  public void stopEncoding() {
    running = false;
    synchronized (lock) {
      lock.notify();
    }
  }

  @Override
  public void run() {
    Logger.info("EncodingThread started");
    try {
      encodeLoop();
    } catch (Throwable t) {
      Logger.infoWithThrowable("failed with error", t);
    } finally {
      // Cleared in finally so a failed loop also reads as stopped, and the latch is released even
      // on error so the recorder's await does not hang.
      running = false;
      doneLatch.countDown();
    }
    Logger.info("EncodingThread stopped");
  }

  private void encodeLoop() {
    double[] spectrum = new double[16];
    final RealFft fft = new RealFft(16);
    PcmBuffer record = null;
    EncodedPacket encodedRecord = null;
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

    while (running && remainingBytes > 0) {
      // release buffer
      if (encodedRecord != null) {
        encodedRecord.release();
      }
      // load frame data
      synchronized (lock) {
        // Each wait lasts at most 200 ms, so running is rechecked even if a notify is missed. Once
        // running is false, a chunk already taken is released without being encoded.
        do {
          record = frameQueue.takeChunk();
          if (record == null) {
            try {
              lock.wait(200);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        } while (record == null && running);
        if (!running) {
          if (record != null) {
            record.release();
          }
          return; // don't encode if not running
        }
      }
      // encoding
      encodedRecord = encodeFrame(record);
      if (encodedRecord != null) {
        // Requires two bytes more than the frame. A 40-byte frame needs 42 bytes left, then writes
        // 41 bytes and lowers remainingBytes by 41.
        if (remainingBytes >= encodedRecord.length + 2) {
          // each frame is preceded by a one-byte length
          if (encodedRecord.length > 254) {
            encodedRecord.length = 254;
            Logger.error("Error: frame trancated as length limit");
          }
          int size = encodedRecord.length & 0xffff;
          encodedBuffer.data[encodedBuffer.length++] = (byte) (size & 0xff);
          System.arraycopy(encodedRecord.data, 0, encodedBuffer.data, encodedBuffer.length, encodedRecord.length);
          encodedBuffer.length += encodedRecord.length;
          remainingBytes -= encodedRecord.length;
          remainingBytes -= 1;
          frameCount++;
          if (remainingBytes + encodedBuffer.length != 60416L) {
            Logger.error("program error: buffer size wrong");
          }
          // On every 10th frame the first 16 samples are divided by 32768 to lie in -1..1 and put
          // through a 16-point FFT. The result is reported together with the elapsed time in ms.
          if (frameCount % 10 == 0) { // refresh each 200ms
            int count = 16;
            for (int index = 0; index < count && index < record.length && index < spectrum.length; index++) {
              spectrum[index] = (double) (record.samples[index]) / 32768;
            }
            fft.transform(spectrum);
            // Callback errors are printed and swallowed so they cannot stop encoding.
            try {
              callback.onVolume(frameCount * 20, spectrum);
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
          // release buffer
          encodedRecord.release();
          encodedRecord = null;
        } else {
          Logger.info("buffer full: total encoded: " + encodedBuffer.length);
          bufferFull = true;
          encodedRecord.release();
          record.release();
          return;
        }
      }
      // recycle unused buffers
      record.release();
    }
  }

  /**
   * Encodes one chunk as a 20 ms frame into a packet from EncodedPacket.obtain. The encoder's
   * return value becomes the packet length, and the caller must release the packet.
   */
  private EncodedPacket encodeFrame(PcmBuffer record) {
    EncodedPacket encodedBuffer = EncodedPacket.obtain();
    encodedBuffer.length = encoder.encode(null, 0, record.samples, 0, (short) 20, encodedBuffer.data);
    return encodedBuffer;
  }
}
