package ai.evroza.videochat;

import com.dalveno.app.DalvenoApplication;

/** Estimates the available video bitrate and derives send limits from peer reports. */
public class BitrateEstimator {
  // Kalman filter to smooth bitrate estimations.

  private static BitrateEstimator instance = new BitrateEstimator();
  private KalmanFilter kalman = new KalmanFilter();

  private int packetCount;
  private int byteCount;
  private double durationSum;
  private int lastByteCount;
  private double lastDuration;
  private long lastTime;
  private double currentRate;
  private double lastEstimateTime;     // seconds
  private long sampleInterval;
  private CallOptions callOptions;
  private double lastRate;
  boolean suddenlyDrop = false;
  private double[] rateHistory = new double[10];
  private int historyIndex;
  private VideoCallManager callManager = null;

  private BitrateEstimator() {
  }

  public static BitrateEstimator getInstance() {
    return instance;
  }

  /**
   * Must run off the UI thread because it reads call options; when they are null, sampleInterval
   * keeps its previous value.
   */
  public void start(double initialLastRate) {
    kalman.init(1.0, 1.0, 0.1, 0.1);
    packetCount = 0;
    byteCount = 0;
    durationSum = 0;
    lastByteCount = 0;
    lastDuration = 0;
    lastTime = 0;
    currentRate = 100.0;
    lastEstimateTime = System.currentTimeMillis() * 1.0 / 1000;
    for (int i = 0; i < 10; i++) {
      rateHistory[i] = 0.0;
    }
    historyIndex = 0;
    lastRate = initialLastRate;
    callOptions = getCallManager().getCallOptions();
    if (callOptions != null) {
      if (callOptions.networkType == 1) {
        sampleInterval = 10;
      } else {
        sampleInterval = 30;
      }
    }
  }

  public VideoCallManager getCallManager() {
    if(null == callManager) {
      callManager = VideoCallManager.getInstance();
    }
    return callManager;
  }

  public void recordSample(int payloadSize, double duration) {
    // Each sample adds 63 bytes of overhead to the payload, so a 1000-byte payload counts as 1063.
    packetCount++;
    // payload plus fixed per-packet overhead
    byteCount += payloadSize + 20 + 11 + 8
        + 24;
    durationSum += duration;
  }

  public double estimateBitrate() {
    double now = System.currentTimeMillis() * 1.0 / 1000;
    // Samples keep accumulating during the one-second window; only a full estimate consumes the
    // counters.
    if (now - lastEstimateTime < 1.0) {
      return currentRate;  // don't update bitrate estimate too often
    }

    double result = 0;
    long lastTimeSaved = sampleInterval;
    double endResult = 0;
    suddenlyDrop = false;

    if (packetCount == 0) {
      // No packets during the sample interval: fall back to half the sample interval
      result = sampleInterval * 0.5;
    } else if (packetCount <= 5 || byteCount < 4096) {
      // If packetCount is small (<= 5) or byteCount is small (< 4096), then the estimate could
      // be very inaccurate. In this case, we add half of lastByteCount and lastDuration
      // into the current estimate.
      byteCount += (int) (lastByteCount * 0.5);
      durationSum += lastDuration * 0.5;
      // Kbit/s from bytes and seconds: 64000 bytes over 2.0 s gives 512000 / 2048 = 250. A zero
      // total duration with bytes gives Infinity, which the 2000 cap below turns into 2000.
      result = byteCount * 8 / (durationSum * 1024);
    } else {
      // If packetCount > 5 and byteCount >= 4096, then we have an accurate estimate of bandwidth.
      result = byteCount * 8 / (durationSum * 1024);
    }

    // Cap values above 2000 Kbps
    result = (result > 2000) ? 2000 : result;

    double maxVal = Math.max(result, lastRate); // find larger value of result and lastRate
    double jitLevel;
    if (maxVal != 0) {
      // Relative change between consecutive capped results, from 0 to 1; when both are zero no
      // slot is written and the index does not move.
      rateHistory[historyIndex] = Math.abs(result - lastRate) / maxVal;   // calculate jitter
      historyIndex += 1;
      if (historyIndex >= 10) {
        historyIndex = 0;
      }
    }
    lastRate = result;

    double sum = 0;
    for (int i = 0; i < 10; i++) {
      sum += rateHistory[i];
    }

    // The sum is always divided by 10, so before ten estimates exist the unwritten zero slots pull
    // the level toward the 0.025 floor. An average relative change of 0.2 gives jitLevel 0.1 and
    // speedUp 0.2.
    jitLevel = sum / 10 / 2.0;
    if (jitLevel > 0.275)               // clamp jitLevel to 0.025 ~ 0.275
      jitLevel = 0.275;
    if (jitLevel < 0.025)
      jitLevel = 0.025;

    // This will be used later to further "damp" the estimate
    double speedUp = 0.30 - jitLevel;

    double kalmanRate = 0;
    if (result != 0) {
      kalmanRate = kalman.update(result);
    }

    // The saved values include the half of the previous window folded in above, so a run of sparse
    // windows keeps blending older traffic in.
    lastByteCount = byteCount;
    lastDuration = durationSum;
    packetCount = 0;
    byteCount = 0;
    durationSum = 0;
    lastTime = lastTimeSaved;
    lastEstimateTime = System.currentTimeMillis() * 1.0 / 1000;
    // A zero kalmanRate leaves endResult at 0, so currentRate becomes 0 for this round.
    if (kalmanRate != 0) {
      // Rises close a speedUp share of the gap (200 toward 300 with speedUp 0.2 gives 220); falls
      // keep only a jitLevel share of it (300 toward 200 with jitLevel 0.1 gives 210).
      if (kalmanRate > currentRate) {
        // speed up over time
        endResult = currentRate + (kalmanRate - currentRate) * speedUp;
      } else {
        // slow down quickly
        if (currentRate > 400.0
                && 1.0 * 5 * result < currentRate && jitLevel < 0.1) {
          // Set when the rate was above 400, the raw result fell below a fifth of it (under 100 at
          // 500) and jitter is low.
          suddenlyDrop = true;
        }
        endResult = kalmanRate + (currentRate - kalmanRate) * jitLevel;
      }
    }
    currentRate = Math.min(endResult, getMaxRate());

    StringBuilder s = new StringBuilder();
    s.append("Estimated traffic = ").append(result).append("kpbs");
    s.append("  kalman = ").append(kalmanRate).append("kbps");
    s.append("  result: = ").append(endResult).append(" kbps");
    s.append("  endResult: = ").append(currentRate).append(" kbps");
    s.append("  suddenlyDrop: ").append(suddenlyDrop);
    s.append(" jitLevel:").append(jitLevel);
    Logger.info("@@@@@@@@********* " + s.toString());
    if (DalvenoApplication.debugEnabled) {
      VideoCallManager manager = getCallManager();
      manager.appendDebugLog("Report to peer Estimated traffic:" + (int) result + " kbps " +
          "result:" + (int) endResult + " kbps");
    }
    return currentRate;
  }

