/*
 * Models a media file split into ordered slices, with metadata such as size, duration, dimensions
 * and a tar file key. fromJson reads a form in which slices sit under the keys "1", "2" and so on.
 * It puts an empty FileSlice at the front so that deque index k matches key k, which is why
 * toJson, toTarJson, toHlsPlaylist and updateTotals all skip index 0. writeExternal and
 * readExternal store the whole entry, slices included, in a versioned stream where later fields
 * are read only when the version includes them. writeExternal and updateTotals both lock the slice
 * deque while they walk it.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.StoppableRunnable;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FilePackageEntry implements Externalizable {

    public long               createTime;
    public String             tarFileKey;
    public String             fid             = "";
    public String             originName      = "";
    public String             mediaType;
    public boolean            completed;
    public long               size;
    public long               duration;
    public String             meta;
    public String             tag;
    public String             remark;
    public int                width;
    public int                height;

    public String             extraInfo1      = "";
    public String             extraInfo2      = "";
    public int                spareCount;
    public long               spareTime;
    public String             extraInfo3      = "";
    public String             extraInfo4      = "";

    public int                orientation;
    public String             extraInfo5      = "";
    public String             extraInfo6      = "";

    /**
     * Index 0 holds a placeholder slice. Real slices start at index 1 and line up with their JSON
     * keys.
     */
    public final CircularDeque<FileSlice> slices    = new CircularDeque<FileSlice>();

    public String             pendingKey      = null; // pending file package key
    public boolean            finished        = false;

    public final LinkedHashSet<StoppableRunnable> listeners = new LinkedHashSet<StoppableRunnable>();


    public String             strategy        = "";

    public String             originMd5       = "";

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // The record must begin with this class's name. Any other name throws
        // ClassNotFoundException.
        String className = objectInput.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        // Versions 1 to 7 are accepted. Each later block below is read only when the stream's
        // version includes it; for older streams the extraInfo fields are set to empty text and
        // orientation to 0.
        if (version <= 0 || version > 7) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        createTime = objectInput.readLong();
        tarFileKey = objectInput.readUTF();
        fid = objectInput.readUTF();
        mediaType = objectInput.readUTF();
        // Stored as a byte, and any non-zero value means completed.
        completed = objectInput.readByte() != 0;
        size = objectInput.readLong();
        duration = objectInput.readLong();
        meta = objectInput.readUTF();
        tag = objectInput.readUTF();
        remark = objectInput.readUTF();
        width = objectInput.readInt();
        height = objectInput.readInt();

        if (version >= 2) {
            extraInfo1 = objectInput.readUTF();
        } else {
            extraInfo1 = "";
        }

        if (version >= 3) {
            extraInfo2 = objectInput.readUTF();
        } else {
            extraInfo2 = "";
        }

        if (version >= 4) {
            extraInfo3 = objectInput.readUTF();
            extraInfo4 = objectInput.readUTF();
        } else {
            extraInfo3 = "";
            extraInfo4 = "";
        }

        if(version >= 5){
            orientation = objectInput.readInt();
        }else{
            orientation = 0;
        }

        // The slices sit between orientation and extraInfo5, matching the order writeExternal
        // uses.
        int count = objectInput.readInt();
        if (count > 0) {

            // Loaded slices are appended to the deque. A slice that throws is logged, and no
            // further slices are read.
            for (int k = 0; k < count; ++k) {
                FileSlice s = new FileSlice();
                try {
                    s.readFromStream(objectInput);
                    this.slices.add(s);
                } catch (Throwable ex) {
                    Logger.infoWithThrowable("could not load file slice: " + k + " for " + fid, ex);
                    break;
                }
            }

        } else {
            this.slices.clear();
        }

        if (version >= 6) {
            extraInfo5 = objectInput.readUTF();
            extraInfo6 = objectInput.readUTF();
        } else {
            extraInfo5 = "";
            extraInfo6 = "";
        }
        
        // Below version 7, originName, strategy and originMd5 keep the values they already had.
        if(version >= 7){
            originName = objectInput.readUTF();
            strategy = objectInput.readUTF();
            originMd5 = objectInput.readUTF();
        }

    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(this.getClass().getName());
        // Always writes the newest layout, version 7, so readExternal reads every block back.
        objectOutput.writeInt(7);

        objectOutput.writeLong(createTime);
        // writeUTF does not accept null, so tarFileKey, fid and mediaType must be set before
        // saving. meta, tag and remark are replaced with empty text when null.
        objectOutput.writeUTF(tarFileKey);
        objectOutput.writeUTF(fid);
        objectOutput.writeUTF(mediaType);
        objectOutput.writeByte(completed ? 1 : 0);
        objectOutput.writeLong(size);
        objectOutput.writeLong(duration);
        objectOutput.writeUTF(meta == null ? "" : meta);
        objectOutput.writeUTF(tag == null ? "" : tag);
        objectOutput.writeUTF(remark == null ? "" : remark);
        objectOutput.writeInt(width);
        objectOutput.writeInt(height);

        objectOutput.writeUTF(extraInfo1);
        objectOutput.writeUTF(extraInfo2);

        objectOutput.writeUTF(extraInfo3);
        objectOutput.writeUTF(extraInfo4);

        objectOutput.writeInt(orientation);

        // Locks the deque, as updateTotals does, while the count and each slice are written.
        synchronized (this.slices) {
            int count = this.slices.size();
            objectOutput.writeInt(count);
            for (int k = 0; k < count; ++k) {
                // The placeholder at index 0 is written too, so a round trip keeps the same
                // indexing.
                FileSlice s = this.slices.get(k);
                if (s != null) {
                    s.writeToStream(objectOutput);
                } else {
                    Logger.error("Error! null file slice found, data might be corruppted");
                }
            }
        }

        objectOutput.writeUTF(extraInfo5);
        objectOutput.writeUTF(extraInfo6);
        
        objectOutput.writeUTF(originName);
        objectOutput.writeUTF(strategy);
        objectOutput.writeUTF(originMd5);
        
    }

    /**
     * A parse error anywhere in the try block is logged, and the entry built so far is returned.
     * Null comes back only for a null object or when no slice could be read.
     */
    public static FilePackageEntry fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }

        FilePackageEntry entry = new FilePackageEntry();
        try {
            {
                // The "meta" object and its "tarfilekey" are required. The whole meta object is
                // also kept as text so that toJson can rebuild from it.
                JSONObject mi = jo.getJSONObject("meta");
                entry.meta = mi.toString();
                entry.tarFileKey = mi.getString("tarfilekey");
                entry.width = mi.optInt("width");
                entry.height = mi.optInt("height");
                entry.duration = mi.optLong("duration");
                entry.mediaType = mi.optString("type");

                // 支持视频旋转
                entry.orientation = mi.optInt("orientation");

                entry.originName = mi.optString("originName");
                entry.strategy = mi.optString("strategy");
                entry.originMd5 = mi.optString("originMd5");
            }

            entry.fid = jo.getString("fid");
            // completed arrives as an integer, and any non-zero value means true.
            entry.completed = jo.optInt("completed", 0) != 0;
            entry.size = jo.getLong("size");
            int idxcnt = jo.optInt("idxcnt", 0);

            // slices are keyed "1", "2", ...; stop at the first missing one or after idxcnt entries
            int k = 1;
            JSONObject f = null;
            // An idxcnt of zero or less means no limit, so reading goes on until a key is missing
            // or its slice fails to parse. With idxcnt 2 and keys "1" to "3": key 1 is added and k
            // becomes 2, key 2 is added and k becomes 3, then 3 <= 2 fails and key 3 is ignored.
            do {
                f = jo.optJSONObject("" + k);

                FileSlice s = FileSlice.fromJson(f);
                if (s != null) {
                    k++;
                    entry.slices.add(s);
                } else {
                    // A missing or unparsable slice ends the loop even when idxcnt asks for more.
                    f = null;
                }

            } while ((f != null) && (k <= idxcnt || idxcnt <= 0));

            if (!entry.slices.isEmpty()) {
                // The empty slice at the front shifts the real slices to index 1 and up.
                entry.slices.addFirst(new FileSlice());
            } else {
                Logger.info("no slices found in: " + jo);
                return null;
            }

        } catch (Throwable ex) {
            Logger.infoWithThrowable("failed to parse file package: " + jo, ex);
        }
        return entry;
    }

    /**
     * Starts from the stored meta text and overwrites it with the current field values, so keys
     * the fields don't cover are kept. Numbers are added only when positive and strings only when
     * non-empty.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        if (DebugFlags.enabled && TextUtils.isEmpty(this.tarFileKey)) {
            Logger.error("error: package uuid could be null");
        }
        try {
            JSONObject mi = null;
            try {
                if (TextUtils.isEmpty(this.meta)) {
                    mi = new JSONObject();
                } else {
                    mi = new JSONObject(this.meta);
                }
            } catch (JSONException ex) {
                Logger.infoWithThrowable("bad json found in meta: " + this.meta, ex);
                mi = new JSONObject();
                this.meta = null;
            }

            mi.put("tarfilekey", this.tarFileKey);

            // Width and height are written together once either is positive, so 1280 by 0 writes
            // both.
            if (this.width > 0 || this.height > 0) {
                mi.put("width", this.width);
                mi.put("height", this.height);
            }
            if (this.duration > 0) {
                mi.put("duration", this.duration);
            }
            if(this.orientation > 0){
                mi.put("orientation", this.orientation);
            }

            if (!TextUtils.isEmpty(this.mediaType)) {
                mi.put("type", this.mediaType);
            }

            if (!TextUtils.isEmpty(this.originName)) {
                mi.put("originName", this.originName);
            }

            if (!TextUtils.isEmpty(this.strategy)) {
                mi.put("strategy", this.strategy);
            }

            if (!TextUtils.isEmpty(this.originMd5)) {
                mi.put("originMd5", this.originMd5);
            }

            jo.put("meta", mi);
            jo.put("fid", this.fid);
            jo.put("completed", this.completed ? 1 : 0);
            jo.put("size", this.size);

            // Copying to an array takes a snapshot. k starts at 1 to skip the placeholder and
            // becomes the slice's JSON key, which is the layout fromJson expects.
            FileSlice[] ss = this.slices.toArray(new FileSlice[this.slices.size()]);


            for (int k = 1; k < ss.length; ++k) {
                FileSlice s = ss[k];
                jo.put("" + k, s.toJson());
            }

        } catch (Throwable ex) {
            Logger.infoWithThrowable("failed build json", ex);
        }
        return jo;
    }

    /**
     * Builds the same metadata as toJson but under "tar", without fid, completed and size, and
     * writes the slices in compact form without their url.
     */
    public JSONObject toTarJson() {

        JSONObject jo = new JSONObject();
        try {
            JSONObject mi = null;
            try {
                if (TextUtils.isEmpty(this.meta)) {
                    mi = new JSONObject();
                } else {
                    mi = new JSONObject(this.meta);
                }
            } catch (JSONException ex) {
                Logger.infoWithThrowable("bad json found in meta: " + this.meta, ex);
                mi = new JSONObject();
                this.meta = null;
            }

            mi.put("tarfilekey", this.tarFileKey);
            if (this.width > 0 || this.height > 0) {
                mi.put("width", this.width);
                mi.put("height", this.height);
            }
            if (this.orientation > 0) {
                mi.put("orientation", this.orientation);
            }
            if (this.duration > 0) {
                mi.put("duration", this.duration);
            }
            if (!TextUtils.isEmpty(this.mediaType)) {
                mi.put("type", this.mediaType);
            }

            if (!TextUtils.isEmpty(this.originName)) {
                mi.put("originName", this.originName);
            }

            if (!TextUtils.isEmpty(this.strategy)) {
                mi.put("strategy", this.strategy);
            }

            if (!TextUtils.isEmpty(this.originMd5)) {
                mi.put("originMd5", this.originMd5);
            }

            jo.put("tar", mi);
            FileSlice[] ss = this.slices.toArray(new FileSlice[this.slices.size()]);

            for (int k = 1; k < ss.length; ++k) {
                FileSlice s = ss[k];
                JSONObject jslice = null;
                if (s != null) {
                    jslice = s.toCompactJson();
                }
                // Output stops at the first null slice or the first slice that fails to convert,
                // so the keys stay consecutive.
                if (jslice == null) {
                    break;
                }

                jo.put("" + k, jslice);
            }

        } catch (Throwable ex) {
            Logger.infoWithThrowable("failed build json", ex);
        }
        return jo;

    }

    /**
     * Appends tarFileKey to a fixed evbenex manifest prefix. toHlsPlaylist builds slice addresses
     * under the matching slice prefix.
     */
    public String getManifestUrl() {
        return "evbenex://video/manifest/" + this.tarFileKey;

    }

    /**
     * One piece of the package. duration and size start at -1 until they are set from JSON or a
     * stream.
     */
    public static class FileSlice {

        public boolean enabled  = false;
        public String  fid      = "";
        public String  url      = "";
        public String  md5      = "";   // md5 value of file fragment
        public long    duration = -1;     // duration in millis
        public long    size     = -1;     // size in bytes
        public String  type     = "";

        /**
         * fid, url, duration, size and type are required and md5 is optional. Any missing required
         * field is logged and gives null, which the package's fromJson treats as the end of the
         * slice list.
         */
        public static FileSlice fromJson(JSONObject jo) {
            if (jo == null) {
                return null;
            }

            FileSlice s = new FileSlice();

            try {
                s.fid = jo.getString("fid");
                s.url = jo.getString("url");
                if (jo.has("md5")) {
                    s.md5 = jo.getString("md5");
                }
                s.duration = jo.getLong("duration");
                s.size = jo.getLong("size");
                s.type = jo.getString("type");
            } catch (Throwable ex) {
                Logger.errorWithThrowable("failed to parse file slice: " + jo, ex);
                return null;
            }

            return s;

        }

        public JSONObject toJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("fid", this.fid);
                jo.put("url", this.url);
                jo.put("md5", this.md5);
                jo.put("duration", this.duration);
                jo.put("size", this.size);
                jo.put("type", this.type);
            } catch (Throwable ex) {
                return null;
            }
            return jo;
        }

        /**
         * Same as toJson except that the url is left out.
         */
        public JSONObject toCompactJson() {
            JSONObject jo = new JSONObject();
            try {
                jo.put("fid", this.fid);
                jo.put("md5", this.md5);
                jo.put("duration", this.duration);
                jo.put("size", this.size);
                jo.put("type", this.type);
            } catch (Throwable ex) {
                return null;
            }
            return jo;
        }

        public void readFromStream(ObjectInput in) throws IOException {
            // The version is read to keep the stream aligned but is not used. writeToStream always
            // writes 7.
            @SuppressWarnings("unused")
            int versionCode = in.readInt();
            this.enabled = in.readBoolean();
            this.fid = in.readUTF();
            this.url = in.readUTF();
            this.md5 = in.readUTF();
            this.duration = in.readLong();
            this.size = in.readLong();
            this.type = in.readUTF();
        }

        public void writeToStream(ObjectOutput out) throws IOException {
            out.writeInt(7);
            out.writeBoolean(this.enabled);
            out.writeUTF(this.fid);
            out.writeUTF(this.url);
            out.writeUTF(this.md5);
            out.writeLong(this.duration);
            out.writeLong(this.size);
            out.writeUTF(this.type);
        }

    }

    /**
     * Builds an HLS playlist that points each segment at a local evbenex slice address, indexed
     * like the deque. Returns null when the deque holds nothing past the placeholder.
     */
    public String toHlsPlaylist() {

        FileSlice[] ss = this.slices.toArray(new FileSlice[this.slices.size()]);
        if (ss.length <= 1) {
            Logger.info("the file contains no slices");
            return null;
        }

        long maxLen = 0;
        StringBuilder sb0 = new StringBuilder();
        sb0.append("#EXTM3U\n");
        sb0.append("#EXT-X-VERSION:3\n");
        sb0.append("#EXT-X-MEDIA-SEQUENCE:1\n");

        StringBuilder sb = new StringBuilder();
        for (int k = 1; k < ss.length; ++k) {
            FileSlice s = ss[k];

            // Tracks the longest slice, in milliseconds, for the target-duration header.
            if (maxLen <= s.duration) {
                maxLen = s.duration;
            }

            sb.append("#EXTINF:");
            // Converts milliseconds to fractional seconds, so 4500 becomes 4.5.
            sb.append(s.duration / 1000.0f);
            sb.append(", EvbeNex Local HLS\n");
            sb.append("evbenex://video/slice/");
            sb.append(this.tarFileKey);
            sb.append("/");
            sb.append(k);
            sb.append("\n");
        }

        // Integer division plus one keeps the target above every segment's length: a longest slice
        // of 6000 ms gives 7, and so does 6500 ms.
        sb0.append("#EXT-X-TARGETDURATION:").append(maxLen / 1000 + 1).append("\n");
        sb0.append(sb.toString());
        sb0.append("#EXT-X-ENDLIST");

        return sb0.toString();
    }

    /**
     * Recomputes size and duration as sums over the real slices, skipping the placeholder and null
     * entries. Slices of 100 and 250 bytes give a size of 350.
     */
    public void updateTotals() {
        synchronized (this.slices) {
            long tsize = 0, tduration = 0;
            for (int k = 1; k < this.slices.size(); ++k) {
                FileSlice s = this.slices.get(k);
                if (s != null) {
                    tsize += s.size;
                    tduration += s.duration;
                }
            }
            this.size = tsize;
            this.duration = tduration;
        }
    }

}
