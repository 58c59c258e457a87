/*
 * Carries an arbitration message record: tokens, currency, amount, state, participant ids and
 * text. It is stored as a binary stream holding the class name, version 1, then nine UTF strings
 * in field order. amount is stored as its decimal string and rebuilt as a BigInteger on read.
 */
package com.dalveno.library.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

/**
 * Every String field goes through writeUTF; a null one is written as "". Only message has a
 * default value.
 */
public class ArbitrateMsgEntry implements Externalizable {
    public String token;
    public String currency;
    public BigInteger amount;
    public String state;
    public String contractToken;
    public String arbitratorHid;
    public String fromHid;
    public String toHid;
    public String message = "";

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        // Because null is written as "", a field that was null comes back from readExternal as ""
        // rather than null.
        objectOutput.writeUTF(token == null ? "" : token);
        objectOutput.writeUTF(currency == null ? "" : currency);
        // amount is written in decimal form, so 1500 becomes "1500"; null becomes "" so the reader
        // can tell it apart.
        objectOutput.writeUTF(amount == null ? "" : amount.toString());
        objectOutput.writeUTF(state == null ? "" : state);
        objectOutput.writeUTF(contractToken == null ? "" : contractToken);
        objectOutput.writeUTF(arbitratorHid == null ? "" : arbitratorHid);
        objectOutput.writeUTF(fromHid == null ? "" : fromHid);
        objectOutput.writeUTF(toHid == null ? "" : toHid);
        // message is the only field written without a null guard, so setting it to null makes
        // writeUTF throw.
        objectOutput.writeUTF(message);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        if (0 >= version) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        token = objectInput.readUTF();
        currency = objectInput.readUTF();
        String amountStr = objectInput.readUTF();
        // An empty string leaves amount as it was, which is null on a new instance. A string that
        // is not a valid integer is also ignored, so amount never receives a partial value.
        if (!TextUtils.isEmpty(amountStr)){
            try {
                amount = new BigInteger(amountStr);
            } catch (Throwable ignored) {
            }
        }
        state = objectInput.readUTF();
        contractToken = objectInput.readUTF();
        arbitratorHid = objectInput.readUTF();
        fromHid = objectInput.readUTF();
        toHid = objectInput.readUTF();
        message = objectInput.readUTF();
    }
}
