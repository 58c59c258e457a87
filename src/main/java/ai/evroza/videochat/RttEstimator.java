package ai.evroza.videochat;

/**
 * Estimates the receive bandwidth of a video call from the gaps between packets of one frame:
 * each sample is a packet's size over the time since the previous packet. The estimate is the
 * mean of the recent samples in kbit/s; suddenlyDrop marks a latest sample below half of it.
 */
public class RttEstimator {

    private static final int WINDOW = 64;
    private static final RttEstimator instance = new RttEstimator();

    private final double[] samples = new double[WINDOW];
    private int count;
    private int next;
    public volatile boolean suddenlyDrop;

    public static RttEstimator getInstance() {
        return instance;
    }

    public synchronized void recordSample(int bytes, double delaySeconds) {
        if (bytes <= 0 || delaySeconds <= 0) {
            return;
        }
        final double kbps = bytes * 8 / 1000.0 / delaySeconds;
        final double mean = count == 0 ? kbps : mean();
        suddenlyDrop = count >= WINDOW / 4 && kbps < mean / 2;
        samples[next] = kbps;
        next = (next + 1) % WINDOW;
        if (count < WINDOW) {
            count++;
        }
    }

    public synchronized double estimateBitrate() {
        return count == 0 ? 0.0d : mean();
    }

    private double mean() {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += samples[i];
        }
        return sum / count;
    }
}
