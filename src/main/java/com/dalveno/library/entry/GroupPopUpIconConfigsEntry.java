/*
 * A set of pop-up icon configurations with a shared modification time, held in a map keyed by each
 * entry's hid in insertion order. fromJson builds the map from the "conf" array. writeExternal
 * writes class name, version, mtime, count and each entry's own block, and readExternal rebuilds
 * the map in that same order.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupPopUpIconConfigsEntry implements Externalizable {
    public long mtime;
    public LinkedHashMap<String, GroupPopUpIconConfigEntry> configs;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeLong(this.mtime);
        // The count is the map size after duplicate hids have collapsed, so it matches the number
        // of entries written after it.
        out.writeInt(null == this.configs ? 0 : this.configs.size());
        if (null != this.configs) {
            for (GroupPopUpIconConfigEntry i : this.configs.values()) {
                i.writeExternal(out);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        }
        int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        this.mtime = in.readLong();
        int count = in.readInt();
        // With a count of zero configs stays null, so an empty map written out reads back as null.
        if (count > 0) {
            this.configs = new LinkedHashMap<>();
        }
        for (int i = 0; i < count; ++i) {
            GroupPopUpIconConfigEntry config = new GroupPopUpIconConfigEntry();
            config.readExternal(in);
            this.configs.put(config.hid, config);
        }
    }

    public static GroupPopUpIconConfigsEntry fromJson(JSONObject json) {
        GroupPopUpIconConfigsEntry res = new GroupPopUpIconConfigsEntry();
        // A null JSON gives an entry with mtime 0 and configs null; a missing "conf" array also
        // leaves configs null, while an empty one gives an empty map.
        if (null == json) { return res; }

        res.mtime = json.optLong("mtime");
        JSONArray confArr = json.optJSONArray("conf");
        if (null != confArr) {
            LinkedHashMap<String, GroupPopUpIconConfigEntry> configs = new LinkedHashMap<>();
            for (int i = 0; i < confArr.length(); ++i) {
                // Non-object elements come back null here, fromJson then returns null, and they
                // are skipped.
                JSONObject confJson = confArr.optJSONObject(i);
                GroupPopUpIconConfigEntry config = GroupPopUpIconConfigEntry.fromJson(confJson);
                if (null != config) {
                    // A later entry with the same hid replaces the earlier value but keeps its
                    // first position: hids A, B, A give two entries, A then B, with A taken from
                    // the third element.
                    configs.put(config.hid, config);
                }
            }
            res.configs = configs;
        }
        return res;
    }

}
