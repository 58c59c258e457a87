/*
 * Holds one GIF item and converts it between a JSON object and a versioned binary stream. fromJson
 * and toJson use the same keys (itemId, piclength, picwidth, shareurl and the rest), so an object
 * written by toJson reads back through fromJson with the same values. writeExternal always writes
 * version 2, while readExternal also accepts version 1 streams, which end before shareUrl.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class RichFunGifItemEntry implements Externalizable {
    public String itemId;
    public String title;
    public String thumbnail;
    public String url;
    public long picLength;
    public long picWidth;
    public String description;
    public String shareUrl;

    /**
     * Externalizable deserialization creates the object through this public no-argument
     * constructor before calling readExternal, so it has to stay.
     */
    public RichFunGifItemEntry() {

    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException {
        // Only versions 1 and 2 are accepted; a version 1 stream has no shareUrl, so the field is
        // set to an empty string rather than left null.
        int nVer = objectInput.readInt();
        if (nVer <= 0 || nVer > 2) {
            throw new RuntimeException("bad version code from stream: " + nVer);
        }
        itemId = objectInput.readUTF();
        title = objectInput.readUTF();
        thumbnail = objectInput.readUTF();
        url = objectInput.readUTF();
        picLength = objectInput.readLong();
        picWidth = objectInput.readLong();
        description = objectInput.readUTF();
        if (nVer >= 2) {
            shareUrl = objectInput.readUTF();
        } else {
            shareUrl = "";
        }
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // Fields are written in the order readExternal reads them, and each string field must be
        // non-null because writeUTF cannot encode null.
        objectOutput.writeInt(2);
        objectOutput.writeUTF(itemId);
        objectOutput.writeUTF(title);
        objectOutput.writeUTF(thumbnail);
        objectOutput.writeUTF(url);
        objectOutput.writeLong(picLength);
        objectOutput.writeLong(picWidth);
        objectOutput.writeUTF(description);
        objectOutput.writeUTF(shareUrl);
    }

    public static RichFunGifItemEntry fromJson(JSONObject jsonObj) {
        if(jsonObj == null){
            return null;
        }
        try{
            RichFunGifItemEntry entry = new RichFunGifItemEntry();
            // getString makes itemId required: if it is missing, the exception is caught and
            // logged and null is returned, while the other keys fall back to empty strings or 0.
            entry.itemId = jsonObj.getString("itemId");
            entry.title = jsonObj.optString("title");
            entry.thumbnail = jsonObj.optString("thumbnail");
            entry.url = jsonObj.optString("url");
            entry.picLength = jsonObj.optLong("piclength", 0);
            entry.picWidth = jsonObj.optLong("picwidth", 0);
            entry.description = jsonObj.optString("description");
            entry.shareUrl = jsonObj.optString("shareurl", "");
            return entry;
        } catch (Throwable tr) {
            FileLogger.infoWithThrowable("failed to parse gif entry", tr);
        }
        return null;
    }

    public JSONObject toJson() {
        // A null field leaves its key out, since put with a null value removes the key; fromJson
        // then reads it back as an empty string.
        JSONObject json = new JSONObject();
        try {
            json.put("itemId", itemId);
            json.put("title", title);
            json.put("thumbnail", thumbnail);
            json.put("url", url);
            json.put("piclength", picLength);
            json.put("picwidth", picWidth);
            json.put("description", description);
            json.put("shareurl", shareUrl);
            return json;
        } catch (Throwable ex) {
            FileLogger.info("fail to build hypter text meta");
            return null;
        }
    }
}
