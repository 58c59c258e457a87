/*
 * Holds the display data of a red packet message and streams it with a class-name header and a
 * version. Version 2 appended currency, so readExternal reads it only from version 2 or later
 * streams and leaves it null otherwise.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RedPackageEntry implements Externalizable {
    /**
     * 消息类型
     */
    public String type = "";

    /**
     * 发送者昵称
     */
    public String senderName;
    /**
     * 红包留言
     */
    public String message;
    /**
     * 红包token
     */
    public String token;
    /**
     * 红包币种
     */
    public String currency;


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        final Class<?> clazz = this.getClass();
        out.writeUTF(clazz.getName());
        final int version = 2; // !!! udpate version number for new var added !!!
        out.writeInt(version);

        out.writeUTF(type);
        // Null strings are written as "", so after a round trip they come back as "" rather than
        // null.
        out.writeUTF(senderName == null ? "" : senderName);
        out.writeUTF(message == null ? "" : message);
        out.writeUTF(token == null ? "" : token);
        out.writeUTF(currency == null ? "" : currency);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        final Class<?> clazz = this.getClass();
        String className = in.readUTF();
        if (! clazz.getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + clazz.getName() + ", got: " + className);
        }
        final int version = in.readInt();
        if (version <= 0) {
            throw new RuntimeException("bad version code from stream");
        }

        type = in.readUTF();
        senderName = in.readUTF();
        message = in.readUTF();
        token = in.readUTF();
        if (version >= 2) {
            currency = in.readUTF();
        }
    }
}
