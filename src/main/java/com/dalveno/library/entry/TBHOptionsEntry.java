/*
 * Holds one option, with its id, type, name, selection flag and a percentage string, and converts
 * it to and from JSON and a binary stream. The stream form starts with the class name and version
 * 1. Identity for equals and hashCode rests on hid alone.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class TBHOptionsEntry implements Externalizable {
    public String hid;  // 选项ID
    public String type;
    public String name;
    public boolean isSelect;
    public String probability; // 匹配百分比

    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name is written first so readExternal can reject a stream written for a
        // different class; the strings must be non-null for writeUTF.
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        out.writeUTF(hid);
        out.writeUTF(type);
        out.writeUTF(name);
        out.writeBoolean(isSelect);
        out.writeUTF(probability);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String exep = in.readUTF();
        String realc = getClass().getName();

        if (!realc.equals(exep)) {
            throw new ClassNotFoundException("expect: " + realc + ", got: " + exep);
        }

        int nVer = in.readInt();
        // Only non-positive versions are rejected, and any positive version is read with the
        // version 1 layout.
        if (nVer <= 0) {
            throw new RuntimeException("bad version code from stream: " + nVer);
        }

        hid = in.readUTF();
        type = in.readUTF();
        name = in.readUTF();
        isSelect = in.readBoolean();
        probability = in.readUTF();
    }

    public static TBHOptionsEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            TBHOptionsEntry entry = new TBHOptionsEntry();
            // Missing keys give empty strings and false, so an object from fromJson has non-null
            // fields and can be written to a stream.
            entry.hid = json.optString("hid");
            entry.type = json.optString("type");
            entry.name = json.optString("name");
            entry.isSelect = json.optBoolean("isSelect");
            entry.probability = json.optString("probability");
            return entry;
        } catch (Throwable e) {
            if (DebugFlags.enabled) {
                FileLogger.info("[TBH_J] parseTBHOptions failed " + e.getMessage());
            }
            return null;
        }
    }

    public static JSONObject toJson(TBHOptionsEntry entry) {
        if (entry == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // Empty strings are left out while isSelect is always written, so fromJson reads the
            // omitted strings back as empty and the result matches.
            if (!TextUtils.isEmpty(entry.hid)) {
                json.put("hid", entry.hid);
            }
            if (!TextUtils.isEmpty(entry.type)) {
                json.put("type", entry.type);
            }
            if (!TextUtils.isEmpty(entry.name)) {
                json.put("name", entry.name);
            }
            json.put("isSelect", entry.isSelect);
            if (!TextUtils.isEmpty(entry.probability)) {
                json.put("probability", entry.probability);
            }
            return json;
        } catch (Throwable tr) {
            if (DebugFlags.enabled) {
                FileLogger.info("[TBH_J] toJsonObject failed " + tr.getMessage());
            }
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TBHOptionsEntry that = (TBHOptionsEntry) o;

        // Only hid decides equality, so two options with the same hid but different names or
        // selection are equal, and two null hids are equal. hashCode uses the same field, keeping
        // the two consistent.
        if (hid != null ? !hid.equals(that.hid) : that.hid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return hid != null ? hid.hashCode() : 0;
    }
}
