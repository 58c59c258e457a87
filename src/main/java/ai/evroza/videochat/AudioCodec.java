package ai.evroza.videochat;

/**
 * A voice-message decoder (Opus or Speex) with an open handle.
 */
public interface AudioCodec {

    long open(int sampleRate, int channelCount, int bitRate);

    int decode(byte[] compressed, short[] out, int length);

    int setGain(int gainDb);

    int close();

    /** Voice messages are mono; the second argument is the codec's quality level. */
    default void configure(int sampleRate, int quality, int bitRate) {
        open(sampleRate, 1, bitRate);
    }

    default void setFrameSize(int frameSize) {
    }

    default void release() {
        close();
    }
}
