/*
 * Holds one recharge history record, built from a server JSON object by fromJson or restored from
 * a stream by readExternal. JSON keys differ from the field names: ctime and mtime feed createTime
 * and modifyTime, and the confirmation counts and source address come from a nested ext object.
 * The stream holds a class-name header, a version, then the fields in the fixed order that
 * writeExternal uses.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class RechargeHistoryEntry implements Externalizable {

    public String symbol;
    public String token;
    public String amount;
    public String fee;
    public String status;
    public long createTime;
    public long modifyTime;
    //网络确认数
    public int ackCount;
    //总共需要的确认数
    public int needAckCount;
    //充值来源地址
    public String fromAddress;

    public static RechargeHistoryEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        RechargeHistoryEntry entry = new RechargeHistoryEntry();
        // optString returns "" for a missing key and optLong and optInt return 0, so fromJson
        // never fails on absent fields.
        entry.symbol = jsonObject.optString("symbol");
        entry.amount = jsonObject.optString("amount");
        entry.token = jsonObject.optString("token");
        entry.status = jsonObject.optString("status");
        entry.fee = jsonObject.optString("fee");
        entry.createTime = jsonObject.optLong("ctime");
        entry.modifyTime = jsonObject.optLong("mtime");
        // Without an ext object, ackCount and needAckCount stay 0 and fromAddress stays "".
        entry.fromAddress = "";
        JSONObject ext = jsonObject.optJSONObject("ext");
        if(ext != null){
            entry.ackCount = ext.optInt("ackCount");
            entry.needAckCount = ext.optInt("needAckCount");
            entry.fromAddress = ext.optString("fromAddress");
        }

        return entry;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final Class<?> clazz = getClass();
        out.writeUTF(clazz.getName());
        final int version = 1;
        out.writeInt(version);
        // writeUTF needs non-null strings. Entries built by fromJson meet this, but any string
        // field set by hand must not be left null before serializing.
        out.writeUTF(symbol);
        out.writeUTF(amount);
        // The written order is symbol, amount, fee, token, which differs from declaration order;
        // readExternal reads in the same order.
        out.writeUTF(fee);
        out.writeUTF(token);
        out.writeUTF(status);
        out.writeLong(createTime);
        out.writeLong(modifyTime);
        out.writeInt(ackCount);
        out.writeInt(needAckCount);
        out.writeUTF(fromAddress);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final Class<?> clazz = getClass();
        String className = in.readUTF();
        if (! clazz.getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
        }
        final int version = in.readInt();
        // The version is only checked to be positive; every version reads the same set of fields.
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        symbol = in.readUTF();
        amount = in.readUTF();
        fee = in.readUTF();
        token = in.readUTF();
        status = in.readUTF();
        createTime = in.readLong();
        modifyTime = in.readLong();
        ackCount = in.readInt();
        needAckCount = in.readInt();
        fromAddress =  in.readUTF();
    }
}
