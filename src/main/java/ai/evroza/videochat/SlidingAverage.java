package ai.evroza.videochat;

/** A group of stopwatches whose readings are averaged; StopwatchGroup under the name AliveTracker uses. */
public class SlidingAverage extends StopwatchGroup {
    public SlidingAverage(int count) {
        super(count);
    }
}
