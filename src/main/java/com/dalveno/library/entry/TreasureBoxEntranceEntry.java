/*
 * Describes a treasure-box entrance with optional popup settings, built from JSON by fromJson and
 * saved to a binary stream through the Externalizable methods. The stream holds the class name, a
 * version, and the five base fields. Since version 2 it also holds the popup flag and four popup
 * strings, and readExternal uses the version to decide whether that tail is present.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class TreasureBoxEntranceEntry implements Externalizable {
    public String id;
    public String icon;
    public String action;
    public String status;
    public long mtime;
    //是否需要弹窗提示
    public boolean shouldPopup;
    //弹窗参数集合
    public String popupTitle;
    public String popupBtnTitle;
    public String popupBgColor;
    public String popupBgUrl;

    /**
     * Returns null for null input; otherwise optString gives "" and optLong and optBoolean give 0
     * and false for absent keys, so the base string fields are never null.
     */
    public static TreasureBoxEntranceEntry fromJson(JSONObject json) {
        TreasureBoxEntranceEntry entry = null;
        if (json != null) {
            entry = new TreasureBoxEntranceEntry();
            entry.id = json.optString("id");
            entry.icon = json.optString("icon");
            entry.action = json.optString("action");
            entry.status = json.optString("status");
            entry.mtime = json.optLong("mtime");
            // The flag comes from the JSON key "isShouldPopup", not "shouldPopup".
            entry.shouldPopup = json.optBoolean("isShouldPopup");
            JSONObject ojb = json.optJSONObject("popup");
            // Without a "popup" object the four popup strings stay null; writeExternal then writes
            // them as "".
            if (ojb != null) {
                entry.popupBgColor = ojb.optString("popupBGColor");
                entry.popupBgUrl = ojb.optString("popupBGUrl");
                entry.popupTitle = ojb.optString("popupTitle");
                entry.popupBtnTitle = ojb.optString("popupBtnTitle");
            }
        }
        return entry;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        // This number is what lets readExternal tell a version 1 stream from one carrying the
        // popup block after mtime.
        output.writeInt(2);//version
        // id, icon, action and status have no null guard, so they must be set before writing, as
        // fromJson does.
        output.writeUTF(this.id);
        output.writeUTF(this.icon);
        output.writeUTF(this.action);
        output.writeUTF(this.status);
        output.writeLong(this.mtime);
        //version 2
        output.writeBoolean(this.shouldPopup);
        // writeUTF does not accept null, so null popup strings are written as empty strings.
        output.writeUTF(this.popupTitle == null ? "" : this.popupTitle);
        output.writeUTF(this.popupBtnTitle == null ? "" : this.popupBtnTitle);
        output.writeUTF(this.popupBgColor == null ? "" : this.popupBgColor);
        output.writeUTF(this.popupBgUrl == null ? "" : this.popupBgUrl);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: "  + getClass().getName() +
                    ", got: " + className);
        }

        int version = input.readInt();
        if(version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        this.id = input.readUTF();
        this.icon = input.readUTF();
        this.action = input.readUTF();
        this.status = input.readUTF();
        this.mtime = input.readLong();

        // A version 1 stream ends after mtime, so the popup fields keep their current values,
        // which are false and null on a fresh instance.
        if (version >= 2) {
            this.shouldPopup = input.readBoolean();
            this.popupTitle = input.readUTF();
            this.popupBtnTitle = input.readUTF();
            this.popupBgColor = input.readUTF();
            this.popupBgUrl = input.readUTF();
        }
    }
}
