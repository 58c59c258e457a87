package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class YeeWalletAuthEntry implements Externalizable {
    public int authType;
    public String token;
    public String userId;
    public String openId;
    public String sessionKey;
    public String refreshToken;
    public boolean isBound;
    public boolean isVerified;
    public boolean isNewUser = false;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Field order here differs from declaration order (openId, isBound, then userId).
        // readExternal must mirror it exactly.
        out.writeUTF(this.getClass().getName());
        // Version 3 adds isNewUser. Version 2 added sessionKey and refreshToken.
        out.writeInt(3);
        out.writeInt(authType);
        out.writeUTF(token);
        out.writeUTF(openId);
        out.writeBoolean(isBound);
        out.writeUTF(userId);
        out.writeBoolean(isVerified);
        out.writeUTF(sessionKey);
        out.writeUTF(refreshToken);
        out.writeBoolean(isNewUser);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String val = in.readUTF();
        if (!(this.getClass().getName().equals(val))) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + val);
        }

        int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        authType = in.readInt();
        token = in.readUTF();
        openId = in.readUTF();
        isBound = in.readBoolean();
        userId = in.readUTF();
        isVerified = in.readBoolean();
        // Version 1 streams lack these two fields, so they keep their prior values.
        if (version >= 2) {
            sessionKey = in.readUTF();
            refreshToken = in.readUTF();
        }
        if (version >= 3) {
            isNewUser = in.readBoolean();
        } else {
            // Reset so a version 1 or 2 stream never leaves a stale value behind.
            isNewUser = false;
        }
    }
}
