/*
 * Keeps a call-rule configuration as its raw JSON text together with a config version and a
 * timestamp. fromJson reads the version from the ver key and keeps the whole string. The
 * externalized form stores the class name, format version 1, timestamp, config version and text;
 * the format version is separate from the version field.
 */
package com.dalveno.data.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigCallRuleEntry implements Externalizable {
    public long timestamp = 0;
    public int version = 0;
    public String configJson = "";

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version
        out.writeLong(timestamp);
        out.writeInt(version);
        // writeUTF rejects strings whose modified UTF-8 encoding exceeds 65535 bytes, so
        // configJson must stay under that size.
        out.writeUTF(configJson);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }

        final int serializeVersion = in.readInt();
        // Any positive format version is accepted and read with the version-1 layout.
        if (serializeVersion <= 0) { //current version is 1
            throw new RuntimeException("bad version code from stream: " + serializeVersion);
        }

        timestamp = in.readLong();
        version = in.readInt();
        configJson = in.readUTF();
    }

    public static RemoteConfigCallRuleEntry fromJson(String jsonString) {
        RemoteConfigCallRuleEntry entry = new RemoteConfigCallRuleEntry();
        // Empty or null input returns an entry with version -1 instead of null, while malformed
        // JSON or a missing ver key returns null. timestamp is never set here and stays 0.
        if (TextUtils.isEmpty(jsonString)) {
            //set default values
            entry.version = -1;
            entry.configJson = "";
            return entry;
        }
        try {
            JSONObject jr = new JSONObject(jsonString);
            entry.version = jr.getInt("ver");
            entry.configJson = jsonString;
            return entry;
        } catch (JSONException e) {
            return null;
        }
    }
}
