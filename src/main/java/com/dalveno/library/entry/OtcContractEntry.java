/*
 * Holds one OTC contract record and serializes it by hand through Externalizable, so writeExternal
 * and readExternal must agree on field order exactly. The two numeric fields travel as decimal
 * strings and are parsed back into BigInteger and BigDecimal. A value that fails to parse is
 * logged and leaves that field unchanged, and the read goes on. Streams written at version 1 end
 * before the type field, and readExternal reads type only when the version allows it.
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

/**
 * Serialized as a class-name header, a positive version int, then the fields in writeExternal
 * order. A null String field is written as "".
 */
public class OtcContractEntry implements Externalizable {
    /** The OTC contract message's fields, under the names the push meta uses. */
    public String token;
    public String symbol;
    public String name;
    public BigInteger amount;
    public String currency;
    public String toHid;
    public String fromHid;
    public String action;
    public BigDecimal currencyAmount;
    public String trigger;
    public String createHid;
    public String receiveHid;
    public String state;
    public String extraInfo;
    public String type;
    public long createTime;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final Class<?> clazz = getClass();
        out.writeUTF(clazz.getName());
        // Raise this when a field is appended, and make readExternal read the new field only under
        // a matching version check so older streams still load.
        final int version = 2;
        out.writeInt(version);
        out.writeUTF(token == null ? "" : token);
        out.writeUTF(symbol == null ? "" : symbol);
        out.writeUTF(name == null ? "" : name);
        // createTime is written right after name rather than in declaration order, and
        // readExternal follows this same order.
        out.writeLong(createTime);
        out.writeUTF(createHid == null ? "" : createHid);
        out.writeUTF(receiveHid == null ? "" : receiveHid);
        out.writeUTF(trigger == null ? "" : trigger);
        out.writeUTF(state == null ? "" : state);
        out.writeUTF(action == null ? "" : action);
        out.writeUTF(fromHid == null ? "" : fromHid);
        out.writeUTF(toHid == null ? "" : toHid);
        out.writeUTF(currency == null ? "" : currency);
        // BigInteger.toString gives plain decimal digits, so 1500 is written as "1500" and new
        // BigInteger("1500") restores it.
        out.writeUTF(amount == null ? "" : amount.toString());
        // BigDecimal.toString may use exponent form such as "1E+3" for some scales, and the
        // BigDecimal string constructor accepts that form, so value and scale survive the round
        // trip.
        out.writeUTF(currencyAmount == null ? "" : currencyAmount.toString());
        out.writeUTF(extraInfo == null ? "" : extraInfo);
        out.writeUTF(type == null ? "" : type);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final Class<?> clazz = getClass();
        String className = in.readUTF();
        // getClass returns the runtime class, so a stream written by a subclass carries a
        // different name and is rejected here.
        if (! clazz.getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
        }
        final int version = in.readInt();
        // Zero and negative versions are rejected; any other version only decides whether type is
        // read.
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }
        token = in.readUTF();
        symbol = in.readUTF();
        name = in.readUTF();
        createTime = in.readLong();
        createHid = in.readUTF();
        receiveHid = in.readUTF();
        trigger = in.readUTF();
        state = in.readUTF();
        action = in.readUTF();
        fromHid = in.readUTF();
        toHid = in.readUTF();
        currency = in.readUTF();
        String tmp;
        tmp = in.readUTF();
        // An empty string marks a null amount, so amount keeps its current value, which is null on
        // a fresh object.
        if (!TextUtils.isEmpty(tmp)) {
            try {
                amount = new BigInteger(tmp);
            } catch (Throwable throwable) {
                logError(throwable);
            }
        }
        tmp = in.readUTF();
        if (!TextUtils.isEmpty(tmp)) {
            try {
                currencyAmount = new BigDecimal(tmp);
            } catch (Throwable throwable) {
                logError(throwable);
            }
        }

        extraInfo = in.readUTF();
        // Version 1 streams stop after extraInfo, so type stays null for them.
        if (version >= 2) {
            type = in.readUTF();
        }
    }

    /**
     * Writes the exception message to the file log only when the debug flag is on; otherwise parse
     * failures pass silently.
     */
    private static void logError(Throwable throwable) {
        if (DebugFlags.enabled) {
            FileLogger.info("[YEE_WALLET] " + throwable.getMessage());
        }
    }
}
