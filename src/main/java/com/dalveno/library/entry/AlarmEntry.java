/*
 * Holds one alarm record and converts it between three forms: a binary stream through
 * Externalizable, a JSONObject through toJson, and an entry again through parse and fromJson. The
 * binary form carries every field. The JSON form carries only time, body, state, ID,
 * creatorTimeZone, timeZoneOffset, url and calendar, so title, remark, enabled, calendarKey and
 * calendarName are lost on a JSON round trip and keep their defaults. parse is the string entry
 * point and hands off to fromJson; both return null instead of throwing when input cannot be used.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmEntry implements Externalizable {

    /**
     * -1 is the default both here and when fromJson finds no "time" key.
     */
    public long     time = -1;

    public String   creatorTimeZone  = "";
    public long     timeZoneOffset = 0;

    public String   id = "";
    public String   state = "";
    public String   url = "";
    public String   calendar = "";
    public String   body = "";
    public String   title = "";
    public String   remark = "";
    public boolean  enabled = true;
    public String   calendarKey = "";
    public String   calendarName = "";

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // The stream starts with the class name and a version int, both written by writeExternal;
        // a name mismatch is reported as ClassNotFoundException before any field is read.
        String className = objectInput.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        // Any positive version is accepted, and the field layout read below is the one written
        // under version 1.
        if(0 >= version) {
            throw new RuntimeException("bad version code from stream");
        }

        // Fields are read in exactly the order writeExternal writes them; moving one line on
        // either side shifts every later value and misreads the rest of the stream.
        this.time = objectInput.readLong();
        this.creatorTimeZone = objectInput.readUTF();
        this.timeZoneOffset = objectInput.readLong();
        this.id = objectInput.readUTF();
        this.state = objectInput.readUTF();
        this.url = objectInput.readUTF();
        this.calendar = objectInput.readUTF();
        this.body = objectInput.readUTF();
        this.title = objectInput.readUTF();
        this.remark = objectInput.readUTF();

        this.calendarKey = objectInput.readUTF();
        this.calendarName = objectInput.readUTF();
        this.enabled = objectInput.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // writeUTF does not accept null, so every String field must be non-null at this point; the
        // "" defaults cover fresh instances.
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        objectOutput.writeLong(this.time);
        objectOutput.writeUTF(this.creatorTimeZone);
        objectOutput.writeLong(this.timeZoneOffset);
        objectOutput.writeUTF(this.id);
        objectOutput.writeUTF(this.state);
        objectOutput.writeUTF(this.url);
        objectOutput.writeUTF(this.calendar);
        objectOutput.writeUTF(this.body);
        objectOutput.writeUTF(this.title);
        objectOutput.writeUTF(this.remark);

        objectOutput.writeUTF(this.calendarKey);
        objectOutput.writeUTF(this.calendarName);
        objectOutput.writeBoolean(this.enabled);

    }

    /**
     * Checks only calendarKey and calendarName. fromJson never sets them, so an entry built from
     * JSON reports false until both are assigned.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(calendarKey) && !TextUtils.isEmpty(calendarName);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", time);
            json.put("body", body);
            json.put("state", state);
            // The key is upper-case "ID" while the field is id; fromJson reads back the same key.
            json.put("ID", id);
            json.put("creatorTimeZone", creatorTimeZone);
            json.put("timeZoneOffset", timeZoneOffset);
            json.put("state", state);
            json.put("url", url);
            json.put("calendar", calendar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON body is logged only when DebugFlags.DEBUG is on.
        if(DebugFlags.DEBUG){
            FileLogger.info("Create alarm msg body : " + json.toString());
        }
        return json;
    }

    public static AlarmEntry parse(String body){
        // Null or empty text returns null without attempting to parse.
        if(TextUtils.isEmpty(body))
            return null;
        try {
            JSONObject json = new JSONObject(body);
            return fromJson(json);
        } catch (JSONException e) {
            if(DebugFlags.DEBUG){
                FileLogger.infoWithThrowable("Parse alarm error! body :  " + body, e);
            }
            return null;
        }
    }

    public static AlarmEntry fromJson(JSONObject json){
        if(null == json)
            return null;
        try {
            AlarmEntry entry = new AlarmEntry();
            // Every key is optional, and a missing key falls back to the field's own default. For
            // example, {"body":"x"} gives time -1, timeZoneOffset 0 and "" for every other string.
            entry.time = json.optLong("time", -1);
            entry.creatorTimeZone = json.optString("creatorTimeZone", "");
            entry.timeZoneOffset = json.optLong("timeZoneOffset", 0);
            entry.id = json.optString("ID", "");
            entry.state = json.optString("state", "");
            entry.url = json.optString("url", "");
            entry.calendar = json.optString("calendar", "");
            entry.body = json.optString("body", "");

            return entry;
        } catch (Throwable e) {
            if(DebugFlags.DEBUG){
                FileLogger.infoWithThrowable("Parse alarm error! body :  " + json, e);
            }
            return null;
        }
    }

}
