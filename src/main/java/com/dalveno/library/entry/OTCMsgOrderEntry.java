/*
 * Holds an order message's token, creation time, type, currency, symbol and drop reason.
 * writeExternal writes them to a binary stream after the class name and version 1, storing null
 * strings as "". readExternal checks that header and reads the six fields back in the same order.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OTCMsgOrderEntry implements Externalizable {

    public String token;   //订单编号
    public long createTime;  //订单创建时间
    public String type;
    public String currency;
    public String symbol;
    public int dropReason;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(1);
        out.writeUTF(token == null ? "" : token);
        out.writeLong(createTime);
        out.writeUTF(type == null ? "" : type);
        out.writeUTF(currency == null ? "" : currency);
        out.writeUTF(symbol == null ? "" : symbol);
        out.writeInt(dropReason);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String name = in.readUTF();
        String clazz = getClass().getName();
        // A stream written by another class throws ClassNotFoundException before any field is set.
        if (!clazz.equals(name)) {
            throw new ClassNotFoundException("expect: " + clazz + ", got: " + name);
        }
        int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        token = in.readUTF();
        createTime = in.readLong();
        type = in.readUTF();
        currency = in.readUTF();
        symbol = in.readUTF();
        dropReason = in.readInt();
    }

}
