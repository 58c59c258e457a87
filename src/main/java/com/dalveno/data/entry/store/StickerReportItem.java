/*
 * A small key, value and time record stored through Externalizable and reported as JSON. The
 * stream holds the three fields in that order, while toJson emits only a single key-to-value pair
 * and leaves out the time.
 */
package com.dalveno.data.entry.store;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerReportItem implements Externalizable {

    public String key;
    public int value;
    public long time;

    public StickerReportItem() {
        super();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        key = in.readUTF();
        value = in.readInt();
        time = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(key);
        out.writeInt(value);
        out.writeLong(time);
    }

    /**
     * Example: key "a" with value 3 gives {"a":3}; time is not included.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(key, value);
        return jsonObject;
    }

}
