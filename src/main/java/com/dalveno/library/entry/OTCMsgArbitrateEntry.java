/*
 * Holds an arbitration message's ids, amounts, parties and state, and stores it in a binary stream
 * headed by the class name and version 1. writeExternal and readExternal walk the eleven fields in
 * the same order. amount is stored as the text of a BigInteger and currencyAmount as the text of a
 * BigDecimal.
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
import java.math.BigInteger;

public class OTCMsgArbitrateEntry implements Externalizable {

    public String token; //申诉或仲裁id
    public String symbol;
    public BigInteger amount; //订单编号
    public String currency; //订单交易法币
    public BigDecimal currencyAmount; //单价
    public String contractToken;//备注
    public String fromHid;//截图
    public String toHid; //其他
    public String arbitratorHid;
    public String arbitrationState;
    public String action;

    /**
     * Externalizable needs this public no-argument constructor, because deserialization creates
     * the object before it calls readExternal.
     */
    public OTCMsgArbitrateEntry() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        out.writeUTF(token == null ? "" : token);
        out.writeUTF(symbol == null ? "" : symbol);
        // Null values are written as "". Strings read back as "", while amount and currencyAmount stay
        // null because empty text is not parsed.
        out.writeUTF(amount == null ? "" : amount.toString());
        out.writeUTF(currency == null ? "" : currency);
        out.writeUTF(currencyAmount == null ? "" : currencyAmount.toString());
        out.writeUTF(contractToken == null ? "" : contractToken);
        out.writeUTF(fromHid == null ? "" : fromHid);
        out.writeUTF(toHid == null ? "" : toHid);
        out.writeUTF(arbitratorHid == null ? "" : arbitratorHid);
        out.writeUTF(arbitrationState == null ? "" : arbitrationState);
        out.writeUTF(action == null ? "" : action);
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
        token = in.readUTF();
        symbol = in.readUTF();
        try {
            String temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)) {
                // Text that is not a whole number, such as "1.5", makes BigInteger throw. The
                // catch logs it, leaves amount unset, and reading resumes with currency.
                amount = new BigInteger(temp);
            }
        } catch (Throwable e) {
            logError(e);
        }
        currency = in.readUTF();
        try {
            String temp = in.readUTF();
            if (!TextUtils.isEmpty(temp)) {
                // "3.50" parses with scale 2, and toString gives "3.50" back, so the stored text
                // round-trips unchanged.
                currencyAmount = new BigDecimal(temp);
            }
        } catch (Throwable e) {
            logError(e);
        }
        contractToken = in.readUTF();
        fromHid = in.readUTF();
        toHid = in.readUTF();
        arbitratorHid = in.readUTF();
        arbitrationState = in.readUTF();
        action = in.readUTF();
    }

    private static void logError(Throwable e) {
        // The stack trace and log line appear only when DebugFlags.enabled is set; otherwise the
        // error is dropped without output.
        if (DebugFlags.enabled) {
            e.printStackTrace();
            FileLogger.info("[YEE_WALLET] " + e);
        }
    }
}
