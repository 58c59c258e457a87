/*
 * Holds one page of recharge history: a list of RechargeHistoryEntry records plus the cursor for
 * the next page. fromJson reads the "next" value and the "data" array. The stream holds a header,
 * a version, the cursor, a record count, then each record in RechargeHistoryEntry's own format,
 * including its own header.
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

public class RechargeListEntry implements Externalizable {

    public List<RechargeHistoryEntry> records;

    //下一页
    public long nextCursor;

    public static RechargeListEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        RechargeListEntry listEntry = new RechargeListEntry();
        // optLong gives 0 when "next" is absent.
        listEntry.nextCursor = jsonObject.optLong("next");

        JSONArray array = jsonObject.optJSONArray("data");
        // A missing or empty data array leaves records null rather than an empty list, so callers
        // must check for null.
        if (array != null && array.length()>0){
            List<RechargeHistoryEntry> records = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.optJSONObject(i);
                // Elements that are not JSON objects are skipped, so records can be shorter than
                // the array.
                if (itemJson == null) {
                    continue;
                }
                RechargeHistoryEntry item = RechargeHistoryEntry.fromJson(itemJson);
                if (item == null) {
                    continue;
                }
                records.add(item);
            }
            listEntry.records = records;
        }
        return listEntry;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final Class<?> clazz = getClass();
        out.writeUTF(clazz.getName());
        final int version = 1;
        out.writeInt(version);
        out.writeLong(nextCursor);
        // A null list is written as count 0, exactly like an empty list.
        if (records != null) {
            int count = records.size();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                // Each record writes its own class name and version, which
                // RechargeHistoryEntry.readExternal consumes on the way back in.
                records.get(i).writeExternal(out);
            }
        } else {
            out.writeInt(0);
        }

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final Class<?> clazz = getClass();
        String className = in.readUTF();
        if (! clazz.getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        nextCursor = in.readLong();

        int count = in.readInt();
        // A count of 0 leaves records unchanged, null on a fresh object, so an empty list that was
        // written comes back as null.
        if (count != 0) {
            records = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                RechargeHistoryEntry entry = new RechargeHistoryEntry();
                entry.readExternal(in);
                records.add(entry);
            }
        }
    }
}
