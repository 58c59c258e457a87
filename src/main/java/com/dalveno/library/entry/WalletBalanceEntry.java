/*
 * Holds monthly, single, daily and single-withdrawal limits as BigIntegers, plus an optional fee
 * balance. fromJson reads them from the keys month, once, day and once_down, and hands the "fee"
 * sub-object to WalletFeeBalanceEntry.parse. Serialization writes the class name, version 1, the
 * four limits as decimal strings and a boolean flag, followed by the fee entry's own data when
 * present.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletBalanceEntry implements Externalizable {


    public BigInteger monthLimit; // 月
    public BigInteger onceLimit;  // 单次
    public BigInteger dayLimit;   // 每天
    public BigInteger onceDownLimit;   // 单次提现额度
    public WalletFeeBalanceEntry feeBalance;
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());

        out.writeInt(1);
        // A null limit is written as "", which readExternal turns back into null.
        out.writeUTF(null == this.monthLimit ? "" : this.monthLimit.toString());
        out.writeUTF(null == this.onceLimit ? "" : this.onceLimit.toString());
        out.writeUTF(null == this.dayLimit ? "" : this.dayLimit.toString());
        out.writeUTF(null == this.onceDownLimit ? "" : this.onceDownLimit.toString());
        // The boolean flag tells readExternal whether a nested fee entry follows.
        out.writeBoolean(null != this.feeBalance);
        if(null != this.feeBalance) {
            this.feeBalance.writeExternal(out);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int version = in.readInt();
        if(version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        String strMonth = in.readUTF();
        if (!TextUtils.isEmpty(strMonth)) {
            // Unlike WalletArbitrateEntry, a malformed number here is not caught, so
            // NumberFormatException propagates out of readExternal.
            this.monthLimit = new BigInteger(strMonth);
        }

        String strOnce = in.readUTF();
        if (!TextUtils.isEmpty(strOnce)) {
            this.onceLimit = new BigInteger(strOnce);
        }
        String str = in.readUTF();
        if (!TextUtils.isEmpty(str)) {
            this.dayLimit = new BigInteger(str);
        }

        str = in.readUTF();
        if (!TextUtils.isEmpty(str)) {
            this.onceDownLimit = new BigInteger(str);
        }

        // Only a true flag makes the nested fee entry get read, which matches the writer's
        // presence flag.
        boolean hasFeeBalanceEntry = in.readBoolean();
        if(hasFeeBalanceEntry) {
            this.feeBalance = new WalletFeeBalanceEntry();
            this.feeBalance.readExternal(in);
        }
    }

    /**
     * Returns null for null json or when any limit fails to parse. A "month" of "12a" therefore
     * discards the whole entry instead of returning it partly filled.
     */
    public static WalletBalanceEntry fromJson(JSONObject json)
    {
        if (null == json)
        {
            return null;
        }
        try
        {
            WalletBalanceEntry walletBalanceEntry = new WalletBalanceEntry();
            String strMonth = json.optString("month");

            String strOnce = json.optString("once");

            String strDay = json.optString("day");

            String strOnceDown = json.optString("once_down");

            if (! TextUtils.isEmpty(strMonth))
            {
                walletBalanceEntry.monthLimit = new BigInteger(strMonth);
            }
            if (! TextUtils.isEmpty(strOnce))
            {
                walletBalanceEntry.onceLimit = new BigInteger(strOnce);
            }
            if (! TextUtils.isEmpty(strDay))
            {
                walletBalanceEntry.dayLimit = new BigInteger(strDay);
            }
            if (! TextUtils.isEmpty(strOnceDown))
            {
                walletBalanceEntry.onceDownLimit = new BigInteger(strOnceDown);
            }
            // feeObj is null when "fee" is missing or not an object, and it is passed to parse as
            // is.
            JSONObject feeObj = json.optJSONObject("fee");

            walletBalanceEntry.feeBalance = WalletFeeBalanceEntry.parse(feeObj);

            return walletBalanceEntry;
        }
        catch (Throwable t)
        {
            if (DebugFlags.enabled)
            {
                FileLogger.info("[YEE_WALLET] " + t.getMessage());
            }
        }
        return null;
    }
}
