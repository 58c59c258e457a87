/*
 * Describes when and how a peer was last seen: time zone, network type, a last-seen timestamp, an
 * online flag and a time-zone switch value. It converts both ways with JSON, using the keys tz,
 * networkType, mtime, online and tzSwitch. It also externalizes as the class name, version 1 and
 * the five fields in a fixed order.
 */
package com.dalveno.data.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class LastSeenEntry implements Externalizable {

    public String timezone;
    public String networkType;
    public long lastSeenTime;
    public boolean online;
    public String tzSwitch;

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }

        final int version = in.readInt();
        // Only version 1 is accepted here, so any change to the field layout needs a new version
        // on both sides.
        if (version != 1) { //current version is 1
            throw new RuntimeException("bad version code from stream");
        }

        // Fields are read in the order writeExternal writes them; reordering one side corrupts
        // every later value.
        timezone = in.readUTF();
        networkType = in.readUTF();
        lastSeenTime = in.readLong();
        online = in.readBoolean();
        tzSwitch = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version 1

        // writeUTF needs a non-null string. fromJson fills the three strings with optString, which
        // gives an empty string for missing keys.
        out.writeUTF(timezone);
        out.writeUTF(networkType);
        out.writeLong(lastSeenTime);
        out.writeBoolean(online);
        out.writeUTF(tzSwitch);
    }

    public static LastSeenEntry fromJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        JSONObject js;
        try {
            js = new JSONObject(jsonString);
            LastSeenEntry entry = new LastSeenEntry();
            entry.timezone = js.optString("tz");
            entry.networkType = js.optString("networkType");
            // A missing mtime becomes 0 and a missing online becomes false. Malformed JSON is
            // caught below and yields null.
            entry.lastSeenTime = js.optLong("mtime", 0);
            entry.online = js.optBoolean("online", false);
            entry.tzSwitch = js.optString("tzSwitch");
            return entry;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJson() {
      JSONObject j = new JSONObject();
      try {
          j.put("tz", timezone);
          j.put("networkType", networkType);
          j.put("mtime", lastSeenTime);
          j.put("online", online);
          j.put("tzSwitch", this.tzSwitch);
      } catch (JSONException e) {
         return null;
      }

      return j;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[").append(this.getClass().getName()).append("]");
        buffer.append(" timezone=").append(timezone);
        buffer.append(", networkType=").append(networkType);
        buffer.append(", online=").append(online);
        buffer.append(", tzSwitch").append(tzSwitch);
        buffer.append(", lastSeenTime=").append(lastSeenTime);
        return buffer.toString();
    }
}
