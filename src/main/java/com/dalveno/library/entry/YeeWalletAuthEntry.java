package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class YeeWalletAuthEntry implements Externalizable {
    /** The wallet's auth type: "PASSWORD" once a wallet password is set. */
    public String authType;
    public String token;
    public String userId;
    public String openId;
    public String sessionKey;
    public String refreshToken;
    public boolean isBound;
    public boolean isVerified;
    public boolean isNewUser = false;
    /** Wallet init result: the server's auth id and the raw status. */
    public int id;
    public String authStatus;
    /** The wallet switch is on for this user. */
    public boolean enabled;
    /** The wallet is open (activated). */
    public boolean authorized;
    public boolean existWallet;
    public String email;
    /** How a forgotten password is verified: "EMAIL" or "PHONE". */
    public String verifyType;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Field order here differs from declaration order (openId, isBound, then userId).
        // readExternal must mirror it exactly.
        out.writeUTF(this.getClass().getName());
        // Version 4 adds the wallet init fields and writes authType as text. Version 3 added
        // isNewUser, version 2 sessionKey and refreshToken.
        out.writeInt(4);
        out.writeUTF(authType == null ? "" : authType);
        out.writeUTF(token == null ? "" : token);
        out.writeUTF(openId == null ? "" : openId);
        out.writeBoolean(isBound);
        out.writeUTF(userId == null ? "" : userId);
        out.writeBoolean(isVerified);
        out.writeUTF(sessionKey == null ? "" : sessionKey);
        out.writeUTF(refreshToken == null ? "" : refreshToken);
        out.writeBoolean(isNewUser);
        out.writeInt(id);
        out.writeUTF(authStatus == null ? "" : authStatus);
        out.writeBoolean(enabled);
        out.writeBoolean(authorized);
        out.writeBoolean(existWallet);
        out.writeUTF(email == null ? "" : email);
        out.writeUTF(verifyType == null ? "" : verifyType);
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

        // Streams before version 4 held an int here, which no code reads.
        if (version >= 4) {
            authType = in.readUTF();
        } else {
            in.readInt();
        }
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
        if (version >= 4) {
            id = in.readInt();
            authStatus = in.readUTF();
            enabled = in.readBoolean();
            authorized = in.readBoolean();
            existWallet = in.readBoolean();
            email = in.readUTF();
            verifyType = in.readUTF();
        }
    }
}
