/*
 * Identifies a conversation by an int type and a string id, stored as a binary stream of class
 * name, version 1, type and conversationId; conversationId has no default and must be non-null
 * before writeExternal because writeUTF rejects null.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ConversationInfoEntry implements Externalizable {

    public int type;
    public String conversationId;

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);

        objectOutput.writeInt(type);
        objectOutput.writeUTF(conversationId);
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        String className = objectInput.readUTF();
        if(!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        // Any positive version is accepted, after the class-name check above has passed.
        int version = objectInput.readInt();
        if(0 >= version) {
            throw new RuntimeException("bad version code from stream");
        }

        type = objectInput.readInt();
        conversationId = objectInput.readUTF();
    }
}
