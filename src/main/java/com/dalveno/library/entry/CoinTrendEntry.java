/*
 * One price point of a coin trend, built from a JSON object and stored as a binary stream of class
 * name, version 1, price, time and volume. CoinTrendListEntry writes and reads these entries
 * inline inside its own stream.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class CoinTrendEntry implements Externalizable {
    public double price;
    public long time;
    public String volume;

    public static CoinTrendEntry fromJson(JSONObject object) {

        if (object == null) {
            return null;
        }
        CoinTrendEntry entry = new CoinTrendEntry();
        // Missing keys do not fail: optDouble gives NaN, optLong gives 0 and optString gives "",
        // so volume is never null on an entry built here.
        entry.price = object.optDouble("price");
        entry.time = object.optLong("time");
        entry.volume = object.optString("volume");
        return entry;
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);
        objectOutput.writeDouble(price);
        objectOutput.writeLong(time);
        // volume is not null-guarded, so an entry created directly must have it set before
        // writing.
        objectOutput.writeUTF(volume);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int version = objectInput.readInt();
        if (0 >= version) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        price = objectInput.readDouble();
        time = objectInput.readLong();
        volume = objectInput.readUTF();
    }
}
