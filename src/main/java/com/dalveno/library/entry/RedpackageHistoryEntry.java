/*
 * Holds one red packet history row, filled from JSON by fromJson and streamed by hand. Unlike the
 * other entries here, its stream has no class-name header and starts directly with the version.
 * RedpackageListEntry writes these rows back to back after its own header.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class RedpackageHistoryEntry implements Externalizable {

    /**
     * 币种
     */
    public String currency;
    /**
     * 红包总金额
     */
    public String amount;
    /**
     * 红包份数
     */
    public int sliceCount;
    /**
     * 领取份数
     */
    public int takenCount;
    /**
     * 红包类型
     */
    public String type;
    /**
     * 时间
     */
    public long time;

    /**
     * 发送者的hid
     */
    public String fromHid;

    /**
     * 红包token
     */
    public String token;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal reads the same fields for every positive version, so a field appended here
        // needs a version check added there.
        final int version = 1; // !!! udpate version number for new var added !!!
        out.writeInt(version);

        // Each string goes to writeUTF without a null check. fromJson sets them all to at least ""
        // through optString, but values assigned by hand must be non-null.
        out.writeUTF(currency);
        out.writeUTF(amount);
        out.writeInt(sliceCount);
        out.writeInt(takenCount);
        out.writeUTF(type);
        out.writeLong(time);
        out.writeUTF(fromHid);
        out.writeUTF(token);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        final int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        currency = in.readUTF();
        amount = in.readUTF();
        sliceCount = in.readInt();
        takenCount = in.readInt();
        type = in.readUTF();
        time = in.readLong();
        fromHid = in.readUTF();
        token = in.readUTF();
    }


    /**
     * 反序列化
     * @param listJsonObj
     * @return
     */
    public static RedpackageHistoryEntry fromJson(JSONObject listJsonObj){
        if (listJsonObj == null){
            return null;
        }
        RedpackageHistoryEntry entry = new RedpackageHistoryEntry();
        entry.currency = listJsonObj.optString("currency");
        entry.amount = listJsonObj.optString("amount");
        entry.sliceCount = listJsonObj.optInt("sliceCount");
        entry.takenCount = listJsonObj.optInt("takenCount");
        entry.type = listJsonObj.optString("type");
        // optLong and optInt return 0 when the key is missing, so absent counts and times read as
        // 0.
        entry.time = listJsonObj.optLong("time");
        entry.fromHid = listJsonObj.optString("fromHid");
        entry.token = listJsonObj.optString("token");

        return entry;
    }
}
