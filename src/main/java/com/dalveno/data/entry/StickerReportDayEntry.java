/*
 * Groups a day's sticker report items by key, streams them and turns them into JSON. The stream
 * holds the class name, version 1, the day, a timestamp, the item count, then each key followed by
 * that item's own externalized form. Reading and writing therefore rely on StickerReportItem
 * keeping its readExternal and writeExternal in step.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import com.dalveno.data.entry.store.StickerReportItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerReportDayEntry implements Externalizable {

    public String day;
    public long timestamp;
    public Map<String, StickerReportItem> items = new HashMap<String, StickerReportItem>();

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version > 0 && version <= 1) {
            day = in.readUTF();
            timestamp = in.readLong();
            int size = in.readInt();
            FileLogger.info("size:" +  size);
            // Each pair is put into the map this object already holds, so a repeated key keeps the
            // last item read.
            for (int i = 0; i < size; i++) {
                StickerReportItem item = new StickerReportItem();
                String key = in.readUTF();
                item.readExternal(in);
                items.put(key, item);
            }
        
        } else {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        final int version = 1;
        out.writeInt(version);
        out.writeUTF(day);
        out.writeLong(timestamp);
        out.writeInt(items.keySet().size());
        Set<String> keySet = items.keySet();
        // Keys are copied to a list once and written with their items in that order, so each key
        // sits right before the item it maps to.
        List<String> keys = new ArrayList<String>();
        keys.addAll(keySet);
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            StickerReportItem item = items.get(key);
            out.writeUTF(key);
            item.writeExternal(out);
        }
    }
    
    /**
     * Adds one entry to the given json: its key is the largest item time as a string, counted from
     * 0, and its value is an array of every item's JSON. With times 100 and 250 the key is "250";
     * with no items it is "0" and the array is empty. An entry already under that key is replaced.
     */
    public JSONObject toJson(JSONObject json) throws JSONException {
        Collection<StickerReportItem> values = items.values();
        JSONArray array = new JSONArray();
        long maxTime = 0;
        for (StickerReportItem item : values) {
            if (item.time > maxTime) {
                maxTime = item.time;
            }
            array.put(item.toJson());
        }
        
        json.put(String.valueOf(maxTime), array);
        return json;
    }

}
