/*
 * Holds an account's status, freeze details, pending-order flag, remaining daily limit and cancel
 * counters, filled from a JSON response or from a binary stream. The stream starts with the class
 * name and a version int. writeExternal replaces null strings and a null amount with "", so
 * writeUTF never sees null. An amount that fails to parse is logged and does not stop the rest of
 * the object from loading.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

import org.json.JSONObject;

public class OTCAccountStatusEntry implements Externalizable {
    public String status; //状态
    public long leftUnFrozenTime; //冻结到期还有多久解冻
    public String frozenType; //冻结类型
    public boolean existPendingOrder;  //是否存在未完成的订单
    public String switchStatus;
    public BigDecimal leftAmountPerDay; //当日剩余交易限额
    public int availableCancelCnt; //取消次数
    public int maxCancelCntForMaker; //最大次数

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        out.writeUTF(status == null ? "" : status);
        out.writeLong(leftUnFrozenTime);
        out.writeUTF(frozenType == null ? "" : frozenType);
        out.writeBoolean(existPendingOrder);
        out.writeUTF(switchStatus == null ? "" : switchStatus);
        // BigDecimal.toString may use exponent notation such as "1E+3", which the BigDecimal
        // constructor in readExternal accepts, so the value round-trips.
        out.writeUTF(leftAmountPerDay == null ? "" : leftAmountPerDay.toString());
        out.writeInt(availableCancelCnt);
        out.writeInt(maxCancelCntForMaker);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String name = in.readUTF();
        String clazz = getClass().getName();
        if (!clazz.equals(name)) {
            throw new ClassNotFoundException("expect: " + clazz + ", got: " + name);
        }
        int version = in.readInt();
        // Any positive version is accepted, and every version is read the same way.
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        status = in.readUTF();
        leftUnFrozenTime = in.readLong();
        frozenType = in.readUTF();
        existPendingOrder = in.readBoolean();
        switchStatus = in.readUTF();
        try {
            String temp = in.readUTF();
            // An amount written as "" makes BigDecimal throw NumberFormatException. The catch logs
            // it and leaves the field null on a fresh object, and reading goes on with the two
            // counters.
            leftAmountPerDay = new BigDecimal(temp);
        } catch (Throwable e) {
            logError(e);
        }
        availableCancelCnt = in.readInt();
        maxCancelCntForMaker = in.readInt();
    }

    public static OTCAccountStatusEntry fromJson(JSONObject root) {
        // A null or empty root, or a root without an "OTCAccountDetail" object, yields null rather
        // than an empty entry.
        if (root == null || root.length() <= 0) {
            return null;
        }
        OTCAccountStatusEntry entry = new OTCAccountStatusEntry();
        JSONObject detail = root.optJSONObject("OTCAccountDetail");
        if (detail == null) {
            return null;
        }
        entry.status = detail.optString("status");
        entry.leftUnFrozenTime = detail.optLong("leftUnFrozenTime");
        entry.frozenType = detail.optString("frozenType");
        entry.existPendingOrder = detail.optBoolean("existPendingOrder");
        entry.switchStatus = detail.optString("switchStatus");
        try {
            String temp = detail.optString("leftAmountPerDay");
            if (!TextUtils.isEmpty(temp)) {
                entry.leftAmountPerDay = new BigDecimal(temp);
            }
        } catch (Throwable e) {
            logError(e);
        }
        // Missing counters default to -1, unlike a real zero, whereas a missing leftUnFrozenTime
        // reads as 0 and a missing existPendingOrder as false.
        entry.availableCancelCnt = detail.optInt("availableCancelCnt", -1);
        entry.maxCancelCntForMaker = detail.optInt("maxCancelCntForMaker", -1);
        return entry;
    }

    private static void logError(Throwable e) {
        // Messages are logged only when DebugFlags.enabled is set.
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] " + e.getMessage());
        }
    }
}
