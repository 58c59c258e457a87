/*
 * Holds one sticker's id, kind, package, download details and size, built from JSON or a binary
 * stream and written back to either. fromJson requires stickerid, w and h, then derives type and
 * packageId from the id's prefix and reads optional thumbnail and download details. toJson writes
 * the same keys back, leaving out empty values. The stream form is a version number followed by
 * every field in a fixed order.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerEntry implements Externalizable {
    public String stickerId = "";
    public int type = 0;
    public String packageId = "";
    public String downloadUrl = "";
    public String md5 = "";
    public String thumbnailUrl = "";
    public int width = 0;
    public int height = 0;
    public int size = 0;

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException {
        int nVer = objectInput.readInt();
        // Only non-positive versions are rejected, and every accepted version is read with the
        // single layout writeExternal produces.
        if (nVer <= 0) {
            throw new RuntimeException("bad version code from stream: " + nVer);
        }
        stickerId = objectInput.readUTF();
        type = objectInput.readInt();
        packageId = objectInput.readUTF();
        downloadUrl = objectInput.readUTF();
        md5 = objectInput.readUTF();
        thumbnailUrl = objectInput.readUTF();
        width = objectInput.readInt();
        height = objectInput.readInt();
        size = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(1);
        objectOutput.writeUTF(stickerId);
        objectOutput.writeInt(type);
        objectOutput.writeUTF(packageId);
        objectOutput.writeUTF(downloadUrl);
        objectOutput.writeUTF(md5);
        objectOutput.writeUTF(thumbnailUrl);
        objectOutput.writeInt(width);
        objectOutput.writeInt(height);
        objectOutput.writeInt(size);
    }

    /**
     * Text that is not a JSON object is logged and gives null; a parsed object goes through
     * fromJson, which can also return null.
     */
    public static StickerEntry fromJsonString(String jsonStr) {
        try {
            return fromJson(new JSONObject(jsonStr));
        } catch (JSONException e) {
            FileLogger.infoWithThrowable("bad json", e);
        }
        return null;
    }

    public static StickerEntry fromJson(JSONObject jsonObj) {
        StickerEntry entry = new StickerEntry();
        try {
            // stickerid, w and h are required; a missing key, or a null jsonObj, throws inside the
            // try and the result is null.
            entry.stickerId = jsonObj.getString("stickerid");
            entry.width = jsonObj.getInt("w");
            entry.height = jsonObj.getInt("h");
        } catch (Throwable tr) {
            FileLogger.errorWithThrowable("failed to parse json", tr);
            return null;
        }

        if (TextUtils.isEmpty(entry.stickerId)) {
            return null;
        }

        // The id prefix sets type: PKG/ and GIPHY/ give 2, UGC/ gives 1, and anything else gives
        // 0. Only PKG/ ids carry a package id.
        if (entry.stickerId.startsWith("PKG/")) {
            entry.type = 2;
            int startIdx = "PKG/".length();
            // The package id lies between the prefix and the next slash: for PKG/abc/12 the slash
            // is at 7, giving abc. PKG//12 (slash at 4), or an id with no later slash (-1), is
            // rejected.
            int endIdx = entry.stickerId.indexOf('/', 4);
            if (endIdx <= startIdx) {
                FileLogger.info("bad sticker id for evbenex: " + entry.stickerId);
                return null;
            } else {
                entry.packageId = entry.stickerId.substring(startIdx, endIdx);
            }
        } else if (entry.stickerId.startsWith("GIPHY/")) {
            entry.type = 2;
        } else if (entry.stickerId.startsWith("UGC/")) {
            entry.type = 1;
        } else {
            FileLogger.info("unknown sticker type: " + entry.stickerId);
            entry.type = 0;
        }

        entry.thumbnailUrl = jsonObj.optString("thumbnailurl", "");

        // Without a download object the three download fields are reset explicitly, matching their
        // empty defaults.
        JSONObject jsonThumb = jsonObj.optJSONObject("download");
        if (null != jsonThumb) {
            entry.downloadUrl = jsonThumb.optString("url", "");
            entry.md5 = jsonThumb.optString("md5", "");
            entry.size = jsonThumb.optInt("size", 0);
        } else {
            entry.downloadUrl = "";
            entry.md5 = "";
            entry.size = 0;
        }

        return entry;
    }

    public JSONObject toJson() {
        try {
            return buildJson();
        } catch (Throwable tr) {
            FileLogger.infoWithThrowable("failed to convert to json", tr);
        }
        return null;
    }

    private JSONObject buildJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("stickerid", stickerId);
        json.put("w", width);
        json.put("h", height);

        // The download object is built only when it has something to hold; when it stays null, put
        // removes the download key, so it is omitted.
        boolean hasUrl = !TextUtils.isEmpty(downloadUrl);
        boolean hasMd5 = !TextUtils.isEmpty(md5);

        JSONObject jsonThumb = null;
        if ((hasUrl) || (hasMd5) || (size != 0)) {
            jsonThumb = new JSONObject();
            if (hasUrl) {
                jsonThumb.put("url", downloadUrl);
            }
            if (hasMd5) {
                jsonThumb.put("md5", md5);
            }
            if (size != 0) {
                jsonThumb.put("size", size);
            }
        }
        json.put("download", jsonThumb);

        if (!TextUtils.isEmpty(thumbnailUrl)) {
            json.put("thumbnailurl", thumbnailUrl);
        }

        return json;
    }
}
