/*
 * Holds one main banner campaign: an id, start and end times in epoch milliseconds, rules, an
 * action, a banner value, a notify value and extra data. fromJson builds it from server JSON and
 * returns null on any failure. The externalized form is the class name, version 1 and the eight
 * fields.
 */
package com.dalveno.data.entry;

import ai.evroza.videochat.FileLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MainBannerEntry implements Externalizable{
    public String id;
    public long startTime;
    public long endTime;
    public String rules;
    public String action;
    public String banner;
    public String notify;
    public String extraData;

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }

        final int version = in.readInt();
        if (version <= 0 || version > 1) { //current version is 1
            throw new RuntimeException("bad version code from stream");
        }
        // The stream order is id, start, end, rules, extraData, banner, notify, action. This
        // differs from the field declarations but must match writeExternal exactly.
        id = in.readUTF();
        startTime = in.readLong();
        endTime = in.readLong();
        rules = in.readUTF();
        extraData = in.readUTF();
        banner = in.readUTF();
        notify = in.readUTF();
        action = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version
        out.writeUTF(id);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeUTF(rules);
        out.writeUTF(extraData);
        out.writeUTF(banner);
        out.writeUTF(notify);
        out.writeUTF(action);
    }

    public static MainBannerEntry fromJson(JSONObject js) {
        if (js == null) {
            return null;
        }

        MainBannerEntry entry = new MainBannerEntry();
        try {
            String startString = js.getString("start");
            String endString = js.getString("end");
            // Both times are parsed with this pattern in the device's default time zone. A start
            // or end string that does not match makes parse throw, and the method returns null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
            Date startDate = format.parse(startString);
            Date endDate = format.parse(endString);
            entry.startTime = startDate.getTime();
            entry.endTime = endDate.getTime();
            entry.id = js.optString("id", "");
            entry.rules = js.optString("rules", "");
            // extraData is always empty when built from JSON, which keeps every string non-null
            // for writeUTF.
            entry.extraData = "";
            // action and banner are required and throw when absent, while id, rules and notify
            // fall back to empty strings.
            entry.action = js.getString("action");
            entry.banner = js.getString("banner");
            entry.notify = js.optString("notify");
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("Parse main banner error", e);
            return null;
        }
        return entry;
    }

}