  public RateResult computeRates(double traffic, int repairRate, int resendRateInKbps) {
    RateResult rateResult = new RateResult();
    int maxRate = getMaxRate();
    double useableRate;
    double multiFactor = 1;
    if (traffic > 300.0 && traffic < 500.0) {
      // Falls linearly from 1.0 at 300 to 0.8 at 500; 400 kbps gives 0.9 and a usable 360.
      multiFactor = 1 - (traffic - 300.0) / 1000;
    } else if (traffic >= 500.0) {
      multiFactor = 0.8;
    }
    useableRate = traffic * multiFactor;

    useableRate = useableRate > maxRate ? maxRate : useableRate;

    // Use the repairRate to fine-tune the useableRate.  The idea is that when repairRate is high,
    // we always want the useableRate to be lower than the theoretical maximum bitrate.

    repairRate = repairRate >= 0 ? repairRate : 0;
    double ruleDiscardCoefficient = 0.9;
    repairRate = repairRate > 85 ? 85 : repairRate;
    int baseBitRateUsable = 24;
    int resendBitrate = resendRateInKbps;
    // calculate for rule 1 by overhead.    calculate for rule 2 by repair packet.
    double rateForRule12W = (useableRate - baseBitRateUsable - resendBitrate) *
            ruleDiscardCoefficient * (100 - repairRate) / 100.0;
    // Example: usable 400, resend 16, repair 10 gives (400 - 24 - 16) * 0.9 * 0.9 = 291.6, times
    // 0.8 = 233.28, so level 0 and 233280 bps.
    double useableRateK = rateForRule12W * 0.8;

    // Results are in bits per second; below 8 kbps, negative values included, a fixed 48000
    // replaces the computed rate.
    if (useableRate == 0) {
      rateResult.frameDiscardLevel = 99;
      rateResult.usableRate = 50000;
    } else if (useableRateK < 8) {
      rateResult.frameDiscardLevel = 4;
      rateResult.usableRate = 48000;
    } else if (useableRateK < 32) {
      rateResult.frameDiscardLevel = 3;
      rateResult.usableRate = (int) (useableRateK * 1000);
    } else if (useableRateK < 64) {
      rateResult.frameDiscardLevel = 2;
      rateResult.usableRate = (int) (useableRateK * 1000);
    } else if (useableRateK < 160) {
      rateResult.frameDiscardLevel = 1;
      rateResult.usableRate = (int) (useableRateK * 1000);
    } else {
      rateResult.frameDiscardLevel = 0;
      rateResult.usableRate = (int) (useableRateK * 1000);
    }

    return rateResult;
  }

  /** Returns maxRate in Kbits/s */
  private int getMaxRate() {
    int maxRate = 200;
    // The network cap comes first, then the 350 and 800 caps, each of which can only lower it.
    int network = getNetworkLevel();
    switch (network) {
      case 2:
        maxRate = 200;
        break;
      case 3:
        maxRate = 500;
        break;
      case 4:
        maxRate = 800;
        break;
      case 1:
        maxRate = 1000;
        break;
      default:
        maxRate = 200;
        break;
    }

    // Reduce the max rate for resource-constrained devices
    if (VideoSupportUtils.hasEnoughResources()) {
      Logger.info("Low performance phone, maxRate:" + maxRate + " should be lower than 350");
      if (maxRate > 350) {
        maxRate = 350;
      }
    }

    // Cap the rate at 800 when the VoIP service reports network stat availability
    VideoCallManager callManager = getCallManager();
    if (callManager.isNetworkStatAvailable()) {
      if (maxRate > 800) {
        maxRate = 800;
      }
    }
    return maxRate;
  }

  // 1: wifi (also when nothing else matches), 4: 4G, 3: 3G, 2: 2G
  private int getNetworkLevel() {
    int level = 1;
    // Wifi is checked first, so it wins when several cached flags are set.
    if (NetworkChecker.isCachedWifi()) {
      level = 1;
    } else if (NetworkChecker.isCached4G()) {
      level = 4;
    } else if (NetworkChecker.isCached3G()) {
      level = 3;
    } else if (NetworkChecker.isCached2G()) {
      level = 2;
    }

    return level;
  }

  public void stop() {
  }

  public static class RateResult {
    public int usableRate;         // usableRate, the unit is bits per second
    /**
     * 0 to 4 from computeRates, or 99 when the usable traffic is zero.
     */
    public int frameDiscardLevel; // frame discard level
  }
}
