/*
 * Holds one page of a store listing, its packages plus the total size, page index and time, parsed
 * from a JSON string or streamed. fromJson keeps the raw string in rawJson, but the stream carries
 * only the counters and the items, so an entry read back from a stream has no rawJson. Each
 * package goes through StoreItem's own readExternal and writeExternal, which must stay in step.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.data.entry.store.StoreItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListEntry implements Externalizable {
    
    public String rawJson;
    
    public List<StoreItem> items = new ArrayList<StoreItem>();
    public int totalSize;
    public int totalPageIndex;
    public long time;
    
    /**
     * Unlike the counters, "response", "info" and "packages" are required: a missing one makes
     * getJSONObject or getJSONArray throw JSONException. totalSize, totalPageIndex and time
     * default to 0 when absent.
     */
    public static StoreListEntry fromJson(String json) throws JSONException {
        StoreListEntry entry = new StoreListEntry();
        entry.rawJson = json;
        JSONObject ret = new JSONObject(json);
        JSONObject response = ret.getJSONObject("response");
        JSONObject info = response.getJSONObject("info");
        JSONArray array = info.getJSONArray("packages");
        
        entry.totalSize = info.optInt("totalSize");
        entry.totalPageIndex = info.optInt("totalPageIndex");
        entry.time = info.optLong("time");
        
        final int arrayCount = array.length();
        for (int i = 0; i < arrayCount; i++) {
            JSONObject item = array.getJSONObject(i);
            if (item != null) {
                StoreItem packageItem = null;
                // A package that fails to parse is skipped instead of failing the whole page, and
                // the error is logged only when DalvenoApplication.DEBUG is set, so items can hold
                // fewer entries than the JSON array.
                try {
                    packageItem = StoreItem.fromJson(item);
                } catch (Throwable t) {
                    if (DalvenoApplication.DEBUG) {
                        FileLogger.infoWithThrowable("failed to parse: " + item, t);
                    }
                }
                if (packageItem != null) {
                    entry.items.add(packageItem);
                }
            }
        }
        return entry;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version > 0 && version <= 1) {
            totalSize = in.readInt();
            totalPageIndex = in.readInt();
            time = in.readLong();

            int size = in.readInt();
            // Items are appended to the list this object already holds.
            for (int i = 0; i < size; i++) {
                StoreItem item = new StoreItem();
                item.readExternal(in);
                items.add(item);
            }
        } else {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName()); // write meta info
        final int version = 1; // version 1
        out.writeInt(version);
        out.writeInt(totalSize);
        out.writeInt(totalPageIndex);
        out.writeLong(time);
        
        int size = items.size();
        out.writeInt(size);
        for (StoreItem item : items) {
            item.writeExternal(out);
        }
    }

}
