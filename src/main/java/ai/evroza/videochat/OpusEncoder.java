package ai.evroza.videochat;

/**
 * The call and voice-message codec: encodes microphone frames with an echo reference and decodes
 * packets (with loss concealment for a null packet). Keys are the codec's state keys.
 */
public interface OpusEncoder {

    long open(int sampleRate, int channelCount, int bitRate);

    int close();

    int decode(byte[] compressed, int offset, int length, short[] out, boolean fec);

    int encode(short[] reference, int referenceOffset, short[] pcm, int pcmOffset, short delayMs, byte[] out);

    int setCodecState(int key, int value);

    int getCodecState(int key);

    default long init(int channelCount, int sampleRate, int bitRate) {
        return open(sampleRate, channelCount, bitRate);
    }

    default long configure(int channelCount, int sampleRate, int bitRate) {
        return open(sampleRate, channelCount, bitRate);
    }

    default int setParam(int key, int value) {
        return setCodecState(key, value);
    }

    default int setOption(int key, int value) {
        return setCodecState(key, value);
    }

    default int getParam(int key) {
        return getCodecState(key);
    }

    default int destroy() {
        return close();
    }
}
