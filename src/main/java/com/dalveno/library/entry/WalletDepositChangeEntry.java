/*
 * Holds four string fields and round-trips them through Externalizable; it has no JSON parser of
 * its own.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Record: class name, version, then token, symbol, status and amount as UTF strings.
 * readExternal takes them in this exact order, so both sides must change together.
 */
public class WalletDepositChangeEntry implements Externalizable {
    public String token;
    public String symbol;
    public String status;
    public String amount;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1); // 版本号
        // writeUTF takes no null, so null fields are written as "" and come back as empty strings,
        // not null.
        out.writeUTF(this.token == null ? "" : this.token);
        out.writeUTF(this.symbol == null ? "" : this.symbol);
        out.writeUTF(this.status == null ? "" : this.status);
        out.writeUTF(this.amount == null ? "" : this.amount);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        // A record from another class throws ClassNotFoundException before the version or any
        // field is read.
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }
        int versionCode = in.readInt();
        if (versionCode <= 0) {
            throw new RuntimeException("bad version code from stream");
        }
        this.token  = in.readUTF();
        this.symbol = in.readUTF();
        this.status = in.readUTF();
        this.amount = in.readUTF();
    }
}
