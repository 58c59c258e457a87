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
	public long startTime = 0;
	public long endTime = 0;
	public int type = 0;
	public String networkName = null;

	/**
	 * Same header as the other records: class name, then version 1. After it come the times, type
	 * and networkName, in write order.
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
		if (v != 1)
		{
			throw new RuntimeException("bad version code from stream");
		}

		startTime = in.readLong();
		endTime = in.readLong();

		type = in.readInt();
		networkName = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(this.getClass().getName());
		out.writeInt(1);

		out.writeLong(startTime);
		out.writeLong(endTime);

		out.writeInt(type);
		// networkName must be set before writing, since writeUTF does not accept null.
		out.writeUTF(networkName);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		Calendar cal = Calendar.getInstance();
		sb.append("NR [");
		// Each time is formatted in its own try, so a failure prints the raw long and the rest of
		// the string is still built.
		try {
			cal.setTimeInMillis(startTime);
			String s = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", cal, cal, cal, cal, cal, cal);
			sb.append(s);
		}catch (Throwable e) {
			sb.append(startTime);
		}
		sb.append(" --> ");
		try {
			cal.setTimeInMillis(endTime);
			String s = String.format(Locale.ENGLISH, "%tm-%td %tH:%tM:%tS.%tL", cal, cal, cal, cal, cal, cal);
			sb.append(s);
		}catch (Throwable e) {
			sb.append(endTime);
		}
		sb.append(", p=").append(type);
		sb.append(", n=").append(networkName);
		sb.append("]");
		return sb.toString();
	}
}
