/*
 * Holds a reminder's name, message, remind time and an extra string, and streams them as the class
 * name, the version 1, then the four fields in declaration order, with readExternal reading them
 * back in that same order.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SilentRemindEntry implements Externalizable {
    public String name = null;
    public String message = null;
    public long remindTime = -1L;
    public String extra = null;
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        // Only version 1 is readable; any other value throws a RuntimeException before a field is
        // assigned, so the object keeps its prior values.
        int version = in.readInt();
        if (version == 1) {
            this.name = in.readUTF();
            this.message = in.readUTF();
            this.remindTime = in.readLong();
            this.extra = in.readUTF();
        } else {
            throw new RuntimeException("bad version code from stream");
        }
        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName()); // write meta info
        final int version = 1; // version 1
        out.writeInt(version);
        // name, message and extra must be non-null here because writeUTF cannot encode null;
        // remindTime stays -1 until set.
        out.writeUTF(name);
        out.writeUTF(message);
        out.writeLong(remindTime);
        out.writeUTF(extra);
    }

}
