/*
 * A donation message inside a group thread: sender and receiver ids, amount and currency fields,
 * tagged with the thread it belongs to. fromJson takes the thread id as a separate argument,
 * passes the "from" and "to" ids through decodeHid and copies the remaining fields with optString.
 * The externalized form starts with the class name, then version, then nine strings in a fixed
 * order, and readExternal rejects a stream whose class name differs before reading anything else.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.PhoneNumberHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class GroupMessageDonateEntry implements Externalizable {
    public String threadId = "";
    public String from = "";
    public String to = "";
    public String fromVuid = "";
    public String toVuid = "";
    public String amount;
    public String symbol = "";
    public String uuid = "";
    /**
     * amount and totalCurrSymbol have no initial value, so they stay null until fromJson or
     * readExternal sets them; writeExternal needs every string field non-null.
     */
    public String totalCurrSymbol;

    public static GroupMessageDonateEntry fromJson(JSONObject json, String thread) {
        if (json == null) { return null; }
        GroupMessageDonateEntry res = new GroupMessageDonateEntry();
        // threadId comes from the caller, not from the JSON, and writeExternal writes it as given.
        res.threadId = thread;
        res.from = GroupMessageDonateEntry.decodeHid(json, "from");
        res.to = GroupMessageDonateEntry.decodeHid(json, "to");
        res.fromVuid = json.optString("fromVuid");
        res.toVuid = json.optString("toVuid");
        res.amount = json.optString("amount");
        res.symbol = json.optString("symbol");
        res.uuid = json.optString("uuid");
        res.totalCurrSymbol = json.optString("totalCurrSymbol");
        return res;
    }

    /**
     * Empty or missing ids return "" directly, so PhoneNumberHelper.formatHid only sees non-empty
     * values.
     */
    private static String decodeHid(JSONObject json, String key) {
        String ret = json.optString(key, "");
        if (ret.equals("")) { return ""; }
        ret = PhoneNumberHelper.formatHid(ret);
        return ret;
    }

    @Override
    public String toString() {
        return "GroupMessageDonateEntry{" +
                " threadId=" + this.threadId +
                " from=" + from +
                ", to=" + to +
                ", fromVuid=" + fromVuid +
                ", toVuid=" + toVuid +
                ", amount=" + amount +
                ", symbol=" + symbol +
                ", uuid=" + uuid +
                ", totalCurrSymbol=" + totalCurrSymbol +
                " }";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name prefix lets readExternal detect a stream written by another type before
        // reading any fields.
        out.writeUTF(getClass().getName());
        final int CURR_VERSION = 1;
        out.writeInt(CURR_VERSION);

        out.writeUTF(this.threadId);
        out.writeUTF(this.from);
        out.writeUTF(this.to);
        out.writeUTF(this.fromVuid);
        out.writeUTF(this.toVuid);
        out.writeUTF(this.amount);
        out.writeUTF(this.symbol);
        out.writeUTF(this.uuid);
        out.writeUTF(this.totalCurrSymbol);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        // A mismatch is reported as the checked ClassNotFoundException, while a bad version raises
        // an unchecked exception.
        if (!getClass().getName().equals(clsName)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        }
        int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        this.threadId = in.readUTF();
        this.from = in.readUTF();
        this.to = in.readUTF();
        this.fromVuid = in.readUTF();
        this.toVuid = in.readUTF();
        this.amount = in.readUTF();
        this.symbol = in.readUTF();
        this.uuid = in.readUTF();
        this.totalCurrSymbol = in.readUTF();
    }
}
