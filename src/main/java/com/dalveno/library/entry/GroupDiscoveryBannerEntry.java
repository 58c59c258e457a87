/*
 * Builds a discovery banner from JSON and stores it through Java externalization. On success
 * fromJson puts exactly two description keys, "en" and "zh_CN", and it returns null if anything
 * fails, including a missing "desc" object. The stream holds version, banner id, picture URL and
 * action, then a count of description pairs followed by each key and value.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class GroupDiscoveryBannerEntry implements Externalizable {

    public int               version;

    public String            bannerId;
    public String            picUrl;
    public HashMap<String, String> desc;
    public String            action;

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        this.bannerId = in.readUTF();
        this.picUrl = in.readUTF();
        // Action is read before the description map, matching the write order in writeExternal
        // rather than the field declaration order.
        this.action = in.readUTF();

        int size = in.readInt();
        // The map is created even when the count is zero, so desc is never null after a successful
        // read.
        this.desc = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            this.desc.put(key, value);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeUTF(bannerId);
        out.writeUTF(picUrl);
        out.writeUTF(action);

        // Writing edits the live map: empty and null keys are removed first so the count written
        // equals the pairs that follow, and holding the map's lock keeps that count and the
        // iteration consistent with other code that synchronizes on it.
        synchronized (desc) {
            desc.remove("");
            desc.remove(null);

            out.writeInt(desc.size());
            Iterator<String> keys = desc.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                out.writeUTF(key);
                out.writeUTF(desc.get(key));
            }
        }
    }

    public static GroupDiscoveryBannerEntry fromJson(JSONObject json) {
        if (json == null) { return null; }

        GroupDiscoveryBannerEntry entry = new GroupDiscoveryBannerEntry();
        try {
            entry.bannerId = json.optString("bannerId", "");
            entry.picUrl = json.optString("picUrl", "");
            entry.action = json.optString("action", "");
            JSONObject descJson = json.optJSONObject("desc");
            entry.desc = new HashMap<>(4);

            // If descJson is null this throws, the catch logs it, and the whole banner becomes
            // null.
            entry.desc.put("en", descJson.optString("en", ""));
            entry.desc.put("zh_CN", descJson.optString("zh_CN", ""));
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("Parse banner error", t);
            return null;
        }
        return entry;
    }
}
