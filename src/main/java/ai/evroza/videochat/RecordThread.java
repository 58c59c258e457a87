package ai.evroza.videochat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The audio test's recorder: reads 16 kHz mono PCM from the microphone in chunks of the queue's
 * size into the test page's queue until running is cleared; the player thread then plays them.
 */
public class RecordThread extends Thread {

    private static final int SAMPLE_RATE = 16000;

    public volatile boolean running = true;
    private final AudioTestFragment config;

    public RecordThread(AudioTestFragment config) {
        super("audio-test-record");
        this.config = config;
    }

    @Override
    public void run() {
        final int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 3200) * 4);
            record.startRecording();
            while (running) {
                final PcmBuffer chunk = PcmBuffer.obtain();
                final int read = record.read(chunk.samples, 0, Math.min(chunk.samples.length, 320));
                if (read > 0) {
                    chunk.length = read;
                    config.audioPlayer.addChunk(chunk);
                } else {
                    chunk.release();
                    if (read < 0) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("audio test recording failed", t);
        } finally {
            if (record != null) {
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
                record.release();
            }
        }
    }
}
