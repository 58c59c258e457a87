/*
 * Holds a single enabled flag parsed from JSON and persisted through an object stream as the class
 * name, version 1 and the boolean.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class DailyTrendingEntry extends FunctionBaseSubConfig {

    public boolean enabled;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        int v = input.readInt();
        // Versions 0 and 1 are accepted and read the same way.
        if (v < 0 || v > 1) {
            throw new RuntimeException("bad version code from stream");
        }

        enabled = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);

        output.writeBoolean(enabled);
    }

    public static DailyTrendingEntry parse(JSONObject json) {
        if (json == null) return null;
        DailyTrendingEntry entry = null;
        try {
            entry = new DailyTrendingEntry();
            // A missing "enable" key defaults to 1 and so enables the feature; only exactly 1
            // counts, so 0 or 2 gives false. A null object returns null.
            entry.enabled = json.optInt("enable", 1)==1;
        } catch (Exception e) {
            FileLogger.info("parse app update config happen error:"+e);
        }

        return entry;
    }
}
