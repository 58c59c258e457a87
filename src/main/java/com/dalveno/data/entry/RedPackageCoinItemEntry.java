package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Nested item form with no class-name header: just version 1 and three strings, framed by the
 * parent's count. A null string is written as "".
 */
public class RedPackageCoinItemEntry implements Externalizable {
    public String symbol;
    public String icon;
    public String amount;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1); //version
        out.writeUTF(symbol == null ? "" : symbol);
        out.writeUTF(icon == null ? "" : icon);
        out.writeUTF(amount == null ? "" : amount);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        final int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        symbol = in.readUTF();
        icon = in.readUTF();
        amount = in.readUTF();
    }
}
