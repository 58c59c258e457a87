/*
 * Holds a withdrawal record (state, requested symbol, amount, fee, two ids and two timestamps)
 * parsed from JSON and persisted with a class-name and version 1 header. Unlike the sibling
 * fromJson methods, a parse failure here still returns the entry, with whatever was filled in
 * before the failure.
 */
package com.dalveno.library.entry;

import ai.evroza.videochat.FileLogger;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import org.json.JSONObject;

public class WalletWithdrawEntry implements Externalizable {

    public String state;
    public BigInteger amount;
    public String requestSymbol;
    public BigInteger fee;
    public String feeSymbol;
    public String logicId;
    public String txId;
    public long ctime;
    public long mtime;

    public WalletWithdrawEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);

        // The stream puts requestSymbol before amount and feeSymbol before fee; readExternal
        // mirrors this exactly.
        out.writeUTF(state);
        out.writeUTF(requestSymbol);
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeUTF(logicId);
        out.writeUTF(txId);

        out.writeUTF(feeSymbol);
        out.writeUTF(fee == null ? "" : fee.toString());
        out.writeLong(ctime);
        out.writeLong(mtime);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName))
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + clsName);
        int versionCode = in.readInt();
        // Any positive version is accepted and read with the single version 1 layout.
        if (versionCode <= 0)
            throw new RuntimeException("bad version code from stream: " + versionCode);

        state = in.readUTF();
        requestSymbol = in.readUTF();

        String as = in.readUTF();
        if (!TextUtils.isEmpty(as)) {
            amount = new BigInteger(as);
        }

        logicId = in.readUTF();
        txId = in.readUTF();
        feeSymbol = in.readUTF();

        as = in.readUTF();
        if (!TextUtils.isEmpty(as)) {
            fee = new BigInteger(as);
        }

        ctime = in.readLong();
        mtime = in.readLong();
    }

    public static WalletWithdrawEntry fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        WalletWithdrawEntry entry = new WalletWithdrawEntry();
        // The plain fields are set first, then the two BigInteger parses. With "amount": "abc",
        // state through mtime are kept, while amount and fee stay null because the fee parse is
        // never reached, and the partial entry is returned.
        try {
            entry.state = jsonObject.optString("state");
            entry.requestSymbol = jsonObject.optString("requestSymbol");
            entry.logicId = jsonObject.optString("logicId");
            entry.txId = jsonObject.optString("txId");
            entry.feeSymbol = jsonObject.optString("feeSymbol");
            entry.ctime = jsonObject.optLong("ctime");
            entry.mtime = jsonObject.optLong("mtime");
            String as = jsonObject.optString("amount");
            if (!TextUtils.isEmpty(as)) {
                entry.amount = new BigInteger(as);
            }
            as = jsonObject.optString("fee");
            if (!TextUtils.isEmpty(as)) {
                entry.fee = new BigInteger(as);
            }
        } catch (Throwable t) {
            // The exception is only logged; the method falls through to return the partly filled
            // entry.
            FileLogger.info("[YEE_WALLET]" + t.getMessage());
        }
        return entry;
    }
}
