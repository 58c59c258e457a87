/*
 * Holds a list of history entries and a next-pointer value. fromJson parses them from JSON, and
 * writeExternal and readExternal store them through externalization. Each nested GasHistoryEntry
 * writes and reads its own class-name and version header inside this list's record. That lets the
 * list format and the item format carry separate versions.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GasHistoryListEntry implements Externalizable {

    private long userId;

    public long                  nextPointer;
    public List<GasHistoryEntry> history;

    public static GasHistoryListEntry fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        GasHistoryListEntry hl = new GasHistoryListEntry();
        // The user id comes from "vuid". It is stored privately and otherwise only written to and
        // read from the stream.
        hl.userId = jo.optLong("vuid");
        hl.nextPointer = jo.optLong("nextPt");

        JSONArray itemAry = jo.optJSONArray("history");
        // history stays null, not an empty list, when the array is missing or empty.
        if (itemAry != null && itemAry.length() > 0) {
            List<GasHistoryEntry> es = new ArrayList<GasHistoryEntry>();

            for (int k = 0; k < itemAry.length(); ++k) {
                JSONObject item = itemAry.optJSONObject(k);
                // Array items that are not objects are skipped.
                if (item != null) {
                    GasHistoryEntry he = GasHistoryEntry.fromJson(item);
                    if (he != null) {
                        es.add(he);
                    }
                }
            }
            hl.history = es;
        }
        return hl;
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        objectOutput.writeInt(1);
        objectOutput.writeLong(userId);
        objectOutput.writeLong(nextPointer);
        // A null list is written as a count of zero.
        if (this.history != null) {
            int sz = this.history.size();
            objectOutput.writeInt(sz);
            for (int k = 0; k < sz; ++k) {
                GasHistoryEntry m = this.history.get(k);
                m.writeExternal(objectOutput);
            }
        } else {
            objectOutput.writeInt(0);
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        this.userId = objectInput.readLong();
        this.nextPointer = objectInput.readLong();

        int sz = objectInput.readInt();
        // A count of zero leaves history untouched, so no new list is made for a record saved as
        // null or empty.
        if (sz != 0) {
            this.history = new ArrayList<GasHistoryEntry>();
            for (int k = 0; k < sz; ++k) {
                GasHistoryEntry m = new GasHistoryEntry();
                // Each item reads its own header and version, and throws ClassNotFoundException if
                // the stream is out of step.
                m.readExternal(objectInput);
                this.history.add(m);
            }
        }

    }
}
