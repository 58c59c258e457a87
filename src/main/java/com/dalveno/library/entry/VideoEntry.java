/*
 * Stores a video's UUID and FID strings, dimensions, size, duration, orientation and a raw JSON
 * metadata string, converting between a JSONObject and a binary stream. Unlike the other entries
 * here, the stream has no class-name header and starts with an int version. Only versions 1 and 2
 * are accepted, and version 2 adds orientation after duration.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class VideoEntry implements Externalizable {
    public String videoUUID;
    public String videoFID;
    public int width;
    public int height;
    public long size;
    public long duration;
    public int orientation;
    public int reserved;
    /**
     * Holds the "videoMeta" object as JSON text, or "" when there is none; toJson parses it back
     * into an object.
     */
    private String videoMeta = "";
    /** Download/playback state the cells show (VideoManager's codes); kept in memory only. */
    public transient int state;

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException {
        int version = objectInput.readInt();
        // Unlike the other readers, a newer version such as 3 fails too, not just values of 0 or
        // below.
        if (version <= 0 || version > 2) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        this.videoUUID = objectInput.readUTF();
        this.videoFID = objectInput.readUTF();
        this.width = objectInput.readInt();
        this.height = objectInput.readInt();
        this.size = objectInput.readLong();
        this.duration = objectInput.readLong();

        // A version 1 stream has no orientation, so the field keeps its current value, which is 0
        // on a fresh instance.
        if (version >= 2) {
            this.orientation = objectInput.readInt();
        }

        this.videoMeta = objectInput.readUTF();
        this.reserved = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(2); // version
        // videoUUID and videoFID have no null guard; fromJson always sets both, since a missing
        // one makes it return null.
        objectOutput.writeUTF(this.videoUUID);
        objectOutput.writeUTF(this.videoFID);
        objectOutput.writeInt(this.width);
        objectOutput.writeInt(this.height);
        objectOutput.writeLong(this.size);
        objectOutput.writeLong(this.duration);

        objectOutput.writeInt(this.orientation);
        objectOutput.writeUTF(this.videoMeta);
        objectOutput.writeInt(this.reserved);
    }

    /**
     * videoUUID, videoFID, width, height and duration are required, and a missing one throws, is
     * caught and gives null. size defaults to 0, and reserved is never read. For
     * {"videoUUID":"u","videoFID":"f","width":640,"height":360,"duration":5000} the result has
     * size 0, orientation 0 with an error logged, and videoMeta "".
     */
    public static  VideoEntry fromJson(JSONObject jsonObject) {
        if(jsonObject == null) {
            return null;
        }

        VideoEntry videoEntry = new VideoEntry();
        try {
            videoEntry.videoUUID = jsonObject.getString("videoUUID");
            videoEntry.videoFID = jsonObject.getString("videoFID");
            videoEntry.width = jsonObject.getInt("width");
            videoEntry.height = jsonObject.getInt("height");
            videoEntry.size = jsonObject.optLong("size");
            videoEntry.duration = jsonObject.getLong("duration");
            try {
                videoEntry.orientation = jsonObject.getInt("orientation");
            } catch (Exception e) {
                FileLogger.errorWithThrowable("failed to get orientation", e);
            }

            // optJSONObject returns null for a missing key or a non-object value, and both cases
            // leave videoMeta as "".
            JSONObject videoMetaObject = jsonObject.optJSONObject("videoMeta");
            if (videoMetaObject != null) {
                videoEntry.videoMeta = videoMetaObject.toString();
            } else {
                videoEntry.videoMeta = "";
            }
            return videoEntry;
        } catch (Throwable th) {
            FileLogger.infoWithThrowable("failed to parse video entry", th);
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("videoUUID", this.videoUUID);
            result.put("videoFID", this.videoFID);
            result.put("width", this.width);
            result.put("height", this.height);
            result.put("size", this.size);
            result.put("duration", this.duration);
            result.put("orientation", this.orientation);

            // reserved is not written, and "videoMeta" appears only when the stored string is
            // non-empty; if that string fails to parse, the whole method returns null.
            if (!TextUtils.isEmpty(videoMeta)) {
                result.put("videoMeta", new JSONObject(videoMeta));
            }

            return result;
        } catch (Throwable th) {
            FileLogger.info("fail to build hypter text meta");
            return null;
        }
    }
}
