/*
 * A record of a group passing from one owner to another, with the group id, both owner ids and a
 * modification time. fromJson reads the snake_case keys "pre_owner" and "new_owner" and formats
 * the group and owner ids through decodeHid. The externalized form is class name, version, four
 * strings and a long, and readExternal checks the class name before reading fields.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class GroupOwnerChangeEntry implements Externalizable {
    /**
     * Defaults of "" let a fresh instance be written before any string field is set.
     */
    public String id = "";
    public String gid = "";
    public String preOwner = "";
    public String newOwner = "";
    public long mtime;

    public static GroupOwnerChangeEntry fromJson(JSONObject json, String nonce) {
        if (json == null) { return null; }
        GroupOwnerChangeEntry res = new GroupOwnerChangeEntry();
        res.id = json.optString("id");
        res.gid = GroupOwnerChangeEntry.decodeHid(json, "gid");
        res.preOwner = GroupOwnerChangeEntry.decodeHid(json, "pre_owner");
        res.newOwner = GroupOwnerChangeEntry.decodeHid(json, "new_owner");
        // A missing mtime becomes 0.
        res.mtime = json.optLong("mtime", 0);
        return res;
    }

    /**
     * Returns "" for a missing or empty value without calling formatHid; any other value is passed
     * through it.
     */
    private static String decodeHid(JSONObject json, String key) {
        String ret = json.optString(key, "");
        if (ret.equals("")) { return ""; }
        ret = PhoneNumberHelper.formatHid(ret);
        return ret;
    }

    @Override
    public String toString() {
        return "GroupOwnerChangeEntry{" +
                " id=" + this.id +
                " gid=" + gid +
                ", pre_owner=" + preOwner +
                ", new_owner=" + newOwner +
                ", mtime=" + mtime +
                " }";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name comes first so readExternal can reject a stream written by another type.
        out.writeUTF(getClass().getName());
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeUTF(this.id);
        out.writeUTF(this.gid);
        out.writeUTF(this.preOwner);
        out.writeUTF(this.newOwner);
        out.writeLong(this.mtime);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        }
        int version = in.readInt();
        // Any positive version is read with the same layout.
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        this.id = in.readUTF();
        this.gid = in.readUTF();
        this.preOwner = in.readUTF();
        this.newOwner = in.readUTF();
        this.mtime = in.readLong();
    }
}
