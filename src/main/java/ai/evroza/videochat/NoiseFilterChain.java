/*
 * Forwards each PCM frame, together with the receive queue, to a GainSmoother; init must run first
 * to create it, and it always returns 1.
 */
package ai.evroza.videochat;

public class NoiseFilterChain {
    private GainSmoother sink;

    public int init() {
        sink = new GainSmoother();

        return 1;
    }

    public void pushFrame(PcmBuffer frame, CellAdapter<PcmBuffer> recvQueue) {
        sink.processFrame(frame,recvQueue);
    }

}
