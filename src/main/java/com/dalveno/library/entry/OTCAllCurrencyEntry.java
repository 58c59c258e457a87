/*
 * Maps currency codes to marks in a LinkedHashMap, keeping the order in which entries arrived, and
 * fills it from a JSON "data" array or from a binary stream. The stream holds the class name,
 * version 1, a count, and then that many currency-mark string pairs in map iteration order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OTCAllCurrencyEntry implements Externalizable {
    public LinkedHashMap<String, String> currencyMarks;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        // A null map is written as count 0 with no pairs after it.
        out.writeInt(currencyMarks == null ? 0 : currencyMarks.size());
        if (currencyMarks != null) {
            for (Map.Entry<String, String> item : currencyMarks.entrySet()) {
                String currency = item.getKey();
                String mark = item.getValue();
                out.writeUTF(currency);
                out.writeUTF(mark);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String name = in.readUTF();
        String clazz = getClass().getName();
        if (!clazz.equals(name)) {
            throw new ClassNotFoundException("expect: " + clazz + ", got: " + name);
        }
        int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        int temp = in.readInt();
        // A count of 0 leaves currencyMarks unchanged, which is null on a fresh object, so an
        // empty map written out reads back as null.
        if (temp > 0) {
            currencyMarks = new LinkedHashMap<>();
            for (int i = 0; i < temp; i++) {
                String currency  = in.readUTF();
                String mark = in.readUTF();
                currencyMarks.put(currency, mark);
            }
        }
    }

    public static OTCAllCurrencyEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            OTCAllCurrencyEntry entry = new OTCAllCurrencyEntry();
            JSONArray dataArray = json.optJSONArray("data");
            // A missing or empty "data" array returns an entry with a null map, not null.
            if (dataArray == null || dataArray.length() == 0) {
                return entry;
            }
            entry.currencyMarks = new LinkedHashMap<>();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                String currency = item.optString("currency", "");
                String mark = item.optString("mark", "");
                // Items with no currency are skipped. A repeated currency overwrites the mark but
                // keeps its first position, as LinkedHashMap does on re-insert.
                if (!TextUtils.isEmpty(currency)) {
                    entry.currencyMarks.put(currency, mark);
                }
            }
            return entry;
        } catch (Throwable e) {
            FileLogger.info("[YEE_WALLET] " + e.getMessage());
            // A non-object element makes getJSONObject throw, which lands here and discards the
            // whole result.
            return null;
        }
    }
}
