/*
 * Holds one user's OTC trading statistics, taken from the "maker" sub-object of a JSON reply and
 * tagged with an id the caller supplies. The fields are persisted through Externalizable as the
 * class name, version 1, then seven fields in a fixed order. Counts are kept as strings,
 * completionPercentage as a double and avgAckTime as a long.
 */
package com.dalveno.library.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class WalletOtcUserInfoEntry implements Externalizable{

    public String totalSealedCount;
    /**
     * optDouble yields NaN when the key is missing, and writeDouble/readDouble carry NaN through
     * unchanged.
     */
    public double completionPercentage;
    public String recentSealedCount;
    public String totalArbitrationCount;
    public String lostArbitrationCount;
    public long avgAckTime;
    /**
     * Comes from the caller's argument, not from the JSON.
     */
    public String userHid;



    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1); // 版本号
        // String fields must be non-null, because writeUTF takes no null. parseUserInfo fills them
        // with optString and a non-empty userHid.
        out.writeUTF(this.totalSealedCount);
        out.writeDouble(this.completionPercentage);
        out.writeUTF(this.recentSealedCount);
        out.writeUTF(this.totalArbitrationCount);
        out.writeUTF(this.lostArbitrationCount);
        out.writeLong(this.avgAckTime);
        out.writeUTF(this.userHid);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int versionCode = in.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream: " + versionCode);
        }
        this.totalSealedCount  = in.readUTF();
        this.completionPercentage = in.readDouble();
        this.recentSealedCount = in.readUTF();
        this.totalArbitrationCount = in.readUTF();
        this.lostArbitrationCount = in.readUTF();
        this.avgAckTime = in.readLong();
        this.userHid = in.readUTF();
    }

    public static WalletOtcUserInfoEntry parseUserInfo(String userHid,JSONObject jsonObject){
        // Returns null for an empty id, a null object, or a reply without a "maker" object.
        if (TextUtils.isEmpty(userHid) || jsonObject == null) {
            return null;
        }
        JSONObject tempJsonObject = jsonObject.optJSONObject("maker");
        if (tempJsonObject==null){
            return  null;
        }
        WalletOtcUserInfoEntry entry = new WalletOtcUserInfoEntry();
        entry.userHid = userHid;
        entry.totalSealedCount = tempJsonObject.optString("totalSealedCnt");
        entry.completionPercentage = tempJsonObject.optDouble("completionPercentage");
        entry.recentSealedCount = tempJsonObject.optString("recentSealedCnt");
        entry.totalArbitrationCount = tempJsonObject.optString("totalArbitrationCnt");
        entry.lostArbitrationCount = tempJsonObject.optString("lostArbitrationCnt");
        // optLong gives 0 when the key is missing.
        entry.avgAckTime = tempJsonObject.optLong("avgAckTime");
        return entry;
    }
}
