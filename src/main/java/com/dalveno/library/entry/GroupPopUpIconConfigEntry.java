/*
 * One pop-up icon setting identified by a hid, with a user id, icon, action, status and
 * modification time. fromJson is package-private and GroupPopUpIconConfigsEntry uses it to fill
 * its map. The stream holds class name, version, then hid, vuid, icon, action, status and mtime.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class GroupPopUpIconConfigEntry implements Externalizable {
    /**
     * The string fields have no initial value, so writeExternal needs them set by fromJson or
     * readExternal first; fromJson's optString gives "" for missing keys.
     */
    public String hid;
    public long vuid;
    public String icon;
    public String action;
    public String status;
    public long mtime;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeUTF(this.hid);
        out.writeLong(this.vuid);
        out.writeUTF(this.icon);
        out.writeUTF(this.action);
        out.writeUTF(this.status);
        out.writeLong(this.mtime);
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

        this.hid = in.readUTF();
        this.vuid = in.readLong();
        this.icon = in.readUTF();
        this.action = in.readUTF();
        this.status = in.readUTF();
        this.mtime = in.readLong();
    }

    static GroupPopUpIconConfigEntry fromJson(JSONObject json) {
        if (json == null) { return null; }
        GroupPopUpIconConfigEntry res = new GroupPopUpIconConfigEntry();
        // hid is also the key GroupPopUpIconConfigsEntry stores this entry under, so the formatted
        // value decides which entries collide in that map.
        res.hid = PhoneNumberHelper.formatHid(json.optString("hid"));
        res.vuid = json.optLong("vuid");
        res.icon = json.optString("icon");
        res.action = json.optString("action");
        res.status = json.optString("status");
        res.mtime = json.optLong("mtime");
        return res;
    }
}
