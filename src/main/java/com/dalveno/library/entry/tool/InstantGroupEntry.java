/*
 * Holds four string fields and serializes them through Externalizable behind a header check.
 * writeExternal writes the class name and a version number before the fields. readExternal rejects
 * a stream whose header does not match, then reads the fields back in the order they were written.
 */
package com.dalveno.library.entry.tool;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class InstantGroupEntry implements Externalizable {

    public String roomId;
    public String groupId;
    public String ownerId;
    public String countryCode;

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("InstantGroupEntry{")
                .append("roomId='").append(roomId).append("', ")
                .append("groupId='").append(groupId).append("', ")
                .append("ownerId='").append(ownerId).append("', ")
                .append("cc='").append(countryCode).append("'}");
        return b.toString();
    }

    /**
     * Written right after the class name; readExternal throws on any other value, so a changed
     * field layout needs a new value here.
     */
    static final int VERSION = 1;

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeUTF(getClass().getName());
        out.writeInt(VERSION);

        out.writeUTF(roomId);
        out.writeUTF(groupId);
        out.writeUTF(ownerId);
        out.writeUTF(countryCode);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // The header is checked first, so a stream of another type fails with
        // ClassNotFoundException before any field is consumed.
        String clsName = in.readUTF();
        if (!getClass().getName().equals(clsName))
            throw new ClassNotFoundException("bad type: read=" + clsName + ", expect=" + getClass().getName());

        int ver = in.readInt();
        if (ver != VERSION)
            throw new RuntimeException("bad version code " + ver);

        // The strings carry no names, so they must be read in exactly the order writeExternal
        // wrote them.
        roomId = in.readUTF();
        groupId = in.readUTF();
        ownerId = in.readUTF();
        countryCode = in.readUTF();
    }

}
