/*
 * Keeps a map from string keys to integer counts and externalizes it as the class name, format
 * version 1, an entry count and then key and value pairs, with each value as a four-byte int.
 * readExternal rejects a different class name with ClassNotFoundException and any version outside
 * 0 to 1 before touching the map.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class GuideShowTimes implements Externalizable {

    public HashMap<String, Integer> showTimes;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version
        writeCounts(out, showTimes);
    }

    private void writeCounts(ObjectOutput out, HashMap<String, Integer> counts) throws IOException {
        // A null map is written as count 0, so it reads back as no entries. Pairs follow in the
        // map's iteration order, which the reader does not depend on.
        int count = (counts == null) ? 0 : counts.size();
        out.writeInt(count);
        if (count > 0) {
            for (String key : counts.keySet()) {
                out.writeUTF(key);
                out.writeInt(counts.get(key));
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }
        int version = in.readInt();
        if (version < 0 || version > 1) { //current version is 1
            throw new RuntimeException("bad version code from stream");
        }
        readCounts(in);
    }

    private void readCounts(ObjectInput in) throws IOException {
        // With a count of 0 or below the loop is skipped and showTimes keeps its current value.
        // Otherwise a map presized to the count replaces it.
        int count = in.readInt();
        if (count > 0) {
            showTimes = new HashMap<>(count);
            for (int index = 0; index < count; index++) {
                String key = in.readUTF();
                Integer value = in.readInt();
                showTimes.put(key, value);
            }
        }
    }
}
