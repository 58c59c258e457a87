/*
 * Keeps the delay samples of AEC detection in an AecDelayEntry, loads and saves them under one
 * preferences key, and reduces them to a median-filtered average. AecDelayDetectThread clears,
 * loads, adds samples, averages and then saves, in that order, so stored samples from earlier runs
 * count towards each new average.
 */
package ai.evroza.videochat;

import com.dalveno.library.recorder.AecDelayData;
import com.dalveno.library.recorder.AecDelayEntry;

import java.io.Externalizable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AecDelayTracker {

    private AecDelayEntry entry = new AecDelayEntry();
    /**
     * Timestamps the sample with the current wall-clock time and returns the sample count after
     * adding, which the caller logs.
     */
    public int recordDelay(long delay) {
        return this.addSample(delay, System.currentTimeMillis());
    }

    public int addSample(long delay, long time) {
        AecDelayData data = new AecDelayData(delay, time);
        this.entry.add(data);
        return this.entry.size();
    }

    public void clear() {
        this.entry.clear();
    }


    /**
     * Returns 0 when there are no samples or the median is not positive. Otherwise it returns the
     * mean of the samples lying less than 100000000 from the median. For example, with 200000000,
     * 210000000 and 400000000 the median is 210000000; the last sample is 190000000 away and is
     * dropped, giving (200000000 + 210000000) / 2 = 205000000.
     */
    public long averageDelay() {
        if (this.entry.size() == 0) {
            FileLogger.info("Not enough data for detecting: " + this.entry.size());
            return 0;
        }

        double medianDelay = this.entry.getMedianDelay();
        if (medianDelay <= 0) {
            FileLogger.error("unable to get AEC Delay Time median: " + medianDelay);
            return 0;
        }

        double sum = 0;
        // Removals act on this copy, so the tracker's own samples are kept.
        List<AecDelayData> data = new Vector<AecDelayData>();
        List<AecDelayData> delays = this.entry.getDelays();
        if (delays != null && delays.size() > 0) {
            data.addAll(delays);
        }
        // samples too far from the median are left out of the average
        for(Iterator<AecDelayData> it = data.iterator(); it.hasNext();) {
            AecDelayData item = it.next();
            int delayTolerance = (int)Math.abs(item.getDelay() - medianDelay);
            if (delayTolerance >= 100000000) {
                it.remove();
                continue;
            }
            sum += item.getDelay();
        }
        double averageDelay = (sum/data.size());
        return (long) averageDelay;
    }

    public int load(CachingPreferences storage) {
        if (storage == null) {
            FileLogger.error("KVStorage is unavailable in detect load.");
            return -1;
        }
        // Anything stored under the key that is not an AecDelayEntry is ignored, which leaves the
        // current entry unchanged and returns 0.
        Externalizable obj = storage.get("dalveno.recorder.average_aec_delay", (Externalizable) null);
        if (obj != null && (obj instanceof AecDelayEntry)) {
            this.entry = (AecDelayEntry)obj;
            FileLogger.info("AEC_DELAY_DETECT: load from local storage size:" + this.entry.size() + " datas:" + this.entry.toString());
            return this.entry.size();
        }
        FileLogger.error("AEC_DELAY_DETECT: no data read from local storage. datas: " + obj);
        return 0;
    }

    public boolean save(CachingPreferences storage) {
        if (storage == null) {
            FileLogger.error("KVStorage is unavailable in detect save.");
            return false;
        }
        // trimTo(20) is applied before writing, which bounds what is stored.
        this.entry.trimTo(20);
        boolean result = storage.put("dalveno.recorder.average_aec_delay",
                this.entry);
        FileLogger.info("AEC_DELAY_DETECT: save aec delay result:" + result + " size:" + this.entry.size() + " data:" + this.entry.toString());
        return result;
    }

    @Override
    public String toString() {
        return this.entry.toString();
    }

    public int size() {
        return this.entry.size();
    }

}
