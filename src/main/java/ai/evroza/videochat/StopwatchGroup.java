/*
 * Holds a fixed number of stopwatches addressed by index; start marks a begin time, elapsed
 * records one sample, and getAverage reports the mean of the samples in ms.
 */
package ai.evroza.videochat;

import android.os.SystemClock;

public class StopwatchGroup
{
  public class Stopwatch {
    
    private long lastStart;
    private long firstStart;
    
    private long minTime;
    private long maxTime;

    private long totalTime;
    private long sampleCount;

    protected Stopwatch() {
    }
    
    void markStart(long ms) {
      lastStart = ms;
      // Zero means not yet set, so firstStart keeps the first start ever marked.
      if (firstStart == 0)
        firstStart = ms;
    }
    
    long recordElapsed(long now)
    {
      // record elapsed
      long elapsed = now - lastStart;
      
      totalTime += elapsed;
      // Zero stands for "no sample yet" in both minTime and maxTime.
      if (minTime == 0 || elapsed < minTime)
        minTime = elapsed;

      if (maxTime == 0 || elapsed > maxTime)
        maxTime = elapsed;

      sampleCount++;
      
      return elapsed;
    }
    
    /**
     * For example, samples of 10 ms and 15 ms give 25 / 2 = 12.5; with no samples the result is 0.
     */
    float average() {
      return sampleCount > 0
          ? totalTime / (float)sampleCount
          : 0.0f;
    }
  }

  private int count;
  private Stopwatch[] watches;

  public StopwatchGroup(int count) {
    this.count = count;
    watches = new Stopwatch[this.count];

    for (int i = 0; i < this.count; i++)
      watches[i] = new Stopwatch();
  }

  // begin stopwatch at specified index ...
  public void start(int index)
  {
    // An index at or past count is ignored here, and elapsed and getAverage return 0 for it.
    if (index < count) {
      long now = SystemClock.uptimeMillis();
      watches[index].markStart(now);
    }
  }

  public long elapsed(int index)
  {
    if (index < count) {
      long now = SystemClock.uptimeMillis();
      return watches[index].recordElapsed(now);
    }

    return 0;
  }

  public float getAverage(int index)
  {
    return index < count
        ? watches[index].average()
        : 0.0f;
  }
}
