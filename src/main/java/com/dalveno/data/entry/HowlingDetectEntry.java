/*
 * Carries one integer setting, howling, filled from a JSON object or restored from an externalized
 * stream. The stream layout is the class name followed by that integer, with no version number, so
 * readExternal and writeExternal must change together.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class HowlingDetectEntry extends FunctionBaseSubConfig {
    public int howling;

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if(!expected.equals(got)) {
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }
        this.howling = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(this.howling);
    }

    public static HowlingDetectEntry fromJson(JSONObject jsonObject) {
        HowlingDetectEntry howlingDetectEntry = null;
        // A null or empty JSON object returns null instead of an entry. A non-empty object always
        // yields an entry, with howling 0 when the key is missing or not numeric.
        if(jsonObject != null && jsonObject.length() > 0) {
            try {
                howlingDetectEntry = new HowlingDetectEntry();
                howlingDetectEntry.howling = jsonObject.optInt("howling");
            } catch (Exception e) {
                FileLogger.info("parse app update config happen error:" + e);
            }
        }
        return howlingDetectEntry;
    }
}
