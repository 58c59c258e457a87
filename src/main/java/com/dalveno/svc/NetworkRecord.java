/*
 * Records one network connection span from connectedTime to disconnectedTime, with a process id
 * and an access point name. It serializes them behind the same class-name-and-version header that
 * AliveRecord uses. toString shows both times as month-day hour:minute:second.millis and falls
 * back to the raw number if formatting throws.
 */
package com.dalveno.svc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Locale;

/**
 * Record the network connection information.
 */
public class NetworkRecord implements Externalizable {
	public long connectedTime = 0;
	public long disconnectedTime = 0;
	public int processId = 0;
	public String accessPoint = null;

	/**
	 * Same header as the other records: class name, then version 1. After it come the times, processId
	 * and accessPoint, in write order.
	 */
	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		String clazz = in.readUTF();
		if (!this.getClass().getName().equals(clazz))
		{
			throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + clazz);
		}

		int v = in.readInt();
		// Only version 1 passes, and anything else throws before a field changes.
		if (v != 1)
		{
			throw new RuntimeException("bad version code from stream");
		}

		connectedTime = in.readLong();
		disconnectedTime = in.readLong();

		processId = in.readInt();
		// readUTF never returns null, so accessPoint is always non-null after a read.
		accessPoint = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(this.getClass().getName());
		out.writeInt(1);

		out.writeLong(connectedTime);
		out.writeLong(disconnectedTime);

		out.writeInt(processId);
		// accessPoint must be set before writing, since writeUTF does not accept null.
		out.writeUTF(accessPoint);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		Calendar cal = Calendar.getInstance();
		sb.append("NR [");
		// Each time is formatted in its own try block, so a failure on one still leaves the other
		// time and the rest of the line intact.
		try {
			cal.setTimeInMillis(connectedTime);
			String s = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", cal, cal, cal, cal, cal, cal);
			sb.append(s);
		}catch (Throwable e) {
			sb.append(connectedTime);
		}
		sb.append(" --> ");
		try {
			cal.setTimeInMillis(disconnectedTime);
			String s = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", cal, cal, cal, cal, cal, cal);
			sb.append(s);
		}catch (Throwable e) {
			sb.append(disconnectedTime);
		}
		sb.append(", p=").append(processId);
		// A null accessPoint is appended as the text "null".
		sb.append(", n=").append(accessPoint);
		sb.append("]");
		return sb.toString();
	}
}
