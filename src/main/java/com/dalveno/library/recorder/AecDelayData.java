/*
 * Holds one delay value and its timestamp, exposed only through getters, and serializes them as an
 * int version followed by the two longs.
 */
package com.dalveno.library.recorder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AecDelayData implements Externalizable{
    private long delay;
    private long timestamp;

    /**
     * Externalizable deserialization needs this public no-argument constructor; both fields start
     * at 0 until readExternal fills them.
     */
    public AecDelayData(){
        this(0, 0);
    }

    public AecDelayData(long delay, long timestamp) {
        this.delay = delay;
        this.timestamp = timestamp;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        int v = in.readInt();
        // Only version 1 is accepted, and any other value throws before either long is read.
        if (v != 1)
        {
            throw new RuntimeException("bad version code from stream: " + v);
        }
        delay = in.readLong();
        timestamp = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The version written here must be the one value readExternal accepts, and the longs must
        // keep delay-then-timestamp order.
        out.writeInt(1);
        out.writeLong(delay);
        out.writeLong(timestamp);
    }

    public long getDelay() {
        return delay;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "[aecDelay=" + delay + ", ts=" + timestamp + "]";
    }
}
