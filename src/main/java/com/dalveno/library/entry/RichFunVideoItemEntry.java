/*
 * Holds one video item and converts it between a JSON object and a versioned binary stream. The
 * JSON keys match in fromJson and toJson, so a toJson result parses back to the same values.
 * writeExternal always writes version 2, and readExternal also accepts version 1, whose streams
 * end after thumbnail.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class RichFunVideoItemEntry implements Externalizable {
    public String itemId;
    public String title;
    public long duration;
    public String author;
    public String thumbnail;
    public String shareUrl;

    public RichFunVideoItemEntry() {

    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException {
        // Versions outside 1 to 2 are rejected; for version 1, shareUrl becomes an empty string so
        // the field is never left null after a read.
        int nVer = objectInput.readInt();
        if (nVer <= 0 || nVer > 2) {
            throw new RuntimeException("bad version code from stream: " + nVer);
        }
        itemId = objectInput.readUTF();
        title = objectInput.readUTF();
        duration = objectInput.readLong();
        author = objectInput.readUTF();
        thumbnail = objectInput.readUTF();
        if (nVer >= 2) {
            shareUrl = objectInput.readUTF();
        } else {
            shareUrl = "";
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // The write order must mirror readExternal, and every string must be non-null, since
        // writeUTF cannot encode null.
        objectOutput.writeInt(2);
        objectOutput.writeUTF(itemId);
        objectOutput.writeUTF(title);
        objectOutput.writeLong(duration);
        objectOutput.writeUTF(author);
        objectOutput.writeUTF(thumbnail);
        objectOutput.writeUTF(shareUrl);
    }

    public static RichFunVideoItemEntry fromJson(JSONObject jsonObj) {
        if(jsonObj == null){
            return null;
        }
        try{
            RichFunVideoItemEntry entry = new RichFunVideoItemEntry();
            // itemId is the only required key: a missing one throws, the Throwable is logged and
            // null is returned. A missing duration becomes 0 and missing strings become empty.
            entry.itemId = jsonObj.getString("itemId");
            entry.title = jsonObj.optString("title");
            entry.duration = jsonObj.optLong("duration", 0);
            entry.author = jsonObj.optString("author");
            entry.thumbnail = jsonObj.optString("thumbnail");
            entry.shareUrl = jsonObj.optString("shareurl", "");
            return entry;
        } catch (Throwable tr) {
            FileLogger.infoWithThrowable("failed to parse video entry", tr);
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("itemId", itemId);
            json.put("title", title);
            json.put("duration", duration);
            json.put("author", author);
            json.put("thumbnail", thumbnail);
            json.put("shareurl", shareUrl);
            return json;
        } catch (Throwable ex) {
            FileLogger.info("fail to build hypter text meta");
            return null;
        }
    }
}
