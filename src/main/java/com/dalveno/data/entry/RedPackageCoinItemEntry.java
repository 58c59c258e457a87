package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Nested item form with no class-name header: just version 1 and three strings, framed by the
 * parent's count. All three strings must be non-null to write.
 */
public class RedPackageCoinItemEntry implements Externalizable {
    public String coinId;
    public String title;
    public String description;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1); //version
        out.writeUTF(coinId);
        out.writeUTF(title);
        out.writeUTF(description);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        final int version = in.readInt();
        if (version != 1) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        coinId = in.readUTF();
        title = in.readUTF();
        description = in.readUTF();
    }
}
