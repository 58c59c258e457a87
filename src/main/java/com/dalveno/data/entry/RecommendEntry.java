/*
 * Holds one recommendation: a type, an hid, an optional call-log entry, an optional contact, a
 * score and, from format version 3, a reason and a source tag. writeExternal always writes version
 * 3. readExternal accepts any version from 1 up, reading the score from version 2 and the two
 * strings from version 3, so older streams still load.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RecommendEntry implements Externalizable {

    public int type;
    public String hid;
    public SysCallLogEntry callLog;
    public SimpleContactEntry contact;
    public int score;
    public String reason = "";
    public String sourceTag = "";
    /**
     * rank is not part of the stream, so it stays -1 after reading into a new instance.
     */
    public int rank = -1;

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }

        final int version = in.readInt();
        if (version < 1) {
            throw new RuntimeException("bad version code from stream");
        }

        type = in.readInt();
        hid = in.readUTF();
        // Each optional nested entry is preceded by a presence flag. When the flag is true, the
        // nested object reads its own fields from the same stream.
        boolean callLogExists = in.readBoolean();
        if (callLogExists) {
            callLog = new SysCallLogEntry();
            callLog.readExternal(in);
        } else {
            callLog = null;
        }

        boolean contactExists = in.readBoolean();
        if (contactExists) {
            contact = new SimpleContactEntry();
            contact.readExternal(in);
        } else {
            contact = null;
        }

        if (version >= 2) {
            score = in.readInt();
        }
        if (version >= 3) {
            reason = in.readUTF();
            sourceTag = in.readUTF();
        } else {
            // Streams before version 3 reset these to empty strings so writeUTF can later write
            // them.
            reason = "";
            sourceTag = "";
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(3); //version

        out.writeInt(type);
        out.writeUTF(hid);

        boolean callLogExists = (callLog != null);
        out.writeBoolean(callLogExists);
        if (callLogExists) {
            callLog.writeExternal(out);
        }

        boolean contactExists = (contact != null);
        out.writeBoolean(contactExists);
        if (contactExists) {
            contact.writeExternal(out);
        }

        out.writeInt(score);
        out.writeUTF(reason);
        out.writeUTF(sourceTag);
    }
}
