package com.dalveno.library.entry;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

/**
 * Every String field goes through writeUTF and must be non-null when written. Only extra has a
 * default value.
 */
public class ArbitrateMsgEntry implements Externalizable {
    public String arbitrateId;
    public String requestId;
    public BigInteger amount;
    public String status;
    public String reason;
    public String evidence;
    public String verdict;
    public String remark;
    public String extra = "";

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        objectOutput.writeUTF(arbitrateId);
        objectOutput.writeUTF(requestId);
        // amount travels as its decimal text, so 1500 is written as "1500". Null is written as "".
        objectOutput.writeUTF(amount == null ? "" : amount.toString());
        objectOutput.writeUTF(status);
        objectOutput.writeUTF(reason);
        objectOutput.writeUTF(evidence);
        objectOutput.writeUTF(verdict);
        objectOutput.writeUTF(remark);
        objectOutput.writeUTF(extra);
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

        arbitrateId = objectInput.readUTF();
        requestId = objectInput.readUTF();
        String amountStr = objectInput.readUTF();
        // An empty string leaves amount unchanged, which is null on a fresh entry. Text that
        // BigInteger cannot parse is dropped silently and also leaves amount unset.
        if (!TextUtils.isEmpty(amountStr)){
            try {
                amount = new BigInteger(amountStr);
            } catch (Throwable ignored) {
            }
        }
        status = objectInput.readUTF();
        reason = objectInput.readUTF();
        evidence = objectInput.readUTF();
        verdict = objectInput.readUTF();
        remark = objectInput.readUTF();
        extra = objectInput.readUTF();
    }
}
