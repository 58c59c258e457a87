/*
 * Keeps a list of delay samples that can be serialized, reduced to a median delay, or trimmed to
 * the newest entries. The list is a Vector, and getMedianDelay and trimTo both sort it in place
 * while holding its lock, so each call reorders the shared list: after getMedianDelay it is
 * ordered by delay, after trimTo by timestamp. getDelays returns that same list object, so callers
 * see and change the live contents.
 */
package com.dalveno.library.recorder;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class AecDelayEntry implements Externalizable {
    private List<AecDelayData> delays = new Vector<AecDelayData>();

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stream opens with this class's name, and a different name is reported as
        // ClassNotFoundException before anything else is read.
        String clazz = in.readUTF();
        if (!this.getClass().getName().equals(clazz))
        {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clazz);
        }

        int v = in.readInt();
        // Versions 0 and 1 both pass, and the rest of the stream is read the same way for either.
        if (v < 0 || v > 1)
        {
            throw new RuntimeException("Bad version code read: " + v);
        }

        // The variable v now holds the sample count, and a zero or negative count reads nothing;
        // samples are appended to whatever the list already holds.
        v = in.readInt();
        for(int i = 0; i < v; ++i) {
            try {
                AecDelayData data = new AecDelayData();
                data.readExternal(in);
                delays.add(data);
            }catch (Exception ex){
                FileLogger.debug("failed to read AecDelayData: " + ex);
            }
        }


    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());

        out.writeInt(1);
        int size;
        if(delays == null){
            size = 0;
        }else{
            size = delays.size();
        }
        // The count goes before the samples so readExternal knows how many to read; each sample
        // then writes its own version and two longs.
        out.writeInt(size);
        if (size > 0)
        {
            for (AecDelayData data : delays)
            {
                data.writeExternal(out);
            }
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(delays.toArray());
    }

    public double getMedianDelay() {
        int s = delays.size();
        if (s == 0)
        {
            return 0;
        }

        double d;
        synchronized (delays)
        {
            Collections.sort(delays, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByDelay((AecDelayData) o1, (AecDelayData) o2);
                }

                public int compareByDelay(AecDelayData left, AecDelayData right)
                {
                    if(left == null)
                    {
                        return -1;
                    }
                    if(right == null)
                    {
                        return 1;
                    }

                    // Samples are ordered by delay, and equal delays fall back to timestamp; a
                    // null left entry sorts before the other.
                    int res = Long.valueOf(left.getDelay()).compareTo(right.getDelay());
                    if (res != 0)
                    {
                        return res;
                    }

                    res = Long.valueOf(left.getTimestamp()).compareTo
                            (right.getTimestamp());
                    return res;
                }
            });

            // The size is read again under the lock because the first read was taken before
            // locking.
            s = delays.size();
            if (s == 0)
            {
                d = 0;
            }
            else if (s % 2 == 1)
            {
                d = delays.get(s / 2).getDelay();
            }
            else
            {
                // Example: delays 10, 20, 30, 40 give s = 4, so indexes 2 and 1 are averaged, (30
                // + 20) * 0.5 = 25; with 10, 20, 40 the odd branch picks index 1, giving 20.
                d = (delays.get(s / 2).getDelay() + delays.get(s / 2 - 1).getDelay()) * 0.5;
            }
        }
        return d;
    }

    public List<AecDelayData> getDelays() {
        return delays;
    }

    public int size()
    {
        return delays == null ? 0 : delays.size();

    }

    public void clear()
    {
        if (delays != null)
        {
            delays.clear();
        }
    }

    /**
     * A null sample is ignored, so add never puts a null into the list.
     */
    public void add(AecDelayData data)
    {
        if (data != null)
        {
            delays.add(data);
        }
    }

    /**
     * Sorts oldest first by timestamp, with delay breaking ties, then removes from the front until
     * at most maxSize remain, keeping the newest samples. Example: five samples with maxSize 3
     * lose the two with the smallest timestamps, and a maxSize of 0 or less empties the list.
     */
    public void trimTo(int maxSize) {
        int s = delays.size();
        if (s == 0)
        {
            return;
        }

        synchronized (delays)
        {
            Collections.sort(delays, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTimestamp((AecDelayData) o1, (AecDelayData) o2);
                }

                public int compareByTimestamp(AecDelayData left, AecDelayData right)
                {
                    int res = Long.valueOf(left.getTimestamp()).compareTo
                            (right.getTimestamp());
                    if (res != 0)
                    {
                        return res;
                    }

                    res = Long.valueOf(left.getDelay()).compareTo(right.getDelay());
                    return res;
                }
            });

            while (delays.size() > maxSize)
            {
                delays.remove(0);
            }
        }
    }

}
