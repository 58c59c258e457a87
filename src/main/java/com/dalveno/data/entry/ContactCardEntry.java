/*
 * Persists a contact card's name, timestamp and type to an object stream after a version number of
 * 1, with no class-name header; readExternal reads them back in that order and rejects any other
 * version.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ContactCardEntry implements Externalizable{

    public String cardName;

    public long timestamp = -1;

    /**
     * 联系人名片 类型
     */
    public int type;

    @Override
    public void readExternal(ObjectInput input) throws IOException {
        int v = input.readInt();
        if (v != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        cardName = input.readUTF();
        timestamp = input.readLong();
        type = input.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(1);

        output.writeUTF(cardName);
        output.writeLong(timestamp);
        output.writeInt(type);
    }
}
