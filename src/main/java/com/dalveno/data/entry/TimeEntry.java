/*
 * Holds a time of day, a date and a weekday as separate ints, each starting at -2, and streams
 * them as the class name, version 1 and the seven ints in declaration order.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TimeEntry implements Externalizable {
    public int hour = -2;
    public int minute = -2;
    public int second = -2;
    
    public int day = -2;
    public int month = -2;
    public int year = -2;
    public int weekday = -2;
    
    /**
     * Externalizable needs a public no-argument constructor, because deserialization creates the
     * object through it before calling readExternal.
     */
    public TimeEntry() {
        
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }
        final int version = in.readInt();
        // Only version 1 is accepted; any other throws a RuntimeException and leaves every field
        // at its prior value.
        if (version == 1) {
            hour = in.readInt();
            minute = in.readInt();
            second = in.readInt();
            day = in.readInt();
            month = in.readInt();
            year = in.readInt();
            weekday = in.readInt();
        } else {
            throw new RuntimeException("bad version code from stream");
        }
        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName()); // write meta info
        final int version = 1; // version 1
        out.writeInt(version);
        out.writeInt(hour);
        out.writeInt(minute);
        out.writeInt(second);
        out.writeInt(day);
        out.writeInt(month);
        out.writeInt(year);
        out.writeInt(weekday);
    }

}
