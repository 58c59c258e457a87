package com.dalveno.ui.giffy.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GIF of a GIPHY answer: its id and renditions. timestamp is when it was fetched; the sticker
 * cache refetches entries older than 15 days.
 */
public class GifInfo implements Externalizable {

    public String id;
    public GifImages images;
    public long timestamp;
    /** When the answer that held this GIF arrived. */
    public long loadTime;

    public static GifInfo fromJson(JSONObject json) throws JSONException {
        GifInfo info = new GifInfo();
        info.id = json.getString("id");
        info.images = GifImages.fromJson(json.getJSONObject("images"));
        info.timestamp = System.currentTimeMillis();
        info.loadTime = info.timestamp;
        return info;
    }

    @Override
    public String toString() {
        return "GifInfo [id=" + id + ", timestamp=" + timestamp + ", images=" + images + "]";
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        id = in.readUTF();
        timestamp = in.readLong();
        loadTime = in.readLong();
        images = new GifImages();
        images.readExternal(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(id == null ? "" : id);
        out.writeLong(timestamp);
        out.writeLong(loadTime);
        if (images == null) {
            images = new GifImages();
        }
        images.writeExternal(out);
    }
}
