/*
 * Pairs a contact's hid with an online flag, parsed from a JSON object with "user" and "on" keys.
 * The stream methods carry only a class name and version header.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人在线状态数据
 */
public class OnlineStateEntry implements Externalizable {

    /**
     * 联系人的hid
     */
    public String hid = null;

    /**
     * 是否在线
     */
    public boolean online = false;

    /**
     * Decode object from JSON dictionary
     */
    public static OnlineStateEntry fromJson(JSONObject jsonObject) {
        try {
            OnlineStateEntry entry = new OnlineStateEntry();

            // getString and getBoolean throw JSONException for a missing or mistyped key, which
            // goes to the catch and makes the result null.
            entry.hid = PhoneNumberHelper.formatHid(jsonObject.getString("user"));
            entry.online = jsonObject.getBoolean("on");

            return entry;
        }
        catch (JSONException e) {
        }
        return null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!this.getClass().getName().equals(clsName))
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clsName);

        // Any positive version passes. Nothing else is read, so hid and online keep their initial
        // null and false.
        int verCode = in.readInt();
        if (verCode <= 0)
            throw new RuntimeException("bad version code from stream");
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        // Only the header is written; hid and online are not stored in the binary form.
        out.writeInt(1);// version code
    }

    @Override
    public String toString() {
        return "OnlineStateEntry [hid=" + hid + ", online=" + online + "]";
    }

}
