/*
 * Holds a list of coin items and externalizes it as the class name, version 1, an item count and
 * then each item's own record. Items carry no class name of their own, so the count is what tells
 * readExternal where the list ends.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class RedPackageCoinEntry implements Externalizable {
    public List<RedPackageCoinItemEntry> coins;

    public RedPackageCoinEntry() {
        coins = new ArrayList<>();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version
        int size = coins.size();
        out.writeInt(size);
        if (size > 0) {
            for (RedPackageCoinItemEntry item : coins) {
                item.writeExternal(out);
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

        final int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        // Items are appended to the list created in the constructor, so a fresh instance ends up
        // with exactly the stored coins; a count of 0 or less adds none.
        int size = in.readInt();
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                RedPackageCoinItemEntry item = new RedPackageCoinItemEntry();
                item.readExternal(in);

                coins.add(item);
            }
        }
    }
}
