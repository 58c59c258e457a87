package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
 	type INTEGER - This column refers to the call type and contains an Integer value. Android defines four types of calls:

    MISSED_TYPE - A missed call
    INCOMING_TYPE - A received call
    OUTGOING_TYPE - A dialed call
    REJECTED_TYPE - A dismissed call
 */

public class SysCallLogEntry implements Externalizable {
	/**
	 * Stream layout: version int, then the fields. Unlike the other entries here, it has no
	 * class-name header.
	 */
	public long id;
	public String number = null;
	public String name = null;
	public int type;
	public long duration;
	public long date;

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// The first int is the version. Only 1 is accepted, and anything else throws.
		int version = in.readInt();
		if (version == 1) {
			this.id = in.readLong();
            this.number = in.readUTF();
            this.name = in.readUTF();
            this.type = in.readInt();
            this.duration = in.readLong();
            this.date = in.readLong();
		} else {
			throw new RuntimeException("bad version code from stream");
		}
		
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		final int version = 1;
		out.writeInt(version);
        out.writeLong(this.id);
        // A null number or name is stored as "", so it reads back as "" rather than null.
        out.writeUTF(this.number == null ? "" : this.number);
        out.writeUTF(this.name == null ? "" : this.name);
        out.writeInt(this.type);
        out.writeLong(this.duration);
        out.writeLong(this.date);
	}
	
}
